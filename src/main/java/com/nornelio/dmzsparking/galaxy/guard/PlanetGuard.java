package com.nornelio.dmzsparking.galaxy.guard;

import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.ArenaSpawnGuard;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.galaxy.FriezaInvasion;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.story.OverhaulQuests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PlanetGuard {

    static final String TAG = "dmzsparking.planetguard";
    //   A soldier can get lost (a mob wedged in a gap), and then the wave never
    //   empties and the next never comes. A soldier unseen for this long is
    //   dropped from the count.
    static final long VANISHED = 600L;
    /** Spawn ring, in blocks from the fighter. */
    static final int RING_MIN = 10, RING_MAX = 18;
    /** How far a soldier looks for someone to fight. */
    static final double SEEK = 64;
    /** A party member this far away does not come to a fight. */
    static final double PARTY_REACH = 64;

    /**
     * DEFENCE comes only from a counter-attack, REPEL from a landing in progress, and LIBERATION
     * otherwise.
     */
    enum Kind { LIBERATION, DEFENCE, REPEL }

    /**   One fight in progress. There is at most one per planet at a time. */
    static final class Run {
        final UUID id = UUID.randomUUID();
        final String planet;
        final ResourceKey<Level> dimension;
        final Kind kind;
        final int tier;
        //   Everyone who started, by id - so a fighter who logs out is still
        //   one.
        final Set<UUID> fighters = new LinkedHashSet<>();
        //   Our soldiers, and when each was last seen.
        final Map<UUID, Long> soldiers = new LinkedHashMap<>();
        /**
         * Zero-based; messages show wave + 1.
         */
        int wave;
        int waves;
        //   Soldiers still to beat in the current wave.
        int left;
        /**
         * Soldiers set down this wave, reset at each new wave. At 0 it marks the wave's first
         * group and the leader's slot.
         */
        int spawned;
        long nextSpawn;
        String lost = "fled";
        //   When the fight first had nobody in the field. Defence waits it out,
        //   liberation does not.
        long emptySince = -1L;

        Run(String planet, ResourceKey<Level> dimension, Kind kind, int tier) {
            this.planet = planet;
            this.dimension = dimension;
            this.kind = kind;
            this.tier = tier;
        }
    }

    //   In memory only: if the server stops mid-fight, the fight is over and
    //   its soldiers are removed.
    private static final Map<String, Run> RUNS = new HashMap<>();

    private PlanetGuard() {}

    /* ============================ reading the world ============================ */

    /** The key of the planet a level belongs to, or null in deep space. */
    static String planetOf(Level level) {
        // The lower-cased enum name is the key into the config table and the translation keys.
        SpaceLayout.Planet p = SpaceLayout.Planet.of(level.m_46472_().m_135782_());
        return p == null ? null : p.name().toLowerCase(Locale.ROOT);
    }

    /** How hard a planet is to take; 0 is not in the table at all. */
    static int tierOf(String planet) {
        // A planet outside the table, or a null planet, gives 0.
        return planet == null ? 0 : GuardConfig.planets().getOrDefault(planet, 0);
    }

    static Component name(String planet) {
        return Component.m_237115_("gui.dmzsparking.space.body." + planet);
    }

    /** A planet's status, with the runs folded in. */
    static GuardRules.Status status(MinecraftServer server, String planet) {
        Run run = RUNS.get(planet);
        // A run in progress overrides whatever the state holds.
        if (run != null) return switch (run.kind) {
            case LIBERATION -> GuardRules.Status.LIBERATING;
            case DEFENCE -> GuardRules.Status.DEFENDING;
            case REPEL -> GuardRules.Status.REPELLING;
        };
        GuardState state = GuardState.of(server);
        // An entry outranks a landing, and a landing outranks the free flag.
        if (state.get(planet) != null) return GuardRules.Status.LIBERATED;
        if (state.landings().containsKey(planet)) return GuardRules.Status.SUBJUGATING;
        return state.isFree(planet) ? GuardRules.Status.FREE : GuardRules.Status.OCCUPIED;
    }

    static Run runOf(UUID player) {
        // A linear scan. A player is in at most one run, because company skips anyone already
        // fighting and a starter who is fighting is refused.
        for (Run r : RUNS.values()) if (r.fighters.contains(player)) return r;
        return null;
    }

    static boolean protector(MinecraftServer server, String planet, UUID player) {
        GuardState.Entry e = GuardState.of(server).get(planet);
        return e != null && e.protectors.contains(player);
    }

    /* ============================== the fight ============================== */

    static int waveSize(int tier, int players) {
        return GuardRules.waveSize(
                GuardRules.perTier(GuardConfig.read(GuardConfig.SOLDIERS), tier, 4),
                players,
                GuardConfig.read(GuardConfig.EXTRA_PLAYER_PERCENT),
                GuardConfig.read(GuardConfig.MAX_GROUP));
    }

    static int waves(int tier) {
        return GuardRules.waves(GuardRules.perTier(GuardConfig.read(GuardConfig.WAVES), tier, 2));
    }

    /** health, melee, ki - for one planet's {@code tier}. */
    static double[] strength(int tier) {
        // The numbers passed in are the fallbacks. spawn calls this for every soldier, so the
        // reference is read each time.
        double health = GuardRules.perTierDouble(GuardConfig.read(GuardConfig.HEALTH), tier, 40_000);
        double melee = GuardRules.perTierDouble(GuardConfig.read(GuardConfig.MELEE), tier, 1_700);
        double ki = GuardRules.perTierDouble(GuardConfig.read(GuardConfig.KI), tier, 1_500);
        //   Scaled off the reference figures read from the quest itself.
        OverhaulQuests.Reference scale = OverhaulQuests.reference(
                "saga_gt/46_omega_shenron_final.json");
        if (scale != null) {
            health *= scale.health();
            melee *= scale.melee();
            ki *= scale.ki();
        }
        return new double[]{health, melee, ki};
    }

    /** True without the overhaul, or when its reference could be read. */
    static boolean strengthKnown() {
        return !OverhaulGate.loaded()
                || OverhaulQuests.reference("saga_gt/46_omega_shenron_final.json") != null;
    }

    //   Yourself, and the party members alive nearby in the same level.
    static List<ServerPlayer> company(ServerPlayer starter) {
        List<ServerPlayer> out = new ArrayList<>();
        out.add(starter);
        for (ServerPlayer m : PartyManager.getAllPartyMembers(starter)) {
            // The starter is already first in the list.
            if (m == starter || !m.m_6084_()) continue;
            if (m.m_9236_() != starter.m_9236_() || m.m_20270_(starter) > PARTY_REACH) continue;
            //   Already in another fight.
            if (runOf(m.m_20148_()) != null) continue;
            out.add(m);
        }
        return out;
    }

    /* ============================ starting a liberation ============================ */

    /** Why {@code player} cannot liberate (or counter-attack) here, or null if they can. */
    static String liberateRefusal(ServerPlayer player) {
        String planet = planetOf(player.m_9236_());
        return GuardRules.startRefusal(
                GuardConfig.read(GuardConfig.ENABLED),
                tierOf(planet) > 0,
                planet == null ? GuardRules.Status.OCCUPIED : status(player.m_20194_(), planet),
                planet != null && RUNS.containsKey(planet),
                //   Fighting, or down: neither can go start one.
                runOf(player.m_20148_()) != null || !player.m_6084_());
    }

    /** Start the liberation (or the repel) with the player at the centre; the error, or null. */
    static String liberate(ServerPlayer player) {
        String refused = liberateRefusal(player);
        if (refused != null) return refused;
        String planet = planetOf(player.m_9236_());
        //   On a planet with a landing in progress, the fight repels it.
        Kind kind = status(player.m_20194_(), planet) == GuardRules.Status.SUBJUGATING
                ? Kind.REPEL : Kind.LIBERATION;
        Run run = new Run(planet, player.m_9236_().m_46472_(), kind, tierOf(planet));
        company(player).forEach(p -> run.fighters.add(p.m_20148_()));
        begin(player.m_20194_(), run);
        return null;
    }

    private static void begin(MinecraftServer server, Run run) {
        run.waves = waves(run.tier);
        run.wave = 0;
        // The first wave is sized from everyone gathered at the start.
        run.left = waveSize(run.tier, run.fighters.size());
        //   A beat of quiet before the first wave.
        run.nextSpawn = server.m_129783_().m_46467_() + 60;
        RUNS.put(run.planet, run);
        String key = switch (run.kind) {
            case LIBERATION -> "liberation";
            case DEFENCE -> "defence";
            case REPEL -> "repel";
        };
        for (ServerPlayer p : fighters(server, run)) {
            title(p, Component.m_237110_("title.dmzsparking.planetguard." + key,
                            new Object[]{name(run.planet)}).m_130940_(ChatFormatting.GOLD),
                    Component.m_237110_("subtitle.dmzsparking.planetguard.waves", new Object[]{run.waves}));
        }
        DMZSparking.LOGGER.info("[PlanetGuard] {} of {} (tier {}) begins: {} waves, {} fighters, run {}.",
                run.kind, run.planet, run.tier, run.waves, run.fighters.size(), run.id);
    }

    /* ============================== the loop ============================== */

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        //   A second is plenty for waves forming; the roll runs on its own,
        //   slower clock.
        if (server == null || server.m_129921_() % 20 != 0) return;
        try {
            // A copy, because step can call end, which removes the run from RUNS while this loop
            // walks it.
            for (Run run : new ArrayList<>(RUNS.values())) step(server, run);
            //   The slow work runs every five seconds.
            if (server.m_129921_() % 100 == 0) {
                days(server);
                empire(server);
                GuardNet.syncAll(server);
            }
        } catch (RuntimeException failure) {
            DMZSparking.LOGGER.error("[PlanetGuard] step failed: {}", failure.toString());
        }
    }

    private static void step(MinecraftServer server, Run run) {
        ServerLevel level = server.m_129880_(run.dimension);
        if (level == null) {
            end(server, run, false, "gone");
            return;
        }
        // Every time in this class comes from the same level's game time, so deadlines compare
        // across dimensions.
        long now = server.m_129783_().m_46467_();
        List<ServerPlayer> present = fighters(server, run);
        // Only ids still in fighters count here. A liberator who logs out is removed on logout, so
        // only a defence reaches the grace with someone offline.
        boolean someoneOffline = run.fighters.stream()
                .anyMatch(id -> server.m_6846_().m_11259_(id) == null);
        if (present.isEmpty()) {
            //   A defence waits out a fighter's logout for a grace period.
            if (run.kind == Kind.DEFENCE && someoneOffline) {
                // The grace is counted in ticks from emptySince, so 60 seconds is 1200 ticks.
                // Because it is checked once a second, the end comes within a second of that.
                long grace = GuardConfig.read(GuardConfig.LOGOUT_GRACE_SECONDS) * 20L;
                if (run.emptySince < 0) run.emptySince = now;
                if (now - run.emptySince >= grace) end(server, run, false, "away");
                return;
            }
            //   Anything else with nobody in the field is simply over.
            end(server, run, false, run.lost);
            return;
        }
        // Reset so that a later empty spell times its grace afresh.
        run.emptySince = -1;

        //   Our own, and only our own: whatever else is on the planet is not
        //   this fight's business.
        Iterator<Map.Entry<UUID, Long>> it = run.soldiers.entrySet().iterator();
        // A soldier counts as seen only while it is found loaded and alive. Dropping one leaves
        // left alone, so the gap in missing opens again and a replacement is set down. With left 5
        // and 5 on record, losing one leaves 4 on record, and the next step sends one more.
        while (it.hasNext()) {
            Map.Entry<UUID, Long> s = it.next();
            Entity e = level.m_8791_(s.getKey());
            if (e instanceof Mob mob && mob.m_6084_()) {
                s.setValue(now);
                steer(mob, present);
            } else if (now - s.getValue() > VANISHED) {
                //   Gone or unloaded for too long - dropped from the records.
                it.remove();
            }
        }

        if (run.left <= 0) {
            // wave is zero-based. With waves 3 the indices run 0, 1, 2, and the run is won once
            // wave 2 is cleared.
            if (run.wave + 1 >= run.waves) {
                end(server, run, true, null);
                return;
            }
            run.wave++;
            // fighters.size() still counts a defender who logged out, so the next wave is sized
            // for them too.
            run.left = waveSize(run.tier, run.fighters.size());
            run.spawned = 0;
            //   A beat between waves.
            run.nextSpawn = now + GuardConfig.read(GuardConfig.WAVE_PAUSE_SECONDS) * 20L;
            for (ServerPlayer p : present) p.m_213846_(Component.m_237110_(
                    "message.dmzsparking.planetguard.wave_beaten", new Object[]{run.wave, run.waves})
                    .m_130940_(ChatFormatting.GREEN));
            return;
        }
        // nextSpawn carries both the opening 60 ticks and the pause between waves.
        if (now < run.nextSpawn) return;

        //   Set the wave down in small groups, on solid ground and in the open.
        boolean first = run.spawned == 0;
        //   At most four at a time, and never more than the wave still needs.
        int missing = Math.min(4, run.left - run.soldiers.size());
        for (int i = 0; i < missing; i++) {
            // Each soldier is placed around a fighter chosen at random from those present.
            spawn(level, run, present.get(level.m_213780_().m_188503_(present.size())), first && i == 0, now);
        }
        //   Named once, when the wave arrives, not once per soldier.
        if (first && missing > 0) {
            for (ServerPlayer p : present) p.m_5661_(
                    Component.m_237110_("message.dmzsparking.planetguard.wave",
                            new Object[]{run.wave + 1, run.waves, run.left})
                            .m_130940_(ChatFormatting.RED), true);
        }
    }

    static List<ServerPlayer> fighters(MinecraftServer server, Run run) {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : run.fighters) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null && p.m_6084_() && p.m_9236_().m_46472_() == run.dimension) out.add(p);
        }
        return out;
    }

    //   Keeps a soldier on a present fighter: the nearest one within reach
    //   when its target is not one of them.
    private static void steer(Mob mob, List<ServerPlayer> present) {
        // A target that is a present fighter is kept. Otherwise the nearest one is chosen,
        // comparing squared distances against SEEK squared (4096). With nobody in reach the target
        // is set to null.
        if (mob.m_5448_() instanceof ServerPlayer p && present.contains(p)) return;
        ServerPlayer best = null;
        double bestD = SEEK * SEEK;
        for (ServerPlayer p : present) {
            double d = p.m_20280_(mob);
            if (d < bestD) {
                best = p;
                bestD = d;
            }
        }
        mob.m_6710_(best);
    }

    //   One soldier, dropped on solid ground in the open.
    private static void spawn(ServerLevel level, Run run, ServerPlayer near,
                              boolean log, long now) {
        //   The leader rides the last wave.
        boolean leader = run.wave + 1 == run.waves && run.spawned == 0;
        // Index 2 is the leader and index 0 or 1 is a random rank soldier, so SOLDIERS needs at
        // least three entries. The leader goes only to the first soldier that actually lands in
        // the last wave, because spawned counts successful spawns only.
        String typeId = FriezaInvasion.SOLDIERS.get(
                leader ? 2 : level.m_213780_().m_188503_(2));
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(typeId));
        // getValue on a defaulted registry can hand back the registry's default type for an
        // unknown id, so containsKey is what decides whether the id is real.
        if (type == null || !ForgeRegistries.ENTITY_TYPES.containsKey(ResourceLocation.m_135820_(typeId))) {
            DMZSparking.LOGGER.error("[PlanetGuard] DragonMineZ has no {} - no soldier can be set down.", typeId);
            return;
        }
        double angle = level.m_213780_().m_188500_() * Math.PI * 2;
        // nextInt(9) gives 0 to 8, so r runs from 10 to 18 inclusive.
        int r = RING_MIN + level.m_213780_().m_188503_(RING_MAX - RING_MIN + 1);
        BlockPos column = BlockPos.m_274561_(near.m_20185_() + Math.cos(angle) * r,
                near.m_20186_(), near.m_20189_() + Math.sin(angle) * r);
        //   The surface of the column if it is loaded, else the fighter's own spot.
        BlockPos marker = level.m_46749_(column)
            ? level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column)
            : near.m_20183_();
        //   A standing place near the marker, or failing that near the fighter.
        BlockPos at = FriezaInvasion.standing(level, type, marker);
        if (at == null) at = FriezaInvasion.standing(level, type, near.m_20183_());
        if (at == null) {
            //   Nowhere to stand: this soldier is skipped.
            return;
        }
        Entity body = type.m_20615_(level);
        if (!(body instanceof Mob mob)) {
            if (body != null) body.m_146870_();
            return;
        }
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                level.m_213780_().m_188501_() * 360f, 0);
        mob.m_6518_(level, level.m_6436_(at),
                MobSpawnType.EVENT, null, null);
        //   A soldier must not despawn mid-wave.
        mob.m_21530_();
        // The tag carries this run's id. onJoin and onDeath match on it.
        mob.getPersistentData().m_128359_(TAG, run.id.toString());
        ArenaSpawnGuard.ours(mob);
        //   Recorded before it is added, so onJoin lets it in; a level refusing
        //   it returns false and the record is taken back.
        run.soldiers.put(mob.m_20148_(), now);
        if (!level.m_7967_(mob)) {
            run.soldiers.remove(mob.m_20148_());
            return;
        }
        run.spawned++;
        //   The tier's strength, set once the soldier is in the level.
        double[] s = strength(run.tier);
        // The maximum goes on the attribute before the current health is set. The current value is
        // capped at the maximum, so setting it first would lose the tier's figure.
        mob.m_21051_(Attributes.f_22276_).m_22100_(s[0]);
        mob.m_21153_((float) s[0]);
        if (mob.m_21051_(Attributes.f_22281_) != null) {
            mob.m_21051_(Attributes.f_22281_).m_22100_(s[1]);
        }
        AttributeInstance ki = mob.m_21051_(EntityAttributes.KI_BLAST_DAMAGE.get());
        if (ki != null) ki.m_22100_(s[2]);
        OverhaulQuests.defend(mob, s[1]);
        steer(mob, List.of(near));
        if (log) DMZSparking.LOGGER.info(
                "[PlanetGuard] {} wave {}: {} set down - marker {} | below {} | feet {} | head {} | target Y {} | onGround {} | rule standing -> yes",
                run.planet, run.wave + 1, typeId, marker.m_123344_(),
                level.m_8055_(at.m_7495_()).m_60734_(),
                level.m_8055_(at).m_60734_(),
                level.m_8055_(at.m_7494_()).m_60734_(),
                at.m_123342_(), mob.m_20096_());
    }

    /* ============================== the ending ============================== */

    static void end(MinecraftServer server, Run run, boolean won, String why) {
        // The run leaves RUNS first, so status and runOf no longer see it while the state is
        // written and the messages go out. clear then removes its soldiers.
        RUNS.remove(run.planet);
        clear(server, run);
        GuardState state = GuardState.of(server);
        long now = server.m_129783_().m_46467_();

        String outcome;
        //   A won liberation or repel hands the planet to the fighters still
        //   in the field.
        long day = GuardConfig.read(GuardConfig.DAY_TICKS);
        // Only fighters who are online, alive and in the fight's dimension become protectors.
        // Anyone who fell, retreated or left was already taken out of fighters.
        List<ServerPlayer> present = fighters(server, run);
        if (won && (run.kind == Kind.LIBERATION || run.kind == Kind.REPEL)) {
            List<UUID> who = new ArrayList<>();
            present.forEach(p -> who.add(p.m_20148_()));
            GuardState.Entry e = new GuardState.Entry(who, now,
                    day > 0 ? now / day : 0);
            state.put(run.planet, e);
            // The free flag is cleared, but status reads the entry first, so the planet shows as
            // liberated. Once the entry is removed it reads as occupied.
            state.setFree(run.planet, false);
            outcome = "freed";
            if (run.kind == Kind.REPEL) {
                state.endLanding(run.planet);
                outcome = "repelled";
                server.m_6846_().m_240416_(
                        Component.m_237110_("message.dmzsparking.planetguard.empire.repelled_all",
                                new Object[]{name(run.planet)}).m_130940_(ChatFormatting.GREEN), false);
            }
        } else if (run.kind == Kind.REPEL) {
            //   A failed repel leaves the landing running.
            outcome = "repel_failed";
        } else if (won) {
            // A held defence only closes the counter-attack. The entry and its protectors stay.
            GuardState.Entry e = state.get(run.planet);
            if (e != null) {
                e.attack = false;
                state.changed();
            }
            outcome = "held";
        } else if (run.kind == Kind.DEFENCE) {
            //   A defence lost the planet.
            state.remove(run.planet);
            state.setFree(run.planet, false);
            outcome = "lost";
        } else {
            outcome = "failed";
        }

        Component line = Component.m_237110_("message.dmzsparking.planetguard." + outcome,
                new Object[]{name(run.planet), Component.m_237115_(
                        "message.dmzsparking.planetguard.why." + (why == null ? "won" : why))});
        // Every fighter still on record and online gets the line, win or lose. The title goes out
        // only on a win.
        for (UUID id : run.fighters) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                p.m_213846_(line.m_6881_().m_130940_(
                        won ? ChatFormatting.GREEN : ChatFormatting.RED));
                if (won) title(p, Component.m_237110_("title.dmzsparking.planetguard." + outcome,
                        new Object[]{name(run.planet)}).m_130940_(ChatFormatting.GREEN), Component.m_237119_());
            }
        }
        DMZSparking.LOGGER.info("[PlanetGuard] {} of {} ends: {} ({}).",
                run.kind, run.planet, outcome, why == null ? "won" : why);
    }

    private static void clear(MinecraftServer server, Run run) {
        ServerLevel level = server.m_129880_(run.dimension);
        if (level != null) {
            for (UUID id : run.soldiers.keySet()) {
                Entity e = level.m_8791_(id);
                if (e != null) e.m_146870_();
            }
        }
        run.soldiers.clear();
    }

    /* ============================== the day ============================== */

    /** The daily counter-attack rolls for every guarded planet, whether or not anybody is watching. */
    private static void days(MinecraftServer server) {
        long dayTicks = GuardConfig.read(GuardConfig.DAY_TICKS);
        GuardState state = GuardState.of(server);
        long now = server.m_129783_().m_46467_();
        for (Map.Entry<String, GuardState.Entry> p : state.all().entrySet()) {
            GuardState.Entry e = p.getValue();
            //   An entry that has never rolled starts counting from the day it
            //   was liberated.
            if (e.rolledDay == Long.MIN_VALUE && dayTicks > 0) {
                e.rolledDay = e.since / dayTicks;
                state.changed();
            }
            long due = GuardRules.rollsDue(e.rolledDay, now, dayTicks);
            if (due > 0) {
                //   One chance per day missed, until one hits.
                int chance = GuardConfig.read(GuardConfig.ATTACK_CHANCE);
                // The loop stops at the first hit. Three missed days give up to three rolls of 0
                // to 99.
                for (long d = 0; d < due && !e.attack; d++) {
                    e.attack = GuardRules.attack(
                            server.m_129783_().m_213780_().m_188503_(100), chance);
                }
                // rolledDay moves to today whether or not a roll hit, so missed days are never
                // rolled twice.
                e.rolledDay = now / dayTicks;
                state.changed();
                if (e.attack) DMZSparking.LOGGER.info(
                        "[PlanetGuard] {}: a counter-attack is open.", p.getKey());
            }
            // While the counter-attack is open and no run exists, this is retried every five
            // seconds. It starts nothing until a guard stands on the planet.
            if (e.attack && !RUNS.containsKey(p.getKey())
                    && GuardConfig.read(GuardConfig.ENABLED)) {
                defend(server, p.getKey(), e);
            }
        }
    }

    /**   The counter-attack, led by the first guard on the planet who can
     *   fight. With none of them there, no run starts.
     */
    private static void defend(MinecraftServer server, String planet, GuardState.Entry e) {
        ServerPlayer lead = null;
        for (UUID id : e.protectors) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // The lead has to be on the planet itself. Other guards only need to be in the lead's
            // level.
            if (p != null && p.m_6084_() && planet.equals(planetOf(p.m_9236_()))
                    && runOf(id) == null) {
                lead = p;
                break;
            }
        }
        if (lead == null) {
            return;
        }
        Run run = new Run(planet, lead.m_9236_().m_46472_(), Kind.DEFENCE,
                tierOf(planet) > 0 ? tierOf(planet) : 1);
        for (UUID id : e.protectors) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null && p.m_6084_() && p.m_9236_() == lead.m_9236_()
                    && runOf(id) == null) {
                //   Every guard in the lead's level brings their party.
                company(p).forEach(m -> run.fighters.add(m.m_20148_()));
            }
        }
        begin(server, run);
    }

    /* ============================== tribute ============================== */

    /**   What is owed to a player for planets they guard, paid on contact.
     *   Called on login and on changing dimension.
     */
    static void collect(ServerPlayer player, boolean asked) {
        MinecraftServer server = player.m_20194_();
        GuardState state = GuardState.of(server);
        long now = server.m_129783_().m_46467_();
        long dayTicks = GuardConfig.read(GuardConfig.DAY_TICKS);
        int cap = GuardConfig.read(GuardConfig.MAX_DAYS);

        boolean any = false;
        for (Map.Entry<String, GuardState.Entry> p : state.all().entrySet()) {
            GuardState.Entry e = p.getValue();
            if (!e.protectors.contains(player.m_20148_())) continue;
            any = true;
            if (e.attack) {
                //   No tribute from a planet under counter-attack.
                player.m_213846_(Component.m_237110_(
                        "message.dmzsparking.planetguard.tribute_held",
                        new Object[]{name(p.getKey())}).m_130940_(ChatFormatting.RED));
                continue;
            }
            GuardRules.Tribute t = GuardRules.owed(e.paidAt(player.m_20148_()), now, dayTicks, cap);
            if (t.days() <= 0) {
                if (asked) player.m_213846_(Component.m_237110_(
                        "message.dmzsparking.planetguard.tribute_none",
                        new Object[]{name(p.getKey())}).m_130940_(ChatFormatting.GRAY));
                continue;
            }
            //   Recorded before it is given, so a failure midway is not paid
            //   again next time.
            e.paid.put(player.m_20148_(), t.paidAt());
            state.changed();
            //   Scaled by the planet's tier.
            int tier = Math.max(1, tierOf(p.getKey()));
            for (ItemStack stack : tribute(t.days() * tier)) {
                // Whatever the inventory does not take is dropped at the player.
                if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
            }
            player.m_213846_(Component.m_237110_(
                    "message.dmzsparking.planetguard.tribute", new Object[]{name(p.getKey()), t.days()})
                    .m_130940_(ChatFormatting.GOLD));
        }
        if (asked && !any) player.m_213846_(Component.m_237115_(
                "message.dmzsparking.planetguard.tribute_no_planet")
                .m_130940_(ChatFormatting.GRAY));
    }

    /** The config table, scaled: one player's share, in items. */
    static List<ItemStack> tribute(int factor) {
        List<ItemStack> out = new ArrayList<>();
        for (String line : GuardConfig.read(GuardConfig.TRIBUTE_ITEMS)) {
            // A line is "<item id> <count>", split at the first space. A line with no space is
            // skipped.
            int sp = line.indexOf(' ');
            Item item = sp < 0 ? null
                    : ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(line.substring(0, sp)));
            // An unknown id comes back as the registry's default item rather than null, hence the
            // second check.
            if (item == null || item == Items.f_41852_) continue;
            // The count is a long, so count times factor does not overflow int. A count that is
            // not a number throws out of this method, after collect has already recorded the
            // payment.
            long count = (long) Integer.parseInt(line.substring(sp + 1)) * factor;
            while (count > 0) {
                // Counts are split by the item's stack size: 150 with a maximum of 64 gives 64, 64
                // and 22.
                int n = (int) Math.min(count, item.m_41459_());
                out.add(new ItemStack(item, n));
                count -= n;
            }
        }
        return out;
    }

    /* ============================ player plumbing ============================ */

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_20194_() == null) return;
        collect(player, false);
        arrive(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Run run = runOf(event.getEntity().m_20148_());
        // A defender stays in fighters while offline, which is what lets step grant the grace.
        if (run != null && run.kind != Kind.DEFENCE) {
            //   A liberator who logs out is not fighting any more.
            run.fighters.remove(event.getEntity().m_20148_());
            run.lost = "logout";
        }
        //   Defence counts their logout against them in step(), which waits out
        //   an empty field - no second answer here.
        INTENT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Run run = runOf(player.m_20148_());
        if (run != null && run.dimension != event.getTo()) {
            //   Leaving the fight's dimension leaves the fight.
            run.fighters.remove(player.m_20148_());
            run.lost = "fled";
            player.m_213846_(Component.m_237110_(
                    "message.dmzsparking.planetguard.left", new Object[]{name(run.planet)})
                    .m_130940_(ChatFormatting.RED));
        }
        collect(player, false);
        arrive(player);
    }

    /**   Arriving on a planet in the table: a player who asked to go there
     *   gets the preview of the fight; anyone else is told how the planet
     *   stands, and a guard of a planet under attack gets a title.
     */
    private static void arrive(ServerPlayer player) {
        String planet = planetOf(player.m_9236_());
        if (tierOf(planet) <= 0 || !GuardConfig.read(GuardConfig.ENABLED)) return;
        // planet is non-null here, since tierOf(null) is 0. The intent is removed only when this
        // arrival matches it. If the fight is then refused, the intent is still spent and the
        // status message follows.
        if (planet.equals(INTENT.get(player.m_20148_()))
                && INTENT.remove(player.m_20148_()) != null
                && liberateRefusal(player) == null) {
            PlanetCommand.preview(player);
            return;
        }
        GuardRules.Status status = status(player.m_20194_(), planet);
        GuardState.Entry e = GuardState.of(player.m_20194_()).get(planet);
        if (status == GuardRules.Status.SUBJUGATING) {
            player.m_213846_(Component.m_237110_(
                    "message.dmzsparking.planetguard.arrive_landing", new Object[]{name(planet)})
                    .m_130940_(ChatFormatting.RED));
        } else if (status == GuardRules.Status.FREE) {
            player.m_213846_(Component.m_237110_(
                    "message.dmzsparking.planetguard.arrive_free", new Object[]{name(planet)})
                    .m_130940_(ChatFormatting.GRAY));
        } else if (e == null) {
            player.m_213846_(Component.m_237110_(
                    "message.dmzsparking.planetguard.arrive_occupied", new Object[]{name(planet)})
                    .m_130940_(ChatFormatting.RED));
        } else if (e.protectors.contains(player.m_20148_()) && e.attack) {
            title(player, Component.m_237110_(
                            "title.dmzsparking.planetguard.attacked", new Object[]{name(planet)})
                            .m_130940_(ChatFormatting.RED),
                    Component.m_237115_("subtitle.dmzsparking.planetguard.attacked"));
        } else if (e.protectors.contains(player.m_20148_())) {
            player.m_213846_(Component.m_237110_(
                    "message.dmzsparking.planetguard.arrive_guarded", new Object[]{name(planet)})
                    .m_130940_(ChatFormatting.GREEN));
        }
    }

    /* =========================== death and restraint =========================== */

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Cancelled deaths and client-side deaths are ignored.
        if (event.isCanceled() || event.getEntity().m_9236_().m_5776_()) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            Run run = runOf(player.m_20148_());
            if (run != null) {
                run.fighters.remove(player.m_20148_());
                run.lost = "fell";
                player.m_213846_(Component.m_237110_(
                        "message.dmzsparking.planetguard.fell", new Object[]{name(run.planet)})
                        .m_130940_(ChatFormatting.RED));
            }
            return;
        }
        // An entity without the tag reads back empty and is skipped.
        String id = event.getEntity().getPersistentData().m_128461_(TAG);
        if (id.isEmpty()) return;
        // Both the run id and the record have to match. That way a death lowers left only once,
        // and a soldier already dropped as vanished no longer lowers it.
        for (Run run : RUNS.values()) {
            if (run.id.toString().equals(id)
                    && run.soldiers.remove(event.getEntity().m_20148_()) != null) {
                run.left--;
                return;
            }
        }
    }

    //   A tagged soldier may only join while its own fight runs and has it on
    //   record; any other, such as one saved with a chunk, is refused.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (event.getLevel().m_5776_()) return;
        // Untagged entities always pass.
        if (!entity.getPersistentData().m_128441_(TAG)) return;
        String id = entity.getPersistentData().m_128461_(TAG);
        for (Run run : RUNS.values()) {
            if (run.id.toString().equals(id) && run.soldiers.containsKey(entity.m_20148_())) return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Soldiers are removed before the stop, so none are saved with their chunks.
        for (Run run : new ArrayList<>(RUNS.values())) clear(event.getServer(), run);
        RUNS.clear();
    }

    /** You chose to leave; the fight carries on without you. */
    static String retreat(ServerPlayer player) {
        Run run = runOf(player.m_20148_());
        if (run == null) return "no_run";
        run.fighters.remove(player.m_20148_());
        player.m_213846_(Component.m_237110_(
                "message.dmzsparking.planetguard.retreated", new Object[]{name(run.planet)})
                .m_130940_(ChatFormatting.GRAY));
        //   The last to retreat ends the fight as lost.
        if (run.fighters.isEmpty()) {
            end(player.m_20194_(), run, false, "retreat");
        }
        return null;
    }

    /* ============================= operator tools ============================= */

    /** Operator: open the counter-attack on the guarded planet you stand on. */
    static String forceAttack(ServerPlayer player) {
        String planet = planetOf(player.m_9236_());
        GuardState.Entry e = planet == null ? null : GuardState.of(player.m_20194_()).get(planet);
        if (e == null) return "not_protected";
        e.attack = true;
        GuardState.of(player.m_20194_()).changed();
        return null;
    }

    /** Operator: hand back the planet you stand on - it is occupied again. */
    static String forceOccupy(ServerPlayer player) {
        String planet = planetOf(player.m_9236_());
        if (tierOf(planet) <= 0) return "not_here";
        Run run = RUNS.get(planet);
        // The run is ended first, so its soldiers are removed and its fighters told before the
        // state is overwritten.
        if (run != null) end(player.m_20194_(), run, false, "operator");
        GuardState state = GuardState.of(player.m_20194_());
        state.remove(planet);
        state.setFree(planet, false);
        state.endLanding(planet);
        return null;
    }

    /** Operator: set the planet you stand on free. */
    static String forceFree(ServerPlayer player) {
        String planet = planetOf(player.m_9236_());
        if (tierOf(planet) <= 0) return "not_here";
        Run run = RUNS.get(planet);
        if (run != null) end(player.m_20194_(), run, false, "operator");
        GuardState state = GuardState.of(player.m_20194_());
        state.remove(planet);
        state.endLanding(planet);
        state.setFree(planet, true);
        return null;
    }

    /** Operator: put Frieza's army on the planet you stand on, right now. */
    static String forceLanding(ServerPlayer player) {
        String planet = planetOf(player.m_9236_());
        if (tierOf(planet) <= 0) return "not_here";
        GuardRules.Status st = status(player.m_20194_(), planet);
        // Only a free or liberated planet can take a landing.
        if (st != GuardRules.Status.FREE && st != GuardRules.Status.LIBERATED) {
            //   Already fought over, or already his - neither is a landing.
            return "no_landing";
        }
        land(player.m_20194_(), planet, player.m_20194_().m_129783_().m_46467_());
        return null;
    }

    /* ============================== the campaign ============================== */

    /** The planet each player last asked to go to, matched on arrival. */
    static final java.util.Map<UUID, String> INTENT = new java.util.HashMap<>();
    /** The quest after which Frieza has fallen. */
    static final String FRIEZA_FALLS = "frieza_saga:16";

    /**   The empire. First met: the planets not listed as starting occupied
     *   are free and the rest taken. Then, on a clock, landings.
     */
    private static void empire(MinecraftServer server) {
        GuardState state = GuardState.of(server);
        long now = server.m_129783_().m_46467_();
        java.util.Map<String, Integer> table = GuardConfig.planets();

        // Seeding happens once. A planet that already has an entry is not put on the free list.
        if (!state.seeded()) {
            //   Everything not listed to start occupied is free.
            List<String> free = new ArrayList<>();
            List<? extends String> start = GuardConfig.read(GuardConfig.START_OCCUPIED);
            for (String p : table.keySet()) {
                if (!start.contains(p) && state.get(p) == null) free.add(p);
            }
            state.seed(free);
            DMZSparking.LOGGER.info("[PlanetGuard] Frieza's empire met this world: free {}, the rest of {} occupied.",
                    free, table.keySet());
        }
        //   Each online player's story can move the empire's era on.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            GuardRules.Era seen = eraOf(p);
            if (state.reach(seen)) DMZSparking.LOGGER.info(
                    "[PlanetGuard] Frieza's empire is now {} - {} came that far in the story.",
                    state.era(), p.m_36316_().getName());
        }
        // The era keeps moving even when the feature is off or nobody is online. Landings and
        // takeovers wait.
        if (!GuardConfig.read(GuardConfig.ENABLED) || server.m_6846_().m_11309_() == 0) return;

        Set<String> fighting = fighting(server);

        // A copy, because endLanding changes the map being walked.
        for (Map.Entry<String, Long> l : new ArrayList<>(state.landings().entrySet())) {
            String planet = l.getKey();
            //   A landing on a planet that is no longer free and unguarded ends
            //   quietly.
            if (tierOf(planet) <= 0 || !state.isFree(planet)
                    || state.get(planet) != null) {
                state.endLanding(planet);
                continue;
            }
            // takeOver is told whether anyone is fighting on the planet right now.
            if (GuardRules.takeOver(l.getValue(), now, fighting.contains(planet))) {
                state.endLanding(planet);
                state.setFree(planet, false);
                server.m_6846_().m_240416_(
                        Component.m_237110_("message.dmzsparking.planetguard.empire.taken",
                                new Object[]{name(planet)}).m_130940_(ChatFormatting.DARK_RED), false);
                DMZSparking.LOGGER.info("[PlanetGuard] Frieza's army has taken {}.", planet);
            }
        }
        if (!GuardConfig.read(GuardConfig.SUBJUGATION)) return;

        // The era's ordinal plus 1 serves as the tier index, and minutes times 1200 gives ticks.
        // 90 minutes is 108000 ticks.
        long interval = GuardRules.perTier(GuardConfig.read(GuardConfig.INTERVAL_MINUTES),
                state.era().ordinal() + 1, 90) * 1200L;
        //   A fresh world spends its first interval in peace.
        if (state.lastLanding() == Long.MIN_VALUE) {
            state.lastLanding(now);
            return;
        }
        if (!GuardRules.subjugationDue(state.lastLanding(), now, interval)) return;
        // The clock is reset before a target is chosen, so a roll that lands nowhere still waits a
        // full interval.
        state.lastLanding(now);

        int cap = GuardRules.perTier(GuardConfig.read(GuardConfig.MAX_HELD), state.era().ordinal() + 1, 5);
        // held starts from the landings in progress and adds occupied planets and those being
        // liberated.
        int held = state.landings().size();
        List<String> candidates = new ArrayList<>();
        for (String p : table.keySet()) {
            GuardRules.Status st = status(server, p);
            GuardState.Entry e = state.get(p);
            //   His own, or being fought for against him: counted as held.
            if (st == GuardRules.Status.OCCUPIED || st == GuardRules.Status.LIBERATING) {
                held++;
                continue;
            }
            //   Free planets, and guarded ones not already under attack.
            if (st == GuardRules.Status.FREE
                    || (st == GuardRules.Status.LIBERATED && e != null && !e.attack)) {
                candidates.add(p);
            }
        }
        String target = GuardRules.subjugationTarget(
                candidates, fighting, held, cap,
                server.m_129783_().m_213780_().m_188503_(65536));
        DMZSparking.LOGGER.info("[PlanetGuard] landing roll ({}): held and landing {} of {}, candidates {}, fighting {} -> {}.",
                state.era(), held, cap, candidates, fighting, target == null ? "none" : target);
        if (target == null) return;
        land(server, target, now);
    }

    /**   A landing on this planet, decided. Over a guarded planet it opens a
     *   counter-attack and warns its protectors; otherwise the army lands and
     *   takes the planet after the warning time unless fought off.
     */
    static void land(MinecraftServer server, String planet, long now) {
        GuardState state = GuardState.of(server);
        // land resets the clock as well, so an operator's landing also delays the next roll.
        state.lastLanding(now);
        GuardState.Entry e = state.get(planet);
        if (e != null) {
            e.attack = true;
            state.changed();
            //   Warned the moment the attack is set - wherever they are.
            for (UUID id : e.protectors) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p != null) p.m_213846_(Component.m_237110_(
                        "message.dmzsparking.planetguard.empire.warn_protector", new Object[]{name(planet)})
                        .m_130940_(ChatFormatting.RED));
            }
            server.m_6846_().m_240416_(
                    Component.m_237110_("message.dmzsparking.planetguard.empire.attacks_guarded",
                            new Object[]{name(planet)}).m_130940_(ChatFormatting.RED), false);
            DMZSparking.LOGGER.info("[PlanetGuard] Frieza's army attacks the guarded {} - a counter-attack is open.", planet);
            return;
        }
        int minutes = GuardConfig.read(GuardConfig.WARNING_MINUTES);
        // The deadline is minutes times 1200 ticks ahead: 5 minutes is 6000 ticks.
        state.land(planet, now + minutes * 1200L);
        server.m_6846_().m_240416_(
                Component.m_237110_("message.dmzsparking.planetguard.empire.landing",
                        new Object[]{name(planet), minutes}).m_130940_(ChatFormatting.RED), false);
        DMZSparking.LOGGER.info("[PlanetGuard] Frieza's army lands on {}: taken in {} minutes unless fought off.",
                planet, minutes);
    }

    /** Planets somebody is fighting on: any with a run, or with a player in an invasion or in recent combat. */
    static Set<String> fighting(MinecraftServer server) {
        // Every planet with a run counts. Players in deep space are skipped.
        Set<String> out = new HashSet<>(RUNS.keySet());
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            String planet = planetOf(p.m_9236_());
            if (planet == null) continue;
            boolean war = FriezaInvasion.runsIn(p.m_9236_())
                    || p.m_21188_() != null
                    || (p.m_21214_() != null
                            && p.f_19797_ - p.m_21215_() < 200);
            if (war) out.add(planet);
        }
        return out;
    }

    /** The story, as DragonMineZ counts it - its own quest progress. */
    static GuardRules.Era eraOf(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // A player without stats or quest data counts as the earliest era.
        if (data == null || data.getPlayerQuestData() == null) return GuardRules.Era.EMPIRE;
        PlayerQuestData pqd = data.getPlayerQuestData();
        //   Any known quest under either RoF prefix counts.
        boolean rof = pqd.getKnownQuestIds().stream()
                .anyMatch(k -> k.startsWith("dmzsparking_s2_rof:")
                        || k.startsWith("rof_saga:"));
        return GuardRules.Era.of(pqd.isQuestCompleted(FRIEZA_FALLS), rof);
    }

    /** Title and subtitle, both, for one player. */
    static void title(ServerPlayer player, Component title, Component subtitle) {
        // The subtitle goes first: the client shows a stored subtitle when the title arrives.
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
    }

    /** The pure layer's self-checks. */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>(GuardRules.selfTest());
        out.addAll(GuardState.check());
        return out;
    }
}
