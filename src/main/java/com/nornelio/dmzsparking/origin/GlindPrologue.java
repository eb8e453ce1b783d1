package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.rewards.SkillReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.galaxy.Prologues;
import com.nornelio.dmzsparking.story.Arrival;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.QuestMark;
import com.nornelio.dmzsparking.story.StoryPause;
import com.nornelio.dmzsparking.story.StoryTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Glind prologue on Kami's Lookout: Mr. Popo's waking, the ki lesson, the difficulty
 * choice, the Ki Sense lesson with Korin and the guided descent to the ground below, which
 * ends the prologue.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class GlindPrologue {
    /**
     * check() reports a problem whenever this flag differs from Prologues.has for the race.
     */
    public static final boolean SWITCHED_ON = true;

    /**
     * Also the prefix that check() requires on every Step id, and the race name that
     * lookoutPreparing matches without regard to case.
     */
    public static final String RACE = "glind";
    /**
     * lookoutStepOf accepts only records whose origin equals this value.
     */
    static final String ORIGIN = "earth";
    /** The arrival kind written when the prologue ends. */
    public static final String ARRIVAL_LOOKOUT = "lookout";
    /**
     * check() expects Prologues.firstStep for the race to equal this value, which differs from
     * LOOKOUT_FIRST_STEP.
     */
    public static final String FIRST_STEP = "kai.erwachen";
    /** The first step of the Lookout's own round. */
    static final String LOOKOUT_FIRST_STEP = "glind.erwachen";
    static final boolean LOOKOUT_RETIRED = true;
    /**
     * Record flag set once the player has been moved onto the platform; until it is set, the tick
     * keeps retrying setDown and does nothing else.
     */
    static final String SET_DOWN = "gesetzt";
    /**
     * Record flag for the Ki Sense lesson's sensing; korinTalk and the tick's meeting with Korin
     * both need it, and resetTick and finishRecord remove it.
     */
    static final String SENSED = "kisinn";
    /**
     * Record key of the compound that writePlace stores; without it startOf answers null and inBox
     * and inArea answer false.
     */
    static final String PLACE = "palast";
    /**
     * Holds the id of the step whose lesson is done; lessonDone compares against it, and stepOn
     * removes it so the next step starts unfinished.
     */
    static final String LESSON_DONE = "lessonDone";
    /**
     * List of skill:level strings that ensureEarned teaches again at login.
     */
    static final String EARNED = "earnedSkills";

    /**
     * Radius in blocks of the circle around the Lookout's centre that inArea uses; with the centre
     * at x 100, x 259 is inside and x 261 is outside.
     */
    static final double AREA = 160.0;
    /**
     * Blocks above the Lookout's foot height that still count as the ground below; with a foot of
     * 64, feet up to y 104 qualify.
     */
    static final int GROUND_BAND = 40;
    /**
     * Game ticks that must pass between two sightings before land() accepts a landing as proven.
     */
    static final int PROOF_TICKS = 10;
    /**
     * Compared per axis, so the player may drift up to 2 blocks either way on x, y and z between
     * the sightings.
     */
    static final double PROOF_REACH = 2.0;
    /**
     * Ticks a figure must be known missing before wayOn opens the way; watchAbsent adds 10 per
     * call, so this takes 20 calls.
     */
    static final int ABSENT_TICKS = 200;
    /**
     * Distance in blocks that counts as standing at the platform spot, at a figure's spot, or
     * beside Korin.
     */
    static final double SPOT_REACH = 6.0;
    /**
     * Ticks setDown waits for its chunks before it drops the tickets and tries again; it adds 10
     * per check, so the wait lasts 40 checks.
     */
    static final int LOAD_PATIENCE = 400;
    /**
     * Radius handed to Arrival.discChunks around Mr. Popo's spot for the set-down; the login reset
     * uses 2 around the platform spot.
     */
    static final int LOAD_RADIUS = 8;
    /**
     * Key name of the Ki Sense binding, passed into hint texts.
     */
    static final String KEY_SENSE = "key.dragonminez.ki_sense";

    /**
     * The five steps in play order; next() follows declaration order, so reordering the constants
     * changes the story, and check() reports it.
     */
    public enum Step {
        ERWACHEN("glind.erwachen"),
        KI("glind.ki"),
        SCHWIERIGKEIT("glind.schwierigkeit"),
        SINN("glind.sinn"),
        ABSTIEG("glind.abstieg");

        private final String id;

        Step(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Answers null after ABSTIEG, which stepOn treats as having no further step.
         */
        public Step next() {
            Step[] all = values();
            return ordinal() + 1 < all.length ? all[ordinal() + 1] : null;
        }

        /**
         * A linear search over the ids; an unknown id, or null, gives null because equals is
         * called on each constant's own id.
         */
        public static Step of(String id) {
            for (Step step : values()) {
                if (step.id.equals(id)) return step;
            }
            return null;
        }
    }

    /**
     * Chunk ticket type keyed by the player's UUID, so each player's tickets can be added and
     * removed on their own; LOADS records which chunks carry one.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9462_("dmzsparking_glind", UUID::compareTo);
    /**
     * Extra blocks added below the foot and above the top in inBox; with a foot of 64, the box
     * spans y 56 to 272.
     */
    static final int BOX_MARGIN = 8;

    private GlindPrologue() {
    }

    /** The Lookout's steps are retired: no record runs them. */
    static Step stepOf(CompoundTag record) {
        return null;
    }

    /** The Lookout step of an active Earth-origin record, or null. */
    static Step lookoutStepOf(CompoundTag record) {
        // A null record, any stage other than ACTIVE, or another origin gives null before the step
        // id is read.
        if (record == null || PrologueState.stage(record) != PrologueState.Stage.ACTIVE
                || !ORIGIN.equals(PrologueState.origin(record))) {
            return null;
        }
        return Step.of(PrologueState.step(record));
    }

    /**
     * Goes through stepOf, not lookoutStepOf, so every caller follows stepOf's answer.
     */
    public static Step step(ServerPlayer player) {
        return stepOf(PrologueState.record(player));
    }

    static boolean lessonDone(CompoundTag record, Step step) {
        // True only when the stored mark names exactly this step; a mark left by another step, or
        // no mark at all, gives false.
        return record != null && step != null && step.id().equals(record.m_128461_(LESSON_DONE));
    }

    public static boolean on() {
        return StoryPause.prologuesOn();
    }

    /**
     * ready, unavailable, unavailableNote and preparing hand the question to PlacePrologue
     * together with this race.
     */
    public static boolean ready(MinecraftServer server) {
        return PlacePrologue.ready(RACE, server);
    }

    public static boolean unavailable(MinecraftServer server) {
        return PlacePrologue.unavailable(RACE, server);
    }

    public static String unavailableNote(MinecraftServer server) {
        return PlacePrologue.unavailableNote(RACE, server);
    }

    public static int preparing(ServerPlayer player) {
        return PlacePrologue.preparing(player);
    }

    /** Preparation progress while the Lookout is being read before the set-down, or -1. */
    static int lookoutPreparing(ServerPlayer player) {
        CompoundTag record = PrologueState.record(player);
        if (record == null || !RACE.equalsIgnoreCase(PrologueState.race(record))) return -1;
        Step step = stepOf(record);
        boolean waiting = PrologueState.stage(record) == PrologueState.Stage.WAITING_FOR_CONTENT;
        // Outside the waiting stage, progress shows only during the waking step and before the
        // set-down; every other case gives -1.
        if (!waiting && (step != Step.ERWACHEN || record.m_128471_(SET_DOWN))) return -1;
        // Progress is 10 while the Lookout is unasked or resolving, 50 while the record waits for
        // content, 80 once the Lookout is ready, and -1 when the world has no Lookout.
        return switch (KamiLookout.state(player.m_20194_())) {
            case UNASKED, RESOLVING -> 10;
            case READY -> waiting ? 50 : 80;
            case NONE -> -1;
        };
    }

    /** Writes the Lookout's centre, its ground height and the player's platform spot into the record. */
    static void writePlace(CompoundTag record, Vec3 centre, int ground, Vec3 start) {
        // Replaces any earlier place; the centre's own height is not stored, and the foot height
        // comes from ground, under the key boden.
        CompoundTag p = new CompoundTag();
        p.m_128347_("mx", centre.f_82479_);
        p.m_128347_("mz", centre.f_82481_);
        p.m_128405_("boden", ground);
        p.m_128347_("sx", start.f_82479_);
        p.m_128347_("sy", start.f_82480_);
        p.m_128347_("sz", start.f_82481_);
        record.m_128365_(PLACE, p);
    }

    /** The player's platform spot, or null when the place is not recorded. */
    static Vec3 startOf(CompoundTag record) {
        // A missing place gives null, and callers use that null to skip set-backs and login
        // resets.
        if (record == null || !record.m_128425_(PLACE, 10)) return null;
        CompoundTag p = record.m_128469_(PLACE);
        return new Vec3(p.m_128459_("sx"), p.m_128459_("sy"), p.m_128459_("sz"));
    }

    /** Inside the square around the tower, from its foot up to 200 blocks above, plus the margin. */
    static boolean inBox(CompoundTag record, double x, double y, double z) {
        if (record == null || !record.m_128425_(PLACE, 10)) return false;
        CompoundTag p = record.m_128469_(PLACE);
        // Half-width of the square in blocks, measured from the recorded centre on both x and z.
        double half = 61;
        int foot = p.m_128451_("boden");
        // Example with centre 100,200 and foot 64: x 161 at y 272 is inside, while x 161.5, y 55.5
        // or y 272.5 is outside.
        return Math.abs(x - p.m_128459_("mx")) <= half && Math.abs(z - p.m_128459_("mz")) <= half
                && y >= foot - BOX_MARGIN && y <= foot + 200 + BOX_MARGIN;
    }

    static boolean inArea(CompoundTag record, double x, double z) {
        if (record == null || !record.m_128425_(PLACE, 10)) return false;
        CompoundTag p = record.m_128469_(PLACE);
        double dx = x - p.m_128459_("mx");
        double dz = z - p.m_128459_("mz");
        // Compares squared distances, so no square root is needed; unlike inBox, this circle
        // ignores height.
        return dx * dx + dz * dz <= AREA * AREA;
    }

    static boolean protects(boolean running, boolean armed, boolean overworld, boolean inArea) {
        // All four conditions must hold; the method is kept pure so that judgeFall can test it.
        return running && armed && overworld && inArea;
    }

    /** Whether a click on this figure belongs to the prologue's talk. */
    static boolean takesClick(Step step, boolean setDown, String figure) {
        // Mr. Popo's click counts only after the set-down, while Korin's counts in SINN whether or
        // not the flag is set; any other step or figure is left to DragonMineZ.
        if (step == Step.ERWACHEN) return setDown && "dragonminez:master_popo".equals(figure);
        return step == Step.SINN && "dragonminez:master_karin".equals(figure);
    }

    /** What the early catch does with a hit. */
    enum Catch { PASS, BLOCK, SET_BACK }

    static Catch earlyCatch(boolean running, boolean inBox, boolean bypasses, boolean attacker,
                            boolean dmzChain, boolean fall, boolean armed, float damage, float health) {
        // Order matters: the bypass group passes before anything else, and a hit that would empty
        // the player's health becomes SET_BACK before any blocking check. Example: 500 damage at
        // 30 health gives SET_BACK, 2 damage from an attacker gives BLOCK, and an unarmed fall of
        // 5 gives PASS.
        if (!running || !inBox || bypasses) return Catch.PASS;
        if (damage >= health) return Catch.SET_BACK;
        // && binds tighter than ||, so a fall is blocked only when armed, while attacker hits and
        // chain hits are blocked in either case.
        return attacker || dmzChain || fall && armed ? Catch.BLOCK : Catch.PASS;
    }

    /** Damage sources DragonMineZ' damage chain leaves alone. */
    static final Set<ResourceKey<DamageType>> DMZ_LEAVES_ALONE = Set.of(
            DamageTypes.f_268671_, DamageTypes.f_268724_, DamageTypes.f_286973_,
            DamageTypes.f_268441_, DamageTypes.f_268493_, DamageTypes.f_268641_,
            DamageTypes.f_268722_, DamageTypes.f_268482_,
            DamageTypes.f_268526_, DamageTypes.f_268650_, DamageTypes.f_268515_, DamageTypes.f_268530_);

    static boolean dmzChain(DamageSource source) {
        // Gives false as soon as the source matches any listed type; every other source, including
        // types not listed, counts as the chain's.
        for (ResourceKey<DamageType> survivable : DMZ_LEAVES_ALONE) {
            if (source.m_276093_(survivable)) return false;
        }
        return true;
    }

    /** A login during the descent, away from the platform and not on the ground below, is set back. */
    static boolean resetsAtLogin(Step step, boolean hasPlace, boolean nearStart, boolean groundBelow) {
        // Example: SINN with a recorded place, logged in away from the spot and not on the ground,
        // gives true; logging in near the spot or on the ground gives false.
        return (step == Step.SINN || step == Step.ABSTIEG) && hasPlace && !nearStart && !groundBelow;
    }

    static boolean arms(Step step, boolean onGround, boolean nearStart, boolean overworld) {
        // The last argument says whether the player is in the overworld; onPlayerTick passes true
        // because it has already returned for every other dimension.
        return (step == Step.SINN || step == Step.ABSTIEG) && onGround && nearStart && overworld;
    }

    static boolean catches(boolean running, boolean inArea, boolean bypassesInvulnerability,
                           float damage, float health) {
        // Only a hit at least equal to current health counts: 20 damage at 20 health is caught, 5
        // at 20 is not.
        return running && inArea && !bypassesInvulnerability && damage >= health;
    }

    static boolean inSenseReach(double distance, int kisenseLevel) {
        // Levels below 1 are raised to 1, so level 0 gets level 1's reach; the self-check expects
        // 50 blocks at level 1 and 70 at level 2.
        return distance <= KamiLookout.kiSenseReach(Math.max(1, kisenseLevel));
    }

    /** Standing dry under open sky, low above the Lookout's foot. */
    static boolean onGroundBelow(boolean onGround, boolean inFluid, int surface, int feetY, int groundY) {
        // surface is the heightmap top over the feet column, so surface at or below the feet means
        // nothing stands above. Example with foot 64: feet at 70 with surface 70 passes, surface
        // 90 fails, and feet at 120 fail.
        return onGround && !inFluid && surface <= feetY && feetY <= groundY + GROUND_BAND;
    }

    /** A figure known to be missing opens the way on after the wait, once the lesson is done. */
    static boolean wayOn(Boolean present, int waitedTicks, boolean lessonDone) {
        // A null present means the spot could not be read, and it never opens the way.
        return Boolean.FALSE.equals(present) && waitedTicks >= ABSENT_TICKS && lessonDone;
    }

    /** Moves the record one step on from the given step and clears the lesson mark; null if the record is elsewhere. */
    static Step stepOn(CompoundTag record, Step from) {
        // Requires the record's current step to be exactly from, so a second call after the move
        // finds the new step and returns null without moving again.
        if (lookoutStepOf(record) != from || from.next() == null) return null;
        Step next = from.next();
        PrologueState.setStep(record, next.id());
        record.m_128473_(LESSON_DONE);
        return next;
    }

    static boolean advance(ServerPlayer player, Step from, String why) {
        CompoundTag record = PrologueState.record(player);
        // Checks through stepOf and StoryPause before anything moves; on success it clears the
        // absence counter, runs the new step's entry actions and then refreshes the guide.
        if (stepOf(record) != from || !StoryPause.mayTouchPrologue(player)) return false;
        Step next = stepOn(record, from);
        if (next == null) return false;
        ABSENT.remove(player.m_20148_());
        DMZSparking.LOGGER.info("[Prologue] {} (glind): {} -> {} ({}).", name(player), from.id(), next.id(), why);
        // enter runs before refresh, so the SCHWIERIGKEIT entry may advance again to SINN before
        // the HUD is drawn.
        enter(player, next);
        refresh(player);
        return true;
    }

    private static void enter(ServerPlayer player, Step step) {
        Entity popo = popo(player);
        // ERWACHEN has no entry action, since the player reaches it through the set-down.
        switch (step) {
            case KI -> Present.line(player, popo(player), popoName(),
                    Component.m_237115_("prologue.dmzsparking.glind.popo.ki.go"));
            case SINN -> {
                // All three skills go into the earned list, so ensureEarned can teach them again
                // after a login.
                earn(player, "kicontrol", 1, "the flight down needs it");
                earn(player, "fly", 1, "the flight down");
                earn(player, "kisense", 1, "the Ki Sense lesson");
                // Arming here covers the player from the moment the step begins, before the tick's
                // own platform check runs.
                arm(player, "the guided descent begins on the platform");
                Present.dialog(player, popo, popoName(), List.of(
                        Component.m_237115_("prologue.dmzsparking.glind.popo.sense.1"),
                        Component.m_237115_("prologue.dmzsparking.glind.popo.sense.2")), List.of(), null);
            }
            case SCHWIERIGKEIT -> {
                // A difficulty chosen earlier skips the step.
                if (difficultyChosen(player)) {
                    // This nested advance moves the record on to SINN within the same call.
                    advance(player, Step.SCHWIERIGKEIT, "DragonMineZ' difficulty was chosen before");
                } else {
                    Present.line(player, popo(player), popoName(),
                            Component.m_237115_("prologue.dmzsparking.glind.popo.difficulty"));
                    SparkingNetwork.sendOpenDifficulty(player);
                }
            }
            case ABSTIEG -> Present.line(player, korin(player), korinName(),
                    Component.m_237115_("prologue.dmzsparking.glind.korin.down"));
        }
    }

    private static void markDone(ServerPlayer player, Step step, String why) {
        CompoundTag record = PrologueState.record(player);
        // Writes the mark only once: a repeat for the same step, or a call while another step
        // runs, changes nothing and logs nothing.
        if (stepOf(record) != step || lessonDone(record, step)) return;
        record.m_128359_(LESSON_DONE, step.id());
        DMZSparking.LOGGER.info("[Prologue] {} (glind): {} done ({}).", name(player), step.id(), why);
    }

    /** Records a skill level earned in the prologue (once per entry) and teaches it. */
    private static void earn(ServerPlayer player, String skill, int level, String why) {
        CompoundTag record = PrologueState.record(player);
        if (record == null) return;
        // Reads the string list; it is written back after an addition, so a list created for a
        // missing key is kept.
        ListTag earned = record.m_128437_(EARNED, 8);
        // Entry format is skill:level, for example kicontrol:1, which ensureEarned splits on the
        // colon.
        String entry = skill + ":" + level;
        // Duplicates are skipped, so repeated entries keep one item per skill and level, while
        // teaching still runs every time.
        if (earned.stream().noneMatch(e -> e.m_7916_().equals(entry))) {
            earned.add(StringTag.m_129297_(entry));
            record.m_128365_(EARNED, earned);
        }
        teach(player, skill, level, why);
    }

    /** Raises the skill to the level; a higher level already kept is left alone. */
    private static void teach(ServerPlayer player, String skill, int level, String why) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Missing stats data, or a level already at or above the target, leaves the skill alone,
        // so teaching again changes nothing.
        if (data == null || data.getSkills().getSkillLevel(skill) >= level) return;
        new SkillReward(skill, level).giveReward(player);
        // The stats sync follows the reward, so the player and everyone tracking him receive the
        // new skill level.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        DMZSparking.LOGGER.info("[Prologue] {} learned {} {} on Kami's Lookout ({}).", name(player), skill, level, why);
    }

    /** Teaches the recorded skills again on re-entry. */
    private static void ensureEarned(ServerPlayer player) {
        CompoundTag record = PrologueState.record(player);
        // Runs only while stepOf names a step.
        if (stepOf(record) == null) return;
        for (Tag entry : record.m_128437_(EARNED, 8)) {
            String[] parts = entry.m_7916_().split(":");
            // Entries that do not split into exactly two parts are skipped without a log; a number
            // that cannot be parsed is logged and skipped.
            if (parts.length != 2) continue;
            try {
                teach(player, parts[0], Integer.parseInt(parts[1]), "earned before - given again on re-entry");
            } catch (NumberFormatException broken) {
                DMZSparking.LOGGER.warn("[Prologue] {}: unreadable earned skill '{}' - left alone.", name(player), entry.m_7916_());
            }
        }
    }

    // ---- talks with Mr. Popo and Korin ----

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Handles only the main hand, so a single click does not run a talk twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        String type = KamiLookout.typeOf(event.getTarget());
        // Only the two figures' entity types can be taken; every other click passes through
        // untouched.
        if (!"dragonminez:master_popo".equals(type) && !"dragonminez:master_karin".equals(type)) return;
        Step step = step(player);
        CompoundTag record = PrologueState.record(player);
        // A null record reads as not set down.
        if (!takesClick(step, record != null && record.m_128471_(SET_DOWN), type) || !StoryPause.mayTouchPrologue(player)) return;
        // Cancelled at highest priority with SUCCESS, so DragonMineZ's own interaction with the
        // figure does not run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if ("dragonminez:master_popo".equals(type)) {
            popoTalk(player, event.getTarget(), step);
        } else {
            korinTalk(player, event.getTarget(), step);
        }
    }

    private static void popoTalk(ServerPlayer player, Entity popo, Step step) {
        // Each step gives Mr. Popo a fitting line; only ERWACHEN after the set-down can advance
        // the story, and it does so through the dialog's callback.
        if (step == null) return;
        CompoundTag record = PrologueState.record(player);
        switch (step) {
            case ERWACHEN -> {
                if (record.m_128471_(SET_DOWN)) {
                    meetPopo(player, popo, "spoke to Mr. Popo");
                }
            }
            case KI -> Present.line(player, popo(player), popoName(),
                    Component.m_237115_(lessonDone(record, Step.KI)
                            ? "prologue.dmzsparking.glind.popo.ki.done"
                            : "prologue.dmzsparking.glind.popo.ki.go"));
            case SCHWIERIGKEIT -> {
                Present.line(player, popo(player), popoName(),
                        Component.m_237115_("prologue.dmzsparking.glind.popo.difficulty"));
                // The difficulty screen reopens only while no difficulty has been chosen.
                if (!difficultyChosen(player)) {
                    SparkingNetwork.sendOpenDifficulty(player);
                }
            }
            case SINN -> Present.line(player, popo(player), popoName(),
                    Component.m_237115_("prologue.dmzsparking.glind.popo.sense.again"));
            case ABSTIEG -> Present.line(player, popo(player), popoName(),
                    Component.m_237115_("prologue.dmzsparking.glind.popo.sense.2"));
        }
    }

    private static void meetPopo(ServerPlayer player, Entity popo, String why) {
        // The dialog's completion callback advances from ERWACHEN with the player it receives;
        // advance refuses if the step has moved on in the meantime.
        Present.dialog(player, popo, popoName(), List.of(
                Component.m_237115_("prologue.dmzsparking.glind.popo.wake.1"),
                Component.m_237115_("prologue.dmzsparking.glind.popo.wake.2"),
                Component.m_237115_("prologue.dmzsparking.glind.popo.wake.3")), List.of(),
                (p, choice) -> advance(p, Step.ERWACHEN, why));
    }

    private static void korinTalk(ServerPlayer player, Entity korin, Step step) {
        // Outside SINN, Korin gives an idle line while any step runs and says nothing otherwise;
        // in SINN he waits for the sensing flag.
        if (step != Step.SINN) {
            if (step != null) {
                Present.line(player, korin(player), korinName(),
                        Component.m_237115_("prologue.dmzsparking.glind.korin.idle"));
            }
            return;
        }
        CompoundTag record = PrologueState.record(player);
        if (!record.m_128471_(SENSED)) {
            Present.line(player, korin(player), korinName(),
                    Component.m_237115_("prologue.dmzsparking.glind.korin.notyet"));
            return;
        }
        meetKorin(player, korin, "found Korin with Ki Sense on");
    }

    private static void meetKorin(ServerPlayer player, Entity korin, String why) {
        // The lesson is marked done before the dialog, so the tick stops offering the meeting; the
        // step moves on only when the dialog completes.
        markDone(player, Step.SINN, why);
        Present.dialog(player, korin, korinName(), List.of(
                Component.m_237115_("prologue.dmzsparking.glind.korin.found.1"),
                Component.m_237115_("prologue.dmzsparking.glind.korin.found.2")), List.of(),
                (p, choice) -> advance(p, Step.SINN, "found Korin with Ki Sense"));
    }

    // ---- per-player session state ----

    /** Ticks a figure has been missing from his spot, per player. */
    private static final Map<UUID, Integer> ABSENT = new ConcurrentHashMap<>();
    /** The last position seen on the ground below, for the landing proof. */
    private record Landing(Vec3 at, long tick) {
    }

    /**
     * One entry per player while a landing is being proven; it is removed once proven, when the
     * player leaves, at a login reset, at logout and at server stop.
     */
    private static final Map<UUID, Landing> LANDING = new ConcurrentHashMap<>();
    /** Chunks held by a ticket while waiting for them to load, and the ticks waited. */
    private record Load(List<ChunkPos> chunks, int waited) {
    }

    /**
     * One pending chunk load per player, shared by setDown and resetTick; release() removes the
     * entry and its tickets together.
     */
    private static final Map<UUID, Load> LOADS = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase for server-side players is handled.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // A held login reset runs on every tick and replaces all other work until it finishes.
        if (RESET.contains(player.m_20148_())) {
            resetTick(player);
            return;
        }
        // All the work below runs once every 10 ticks, which is why the absence and set-down
        // counters add 10 per call.
        if (player.f_19797_ % 10 != 0) return;
        CompoundTag record = PrologueState.record(player);
        Step step = stepOf(record);
        // With no step, the guide and HUD are cleared, which does nothing if nothing had been
        // sent.
        if (step == null) {
            clearGuide(player);
            return;
        }
        if (!StoryPause.mayTouchPrologue(player)) {
            StoryPause.prologueRefused(name(player), "the Lookout's lessons");
            return;
        }

        KamiLookout.state(player.m_20194_());
        // Outside the overworld, the guide is cleared and no step work runs.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            clearGuide(player);
            return;
        }
        // Until the set-down succeeds, each pass retries it and does nothing else.
        if (step == Step.ERWACHEN && !record.m_128471_(SET_DOWN)) {
            setDown(player, record);
            return;
        }
        Vec3 startSpot = startOf(record);
        boolean nearStart = startSpot != null && player.m_20182_().m_82554_(startSpot) <= SPOT_REACH;
        if (step == Step.SINN || step == Step.ABSTIEG) {
            // The descent's fall protection is armed on the platform.
            if (!ARMED.contains(player.m_20148_()) && arms(step, player.m_20096_(), nearStart, true)) {
                arm(player, "standing on the platform at the start of the descent");
            }
        } else {
            // Passing null disarms without writing a log line.
            disarm(player, null);
        }

        // Refreshes every 20 ticks, which is every other pass.
        if (player.f_19797_ % 20 == 0) refresh(player);

        switch (step) {
            case KI -> gather(player, record);
            case SCHWIERIGKEIT -> {
                if (difficultyChosen(player)) {
                    advance(player, Step.SCHWIERIGKEIT, "chose DragonMineZ' difficulty");
                } else if (player.f_19797_ % 40 == 0) {
                    LessonHud.hint(player, "gui.dmzsparking.lesson.difficulty",
                            "gui.dmzsparking.lesson.difficulty.action", "key.dmzsparking.hub", 60);
                }
            }
            case SINN -> {
                // The sensing counts while Ki Sense is active and Korin is within its reach.
                StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
                Vec3 korin = korinSpot();
                // With no known site, the distance counts as infinite and is never within reach.
                double far = korin == null ? Double.MAX_VALUE : player.m_20182_().m_82554_(korin);
                // The level falls back to 1 without stats data, but the sensing still needs data,
                // because the active check reads it.
                int level = data == null ? 1 : data.getSkills().getSkillLevel("kisense");
                if (data != null && data.getSkills().isSkillActive("kisense")
                        && inSenseReach(far, level) && !record.m_128471_(SENSED)) {
                    // Set only once, so the log line appears only for the first sensing.
                    record.m_128379_(SENSED, true);
                    DMZSparking.LOGGER.info("[Prologue] {} (glind): Ki Sense on with Korin {} blocks away (reach {}) - the lesson's sensing counts.",
                            name(player), Math.round(far), Math.round(KamiLookout.kiSenseReach(Math.max(1, level))));
                }
                // Korin speaks once the player stands beside him.
                if (record.m_128471_(SENSED) && !lessonDone(record, Step.SINN) && player.m_20096_()
                        && far <= SPOT_REACH && !Present.holding(player.m_20148_())) {
                    meetKorin(player, KamiLookout.figure(player.m_284548_(), korin, "dragonminez:master_karin"),
                            "stood beside Korin with the sensing done");
                }
                // The sensing flag is passed as lesson-done, so a missing Korin opens the way only
                // after the sensing has counted.
                watchAbsent(player, record, step, korin, "dragonminez:master_karin", record.m_128471_(SENSED));
            }
            case ABSTIEG -> land(player, record);
            // For the waking, the lesson-done input is always true, so a missing Mr. Popo opens
            // the way after the wait alone.
            case ERWACHEN -> watchAbsent(player, record, step, popoSpot(), "dragonminez:master_popo", true);
        }

        // In every step except the descent, reaching the ground below sets the player back.
        if (step != Step.ABSTIEG) backUp(player, record, step);
    }

    /** The ki lesson: done once the power release reaches 10 %. */
    private static void gather(ServerPlayer player, CompoundTag record) {
        // Example: a power release of 12 marks KI done, shows 10 of 10 on the HUD, and advances to
        // SCHWIERIGKEIT 40 ticks later.
        if (lessonDone(record, Step.KI)) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        int release = data == null ? 0 : data.getResources().getPowerRelease();
        if (release >= 10) {
            markDone(player, Step.KI, "power release at " + release + " %");
            lesson(player, new LessonHud.State(true, "gui.dmzsparking.lesson.glind.ki",
                    "gui.dmzsparking.lesson.glind.ki.done", "", 10, 10, true));
            Present.line(player, popo(player), popoName(),
                    Component.m_237115_("prologue.dmzsparking.glind.popo.ki.done"));
            earn(player, "kicontrol", 1, "the ki lesson");
            // The step waits so Mr. Popo's line is seen first; advance checks the step again, so a
            // second queued call does nothing.
            later(player, 40, () -> advance(player, Step.KI, "gathered his ki"));
        }
    }

    /** Opens the way on when the figure is known to be missing from his spot after the wait. */
    private static void watchAbsent(ServerPlayer player, CompoundTag record, Step step, Vec3 spot, String type, boolean lessonDone) {
        UUID id = player.m_20148_();
        // When the player is too far from the spot, or there is no site, the counter resets, so
        // the wait must run without a break while he stands there.
        if (spot == null || player.m_20182_().m_82554_(spot) > SPOT_REACH) {
            ABSENT.remove(id);
            return;
        }
        Boolean present = KamiLookout.present(player.m_284548_(), spot, type);
        if (!Boolean.FALSE.equals(present)) { // present, or the chunk not loaded
            ABSENT.remove(id);
            return;
        }
        // Before the lesson is done, only a hint is shown and the counter stays at zero.
        if (!lessonDone) {
            ABSENT.remove(id);
            player.m_5661_(Component.m_237110_("prologue.dmzsparking.glind.absent.sense",
                    Component.m_237117_(KEY_SENSE)), true);
            return;
        }
        // Adds 10 per call; the first call gives 10, which triggers the notice and the log line
        // only once.
        int waited = ABSENT.merge(id, 10, Integer::sum);
        if (waited == 10) {
            player.m_5661_(Component.m_237115_("prologue.dmzsparking.glind.absent."
                    + (step == Step.ERWACHEN ? "popo" : "korin")), true);
            DMZSparking.LOGGER.info("[Prologue] {} (glind): {} is not at his spot {} (chunk loaded, no {} within {} blocks) - the way on opens in {} ticks.",
                    name(player), step == Step.ERWACHEN ? "Mr. Popo" : "Korin", BlockPos.m_274446_(spot).m_123344_(),
                    type, 16.0, ABSENT_TICKS);
        }
        // Example: 20 calls bring waited to 200 and open the way, unless delayed actions are still
        // queued, in which case a later call tries again.
        if (wayOn(present, waited, lessonDone) && !busy(player)) {
            ABSENT.remove(id);
            if (step == Step.ERWACHEN) {
                // Mr. Popo's waking lines are given with no entity attached.
                meetPopo(player, null, "Mr. Popo is missing - his words told without him (4.7)");
            } else {
                markDone(player, Step.SINN, "Ki Sense on, Korin missing (4.7)");
                Present.dialog(player, null, korinName(),
                        List.of(Component.m_237115_("prologue.dmzsparking.glind.korin.missing")), List.of(),
                        (p, choice) -> advance(p, Step.SINN, "Korin is missing - the Ki Sense lesson was done (4.7)"));
            }
        }
    }

    /** A landing on the ground below before the descent step sets the player back on the platform. */
    private static void backUp(ServerPlayer player, CompoundTag record, Step step) {
        Vec3 start = startOf(record);
        // Needs a recorded start, a position inside the box and standing on the ground below;
        // without any one of these, the player is left alone.
        if (start == null || !inBox(record, player.m_20185_(), player.m_20186_(), player.m_20189_()) || !atGround(player, record)) return;
        disarm(player, "a landing on the ground below before the descent's end");
        IslandGuard.wake(player, BlockPos.m_274446_(start));
        Present.line(player, popo(player), popoName(), Component.m_237115_("prologue.dmzsparking.glind.popo.caught"));
        DMZSparking.LOGGER.info("[Prologue] {} (glind): on the ground below during {} - set back on the platform at {}.",
                name(player), step.id(), BlockPos.m_274446_(start).m_123344_());
    }

    private static boolean atGround(ServerPlayer player, CompoundTag record) {
        ServerLevel level = player.m_284548_();
        BlockPos feet = player.m_20183_();
        // Answers false while the chunk at the feet is not loaded.
        if (!level.m_46805_(feet)) return false;
        // Either fluid check being true counts as not dry, and the foot height is read from boden
        // in the recorded place.
        return onGroundBelow(player.m_20096_(), player.m_20069_() || player.m_20077_(),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet.m_123341_(), feet.m_123343_()),
                feet.m_123342_(), record.m_128469_(PLACE).m_128451_("boden"));
    }

    /** The end of the descent: a landing in the area, held in place for the proof ticks, finishes the prologue. */
    private static void land(ServerPlayer player, CompoundTag record) {
        UUID id = player.m_20148_();
        boolean here = inArea(record, player.m_20185_(), player.m_20189_()) && atGround(player, record)
                && player.m_6084_();
        Landing seen = LANDING.get(id);
        long now = player.m_284548_().m_46467_();
        // Leaving the spot drops the sighting, so the proof starts again from the next sighting;
        // standing on ground outside the area shows a nudge every 40 ticks.
        if (!here) {
            if (seen != null) LANDING.remove(id);
            if (atGround(player, record) && !inArea(record, player.m_20185_(), player.m_20189_())
                    && player.f_19797_ % 40 == 0) {
                player.m_5661_(Component.m_237115_("prologue.dmzsparking.glind.land.near"), true);
            }
            return;
        }
        // The first sighting only stores the position and the game time.
        if (seen == null) {
            LANDING.put(id, new Landing(player.m_20182_(), now));
            return;
        }
        Vec3 at = player.m_20182_();
        // Example: seen at game time 1000 at 120.5 66 230.5 and again at 1010 at 121 66 230, ten
        // ticks have passed and no axis moved more than 2, so the landing is proven.
        boolean proven = now - seen.tick() >= PROOF_TICKS
                && Math.abs(at.f_82479_ - seen.at().f_82479_) <= PROOF_REACH
                && Math.abs(at.f_82480_ - seen.at().f_82480_) <= PROOF_REACH
                && Math.abs(at.f_82481_ - seen.at().f_82481_) <= PROOF_REACH;
        ServerLevel level = player.m_284548_();
        BlockPos feet = player.m_20183_();
        DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                "[Prologue] %s (glind) landing look: at %.2f %.2f %.2f (seen %.2f %.2f %.2f, %d ticks before) | below %s, feet %s, head %s | surface y %d, foot of the Lookout %d | onGround %s | rule -> %s",
                name(player), at.f_82479_, at.f_82480_, at.f_82481_,
                seen.at().f_82479_, seen.at().f_82480_, seen.at().f_82481_, now - seen.tick(),
                level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(),
                level.m_8055_(feet.m_7494_()).m_60734_(),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet.m_123341_(), feet.m_123343_()),
                record.m_128469_(PLACE).m_128451_("boden"),
                player.m_20096_(), proven ? "proven" : "looked at again"));
        if (!proven) {
            // If enough time has passed but the player drifted, the new position becomes the
            // baseline; otherwise the old sighting is kept to finish counting.
            if (now - seen.tick() >= PROOF_TICKS) LANDING.put(id, new Landing(at, now));
            return;
        }
        LANDING.remove(id);
        finish(player, record, at);
    }

    /** Writes the arrival and the prologue's end together and clears the prologue's marks. */
    static void finishRecord(CompoundTag record, Vec3 at, long when) {
        // The arrival stores the overworld key, the landing coordinates and the game time.
        PrologueState.setArrival(record, ARRIVAL_LOOKOUT, Level.f_46428_.m_135782_().toString(),
                at.f_82479_, at.f_82480_, at.f_82481_, when);
        PrologueState.finish(record);
        // With the place removed, startOf answers null and inBox answers false, so neither damage
        // handler sets the player back any longer.
        record.m_128473_(LESSON_DONE);
        record.m_128473_(SENSED);
        record.m_128473_(PLACE);
    }

    private static void finish(ServerPlayer player, CompoundTag record, Vec3 at) {
        // StoryPause can still refuse at this point, and then nothing is written.
        if (!StoryPause.mayTouchPrologue(player)) return;
        finishRecord(record, at, player.m_284548_().m_46467_());
        disarm(player, "the first valid landing - the prologue's end");
        player.f_19789_ = 0;
        clearGuide(player);
        Present.chapter(player, Component.m_237115_("prologue.dmzsparking.glind.chapter.kicker"),
                Component.m_237115_("prologue.dmzsparking.glind.chapter.title"),
                Component.m_237115_("prologue.dmzsparking.glind.chapter.sub"));
        Present.line(player, null, Component.m_237115_("prologue.dmzsparking.glind.hint.meditation"));
        // The stats-menu hint is sent only while ClassicScenes reports that its scenes are not
        // running.
        if (!ClassicScenes.scenesRun()) player.m_213846_(Component.m_237110_(
                "prologue.dmzsparking.human.story.book", Component.m_237117_("key.dragonminez.stats_menu")).m_130940_(ChatFormatting.GOLD));
        DMZSparking.LOGGER.info("[Prologue] {} (glind): landed below Kami's Lookout - arrival 'lookout' at {} {} {} and the end written together; the fall rule ends with it; the story's own rule picks what comes next.",
                name(player), Math.round(at.f_82479_), Math.round(at.f_82480_), Math.round(at.f_82481_));
    }

    /**
     * Sets the player onto Kami's Lookout: loads the chunks around Mr. Popo's spot, finds a
     * standing spot near him, writes the place into the record and moves the player there.
     */
    private static void setDown(ServerPlayer player, CompoundTag record) {
        MinecraftServer server = player.m_20194_();
        KamiLookout.State state = KamiLookout.state(server);
        KamiLookout.Site site = KamiLookout.site();
        UUID id = player.m_20148_();
        // With no Lookout, nobody is moved, and the warning repeats only every 200 of the player's
        // ticks.
        if (state == KamiLookout.State.NONE) {
            if (player.f_19797_ % 200 == 0) {
                DMZSparking.LOGGER.warn("[Prologue] {} (glind): the prologue runs but this world has no Kami's Lookout ({}) - nobody is moved.",
                        name(player), KamiLookout.reason());
            }
            return;
        }
        // A state other than NONE with no site also waits for a later call.
        if (site == null) return;

        ServerLevel earth = server.m_129783_();
        BlockPos popo = BlockPos.m_274446_(site.popo());
        Load load = LOADS.get(id);
        // The first call places tickets on every chunk of the disc and returns; loading is checked
        // from the next call on.
        if (load == null) {
            List<ChunkPos> chunks = Arrival.discChunks(List.of(popo), LOAD_RADIUS);
            for (ChunkPos c : chunks) {
                earth.m_7726_().m_8387_(TICKET, c, 0, id);
            }
            LOADS.put(id, new Load(chunks, 0));
            return;
        }

        int loaded = 0;
        for (ChunkPos c : load.chunks()) {
            // Counts the chunks the chunk source already returns.
            if (earth.m_7726_().m_7131_(c.f_45578_, c.f_45579_) != null) loaded++;
        }
        if (loaded < load.chunks().size()) {
            // After 400 ticks of waiting, the tickets are dropped; the next call starts a fresh
            // load because LOADS no longer holds an entry.
            if (load.waited() + 10 >= LOAD_PATIENCE) {
                release(server, id);
                DMZSparking.LOGGER.warn("[Prologue] {} (glind): the Lookout's chunks did not stand ({} of {}) - tried again.",
                        name(player), loaded, load.chunks().size());
            } else {
                LOADS.put(id, new Load(load.chunks(), load.waited() + 10));
            }
            return;
        }

        // Looks for a standing spot within 4 of Mr. Popo's block; if none is found, the chunks are
        // released and the next call starts over.
        EarthLanding.Spot spot = EarthLanding.nearestNow(earth, player, popo, 4, false);
        DMZSparking.LOGGER.info("[Prologue] {} (glind) set-down look: {}", name(player), spot.line());
        if (spot.at() == null) {
            release(server, id);
            return;
        }
        Vec3 at = spot.at();
        // The flag is set before the move, so later passes skip setDown from here on.
        record.m_128379_(SET_DOWN, true);
        writePlace(record, site.centre(), site.ground(), at);
        // Yaw facing from the spot towards Mr. Popo.
        float yaw = (float) (Mth.m_14136_(site.popo().f_82481_ - at.f_82481_, site.popo().f_82479_ - at.f_82479_)
                * (180.0 / Math.PI)) - 90F;
        // The yaw points from the spot towards Mr. Popo: with him 5 blocks further along z only,
        // the angle is 90 degrees and the yaw is 0.
        IslandGuard.ours(player, Level.f_46428_, () ->
                player.m_8999_(earth, at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0F));
        player.f_19789_ = 0;
        // The tickets are released once the player has been placed.
        release(server, id);
        StartChoice.placed(player);
        Present.chapter(player, Component.m_237115_("prologue.dmzsparking.glind.title.kicker"),
                Component.m_237115_("prologue.dmzsparking.glind.title"),
                Component.m_237115_("prologue.dmzsparking.glind.title.sub"));
        DMZSparking.LOGGER.info("[Prologue] {} (glind): set onto Kami's Lookout at {} {} {} by Mr. Popo's spot {} - once; the place is in the record.",
                name(player), Math.round(at.f_82479_), Math.round(at.f_82480_), Math.round(at.f_82481_), popo.m_123344_());
        // Twenty ticks later, a log line records the blocks around the feet and whether the fall
        // box covers that position.
        later(player, 20, () -> {
            BlockPos feet = player.m_20183_();
            DMZSparking.LOGGER.info("[Prologue] {} on the Lookout: marker {}, below {}, at feet {}, over head {}, target y {}, stands at {}, onGround {}, fall rule {}.",
                    name(player), popo.m_123344_(), earth.m_8055_(feet.m_7495_()).m_60734_(),
                    earth.m_8055_(feet).m_60734_(), earth.m_8055_(feet.m_6630_(2)).m_60734_(),
                    String.format(Locale.ROOT, "%.2f", at.f_82480_), feet.m_123344_(),
                    player.m_20096_(),
                    protects(true, true, true, inBox(PrologueState.record(player),
                            player.m_20185_(), player.m_20186_(), player.m_20189_())) ? "holds" : "does not hold");
        });
        refresh(player);
    }

    private static void release(MinecraftServer server, UUID id) {
        // The entry is removed first; without an entry or a server, nothing else happens.
        Load load = LOADS.remove(id);
        if (load == null || server == null) return;
        for (ChunkPos c : load.chunks()) {
            server.m_129783_().m_7726_().m_8438_(TICKET, c, 0, id);
        }
    }

    // ---- guidance and the lesson HUD ----

    /** Updates the guide, the quest mark and the lesson HUD for the current step. */
    static void refresh(ServerPlayer player) {
        CompoundTag record = PrologueState.record(player);
        Step step = stepOf(record);
        // Before the set-down, outside the overworld, or with no step, the guide and HUD are
        // cleared.
        if (step == null || !record.m_128471_(SET_DOWN) || !player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            clearGuide(player);
            return;
        }
        ServerLevel level = player.m_284548_();
        Entity popo = popo(player);
        Entity korin = KamiLookout.site() == null ? null : KamiLookout.figure(level, korinSpot(), "dragonminez:master_karin");
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        switch (step) {
            case ERWACHEN -> {
                Vec3 at = popo != null ? popo.m_20182_() : popoSpot();
                guide(player, at, "prologue.dmzsparking.glind.guide.talk", popoName(), null);
                // The quest mark points at Mr. Popo's entity when it is found.
                QuestMark.guide(player, true, popo == null ? null : popo.m_20148_());
                lesson(player, LessonHud.State.NONE);
            }
            case KI -> {
                guide(player, startOf(record), "prologue.dmzsparking.glind.guide.ki",
                        Component.m_237115_("prologue.dmzsparking.glind.place.lookout"), "key.dragonminez.ki_charge");
                QuestMark.guide(player, true, null);
                // Once the lesson is done, the HUD keeps the state that gather last sent.
                if (!lessonDone(record, Step.KI)) {
                    int release = data == null ? 0 : data.getResources().getPowerRelease();
                    lesson(player, new LessonHud.State(true, "gui.dmzsparking.lesson.glind.ki",
                            "gui.dmzsparking.lesson.glind.ki.charge", "key.dragonminez.ki_charge",
                            Math.min(release, 10), 10, false));
                }
            }
            case SCHWIERIGKEIT -> {
                StoryTracker.guide(player, null);
                QuestMark.guide(player, true, null);
                PrologueGuide.beam(player, null);
                lesson(player, LessonHud.State.NONE);
            }
            case SINN -> {
                boolean sensed = record.m_128471_(SENSED);
                Vec3 spot = korinSpot();
                double far = spot == null ? Double.MAX_VALUE : player.m_20182_().m_82554_(spot);
                int senseLevel = data == null ? 1 : Math.max(1, data.getSkills().getSkillLevel("kisense"));
                boolean reach = inSenseReach(far, senseLevel);
                // The guide target is the scanned spot beside Korin, or his own spot until the
                // scan has run.
                Vec3 landing = korinLanding(player);
                // The task depends on the stage: out of reach, in reach, or sensed.
                String task = sensed ? "prologue.dmzsparking.glind.guide.korin.land"
                        : reach ? "prologue.dmzsparking.glind.guide.korin.sense"
                        : "prologue.dmzsparking.glind.guide.korin.far";
                Component line = sensed ? Component.m_237115_(task)
                        : reach ? Component.m_237110_(task, Component.m_237117_(KEY_SENSE))
                        : Component.m_237110_(task, Component.m_237117_("key.dragonminez.fly_key"),
                                Math.round(KamiLookout.kiSenseReach(senseLevel)));
                if (landing == null) {
                    StoryTracker.guide(player, null);
                } else {
                    StoryTracker.guide(player, new StoryTracker.Target(Level.f_46428_.m_135782_(), landing, line, korinName(), 0));
                }
                PrologueGuide.beam(player, null);
                QuestMark.guide(player, true, sensed && korin != null ? korin.m_20148_() : null);
                // Progress reads 0, 1 or 2 of 2 for out of reach, in reach and sensed.
                lesson(player, sensed
                        ? new LessonHud.State(true, "gui.dmzsparking.lesson.glind.sense", "gui.dmzsparking.lesson.glind.sense.find", "key.dragonminez.fly_key", 2, 2, false)
                        : reach
                        ? new LessonHud.State(true, "gui.dmzsparking.lesson.glind.sense", "gui.dmzsparking.lesson.glind.sense.on", KEY_SENSE, 1, 2, false)
                        : new LessonHud.State(true, "gui.dmzsparking.lesson.glind.sense", "gui.dmzsparking.lesson.glind.sense.far", "key.dragonminez.fly_key", 0, 2, false));
            }
            case ABSTIEG -> {
                CompoundTag p = record.m_128469_(PLACE);
                // The guide points at the Lookout's centre at the foot height.
                guide(player, new Vec3(p.m_128459_("mx"), p.m_128451_("boden"), p.m_128459_("mz")),
                        "prologue.dmzsparking.glind.guide.down",
                        Component.m_237115_("prologue.dmzsparking.glind.place.ground"),
                        "key.dragonminez.fly_key");
                QuestMark.guide(player, true, null);
                lesson(player, new LessonHud.State(true, "gui.dmzsparking.lesson.glind.down",
                        "gui.dmzsparking.lesson.glind.down.land", "key.dragonminez.fly_key", 0, 0, false));
            }
        }
    }

    private static void guide(ServerPlayer player, Vec3 at, String task, Component who, String key) {
        // A null target clears both the tracker and the beam; in either case the beam stays
        // cleared, and only the tracker shows a target.
        if (at == null) {
            StoryTracker.guide(player, null);
            PrologueGuide.beam(player, null);
            return;
        }
        Component line = key == null
                ? Component.m_237115_(task)
                : Component.m_237110_(task, Component.m_237117_(key));
        StoryTracker.guide(player, new StoryTracker.Target(Level.f_46428_.m_135782_(), at, line, who, 0));
        PrologueGuide.beam(player, null);
    }

    /**
     * Last HUD state sent per player; its presence also tells clearGuide that something needs
     * clearing.
     */
    private static final Map<UUID, LessonHud.State> SENT = new ConcurrentHashMap<>();

    /** Sends the lesson HUD only when it changed. */
    private static void lesson(ServerPlayer player, LessonHud.State state) {
        LessonHud.State before = SENT.put(player.m_20148_(), state);
        // Relies on State equality, so an equal new state sends nothing, while a first call
        // compares against null and always sends.
        if (!state.equals(before)) LessonHud.show(player, state);
    }

    private static void clearGuide(ServerPlayer player) {
        // Without a recorded HUD state nothing is cleared, so repeated calls do nothing after the
        // first.
        if (SENT.remove(player.m_20148_()) == null) return;
        StoryTracker.guide(player, null);
        QuestMark.guide(player, false, null);
        PrologueGuide.beam(player, null);
        LessonHud.clear(player);
    }

    // ---- fall protection during the descent ----

    /** Players whose fall protection is armed. */
    private static final Set<UUID> ARMED = ConcurrentHashMap.newKeySet();
    /** The standing spot beside Korin, found once. */
    private static volatile Vec3 korinLanding;

    private static void arm(ServerPlayer player, String why) {
        // Logs only when the player was not armed before.
        if (ARMED.add(player.m_20148_())) {
            DMZSparking.LOGGER.info("[Prologue] {} (glind): fall protection armed - {}.", name(player), why);
        }
    }

    private static void disarm(ServerPlayer player, String why) {
        // A null reason disarms without writing a log line.
        if (ARMED.remove(player.m_20148_()) && why != null) {
            DMZSparking.LOGGER.info("[Prologue] {} (glind): fall protection ended - {}.", name(player), why);
        }
    }

    /** Catches hits on the Lookout before DragonMineZ' damage chain sees them. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFall(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return;
        CompoundTag record = PrologueState.record(player);
        // running needs both a step and StoryPause's consent.
        boolean running = stepOf(record) != null && StoryPause.mayTouchPrologue(player);
        boolean box = inBox(record, player.m_20185_(), player.m_20186_(), player.m_20189_());
        // A player held for the login reset counts as armed.
        boolean armed = protects(running, ARMED.contains(player.m_20148_()) || RESET.contains(player.m_20148_()),
                true, box);
        DamageSource source = event.getSource();
        // The attacker argument is true when either of the source's two entity references is set.
        Catch what = earlyCatch(running, box,
                source.m_269533_(DamageTypeTags.f_268738_),
                source.m_7639_() != null || source.m_7640_() != null,
                dmzChain(source),
                source.m_269533_(DamageTypeTags.f_268549_),
                armed,
                event.getAmount(), player.m_21223_());
        if (what == Catch.PASS) return;
        // Cancelling at highest priority keeps later listeners from seeing the hit; BLOCK only
        // cancels, while SET_BACK also restores the player.
        event.setCanceled(true);
        player.f_19789_ = 0;
        if (what == Catch.SET_BACK) {
            setBack(player, record, "a hit of " + event.getAmount() + " at " + player.m_21223_()
                    + " health (" + event.getSource().m_19385_() + ") blocked before DragonMineZ' damage chain");
        }
    }

    /** Heals the player, ends the fall protection and sets him back on the platform next tick. */
    private static void setBack(ServerPlayer player, CompoundTag record, String why) {
        Vec3 start = startOf(record);
        // With no start recorded, nothing happens, not even the heal.
        if (start == null) return;
        player.m_21153_(player.m_21233_());
        disarm(player, "a lethal hit was caught");
        // The move waits one tick and is skipped if the player's alive check fails or no step
        // runs.
        later(player, 1, () -> {
            if (!player.m_6084_() || step(player) == null) return;
            IslandGuard.wake(player, BlockPos.m_274446_(start));
            Present.line(player, null, Component.m_237115_("prologue.dmzsparking.glind.death"));
        });
        DMZSparking.LOGGER.info("[Origin] {} (glind): {} - no death, healed, set onto the platform.", name(player), why);
    }

    /** Catches a lethal hit at the end of the damage chain. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLethal(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return;
        CompoundTag record = PrologueState.record(player);
        Vec3 start = startOf(record);
        // Without a platform spot, there is nowhere to set the player back to.
        if (start == null) return;
        // Runs at lowest priority, so the amount includes any change made by earlier listeners;
        // only a hit at least equal to current health is caught.
        if (!catches(stepOf(record) != null && StoryPause.mayTouchPrologue(player),
                inBox(record, player.m_20185_(), player.m_20186_(), player.m_20189_()),
                event.getSource().m_269533_(DamageTypeTags.f_268738_), event.getAmount(), player.m_21223_())) return;
        event.setCanceled(true);
        player.f_19789_ = 0;
        setBack(player, record, "a hit of " + event.getAmount() + " at " + player.m_21223_()
                + " health (" + event.getSource().m_19385_() + ") caught at the end of the damage chain");
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A new world drops the arming and any held login reset.
        disarm(player, "a change of world");
        RESET.remove(player.m_20148_());
    }

    // ---- the Lookout's figures ----

    private static Vec3 popoSpot() {
        KamiLookout.Site site = KamiLookout.site();
        return site == null ? null : site.popo();
    }

    private static Vec3 korinSpot() {
        KamiLookout.Site site = KamiLookout.site();
        return site == null ? null : site.korin();
    }

    /** A standing spot beside Korin, scanned once when the player is near and the chunk is loaded; Korin's own spot until then. */
    private static Vec3 korinLanding(ServerPlayer player) {
        Vec3 korin = korinSpot();
        if (korin == null) return null;
        // Shared by all players and found at most once per server run, then reused;
        // onServerStopped clears it.
        Vec3 known = korinLanding;
        if (known != null) return known;
        BlockPos at = BlockPos.m_274446_(korin);
        // Farther than 64 blocks away, or with the chunk not loaded, Korin's spot is returned and
        // nothing is cached, so a later call can scan.
        if (player.m_20182_().m_82554_(korin) > 64 || !player.m_284548_().m_46805_(at)) {
            return korin;
        }
        EarthLanding.Spot spot = EarthLanding.nearestNow(player.m_284548_(), player, at, 4, false);
        DMZSparking.LOGGER.info("[Prologue] {} (glind) landing beside Korin: {}", name(player), spot.line());
        // A scan that finds nothing caches Korin's own spot, so the scan is not repeated.
        korinLanding = spot.at() == null ? korin : spot.at();
        return korinLanding;
    }

    private static Entity popo(ServerPlayer player) {
        return KamiLookout.site() == null ? null : KamiLookout.figure(player.m_284548_(), popoSpot(), "dragonminez:master_popo");
    }

    private static Entity korin(ServerPlayer player) {
        return KamiLookout.site() == null ? null : KamiLookout.figure(player.m_284548_(), korinSpot(), "dragonminez:master_karin");
    }

    static Component popoName() {
        return Component.m_237115_("entity.dragonminez.master_popo");
    }

    static Component korinName() {
        return Component.m_237115_("entity.dragonminez.master_karin");
    }

    private static boolean difficultyChosen(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Without stats data, the difficulty counts as not chosen.
        return data != null && data.getPlayerQuestData().isDifficultyChosen();
    }

    // ---- delayed actions ----

    /** An action due at the given game time. */
    private record Pending(long at, Runnable run) {
    }

    /**
     * These functional interfaces let each judge take either the real rule by method reference or
     * a known-bad lambda from check().
     */
    @FunctionalInterface
    interface FallRule {
        boolean protects(boolean running, boolean armed, boolean overworld, boolean inArea);
    }

    @FunctionalInterface
    interface ClickRule {
        boolean takes(Step step, boolean setDown, String figure);
    }

    @FunctionalInterface
    interface EarlyRule {
        Catch decide(boolean running, boolean inBox, boolean bypasses, boolean attacker,
                     boolean dmzChain, boolean fall, boolean armed, float damage, float health);
    }

    @FunctionalInterface
    interface CatchRule {
        boolean catches(boolean running, boolean inArea, boolean bypassesInvulnerability,
                        float damage, float health);
    }

    @FunctionalInterface
    interface WayRule {
        boolean wayOn(Boolean present, int waitedTicks, boolean lessonDone);
    }

    /**
     * Per-player queues of delayed actions in the order they were queued; onServerTick runs the
     * due heads and removes queues once they are empty.
     */
    private static final Map<UUID, LinkedList<Pending>> LATER = new ConcurrentHashMap<>();

    /** True while delayed actions are queued for the player. */
    private static boolean busy(ServerPlayer player) {
        LinkedList<Pending> q = LATER.get(player.m_20148_());
        // Holds back the way-on while any delayed action is queued for the player.
        return q != null && !q.isEmpty();
    }

    private static void later(ServerPlayer player, int ticks, Runnable run) {
        // The due time is the game time of the player's level plus the given ticks.
        LATER.computeIfAbsent(player.m_20148_(), k -> new LinkedList<>())
                .add(new Pending(player.m_284548_().m_46467_() + ticks, run));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || LATER.isEmpty()) return;
        // Due times are compared against the overworld's game time.
        long now = event.getServer().m_129783_().m_46467_();
        for (var e : LATER.entrySet()) {
            LinkedList<Pending> q = e.getValue();
            // Only the head is checked, so an action waits behind any earlier-queued action that
            // is due later.
            while (!q.isEmpty() && q.peekFirst().at() <= now) {
                Pending p = q.pollFirst();
                try {
                    p.run().run();
                } catch (RuntimeException failure) {
                    DMZSparking.LOGGER.warn("[Prologue] a Glind line failed: {}", failure.toString());
                }
            }
        }
        // Empty queues are dropped, which also makes busy false.
        LATER.values().removeIf(List::isEmpty);
    }

    // ---- login and logout ----

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (step(player) == null) return;
        // Skills recorded earlier are taught again before any reset decision.
        ensureEarned(player);
        CompoundTag record = PrologueState.record(player);
        Vec3 start = startOf(record);
        boolean nearStart = start != null && player.m_20182_().m_82554_(start) <= SPOT_REACH;
        // grounded needs a recorded start, the overworld, and standing on the ground below.
        boolean grounded = start != null && player.m_9236_().m_46472_().equals(Level.f_46428_)
                && atGround(player, record);
        if (resetsAtLogin(step(player), start != null, nearStart, grounded)) {
            // From the next tick, resetTick holds the player until the reset finishes.
            RESET.add(player.m_20148_());
            DMZSparking.LOGGER.info("[Prologue] {} (glind): logged in during {} at {} away from the platform - held and set back, the section begins again.",
                    name(player), PrologueState.step(record), player.m_20183_().m_123344_());
        }
    }

    /** Players held in place until the platform's chunks are loaded, then set back after a login. */
    private static final Set<UUID> RESET = ConcurrentHashMap.newKeySet();

    private static void resetTick(ServerPlayer player) {
        UUID id = player.m_20148_();
        CompoundTag record = PrologueState.record(player);
        Vec3 start = startOf(record);
        Step step = stepOf(record);
        // If the place, the step or the overworld is gone, the hold ends and any tickets are
        // released.
        if (start == null || step == null || !player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            RESET.remove(id);
            release(player.m_20194_(), id);
            return;
        }
        // Motion is zeroed on every tick, so the player hangs still while the chunks load.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0;
        ServerLevel earth = player.m_284548_();
        Load load = LOADS.get(id);
        if (load == null) {
            // Radius 2 around the platform spot, smaller than the set-down's disc.
            List<ChunkPos> chunks = Arrival.discChunks(List.of(BlockPos.m_274446_(start)), 2);
            for (ChunkPos c : chunks) {
                earth.m_7726_().m_8387_(TICKET, c, 0, id);
            }
            LOADS.put(id, new Load(chunks, 0));
            return;
        }
        for (ChunkPos c : load.chunks()) {
            // Any chunk not yet available adds one tick of waiting and ends this call; there is no
            // patience limit here.
            if (earth.m_7726_().m_7131_(c.f_45578_, c.f_45579_) == null) {
                LOADS.put(id, new Load(load.chunks(), load.waited() + 1));
                return;
            }
        }
        release(player.m_20194_(), id);
        RESET.remove(id);
        // The Ki Sense step begins again from its start.
        if (step == Step.SINN) {
            record.m_128473_(SENSED);
            record.m_128473_(LESSON_DONE);
        }
        // Drops any half-proven landing.
        LANDING.remove(id);
        IslandGuard.wake(player, BlockPos.m_274446_(start));
        // Armed again, so the restarted section keeps its fall protection.
        arm(player, "set back onto the platform after a login in the descent");
        Present.line(player, popo(player), popoName(), Component.m_237115_("prologue.dmzsparking.glind.popo.relog"));
        DMZSparking.LOGGER.info("[Prologue] {} (glind): set back onto the platform at {} after the login; {} begins again.",
                name(player), BlockPos.m_274446_(start).m_123344_(), step.id());
        refresh(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops every per-player entry; LOADS goes through release, so its tickets are removed as
        // well.
        UUID id = event.getEntity().m_20148_();
        release(event.getEntity().m_20194_(), id);
        ARMED.remove(id);
        RESET.remove(id);
        ABSENT.remove(id);
        LANDING.remove(id);
        LATER.remove(id);
        SENT.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears every static map and the cached spot beside Korin, so a new server in the same
        // process starts fresh.
        LOADS.clear();
        ARMED.clear();
        RESET.clear();
        korinLanding = null;
        ABSENT.clear();
        LANDING.clear();
        LATER.clear();
        SENT.clear();
    }

    // ---- test start and self-check ----

    public static String startForTest(ServerPlayer target, ServerPlayer by) {
        // Hands the test start to PlacePrologue with the GLIND origin.
        return PlacePrologue.startForTest(target, by, PlacePrologue.Origin.GLIND);
    }

    /** Starts the Lookout prologue for a player in a test world, logging the record before and after. */
    static String lookoutStartForTest(ServerPlayer target, ServerPlayer by) {
        String who = name(target);
        String operator = by == null ? "the console" : name(by);
        if (!StoryPause.mayTouchPrologue(target)) {
            DMZSparking.LOGGER.info("[Prologue] glind test start for {} by {}: refused - origin prologues are switched off in this build; record kept: {}",
                    who, operator, PrologueState.present(target) ? PrologueState.describe(PrologueState.record(target)) : "none");
            return "Origin prologues are switched off in this build - nothing started: no one was moved, and no prologue record, skill or quest was changed.";
        }
        // Refuses outside a test world.
        if (!School.testWorld(target.m_20194_())) {
            return "Only in a test world (its name begins with \"Test\").";
        }
        KamiLookout.State state = KamiLookout.state(target.m_20194_());
        if (state != KamiLookout.State.READY) {
            return state == KamiLookout.State.NONE
                    ? "This world has no Kami's Lookout (" + KamiLookout.reason() + ") - nothing started."
                    : "Kami's Lookout is being read - try again in a moment; nothing started.";
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).orElse(null);
        if (data == null || data.getStatus() == null || !data.getStatus().isHasCreatedCharacter()
                || data.getCharacter() == null) {
            return who + " has no character yet - create it first.";
        }
        // Uses PrologueState.tag, then removes the marks of any earlier run, so the set-down,
        // lessons and earned skills start over.
        CompoundTag record = PrologueState.tag(target);
        String before = PrologueState.describe(record);
        PrologueState.begin(record, data.getCharacter().getRaceName(), ORIGIN,
                PrologueState.Variant.NATIVE, LOOKOUT_FIRST_STEP);
        record.m_128473_(SET_DOWN);
        record.m_128473_(LESSON_DONE);
        record.m_128473_(SENSED);
        record.m_128473_(PLACE);
        record.m_128473_(EARNED);
        record.m_128473_("arrival");
        DMZSparking.LOGGER.info("[Prologue] glind test start for {} by {}. before: {} | after: {}",
                who, operator, before, PrologueState.describe(record));
        return who + " begins the Glind prologue (test start, logged) - set onto Kami's Lookout in a moment.";
    }

    /** Checks the prologue's rules; returns one line per problem found. */
    public static List<String> check() {
        // Starts from KamiLookout's own problems and appends one line per rule that fails.
        List<String> wrong = new ArrayList<>(KamiLookout.check());
        Set<String> ids = new HashSet<>();
        for (Step step : Step.values()) {
            // Each id must be unique, carry the race prefix and map back to its own constant.
            if (!ids.add(step.id()) || !step.id().startsWith(RACE + ".") || Step.of(step.id()) != step) {
                wrong.add("step " + step.id() + " twice, not a Glind step, or not found by its id");
            }
        }
        if (Step.values()[0] != Step.ERWACHEN || !"glind.erwachen".equals(Step.ERWACHEN.id())
                || Step.ABSTIEG.next() != null || Step.SCHWIERIGKEIT.next() != Step.SINN
                || Step.SINN.next() != Step.ABSTIEG) {
            wrong.add("the steps do not run Popo, ki, difficulty, Ki Sense on the way down, the ground");
        }
        if (Step.of("mensch.erwachen") != null || Step.of("") != null) {
            wrong.add("a foreign step reads as a Glind step");
        }
        CompoundTag human = new CompoundTag();
        PrologueState.begin(human, "human", ORIGIN, PrologueState.Variant.NATIVE, "mensch.erwachen");
        CompoundTag glind = new CompoundTag();
        PrologueState.begin(glind, RACE, ORIGIN, PrologueState.Variant.NATIVE, LOOKOUT_FIRST_STEP);
        // A human-school record must not read as the Lookout's, and a glind record must not read
        // as HumanPrologue's.
        if (lookoutStepOf(human) != null || lookoutStepOf(glind) != Step.ERWACHEN
                || HumanPrologue.where(glind) != null) {
            wrong.add("the school's record reads as the Lookout's, or the Lookout's as the school's");
        }
        if (startOf(glind) != null || inArea(glind, 0, 0)) {
            wrong.add("a record without its place has a platform spot or an area");
        }
        // Centre 100,200, foot 64: x 259 lies 159 blocks out and is inside, while 261 is outside.
        writePlace(glind, new Vec3(100, 64, 200), 64, new Vec3(103.5, 217, 249.5));
        if (startOf(glind) == null || !inArea(glind, 259, 200) || inArea(glind, 261, 200)) {
            wrong.add("the area round the tower is not exactly its radius");
        }
        // Each judge must also reject known-bad rules.
        wrong.addAll(judgeFall(GlindPrologue::protects));
        // Each lambda leaves out one condition; a judge that finds nothing wrong with it makes the
        // check report a problem.
        if (judgeFall((r, s, o, a) -> s && o && a).isEmpty()
                || judgeFall((r, s, o, a) -> r && o && a).isEmpty()
                || judgeFall((r, s, o, a) -> r && s).isEmpty()) {
            wrong.add("the fall check does not catch a rule that outlives the prologue, holds unarmed (after a relog), or holds off the Lookout");
        }
        // Arming must need a descent step, the ground, the platform spot and the overworld, each
        // one on its own.
        if (!arms(Step.SINN, true, true, true) || !arms(Step.ABSTIEG, true, true, true)
                || arms(Step.KI, true, true, true) || arms(Step.SINN, false, true, true)
                || arms(Step.SINN, true, false, true) || arms(Step.SINN, true, true, false)) {
            wrong.add("the descent is armed outside its steps, in the air, away from the platform or in another world");
        }
        wrong.addAll(judgeCatch(GlindPrologue::catches));
        if (judgeCatch((r, a, b, d, h) -> r && a && !b).isEmpty()
                || judgeCatch((r, a, b, d, h) -> r && a && d >= h).isEmpty()
                || judgeCatch((r, a, b, d, h) -> a && !b && d >= h).isEmpty()) {
            wrong.add("the catch check does not catch a rule that takes survivable hits, takes /kill and the void, or outlives the prologue");
        }
        wrong.addAll(judgeClick(GlindPrologue::takesClick));
        if (judgeClick((st, d, f) -> st != null).isEmpty()
                || judgeClick((st, d, f) -> st == Step.ERWACHEN || st == Step.SINN).isEmpty()
                || judgeClick((st, d, f) -> "dragonminez:master_popo".equals(f) || "dragonminez:master_karin".equals(f)).isEmpty()) {
            wrong.add("the click check does not catch a rule that takes every prologue click, the wrong figure, or clicks of other players");
        }
        wrong.addAll(judgeEarly(GlindPrologue::earlyCatch));
        if (judgeEarly((r, a, b, at, c, f, arm, d, h) -> r && a && !b && d >= h ? Catch.SET_BACK : Catch.PASS).isEmpty()
                || judgeEarly((r, a, b, at, c, f, arm, d, h) -> r && a && !b && d >= h ? Catch.SET_BACK
                        : r && a && !b && (at || f && arm) ? Catch.BLOCK : Catch.PASS).isEmpty()
                || judgeEarly((r, a, b, at, c, f, arm, d, h) -> !b && (at || c || d >= h) ? Catch.BLOCK : Catch.PASS).isEmpty()) {
            wrong.add("the early-catch check does not catch a rule that lets attackers or DragonMineZ' chain through, takes /kill, or holds outside");
        }
        CompoundTag boxed = new CompoundTag();
        writePlace(boxed, new Vec3(100, 64, 200), 64, new Vec3(103.5, 217, 249.5));
        double edge = 61;
        // With foot 64, the corners at 61 out and y 272 are inside; half a block further, y 55.5,
        // y 272.5, or an empty record is outside.
        if (!inBox(boxed, 100 + edge, 272, 200 - edge) || inBox(boxed, 100 + edge + 0.5, 100, 200)
                || inBox(boxed, 100, 55.5, 200) || inBox(boxed, 100, 272.5, 200) || inBox(new CompoundTag(), 100, 100, 200)) {
            wrong.add("the Lookout's box is not exactly the template's square and height plus the margin");
        }
        if (DMZ_LEAVES_ALONE.size() != 12 || !DMZ_LEAVES_ALONE.contains(DamageTypes.f_268671_)
                || DMZ_LEAVES_ALONE.contains(DamageTypes.f_268631_) || DMZ_LEAVES_ALONE.contains(DamageTypes.f_268450_)
                || DMZ_LEAVES_ALONE.contains(DamageTypes.f_268612_)) {
            wrong.add("the list of sources DragonMineZ' chain leaves alone is not its twelve");
        }
        if (!resetsAtLogin(Step.SINN, true, false, false) || !resetsAtLogin(Step.ABSTIEG, true, false, false)
                || resetsAtLogin(Step.KI, true, false, false) || resetsAtLogin(Step.SINN, false, false, false)
                || resetsAtLogin(Step.SINN, true, true, false) || resetsAtLogin(Step.ABSTIEG, true, false, true)) {
            wrong.add("a login in the descent is not set back, or one on the platform, on the ground below or before the descent is");
        }
        // Level 1 reaches 50 but not 50.5, level 2 reaches 70, level 0 counts as level 1, and
        // 96.05 is beyond level 1.
        if (!inSenseReach(50, 1) || inSenseReach(50.5, 1)
                || !inSenseReach(70, 2) || !inSenseReach(49, 0) || inSenseReach(96.05, 1)) {
            wrong.add("Korin's Ki Sense reach is not DragonMineZ' 30 + 20 x level");
        }
        // A second request for the same step must not move it again.
        CompoundTag twice = new CompoundTag();
        PrologueState.begin(twice, RACE, ORIGIN, PrologueState.Variant.NATIVE, Step.KI.id());
        twice.m_128359_(LESSON_DONE, Step.KI.id());
        // The first stepOn moves KI to SCHWIERIGKEIT and clears the mark, the second finds
        // SCHWIERIGKEIT and returns null, and ABSTIEG has no next step.
        if (stepOn(twice, Step.KI) != Step.SCHWIERIGKEIT || stepOn(twice, Step.KI) != null
                || lookoutStepOf(twice) != Step.SCHWIERIGKEIT || twice.m_128441_(LESSON_DONE)
                || stepOn(twice, Step.ABSTIEG) != null) {
            wrong.add("a second request in the same tick moves the step again, or the lesson mark survives the move");
        }
        if (!onGroundBelow(true, false, 70, 70, 64) || onGroundBelow(false, false, 70, 70, 64)
                || onGroundBelow(true, true, 70, 70, 64) || onGroundBelow(true, false, 90, 70, 64)
                || onGroundBelow(true, false, 216, 216, 64) || onGroundBelow(true, false, 120, 120, 64)) {
            wrong.add("the ground below is not standing, dry, open sky and low above the Lookout's foot");
        }
        wrong.addAll(judgeWay(GlindPrologue::wayOn));
        if (judgeWay((p, w, l) -> Boolean.FALSE.equals(p) && w >= ABSENT_TICKS).isEmpty()
                || judgeWay((p, w, l) -> !Boolean.TRUE.equals(p) && w >= ABSENT_TICKS && l).isEmpty()
                || judgeWay((p, w, l) -> Boolean.FALSE.equals(p) && l).isEmpty()) {
            wrong.add("the way-on check does not catch a rule that passes an unfinished lesson, takes an unloaded spot as absent, or skips the wait");
        }
        // The landing writes the end and the arrival together and leaves no fall rule behind.
        CompoundTag end = new CompoundTag();
        PrologueState.begin(end, RACE, ORIGIN, PrologueState.Variant.NATIVE, Step.ABSTIEG.id());
        writePlace(end, new Vec3(100, 64, 200), 64, new Vec3(103.5, 217, 249.5));
        end.m_128379_(SENSED, true);
        // finishRecord on a full descent record must leave a done stage, a lookout arrival with x,
        // no place, no sensing flag, and no step for the damage rules.
        finishRecord(end, new Vec3(120.5, 66, 230.5), 400L);
        if (!PrologueState.done(end) || PrologueState.stage(end) != PrologueState.Stage.DONE
                || !"lookout".equals(PrologueState.arrivalKind(end)) || !end.m_128469_("arrival").m_128441_("x")
                || end.m_128441_(PLACE) || end.m_128441_(SENSED) || lookoutStepOf(end) != null
                || protects(lookoutStepOf(end) != null, true, true, true)
                || catches(lookoutStepOf(end) != null, true, false, 500f, 3f)) {
            wrong.add("the landing does not write the end and the arrival with its place in one go, or leaves the fall rule behind");
        }
        if ("born_here".equals(ARRIVAL_LOOKOUT) || ARRIVAL_LOOKOUT.isEmpty()) {
            wrong.add("the Lookout's arrival would read as 'born here' (the school's Goku lines) or as none");
        }
        CompoundTag still = new CompoundTag();
        PrologueState.begin(still, RACE, ORIGIN, PrologueState.Variant.NATIVE, LOOKOUT_FIRST_STEP);
        // A fresh glind record must get no step from stepOf, and the race's first step must equal
        // FIRST_STEP's value.
        if (stepOf(still) != null || !"kai.erwachen".equals(Prologues.firstStep(RACE))) {
            wrong.add("a Lookout step still runs, or the Glind row's first step is not the Sacred World's");
        }
        if (SWITCHED_ON != Prologues.has(RACE)) {
            wrong.add("the Glind row is open although its switch is off, or shut although it is on");
        }
        return wrong;
    }

    static List<String> judgeFall(FallRule rule) {
        // Each returned line names one fixed case the rule got wrong, so an empty list means every
        // case passed.
        List<String> out = new ArrayList<>();
        if (!rule.protects(true, true, true, true)) out.add("no fall protection on the Lookout while the prologue runs");
        if (rule.protects(false, true, true, true)) out.add("fall protection after the prologue ended - landed, broken off or repaired");
        if (rule.protects(true, false, true, true)) out.add("fall protection without the session's arming - before the descent, or after a relog");
        if (rule.protects(true, true, false, true) || rule.protects(true, true, true, false))
            out.add("fall protection in another world or off the Lookout");
        return out;
    }

    static List<String> judgeClick(ClickRule rule) {
        List<String> out = new ArrayList<>();
        // Korin is tested with the set-down flag off, so a rule that needs the flag for him fails.
        if (!rule.takes(Step.ERWACHEN, true, "dragonminez:master_popo")
                || !rule.takes(Step.SINN, false, "dragonminez:master_karin"))
            out.add("a needed talk (Popo at the waking, Korin in the Ki Sense step) is not taken");
        if (rule.takes(null, true, "dragonminez:master_popo") || rule.takes(null, true, "dragonminez:master_karin"))
            out.add("another player's click, or one after the end, is taken from DragonMineZ");
        if (rule.takes(Step.KI, true, "dragonminez:master_popo")
                || rule.takes(Step.ABSTIEG, true, "dragonminez:master_karin")
                || rule.takes(Step.ERWACHEN, false, "dragonminez:master_popo")
                || rule.takes(Step.ERWACHEN, true, "dragonminez:master_karin")
                || rule.takes(Step.SINN, true, "dragonminez:master_popo")
                || rule.takes(Step.SINN, true, "dragonminez:master_dende"))
            out.add("a click no talk of the prologue needs is taken from DragonMineZ");
        return out;
    }

    static List<String> judgeEarly(EarlyRule rule) {
        List<String> out = new ArrayList<>();
        // Three lethal hits, with and without an attacker or the chain, must all give SET_BACK.
        if (rule.decide(true, true, false, false, false, true, false, 500, 30) != Catch.SET_BACK
                || rule.decide(true, true, false, true, true, false, false, 500, 30) != Catch.SET_BACK
                || rule.decide(true, true, false, false, true, false, false, 500, 30) != Catch.SET_BACK)
            out.add("a hit that already takes all his health is not caught before DragonMineZ");
        if (rule.decide(true, true, false, true, true, false, false, 2, 30) != Catch.BLOCK)
            out.add("an attacker's hit reaches DragonMineZ' damage chain in the prologue");
        if (rule.decide(true, true, false, false, true, false, false, 2, 30) != Catch.BLOCK)
            out.add("a hit without an attacker that DragonMineZ' chain takes on (fire, lava, a wall, lightning) reaches it in the prologue");
        if (rule.decide(true, true, false, false, false, true, true, 5, 30) != Catch.BLOCK
                || rule.decide(true, true, false, false, false, true, false, 5, 30) != Catch.PASS
                || rule.decide(true, true, false, false, false, false, false, 5, 30) != Catch.PASS)
            out.add("an armed fall is not blocked, or a survivable hit DragonMineZ' chain leaves alone is");
        // A hit in the bypass group must pass even when it is lethal.
        if (rule.decide(true, true, true, true, true, false, false, 500, 30) != Catch.PASS)
            out.add("/kill or the void is caught");
        if (rule.decide(false, true, false, true, true, false, false, 500, 30) != Catch.PASS
                || rule.decide(true, false, false, true, true, false, false, 500, 30) != Catch.PASS)
            out.add("a hit is caught after the prologue or outside the Lookout's box");
        return out;
    }

    static List<String> judgeCatch(CatchRule rule) {
        List<String> out = new ArrayList<>();
        // 20 damage at 20 health is lethal under the at-least-equal rule.
        if (!rule.catches(true, true, false, 20, 20) || !rule.catches(true, true, false, 500, 3))
            out.add("a hit that would kill him on the Lookout is not caught");
        if (rule.catches(true, true, false, 5, 20)) out.add("a hit he survives is caught");
        if (rule.catches(true, true, true, 500, 3)) out.add("/kill or the void is caught");
        if (rule.catches(false, true, false, 500, 3) || rule.catches(true, false, false, 500, 3))
            out.add("a hit is caught after the prologue or off the Lookout");
        return out;
    }

    static List<String> judgeWay(WayRule rule) {
        List<String> out = new ArrayList<>();
        if (!rule.wayOn(false, ABSENT_TICKS, true))
            out.add("no way on past a figure known to be missing");
        if (rule.wayOn(false, ABSENT_TICKS, false))
            out.add("an unfinished lesson is passed");
        // Both a null present and a present figure must keep the way closed.
        if (rule.wayOn(null, ABSENT_TICKS, true) || rule.wayOn(true, ABSENT_TICKS, true))
            out.add("the way on opens while the figure is there or his chunk does not stand");
        // 190 ticks is one call short of the wait.
        if (rule.wayOn(false, ABSENT_TICKS - 10, true))
            out.add("the way on opens before the wait");
        return out;
    }

    private static String name(ServerPlayer player) {
        // The profile name used in log lines.
        return player.m_36316_().getName();
    }
}
