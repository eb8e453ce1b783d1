/*
 * Represents one lobby seat that holds either a player UUID or a fighter id, never both or
 * neither, along with a team, an order and a ready flag. The two factories reject a missing
 * occupant, and the constructor clamps team and order to zero or more. save records the occupant,
 * team and order in a tag, adding ready only when it is set, and load rebuilds a slot from such a
 * tag.
 */
package com.nornelio.dmzsparking.arena;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * One seat in a room.
 *
 * <p>A SLOT, not a reference to an entity: it holds either a player's UUID or
 * an NPC fighter's id, plus its team, its order and whether it is ready.
 */
public final class LobbySlot {

    /**
     * Non-null exactly when fighterId is null; isPlayer relies on this pairing.
     */
    private final UUID playerId;
    private final String fighterId;
    private int team;
    private int order;
    private boolean ready;

    private LobbySlot(UUID playerId, String fighterId, int team, int order) {
        this.playerId = playerId;
        this.fighterId = fighterId;
        // Negative input becomes 0: team -3 is stored as 0, and the setters clamp the same way.
        this.team = Math.max(0, team);
        this.order = Math.max(0, order);
    }

    public static LobbySlot forPlayer(UUID playerId, int team, int order) {
        if (playerId == null) {
            throw new IllegalArgumentException("a player slot needs a player");
        }
        return new LobbySlot(playerId, null, team, order);
    }

    public static LobbySlot forFighter(String fighterId, int team, int order) {
        if (fighterId == null || fighterId.isEmpty()) {
            throw new IllegalArgumentException("a fighter slot needs a fighter");
        }
        return new LobbySlot(null, fighterId, team, order);
    }

    public boolean isPlayer() {
        return playerId != null;
    }

    public UUID playerId() {
        return playerId;
    }

    public String fighterId() {
        return fighterId;
    }

    public int team() {
        return team;
    }

    public void team(int value) {
        this.team = Math.max(0, value);
    }

    public int order() {
        return order;
    }

    public void order(int value) {
        this.order = Math.max(0, value);
    }

    /** Only a player can be ready; an NPC slot always reads false. */
    public boolean ready() {
        return isPlayer() && ready;
    }

    /**
     * A fighter slot still stores this flag, but ready() hides it there.
     */
    public void ready(boolean value) {
        this.ready = value;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (playerId != null) {
            tag.m_128362_("player", playerId);
        } else {
            tag.m_128359_("fighter", fighterId);
        }
        tag.m_128405_("team", team);
        tag.m_128405_("order", order);
        // Only a true flag is written, so a not-ready slot's tag has no ready key.
        if (ready) {
            tag.m_128379_("ready", true);
        }
        return tag;
    }

    public static LobbySlot load(CompoundTag tag) {
        LobbySlot slot;
        // When a tag has both keys, the player key wins.
        if (tag.m_128403_("player")) {
            slot = forPlayer(tag.m_128342_("player"), tag.m_128451_("team"), tag.m_128451_("order"));
        } else if (tag.m_128441_("fighter") && !tag.m_128461_("fighter").isEmpty()) {
            slot = forFighter(tag.m_128461_("fighter"), tag.m_128451_("team"), tag.m_128451_("order"));
        } else {
            // A tag with neither occupant yields null, so callers must handle a null slot.
            return null;
        }
        slot.ready = tag.m_128471_("ready");
        return slot;
    }
}
