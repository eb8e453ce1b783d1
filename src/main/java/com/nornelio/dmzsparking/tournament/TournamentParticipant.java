/*
 * Holds one tournament entrant, either a player known by UUID or a summoned fighter known by
 * entity type id, along with the per-entrant state that the match code changes and must later
 * undo. The player factory records where the player stood when entered, so they can be sent back
 * later. The fighter factory records nothing like that, and the summoned entity's UUID is filled
 * in later through entityId. As a fight runs, the match code flips status and downed. save and
 * load turn all of this into an NBT tag and back, and load rejects tags that lack the identity,
 * slot, team or a known status.
 */
package com.nornelio.dmzsparking.tournament;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * One entrant in a tournament.
 *
 * A player is identified by UUID; a fighter by entity type id, with the UUID
 * of its summoned entity kept once it is in the ring.
 */
public final class TournamentParticipant {
    /**
     * Only WAITING and FIGHTING count as still able to win in inTheRunning. The match code refuses
     * to begin a fight if either side is ELIMINATED, and moves both sides to FIGHTING once they
     * are placed.
     */
    public enum Status {
        /** Picked, not yet in the ring. */
        WAITING,
        FIGHTING,
        STANDS,
        SPECTATOR,
        ELIMINATED
    }

    private final int slot;
    private final boolean player;
    private final UUID playerId;
    private final String fighterId;
    /**
     * UUID of the summoned entity in the ring. It is null for players, and for a fighter not yet
     * summoned or already cleared.
     */
    private UUID entityId;
    private int team;
    private Status status = Status.WAITING;

    /**
     * The match code clears this before placing fighters and again at the bell. While it is true,
     * judging counts the entrant as beaten without looking at its body.
     */
    private boolean downed;

    /**
     * Where a player was before entering, so they can be put back.
     */
    private ResourceKey<Level> returnLevel;
    /**
     * Stays null for fighters. save writes the return point only when both this and returnLevel
     * are set.
     */
    private Vec3 returnTo;
    private float returnYaw;
    private float returnPitch;

    /** Where they sit while watching. */
    private BlockPos seat;

    /**
     * Their state before the tournament changed it, to be restored later.
     */
    private String priorMode;
    /**
     * These four flags are filled together by rememberBody and are saved only while priorMode is
     * non-null, so a tag without a mode loads them all as false.
     */
    private boolean priorInvulnerable;
    private boolean priorNoGravity;
    private boolean priorMayFly;
    private boolean priorFlying;
    /** Previous fly skill value, or -1 when none was recorded. */
    private int priorFlySkill = -1;

    /**
     * The factories pass exactly one identity: a player UUID with a null fighter id, or a fighter
     * id with a null UUID.
     */
    private TournamentParticipant(int slot, boolean player, UUID playerId, String fighterId) {
        this.slot = slot;
        this.player = player;
        this.playerId = playerId;
        this.fighterId = fighterId;
    }

    /**
     * Snapshots the player's current level, position and facing at entry time; that is the point
     * they are sent back to.
     */
    public static TournamentParticipant of(int slot, ServerPlayer entrant, int team) {
        TournamentParticipant made = new TournamentParticipant(slot, true, entrant.m_20148_(), null);
        made.team = team;
        made.returnLevel = entrant.m_9236_().m_46472_();
        made.returnTo = entrant.m_20182_();
        made.returnYaw = entrant.m_146908_();
        made.returnPitch = entrant.m_146909_();
        return made;
    }

    /**
     * A fighter starts with no return point, seat or prior state.
     */
    public static TournamentParticipant of(int slot, String fighterId, int team) {
        TournamentParticipant made = new TournamentParticipant(slot, false, null, fighterId);
        made.team = team;
        return made;
    }

    public int slot() {
        return slot;
    }

    public boolean isPlayer() {
        return player;
    }

    public UUID playerId() {
        return playerId;
    }

    public String fighterId() {
        return fighterId;
    }

    public UUID entityId() {
        return entityId;
    }

    public void entityId(UUID entity) {
        this.entityId = entity;
    }

    public int team() {
        return team;
    }

    public Status status() {
        return status;
    }

    public void status(Status now) {
        this.status = now;
    }

    public boolean downed() {
        return downed;
    }

    public void downed(boolean now) {
        this.downed = now;
    }

    /** Still able to win. */
    public boolean inTheRunning() {
        return status == Status.WAITING || status == Status.FIGHTING;
    }

    public ResourceKey<Level> returnLevel() {
        return returnLevel;
    }

    public Vec3 returnTo() {
        return returnTo;
    }

    public float returnYaw() {
        return returnYaw;
    }

    public float returnPitch() {
        return returnPitch;
    }

    public BlockPos seat() {
        return seat;
    }

    public void seat(BlockPos where) {
        this.seat = where;
    }

    public String priorMode() {
        return priorMode;
    }

    public void priorMode(String mode) {
        this.priorMode = mode;
    }

    public void rememberBody(boolean invulnerable, boolean noGravity, boolean mayFly, boolean flying) {
        this.priorInvulnerable = invulnerable;
        this.priorNoGravity = noGravity;
        this.priorMayFly = mayFly;
        this.priorFlying = flying;
    }

