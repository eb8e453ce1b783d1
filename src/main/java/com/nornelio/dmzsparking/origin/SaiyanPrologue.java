/*
 * Runs the Saiyan origin prologue as a per-player state machine stored on the player's prologue
 * record: the current beat's id plus flags such as the finished exercise, the evacuation, the
 * landing mark, the voyage and the impact tick. onPlayerTick drives it every ten ticks. It first
 * carries records off retired beats, then handles the scout pod's voyage, a destroyed Vegeta,
 * pending landings and getting the player onto Vegeta, and finally the current beat's own logic.
 * Interaction handlers for Bardock, the instructor and the officer advance beats through dialog
 * callbacks, which re-check the step because answers arrive later. Per-player timers and counters
 * live in static UUID maps that logout clears, and the public check methods exercise the pure
 * rules against fixed cases and the jar's quest and language files.
 */
package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.rewards.SkillReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.storage.StorageManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.MirroredTags;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.entity.VegetaFigure;
import com.nornelio.dmzsparking.galaxy.GalaxyState;
import com.nornelio.dmzsparking.galaxy.Planets;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.galaxy.Prologues;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.Residents;
import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.living.StandingFigure;
import com.nornelio.dmzsparking.scene.FirstScenes;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.StoryPause;
import com.nornelio.dmzsparking.story.Wreck;
import com.nornelio.dmzsparking.travel.Journeys;
import com.nornelio.dmzsparking.travel.PodTakeover;
import com.nornelio.dmzsparking.vegeta.VegetaArrival;
import com.nornelio.dmzsparking.vegeta.VegetaGravity;
import com.nornelio.dmzsparking.vegeta.VegetaReadiness;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Saiyan origin prologue: waking on Vegeta, the instructor's lessons, Bardock, the king's
 * audience and the scout pod's departure to Earth.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SaiyanPrologue {

    public static final boolean ACTIVATED = true;

    /** The origin world id on the prologue record ({@link PrologueState}). */
    static final String ORIGIN = "vegeta";

    /** The first step's id. */
    public static final String FIRST_STEP = "vegeta.erwachen";

    /**
     * Quest ids that probeQuests expects in the jar. The spar must carry a SPAR objective; the
     * outpost must carry a KILL objective and wait for the spar. retireOldFights resets either one
     * whenever it is found running.
     */
    static final String QUEST_SPAR = "vegeta_prologue_spar";
    static final String QUEST_OUTPOST = "vegeta_prologue_outpost";

    /** The places the steps are anchored at on Vegeta. */
    enum Anchor {
        /**
         * Block positions on Vegeta. anchorOf hands a step its anchor and bringBack searches a
         * standable spot around it. tutorialGround guards a box around TRAINING and POD_FIELD,
         * while THRONE and VILLAGE also serve as the reach centres for the empty-throne and
         * missing-Bardock checks.
         */
        TRAINING(-370, 79, 247),
        VILLAGE(-550, 82, 486),
        THRONE(0, 176, -138),
        POD_FIELD(252, 153, -238),
        BASE(294, 129, -95);

        final BlockPos pos;

        Anchor(int x, int y, int z) {
            this.pos = new BlockPos(x, y, z);
        }
    }

    /**
     * The story beats in order. Retired beats stay in the enum for reading old records and
     * point at their successor; they are never entered.
     */
    public enum Step {
        /**
         * Declaration order is the story order: next() walks ordinals upward and skips retired
         * beats, so moving or inserting a live beat here changes what follows it. check() verifies
         * the exact chain from ERWACHEN to ABREISE.
         */
        ERWACHEN("vegeta.erwachen", Anchor.TRAINING),
        AUSBILDER("vegeta.ausbilder", Anchor.TRAINING),
        FREISETZEN("vegeta.freisetzen", Anchor.TRAINING),
        KISCHUSS("vegeta.kischuss", Anchor.TRAINING),
        AUFLADEN("vegeta.aufladen", Anchor.TRAINING),
        TREFFER("vegeta.treffer", Anchor.TRAINING),
        BLOCKEN("vegeta.blocken", Anchor.TRAINING),
        AUSWEICHEN("vegeta.ausweichen", Anchor.TRAINING),
        DISTANZ("vegeta.distanz", Anchor.TRAINING),
        LANDUNG("vegeta.landung", Anchor.TRAINING),
        UEBUNGSKAMPF("vegeta.uebungskampf", Anchor.TRAINING),
        FORTSCHRITT("vegeta.fortschritt", Anchor.TRAINING),
        SCHWIERIGKEIT("vegeta.schwierigkeit", Anchor.TRAINING),
        BARDOCK("vegeta.bardock", Anchor.VILLAGE),
        AUDIENZ("vegeta.audienz", Anchor.THRONE),
        ABREISE("vegeta.abreise", Anchor.POD_FIELD),

        // Retired beats - kept only to read old records.
        KI("vegeta.ki", Anchor.TRAINING),
        /**
         * The retired beats sit after ABREISE, so next() from ABREISE meets only retired entries
         * and answers null, which marks the end of the story.
         */
        FLUG("vegeta.flug", Anchor.TRAINING),
        SPARRING("vegeta.sparring", Anchor.TRAINING),
        MISSION("vegeta.mission", Anchor.BASE);

        private final String id;
        private final Anchor anchor;

        Step(String id, Anchor anchor) {
            this.id = id;
            this.anchor = anchor;
        }

        public String id() {
            return id;
        }

        Anchor anchor() {
            return anchor;
        }

        /** Beats the prologue no longer enters. */
        boolean retired() {
            // Exactly these four are retired; any new retired beat must be listed here and mapped
            // in successor(), or check() reports it.
            return this == MISSION || this == KI || this == FLUG || this == SPARRING;
        }

        /** The live beat a retired one goes on at; a live beat is its own successor. */
        Step successor() {
            // Example: a record read as KI, FLUG or SPARRING resumes at FREISETZEN, and MISSION
            // resumes at ABREISE; check() requires every successor to be live.
            return switch (this) {
                case MISSION -> ABREISE;
                case KI, FLUG, SPARRING -> FREISETZEN;
                default -> this;
            };
        }

        /** The next live beat, or {@code null} after the last. */
        public Step next() {
            // Example: FREISETZEN.next() is KISCHUSS and SCHWIERIGKEIT.next() is BARDOCK.
            // ABREISE.next() is null because only retired beats follow it.
            Step[] all = values();
            for (int i = ordinal() + 1; i < all.length; i++) {
                if (!all[i].retired()) return all[i];
            }
            return null;
        }

        /**
         * Linear match on the stored id; an unknown id, including one from another origin such as
         * the Namek steps, gives null, and step() then treats the player as outside this prologue.
         */
        public static Step of(String id) {
            for (Step s : values()) if (s.id.equals(id)) return s;
            return null;
        }
    }

    /** The quests this prologue owns. */
    public static final List<String> QUESTS = List.of(
            QUEST_SPAR, QUEST_OUTPOST, "escape_pod_hunt");

    /**
     * Entity tag on the prologue's standing figures. onFigure reacts only to residents carrying
     * it, and StandingFigure.ensure and find use it together with a role string to pick the right
     * body.
     */
    static final String FIGURE_TAG = "dmzsparking.saiyan_prologue";
    static final String INSTRUCTOR = "ausbilder";
    /**
     * Record key holding the game tick at which a journey's pod touched down seated; while it is
     * present, onPlayerTick does nothing else, and finishImpact removes it.
     */
    static final String IMPACT = "einschlag";

    /** Clicks on a figure within this many ticks of the last one are ignored. */
    static final long CLICK_REPEAT = 10L;
    /**
     * One entry per player shared by onBardock and onFigure, so a click on either figure restarts
     * the same ten-tick window. Times are level game time, not wall time.
     */
    private static final Map<UUID, Long> LAST_CLICK = new ConcurrentHashMap<>();

    /**
     * OFFICER is the current role at the pod field; PARAGUS is a separate role string at the same
     * place, which figures() takes away so that only the officer remains there.
     */
    static final String OFFICER = "offizier";
    static final String PARAGUS = "paragus";

    /**
     * Appearances passed to StandingFigure.ensure. beginSpar also uses INSTRUCTOR_LOOK as the
     * partner's look when no trainee body is found.
     */
    static final SaiyanLook INSTRUCTOR_LOOK = new SaiyanLook(13, 723732, 14262395,
            1, false, "vegeta_namek_armor", "red_scouter", 1.06f);
    static final SaiyanLook OFFICER_LOOK = new SaiyanLook(14, 1842980, 15250835,
            1, false, "bardock_super_armor", "purple_scouter", 1.03f);
    /**
     * figures() keeps the instructor here with HOME_SLACK tolerance. retireFigure spares an
     * instructor found at the other place while she stands within 64 blocks of this point.
     */
    static final Vec3 INSTRUCTOR_AT = ClearanceGround.INSTRUCTOR_AT;
    static final float INSTRUCTOR_YAW = 0f;
    /** Where the instructor stood in older builds - a figure left there is taken away. */
    static final Vec3 OLD_INSTRUCTOR_AT = new Vec3(-331.5, 138.0, -292.5);
    /**
     * The officer's place; launch also looks for a spot three blocks off this position when no
     * free pod waits at the field.
     */
    static final Vec3 PARAGUS_AT = new Vec3(247.5, 153.0, -235.5);
    static final float PARAGUS_YAW = -90f;
    static final Vec3 OFFICER_AT = PARAGUS_AT;

    /** The step's own flags on the record. */
    static final String LESSON_DONE = "lessonDone";
    /** The skills the prologue has given so far, as "id:level" strings - given again on re-entry. */
    static final String EARNED = "earnedSkills";
    /**
     * Record flag keys. EVACUATE is a boolean. LANDING is tested only for presence as the landing
     * mark. LAUNCH_ASKED is cleared by launchNow and conclude, and startForTest wipes all of them
     * together with MISSION.
     */
    static final String MISSION = "mission";
    static final String LANDING = "landing";
    static final String EVACUATE = "evacuate";
    static final String LAUNCH_ASKED = "launchAsked";
    /** The scout pod's journey to Earth is under way. */
    static final String VOYAGE = "voyage";

    static final int KI_HOLD_TICKS = 200;
    static final double MEET_REACH = 6.0;
    /**
     * Horizontal radius around the village or throne anchor inside which a missing Bardock or king
     * counts towards ABSENT_TICKS.
     */
    static final double PLACE_REACH = 10.0;
    /** How long a figure may be missing near its place before the step goes on without it. */
    static final int ABSENT_TICKS = 200;

    /**
     * Window for launchConfirmed, in ticks: an answer counts from 10 ticks (half a second) up to
     * 1200 ticks (a minute) after the question.
     */
    static final long LAUNCH_CONFIRM_TICKS = 1_200L;
    static final long LAUNCH_CONFIRM_MIN = 10L;
    /** How often a failed pod landing is tried again. */
    static final int LANDING_RETRIES = 3;
    static final int RETRY_TICKS = 30 * 20;

    /**
     * check() requires this spot to lie within 20 blocks of the training anchor, four blocks
     * inside the 24-block reach at which a standing spar offer lapses, and on guarded ground.
     */
    static final BlockPos SPAR_AT = ClearanceGround.SPAR_AT;
    /**
     * Resident ids held for the spar; trainee() picks the first one with a body, and beginSpar
     * holds and releases both together.
     */
    static final String[] TRAINEES = {"stadt_soldat_1", "stadt_soldat_2"};
    static final long SPAR_OFFER_TICKS = 30 * 20L;
    /**
     * Absence ticks towards ABSENT_TICKS, reset when the figure is seen, on each advance and at
     * logout; Bardock and the king share it, which is harmless because advance clears it between
     * beats.
     */
    private static final Map<UUID, Integer> ABSENT = new ConcurrentHashMap<>();
    /**
     * LANDING_TRIES counts failed pod landings per player; RETRY_AT holds the game tick of the
     * next retry. Both are cleared once a landing is proven and at logout, and while an entry is
     * pending the evacuation in onPlayerTick waits.
     */
    private static final Map<UUID, Integer> LANDING_TRIES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> RETRY_AT = new ConcurrentHashMap<>();
    /** Players with a standing spar offer, mapped to the tick it lapses at. */
    private static final Map<UUID, Long> SPAR_OFFERS = new ConcurrentHashMap<>();

    /** How far a figure may stand from its place before it is set back. */
    static final double HOME_SLACK = 1.5;

    /**
     * Half-size of the box around the pod field's block centre in which launch looks for a pod
     * that can be reused.
     */
    static final double POD_REACH = 12.0;

    /** The refusal handed to a command aimed at a switched-off prologue. */
    public static final String LOCKED = "The Saiyan prologue is locked in this build "
            + "(block 2, 2.7) - nothing started, nobody moved, no record changed.";

    /** The translation keys this prologue voices - checked against the language file by {@link #langCheck}. */
    static final List<String> LINES;

    static {
        // Runs once when the class loads: the ScoutPod mission is handed to PodTakeover before any
        // player can launch, and LINES is fixed for langCheck.
        PodTakeover.mission(new ScoutPod());
        LINES = List.of(
                "wake", "instructor.intro", "difficulty", "spar.lost", "spar.off", "spar.guard", "spar.windup", "spar.partner", "spar.far",
                "spar.declined", "spar.yields", "spar.offer.title", "spar.offer.strength", "spar.offer.lessons", "spar.offer.choose", "spar.refused.busy", "spar.refused.ground", "spar.refused.taken",
                "notyet.sparring", "instructor.later", "ausbilder.idle", "offizier.idle", "officer.name",
                "officer.ask", "officer.launch", "lesson.partner_offer", "lesson.moved", "lesson.recharge_letgo",
                "lesson.missed", "lesson.missed.hits", "lesson.missed.block", "lesson.missed.dodge",
                "landing.damaged", "target", "bardock.go", "bardock.meet", "bardock.away", "audience.go", "audience.king", "audience.empty",
                "departure.go", "voyage.space", "voyage.course_held", "voyage.station", "landing.failed", "done", "evacuate",
                "death.restart", "ground.protected", "unlock.coordinates", "coordinates.known", "bar.preparing", "bar.ki", "coordinates.pod", "coordinates.nopod");
    }

    /**
     * Only static members; no instances.
     */
    private SaiyanPrologue() {}

    /** Is the prologue closed to this player right now? A player inside it is told why. */
    static boolean shut(ServerPlayer player, String path) {
        // The gate comes from StoryPause; the refusal is reported only for a player whose record
        // stands on a live Saiyan step, so players outside this prologue are refused silently.
        if (StoryPause.mayTouchPrologue(player)) return false;
        if (player != null && step(player) != null) StoryPause.prologueRefused(name(player), path);
        return true;
    }

    /** Is this player playing the Saiyan prologue? */
    public static boolean runs(ServerPlayer player) {
        return step(player) != null;
    }

    /** The beat a player's running prologue stands at. */
    public static Step step(ServerPlayer player) {
        // Null unless a record exists, is ACTIVE and names the vegeta origin; a retired id still
        // comes back as its retired step, because the migration to its successor happens in
        // retireOldFights.
        CompoundTag r = PrologueState.record(player);
        if (r == null || PrologueState.stage(r) != PrologueState.Stage.ACTIVE
                || !ORIGIN.equals(PrologueState.origin(r))) return null;
        return Step.of(PrologueState.step(r));
    }

    static boolean onVegeta(ServerPlayer player) {
        return player.m_9236_().m_46472_().equals(VegetaWorldgen.VEGETA);
    }

    /** What a destroyed Vegeta means for a player at a given step. */
    enum PlanetAction { CONTINUE, EVACUATE, ESCAPE_POD }

    /**
     * Example: DESTROYED at ERWACHEN gives ESCAPE_POD because the player was never set down;
     * DESTROYED at any later step gives EVACUATE; every other state, UNKNOWN included, gives
     * CONTINUE.
     */
    static PlanetAction planetAction(GalaxyState.PlanetState state, Step step) {
        if (state != GalaxyState.PlanetState.DESTROYED) return PlanetAction.CONTINUE;
        return step == Step.ERWACHEN ? PlanetAction.ESCAPE_POD : PlanetAction.EVACUATE;
    }

    /**
     * With no server the state is UNKNOWN, which planetAction reads as CONTINUE.
     */
    static GalaxyState.PlanetState planet(MinecraftServer server) {
        return server == null ? GalaxyState.PlanetState.UNKNOWN
                : GalaxyState.planetState(GalaxyState.of(server).data(), Planets.VEGETA.id());
    }

    /** Moves the record from one step to the next live one and enters it. */
    static boolean advance(ServerPlayer player, Step from, String why) {
        // The equality check makes a second call for the same beat (a late dialog answer or a
        // repeated tick) a no-op. The last live beat has no next and is never advanced here.
        // Example: advance(p, BARDOCK, ...) writes vegeta.audienz, clears LESSON_DONE and the
        // absence counter, then enters AUDIENZ, which says audience.go.
        if (step(player) != from || from.next() == null) return false;
        CompoundTag r = PrologueState.record(player);
        PrologueState.setStep(r, (from.next()).id());
        r.m_128473_(LESSON_DONE);
        ABSENT.remove(player.m_20148_());
        DMZSparking.LOGGER.info("[Prologue] {}: {} -> {} ({}).",
                name(player), from.id(), from.next().id(), why);
        enter(player, from.next());
        SaiyanGuide.refresh(player);
        return true;
    }

    /** Picks the flight lesson's mark once and stores it on the record. */
    private static void chooseFlightMark(ServerPlayer player) {
        // The mark is stored as a three-int array under flugmarke, so any record that already
        // holds three ints keeps its mark across re-entries; the search runs around the village
        // anchor and falls back to the fixed terrace mark.
        CompoundTag r = PrologueState.record(player);
        if (r == null || r.m_128465_("flugmarke").length == 3) return;
        BlockPos found = ClearanceGround.findFlightMark(player.m_284548_(), Anchor.VILLAGE.pos);
        BlockPos mark = found != null ? found : ClearanceGround.FLIGHT_MARK;
        r.m_128385_("flugmarke", new int[]{mark.m_123341_(), mark.m_123342_(), mark.m_123343_()});
        DMZSparking.LOGGER.info("[Prologue] {}: flight mark {} ({}), {} over the ground, {} blocks from its middle.",
                name(player), mark.m_123344_(), found != null
                        ? "a top of the hills towards the village" : "none loaded there - the valley's terrace",
                mark.m_123342_() - ClearanceGround.CENTRE.m_123342_(),
                Math.round(Math.sqrt(mark.m_123331_(ClearanceGround.CENTRE))));
    }

    /** Starts a step: gives its skills and speaks its opening line. */
    private static void enter(ServerPlayer player, Step step) {
        // Lesson beats are handled first. AUSBILDER is left out here because its exercise is the
        // talk itself, and instructor() grants kicontrol and passes it. Skills go through earn, so
        // re-entering a beat re-teaches nothing already held.
        FirstClearance.Lesson lesson = FirstClearance.of(step);
        if (lesson != null && step != Step.AUSBILDER) {
            if (step == Step.FREISETZEN) earn(player, "kicontrol", 1, "the first clearance begins");
            if (step == Step.LANDUNG) {
                earn(player, "fly", 1, "the flight lesson begins");
                chooseFlightMark(player);
            }
            // Every ordinal from TREFFER to UEBUNGSKAMPF inclusive (TREFFER, BLOCKEN, AUSWEICHEN,
            // DISTANZ, LANDUNG, UEBUNGSKAMPF) grants kisense 1.
            if (step.ordinal() >= Step.TREFFER.ordinal() && step.ordinal() <= Step.UEBUNGSKAMPF.ordinal()) {
                earn(player, "kisense", 1, "the lock-on lessons begin");
            }
            // A partner lesson outside a spar waits for the instructor's offer instead of its line.
            boolean waitsForPartner = FirstClearance.needsPartner(lesson) && !DojoSpar.inSpar(player);
            if (!waitsForPartner) show(player, FirstClearance.line(lesson));
            // Inside a running spar the partner switches to the new lesson's phase; a lesson
            // without a phase ends the spar instead. Outside a spar, a partner lesson only
            // announces the offer.
            if (DojoSpar.inSpar(player)) {
                if (lesson.phase() != null) DojoSpar.setPhase(player, lesson.phase());
                else DojoSpar.end(player.m_20194_(), player.m_20148_(), "the partner's lessons are done");
            } else if (FirstClearance.needsPartner(lesson)) say(player, "lesson.partner_offer");
            return;
        }
        switch (step) {
            case SCHWIERIGKEIT -> {
                // A difficulty chosen earlier skips the screen: advance moves the record on to
                // BARDOCK inside this same call, so enter can recurse one level.
                if (difficultyChosen(player)) {
                    advance(player, Step.SCHWIERIGKEIT, "DragonMineZ' difficulty was chosen before");
                } else {
                    show(player, Component.m_237110_(
                            "prologue.dmzsparking.vegeta.difficulty",
                            Component.m_237117_("key.dmzsparking.hub")));
                    SparkingNetwork.sendOpenDifficulty(player);
                }
            }
            case BARDOCK -> say(player, "bardock.go");
            case AUDIENZ -> say(player, "audience.go");
            case ABREISE -> say(player, "departure.go");
            default -> {}
        }
    }

    /** A line of this prologue by its key suffix. */
    static void say(ServerPlayer player, String line) {
        // Every prologue line key shares the prologue.dmzsparking.vegeta. prefix; langCheck builds
        // the same keys from LINES.
        show(player, Component.m_237115_("prologue.dmzsparking.vegeta." + line));
    }

    static void show(ServerPlayer player, Component line) {
        Present.line(player, null, line);
    }

    /** A figure's one-line answer as a dialog without choices. */
    static void answer(ServerPlayer player, Entity figure, Component line) {
        // Empty title, the single line as its only page, no choices and no callback.
        Present.dialog(player, figure, Component.m_237119_(), List.of(line), List.of(), null);
    }

    /** Gives a skill up to the level, unless the player already has it. */
    static void teach(ServerPlayer player, String skill, int level, String why) {
        // Nothing happens when the stats capability is absent or the player already has the skill
        // at this level or higher. A skill that is granted is synced to the player and everyone
        // tracking them.
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (s == null || s.getSkills().getSkillLevel(skill) >= level) return;
        new SkillReward(skill, level).giveReward(player);
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        DMZSparking.LOGGER.info("[Prologue] {} learned {} {} on Vegeta ({}).",
                name(player), skill, level, why);
    }

    /** Records a skill as given by the prologue and teaches it. */
    static void earn(ServerPlayer player, String skill, int level, String why) {
        // The EARNED list is read as NBT string tags (type 8); entries are exact strings such as
        // fly:1, so the same skill at a higher level becomes a second entry. teach runs even when
        // the entry already existed, and it skips an already known skill itself.
        CompoundTag r = PrologueState.record(player);
        if (r == null) return;
        var list = r.m_128437_(EARNED, 8);
        String entry = skill + ":" + level;
        if (list.stream().noneMatch(e -> e.m_7916_().equals(entry))) {
            list.add(StringTag.m_129297_(entry));
            r.m_128365_(EARNED, list);
        }
        teach(player, skill, level, why);
    }

    /** Gives again every skill the prologue recorded as given; unreadable entries are left alone. */
    static void ensureEarned(ServerPlayer player) {
        // Example: kicontrol:1 splits into two parts and re-teaches kicontrol at level 1. An entry
        // without exactly one colon is skipped silently, and a non-numeric level is only logged.
        CompoundTag r = PrologueState.record(player);
        if (r == null) return;
        for (Tag t : r.m_128437_(EARNED, 8)) {
            String[] p = t.m_7916_().split(":");
            if (p.length != 2) continue;
            try {
                teach(player, p[0], Integer.parseInt(p[1]), "earned before - given again on re-entry");
            } catch (NumberFormatException broken) {
                DMZSparking.LOGGER.warn("[Prologue] {}: unreadable earned skill '{}' - left alone.",
                        name(player), t.m_7916_());
            }
        }
    }

    /** Did the player already do this step's exercise? */
    static boolean lessonDone(CompoundTag record, Step step) {
        // LESSON_DONE holds the id of the beat whose exercise was done. An absent key reads as an
        // empty string, so the answer is false until it is written.
        return record != null && step.id().equals(record.m_128461_(LESSON_DONE));
    }

    static boolean difficultyChosen(ServerPlayer player) {
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return s != null && s.getPlayerQuestData().isDifficultyChosen();
    }

    static boolean questDone(ServerPlayer player, String quest) {
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return s != null && s.getPlayerQuestData().isQuestCompleted(quest);
    }

    /**
     * Running means accepted and not yet completed; a quest never accepted gives false.
     */
    static boolean questRuns(ServerPlayer player, String quest) {
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return s != null && s.getPlayerQuestData().isQuestAccepted(quest)
                && !s.getPlayerQuestData().isQuestCompleted(quest);
    }

    /**
     * Asks DragonMineZ to call the quest again and only logs its answer; nothing is shown to the
     * player.
     */
    static void resummon(ServerPlayer player, String quest, String why) {
        Component answer = QuestService.resummonQuest(player, quest);
        DMZSparking.LOGGER.info("[Prologue] {}: {} called again ({}) - DragonMineZ: {}",
                name(player), quest, why, answer == null ? "-" : answer.getString());
    }

    /** Starts a story fight unless it already runs or was won. */
    static void startFight(ServerPlayer player, String quest, String why) {
        // Both checks before the start keep a running or won fight from being restarted. After the
        // start, questRuns is asked again: if the quest still does not run and DragonMineZ
        // answered something, that answer is shown as the refusal.
        if (questDone(player, quest) || questRuns(player, quest)) return;
        Component answer = QuestService.startQuest(player, quest);
        DMZSparking.LOGGER.info("[Prologue] {}: {} started ({}) - DragonMineZ: {}",
                name(player), quest, why, answer == null ? "-" : answer.getString());
        // Only a refused start shows DragonMineZ' answer.
        if (!questRuns(player, quest) && answer != null) show(player, answer);
    }

    /** Feet and head free, no fluid, solid ground that does not hurt. */
    static boolean standable(boolean feetFree, boolean headFree, boolean fluid, boolean groundSolid,
                             boolean groundHarms) {
        // Pure rule behind standableAt, kept free of the world so check() can test each of the
        // five conditions in isolation.
        return feetFree && headFree && !fluid && groundSolid && !groundHarms;
    }

    /** Nothing to collide with and no fluid at this block. */
    private static boolean free(ServerLevel level, BlockPos pos) {
        // Free means an empty collision shape and an empty fluid state at the block.
        BlockState state = level.m_8055_(pos);
        return state.m_60812_(level, pos).m_83281_() && state.m_60819_().m_76178_();
    }

    private static boolean standableAt(ServerLevel level, BlockPos feet) {
        // The ground counts only with a sturdy upward face and when it is none of the five block
        // types listed, which count as ground that harms.
        BlockState below = level.m_8055_(feet.m_7495_());
        boolean harms = below.m_60713_(Blocks.f_50450_)
                || below.m_60713_(Blocks.f_49991_)
                || below.m_60713_(Blocks.f_50683_)
                || below.m_60713_(Blocks.f_50128_)
                || below.m_60713_(Blocks.f_50083_);
        return standable(free(level, feet), free(level, feet.m_7494_()),
                !level.m_6425_(feet).m_76178_(), below.m_60783_(level, feet.m_7495_(), Direction.UP),
                harms);
    }

    /**
     * The nearest standable spot around the marker, searching square rings outward up to six
     * columns and four blocks up or down, or {@code null} if there is none.
     */
    static BlockPos safeSpot(ServerLevel level, BlockPos marker, String what) {
        // The marker's own chunk is loaded if it is not loaded yet; other chunks the rings reach
        // are skipped when unloaded. Ring r visits only columns on the square's border (Chebyshev
        // distance r), and each column tries heights 0, +1, -1 … ±4, so the first hit is the
        // nearest ring and the closest height, not the nearest point by straight-line distance.
        // Ring 1 checks 8 columns of 9 heights each.
        if (level.m_7726_().m_7131_(marker.m_123341_() >> 4, marker.m_123343_() >> 4) == null)
            level.m_6325_(marker.m_123341_() >> 4, marker.m_123343_() >> 4);
        for (int ring = 0; ring <= 6; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3, 4, -4}) {
                        BlockPos feet = marker.m_7918_(dx, dy, dz);
                        if (level.m_7726_().m_7131_(feet.m_123341_() >> 4, feet.m_123343_() >> 4) == null) continue;
                        if (standableAt(level, feet)) {
                            DMZSparking.LOGGER.info("[Prologue] spot for {}: marker {} | below={} feet={} head={} | target Y {} | ring {} | rule -> standable",
                                    what, marker.m_123344_(),
                                    blockName(level, feet.m_7495_()), blockName(level, feet), blockName(level, feet.m_7494_()),
                                    feet.m_123342_(), ring);
                            return feet;
                        }
                    }
                }
            }
        }
        DMZSparking.LOGGER.warn("[Prologue] spot for {}: marker {} | below={} feet={} head={} | rule -> nothing standable within 6 columns",
                what, marker.m_123344_(),
                blockName(level, marker.m_7495_()), blockName(level, marker), blockName(level, marker.m_7494_()));
        return null;
    }

    /**
     * Only the registry path of the block's id, for the log lines.
     */
    private static String blockName(ServerLevel level, BlockPos pos) {
        return ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()).m_135815_();
    }

    /**
     * Every step uses its fixed anchor; the player is not consulted.
     */
    static BlockPos anchorOf(ServerPlayer player, Step step) {
        return step.anchor().pos;
    }

    /**
     * Takes the player to the step's anchor on Vegeta once Vegeta is ready; until then the
     * preparation is requested and shown. Returns whether the player now stands on Vegeta.
     */
    static boolean bringBack(ServerPlayer player, Step step, String why) {
        // Until Vegeta reports ready, each call requests preparation and shows the percentage bar
        // (for example 40 shows as a bar at 0.4) and returns false, so the caller tries again on a
        // later tick. A missing Vegeta level or no standable spot also gives false.
        MinecraftServer server = player.m_20194_();
        ServerLevel vegeta = server == null ? null : server.m_129880_(VegetaWorldgen.VEGETA);
        if (vegeta == null) return false;
        VegetaReadiness.Readiness readiness = VegetaArrival.readiness(server);
        if (!readiness.ready()) {
            VegetaArrival.request(server, "a Saiyan prologue waits for Vegeta (" + name(player) + ")");
            StatusBoard.show(player, StatusBoard.percent(
                    StatusBoard.title("preparing"),
                    Component.m_237110_("prologue.dmzsparking.vegeta.bar.preparing", readiness.percent()),
                    readiness.percent() / 100f));
            return false;
        }
        BlockPos spot = safeSpot(vegeta, anchorOf(player, step), step.id());
        if (spot == null) return false;
        // The player lands on the spot's block centre, keeping their yaw with pitch levelled;
        // clearing fall distance and motion keeps momentum from before the move from carrying into
        // the arrival.
        player.m_8999_(vegeta, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                player.m_146908_(), 0f);
        player.f_19789_ = 0f;
        player.m_20256_(Vec3.f_82478_);
        DMZSparking.LOGGER.info("[Prologue] {}: taken to Vegeta at {} for {} ({}).",
                name(player), spot.m_123344_(), step.id(), why);
        return onVegeta(player);
    }

    /** A retired step is read as its successor. */
    static Step migrated(Step step) {
        return step == null ? null : step.successor();
    }

    /**
     * Carries a record on a retired step to its successor, and resets the old prologue fight
     * quests that still run.
     */
    static Step retireOldFights(ServerPlayer player, Step step) {
        // Called every ten ticks and at login. A record on a retired beat is rewritten to its
        // successor with the exercise flag cleared; a move to ABREISE only repeats the departure
        // line, while a move to a lesson announces the move and enters it. The running spar and
        // outpost quests are reset on every call, not only when a migration happened.
        CompoundTag r = PrologueState.record(player);
        Step now = migrated(step);
        if (r != null && now != step) {
            PrologueState.setStep(r, now.id());
            r.m_128473_(LESSON_DONE);
            DMZSparking.LOGGER.info("[Prologue] {}: a record on the retired step {} goes on at {}.",
                    name(player), step.id(), now.id());
            if (now == Step.ABREISE) say(player, "departure.go");
            else {
                say(player, "lesson.moved");
                enter(player, now);
            }
        }
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (s != null) {
            for (String quest : new String[] {QUEST_SPAR, QUEST_OUTPOST}) {
                if (questRuns(player, quest)) {
                    s.getPlayerQuestData().resetQuest(quest);
                    NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
                    DMZSparking.LOGGER.info("[Prologue] {}: DragonMineZ' {} from before p-prolog3 was still running - reset, never called again.",
                            name(player), quest);
                }
            }
        }
        return now;
    }

    /** A held prologue quest is a leftover, except the escape pod's hunt while it runs for him. */
    static boolean leftover(String quest, boolean held, boolean huntRunsForHim) {
        // Example: spar held gives true; escape_pod_hunt held while the hunt runs for the player
        // gives false but without the hunt gives true; a quest that is not held, or one outside
        // QUESTS such as saiyan_saga:1, gives false.
        return held && QUESTS.contains(quest)
                && (!"escape_pod_hunt".equals(quest) || !huntRunsForHim);
    }

    /** Resets prologue quests a player holds outside the part that plays them. */
    @SubscribeEvent
    public static void onLeftoverTick(TickEvent.PlayerTickEvent e) {
        // Runs every 100 ticks and waits while storage is still loading, so quest data that is not
        // loaded yet is never read as empty and reset.
        if (e.phase != TickEvent.Phase.END
                || !(e.player instanceof ServerPlayer player)
                || player.f_19797_ % 100 != 0) return;
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (s == null || s.getPlayerQuestData() == null || StorageManager.isLoadPending(player)) return;
        boolean hunt = EscapePod.step(player) == EscapePod.Step.JAGD;
        for (String quest : QUESTS) {
            boolean held = s.getPlayerQuestData().isQuestAccepted(quest)
                    && !s.getPlayerQuestData().isQuestCompleted(quest);
            if (!leftover(quest, held, hunt)) continue;
            s.getPlayerQuestData().resetQuest(quest);
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            DMZSparking.LOGGER.info("[Prologue] {}: held {} without playing that part of the Saiyan prologue - reset (a party share, a skip or an earlier build).",
                    name(player), quest);
        }
    }

    /** Is the player within reach of the column's middle, horizontally? */
    static boolean nearColumn(ServerPlayer player, BlockPos at, double reach) {
        // Distance is measured to the column's block centre on the horizontal plane only, so
        // height is ignored; squared values spare the square root.
        double dx = player.m_20185_() - (at.m_123341_() + 0.5);
        double dz = player.m_20189_() - (at.m_123343_() + 0.5);
        return dx * dx + dz * dz <= reach * reach;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        // Every ten ticks. The order below matters: the migration comes first, a pending impact
        // stops everything, and the voyage, the planet's fate and pending landings all take
        // precedence over bringing the player to Vegeta and running the beat.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer player)
                || player.f_19797_ % 10 != 0) return;
        Step step = step(player);
        if (step == null || shut(player, "the Saiyan prologue's tick")) return;
        // Migration first, so a record on a retired beat is never walked as that beat.
        step = retireOldFights(player, step);
        CompoundTag record = PrologueState.record(player);
        // While the seated pod settles, the beat logic must not run; finishImpact removes this
        // key.
        if (record != null && record.m_128441_(IMPACT)) return;
        if (voyage(player, step, record)) return;
        PlanetAction action = planetAction(planet(player.m_20194_()), step);
        if (action == PlanetAction.ESCAPE_POD) {
            EscapePod.begin(player, "Vegeta is destroyed before he was set down there");
            return;
        }
        // During a retry wait, or after more than LANDING_RETRIES failures, the tick returns
        // without evacuating again; a failed begin clears EVACUATE, so this branch fires again
        // once the wait is over.
        if (action == PlanetAction.EVACUATE && !record.m_128471_(EVACUATE)) {
            if (RETRY_AT.containsKey(player.m_20148_())
                    || LANDING_TRIES.getOrDefault(player.m_20148_(), 0) > LANDING_RETRIES) return;
            evacuate(player, "Vegeta is destroyed");
            return;
        }
        // A started evacuation or a marked landing holds the story; it is proven again only while
        // no EarthLanding is in progress.
        if (record.m_128471_(EVACUATE) || record.m_128441_(LANDING)) {
            if (!EarthLanding.runs(player)) resumeLanding(player, record, "the pod's landing taken up again");
            return;
        }
        // Away from Vegeta the lesson state is cleared. A move back is tried only every 40 ticks
        // and not while the player is dead; at ERWACHEN a successful move runs the set-down at
        // once.
        if (!onVegeta(player)) {
            FirstClearance.clear(player);
            if (player.f_19797_ % 40 == 0 && !IslandGuard.dmzDead(player)
                    && bringBack(player, step, (step == Step.ERWACHEN
                            ? "a new Saiyan's prologue begins"
                            : "the prologue resumes at " + step.id()))
                    && step == Step.ERWACHEN) onSetDown(player);
            return;
        }

        if (step == Step.ERWACHEN) {
            onSetDown(player);
            return;
        }

        // figures() acts on the whole level, so every player on Vegeta triggers it every 20 ticks.
        if (player.f_19797_ % 20 == 0) figures(player.m_284548_());
        FirstClearance.Lesson lesson = FirstClearance.of(step);
        if (lesson != null) {
            FirstClearance.tick(player, step);
            // Only partner lessons can carry a spar offer, so only they check whether it has
            // lapsed.
            if (FirstClearance.needsPartner(lesson)) sparOfferLapse(player);
        } else {
            FirstClearance.clear(player);
        }
        switch (step) {
            case SCHWIERIGKEIT -> { if (difficultyChosen(player)) advance(player, Step.SCHWIERIGKEIT, "chose DragonMineZ' difficulty"); }
            case BARDOCK -> meetBardock(player);
            case AUDIENZ -> meetKing(player);
            default -> {}
        }
        if (player.f_19797_ % 40 == 0) SaiyanGuide.refresh(player);
    }

    /** The first beat once the player stands on Vegeta. */
    static void onSetDown(ServerPlayer player) {
        // Only at ERWACHEN: the variant becomes NATIVE, gravity is acclimated, Vegeta is unlocked
        // once, the arrival scene and wake line play, and advance moves on to AUSBILDER, whose
        // entry speaks nothing.
        if (step(player) != Step.ERWACHEN || shut(player, "the set-down on Vegeta")) return;
        ensureEarned(player);
        CompoundTag r = PrologueState.record(player);
        if (PrologueState.variant(r) != PrologueState.Variant.NATIVE)
            PrologueState.setVariant(r, PrologueState.Variant.NATIVE);
        VegetaGravity.acclimate(player, true, "prologue");
        unlock(player, "raised on Vegeta");
        FirstScenes.play(player, "vegeta_arrival");
        say(player, "wake");
        advance(player, Step.ERWACHEN, "set down on Vegeta");
    }

    /** Talking to Bardock at the Bardock step. */
    @SubscribeEvent
    public static void onBardock(PlayerInteractEvent.EntityInteract e) {
        // Only a resident whose look's figure is bardock, and only while the player stands at
        // BARDOCK; any other click passes through untouched.
        if (!(e.getEntity() instanceof ServerPlayer player)
                || !(e.getTarget() instanceof SaiyanResident body)
                || body.look() == null || !"bardock".equals(body.look().figure())
                || step(player) != Step.BARDOCK) return;
        // Both hands are cancelled and consumed, so the off-hand event cannot trigger anything
        // else, but only the main hand goes on to talk.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.CONSUME);
        if (e.getHand() != InteractionHand.MAIN_HAND || shut(player, "a word to Bardock")) return;
        long now = player.m_284548_().m_46467_();
        Long last = LAST_CLICK.put(player.m_20148_(), now);
        // Example: a click at tick 1000 after one at tick 995 is ignored (5 ≤ 10), while one at
        // tick 1011 goes through.
        if (last != null && now - last <= CLICK_REPEAT) return;

        // Bardock stands still while he talks.
        String id = CompanionPeople.idOf(body);
        // Bardock is held in conversation for 400 ticks; the dialog callback releases him with 0.
        if (id != null) Residents.talk(player.m_284548_(), id, player.m_20148_(), now + 400L);
        body.m_21563_().m_24960_(player, 30f, 30f);
        Present.dialog(player, body, Component.m_237119_(),
                List.of(Component.m_237115_("prologue.dmzsparking.vegeta.bardock.meet")),
                List.of(), (who, idx) -> {
                    if (id != null) Residents.talk(who.m_284548_(), id, who.m_20148_(), 0L);
                    // The answer can arrive after the step has already changed, so it is checked
                    // again before the relation and the advance.
                    if (step(who) == Step.BARDOCK) {
                        PrologueState.relate(PrologueState.record(who), "bardock", 5);
                        advance(who, Step.BARDOCK, "met Bardock");
                    }
                });
    }

    /** If Bardock stays missing near his village, the step goes on without him. */
    private static void meetBardock(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        SaiyanResident bardock = null;
        // Searches a box 40 blocks around the player for a resident-tagged body with the bardock
        // look.
        for (SaiyanResident r : level.m_45976_(SaiyanResident.class, player.m_20191_().m_82400_(40.0))) {
            if (r.m_19880_().contains("dmzsparking.resident") && r.look() != null
                    && "bardock".equals(r.look().figure())) { bardock = r; break; }
        }
        if (bardock != null) {
            ABSENT.remove(player.m_20148_());
            return;
        }
        // Absence is counted only near the village anchor. Example: standing there with no Bardock
        // found adds 10 per call and moves on at the twentieth call, 200 ticks later; stepping
        // away keeps the count, and seeing Bardock resets it.
        if (bardock == null && nearColumn(player, Anchor.VILLAGE.pos, PLACE_REACH)
                && ABSENT.merge(player.m_20148_(), 10, Integer::sum) >= ABSENT_TICKS) {
            say(player, "bardock.away");
            advance(player, Step.BARDOCK, "Bardock is not in his village");
        }
    }

    /** Standing before King Vegeta ends the audience; an empty throne hands the order over. */
    private static void meetKing(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Entity king = null;
        // The king is recognised by the dmzsparking_figur value koenig_vegeta in persistent data,
        // not by his entity type alone.
        for (Entity e : level.m_45976_(VegetaFigure.class, player.m_20191_().m_82400_(40.0))) {
            if ("koenig_vegeta".equals(e.getPersistentData().m_128461_("dmzsparking_figur")))
            { king = e; break; }
        }
        // A squared distance of 64 means within eight blocks; a king standing further away neither
        // ends the audience nor counts as absent.
        if (king != null && player.m_20280_(king) <= 64.0) {
            say(player, "audience.king");
            PrologueState.relate(PrologueState.record(player), "king_vegeta", 5);
            advance(player, Step.AUDIENZ, "stood before King Vegeta");
            return;
        }
        if (king == null && nearColumn(player, Anchor.THRONE.pos, PLACE_REACH)
                && ABSENT.merge(player.m_20148_(), 10, Integer::sum) >= ABSENT_TICKS) {
            say(player, "audience.empty");
            advance(player, Step.AUDIENZ, "the throne is empty - the order is handed over");
        }
    }

    /** Keeps the instructor and the officer at their places and takes away figures of older builds. */
    private static void figures(ServerLevel level) {
        // Nothing is placed while Vegeta does not yet allow residents. The ground is prepared
        // before the figures are ensured, and then each is set back if it has drifted.
        if (!VegetaArrival.residentsMay(level)) return;
        ClearanceGround.prepare(level);
        backHome(StandingFigure.ensure(level, INSTRUCTOR_AT, INSTRUCTOR_YAW,
                FIGURE_TAG, INSTRUCTOR, INSTRUCTOR_LOOK), INSTRUCTOR_AT, INSTRUCTOR_YAW);
        SaiyanResident officer = backHome(StandingFigure.ensure(level, OFFICER_AT, PARAGUS_YAW,
                FIGURE_TAG, OFFICER, OFFICER_LOOK), OFFICER_AT, PARAGUS_YAW);
        // The officer's name is rewritten only when it is missing, is not translatable, or has a
        // different key, so an unchanged name is not set again every 20 ticks.
        if (officer != null && (officer.m_7770_() == null
                || !(officer.m_7770_().m_214077_() instanceof TranslatableContents t)
                || !"prologue.dmzsparking.vegeta.officer.name".equals(t.m_237508_())))
            officer.m_6593_(Component.m_237115_("prologue.dmzsparking.vegeta.officer.name"));
        // The role decides what is taken away: at the officer's place only a figure with the
        // paragus role is found, so the officer standing there stays.
        retireFigure(level, OLD_INSTRUCTOR_AT, INSTRUCTOR);
        retireFigure(level, PARAGUS_AT, PARAGUS);
    }

    /** Sets a figure that drifted from its place back onto it. */
    static SaiyanResident backHome(SaiyanResident r, Vec3 church, float mainland) {
        // church is the place and mainland the yaw. The figure is moved and turned, both its head
        // and body face the same yaw, and its motion is zeroed, so it does not walk straight off
        // again.
        if (r != null && displaced(r.m_20182_(), church)) {
            Vec3 was = r.m_20182_();
            r.m_7678_(church.f_82479_, church.f_82480_, church.f_82481_, mainland, 0f);
            r.m_5616_(mainland);
            r.m_5618_(mainland);
            r.m_20256_(Vec3.f_82478_);
            ServerLevel level = (ServerLevel) r.m_9236_();
            BlockPos feet = BlockPos.m_274446_(church);
            DMZSparking.LOGGER.info("[Prologue] figure {} set back from {} to {} | below {}, feet {}, head {} | rule displaced (> {} blocks) -> {} blocks",
                    r.getPersistentData().m_128461_("dmzsparking_standing"),
                    BlockPos.m_274446_(was).m_123344_(), feet.m_123344_(),
                    level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(),
                    level.m_8055_(feet.m_7494_()).m_60734_(), HOME_SLACK,
                    Math.round(Math.sqrt(was.m_82557_(church))));
        }
        return r;
    }

    /**
     * Squared compare against 1.5² = 2.25: an offset of (1, 0, 1) gives 2 and stays, while (1.2,
     * 0, 1.2) gives 2.88 and is set back, which guideCheck tests.
     */
    static boolean displaced(Vec3 where, Vec3 church) {
        return where.m_82557_(church) > HOME_SLACK * HOME_SLACK;
    }

    /** Takes away a prologue figure found at an old place; the instructor only when far from her new one. */
    private static void retireFigure(ServerLevel level, Vec3 place, String role) {
        SaiyanResident old = StandingFigure.find(level, place, FIGURE_TAG, role);
        // An instructor found at the other place is taken away only when she is more than 64
        // blocks from INSTRUCTOR_AT (squared 4096); any other role found there is always removed.
        if (old != null && (!INSTRUCTOR.equals(role) || old.m_20182_().m_82557_(INSTRUCTOR_AT) > 64.0 * 64.0)) {
            old.m_146870_();
            DMZSparking.LOGGER.info("[Prologue] the prologue's {} from before p-prolog4 at {} taken away.",
                    role, old.m_20183_().m_123344_());
        }
    }

    /** Talking to the prologue's figures. */
    @SubscribeEvent
    public static void onFigure(PlayerInteractEvent.EntityInteract e) {
        // Only figures carrying the prologue tag; the event is always cancelled for them.
        if (e.getEntity() instanceof ServerPlayer player
                && e.getTarget() instanceof SaiyanResident figure
                && figure.m_19880_().contains(FIGURE_TAG)) {
            e.setCanceled(true);
            // In a spar the click goes through as a hit.
            e.setCancellationResult(DojoSpar.inSpar(player)
                    ? InteractionResult.PASS : InteractionResult.CONSUME);
            // Only the main hand, and only within eight blocks (squared 64), goes on.
            if (e.getHand() != InteractionHand.MAIN_HAND || player.m_20280_(figure) > 64.0) return;
            long now = player.m_284548_().m_46467_();
            Long last = LAST_CLICK.put(player.m_20148_(), now);
            if (last != null && now - last <= CLICK_REPEAT) return;
            String who = figure.getPersistentData().m_128461_("dmzsparking_standing");
            // The debounce above runs before this return, so clicks landing as hits during a spar
            // still refresh the click window.
            if (DojoSpar.inSpar(player)) return;
            Step step = step(player);
            // Without a running prologue, or with the gate shut, the figure gives its idle line;
            // the paragus role uses the offizier idle key.
            if (step == null || shut(player, "a word to " + who)) {
                show(player, Component.m_237115_(
                        "prologue.dmzsparking.vegeta." + ("paragus".equals(who) ? "offizier" : who) + ".idle"));
                return;
            }
            if (INSTRUCTOR.equals(who)) instructor(player, step, figure);
            else if (OFFICER.equals(who) || PARAGUS.equals(who)) officer(player, step, figure);
        }
    }

    /** What the instructor says, by the step the player stands at. */
    private static void instructor(ServerPlayer player, Step step, SaiyanResident figure) {
        // SCHWIERIGKEIT reopens the difficulty screen. AUSBILDER's exercise is the talk itself,
        // which grants kicontrol and passes the beat. FORTSCHRITT passes on the talk as well.
        // Other lesson beats repeat their line or lead to the spar, and non-lesson beats get the
        // later line.
        FirstClearance.Lesson lesson = FirstClearance.of(step);
        switch (step) {
            case SCHWIERIGKEIT -> SparkingNetwork.sendOpenDifficulty(player);
            case AUSBILDER -> {
                answer(player, figure, Component.m_237115_("prologue.dmzsparking.vegeta.instructor.intro"));
                earn(player, "kicontrol", 1, "the instructor's first word");
                FirstClearance.pass(player, Step.AUSBILDER, lesson, "talked to the instructor");
            }
            case FORTSCHRITT -> FirstClearance.pass(player, Step.FORTSCHRITT, lesson, "heard where the training points go");
            default -> {
                if (lesson == null) { answer(player, figure, Component.m_237115_("prologue.dmzsparking.vegeta.instructor.later")); break; }
                if (FirstClearance.needsPartner(lesson)) { sparTalk(player, lesson, figure); break; }
                answer(player, figure, FirstClearance.line(lesson));
            }
        }
    }

    /** The instructor's spar offer for a partner lesson. */
    private static void sparTalk(ServerPlayer player, FirstClearance.Lesson lesson, SaiyanResident instructor) {
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // An offer still stands when its lapse tick is at or after now; a player without an entry
        // compares Long.MIN_VALUE and has none.
        boolean stands = SPAR_OFFERS.getOrDefault(player.m_20148_(), Long.MIN_VALUE) >= now;
        double distance = player.m_20270_(instructor);
        DMZSparking.LOGGER.info("[Prologue] instructor interaction {}: player={}, instructor={}, anchor={}, below={}, feet={}, head={}, onGround={}, distanceToFigure={}, distanceToAnchor={}, rule=figureWithinSparReach",
                name(player), player.m_20182_(), instructor.m_20182_(), INSTRUCTOR_AT,
                level.m_8055_(instructor.m_20183_().m_7495_()).m_60734_(),
                level.m_8055_(instructor.m_20183_()).m_60734_(),
                level.m_8055_(instructor.m_20183_().m_7494_()).m_60734_(),
                player.m_20096_(), distance, Math.sqrt(player.m_20238_(INSTRUCTOR_AT)));
        // FrostSpar decides from being in a spar, a standing offer and the distance; check() pins
        // the cases: no offer gives OFFER, a standing offer gives BEGIN, in a spar gives BUSY.
        switch (FrostSpar.answer(DojoSpar.inSpar(player), stands, distance, false)) {
            case BUSY -> say(player, "notyet.sparring");
            case FAR, BREATH -> say(player, "spar.far");
            case OFFER -> {
                SaiyanResident trainee = trainee(level);
                var partner = trainee != null && trainee.m_7770_() != null
                        ? trainee.m_7770_() : Component.m_237115_("prologue.dmzsparking.vegeta.spar.partner");
                // The beat at the time of the offer; the callback ignores a Begin answered after
                // the step has moved on.
                Step asked = step(player);
                Present.dialog(player, instructor,
                        Component.m_237115_("figure.dmzsparking.ausbilder"),
                        List.of(Component.m_237110_("prologue.dmzsparking.vegeta.spar.offer.title", partner)
                                .m_130946_(" ").m_7220_(Component.m_237115_(
                                        "prologue.dmzsparking.vegeta.spar.offer.strength"))
                                .m_130946_(" ").m_7220_(Component.m_237110_(
                                        "prologue.dmzsparking.vegeta.spar.offer.lessons",
                                        Component.m_237115_(lesson.title())))),
                        List.of(Component.m_237115_("prologue.dmzsparking.vegeta.spar.choice.begin"),
                                Component.m_237115_("prologue.dmzsparking.vegeta.spar.choice.later")),
                        (who, choice) -> {
                            // Only Begin (choice 0) starts the spar, and only while the beat is
                            // unchanged, no spar runs, the gate is open, and the instructor is
                            // alive in the same level within 24 blocks.
                            if (choice != 0 || step(who) != asked || DojoSpar.inSpar(who)
                                    || shut(who, "the spar's offer") || !instructor.m_6084_()
                                    || instructor.m_9236_() != who.m_9236_()
                                    || who.m_20270_(instructor) > 24.0) return;
                            beginSpar(who, who.m_284548_(), lesson);
                        });
                DMZSparking.LOGGER.info("[Prologue] {}: the instructor offers the spar (Begin or Not now).", name(player));
            }
            // A second word while the offer stands starts the spar at once and consumes the offer.
            case BEGIN -> { SPAR_OFFERS.remove(player.m_20148_()); beginSpar(player, level, lesson); }
        }
    }

    /** The first trainee that can be found, unless Vegeta's spar ground is taken. */
    private static SaiyanResident trainee(ServerLevel level) {
        // Nothing is offered while Vegeta's spar ground is taken. Otherwise each id is asked of
        // Residents.hold with 0 in order, and the first body returned is used.
        if (DojoSpar.vegetaTaken()) return null;
        for (String id : TRAINEES) {
            SaiyanResident body = Residents.hold(level, id, 0L);
            if (body != null) return body;
        }
        return null;
    }

    /** Starts the spar for the lesson; a refusal releases the trainees and is shown. */
    private static void beginSpar(ServerPlayer player, ServerLevel level, FirstClearance.Lesson lesson) {
        if (DojoSpar.vegetaTaken()) {
            show(player, Component.m_237115_("prologue.dmzsparking.vegeta.spar.refused.taken"));
            return;
        }
        SaiyanResident trainee = trainee(level);
        // Both trainees are held for 100 ticks before the start, so they stay put while DojoSpar
        // sets up; a refusal releases them with 0.
        long until = level.m_46467_() + 100L;
        for (String id : TRAINEES) Residents.hold(level, id, until);
        var partner = trainee != null && trainee.m_7770_() != null
                ? trainee.m_7770_() : Component.m_237115_("prologue.dmzsparking.vegeta.spar.partner");
        String refused = DojoSpar.startOnVegeta(player, SPAR_AT,
                trainee != null ? trainee.look() : INSTRUCTOR_LOOK,
                partner, List.of(TRAINEES), lesson.phase());
        if (refused != null) {
            for (String id : TRAINEES) Residents.hold(level, id, 0L);
            // The refusal string is a key suffix, for example taken gives spar.refused.taken;
            // LINES lists busy, ground and taken.
            show(player, Component.m_237115_("prologue.dmzsparking.vegeta.spar.refused." + refused));
            DMZSparking.LOGGER.info("[Prologue] {}: the spar could not begin ({}).",
                    name(player), refused);
            return;
        }
        show(player, FirstClearance.line(lesson));
    }

    /** A spar offer lapses when its time is up or the player leaves the training ground. */
    private static void sparOfferLapse(ServerPlayer player) {
        Long until = SPAR_OFFERS.get(player.m_20148_());
        if (until == null) return;
        // The offer lapses once its tick has passed or the player is more than 24 blocks
        // horizontally from the training anchor.
        if (player.m_284548_().m_46467_() <= until && nearColumn(player, Anchor.TRAINING.pos, 24.0)) return;
        SPAR_OFFERS.remove(player.m_20148_());
        say(player, "spar.declined");
        DMZSparking.LOGGER.info("[Prologue] {}: the spar's offer lapsed.", name(player));
    }

    static void sparWon(ServerPlayer player) {
        DMZSparking.LOGGER.info("[Prologue] {}: a school bout ended on Vegeta - nothing to pass.", name(player));
    }

    /** A partner lesson's phase passed - only the matching lesson passes. */
    static void partnerLessonPassed(ServerPlayer player, DojoSpar.Phase phase) {
        Step step = step(player);
        FirstClearance.Lesson lesson = FirstClearance.of(step);
        // Only a pass whose phase matches the current beat's lesson counts; a phase reported for
        // another beat is ignored.
        if (lesson == null || lesson.phase() != phase || shut(player, "a partner lesson passed")) return;
        FirstClearance.pass(player, step, lesson, "the partner lesson " + phase + " passed");
    }

    /** The free spar's time ran out; what was not reached counts as missed. */
    static void freeSparRanOut(ServerPlayer player, int hits, int blocks, int evades) {
        // Only at UEBUNGSKAMPF: the partner yields and the reached hits, blocks and evades go to
        // FirstClearance to judge what was missed.
        if (step(player) != Step.UEBUNGSKAMPF || shut(player, "the free spar ran out")) return;
        say(player, "spar.yields");
        FirstClearance.missed(player, hits, blocks, evades);
    }

    static void partnerProgress(ServerPlayer player, DojoSpar.Phase phase, int done) {
        Step step = step(player);
        FirstClearance.Lesson lesson = FirstClearance.of(step);
        // Progress counts only toward the current lesson with the same phase.
        if (lesson != null && lesson.phase() == phase) FirstClearance.partnerProgress(player, step, done);
    }

    static void sparLost(ServerPlayer player) {
        DMZSparking.LOGGER.info("[Prologue] {}: lost the spar - offered again.", name(player));
    }

    static void sparOff(ServerPlayer player) {
        DMZSparking.LOGGER.info("[Prologue] {}: the spar was broken off - offered again.", name(player));
    }

    /** The officer: an idle line, or at the departure the question whether to launch. */
    private static void officer(ServerPlayer player, Step step, SaiyanResident figure) {
        Component name = Component.m_237115_("prologue.dmzsparking.vegeta.officer.name");
        // Away from ABREISE the officer only has an idle line under his translated name.
        if (step != Step.ABREISE) {
            Present.line(player, figure, name,
                    Component.m_237115_("prologue.dmzsparking.vegeta.officer.idle_line"));
            return;
        }
        Present.dialog(player, figure, name,
                List.of(Component.m_237115_("prologue.dmzsparking.vegeta.officer.ask_dialog")),
                List.of(Component.m_237115_("prologue.dmzsparking.vegeta.officer.choice.launch"),
                        Component.m_237115_("prologue.dmzsparking.vegeta.officer.choice.wait")),
                (who, choice) -> {
                    // Launch (choice 0) counts only while still at ABREISE with the gate open and
                    // the officer alive within eight blocks (squared 64).
                    if (choice != 0 || step(who) != Step.ABREISE || shut(who, "the officer's launch")
                            || !figure.m_6084_() || who.m_20280_(figure) > 64.0) return;
                    launchNow(who);
                });
    }

    /** Launches the scout pod; without a pod journey the player is landed on Earth directly. */
    private static void launchNow(ServerPlayer player) {
        // The question flag is cleared first. If launch cannot start a pod journey, the player
        // goes down by a direct EarthLanding instead, and a refused landing is reported.
        CompoundTag r = PrologueState.record(player);
        r.m_128473_(LAUNCH_ASKED);
        Present.line(player, Component.m_237115_("prologue.dmzsparking.vegeta.officer.name"),
                Component.m_237115_("prologue.dmzsparking.vegeta.officer.launch_line"));
        FirstScenes.play(player, "vegeta_departure");
        if (launch(player, r)) return;
        if (!EarthLanding.begin(player, EarthLanding.Purpose.POD, "the scout pod's launch (no pod journey)"))
            say(player, "landing.failed");
    }

    /**
     * Seats the player in a pod at the pod field - a free one found there, or a new one - and
     * starts its journey to Earth. A refused journey is undone and answers {@code false}.
     */
    private static boolean launch(ServerPlayer player, CompoundTag record) {
        // A pod already at the field is reused only when it is alive, passes the two further
        // entity checks in the filter and is not a wreck; the first match found is taken.
        MinecraftServer server = player.m_20194_();
        ServerLevel level = player.m_284548_();
        if (server == null) return false;
        Vec3 field = Vec3.m_82539_(Anchor.POD_FIELD.pos);
        SpacePodEntity pod = null;
        for (SpacePodEntity p : level.m_6443_(SpacePodEntity.class, new AABB(field, field).m_82400_(POD_REACH),
                pod0 -> pod0.m_6084_() && !pod0.m_20160_() && !pod0.m_20145_() && !Wreck.is(pod0)))
        { pod = p; break; }
        boolean fresh = pod == null;
        if (fresh) {
            // No usable pod: a new one is placed on a standable spot near the officer's place,
            // three blocks off; no spot or a refused spawn ends the attempt with false before any
            // flag is written.
            BlockPos at = safeSpot(level, BlockPos.m_274446_(PARAGUS_AT).m_122030_(3), "the scout pod");
            if (at == null) return false;
            pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), level);
            pod.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 90f, 0f);
            if (!level.m_7967_(pod)) return false;
        }
        // ScoutPod.course answers EARTH only while VOYAGE is set, so the flag is written before
        // the player is seated and PodTakeover.launch runs.
        record.m_128379_(VOYAGE, true);
        player.m_7998_(pod, true);
        PodTakeover.launch(player, StarSystem.Body.EARTH.name());
        // The launch counts only when Journeys now holds an entry for the player.
        if (onJourney(player)) {
            DMZSparking.LOGGER.info("[Prologue] {}: the officer hands over the scout pod at {} ({}) - on the way to Earth.",
                    name(player), pod.m_20183_().m_123344_(), fresh ? "a new one" : "the one left at the field");
            return true;
        }
        // Undone in reverse: the flag is dropped, the player is dismounted, and only a pod created
        // for this launch is discarded; a reused field pod stays.
        record.m_128473_(VOYAGE);
        player.m_8127_();
        if (fresh) pod.m_146870_();
        DMZSparking.LOGGER.info("[Prologue] {}: the pod journey was refused - the departure lands him the way it did before.",
                name(player));
        return false;
    }

    static boolean onJourney(ServerPlayer player) {
        // False with no server; otherwise true only while the server's journey list holds this
        // player.
        return player.m_20194_() != null && Journeys.of(player.m_20194_()).of(player.m_20148_()) != null;
    }

    /** Where the pod's journey stands. */
    enum Voyage { NONE, UNDER_WAY, ARRIVED, CUT }

    /**
     * Example: never begun gives NONE whatever else holds; begun with a journey gives UNDER_WAY;
     * begun, ended and in the overworld gives ARRIVED; begun, ended elsewhere gives CUT.
     */
    static Voyage voyageState(boolean begun, boolean journeyRuns, boolean onEarth) {
        if (!begun) return Voyage.NONE;
        if (journeyRuns) return Voyage.UNDER_WAY;
        return onEarth ? Voyage.ARRIVED : Voyage.CUT;
    }

    /**
     * While the pod journey runs the story waits. A journey that reached Earth lands the
     * prologue; one that ended elsewhere is dropped and the departure waits again.
     */
    private static boolean voyage(ServerPlayer player, Step step, CompoundTag record) {
        // Only ABREISE has a voyage. A true answer ends the caller's tick; CUT drops the flag and
        // returns false, so the rest of the tick runs and the departure waits for the officer
        // again.
        if (step != Step.ABREISE) return false;
        return switch (voyageState(record.m_128471_(VOYAGE), onJourney(player),
                player.m_9236_().m_46472_().equals(Level.f_46428_))) {
            case UNDER_WAY -> {
                if (player.f_19797_ % 40 == 0) SaiyanGuide.refresh(player);
                yield true;
            }
            case ARRIVED -> {
                journeyLanded(player, "found on Earth after the pod's journey ended");
                yield true;
            }
            case CUT -> {
                record.m_128473_(VOYAGE);
                DMZSparking.LOGGER.info("[Prologue] {}: the pod's journey ended before Earth - the departure waits at the pod again.",
                        name(player));
                yield false;
            }
            case NONE -> false;
        };
    }

    /** The pod journey reached Earth: marks and proves the landing there. */
    static void journeyLanded(ServerPlayer player, String why) {
        // Only at ABREISE and in the overworld; the flag is dropped first so the next tick does
        // not read the voyage again, then the landing is marked and proven with journey set.
        CompoundTag r = PrologueState.record(player);
        if (r == null || step(player) != Step.ABREISE
                || !player.m_9236_().m_46472_().equals(Level.f_46428_)) return;
        r.m_128473_(VOYAGE);
        long now = player.m_284548_().m_46467_();
        markLanding(player, player.m_20182_(), now);
        landed(player, player.m_20182_(), now, why, true);
    }

    /** The scouter panel during the journey. */
    private static void scouter(ServerPlayer p, String phase, List<String> captions, List<String> keys) {
        // Captions become keys under scouter.key., and the panel pairs them with the given key
        // bindings.
        String k = "prologue.dmzsparking.vegeta.scouter.";
        List<Component> caps = new ArrayList<>();
        for (String c : captions) caps.add(Component.m_237115_(k + "key." + c));
        Present.panel(p, Component.m_237115_(k + "title"),
                List.of(Component.m_237115_(k + "course"), Component.m_237115_(k + "earth"),
                        Component.m_237115_(k + "phase"), Component.m_237115_(k + "phase." + phase)),
                caps, keys);
    }

    /** The scout pod's course to Earth, its landing point and what the scouter shows on the way. */
    private static final class ScoutPod implements PodTakeover.Mission {
        /** Hints that are shown on the panel, not as lines. */
        private static final Set<String> PANEL_SHOWS = Set.of(
                "message.dmzsparking.travel.hold.ready", "message.dmzsparking.travel.arrived");

        /**
         * Only a player at ABREISE with the voyage flag has a course, and it is always Earth.
         */
        @Override public StarSystem.Body course(ServerPlayer traveller) {
            return step(traveller) == Step.ABREISE
                    && PrologueState.record(traveller).m_128471_(VOYAGE) ? StarSystem.Body.EARTH : null;
        }

        /**
         * Only Earth has a landing point: the player's prepared arrival site, or else the
         * overworld's shared spawn position.
         */
        @Override public Vec3 landingPoint(ServerPlayer traveller, StarSystem.Body body) {
            MinecraftServer server = traveller.m_20194_();
            if (server == null || body != StarSystem.Body.EARTH) return null;
            // The player's prepared arrival site, else the world spawn.
            Vec3 site = ArrivalSites.landingFor(server.m_129783_(), traveller);
            return site != null ? site : Vec3.m_82539_(server.m_129783_().m_220360_());
        }

        /**
         * With no server the landing is allowed; otherwise it needs the player's arrival site or
         * the noRiver answer from ArrivalSites.
         */
        @Override public boolean mayLand(ServerPlayer traveller) {
            MinecraftServer server = traveller.m_20194_();
            return server == null
                    || ArrivalSites.landingFor(server.m_129783_(), traveller) != null
                    || ArrivalSites.noRiver(server.m_129783_());
        }

        /**
         * Hints listed in PANEL_SHOWS are not repeated as lines; true is returned for every hint.
         */
        @Override public boolean says(ServerPlayer traveller, String hint) {
            if (!PANEL_SHOWS.contains(hint))
                Present.line(traveller, Component.m_237115_(
                        "prologue.dmzsparking.vegeta.scouter.name"), Component.m_237115_(hint));
            return true;
        }

        @Override public void moment(ServerPlayer traveller, PodTakeover.Moment moment) {
            // SPACE and STATION show the scouter panel with their captions and keys, COURSE_HELD
            // speaks a line, LANDED proves the landing, and CUT drops the voyage flag.
            switch (moment) {
                case SPACE -> scouter(traveller, "cruise", List.of("autopilot", "chart"),
                        List.of("key.dmzsparking.pod_autopilot", "key.dragonminez.spacepod_menu"));
                case COURSE_HELD -> Present.line(traveller, Component.m_237115_(
                        "prologue.dmzsparking.vegeta.scouter.name"),
                        Component.m_237115_("prologue.dmzsparking.vegeta.scouter.line.course_held"));
                case STATION -> scouter(traveller, "station", List.of("go_in"),
                        List.of("key.dmzsparking.pod_autopilot"));
                case LANDED -> journeyLanded(traveller, "the scout pod's journey landed");
                case CUT -> {
                    CompoundTag r = PrologueState.record(traveller);
                    if (r != null) r.m_128473_(VOYAGE);
                }
                default -> {}
            }
        }
    }

    /** A launch answer counts only between half a second and a minute after the question. */
    static boolean launchConfirmed(Long askedAt, long now) {
        // Example: asked at 100, answers at 110 and at 1300 count, while 109, 1301, one earlier
        // than the question or a missing question do not.
        return askedAt != null && now - askedAt >= LAUNCH_CONFIRM_MIN
                && now - askedAt <= LAUNCH_CONFIRM_TICKS;
    }

    @SubscribeEvent
    public static void onQuestCompleted(DMZEvent.QuestCompletedEvent e) {
        // Completion of a prologue quest is only logged, and only for the spar; the record is not
        // moved here.
        ServerPlayer player = e.getPlayer();
        if (player == null || e.getQuestKey() == null) return;
        String quest = e.getQuestKey();
        if (!QUESTS.contains(quest) || shut(player, "a Saiyan prologue quest closed")) return;
        if (QUEST_SPAR.equals(quest))
            DMZSparking.LOGGER.info("[Prologue] {}: DragonMineZ' spar from before p-prolog3 closed - the record goes on at the first clearance.",
                    name(player));
    }

    /** Only the escape pod's own hunt may start; every other prologue quest start is refused. */
    @SubscribeEvent
    public static void onQuestStart(DMZEvent.QuestStartEvent e) {
        // A prologue quest start is cancelled unless it is escape_pod_hunt while the escape pod
        // stands at JAGD; a shut gate cancels even that one.
        ServerPlayer player = e.getPlayer();
        if (player == null || !QUESTS.contains(e.getQuestKey())) return;
        boolean own = "escape_pod_hunt".equals(e.getQuestKey()) && EscapePod.step(player) == EscapePod.Step.JAGD;
        if (shut(player, "a Saiyan prologue quest taken up") || !own) e.setCanceled(true);
    }

    /** Unlocks Vegeta as a destination, once. */
    static boolean unlock(ServerPlayer player, String why) {
        // The entity tag makes this one-time; the tag is mirrored to the client and the pod's
        // destinations refreshed, and true tells the caller it was newly unlocked.
        if (player.m_19880_().contains("dmzsparking.vegeta_unlocked")) return false;
        player.m_20049_("dmzsparking.vegeta_unlocked");
        MirroredTags.send(player);
        PodTakeover.pushUnlocks(player);
        DMZSparking.LOGGER.info("[Prologue] {}: Vegeta unlocked as a destination ({}).", name(player), why);
        return true;
    }

    /**
     * Evacuates the player from a destroyed Vegeta by pod. A player already on Earth by the
     * spawn has the landing proven where he stands.
     */
    static void evacuate(ServerPlayer player, String why) {
        // The flag and both basic skills are written before the landing is tried, so a player
        // rescued early still holds kicontrol and fly, and the choice vegeta_end=evacuated is
        // recorded.
        CompoundTag r = PrologueState.record(player);
        if (r == null) return;
        r.m_128379_(EVACUATE, true);
        earn(player, "kicontrol", 1, "evacuated before the lesson");
        earn(player, "fly", 1, "evacuated before the lesson");
        PrologueState.choose(r, "vegeta_end", "evacuated");
        DMZSparking.LOGGER.info("[Prologue] {}: {} at {} - evacuated by pod, nothing lost.",
                name(player), why, PrologueState.step(r));
        say(player, "evacuate");
        // The spawn is the overworld's shared spawn position; only its x and z are compared.
        BlockPos spawn = player.f_8924_.m_129783_().m_220360_();
        if (landsWhereHeStands(player.m_9236_().m_46472_().equals(Level.f_46428_),
                player.m_146903_() - spawn.m_123341_(), player.m_146907_() - spawn.m_123343_())) {
            long now = player.m_284548_().m_46467_();
            NamekPrologue.markLanding(r, player.m_20182_(), now);
            EarthLanding.proveAfterLogin(player, EarthLanding.Purpose.POD, player.m_20182_(), now,
                    "evacuation where he stands: " + why);
            DMZSparking.LOGGER.info("[Prologue] {}: already on Earth {} by the spawn - the pod's landing is proven there, no second move.",
                    name(player), player.m_20183_().m_123344_());
            return;
        }
        // A refused landing start clears the flag, so onPlayerTick evacuates again on a later
        // tick.
        if (!EarthLanding.begin(player, EarthLanding.Purpose.POD, "evacuation: " + why)) r.m_128473_(EVACUATE);
    }

    /** In the overworld within 16 blocks of the spawn on both axes. */
    static boolean landsWhereHeStands(boolean overworld, int dx, int dz) {
        // Example: offsets (-16, 16) still count, (17, 0) or (0, -17) do not, and a dimension
        // other than the overworld never counts.
        return overworld && Math.abs(dx) <= 16 && Math.abs(dz) <= 16;
    }

    /** May this player's pod land now? */
    static boolean mayLand(ServerPlayer player) {
        // The escape pod decides for its own players. Otherwise a pod may land for an evacuating
        // player at any step, or at ABREISE while the player stands on Vegeta; && binds tighter
        // than ||.
        if (EscapePod.runs(player)) return EscapePod.mayLand(player);
        Step step = step(player);
        CompoundTag r = PrologueState.record(player);
        return step != null && r != null
                && (r.m_128471_(EVACUATE) || step == Step.ABREISE && onVegeta(player));
    }

    static void markLanding(ServerPlayer player, Vec3 at, long when) {
        CompoundTag r = PrologueState.record(player);
        // The mark uses the same record fields as the Namek prologue, so resumeLanding can read it
        // back with NamekPrologue.landingSpot.
        if (r != null && !shut(player, "the pod's landing mark")) NamekPrologue.markLanding(r, at, when);
    }

    static void landed(ServerPlayer player, Vec3 at, long when, String why) {
        landed(player, at, when, why, false);
    }

    /**
     * The pod's landing proven on Earth: writes the arrival and the end together. A pod still
     * seated after a journey first settles ({@link #finishImpact}).
     */
    private static void landed(ServerPlayer player, Vec3 at, long when, String why, boolean journey) {
        // Escape pod players are handed over whole. With no record, no step or the gate shut, only
        // the landing mark is dropped.
        if (EscapePod.runs(player)) {
            EscapePod.landed(player, at, when, why);
            return;
        }
        CompoundTag r = PrologueState.record(player);
        if (r == null || step(player) == null || shut(player, "the pod's landing proof")) {
            if (r != null) r.m_128473_(LANDING);
            return;
        }
        // A direct landing strikes a crater at the point. After a journey, a player still seated
        // in a working pod has the pod claimed and the impact tick written, and the end waits for
        // finishImpact; a journey ended unseated concludes here without a crater.
        if (!journey) {
            PodCrater.ensure(player.m_284548_(), at, name(player));
        } else {
            if (player.m_20202_() instanceof SpacePodEntity pod && !Wreck.is(pod)) {
                ArrivalSites.claimPod(player, pod);
                r.m_128356_(IMPACT, when);
                DMZSparking.LOGGER.info("[Prologue] {}: the scout pod is down - it settles before he gets out.",
                        name(player));
                return;
            }
            DMZSparking.LOGGER.info("[Prologue] {}: the journey had ended without him seated - no crater struck, no second pod.",
                    name(player));
        }
        // Arrival and end are written in one step, and the respawn point is set to the overworld
        // with no position; the retry state is dropped so no later retry or evacuation fires.
        conclude(r, at, when);
        player.m_9158_(Level.f_46428_, null, 0f, false, false);
        LANDING_TRIES.remove(player.m_20148_());
        RETRY_AT.remove(player.m_20148_());
        say(player, "done");
        SaiyanGuide.refresh(player);
        DMZSparking.LOGGER.info("[Prologue] {}: the pod landed on Earth, proven at {} {} {} ({}) - arrival and end written together.",
                name(player), Math.round(at.f_82479_), Math.round(at.f_82480_), Math.round(at.f_82481_), why);
    }

    /** Gets the player out of the settled scout pod, wrecks it and ends the prologue. */
    static void finishImpact(ServerPlayer player, CompoundTag record, SpacePodEntity pod) {
        // Dismounts only when the player still rides this pod, then wrecks it, lets ArrivalSites
        // know it was left and moves the player beside it.
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        if (pod != null && player.m_20202_() == pod) player.m_8127_();
        if (pod != null) {
            Wreck.mark(pod);
            ArrivalSites.podLeft(level, pod);
            Vec3 out = beside(level, player, pod.m_20182_());
            player.m_8999_(level, out.f_82479_, out.f_82480_, out.f_82481_, player.m_146908_(), player.m_146909_());
        }
        player.f_19789_ = 0f;
        // The impact tick and its three companion keys are all dropped, so onPlayerTick resumes
        // and finds the prologue finished.
        for (String key : new String[] {IMPACT, "einschlag_gegraben", "einschlag_von", "einschlag_nach"}) {
            record.m_128473_(key);
        }
        Present.panelClear(player);
        Present.line(player, Component.m_237115_("prologue.dmzsparking.vegeta.scouter.name"),
                Component.m_237115_("prologue.dmzsparking.vegeta.landing.damaged_line"));
        conclude(record, player.m_20182_(), now);
        player.m_9158_(Level.f_46428_, null, 0f, false, false);
        LANDING_TRIES.remove(player.m_20148_());
        RETRY_AT.remove(player.m_20148_());
        Present.chapter(player, Component.m_237115_("prologue.dmzsparking.vegeta.chapter.kicker"),
                Component.m_237115_("prologue.dmzsparking.vegeta.chapter.title"),
                Component.m_237115_("prologue.dmzsparking.vegeta.chapter.sub"));
        SaiyanGuide.refresh(player);
        DMZSparking.LOGGER.info("[Prologue] {}: out of the scout pod at {} after it settled - the pod is a wreck now, the prologue ends.",
                name(player), player.m_20183_().m_123344_());
    }

    /** A living, unwrecked pod within 12 blocks. */
    static SpacePodEntity nearPod(ServerLevel level, Vec3 at) {
        // A box reaching 12 blocks from the point on every axis; the first alive pod that is not a
        // wreck is returned.
        for (SpacePodEntity p : level.m_45976_(SpacePodEntity.class, new AABB(at, at).m_82400_(12.0))) {
            if (p.m_6084_() && !Wreck.is(p)) return p;
        }
        return null;
    }

    /** A free spot with ground beside the pod, else just above it. */
    static Vec3 beside(ServerLevel level, ServerPlayer player, Vec3 pod) {
        // Twelve offsets two or three blocks out, tried at heights 0, 1 and 2 above the pod's
        // block. A spot needs a non-empty collision shape below and room for the player's box
        // moved there; with none, the player goes one block above the pod.
        int[][] around = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {-2, 2}, {2, -2}, {-2, -2}, {3, 0}, {-3, 0},
                {0, 3}, {0, -3}};
        for (int up = 0; up <= 2; up++) {
            for (int[] o : around) {
                Vec3 at = new Vec3(Math.floor(pod.f_82479_) + o[0] + 0.5, Math.floor(pod.f_82480_) + up,
                        Math.floor(pod.f_82481_) + o[1] + 0.5);
                BlockPos under = BlockPos.m_274446_(at).m_7495_();
                if (!level.m_8055_(under).m_60812_(level, under).m_83281_()
                        && level.m_45756_(player, player.m_20191_().m_82383_(at.m_82546_(player.m_20182_())))) {
                    return at;
                }
            }
        }
        return pod.m_82520_(0.0, 1.0, 0.0);
    }

    /** Drops the landing mark; with a place, also writes the pod's arrival and finishes the prologue. */
    static void conclude(CompoundTag record, Vec3 at, long when) {
        // With no place only the landing mark goes, which is what a failed landing needs. With a
        // place, the evacuation and question flags are cleared, a pod_crash arrival in the
        // overworld is written, and the record is finished; landingCheck tests both branches.
        record.m_128473_(LANDING);
        if (at == null) return;
        record.m_128473_(EVACUATE);
        record.m_128473_(LAUNCH_ASKED);
        PrologueState.setArrival(record, "pod_crash", Level.f_46428_.m_135782_().toString(), at.f_82479_, at.f_82480_,
                at.f_82481_, when);
        PrologueState.finish(record);
    }

    /** A failed pod landing writes nothing and is tried again up to {@link #LANDING_RETRIES} times. */
    static void landingFailed(ServerPlayer player, EarthLanding.Failure why, String detail) {
        // The escape pod handles its own failures. Otherwise the landing mark and evacuation flag
        // are dropped, so nothing half-written remains, and the failure is counted. Example:
        // failures 1, 2 and 3 schedule a retry 600 ticks later; the fourth schedules none.
        if (EscapePod.runs(player)) {
            EscapePod.landingFailed(player, why, detail);
            return;
        }
        CompoundTag r = PrologueState.record(player);
        if (r != null) {
            conclude(r, null, 0L);
            r.m_128473_(EVACUATE);
        }
        int tries = LANDING_TRIES.merge(player.m_20148_(), 1, Integer::sum);
        say(player, "landing.failed");
        if (tries <= LANDING_RETRIES) RETRY_AT.put(player.m_20148_(), player.m_284548_().m_46467_() + RETRY_TICKS);
        DMZSparking.LOGGER.warn("[Prologue] {}: the pod's landing failed ({}: {}) - nothing written; failure {} of {}.",
                name(player), why, detail, tries, LANDING_RETRIES);
    }

    @SubscribeEvent
    public static void onLandingRetry(TickEvent.PlayerTickEvent e) {
        // Runs every tick but returns at once while no retry is pending anywhere. The entry is
        // removed before the attempt, so a failed attempt schedules its own next try.
        if (e.phase != TickEvent.Phase.END || RETRY_AT.isEmpty()
                || !(e.player instanceof ServerPlayer player)) return;
        Long at = RETRY_AT.get(player.m_20148_());
        if (at == null || player.m_284548_().m_46467_() < at) return;
        RETRY_AT.remove(player.m_20148_());
        // Only a departure retry starts a landing here; a removed entry for an evacuating player
        // lets onPlayerTick evacuate again instead.
        if (step(player) == Step.ABREISE && onVegeta(player) && !shut(player, "the pod's retry"))
            EarthLanding.begin(player, EarthLanding.Purpose.POD, "the pod's launch, tried again");
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Skills are granted again before anything else, then a marked landing is proven; only
        // without one is the record migrated and old fights reset.
        if (!(e.getEntity() instanceof ServerPlayer player)
                || !runs(player) || shut(player, "the Saiyan prologue's login")) return;
        ensureEarned(player);
        CompoundTag r = PrologueState.record(player);
        if (resumeLanding(player, r, "login after the pod's landing")) return;
        retireOldFights(player, step(player));
    }

    /**
     * Proves a marked pod landing again when the player stands on Earth. A mark elsewhere is
     * dropped, and an evacuation with no retry pending is cleared.
     */
    static boolean resumeLanding(ServerPlayer player, CompoundTag record, String why) {
        // The mark is proven only while the player is in the overworld; elsewhere it is dropped.
        // An evacuation flag with no pending retry is cleared, so the next tick decides afresh
        // from the planet's state.
        Vec3 landing = NamekPrologue.landingSpot(record);
        if (landing != null && player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            EarthLanding.proveAfterLogin(player, EarthLanding.Purpose.POD, landing, NamekPrologue.landingAt(record),
                    why);
            return true;
        }
        if (record.m_128441_(LANDING)) {
            DMZSparking.LOGGER.info("[Prologue] {} stands in {} with a pod landing marked that is not his arrival - dropped.",
                    name(player), player.m_9236_().m_46472_().m_135782_());
            conclude(record, null, 0L);
        }
        if (record.m_128471_(EVACUATE) && !RETRY_AT.containsKey(player.m_20148_())) record.m_128473_(EVACUATE);
        return false;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Each per-player timer and counter is dropped, so a player logging back in starts with
        // fresh retries and no standing offer.
        UUID id = e.getEntity().m_20148_();
        ABSENT.remove(id);
        LANDING_TRIES.remove(id);
        RETRY_AT.remove(id);
        SPAR_OFFERS.remove(id);
    }

    /** Starts the prologue afresh for a test, resetting its fields and quests; the answer is for the operator. */
    public static String startForTest(ServerPlayer target, ServerPlayer by) {
        // The operator's name is only for the answer and the log; the console appears when by is
        // null.
        String who = name(target);
        String operator = by == null ? "the console" : name(by);
        if (shut(target, "the Saiyan prologue's test start")) {
            DMZSparking.LOGGER.info("[Prologue] Saiyan test start for {} by {}: refused - locked or the prologue gate is shut.",
                    who, operator);
            return "Origin prologues are switched off in this build - nothing started: no one was moved, and no prologue record, skill or quest was changed.";
        }
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, target).orElse(null);
        if (s == null || s.getCharacter() == null || !s.getStatus().isHasCreatedCharacter())
            return who + " has no character yet - create it first.";
        CompoundTag r = PrologueState.tag(target);
        String before = PrologueState.describe(r);
        // The record restarts at ERWACHEN with the character's race and the NATIVE variant. The
        // flags below are cleared, a pending landing is cancelled and all three quests are reset,
        // so the next tick brings the player to Vegeta from the beginning.
        PrologueState.begin(r, s.getCharacter().getRaceName(), ORIGIN, PrologueState.Variant.NATIVE, FIRST_STEP);
        for (String field : new String[] {EARNED, LESSON_DONE, MISSION, LANDING, EVACUATE, LAUNCH_ASKED, VOYAGE}) {
            r.m_128473_(field);
        }
        EarthLanding.cancel(target, "Saiyan prologue test start");
        for (String quest : QUESTS) s.getPlayerQuestData().resetQuest(quest);
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(target), target);
        DMZSparking.LOGGER.info("[Prologue] Saiyan test start for {} by {}. before: {} | after: {}",
                who, operator, before, PrologueState.describe(r));
        return who + " begins the Saiyan prologue (test start, logged) - on the way to Vegeta once it is prepared.";
    }

    public static String status(ServerPlayer target) {
        // A running escape pod reports itself instead of the prologue.
        if (EscapePod.runs(target)) return EscapePod.status(target);
        Step step = step(target);
        CompoundTag r = PrologueState.record(target);
        if (step == null) return name(target) + " has no running Saiyan prologue.";
        // Example: a player at vegeta.bardock with no exercise done and no flags reads "… stands
        // at vegeta.bardock, anchor -550, 82, 486".
        return name(target) + " stands at " + step.id() + (lessonDone(r, step) ? " (exercise done)" : "")
                + ", anchor " + anchorOf(target, step).m_123344_()
                + (r.m_128471_(EVACUATE) ? ", evacuating" : "")
                + (r.m_128471_(VOYAGE)
                        ? (onJourney(target) ? ", in the scout pod on the way to Earth" : ", pod journey begun")
                        : "");
    }

    /** Self-checks of the prologue's rules and data; each entry names what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Each block below adds one sentence to the list; an empty list means every rule held.
        if (!Prologues.has("saiyan")) wrong.add("the Saiyan row in Prologues does not follow the activation");
        // Pins leftover: the spar and outpost are leftovers when held, the hunt only when it does
        // not run for the player, and a quest not held or not owned is never one.
        if (!leftover(QUEST_SPAR, true, true) || !leftover(QUEST_OUTPOST, true, false)
                || !leftover("escape_pod_hunt", true, false) || leftover("escape_pod_hunt", true, true)
                || leftover(QUEST_SPAR, false, false) || leftover("saiyan_saga:1", true, false)) {
            wrong.add("a prologue quest held outside its part is kept, the running hunt is taken, or a quest not of this prologue is touched");
        }
        // Each prologue quest file must exist and be marked secret; a missing file, a missing
        // field or broken JSON is reported too.
        for (String quest : QUESTS) {
            try (InputStream in = SaiyanPrologue.class
                    .getResourceAsStream("/dmzsparking/sidequests/story/" + quest + ".json")) {
                if (in == null || !JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().get("secret").getAsBoolean()) {
                    wrong.add(quest + " is not secret - every Saiyan in its world would see 'Talk to Vegeta Prologue'");
                }
            } catch (RuntimeException | IOException unreadable) {
                wrong.add(quest + " is unreadable: " + unreadable);
            }
        }
        // Ids must be unique, start with vegeta. and be found again by Step.of.
        Set<String> ids = new HashSet<>();
        for (Step step : Step.values()) {
            if (!ids.add(step.id()) || !step.id().startsWith("vegeta.") || Step.of(step.id()) != step)
                wrong.add("step " + step.id() + " twice, not a Vegeta step, or not found by its id");
        }
        if (Step.values()[0] != Step.ERWACHEN || !FIRST_STEP.equals(Step.ERWACHEN.id())
                || Step.ABREISE.next() != null) {
            wrong.add("the order does not run from waking to the departure");
        }
        // The expected live order; each beat's next() must be the following entry.
        Step[] order = {Step.ERWACHEN, Step.AUSBILDER, Step.FREISETZEN, Step.KISCHUSS, Step.AUFLADEN, Step.TREFFER,
                Step.BLOCKEN, Step.AUSWEICHEN, Step.DISTANZ, Step.LANDUNG, Step.UEBUNGSKAMPF, Step.FORTSCHRITT,
                Step.SCHWIERIGKEIT, Step.BARDOCK, Step.AUDIENZ, Step.ABREISE};
        for (int i = 0; i + 1 < order.length; i++) {
            if (order[i].next() != order[i + 1]) {
                wrong.add("after " + order[i].id() + " comes "
                        + (order[i].next() == null ? "nothing" : order[i].next().id()) + ", not " + order[i + 1].id());
            }
        }
        // Each retired id must still be readable, and each must be carried to its successor;
        // migrated(null) must stay null.
        if (!Step.MISSION.retired() || Step.of("vegeta.mission") != Step.MISSION
                || migrated(Step.MISSION) != Step.ABREISE || migrated(Step.KI) != Step.FREISETZEN
                || migrated(Step.FLUG) != Step.FREISETZEN || migrated(Step.SPARRING) != Step.FREISETZEN
                || Step.of("vegeta.ki") != Step.KI || Step.of("vegeta.flug") != Step.FLUG
                || Step.of("vegeta.sparring") != Step.SPARRING || migrated(null) != null) {
            wrong.add("a record on a retired step is not read, or not carried on to its successor");
        }
        for (Step step : Step.values()) {
            if (!step.retired() && migrated(step) != step)
                wrong.add("the live step " + step.id() + " is moved by the migration");
            if (step.retired() && (migrated(step).retired() || FirstClearance.of(step) != null))
                wrong.add("the retired step " + step.id() + " goes on at a retired step or still runs a lesson");
            // Exactly the beats from AUSBILDER to FORTSCHRITT must have a FirstClearance lesson;
            // langCheck relies on this split for the guide keys.
            boolean lessonStep = step.ordinal() >= Step.AUSBILDER.ordinal()
                    && step.ordinal() <= Step.FORTSCHRITT.ordinal();
            if (lessonStep != (FirstClearance.of(step) != null)) {
                wrong.add("step " + step.id()
                        + (lessonStep ? " is a lesson without its line" : " shows a lesson it is not"));
            }
        }
        // The spar answers for a close player, and the spar ground must sit inside the lapse reach
        // with its four-block margin, on guarded ground, at the clearance ground's anchor.
        if (FrostSpar.answer(false, false, 2.0, false) != FrostSpar.Answer.OFFER
                || FrostSpar.answer(false, true, 2.0, false) != FrostSpar.Answer.BEGIN
                || FrostSpar.answer(true, true, 2.0, false) != FrostSpar.Answer.BUSY
                || Math.sqrt(SPAR_AT.m_123331_(Anchor.TRAINING.pos)) + 4.0 > 24.0 || !tutorialGround(SPAR_AT)
                || !Anchor.TRAINING.pos.equals(ClearanceGround.ANCHOR)) {
            wrong.add("the spar's offer or ground does not hold (offer, second word, busy, ground inside the leave reach and guarded)");
        }
        if (voyageState(false, true, true) != Voyage.NONE || voyageState(true, true, false) != Voyage.UNDER_WAY
                || voyageState(true, false, true) != Voyage.ARRIVED || voyageState(true, false, false) != Voyage.CUT) {
            wrong.add("the scout pod's journey is not read as under way, arrived or cut");
        }
        if (Step.of("namek.erwachen") != null || NamekPrologue.Step.of("vegeta.erwachen") != null)
            wrong.add("a Namekian step reads as Saiyan or the other way round");
        // Compares planetAction against the rule restated for every planet state and every step.
        for (GalaxyState.PlanetState s : GalaxyState.PlanetState.values()) {
            for (Step at : Step.values()) {
                PlanetAction want = s != GalaxyState.PlanetState.DESTROYED ? PlanetAction.CONTINUE
                        : at == Step.ERWACHEN ? PlanetAction.ESCAPE_POD : PlanetAction.EVACUATE;
                if (planetAction(s, at) != want)
                    wrong.add("planet state " + s + " at " + at.id() + " gives " + planetAction(s, at));
            }
        }
        if (!landsWhereHeStands(true, 0, 0) || !landsWhereHeStands(true, -16, 16) || landsWhereHeStands(true, 17, 0)
                || landsWhereHeStands(true, 0, -17) || landsWhereHeStands(false, 0, 0)) {
            wrong.add("the evacuation moves a rescued Saiyan twice, or leaves one off the spawn's ground unmoved");
        }
        // Pins launchConfirmed's half-second to one-minute window at both edges.
        if (!launchConfirmed(100L, 1300L) || launchConfirmed(100L, 1301L) || launchConfirmed(null, 5L)
                || launchConfirmed(200L, 100L) || launchConfirmed(100L, 100L) || launchConfirmed(100L, 109L)
                || !launchConfirmed(100L, 110L)) {
            wrong.add("Paragus' second word is not the yes exactly from half a second to a minute after his question");
        }
        // Each single failing condition must reject a spot, and all good conditions together must
        // accept it.
        if (!standable(true, true, false, true, false) || standable(false, true, false, true, false)
                || standable(true, false, false, true, false) || standable(true, true, true, true, false)
                || standable(true, true, false, false, false) || standable(true, true, false, true, true)) {
            wrong.add("the standable rule lets a blocked, wet, groundless or hurting spot through, or refuses a good one");
        }
        wrong.addAll(probeQuests());
        return wrong;
    }

    /** Checks that a failed landing writes nothing and a proven one writes arrival and end together. */
    public static List<String> landingCheck() {
        // A test record at ABREISE with an evacuation flag and a landing mark; the copy takes the
        // failure branch so the original stays intact for the success branch.
        List<String> wrong = new ArrayList<>();
        CompoundTag l = new CompoundTag();
        PrologueState.begin(l, "saiyan", ORIGIN, PrologueState.Variant.NATIVE, Step.ABREISE.id());
        l.m_128379_(EVACUATE, true);
        NamekPrologue.markLanding(l, new Vec3(1.0, 70.0, 2.0), 50L);
        CompoundTag failed = l.m_6426_();
        conclude(failed, null, 0L);
        if (PrologueState.done(failed) || PrologueState.arrived(failed) || failed.m_128441_(LANDING))
            wrong.add("a pod landing without its proof wrote the end or kept its mark");
        conclude(l, new Vec3(1.0, 70.0, 2.0), 50L);
        if (!PrologueState.done(l) || !"pod_crash".equals(PrologueState.arrivalKind(l)) || l.m_128441_(LANDING)
                || l.m_128441_(EVACUATE)) {
            wrong.add("a proven pod landing did not write the pod's arrival and the end together");
        }
        return wrong;
    }

    /** Checks the prologue's quest files in the jar. */
    static List<String> probeQuests() {
        // Checks are plain substring matches on the JSON text of prerequisites and objectives, so
        // the expected tokens must appear quoted exactly as written here.
        List<String> wrong = new ArrayList<>();
        // id, objective type, prerequisite quest, dimension
        String[][] fights = {{QUEST_SPAR, "SPAR", null, "dmzsparking:vegeta"},
                {QUEST_OUTPOST, "KILL", QUEST_SPAR, "dmzsparking:vegeta"},
                {"escape_pod_hunt", "KILL", null, "minecraft:overworld"}};
        for (String[] f : fights) {
            try (InputStream in = SaiyanPrologue.class
                    .getResourceAsStream("/dmzsparking/sidequests/story/" + f[0] + ".json")) {
                if (in == null) {
                    wrong.add(f[0] + " is not in the jar");
                    continue;
                }
                JsonObject q = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                String conditions = q.getAsJsonObject("prerequisites").toString();
                String objectives = q.getAsJsonArray("objectives").toString();
                // Each file must carry its own id, be claimed in the tree with no turn-in, require
                // a saiyan in the right dimension, and have the expected objective type plus a
                // QUEST objective.
                if (!f[0].equals(q.get("id").getAsString())
                        || !"TREE_OR_NPC".equals(q.get("claim_mode").getAsString()) || q.has("turn_in")
                        || !conditions.contains("\"saiyan\"") || !conditions.contains("\"" + f[3] + "\"")
                        || !objectives.contains("\"" + f[1] + "\"") || !objectives.contains("\"QUEST\"")) {
                    wrong.add(f[0] + " is not a " + f[1] + " fight of its own for a Saiyan in " + f[3]
                            + ", claimed in the tree");
                }
                if (f[2] != null && !conditions.contains("\"questId\":\"" + f[2] + "\""))
                    wrong.add(f[0] + " does not wait for " + f[2]);
            } catch (RuntimeException | IOException unreadable) {
                wrong.add(f[0] + " is unreadable: " + unreadable);
            }
        }
        return wrong;
    }

    public static List<String> guideCheck(Set<String> keys) {
        // Gathers the other parts' self-checks, then tests displaced with offsets on either side
        // of the 1.5-block slack.
        List<String> wrong = new ArrayList<>(EscapePod.check());
        wrong.addAll(SaiyanGuide.probe(keys));
        wrong.addAll(FirstClearance.check(keys));
        wrong.addAll(TrainingGroundGuard.check());
        wrong.addAll(ScoutPodImpact.check());
        wrong.addAll(ArrivalSites.check());
        wrong.addAll(Residents.holdCheck());
        wrong.addAll(Present.check());
        wrong.addAll(VegetaCoordinates.check());
        Vec3 s = new Vec3(10.5, 70.0, 10.5);
        if (displaced(s.m_82520_(1.0, 0.0, 1.0), s) || !displaced(s.m_82520_(1.2, 0.0, 1.2), s)
                || !displaced(s.m_82520_(8.0, 0.0, 0.0), s)) {
            wrong.add("prologue: a lesson figure moved aside is not set back, or a nudge already moves it (CF33)");
        }
        return wrong;
    }

    /** The keys of the mod's English language file, or none if it cannot be read. */
    public static Set<String> ourKeys() {
        // A missing or unreadable file gives an empty set, so langCheck then reports every key as
        // missing.
        try (InputStream in = SaiyanPrologue.class.getResourceAsStream("/assets/dmzsparking/lang/en_us.json")) {
            if (in == null) return Set.of();
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .keySet();
        } catch (RuntimeException | IOException unreadable) {
            return Set.of();
        }
    }

    public static List<String> langCheck(Set<String> keys) {
        List<String> missing = new ArrayList<>();
        List<String> wanted = new ArrayList<>();
        // Wanted keys: every LINES suffix (both this prologue's and the escape pod's), a guide key
        // for each live beat without a lesson (BARDOCK gives …guide.bardock), the instructor's
        // name, the visitor gravity message, and name and desc for each quest.
        LINES.forEach(l -> wanted.add("prologue.dmzsparking.vegeta." + l));
        EscapePod.LINES.forEach(l -> wanted.add("prologue.dmzsparking.vegeta." + l));
        for (Step step : Step.values()) {
            if (!step.retired() && FirstClearance.of(step) == null)
                wanted.add("prologue.dmzsparking.vegeta.guide." + step.name().toLowerCase(Locale.ROOT));
        }
        wanted.add("figure.dmzsparking.ausbilder");
        wanted.add("message.dmzsparking.vegeta.gravity.visitor");
        for (String quest : QUESTS) {
            wanted.add("quest.dmzsparking.side." + quest + ".name");
            wanted.add("quest.dmzsparking.side." + quest + ".desc");
        }
        for (String key : wanted) {
            if (!keys.contains(key)) missing.add("no text for " + key);
        }
        return missing;
    }

    static String name(ServerPlayer player) {
        // The game profile's name, used in every log line.
        return player.m_36316_().getName();
    }

    /**
     * The current beat's anchor, or null without a running prologue.
     */
    static BlockPos checkpoint(ServerPlayer player) {
        Step step = step(player);
        return step == null ? null : anchorOf(player, step);
    }

    /** Is the position on the prologue's guarded ground (training ground, pod field, palace or village)? */
    static boolean tutorialGround(BlockPos pos) {
        // Around TRAINING and POD_FIELD: 24 blocks on x and z and 32 up or down. Example: a point
        // 20 blocks from the training anchor on x at the same height counts.
        for (Anchor a : new Anchor[] {Anchor.TRAINING, Anchor.POD_FIELD}) {
            if (Math.abs(pos.m_123341_() - a.pos.m_123341_()) <= 24
                    && Math.abs(pos.m_123343_() - a.pos.m_123343_()) <= 24
                    && Math.abs(pos.m_123342_() - a.pos.m_123342_()) <= 32) return true;
        }
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        // Two fixed boxes as well: the first has no upper height limit above y 120, while the
        // second is bounded from y 50 to 114.
        return x >= -64 && x <= 95 && z >= -336 && z <= -49 && y >= 120
                || x >= -615 && x <= -457 && z >= 421 && z <= 572 && y >= 50 && y <= 114;
    }
}
