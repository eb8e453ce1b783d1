package com.nornelio.dmzsparking.warp;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;
import com.nornelio.dmzsparking.origin.EarthLanding;
import com.nornelio.dmzsparking.quest.SuperSagas;
import com.nornelio.dmzsparking.quest.TimeMachine;
import com.nornelio.dmzsparking.quest.TravelDestinations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Shin's Kai Kai into the Demon Realm, the way in without DragonMineZ' capsule.
 *
 * <p>Shin beside Old Kai offers the realm once daima_saga:3 is done and the gate is
 * enabled; a Shin in the realm always offers the way back to the Sacred World of the
 * Kai and to Earth.</p>
 *
 * <p>Landing in the realm: the kept point first, then the capsule's own point, then
 * the surface, else nothing.</p>
 */
public final class ShinGate {
    /**
     * Travel keys, not dimension ids. They are the values offer() returns and landing() matches,
     * and check() requires each one to have a name on the routes page.
     */
    public static final String DEMON_REALM = "daemonenwelt";
    public static final String SACRED_WORLD = "kaioshinwelt";

    /** The two DragonMineZ worlds Shin travels between. */
    public static final class Worlds {
        public static final ResourceKey<Level> REALM = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("dragonminez", "demon_realm"));
        public static final ResourceKey<Level> SACRED = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("dragonminez", "sacredkaiplanet"));

        private Worlds() {}
    }

    /** DragonMineZ' platform: where the capsule puts you down in the realm. */
    static final BlockPos POD_ARRIVAL = new BlockPos(160, 745, 0);

    /** The saga step after which Shin opens the way. */
    static final String OPENS = "daima_saga:3";

    /** Search radius around the capsule's point. */
    static final int REACH = 16;

    /** Search radius around the kept gate point. */
    static final int KEPT_REACH = 4;

    /** Icons of the travel targets. */
    private static final int ICON_EARTH = 0, ICON_REALM = 2;

    /**
     * Compared as strings with a level's dimension location, so side() can take a plain string and
     * still work on null.
     */
    static final String REALM_ID = Worlds.REALM.location().toString();
    static final String SACRED_ID = Worlds.SACRED.location().toString();

    public static final String FILE = "dmzsparking/demon-realm-gate.toml";
    public static final ForgeConfigSpec SPEC;
    static final ForgeConfigSpec.BooleanValue ENABLED;

    static {
        // Built once at class load. Until the file is loaded, enabled() falls back to the default.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Shin's Kai Kai into the Demon Realm, the way in without DragonMineZ' capsule.")
                .push("gate");
        ENABLED = b.comment("true = Shin beside Old Kai takes players into the Demon Realm"
                        + " once DragonMineZ' capsule would (" + OPENS + "), and a Shin in"
                        + " the realm takes them back. false = only the capsule; Shin in"
                        + " the realm still takes anyone there back.")
                .define("enabled", true);
        b.pop();
        SPEC = b.build();
    }

    private ShinGate() {}

    // ---- the decision ----

    static boolean enabled() {
        // Before the config is loaded, use the default (true).
        return !SPEC.isLoaded() || ENABLED.get();
    }

    /** Shin is Shin and is standing in one of his worlds: the toml is not consulted. */
    public static boolean isShin(Entity subject) {
        // Both checks are needed: a QuestNPC with id "shin" standing in any other world is not
        // treated as Shin.
        return subject instanceof QuestNPCEntity npc && "shin".equals(npc.getNpcId())
                && side(subject.level().dimension().location().toString()) != Side.NONE;
    }

    enum Side {SACRED, REALM, NONE}

    /**
     * A null or unknown dimension gives NONE, because the calls are on the constants. check()
     * covers side(null).
     */
    static Side side(String dimension) {
        return SACRED_ID.equals(dimension) ? Side.SACRED
                : REALM_ID.equals(dimension) ? Side.REALM : Side.NONE;
    }

    /** Which realms this Shin, in this world, will take a player to. Pure: tested by check(). */
    static List<String> offer(Side side, boolean enabled, boolean opened) {
        // The realm side always offers the way out, whatever the toml or saga says. The sacred
        // side needs both the gate enabled and OPENS completed.
        return switch (side) {
            case SACRED -> enabled && opened ? List.of(DEMON_REALM) : List.of();
            case REALM -> List.of(SACRED_WORLD, "erde");
            case NONE -> List.of();
        };
    }

    /** What the travel pipeline shows for the Shin standing in {@code shin}. */
    public static void targets(List<TravelDestinations.Target> out, Entity shin, Player player) {
        // The side comes from Shin's world, not the player's, while the saga step is read from the
        // player.
        for (String world : offer(side(shin.level().dimension().location().toString()),
                enabled(), SuperSagas.completed(player, OPENS))) {
            // Any key other than the two Kai worlds shows as "Earth", which is how "erde" gets its
            // label.
            out.add(new TravelDestinations.Target(switch (world) {
                case DEMON_REALM -> "Demon Realm";
                case SACRED_WORLD -> "Sacred World of the Kai";
                default -> "Earth";
            }, world, world.equals(DEMON_REALM) || world.equals(SACRED_WORLD) ? ICON_REALM : ICON_EARTH));
        }
    }

    // ---- going ----

    /** The landing of a trip Shin offers; only the Demon Realm is handled here, else null. */
    public static TimeMachine.Landing landing(ServerPlayer player, String world) {
        // Other keys return null here, so this method never lands anyone outside the Demon Realm.
        return DEMON_REALM.equals(world) ? intoRealm(player) : null;
    }

    private static TimeMachine.Landing intoRealm(ServerPlayer player) {
        ServerLevel realm = player.server.getLevel(Worlds.REALM);
        // A missing realm level stops the trip before any gate data is read or created.
        if (realm == null) {
            player.displayClientMessage(Component.translatable(
                            "message.dmzsparking.time_machine.that_world_is_not_there")
                    .withStyle(ChatFormatting.RED), true);
            DMZSparking.LOGGER.warn("[ShinGate] The Demon Realm ({}) is missing.", REALM_ID);
            return null;
        }

        // The kept point lives in the realm's own data storage, so every player shares it. Each
        // search further down runs only when the earlier ones failed, and a skipped search stays
        // null.
        Gate gate = gate(realm);
        // The point kept from the last trip, if any.
        EarthLanding.Spot kept = gate.at == null ? null
                : EarthLanding.nearestNow(realm, player, gate.at, KEPT_REACH, false);
        // The capsule's point, only when the kept one fails.
        EarthLanding.Spot own = usable(kept) ? null
                : EarthLanding.nearestNow(realm, player, POD_ARRIVAL, REACH, false);
        // The surface, only when both fail.
        EarthLanding.Spot surface = usable(kept) || usable(own) ? null
                : EarthLanding.nearestNow(realm, player, POD_ARRIVAL, REACH, true);

        Source source = choose(usable(kept), usable(own), usable(surface));
        // "?" means a kept point existed but no spot was found near it within KEPT_REACH.
        DMZSparking.LOGGER.info(
                "[ShinGate] {} into the Demon Realm -> {} | kept: {} | capsule point: {} | surface: {}",
                player.getGameProfile().getName(), source,
                kept == null ? (gate.at == null ? "none" : "?") : kept.line(),
                own == null ? "not needed" : own.line(),
                surface == null ? "not needed" : surface.line());

        EarthLanding.Spot chosen = switch (source) {
            case KEPT -> kept;
            case POINT -> own;
            case SURFACE -> surface;
            case NONE -> null;
        };
        // With no usable spot, the trip is refused and the kept point stays as it was.
        if (chosen == null) {
            player.displayClientMessage(Component.translatable(
                            "message.dmzsparking.time_machine.no_safe_ground_to_set_you")
                    .withStyle(ChatFormatting.RED), true);
            return null;
        }

        // Keep the spot whatever we used, for the next trip.
        BlockPos at = BlockPos.containing(chosen.at());
        // Marked dirty only on a change, so repeated landings on the same block do not rewrite the
        // save. The position is floored first: for example, (150.7, 640.0, -6.3) becomes (150,
        // 640, -7).
        if (!at.equals(gate.at)) {
            gate.at = at;
            gate.setDirty();
        }
        return new TimeMachine.Landing(realm, at, "message.dmzsparking.shin_gate.arrived");
    }

    /**
     * A spot without a position counts as a failed search.
     */
    private static boolean usable(EarthLanding.Spot spot) {
        return spot != null && spot.at() != null;
    }

    enum Source {KEPT, POINT, SURFACE, NONE}

    /** The kept point first, then the capsule's point, then the surface, else nothing. */
    static Source choose(boolean kept, boolean point, boolean surface) {
        if (kept) return Source.KEPT;
        if (point) return Source.POINT;
        if (surface) return Source.SURFACE;
        return Source.NONE;
    }

    /** The kept gate point of the Demon Realm, or null for any other world. */
    public static BlockPos standing(ServerLevel level) {
        // Guarded so that gate() never runs on another level; computeIfAbsent would create gate
        // data there.
        return REALM_ID.equals(level.dimension().location().toString()) ? gate(level).at : null;
    }

    private static Gate gate(ServerLevel realm) {
        // This name is the saved-data file. Renaming it loses the kept point in existing worlds.
        return realm.getDataStorage().computeIfAbsent(Gate::load, Gate::new, "dmzsparking_daemonentor");
    }

    /** One point - the last landing in the realm - and nothing about any player. */
    static final class Gate extends SavedData {
        BlockPos at;

        static Gate load(CompoundTag tag) {
            Gate gate = new Gate();
            // Only "x" is checked. A tag without it reads as no kept point.
            if (tag.contains("x")) {
                gate.at = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
            }
            return gate;
        }

        @Override
        public CompoundTag save(CompoundTag tag) {
            // A null point writes no keys, so load() gives null back again.
            if (at != null) {
                tag.putInt("x", at.getX());
                tag.putInt("y", at.getY());
                tag.putInt("z", at.getZ());
            }
            return tag;
        }
    }

    // ---- the check ----

    /** Contract defects, or nothing. */
    public static List<String> check() {
        // Empty when every contract holds.
        List<String> wrong = new ArrayList<>();

        if (!offer(Side.SACRED, true, true).equals(List.of(DEMON_REALM)))
            wrong.add("Shin beside Old Kai does not offer the realm once it is open");
        if (!offer(Side.SACRED, true, false).isEmpty()
                || !offer(Side.SACRED, false, true).isEmpty()
                || !offer(Side.NONE, true, true).isEmpty())
            wrong.add("Shin offers the realm before " + OPENS + ", with the gate off,"
                    + " or where the gate has no side");
        if (!offer(Side.REALM, false, false).containsAll(List.of(SACRED_WORLD, "erde"))
                || offer(Side.REALM, true, true).contains(DEMON_REALM))
            wrong.add("Shin in the realm does not always take a player out (gate off, not open),"
                    + " or offers the realm itself");

        // The realm's landing order.
        if (choose(true, true, true) != Source.KEPT
                || choose(false, true, true) != Source.POINT
                || choose(false, false, true) != Source.SURFACE
                || choose(false, false, false) != Source.NONE)
            wrong.add("the realm's landing does not take the kept point, the capsule's point,"
                    + " the surface - and nothing when none holds");

        if (side(SACRED_ID) != Side.SACRED || side(REALM_ID) != Side.REALM
                || side("minecraft:overworld") != Side.NONE || side(null) != Side.NONE)
            wrong.add("Shin's side is read from the wrong worlds");

        // A fresh tag must read as no point, and a kept point must survive a save/load round trip.
        Gate fresh = Gate.load(new CompoundTag());
        Gate kept = new Gate();
        kept.at = new BlockPos(150, 640, -7);
        if (fresh.at != null || !kept.at.equals(Gate.load(kept.save(new CompoundTag())).at))
            wrong.add("the gate point is not kept over a restart, or a fresh realm reads one");

        for (String key : List.of(DEMON_REALM, SACRED_WORLD))
            if (AlliesTravelRules.targetName(key) == null)
                wrong.add("the ferry key " + key + " has no name on the routes page");
        return wrong;
    }
}
