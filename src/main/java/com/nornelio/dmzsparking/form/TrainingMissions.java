/*
 * Keeps a player's training mission as a compound tag inside the career record. For mission 4 it
 * runs a bandit raid on the nearest overworld village, which the player must clear without hurting
 * residents or breaking blocks near the village bell. The player tick drives the mission every 10
 * ticks: it starts or checks the raid, points guidance at a village and refreshes the status
 * board. Raids, guidance aims and cooldowns live in static maps keyed by player UUID, so they
 * exist only in memory. Forge handlers for attacks, block breaks, explosions, deaths, entity
 * joins, logout, dimension change and server stop read or clear those maps.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.init.entities.namek.CCNamekianEntity;
import com.dragonminez.common.init.entities.namek.NamekTraderEntity;
import com.dragonminez.common.init.entities.namek.NamekVillagerEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.living.SagaResident;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.story.StoryTracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Training missions: the village intervention (step 4), where bandits raid the nearest Earth
 * village and the player must defend it without harming residents, and the judgment cases.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TrainingMissions {

    private static final String KEY = "einsatz";

    private TrainingMissions() {}

    // ───────────────────────────── record ─────────────────────────────

    private static CompoundTag mission(ServerPlayer player) {
        // Only a compound (tag type 10) under the key counts as a mission; a missing or
        // differently typed entry yields null, which every caller treats as no mission.
        var career = DestroyerCareer.record(player);
        return career.m_128425_(KEY, 10) ? career.m_128469_(KEY) : null;
    }

    static int accepted(ServerPlayer player) {
        var mission = mission(player);
        // Returns -1 when no mission is recorded, otherwise the stored mission id.
        return mission == null ? -1 : mission.m_128451_("art");
    }

    static void begin(ServerPlayer player, int id) {
        // Replaces any earlier mission outright, and judgment missions start at case 0. Any raid
        // is removed silently and guidance set by this class is withdrawn, so switching missions
        // never leaves bandits or a stale marker behind.
        var mission = new CompoundTag();
        mission.m_128405_("art", id);
        if (DestroyerRules.judgment(id)) mission.m_128405_("fall", 0);
        DestroyerCareer.record(player).m_128365_(KEY, mission);
        removeRaid(player, null);
        unaim(player);
    }

    /** Drops the mission together with any running raid and the guidance it set. */
    static void abandon(ServerPlayer player) {
        DestroyerCareer.record(player).m_128473_(KEY);
        removeRaid(player, null);
        unaim(player);
    }

    static boolean complete(ServerPlayer player) {
        var mission = mission(player);
        // True only for mission 4 after its raid has been cleared and "erledigt" set.
        return mission != null && mission.m_128451_("art") == 4 && mission.m_128471_("erledigt");
    }

    static int judgmentCase(ServerPlayer player) {
        var mission = mission(player);
        int grade = mission == null ? 0 : mission.m_128451_("fall");
        // Out-of-range values, including the 3 that nextCase writes after the last case, read as
        // 0, so callers always get 0, 1 or 2.
        return grade >= 0 && grade < 3 ? grade : 0;
    }

    static boolean nextCase(ServerPlayer player) {
        var mission = mission(player);
        if (mission == null) return false;
        // Advances from the clamped case. From case 1 it writes 2 and returns true; from case 2 it
        // writes 3 and returns false, signalling that all three cases are done.
        int over = judgmentCase(player) + 1;
        mission.m_128405_("fall", over);
        return over < 3;
    }

    static Component status(ServerPlayer player) {
        var mission = mission(player);
        // Picks one line in priority order: judgment progress, finished report, live raid (raiders
        // left and violations out of 3), then the search state: not on Earth, no search yet, no
        // village found, or the distance.
        if (mission == null) return Component.m_237119_();
        int id = mission.m_128451_("art");
        if (DestroyerRules.judgment(id)) {
            return lesson("judgment.live", judgmentCase(player) + 1, 3);
        }
        var raid = RAIDS.get(player.m_20148_());
        if (mission.m_128471_("erledigt")) return lesson("z2.report");
        if (raid != null) return lesson("z2.live", raid.raiders.size(), raid.violations, 3);
        var aim = AIMS.get(player.m_20148_());
        if (player.m_9236_().m_46472_() != Level.f_46428_) return lesson("z2.find_earth");
        if (aim == null) return lesson("z2.find");
        if (aim.village() == null) return lesson("z2.find_none");
        // Whole blocks from the squared distance: a village 30 blocks east and 40 north at the
        // same height gives 2500, shown as 50.
        return lesson("z2.find_at", (int) Math.sqrt(aim.village().m_123331_(player.m_20183_())));
    }

    /** The current judgment case with its strength line and its three clues. */
    static Component clues(ServerPlayer player) {
        var mission = mission(player);
        if (mission == null || !DestroyerRules.judgment(mission.m_128451_("art"))) return Component.m_237119_();
        int grade = judgmentCase(player);
        // Header carries the case number out of 3 and the case title; the strength line and three
        // clues follow on new lines, clues 0 and 1 framed as voices and clue 2 as a trace.
        var out = lesson("judgment.case", grade + 1, 3, lesson("judgment.case." + grade)).m_6881_();
        out.m_130946_("\n").m_7220_(lesson("judgment.strength"));
        for (int clue = 0; clue < 3; clue++) {
            var sign = lesson(clue < 2 ? "judgment.voice" : "judgment.trace",
                    lesson("z3.clue." + grade + "." + clue));
            out.m_130946_("\n").m_7220_(sign);
        }
        return out;
    }

    private static MutableComponent lesson(String path, Object... args) {
        // Every key shares the prefix, so "z2.find" becomes training.dmzsparking.z2.find.
        return Component.m_237110_("training.dmzsparking." + path, args);
    }

    // ───────────────────────────── quarter ─────────────────────────────

    /** Entities counted as village residents, which the raid protects. */
    static boolean resident(Entity entity) {
        // Only the type decides here; callers check position against the raid field themselves.
        return entity instanceof AbstractVillager
                || entity instanceof NamekVillagerEntity
                || entity instanceof NamekTraderEntity
                || entity instanceof CCNamekianEntity
                || entity instanceof SaiyanResident
                || entity instanceof SagaResident;
    }

    // ───────────────────────────── case 3 ─────────────────────────────

    static boolean decide(ServerPlayer hero, int decision) {
        var mission = mission(hero);
        // A decision counts only while a judgment mission is active, and TrainingPatterns.judged
        // then checks it against the current case.
        return mission != null && DestroyerRules.judgment(mission.m_128451_("art"))
                && TrainingPatterns.judged(judgmentCase(hero), decision);
    }

    // ───────────────────────────── station 2 ─────────────────────────────

    private record Aim(BlockPos from, BlockPos village, StoryTracker.Target target) {}

    /**
     * Last guidance search per player: where it ran from, the village found (possibly null) and
     * the target built. It prevents repeated searches and tells this class's guidance apart from
     * guidance the player chose.
     */
    private static final Map<UUID, Aim> AIMS = new HashMap<>();

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Server side, end of the player tick, every 10th tick only, so later modulo checks see
        // multiples of 10.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 10 != 0) return;
        var mission = mission(player);
        if (mission == null) return;
        // Only the village intervention has tick work; judgment missions get none here.
        if (mission.m_128451_("art") != 4) return;
        // The raid runs before aim, so a raid started this tick already blocks the search, and a
        // raid cleared this tick has set "erledigt" before the checks below.
        raid(player, mission);
        if (!mission.m_128471_("erledigt")) aim(player);
        // While the mission is open, the board is refreshed every 40 ticks.
        if (player.f_19797_ % 40 == 0 && !mission.m_128471_("erledigt")) {
            StatusBoard.show(player,
                    StatusBoard.steps(
                            StatusBoard.title("training"),
                            status(player), "", 0, 0).hold(60));
        }
    }

    // ───────────────────────────── guidance ─────────────────────────────

    /**
     * Points the guidance at the nearest village on Earth, refreshed after the player has moved
     * 256 blocks. A guidance the player set themselves is left alone.
     */
    private static void aim(ServerPlayer player) {
        // Searches at most every 100 ticks, only in the overworld and never while a raid runs.
        if (player.f_19797_ % 100 != 0 || player.m_9236_().m_46472_() != Level.f_46428_
                || RAIDS.containsKey(player.m_20148_())) return;
        var previous = AIMS.get(player.m_20148_());
        // 65536 is 256 squared, so a stored search stands until the player is 256 blocks from
        // where it ran.
        if (previous != null && previous.from().m_123331_(player.m_20183_()) < 65536) return;
        // Nearest village structure within a search radius of 32. A null result is still stored
        // below, so status can report that no village was found.
        BlockPos village = player.m_284548_().m_215011_(StructureTags.f_215889_,
                player.m_20183_(), 32, false);
        // The target sits on the surface above the located village position.
        var target = village == null ? null : new StoryTracker.Target(Level.f_46428_.m_135782_(),
                Vec3.m_82539_(player.m_284548_().m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, village)),
                lesson("z2.place"), lesson("z2.task"), 0.0);
        var guided = StoryTracker.guided(player);
        // Guidance is only replaced when none is set or it still equals the target this class set
        // last time.
        if (guided == null || previous != null && guided.equals(previous.target())) {
            StoryTracker.guide(player, target);
        }
        AIMS.put(player.m_20148_(), new Aim(player.m_20183_(), village, target));
        DMZSparking.LOGGER.info("[Training] intervention aim for {} from {}: village {}",
                player.m_36316_().getName(), player.m_20183_(), village);
    }

    private static void unaim(ServerPlayer player) {
        // Guidance is cleared only if it is still the target this class set.
        var aim = AIMS.remove(player.m_20148_());
        if (aim != null && aim.target() != null && aim.target().equals(StoryTracker.guided(player))) {
            StoryTracker.guide(player, null);
        }
    }

    // ───────────────────────────── station 2 ─────────────────────────────

    /** A running raid, keyed by the player who triggered it. */
    private static final class Raid {
        final ResourceKey<Level> dimension;
        final BlockPos centre;
        /**
         * UUIDs of the bandits still alive; once it is empty, the raid counts as won.
         */
        final Set<UUID> raiders = new HashSet<>();
        /**
         * More than 2 ends the raid as failed.
         */
        int violations;
        /**
         * Starting at -40 keeps the 20-tick debounce in violation from swallowing the first
         * offence, since game time is never negative.
         */
        long lastViolation = -40;

        Raid(ResourceKey<Level> dimension, BlockPos centre) {
            this.dimension = dimension;
            this.centre = centre;
        }
    }

    private static final Map<UUID, Raid> RAIDS = new HashMap<>();
    /**
     * Game time before which no new raid may start for a player; it is set after failed spawns or
     * too many violations.
     */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();
    /**
     * Persistent-data key holding the UUID of the raid's owner; its presence alone marks an entity
     * as a training raider.
     */
    private static final String MOB = "dmzsparking_training_raider";
    private static final ResourceLocation BANDIT =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "bandit");

    private static void raid(ServerPlayer player, CompoundTag mission) {
        // A finished mission never starts another raid.
        if (mission.m_128471_("erledigt")) return;
        var level = player.m_284548_();
        long now = level.m_46467_();
        var raid = RAIDS.get(player.m_20148_());
        if (raid == null) {
            Long cooldown = COOLDOWN.get(player.m_20148_());
            if (cooldown != null && now < cooldown) return;
            if (level.m_46472_() != Level.f_46428_) return;
            // Nearest meeting point of interest within 96 blocks, whatever its occupancy. Without
            // one, no raid starts and the search repeats on the next pass.
            Optional<BlockPos> bell = level.m_8904_().m_27192_(
                    holder -> holder.m_203565_(PoiTypes.f_218061_), player.m_20183_(), 96,
                    PoiManager.Occupancy.ANY);
            if (bell.isEmpty()) return;
            raid = new Raid(level.m_46472_(), bell.get());
            // Registered before spawning because join refuses any tagged entity not listed in its
            // owner's running raid.
            RAIDS.put(player.m_20148_(), raid);
            // Spawn the bandits on a ring of radius 22 around the bell, shifting the angle each
            // round, on dry spots with free space at the feet.
            int wanted = TrainingConfig.get(TrainingConfig.RAIDERS);
            // At most three tries per wanted bandit.
            for (int tries = 0; tries < wanted * 3 && raid.raiders.size() < wanted; tries++) {
                // Integer division tries / wanted counts finished rounds, each adding 0.5 radians.
                // With 4 wanted, tries 0 to 3 land at 0, 90, 180 and 270 degrees, and try 4 lands
                // at 2π + 0.5, between the first spots.
                double angle = Math.PI * 2 * tries / wanted + tries / wanted * 0.5;
                BlockPos raw = bell.get().m_7918_((int) Math.round(Math.cos(angle) * 22),
                        0, (int) Math.round(Math.sin(angle) * 22));
                // Spots in unloaded chunks are skipped.
                if (!level.m_46805_(raw)) continue;
                BlockPos feet = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, raw);
                // The surface spot must hold no fluid and have no collision shape.
                if (!level.m_6425_(feet).m_76178_()
                        || !level.m_8055_(feet).m_60812_(level, feet).m_83281_()) continue;
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(BANDIT);
                var bandit = type == null ? null : type.m_20615_(level);
                // An unregistered bandit type or one that is not a Mob ends the whole loop instead
                // of trying further spots.
                if (!(bandit instanceof Mob mob)) break;
                mob.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5,
                        level.f_46441_.m_188501_() * 360f, 0);
                mob.m_6518_(level, level.m_6436_(feet), MobSpawnType.EVENT,
                        null, null);
                mob.m_21530_();
                // The owner tag and list entry must exist before the bandit enters the world,
                // because join checks both.
                mob.getPersistentData().m_128362_(MOB, player.m_20148_());
                raid.raiders.add(mob.m_20148_());
                // Only an added bandit targets the player; a refused one is taken off the list
                // again.
                if (level.m_7967_(mob)) mob.m_6710_(player);
                else raid.raiders.remove(mob.m_20148_());
            }
            if (raid.raiders.isEmpty()) {
                RAIDS.remove(player.m_20148_());
                // 200 ticks, about 10 seconds at 20 ticks per second.
                COOLDOWN.put(player.m_20148_(), now + 200);
                return;
            }
            DMZSparking.LOGGER
                    .info("[Training] intervention for {} at the village bell {}: {} raiders",
                            player.m_36316_().getName(), bell.get(), raid.raiders.size());
            player.m_5661_(lesson("z2.arrived").m_130940_(ChatFormatting.RED), false);
            return;
        }
        // Leaving the raid's dimension or going more than 160 blocks from the bell ends the raid
        // with a message.
        if (level.m_46472_() != raid.dimension || player.m_20183_().m_123331_(raid.centre) > 160 * 160) {
            removeRaid(player, "z2.left");
            return;
        }
        // Once the count reaches 3, the next pass ends the raid and starts the cooldown.
        if (raid.violations > 2) {
            removeRaid(player, "z2.repeat");
            COOLDOWN.put(player.m_20148_(), now + 200);
            return;
        }
        // No raiders left means victory: the mission is marked done and guidance is withdrawn.
        if (raid.raiders.isEmpty()) {
            RAIDS.remove(player.m_20148_());
            mission.m_128379_("erledigt", true);
            unaim(player);
            player.m_5661_(lesson("z2.done").m_130940_(ChatFormatting.GOLD), false);
        }
    }

    private static void removeRaid(ServerPlayer player, String message) {
        var raid = RAIDS.remove(player.m_20148_());
        if (raid == null) return;
        // Raiders are looked up in the raid's own dimension, even when the player is elsewhere.
        // Unloaded ones are missed here, and join refuses them when they load, since the raid is
        // gone.
        var level = player.m_20194_().m_129880_(raid.dimension);
        if (level != null) for (UUID id : raid.raiders) {
            var mob = level.m_8791_(id);
            if (mob != null) mob.m_146870_();
        }
        if (message != null) player.m_5661_(lesson(message), false);
    }

    public static boolean protects(Level level, BlockPos pos) {
        // Raids of any player count; on the client side or with no raids, nothing is protected.
        if (level == null || pos == null || level.f_46443_ || RAIDS.isEmpty()) return false;
        int field = TrainingConfig.get(TrainingConfig.MISSION_RADIUS);
        for (var raid : RAIDS.values()) {
            // Squared distances compared: a radius of 32 allows up to 1024.
            if (raid.dimension == level.m_46472_() && raid.centre.m_123331_(pos) <= (double) field * field) return true;
        }
        return false;
    }

    private static Entity author(Entity source) {
        // Projectile hits are charged to the shooter when one is known.
        return source instanceof Projectile shot && shot.m_19749_() != null ? shot.m_19749_() : source;
    }

    private static void violation(ServerPlayer player, Raid raid) {
        long now = player.m_284548_().m_46467_();
        // Offences within 20 ticks of the last counted one are still blocked by the caller but not
        // counted, so one burst of hits costs a single violation.
        if (now - raid.lastViolation < 20) return;
        raid.lastViolation = now;
        raid.violations++;
        // Shown in the action bar as the count out of 3.
        player.m_5661_(lesson("z2.violation", raid.violations, 3).m_130940_(ChatFormatting.RED), true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void guard(LivingAttackEvent event) {
        var hurt = event.getEntity();
        // Only residents on the server side are guarded.
        if (hurt.m_9236_().f_46443_ || !resident(hurt)) return;
        Entity source = author(event.getSource().m_7639_());
        int field = TrainingConfig.get(TrainingConfig.MISSION_RADIUS);
        // Each raid whose field contains the resident is checked, and the first matching rule ends
        // the handler.
        for (var entry : RAIDS.entrySet()) {
            var raid = entry.getValue();
            if (raid.dimension != hurt.m_9236_().m_46472_()
                    || raid.centre.m_123331_(hurt.m_20183_()) > (double) field * field) continue;
            // The raid's owner is blocked and charged, while attacks by other players are not
            // stopped here.
            if (source instanceof ServerPlayer player && player.m_20148_().equals(entry.getKey())) {
                event.setCanceled(true);
                violation(player, raid);
                return;
            }
            // Raiders cannot harm residents inside the protected field either.
            if (source != null && source.getPersistentData().m_128403_(MOB)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void breaking(BlockEvent.BreakEvent event) {
        var player = event.getPlayer() instanceof ServerPlayer real ? real : null;
        if (player == null) return;
        var raid = RAIDS.get(player.m_20148_());
        int field = TrainingConfig.get(TrainingConfig.MISSION_RADIUS);
        // Only blocks inside the breaker's own raid field are protected.
        if (raid == null || raid.dimension != player.m_9236_().m_46472_()
                || raid.centre.m_123331_(event.getPos()) > (double) field * field) return;
        event.setCanceled(true);
        violation(player, raid);
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (RAIDS.isEmpty()) return;
        // Blocks in any raid field are spared, and so are residents standing in one; other
        // entities are still hit.
        event.getAffectedBlocks().removeIf(pos -> protects(event.getLevel(), pos));
        event.getAffectedEntities().removeIf(entity -> resident(entity)
                && protects(event.getLevel(), entity.m_20183_()));
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        var fell = event.getEntity();
        // A dead raider is taken off its owner's list, which the next pass reads as victory once
        // the list is empty.
        if (!fell.getPersistentData().m_128403_(MOB)) return;
        var raid = RAIDS.get(fell.getPersistentData().m_128342_(MOB));
        if (raid != null) raid.raiders.remove(fell.m_20148_());
    }

    /** Raiders that no longer belong to a running raid (e.g. loaded from a save) are refused. */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        var entity = event.getEntity();
        // Client levels and untagged entities pass through.
        if (event.getLevel().m_5776_() || !entity.getPersistentData().m_128403_(MOB)) return;
        var raid = RAIDS.get(entity.getPersistentData().m_128342_(MOB));
        if (raid == null || !raid.raiders.contains(entity.m_20148_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            removeRaid(player, null);
            unaim(player);
        }
        // The cooldown is forgotten on logout, so after rejoining a fresh raid may start at once.
        COOLDOWN.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void world(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Changing dimension drops the raid without a message, while the stored guidance aim
        // stays.
        if (event.getEntity() instanceof ServerPlayer player) removeRaid(player, null);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // All in-memory state is dropped, so a later server start in the same process begins
        // empty.
        RAIDS.clear();
        COOLDOWN.clear();
        AIMS.clear();
    }
}