    public boolean priorInvulnerable() { return priorInvulnerable; }
    public boolean priorNoGravity() { return priorNoGravity; }
    public boolean priorMayFly() { return priorMayFly; }
    public boolean priorFlying() { return priorFlying; }

    public int priorFlySkill() {
        return priorFlySkill;
    }

    public void priorFlySkill(int wasOn) {
        this.priorFlySkill = wasOn;
    }

    /** The player's UUID or the fighter id. */
    public String label() {
        // For a player, playerId comes from the entrant or from a tag that had a UUID, so it is
        // not null here.
        return player ? String.valueOf(playerId) : fighterId;
    }

    /**
     * Optional fields are written only when set, so load can tell absent from default. The fly
     * skill is written only when it is zero or more, and the seat is packed into a single long.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("slot", slot);
        tag.m_128379_("player", player);
        if (playerId != null) tag.m_128362_("uuid", playerId);
        if (fighterId != null) tag.m_128359_("fighter", fighterId);
        if (entityId != null) tag.m_128362_("entity", entityId);
        tag.m_128405_("team", team);
        tag.m_128359_("status", status.name());
        tag.m_128379_("downed", downed);
        if (priorFlySkill >= 0) tag.m_128405_("flySkill", priorFlySkill);
        if (seat != null) tag.m_128356_("seat", seat.m_121878_());
        if (priorMode != null) {
            tag.m_128359_("mode", priorMode);
            tag.m_128379_("wasInvulnerable", priorInvulnerable);
            tag.m_128379_("wasWeightless", priorNoGravity);
            tag.m_128379_("wasAbleToFly", priorMayFly);
            tag.m_128379_("wasFlying", priorFlying);
        }
        if (returnLevel != null && returnTo != null) {
            tag.m_128359_("level", returnLevel.m_135782_().toString());
            tag.m_128347_("x", returnTo.f_82479_);
            tag.m_128347_("y", returnTo.f_82480_);
            tag.m_128347_("z", returnTo.f_82481_);
            tag.m_128350_("yaw", returnYaw);
            tag.m_128350_("pitch", returnPitch);
        }
        return tag;
    }

    /**
     * Reads a saved participant, or null if required fields are missing or
     * the status is unknown.
     */
    public static TournamentParticipant load(CompoundTag tag) {
        boolean isPlayer = tag.m_128471_("player");
        // A player tag needs a "uuid" entry and a fighter tag needs a "fighter" entry. A missing
        // "player" flag reads as false, so such a tag is treated as a fighter.
        if (isPlayer ? !tag.m_128403_("uuid") : !tag.m_128441_("fighter")) return null;
        if (!tag.m_128441_("slot")) return null;

        TournamentParticipant made = new TournamentParticipant(tag.m_128451_("slot"), isPlayer,
                isPlayer ? tag.m_128342_("uuid") : null,
                isPlayer ? null : tag.m_128461_("fighter"));

        // The entity UUID is optional; a fighter saved before being summoned loads with none.
        if (tag.m_128403_("entity")) made.entityId = tag.m_128342_("entity");

        // Team and status are required.
        if (!tag.m_128441_("team") || !tag.m_128441_("status")) return null;

        made.team = tag.m_128451_("team");
        // -1 comes back when no fly skill was saved, matching the case that save skips.
        made.priorFlySkill = tag.m_128441_("flySkill") ? tag.m_128451_("flySkill") : -1;
        made.downed = tag.m_128471_("downed");
        if (tag.m_128441_("seat")) made.seat = BlockPos.m_122022_(tag.m_128454_("seat"));
        // The prior body state is only saved together with a prior mode.
        if (tag.m_128441_("mode")) {
            made.priorMode = tag.m_128461_("mode");
            made.priorInvulnerable = tag.m_128471_("wasInvulnerable");
            made.priorNoGravity = tag.m_128471_("wasWeightless");
            made.priorMayFly = tag.m_128471_("wasAbleToFly");
            made.priorFlying = tag.m_128471_("wasFlying");
        }

        // An unknown status name makes the whole entry unreadable rather than falling back to a
        // default.
        try {
            made.status = Status.valueOf(tag.m_128461_("status"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }

        // The return point is only restored when it was saved completely.
        if (tag.m_128441_("level") && tag.m_128441_("x") && tag.m_128441_("y") && tag.m_128441_("z")) {
            // A malformed level id parses to null. In that case the return point stays unset, but
            // the participant is still loaded.
            ResourceLocation where = ResourceLocation.m_135820_(tag.m_128461_("level"));
            if (where != null) {
                made.returnLevel = ResourceKey.m_135785_(Registries.f_256858_, where);
                made.returnTo = new Vec3(
                        tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"));
                // Yaw and pitch are not checked for presence, so a tag without them restores a
                // facing of zero.
                made.returnYaw = tag.m_128457_("yaw");
                made.returnPitch = tag.m_128457_("pitch");
            }
        }
        return made;
    }
}
