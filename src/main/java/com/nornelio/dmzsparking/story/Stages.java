/*
 * Carries each story event's stage through its whole life on the server. A stage's site is found
 * by a background search that falls back rung by rung when a band yields nothing. Once the chunks
 * are loaded the site is checked again, then the stage arrives by timed pods or a meteor, or a
 * scene is simply settled. After that, approaching players are queued, reserved for or let into a
 * fight through DragonMineZ' quest service. Persistent stage data lives in galaxy.dat through
 * GalaxyState and GalaxyEvents. Searches, holds, fallbacks, session side data and the staged ends
 * of downed figures live in static concurrent maps for this server run only, and dropCooled,
 * dropSearches and dropEnds clear them. Downed figures end through a chain of scheduled End
 * records, each step scheduling the next until a quest credit closes it.
 */
package com.nornelio.dmzsparking.story;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.GalaxyEvents;
import com.nornelio.dmzsparking.galaxy.GalaxyState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.common.Mod;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.LinkedHashMap;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import com.dragonminez.common.quest.PlayerQuestData;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.QuestService;
import net.minecraft.world.entity.projectile.Projectile;
import com.dragonminez.common.init.MainSounds;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.server.events.QuestEvents;
import net.minecraft.world.entity.Mob;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity;
import com.nornelio.dmzsparking.technique.SparkingWaveEntity;
import java.util.Iterator;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Pose;
import java.util.Collection;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The story's stages: finding their sites in the background, verifying them and bringing them in.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Stages {

    /**
     * Per session id, the game time at which a fighting session was first seen holding no
     * accepted, failed or owed quest of its runner; deadFight starts this clock with
     * computeIfAbsent and removes it as soon as a quest is held again, and a freed session removes
     * it too.
     */
    private static final Map<UUID, Long> DEAD_SINCE = new ConcurrentHashMap<>();

    /**
     * Detect radius in blocks that every stage planned by tickSearches is given; the plan there
     * passes the same value 48 as a literal.
     */
    static final int DETECT_RADIUS = 48;
    /**
     * Fight radius in blocks that every planned stage is given; the enemy, tagging and
     * actor-removal boxes are built from the stage's fight radius.
     */
    static final int FIGHT_RADIUS = 128;
    /**
     * Radius of a shared scene's search disc; sceneSearch starts every scene search with it and
     * logs it as the scene's radius.
     */
    static final int SCENE_RADIUS = 14;
    /**
     * Ticks between a figure going down and the first step of its end; onDamage, resumeEnd,
     * onOwedEnemyJoin and catchUp schedule with the same 32 as a literal, and showTicks begins
     * with it.
     */
    static final int END_DELAY = 32;

    /**
     * A minute at 20 ticks a second: after a refused resummon or a torn fighting ground,
     * ensureEnemy writes now plus 1200 into RESUMMON_AT so the enemy is not asked for again every
     * tick.
     */
    private static final long RESUMMON_HOLD = 1200L;

    /**
     * Back-off after a failed shared-scene search, 30 seconds; tickSearches uses 600 for scenes
     * and 6000 for every other kind.
     */
    private static final long SCENE_SEARCH_HOLD_TICKS = 600L;

    /**
     * Keys of one-time chat lines already sent: the party-lead line per event and player, each
     * queue position per session and player, and the torn-ground notice per session, controller
     * and quest. Set.add returns false for a repeat, which is what keeps each line to one sending.
     */
    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

    /**
     * The last owed situation logged per controller, as "event|quest|state"; approach logs the
     * catch-up line only when put replaces a different string, so an unchanged situation is not
     * logged every read.
     */
    private static final Map<UUID, String> CATCHING_UP = new ConcurrentHashMap<>();

    /**
     * Per session id, the game time before which ensureEnemy will not try to bring the enemy back;
     * every path that frees a session removes its entry.
     */
    private static final Map<UUID, Long> RESUMMON_AT = new ConcurrentHashMap<>();

    /** The site searches running in the background, by event id. */
    private static final Map<String, StageSearch.Job> SEARCHES = new ConcurrentHashMap<>();
    /** The game time before which a search for an event may not begin again. */
    private static final Map<String, Long> SEARCH_HOLD = new ConcurrentHashMap<>();
    /**
     * Number of failed searches per event id; searchPlacement widens the event's band by this
     * count, and tickSearches adds one on each plain failure.
     */
    private static final Map<String, Integer> SEARCH_WIDENED = new ConcurrentHashMap<>();
    /** The widest a widened band's outer edge may reach. */
    private static final int WIDEN_CAP = 6000;

    /** What is tried for a stage's site once the search before it failed, in order. */
    public enum SiteFallback {
        /**
         * No fallback yet: the event's own band, widened by its failure count, is searched with
         * the normal rules.
         */
        NONE,
        /**
         * The East City band built by eastCityBand is searched instead of the event's own band.
         */
        EAST_CITY,
        /**
         * The last resort: the own widened band is searched with the relaxed search and
         * validators, and held discs grow by heldRadius.
         */
        ANYWHERE,
        /**
         * Given up for this server run: tickSearches sets the search hold to Long.MAX_VALUE,
         * ensureStage answers MANUAL_START and startFreed lets the quest begin without a stage.
         */
        OVER
    }

    /** The fallback each event has reached - in memory only. */
    private static final Map<String, SiteFallback> FALLBACK = new ConcurrentHashMap<>();

    /**
     * Event id of the arrival whose placement defines East City's band; searchPlacement and
     * tickSearches look up the same id as a literal.
     */
    private static final String EAST_ARRIVAL = "saiyans_arrive";

    /**
     * One rung down the fallback ladder. Only from NONE does the caller's eastCity flag matter,
     * choosing East City or the relaxed search; EAST_CITY always leads to ANYWHERE, and ANYWHERE
     * and OVER both give OVER, so the ladder ends and never loops.
     */
    public static SiteFallback nextFallback(SiteFallback now, boolean eastCity) {
        return switch (now) {
            case NONE -> eastCity ? SiteFallback.EAST_CITY : SiteFallback.ANYWHERE;
            case EAST_CITY -> SiteFallback.ANYWHERE;
            case ANYWHERE, OVER -> SiteFallback.OVER;
        };
    }

    /** A band around East City that starts just past the arrival's own band and clearance. */
    public static StoryEvent.Placement eastCityBand(StoryEvent.Placement own, StoryEvent.Placement eastArrival) {
        // The band starts where the arrival's outer edge plus its clearance ends and keeps the
        // width of the event's own band. With the arrival at 190 to 340 and clearance 512 and an
        // own band of 500 to 2000, min is 340 + 512 = 852 and max is 852 + 1500 = 2352; an
        // inverted own band gives zero width through Math.max. The own clearance is kept.
        int min = eastArrival.maxDistance() + eastArrival.stageClearance();
        return new StoryEvent.Placement("east_city", min, min + Math.max(0, own.maxDistance() - own.minDistance()),
                own.stageClearance());
    }

    /**
     * The band the next search uses: East City's band while the event sits on that rung and the
     * arrival event exists, otherwise the event's own band widened by its failure count, which is
     * the band itself with no failures. The ANYWHERE rung also uses the own widened band.
     */
    static StoryEvent.Placement searchPlacement(StoryEvent event) {
        StoryEvent east = StoryEvents.byId("saiyans_arrive");
        return FALLBACK.get(event.id()) == SiteFallback.EAST_CITY && east != null
                ? eastCityBand(event.placement(), east.placement())
                : widened(event.placement(), SEARCH_WIDENED.getOrDefault(event.id(), 0));
    }

    /**
     * True only on the ANYWHERE rung; searches and validators then switch to their relaxed
     * variants.
     */
    static boolean relaxed(String id) {
        return FALLBACK.get(id) == SiteFallback.ANYWHERE;
    }

    /** The radius a stage's disc is held at; a last-resort site is held a little wider. */
    static int heldRadius(String id, int threeByThree) {
        // On the last-resort rung the held disc grows by 9 blocks, so 18 becomes 27; on every
        // other rung the radius is returned unchanged.
        return relaxed(id) ? threeByThree + 8 + 1 : threeByThree;
    }

    /** Checks the fallback ladder and its bands; returns what is wrong, or an empty string. */
    public static String probeFallback() {
        // Self-test of the fallback rules: each failed check adds one plain sentence, and the
        // sentences are joined with "; ", so an empty string means every check passed.
        List<String> wrong = new ArrayList<>();
        // A stage anchored elsewhere must try East City first when the caller finds East City
        // usable.
        if (nextFallback(SiteFallback.NONE, true) != SiteFallback.EAST_CITY) {
            wrong.add("a stage elsewhere does not try East City first");
        }
        // An event already anchored at East City passes eastCity false, so from NONE it must skip
        // straight to ANYWHERE.
        if (nextFallback(SiteFallback.NONE, false) != SiteFallback.ANYWHERE) {
            wrong.add("an arrival at East City tries East City again");
        }
        // From EAST_CITY both flags must lead to ANYWHERE, since the flag only matters on the NONE
        // rung.
        if (nextFallback(SiteFallback.EAST_CITY, true) != SiteFallback.ANYWHERE
                || nextFallback(SiteFallback.EAST_CITY, false) != SiteFallback.ANYWHERE) {
            wrong.add("East City's failure does not lead to anywhere");
        }
        // The ladder must end: ANYWHERE and OVER both yield OVER, so a failed last resort starts
        // no new search.
        if (nextFallback(SiteFallback.ANYWHERE, true) != SiteFallback.OVER
                || nextFallback(SiteFallback.OVER, true) != SiteFallback.OVER) {
            wrong.add("the last resort's failure searches again");
        }
        // The worked band: own 500 to 2000 with clearance 512, arrival 190 to 340; expected is 852
        // to 2352 anchored at East City with the clearance still 512.
        StoryEvent.Placement band = eastCityBand(new StoryEvent.Placement("spawn", 500, 2000, 512),
                new StoryEvent.Placement("east_city", 190, 340, 512));
        if (!"east_city".equals(band.anchor()) || band.minDistance() != 852 || band.maxDistance() != 2352
                || band.stageClearance() != 512) {
            wrong.add("Raditz' East City band is " + band);
        }
        // The band's inner edge must lie at least the clearance, 512, beyond the arrival's outer
        // edge of 340; 852 - 340 = 512 just passes.
        if (band.minDistance() - 340 < 512) {
            wrong.add("Raditz at East City could take Nappa's field");
        }
        // Checks that relaxedScore is smaller for (0.4, 9.0) than for (1.0, 0.0), and that it
        // grows with the second argument when the first is equal; the failure text reads the
        // smaller score as the preferred disc.
        if (!(StageSearch.relaxedScore(0.4, 9.0) < StageSearch.relaxedScore(1.0, 0.0))
                || !(StageSearch.relaxedScore(1.0, 1.0) < StageSearch.relaxedScore(1.0, 2.0))) {
            wrong.add("the last resort does not prefer the levellest disc");
        }
        // Truth table of startFreed(own, firstQuest, arrivalOver): freed on OVER whatever else,
        // and for a first quest whose arrival gave up; not freed on ANYWHERE or EAST_CITY alone,
        // and not for a later quest whose arrival gave up.
        if (!startFreed(SiteFallback.OVER, false, false) || !startFreed(SiteFallback.NONE, true, true)
                || startFreed(SiteFallback.ANYWHERE, true, false) || startFreed(SiteFallback.EAST_CITY, false, true)
                || startFreed(SiteFallback.NONE, false, true)) {
            wrong.add("DragonMineZ' Start is not freed for exactly the quest whose last resort failed");
        }
        return String.join("; ", wrong);
    }

    /**
     * The rule behind the public overload: the event's own search has given up, or this is the
     * event's first quest and an arrival it requires has given up. && binds tighter than ||, so
     * the second case needs both flags.
     */
    static boolean startFreed(SiteFallback own, boolean firstQuest, boolean arrivalOver) {
        return own == SiteFallback.OVER || firstQuest && arrivalOver;
    }

    /**
     * True only once tickSearches has put the event on the OVER rung in this run.
     */
    static boolean givenUp(String id) {
        return FALLBACK.get(id) == SiteFallback.OVER;
    }

    /**
     * Maps the quest to its event; a null or empty key, or a quest that belongs to no event, is
     * never freed. arrivalOver becomes true when any WORLD_ARRIVAL whose resolved token the event
     * requires has reached OVER. firstQuest compares the key with the event's first quest, and an
     * event without quests never counts as first.
     */
    public static boolean startFreed(String questKey) {
        StoryEvent event = questKey != null && !questKey.isEmpty() ? StoryEvents.forQuest(questKey) : null;
        if (event == null) {
            return false;
        }
        boolean arrivalOver = false;
        for (StoryEvent arrival : StoryEvents.all()) {
            arrivalOver |= arrival.kind() == StoryEvent.Kind.WORLD_ARRIVAL
                    && event.requiredEvents().contains(arrival.resolvedToken()) && givenUp(arrival.id());
        }
        return startFreed(FALLBACK.getOrDefault(event.id(), SiteFallback.NONE),
                !event.quests().isEmpty() && questKey.equals(event.quests().get(0)), arrivalOver);
    }

    /** The placement with its outer edge grown by half for each failure, up to WIDEN_CAP. */
    public static StoryEvent.Placement widened(StoryEvent.Placement placement, int failures) {
        // Grows the outer edge by a factor of 1.5 per failure and caps it at WIDEN_CAP: 2000
        // becomes 3000 after one failure, 4500 after two and min(6000, 6750) = 6000 after three.
        // Zero or negative failures return the placement itself; the inner edge, anchor and
        // clearance never change.
        int max = (int) Math.min(WIDEN_CAP, Math.round(placement.maxDistance() * Math.pow(1.5, Math.max(0, failures))));
        return failures <= 0 ? placement
                : new StoryEvent.Placement(placement.anchor(), placement.minDistance(), max, placement.stageClearance());
    }

    /** The outer edges of the successive widened bands, until they stop growing. */
    public static int[] bandMaxes(StoryEvent.Placement placement) {
        // Collects the outer edges for 0 to 15 failures and stops at the first edge that does not
        // grow, which happens once the cap is reached: for 2000 the result is 2000, 3000, 4500,
        // 6000. An own edge already beyond 6000 yields that edge alone, since the capped next edge
        // is smaller.
        List<Integer> edges = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            int max = widened(placement, i).maxDistance();
            if (!edges.isEmpty() && max <= edges.get(edges.size() - 1)) {
                break;
            }
            edges.add(max);
        }
        return edges.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * The widest band the widening ever reaches; sceneSearch searches this whole band at once
     * instead of widening after failures. bandMaxes always holds at least the unwidened edge, so
     * the last index is never negative.
     */
    static StoryEvent.Placement fullBand(StoryEvent.Placement placement) {
        int[] edges = bandMaxes(placement);
        return new StoryEvent.Placement(placement.anchor(), placement.minDistance(), edges[edges.length - 1],
                placement.stageClearance());
    }

    /**
     * Per stage id, the leads whose reservation lapsed or whose confrontation a gate refused;
     * approach then reports them as having lost interest, leaving range drops them, and a
     * deliberate confront takes the entry back.
     */
    private static final Map<String, Set<UUID>> COOLED = new ConcurrentHashMap<>();
    /**
     * Keys "eventId#podIndex" of arrival pods already brought down this run, so a pod whose row
     * does not yet read as landed is not struck a second time.
     */
    private static final Set<String> STRUCK = ConcurrentHashMap.newKeySet();
    /**
     * Five minutes of back-off after no anchor could be found for an arrival's band; ensureArrival
     * writes now plus this into SEARCH_HOLD.
     */
    private static final long SEARCH_HOLD_TICKS = 6000L;

    /**
     * Creates the set on first use, so callers may add, remove or test without a null check.
     */
    private static Set<UUID> cooled(String stageId) {
        return COOLED.computeIfAbsent(stageId, k -> ConcurrentHashMap.newKeySet());
    }

    /**
     * Forgets the per-run session side state: cooled leads, struck pods, dead-fight clocks, every
     * scheduled end and motion through dropEnds, and the actors StoryActors remembers.
     */
    static void dropCooled() {
        COOLED.clear();
        STRUCK.clear();
        DEAD_SINCE.clear();
        dropEnds();
        StoryActors.forget();
    }

    /** Where the second crater goes, relative to the first: at an angle taken from the stage id. */
    public static BlockPos secondCraterOffset(String stageId, int spacing) {
        // The angle comes from CrashSite.hash01 over the id's hash code and its length, so one
        // stage id always gets the same direction. The offset is spacing blocks along that angle,
        // rounded to whole blocks at y 0; an angle of 0 with spacing 30 gives (30, 0, 0).
        double angle = CrashSite.hash01(stageId.hashCode() * 7, stageId.length() * 13) * Math.PI * 2.0;
        return new BlockPos(
                (int) Math.round(Math.cos(angle) * spacing),
                0,
                (int) Math.round(Math.sin(angle) * spacing));
    }

    /** Starts the background search for a WORLD_ARRIVAL's site, unless it has one, runs or rests. */
    static void ensureArrival(MinecraftServer server, StoryEvent event) {
        // The galaxy state is read first because every check below depends on what galaxy.dat
        // already records.
        GalaxyState galaxy = GalaxyState.of(server);
        // A read-only galaxy file could not record the plan the search would produce, so no search
        // is started.
        if (galaxy.readOnly()) return;
        // Any recorded state, planned, incoming or built, means the arrival already has its site.
        if (GalaxyState.stageState(galaxy.data(), event.id()) != null) return;
        ServerLevel overworld = server.m_129783_();
        long now = overworld.m_46467_();
        Long hold = SEARCH_HOLD.get(event.id());
        // A hold set after a missing anchor, a failure or the OVER rung is waited out;
        // Long.MAX_VALUE never passes.
        if (hold != null && now < hold) return;
        // computeIfAbsent starts at most one job per event; when the lambda returns null nothing
        // is recorded, so a later call tries again once the hold allows it.
        SEARCHES.computeIfAbsent(event.id(), id -> {
            StoryEvent.Placement placement = searchPlacement(event);
            BlockPos anchor = StageSite.anchor(overworld, placement);
            // With no anchor for the band, the search backs off for SEARCH_HOLD_TICKS before the
            // next attempt.
            if (anchor == null) {
                SEARCH_HOLD.put(id, now + SEARCH_HOLD_TICKS);
                return null;
            }
            List<BlockPos> others = otherStageCentres(server, id);
            int radius = event.scene().craterRadius();
            // A pod structure already found in the world takes the second pod's place, so a second
            // crater offset is worked out only when none exists and the scene has more than one
            // pod.
            BlockPos pod = StructurePods.podFor(server, event);
            BlockPos offset = event.scene().pods() > 1 && pod == null
                    ? secondCraterOffset(id, event.scene().podSpacing()) : null;
            DMZSparking.LOGGER.info("[Story] searching a site for the arrival of {} - {} pod(s), craters of radius {}{}; "
                            + "{} to {} blocks from {} ({}), {} blocks clear of {} other stage(s); in the background.",
                    id, event.scene().pods(), radius,
                    offset == null ? "" : ", the second " + event.scene().podSpacing() + " blocks off at " + offset,
                    placement.minDistance(), placement.maxDistance(), placement.anchor(), anchor,
                    placement.stageClearance(), others.size());
            // Both searches look around the anchor, keeping clear of the other stages' craters and
            // fitting craters of the scene's radius plus the optional second one; the relaxed one
            // is chosen on the last-resort rung.
            return relaxed(id) ? StageSearch.startRelaxed(overworld, id, placement, anchor, others, radius, offset)
                    : StageSearch.start(overworld, id, placement, anchor, others, radius, offset);
        });
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Stages() {}

    /** @return the event's stage as galaxy.dat records it, or null when it has none. */
    static Stage stage(MinecraftServer server, StoryEvent event) {
        CompoundTag data = GalaxyState.of(server).data();
        CompoundTag tag = GalaxyState.stage(data, event.id());
        return tag == null ? null : Stage.load(event.id(), tag);
    }

    /**
     * Starts the background search for a SHARED_SCENE's site and says why the scene is not ready.
     * A scene relative to another stage waits for that stage to be built.
     */
    private static StoryStatus.Status sceneSearch(MinecraftServer server, CompoundTag data, StoryEvent event) {
        // The scene's search runs in the overworld regardless of the relative stage's dimension.
        ServerLevel overworld = server.m_129783_();
        BlockPos from = null;
        // A scene placed relative to another stage can begin only once that stage is loaded and
        // BUILT; until then the reason names the stage it waits for.
        if (!event.scene().relativeTo().isEmpty()) {
            CompoundTag tag = GalaxyState.stage(data, event.scene().relativeTo());
            Stage origin = tag == null ? null : Stage.load(event.scene().relativeTo(), tag);
            if (origin == null
                    || GalaxyState.stageState(data, event.scene().relativeTo()) != GalaxyState.StageState.BUILT) {
                return new StoryStatus.Status(StoryStatus.Reason.PREREQUISITE, event.scene().relativeTo());
            }
            from = origin.center();
        }
        // A landmark anchor is resolved near the origin stage when there is one; without a
        // landmark the placement's own anchor is used, or the origin stage's centre directly when
        // the scene is relative.
        BlockPos anchor = StageSite.landmark(event.placement().anchor())
                ? StageSite.landmark(overworld, event.placement().anchor(), from) : (from == null
                ? StageSite.anchor(overworld, event.placement()) : from);
        // A missing anchor is reported as the scene being on its way, not as a failure, and
        // nothing is held.
        if (anchor == null) return new StoryStatus.Status(StoryStatus.Reason.ON_ITS_WAY, null);
        // The search resumes from the cursor galaxy.dat keeps.
        StageSearch.Cursor cursor = StageSearch.Cursor.load(GalaxyState.searchCursor(data, event.id()));
        // A world that generates no accepted biome, or a cursor that has run through every sample,
        // ends here with the place's readable name and starts no job.
        StoryStatus.Reason over = searchOver(generates(overworld, event), cursor.mayContinue());
        if (over != null) return new StoryStatus.Status(over, placeName(event.scene().location()));
        // At most one job per event; it searches the full widened band from the saved cursor and
        // logs which sample, ring and band it resumes at.
        SEARCHES.computeIfAbsent(event.id(), id -> {
            StoryEvent.Placement full = Stages.fullBand(event.placement());
            List<BlockPos> others = Stages.otherStageCentres(server, id);
            long total = StageSearch.totalSamples(full.minDistance(), full.maxDistance());
            StageSearch.Sample at = StageSearch.sampleAt(full.minDistance(), full.maxDistance(), cursor.next());
            DMZSparking.LOGGER.info("[Story] searching a site for the scene of {} - {} ground ({}), radius {}; "
                            + "{} to {} blocks from {} in bands {}, {} blocks clear of {} other stage(s); "
                            + "packet from sample {} of {} (ring {}, band {}); in the background.",
                    id, event.scene().biome(), event.scene().profile().isEmpty() ? "level" : event.scene().profile(),
                    SCENE_RADIUS, full.minDistance(), full.maxDistance(), anchor, Arrays.toString(Stages.bandMaxes(event.placement())),
                    full.stageClearance(), others.size(), cursor.next(), total,
                    at == null ? "-" : at.dist(), at == null ? "-"
                            : StageSearch.bandOf(at.dist(), Stages.bandMaxes(event.placement())));
            // SCENE_RADIUS, the scene's biome rule and the tolerance from its profile decide which
            // samples pass; the cursor makes the job start where the last saved packet ended.
            return StageSearch.start(overworld, id, full, anchor, others, SCENE_RADIUS,
                    event.scene().biome(), CrashSite.toleranceOf(event.scene().profile()), cursor);
        });
        // Returned whether a job was started now or was already running, so repeated reads give
        // the same status.
        return new StoryStatus.Status(StoryStatus.Reason.SEARCHING_TRAIL, null);
    }

    /**
     * Why a search can never pass on this world: a missing biome first, then a spent search.
     * null = the search may continue.
     */
    static StoryStatus.Reason searchOver(boolean generates, boolean mayContinue) {
        // A missing biome is checked first: it is reported even while samples remain, because more
        // sampling could never pass.
        if (!generates) return StoryStatus.Reason.BIOME_MISSING;
        if (!mayContinue) return StoryStatus.Reason.SEARCH_EXHAUSTED;
        return null;
    }

    /** Per event: whether this world generates a biome its scene's rule accepts - asked once. */
    private static final Map<String, Boolean> GENERATES = new ConcurrentHashMap<>();

    /**
     * Does this world's overworld generate a biome matching the scene's rule, read from the
     * generator's biome source. No rule means any ground will do.
     */
    static boolean generates(ServerLevel overworld, StoryEvent event) {
        // An empty or null rule accepts any ground, so such scenes are never reported as missing
        // their biome.
        String wanted = event.scene().biome();
        if (wanted == null || wanted.isEmpty()) return true;
        // Cached per event id for the run, and dropSearches clears it. The chunk generator's biome
        // source lists every biome it can place, and any with a positive wanted tier counts.
        return GENERATES.computeIfAbsent(event.id(), id -> {
            boolean any = overworld.m_7726_().m_8481_().m_62218_().m_207840_().stream()
                    .anyMatch(biome -> StageSearch.wantedTier(biome, wanted) > 0);
            if (!any) {
                // Builds the operator's way on: one finish command per quest of the event, joined
                // with ", then ", e.g. "/dmzquest finish a <player>, then /dmzquest finish b
                // <player>".
                StringBuilder way = new StringBuilder();
                for (String quest : event.quests()) {
                    way.append(way.length() == 0 ? "" : ", then ").append("/dmzquest finish ").append(quest).append(" <player>");
                }
                DMZSparking.LOGGER.warn("[Story] BIOME_MISSING for the scene of {}: this world's overworld generates "
                                + "no biome the rule '{}' accepts (the pack replaces the world generation) - no "
                                + "search is begun, the players read that {} has no ground here. DragonMineZ' own "
                                + "quests ask to stand in that biome too. Way on for an operator: {}.",
                        id, wanted, Stages.placeName(event.scene().location()), way);
            }
            return any;
        });
    }

    /** The built stage, or the status that says why there is none yet. */
    private static Object ensureStage(ServerPlayer player, StoryEvent event) {
        // Returns either a StoryStatus.Status explaining why there is no built stage yet, or the
        // built Stage; keep and step tell the two apart with instanceof.
        MinecraftServer server = player.m_20194_();
        GalaxyState galaxy = GalaxyState.of(server);
        CompoundTag data = galaxy.data();
        GalaxyState.StageState state = GalaxyState.stageState(data, event.id());
        ServerLevel overworld = server.m_129783_();
        long now = overworld.m_46467_();
        // No state recorded: the search side, where every branch answers with the reason the
        // player has to wait.
        if (state == null) {
            if (galaxy.readOnly()) {
                return new StoryStatus.Status(StoryStatus.Reason.WORLD, "the galaxy file is read-only here");
            }
            // A given-up event asks for the quest to be started by hand instead of searching
            // again.
            if (Stages.givenUp(event.id())) return new StoryStatus.Status(StoryStatus.Reason.MANUAL_START, null);
            Long hold = SEARCH_HOLD.get(event.id());
            if (hold != null && now < hold) {
                // The seconds left before the search may begin again.
                return new StoryStatus.Status(StoryStatus.Reason.BACKING_OFF,
                        String.valueOf((hold - now) / 20));
            }
            // Scenes take their own path, which also covers relative placement and the biome rule.
            if (event.kind() == StoryEvent.Kind.SHARED_SCENE) {
                return sceneSearch(server, data, event);
            }
            // Other kinds start like arrivals but on the relaxed path use radius 18 and no second
            // crater. A missing anchor leaves no job and sets no hold here, so the next read
            // simply tries again.
            SEARCHES.computeIfAbsent(event.id(), id -> {
                StoryEvent.Placement placement = searchPlacement(event);
                BlockPos anchor = StageSite.anchor(overworld, placement);
                if (anchor == null) return null;
                List<BlockPos> others = otherStageCentres(server, id);
                DMZSparking.LOGGER.info("[Story] searching a site for the stage of {} - {} to {} blocks from "
                                + "{} ({}), {} blocks clear of {} other stage(s); in the background.",
                        id, placement.minDistance(), placement.maxDistance(), placement.anchor(), anchor,
                        placement.stageClearance(), others.size());
                return relaxed(id) ? StageSearch.startRelaxed(overworld, id, placement, anchor, others, 18, null)
                        : StageSearch.start(overworld, id, placement, anchor, others);
            });
            // Reported as SEARCHING_SITE even when the anchor lookup failed and no job was
            // started.
            return new StoryStatus.Status(StoryStatus.Reason.SEARCHING_SITE, null);
        }
        // A state galaxy.dat stores but this code does not recognise is reported with the event
        // id.
        if (state == GalaxyState.StageState.UNKNOWN) {
            return new StoryStatus.Status(StoryStatus.Reason.STAGE_UNKNOWN, event.id());
        }
        // A known state whose tag Stage cannot load is reported the same way as an unknown one.
        Stage stage = Stage.load(event.id(), GalaxyState.stage(data, event.id()));
        if (stage == null) {
            return new StoryStatus.Status(StoryStatus.Reason.STAGE_UNKNOWN, event.id());
        }
        if (state == GalaxyState.StageState.INCOMING) {
            return new StoryStatus.Status(StoryStatus.Reason.INCOMING, null);
        }
        // The planned states remain. A scene's trail is faint and still says where it lies; other
        // kinds are on their way.
        if (state != GalaxyState.StageState.BUILT) {
            if (event.kind() == StoryEvent.Kind.SHARED_SCENE) {
                return new StoryStatus.Status(StoryStatus.Reason.TRAIL_FAINT, whereIsIt(player, stage));
            }
            return new StoryStatus.Status(StoryStatus.Reason.ON_ITS_WAY, null);
        }
        // Only a BUILT stage reaches this line.
        return stage;
    }

    /** Moves every planned or incoming stage on: verifies its site, sends it in and builds it on impact. */
    static void tickPlans(MinecraftServer server) {
        // The state is read each tick from galaxy.dat, so a verification or flight recorded on one
        // tick changes the branch taken on the next.
        GalaxyState galaxy = GalaxyState.of(server);
        if (galaxy.readOnly()) return; // we cannot record a verification we just made
        CompoundTag data = galaxy.data();
        long now = server.m_129783_().m_46467_();
        for (StoryEvent event : StoryEvents.all()) {
            GalaxyState.StageState state = GalaxyState.stageState(data, event.id());
            // Only stages between planning and building are moved on; built stages and ones not
            // yet planned are skipped.
            if (state != GalaxyState.StageState.PLANNED_UNVERIFIED && state != GalaxyState.StageState.PLANNED
                    && state != GalaxyState.StageState.INCOMING) continue;
            Stage stage = Stage.load(event.id(), GalaxyState.stage(data, event.id()));
            // A stage whose dimension is not loaded waits without a log line until the level
            // exists.
            ServerLevel level = stage == null ? null : levelOf(server, stage);
            if (level == null) continue;

            // Arrivals and scenes have their own routines; the branches below handle the remaining
            // crash kind.
            if (event.kind() == StoryEvent.Kind.WORLD_ARRIVAL) {
                tickArrival(server, level, event, stage, state, data, now);
            } else if (event.kind() == StoryEvent.Kind.SHARED_SCENE) {
                tickScene(server, level, event, stage, state, now);
            } else if (state == GalaxyState.StageState.INCOMING) {
                // Keep the disc held until impact, then land and build once it is loaded.
                Arrival.hold(level, event.id(), stage.center());
                // The impact tick was stored with the INCOMING state; before it the disc is only
                // kept loaded.
                if (now < GalaxyState.impactAt(data, event.id())) continue;
                // Landing and the strike need the disc loaded; until then the wait is reported and
                // retried next tick.
                if (!StageSearch.discLoaded(level, stage.center())) {
                    Arrival.stillLoading(event.id(), now);
                    continue;
                }
                Arrival.land(level, event.id());
                build(server, event, stage, null);
            } else {
                // Arrival.mayPrepare decides whether this site may be prepared now; if not, the
                // stage waits for a later tick.
                if (!Arrival.mayPrepare(level, event.id())) continue;
                // The disc is held loaded at radius 18, or 27 on the last resort, and nothing is
                // judged until every chunk of it is loaded.
                Arrival.hold(level, event.id(), List.of(stage.center()), heldRadius(event.id(), 18));
                if (!StageSearch.discLoaded(level, stage.center(), heldRadius(event.id(), 18))) {
                    Arrival.stillLoading(event.id(), now);
                    continue;
                }
                // PLANNED_UNVERIFIED sites are judged once against the loaded world; a PLANNED
                // stage goes straight to its flight.
                if (state == GalaxyState.StageState.PLANNED_UNVERIFIED) {
                    // While structures around the site are still unknown, the site cannot be judged.
                    if (StructureClearance.check(level, List.of(stage.center())).verdict()
                            == StructureClearance.Verdict.PENDING) {
                        Arrival.stillLoading(event.id(), now);
                        continue;
                    }
                    StringBuilder why = new StringBuilder();
                    // The relaxed validator checks only the ground at radius 18; the strict one
                    // also checks the placement band and the distance from every other stage's
                    // craters. Both append their reasons to why.
                    StageSearch.Validated real = relaxed(event.id())
                            ? StageSearch.validateRelaxed(level, stage.center().m_123341_(),
                            stage.center().m_123343_(), 18, why)
                            : StageSearch.validate(level, stage.center().m_123341_(), stage.center().m_123343_(),
                            event.placement(), otherStageCentres(server, event.id()), why);
                    // A site accepted only by the relaxed rules is logged as a warning with the
                    // validator's reasons.
                    if (real != null && relaxed(event.id())) {
                        DMZSparking.LOGGER.warn("[Story] the stage of {} lands by the last resort - {}.", event.id(), why);
                    }
                    if (real == null) {
                        // The world refused the candidate: drop it and let the search go on.
                        GalaxyEvents.discardUnverifiedStage(server, event.id(), why.toString());
                        Arrival.release(server, event.id(), "the world refused the candidate");
                        StageSearch.Job job = SEARCHES.get(event.id());
                        if (job != null) job.refused(why.toString(), stage.center());
                        continue;
                    }
                    // The verified stage is rebuilt on the validated ground and plane fit, keeping
                    // the planned dimension and radii.
                    Stage verified = Stage.crash(event.id(), stage.dimension(), real.ground(), stage.detectRadius(),
                            stage.fightRadius(), real.fit());
                    // If galaxy.dat does not take the verification, the stage stays unverified and
                    // is judged again on a later tick.
                    if (!GalaxyEvents.verifyStage(server, event.id(), verified.save())) continue;
                    DMZSparking.LOGGER.info("[Story] site for the stage of {} verified: stage center {}; plane "
                                    + "rise {}; maximum residual {}; {} heights on the disc; the 3\u00d73 came "
                                    + "in {} ticks.",
                            event.id(), real.ground(),
                            String.format(Locale.ROOT, "%.1f", real.fit().rise()),
                            String.format(Locale.ROOT, "%.1f", real.fit().residual()),
                            real.fit().samples(), Arrival.heldForTicks(event.id(), now));
                    stage = verified;
                }
                // The flight lasts 300 ticks, 15 seconds, from the start point Arrival.flightTo
                // picks toward the centre.
                Arrival.Flight flight = Arrival.flightTo(level, stage.center(), event.id());
                long impactAt = now + 300L;
                // Only when the INCOMING state with its impact tick is recorded is the search job
                // dropped and every player in the stage's level told of the meteor.
                if (GalaxyEvents.incomingStage(server, event.id(), impactAt, 300, flight.start())) {
                    SEARCHES.remove(event.id());
                    for (ServerPlayer hearer : level.m_6907_()) {
                        hearer.m_5661_(Component.m_237115_("message.dmzsparking.story.meteor")
                                .m_130940_(ChatFormatting.GOLD), false);
                    }
                    DMZSparking.LOGGER.info("[Story] the stage of {} is INCOMING: impact in {} s at {}, flight from {}.",
                            event.id(), 15, stage.center(), flight.start());
                }
            }
        }
    }


    /**
     * The arrival of one stage: while planned it verifies its craters and schedules the pods'
     * flights; once incoming, each pod comes down at its own impact tick.
     */
    private static void tickArrival(MinecraftServer server, ServerLevel level, StoryEvent event,
                                    Stage stage, GalaxyState.StageState state, CompoundTag data, long now) {
        // One crater radius serves every crater of the arrival.
        int r = stage.craterRadius();
        List<BlockPos> craters = stage.craters();
        // held is the crater list as StructurePods.dug filters it by the pod index recorded in the
        // stage tag; only these discs are held and must load before anything goes on.
        List<BlockPos> held = StructurePods.dug(craters, StructurePods.podIndex(GalaxyState.stage(data, event.id())));
        // Planned: verify the craters and schedule the pods' flights.
        if (state == GalaxyState.StageState.PLANNED_UNVERIFIED || state == GalaxyState.StageState.PLANNED) {
            // As for crash stages, Arrival.mayPrepare may keep the arrival waiting.
            if (!Arrival.mayPrepare(level, event.id())) return;
            Arrival.hold(level, event.id(), held, heldRadius(event.id(), r));
            // Nothing goes on until every dug crater's disc is loaded.
            for (BlockPos crater : held) {
                if (!StageSearch.discLoaded(level, crater, heldRadius(event.id(), r))) return;
            }
            // Craters are judged once, only in PLANNED_UNVERIFIED, after the structure check has a
            // verdict for every crater.
            if (state == GalaxyState.StageState.PLANNED_UNVERIFIED) {
                if (StructureClearance.check(level, craters).verdict() == StructureClearance.Verdict.PENDING) {
                    Arrival.stillLoading(event.id(), now);
                    return;
                }
                // Each crater is validated at the crater radius; the first refusal discards the
                // whole candidate, because the arrival needs all its craters.
                List<BlockPos> grounds = new ArrayList<>();
                for (BlockPos crater : craters) {
                    StringBuilder why = new StringBuilder();
                    StageSearch.Validated ok = relaxed(event.id())
                            ? StageSearch.validateRelaxed(level, crater.m_123341_(), crater.m_123343_(), r, why)
                            : StageSearch.validate(level, crater.m_123341_(), crater.m_123343_(),
                            event.placement(), otherStageCentres(server, event.id()), why, r);
                    // A crater accepted only by the relaxed rules is logged with its number and
                    // the reasons.
                    if (ok != null && relaxed(event.id())) {
                        DMZSparking.LOGGER.warn("[Story] crater {} of the arrival of {} lands by the last resort - {}.",
                                grounds.size() + 1, event.id(), why);
                    }
                    if (ok == null) {
                        // The candidate is dropped and its search told why.
                        GalaxyEvents.discardUnverifiedStage(server, event.id(), "crater " + (grounds.size() + 1) + ": " + why);
                        Arrival.release(server, event.id(), "the world refused the candidate");
                        StageSearch.Job refused = SEARCHES.get(event.id());
                        if (refused != null) refused.refused(why.toString(), stage.center());
                        return;
                    }
                    // grounds keeps the validated crater centres in crater order; its size also
                    // numbers the crater in the messages.
                    grounds.add(ok.ground());
                }
                // With a single validated crater and more than one pod, the second crater is the
                // pod structure's position.
                BlockPos podGround = grounds.size() == 1 && event.scene().pods() > 1
                        ? StructurePods.podFor(server, event) : null;
                // The first ground becomes the first crater. The second is the second validated
                // ground, or the pod structure's position, or null for a single-pod arrival.
                Stage verified = Stage.arrival(event.id(), stage.dimension(), grounds.get(0),
                        grounds.size() > 1 ? grounds.get(1) : podGround,
                        r, stage.detectRadius(), stage.fightRadius());
                CompoundTag verifiedData = verified.save();
                // Index 1 is marked as the pod in the saved tag, so the INCOMING part digs nothing
                // there.
                if (podGround != null) StructurePods.markPod(verifiedData, 1);
                // If galaxy.dat does not take the verification, the arrival stays unverified and
                // is judged again later.
                if (!GalaxyEvents.verifyStage(server, event.id(), verifiedData)) return;
                DMZSparking.LOGGER.info("[Story] site for the arrival of {} verified: craters at {}; the chunks came in {} ticks.",
                        event.id(), grounds, Arrival.heldForTicks(event.id(), now));
                // craters is re-read from the verified stage, so the schedule below uses the
                // validated grounds.
                stage = verified;
                craters = stage.craters();
            }
            // The schedule: every pod's impact tick and where its flight starts.
            long[] impactAts = new long[craters.size()];
            // One flight start per crater, stored as three doubles.
            double[][] from = new double[craters.size()][];
            for (int i = 0; i < craters.size(); i++) {
                Arrival.Flight flight = Arrival.flightTo(level, craters.get(i), event.id());
                // Pod i lands 300 ticks from now plus i times the scene's second-pod delay; with a
                // delay of 100 the two pods land at now + 300 and now + 400.
                impactAts[i] = now + 300L + (long) i * event.scene().secondPodDelay();
                from[i] = new double[]{flight.start().f_82479_, flight.start().f_82480_, flight.start().f_82481_};
            }
            // The state change must be recorded before the search is dropped and players are told;
            // the message is plural for more than one crater.
            if (GalaxyEvents.incomingArrival(server, event.id(), impactAts, 300, from)) {
                SEARCHES.remove(event.id());
                for (ServerPlayer player : level.m_6907_()) {
                    player.m_5661_(Component.m_237115_(
                            craters.size() > 1 ? "message.dmzsparking.story.meteors"
                                    : "message.dmzsparking.story.meteor")
                            .m_130940_(ChatFormatting.GOLD), false);
                }
                DMZSparking.LOGGER.info("[Story] the arrival of {} is INCOMING: {} pod(s), first impact in {} s at {}.",
                        event.id(), craters.size(), 15, craters);
            }
            // A planned arrival stops here; the INCOMING part below runs on later ticks.
            return;
        }
        if (state != GalaxyState.StageState.INCOMING) return;
        // INCOMING: each pod comes down at its own impact tick; the last crater ends the arrival.
        Arrival.hold(level, event.id(), held, r);
        // One row per pod; index 0 is read as the impact tick and index 5 above 0.5 as already
        // built.
        double[][] flights = GalaxyState.flights(data, event.id());
        // No flights recorded yet: nothing can come down.
        if (flights == null) return;
        // The loop is bounded by both arrays, so a stage with fewer craters than flight rows
        // ignores the extra rows.
        for (int i = 0; i < flights.length && i < craters.size(); i++) {
            if (flights[i][5] > 0.5 || now < (long) flights[i][0]) continue;
            String key = event.id() + "#" + i;
            // A dug crater is marked built only through the strike's callback; STRUCK keeps the
            // pod from being struck again before that mark shows in its row.
            if (STRUCK.contains(key)) continue;
            BlockPos crater = craters.get(i);
            if (i == StructurePods.podIndex(GalaxyState.stage(data, event.id()))) {
                // The pod's crater holds DragonMineZ' own structure: nothing is dug there.
                STRUCK.add(key);
                Arrival.land(level, key);
                GalaxyEvents.craterBuilt(server, event.id(), i);
                // The arrival is announced only when GalaxyEvents.thunderOnce grants it for this
                // event.
                if (GalaxyEvents.thunderOnce(server, event.id())) {
                    Arrival.announce(level, stage, event, now);
                }
                DMZSparking.LOGGER.info("[Story] the arrival of {}: pod {} came down at DragonMineZ' {} at {} - nothing dug there.",
                        event.id(), i + 1, event.podStructure(), crater);
            } else if (!StageSearch.discLoaded(level, crater, r)) {
                Arrival.stillLoading(event.id(), now);
            } else {
                // The loop index is copied into an effectively final local so the callback can use
                // it.
                int idx = i;
                STRUCK.add(key);
                Arrival.land(level, key);
                // The strike digs the crater at radius r and records it as built through the
                // callback.
                CrashSite.strike(level, crater, r, () -> GalaxyEvents.craterBuilt(server, event.id(), idx));
                if (GalaxyEvents.thunderOnce(server, event.id())) {
                    Arrival.announce(level, stage, event, now);
                }
                DMZSparking.LOGGER.info("[Story] the arrival of {}: pod {} struck at {} in {}.",
                        event.id(), i + 1, crater, stage.dimension());
            }
        }
        // The arrival is complete only when every crater is recorded as built and the build itself
        // is recorded; the held chunks are then released 200 ticks later.
        if (GalaxyState.allCratersBuilt(data, event.id()) && GalaxyEvents.buildStage(server, event.id(), null)) {
            Arrival.releaseLater(event.id(), now + 200L);
            DMZSparking.LOGGER.info("[Story] the arrival of {} is complete: {} crater(s) and wreck(s) at East City at {} - the world remembers it.",
                    event.id(), craters.size(), craters);
        }
    }

    /**
     * The scene: no craters - the stage IS its centre. Settling it validates the ground and
     * remembers the centre; the actors wait for a player to come near.
     */
    private static void tickScene(MinecraftServer server, ServerLevel level, StoryEvent event,
                                  Stage stage, GalaxyState.StageState state, long now) {
        // Scenes are only verified and settled here; once settled or built, tickPresence takes
        // over.
        if (state != GalaxyState.StageState.PLANNED_UNVERIFIED && state != GalaxyState.StageState.PLANNED) return;
        if (!Arrival.mayPrepare(level, event.id())) return;
        // With a combat figure the held radius also covers the figure's walking room around the
        // point, so the combat point can be searched inside loaded chunks.
        int held = holdRadius(stage.craterRadius(), combatWidth(event),
                !event.scene().combatFigure().isEmpty());
        Arrival.hold(level, event.id(), List.of(stage.center()), held);
        if (!StageSearch.discLoaded(level, stage.center(), held)) {
            Arrival.stillLoading(event.id(), now);
            return;
        }
        Vec3 grounds = null;
        // Only an unverified scene is judged; a PLANNED one goes straight to settling.
        if (state == GalaxyState.StageState.PLANNED_UNVERIFIED) {
            if (StructureClearance.check(level, List.of(stage.center())).verdict() == StructureClearance.Verdict.PENDING) {
                Arrival.stillLoading(event.id(), now);
                return;
            }
            StringBuilder why = new StringBuilder();
            // Scenes are validated at the stage's crater radius with the tolerance of the scene's
            // ground profile.
            StageSearch.Validated ok = StageSearch.validate(level, stage.center().m_123341_(), stage.center().m_123343_(),
                    event.placement(), otherStageCentres(server, event.id()), why, stage.craterRadius(),
                    CrashSite.toleranceOf(event.scene().profile()));
            // A refused candidate is dropped, its chunks released and its search told why, so the
            // search can go on.
            if (ok == null) {
                GalaxyEvents.discardUnverifiedStage(server, event.id(), why.toString());
                Arrival.release(server, event.id(), "the world refused the candidate");
                StageSearch.Job job = SEARCHES.get(event.id());
                if (job != null) job.refused(why.toString(), stage.center());
                return;
            }
            // The paprika scene refuses a candidate with more than PAPRIKA_MAX_TRUNKS tree
            // trunks in its disc.
            if (PAPRIKA.equals(event.scene().biome())) {
                // Trunks are counted on the validated ground within the crater radius.
                int trunks = CrashSite.trunks(level, ok.ground(), stage.craterRadius());
                // Three trunks or fewer pass; a fourth refuses the candidate the same way as a
                // failed validation.
                if (trunks > PAPRIKA_MAX_TRUNKS) {
                    why.append("too many trees: ").append(trunks)
                            .append(" trunks in the disc, at most ").append(PAPRIKA_MAX_TRUNKS);
                    GalaxyEvents.discardUnverifiedStage(server, event.id(), why.toString());
                    Arrival.release(server, event.id(), "the world refused the candidate");
                    StageSearch.Job job = SEARCHES.get(event.id());
                    if (job != null) job.refused(why.toString(), stage.center());
                    return;
                }
            }
            // A scene with a combat figure needs a point the figure can stand and fight on,
            // or the candidate is refused with the cause.
            if (!event.scene().combatFigure().isEmpty()) {
                grounds = combatPoint(level, event, ok.ground(), why);
                if (grounds == null) {
                    GalaxyEvents.discardUnverifiedStage(server, event.id(), why.toString());
                    Arrival.release(server, event.id(), "the world refused the candidate");
                    StageSearch.Job job = SEARCHES.get(event.id());
                    if (job != null) job.refused(why.toString(), stage.center());
                    return;
                }
            }
            // The scene stage stores its actors and the combat point, which is null when the scene
            // has no combat figure.
            Stage verified = Stage.scene(event.id(), stage.dimension(), ok.ground(), stage.craterRadius(),
                    stage.detectRadius(), stage.fightRadius(), event.scene().actors(), grounds);
            // If galaxy.dat does not take the verification, the scene stays unverified and is
            // judged again later.
            if (!GalaxyEvents.verifyStage(server, event.id(), verified.save())) return;
            DMZSparking.LOGGER.info("[Story] site for the scene of {} verified: centre {}; plane rise {}; maximum residual {}; the chunks came in {} ticks.",
                    event.id(), ok.ground(),
                    String.format(java.util.Locale.ROOT, "%.1f", ok.fit().rise()),
                    String.format(java.util.Locale.ROOT, "%.1f", ok.fit().residual()),
                    Arrival.heldForTicks(event.id(), now));
        }
        // A scene is never struck. Only when settleStage is recorded does the search end, the
        // chunks get released after 200 ticks and the paprika scene get its dressing.
        if (GalaxyEvents.settleStage(server, event.id())) {
            SEARCHES.remove(event.id());
            Arrival.releaseLater(event.id(), now + 200L);
            if (PAPRIKA.equals(event.scene().biome())) {
                SceneDressing.paprika(level, stage.center(), stage.craterRadius());
            }
            DMZSparking.LOGGER.info("[Story] the scene of {} is set at {} ({}) - nothing built, its actors come with the first player near.",
                    event.id(), stage.center(), event.scene().location());
        }
    }

    /**
     * The fighting ground: a point near {@code ground} where the scene's combat figure can stand,
     * or {@code null} with the reason appended to {@code why}.
     */
    private static Vec3 combatPoint(ServerLevel level, StoryEvent event, BlockPos ground, StringBuilder why) {
        // The figure's type is read from the entity registry by the id the scene names.
        EntityType<?> figure = ForgeRegistries.ENTITY_TYPES.getValue(
                ResourceLocation.m_135820_(event.scene().combatFigure()));
        // A null type refuses the candidate, with the id named in the reason.
        if (figure == null) {
            why.append("the scene's combat figure ").append(event.scene().combatFigure()).append(" is no entity of this game");
            return null;
        }
        // The search for a point starts one block above the ground block, at its horizontal
        // middle.
        Vec3 centre = new Vec3(ground.m_123341_() + 0.5, ground.m_123342_() + 1.0, ground.m_123343_() + 0.5);
        WaitingActor.Stand room = new WaitingActor.Stand(event.scene().openSky(), figure);
        // WaitingActor.standable looks for a point where the figure's hitbox fits, with open sky
        // as the scene requires.
        Vec3 grounds = WaitingActor.standable(level, centre, room);
        // The refusal spells out the hitbox and what it needs: a footprint of 2r + 1 blocks for
        // the footprint radius r, so r = 2 needs 5, and the headroom in free blocks.
        if (grounds == null) {
            why.append("no combat point for ").append(figure.m_20676_().getString())
                    .append(" within ").append(16)
                    .append(" blocks of the centre - its hitbox (")
                    .append(figure.m_20678_()).append(" x ").append(figure.m_20679_())
                    .append(") needs a ").append(2 * WaitingActor.Stand.footprintRadius(figure.m_20678_()) + 1)
                    .append("-wide level footprint and ").append(WaitingActor.Stand.headroom(figure.m_20679_()))
                    .append(" free blocks");
            return null;
        }
        // The log gives the point in whole blocks and its distance from the centre to one decimal.
        DMZSparking.LOGGER.info("[Story] combat point of {} for {} at {} {} {} - {} blocks from the centre; the waiting one stands and fights there, his larger form appears there.",
                event.id(), figure.m_20676_().getString(),
                (int) Math.floor(grounds.f_82479_), (int) Math.floor(grounds.f_82480_), (int) Math.floor(grounds.f_82481_),
                String.format(java.util.Locale.ROOT, "%.1f", grounds.m_82554_(centre)));
        return grounds;
    }

    /**
     * The radius preparation holds a site: its crater, widened for the combat figure's ground
     * when the scene has one.
     */
    public static int holdRadius(int craterRadius, double figureWidth, boolean combatFigure) {
        // Without a figure the crater radius is held. With one, the walking room is the footprint
        // radius plus one, at least 2, added to a reach of 16; radius 14 with footprint radius 1
        // gives max(14, 16 + 2) = 18.
        if (!combatFigure) return craterRadius;
        int walk = Math.max(2, WaitingActor.Stand.footprintRadius(figureWidth) + 1);
        return Math.max(craterRadius, 16 + walk);
    }

    /** Hitbox width of the scene's combat figure, 0 if it has none. */
    private static double combatWidth(StoryEvent event) {
        // An empty combat figure id gives width 0, and so does an id with no registered type.
        EntityType<?> figure = event.scene().combatFigure().isEmpty() ? null
                : ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(event.scene().combatFigure()));
        return figure == null ? 0.0D : figure.m_20678_();
    }

    // Events whose built stage has no fighting ground; each is warned about once.
    private static final Set<String> PLACEMENT_PENDING = ConcurrentHashMap.newKeySet();

    /** Translation keys of the fight refusals. */
    static final String LEVEL_SOLO = "message.dmzsparking.story.level_needed";
    /**
     * Key of the level refusal when more than one party member is known; the line names the
     * members below the level.
     */
    static final String LEVEL_PARTY = "message.dmzsparking.story.level_needed_party";
    /**
     * Key of the refusal when the scene's combat figure has no point to fight on.
     */
    static final String GROUND = "message.dmzsparking.story.ground_not_ready";
    /**
     * Biome rule of the scene that gets the trunk limit on verification and SceneDressing.paprika
     * on settling.
     */
    static final String PAPRIKA = "paprika_open_wasteland";
    /**
     * At most this many tree trunks in the disc; four or more refuse the candidate.
     */
    static final int PAPRIKA_MAX_TRUNKS = 3;

    /**
     * Two seconds after a scene's fight ends, during which observers are not ensured again;
     * finished writes now plus 40 into PRESENCE_GUARD, and tickPresence and approach wait for it.
     */
    static final long PRESENCE_GUARD_TICKS = 40L;

    /**
     * Gives a built stage its combat point if it lacks one, and moves the waiting actors there.
     */
    private static void ensureCombatPoint(MinecraftServer server, ServerLevel level, StoryEvent event, Stage stage) {
        // Waits until the entities around the centre are loaded, so the waiting actors can be
        // found and moved.
        if (!WaitingActor.entitiesLoaded(level, Vec3.m_82512_(stage.center()))) return;
        EntityType<?> figure = ForgeRegistries.ENTITY_TYPES.getValue(
                ResourceLocation.m_135820_(event.scene().combatFigure()));
        // When WaitingActor.onHold reports the figure as held at the point above the centre,
        // nothing is done this tick.
        if (WaitingActor.onHold(level,
                new Vec3(stage.center().m_123341_() + 0.5, stage.center().m_123342_() + 1.0,
                        stage.center().m_123343_() + 0.5), figure)) return;
        StringBuilder why = new StringBuilder();
        // The point is searched from the stored centre, exactly as verification does.
        Vec3 point = combatPoint(level, event, stage.center(), why);
        if (point == null) {
            // Set.add is true only the first time, so the warning is logged once per event until a
            // point is found.
            if (PLACEMENT_PENDING.add(event.id())) {
                DMZSparking.LOGGER.warn("[Story] PLACEMENT_PENDING: the built stage of {} has no fighting ground - {}. Its confrontation is refused until the stage is re-planned.",
                        event.id(), why);
            }
            return;
        }
        // The point must be recorded in galaxy.dat before any actor is moved; if it is not, the
        // attempt is repeated on a later tick.
        if (!GalaxyEvents.setCombatPoint(server, event.id(), point)) return;
        PLACEMENT_PENDING.remove(event.id());
        // get(0) needs at least one actor spawn. Waiting actors are looked for in a 64 by 80 by 64
        // box around the first spawn; observers and actors of other stages stay where they are.
        Stage.ActorSpawn old = stage.actorSpawns().get(0);
        AABB around = AABB.m_165882_(old.pos(), 64.0, 80.0, 64.0);
        for (Entity idle : level.m_6249_((Entity) null, around,
                e -> WaitingActor.isWaiting(e) && !WaitingActor.isObserver(e)
                        && event.id().equals(WaitingActor.stageOf(e)))) {
            // Each waiting actor is set on the ground at the point, turned toward the stage
            // centre, and its motion zeroed.
            idle.m_7678_(point.f_82479_, WaitingActor.groundedY(level, point), point.f_82481_,
                    StoryController.yawTowards(point, Vec3.m_82512_(stage.center())), 0.0F);
            idle.m_20256_(Vec3.f_82478_);
            DMZSparking.LOGGER.info("[Story] the waiting {} of {} moved from {} to the combat point {} {} {} - once, the stage keeps its centre.",
                    idle.m_6095_().m_20676_().getString(), event.id(), old.pos(),
                    (int) Math.floor(point.f_82479_), (int) Math.floor(point.f_82480_), (int) Math.floor(point.f_82481_));
        }
    }

    /**
     * A refused confrontation: its translation key, the players below the level, and the level needed.
     */
    public record Gate(String key, String below, int level) {

        /** Plain statement of which gate turned the confrontation back. */
        public String detail() {
            // The ground gate is named as such; any level gate states the level and the names
            // below it.
            return GROUND.equals(key) ? "no fighting ground for the largest figure yet"
                    : "level " + level + " needed: " + below;
        }

        /** The chat line, in the recipient's own language. */
        MutableComponent line(StoryEvent event) {
            // The arguments differ by key: the party line takes the names below, the level and the
            // actor; the solo line the actor and the level; the ground line only the actor.
            if (LEVEL_PARTY.equals(key)) return Component.m_237110_(key, below, level, event.actorName());
            if (LEVEL_SOLO.equals(key)) return Component.m_237110_(key, event.actorName(), level);
            return Component.m_237110_(key, event.actorName());
        }
    }

    /**
     * A shared scene's fight: which players are below the level, and whether the combat figure
     * has a point to fight on. {@code null} means let in.
     */
    public static Gate sceneGate(StoryEvent event, int need, boolean hasCombatPoint,
                                 Map<String, Integer> partyLevels) {
        // Only shared scenes are gated. A need of 0 skips the level check; everyone below need is
        // named, and the solo key is chosen when at most one entry is known. The level gate comes
        // first, so it wins over the ground gate. Need 20 with {A=25, B=12} gives LEVEL_PARTY with
        // "B".
        if (event.kind() != StoryEvent.Kind.SHARED_SCENE) return null;
        if (need > 0) {
            List<String> below = new ArrayList<>();
            for (Map.Entry<String, Integer> member : partyLevels.entrySet()) {
                if (member.getValue() < need) below.add(member.getKey());
            }
            if (!below.isEmpty()) {
                return new Gate(partyLevels.size() <= 1 ? LEVEL_SOLO : LEVEL_PARTY,
                        String.join(", ", below), need);
            }
        }
        if (!event.scene().combatFigure().isEmpty() && !hasCombatPoint) {
            return new Gate(GROUND, "", need);
        }
        return null;
    }

    /** Level requirement the quest carries, {@code 0} if none. */
    static int levelFor(StoryEvent event, String questId) {
        // The event is not consulted; the level comes from the quest's start requirements alone.
        return dmzLevelFor(questId);
    }

    /** Highest LEVEL start condition of the quest, {@code 0} if none. */
    static int dmzLevelFor(String questId) {
        // A null id, an unknown quest or missing start requirements all give 0; otherwise the
        // largest minimum among LEVEL conditions counts, so minimums of 10 and 15 give 15.
        Quest quest = questId == null ? null : QuestRegistry.getQuest(questId);
        QuestPrerequisites start = quest == null ? null : quest.getStartRequirements();
        int level = 0;
        if (start != null && start.conditions() != null) {
            for (QuestPrerequisites.Condition c : start.conditions()) {
                if (c.getType() == QuestPrerequisites.ConditionType.LEVEL && c.getMinLevel() != null) {
                    level = Math.max(level, c.getMinLevel());
                }
            }
        }
        return level;
    }

    /** Level of the player and of every member of the player's party, by name. */
    static Map<String, Integer> partyLevels(ServerPlayer player) {
        // Insertion ordered with the player first, so the names a Gate reports follow this order;
        // entries are keyed by profile name.
        Map<String, Integer> levels = new LinkedHashMap<>();
        levels.put(player.m_36316_().getName(), levelOf(player));
        for (ServerPlayer ally : PartyManager.getAllPartyMembers(player)) {
            // Null party entries are skipped.
            if (ally == null) continue;
            levels.put(ally.m_36316_().getName(), levelOf(ally));
        }
        return levels;
    }

    /** The player's level, 0 without stats. */
    private static int levelOf(ServerPlayer player) {
        // A player without the stats capability counts as level 0, so a positive level gate
        // refuses them.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data == null ? 0 : data.getLevel();
    }

    /**
     * Crater positions of every other event's stage already recorded; the validators keep
     * candidates away from them.
     */
    static List<BlockPos> otherStageCentres(MinecraftServer server, String exceptEventId) {
        // Every crater of every other event's recorded stage counts, whatever that stage's state,
        // so both craters of an arrival keep new sites away.
        List<BlockPos> out = new ArrayList<>();
        CompoundTag data = GalaxyState.of(server).data();
        for (StoryEvent event : StoryEvents.all()) {
            if (event.id().equals(exceptEventId)) continue;
            CompoundTag tag = GalaxyState.stage(data, event.id());
            Stage stage = tag == null ? null : Stage.load(event.id(), tag);
            if (stage != null) out.addAll(stage.craters());
        }
        return out;
    }

    /** Strikes the stage at its centre and records it as built. */
    private static boolean build(MinecraftServer server, StoryEvent event, Stage stage, ServerPlayer actor) {
        // Nothing is struck when the stage's dimension is not loaded.
        ServerLevel origin = levelOf(server, stage);
        if (origin == null) {
            DMZSparking.LOGGER.warn("[Story] the stage of {} lies in {}, which is not loaded - not built.",
                    event.id(), stage.dimension());
            return false;
        }
        // The strike is made first; if the build is then not recorded, false is returned.
        CrashSite.strike(origin, stage.center());
        if (!GalaxyEvents.buildStage(server, event.id(), actor)) return false;
        long now = origin.m_46467_();
        // The stage is announced and its held chunks released 200 ticks later.
        Arrival.announce(origin, stage, event, now);
        Arrival.releaseLater(event.id(), now + 200L);
        DMZSparking.LOGGER.info("[Story] the stage of {} struck at {} in {}.",
                event.id(), stage.center(), stage.dimension());
        return true;
    }
    /**
     * The story's stages: the background searches for their ground, and how a
     * player approaching a planned stage is let in, queued or turned away.
     */

    /** Game time from which a shared scene's observers are ensured, per event id. */
    private static final Map<String, Long> PRESENCE_GUARD = new ConcurrentHashMap<>();

    /**
     * Advances every stage search by one step, logs each finished packet and
     * plans the stage once ground is found.
     */
    static void tickSearches(MinecraftServer server) {
        // Nothing to do when no search runs, which is the usual case.
        if (SEARCHES.isEmpty()) return;
        ServerLevel overworld = server.m_129783_();
        long now = overworld.m_46467_();
        for (Map.Entry<String, StageSearch.Job> entry : SEARCHES.entrySet()) {
            String id = entry.getKey();
            StageSearch.Job job = entry.getValue();
            StoryEvent event = StoryEvents.byId(id);
            // A job of an event that no longer exists, or one that does not belong to this server,
            // is dropped.
            if (event == null || !job.belongsTo(server)) {
                SEARCHES.remove(id);
                continue;
            }
            // A finished job waits in the map until its stage goes INCOMING or settles, which
            // removes it.
            if (job.phase() == StageSearch.Job.Phase.DONE) continue;
            // A paused job only checks whether its pause is over; it does no work on this tick.
            if (job.phase() == StageSearch.Job.Phase.PAUSED) {
                job.resumeIfDue(now);
                continue;
            }
            // One step of search work; found is set only when this step produced a candidate.
            StageSearch.Candidate found = StageSearch.step(job);
            // Jobs with a cursor, the scene searches, report every finished packet; the cursor is
            // saved to galaxy.dat so a restart resumes where the packet ended.
            if (job.cursor() != null && job.outcome() != null
                    && job.phase() != StageSearch.Job.Phase.SEARCHING) {
                StageSearch.Outcome packet = job.outcome();
                StageSearch.Cursor cursor = job.cursor();
                int[] bands = bandMaxes(event.placement());
                // The packet's first and last sample indexes are turned into ring distances; the
                // last index is never below the first, even for an empty packet.
                StageSearch.Sample first = StageSearch.sampleAt(
                        job.placement().minDistance(), job.placement().maxDistance(), job.packetFrom());
                StageSearch.Sample last = StageSearch.sampleAt(
                        job.placement().minDistance(), job.placement().maxDistance(),
                        Math.max(job.packetFrom(), packet.nextIndex() - 1));
                // A failed packet that reached the end of the sample list exhausts the cursor
                // before it is saved, so sceneSearch reports SEARCH_EXHAUSTED from then on.
                if (job.phase() == StageSearch.Job.Phase.FAILED && packet.atEnd()) {
                    cursor = cursor.exhaust();
                }
                GalaxyEvents.saveSearchCursor(server, id, cursor.save());
                DMZSparking.LOGGER.info(
                        "[Story] search packet for {}: samples {}-{} of {} (rings {}-{}, band {}{}); "
                                + "refused - biome {}, wet {}, slope {}, near a stage {}, excluded {}; biomes seen: {}. "
                                + "Cumulative: {} samples, refused - biome {}, wet {}, slope {}, near a stage {}, excluded {}; {} samples remain; biomes seen: {}.",
                        id, job.packetFrom(), Math.max(job.packetFrom(), packet.nextIndex() - 1), packet.total(),
                        first == null ? "-" : first.dist(),
                        last == null ? "-" : last.dist(),
                        first == null ? "-" : StageSearch.bandOf(first.dist(), bands),
                        last != null && first != null
                                && StageSearch.bandOf(last.dist(), bands)
                                        != StageSearch.bandOf(first.dist(), bands)
                                ? "-" + StageSearch.bandOf(last.dist(), bands) : "",
                        packet.refusedBiome(), packet.refusedWet(), packet.refusedSlope(),
                        packet.refusedNearStage(), packet.refusedExcluded(), packet.biomesSeenLine(8),
                        cursor.samples(), cursor.refusedBiome(), cursor.refusedWet(), cursor.refusedSlope(),
                        cursor.refusedNear(), cursor.refusedExcluded(), Math.max(0, packet.total() - cursor.next()),
                        cursor.biomesLine(8));
                DMZSparking.LOGGER.info(
                        "[Story] search time for {}: packet {} took {} ms on the background worker; {} s since this search began on this server run; fallbacks held {}.",
                        id, job.packets(), packet.millis(),
                        String.format(Locale.ROOT, "%.1f", (System.currentTimeMillis() - job.startedMs()) / 1000.0),
                        cursor.fallbacks().size());
                // A failed packet either ends the search for good or pauses it.
                if (job.phase() == StageSearch.Job.Phase.FAILED) {
                    // Once exhausted the job is dropped and nothing restarts it by itself.
                    if (cursor.exhausted()) {
                        SEARCHES.remove(id);
                        DMZSparking.LOGGER.warn(
                                "[Story] SEARCH_EXHAUSTED for the scene of {}: all {} samples of {} to {} blocks examined, no ground for {} - the search ends here, nothing begins again by itself.",
                                id, packet.total(), job.placement().minDistance(), job.placement().maxDistance(),
                                event.kind() == StoryEvent.Kind.SHARED_SCENE
                                        ? placeName(event.scene().location()) : id);
                        continue;
                    }
                    // Otherwise the job pauses for a time derived from how long the packet took,
                    // then continues at the cursor's next sample.
                    long pause = StageSearch.packetPauseTicks(packet.millis());
                    job.pause(now + pause);
                    DMZSparking.LOGGER.info(
                            "[Story] no first choice for the scene of {} in this packet - the next continues at sample {} in {} s.",
                            id, cursor.next(), String.format(Locale.ROOT, "%.1f", pause / 20.0));
                    continue;
                }
            }
            // A search that ran through its whole band without ground falls back one rung.
            if (job.phase() == StageSearch.Job.Phase.FAILED
                    && event.kind() != StoryEvent.Kind.SHARED_SCENE
                    && job.outcome() != null && job.outcome().best() == null && job.outcome().atEnd()) {
                // The job is dropped so the next rung can start a fresh one.
                SEARCHES.remove(id);
                SiteFallback was = FALLBACK.getOrDefault(id, SiteFallback.NONE);
                StoryEvent east = StoryEvents.byId("saiyans_arrive");
                // East City is the next rung only from NONE, only when the arrival event exists,
                // only when the event is not already anchored at East City, and only when an
                // anchor for East City's band can be found now.
                boolean eastCity = was == SiteFallback.NONE && east != null
                        && !"east_city".equals(event.placement().anchor())
                        && StageSite.anchor(overworld, eastCityBand(event.placement(), east.placement())) != null;
                SiteFallback next = nextFallback(was, eastCity);
                FALLBACK.put(id, next);
                if (next == SiteFallback.OVER) {
                    // Long.MAX_VALUE keeps ensureArrival and ensureStage from ever starting
                    // another search this run.
                    SEARCH_HOLD.put(id, Long.MAX_VALUE);
                    DMZSparking.LOGGER.warn(
                            "[Story] no site for {} even by the last resort - {}. Nothing is searched again "
                                    + "this server run; the quest is never skipped - DragonMineZ' Start is free "
                                    + "for it, the player starts the fight himself.", id, job.report());
                    continue;
                }
                // Clearing the hold lets the next rung start on the very next call.
                SEARCH_HOLD.remove(id);
                DMZSparking.LOGGER.warn(
                        "[Story] no site for {} in its band ({} to {} blocks from {}) - {}. "
                                + "Falling back to {}.",
                        id, job.placement().minDistance(), job.placement().maxDistance(),
                        job.placement().anchor(), job.report(),
                        next == SiteFallback.EAST_CITY
                                ? "East City as Vegeta and Nappa ("
                                        + searchPlacement(event).minDistance() + " to "
                                        + searchPlacement(event).maxDistance() + " blocks)"
                                : "anywhere in the band: any biome and slope, never water, lava or air, "
                                        + "never a build");
                continue;
            }
            // Any other failure, a scene or a search that stopped before the end of its band,
            // backs off and widens.
            if (job.phase() == StageSearch.Job.Phase.FAILED) {
                SEARCHES.remove(id);
                // Each failure widens the band of the next try.
                int failures = SEARCH_WIDENED.merge(id, 1, Integer::sum);
                // Scenes wait 30 seconds, other kinds five minutes.
                long hold = event.kind() == StoryEvent.Kind.SHARED_SCENE
                        ? 600L : 6000L;
                SEARCH_HOLD.put(id, now + hold);
                DMZSparking.LOGGER.warn(
                        "[Story] no site for the stage of {} - {}. Trying again in {} seconds, the band "
                                + "widened to {} blocks.", id, job.report(), hold / 20,
                        widened(event.placement(), failures).maxDistance());
                continue;
            }
            // No candidate this step: the job continues on the next tick.
            if (found == null) continue;
            // Horizontal distance only: both points are put at y 0 before the squared distance is
            // taken.
            double distance = Math.sqrt(new BlockPos(found.x(), 0, found.z())
                    .m_123331_(new BlockPos(job.anchor.m_123341_(), 0, job.anchor.m_123343_())));
            DMZSparking.LOGGER.info(
                    "[Story] candidate for the stage of {}: stage center {} {} {}; "
                            + "distance from anchor {}; plane rise {}; maximum residual {}; samples checked {}; "
                            + "search duration {} ms; biome {}.",
                    id, found.x(), (int) Math.round(found.fit().centreY()), found.z(),
                    Math.round(distance),
                    String.format(Locale.ROOT, "%.1f", found.fit().rise()),
                    String.format(Locale.ROOT, "%.1f", found.fit().residual()),
                    job.generatorSamples, System.currentTimeMillis() - job.startedMs,
                    found.biome());
            DMZSparking.LOGGER.info("[Story] candidate for the stage of {} - {}.", id, job.report());
            // A tier above 1 is logged as a fallback chosen from the held fallbacks after the
            // whole band held no first choice.
            if (found.tier() > 1) {
                DMZSparking.LOGGER.info(
                        "[Story] the site of {} is a fallback of tier {}: every sample from {} to {} "
                                + "blocks examined, no DragonMineZ rocky ground among them; {} instead, the "
                                + "best of the held fallbacks ({} more held) - in every text it stays {}.",
                        id, found.tier(), job.placement().minDistance(), job.placement().maxDistance(),
                        found.biome(), job.cursor() == null ? 0 : job.cursor().fallbacks().size(),
                        event.kind() == StoryEvent.Kind.SHARED_SCENE
                                ? placeName(event.scene().location()) : id);
            }
            // The ground's height is the plane fit's centre height, rounded.
            BlockPos ground = new BlockPos(found.x(),
                    (int) Math.round(found.fit().centreY()), found.z());
            // The kind shapes the plan: arrivals get a second crater at the job's offset when
            // there is one, scenes their actors and no combat point, other kinds a crash with the
            // plane fit. Every plan uses 48 and 128 as its radii.
            Stage planned = event.kind() == StoryEvent.Kind.WORLD_ARRIVAL
                    ? Stage.arrival(id, overworld.m_46472_().m_135782_(), ground,
                            job.secondOffset == null ? null : ground.m_121955_(job.secondOffset),
                            job.radius, 48, 128)
                    : event.kind() == StoryEvent.Kind.SHARED_SCENE
                            ? Stage.scene(id, overworld.m_46472_().m_135782_(), ground,
                                    job.radius, 48, 128,
                                    event.scene().actors(), null)
                            : Stage.crash(id, overworld.m_46472_().m_135782_(), ground,
                                    48, 128, found.fit());
            // When galaxy.dat does not take the plan, the job is dropped so a later read starts
            // afresh; on success it stays until the stage goes INCOMING or settles.
            if (!GalaxyEvents.planStage(server, id, planned.save())) {
                SEARCHES.remove(id);
            }
        }
    }

    static void dropSearches() {
        // Running jobs are stopped before they are forgotten, then every per-run search state is
        // cleared, so the fallback ladder starts again at NONE.
        StageSearch.shutdownJobs(SEARCHES.values());
        SEARCHES.clear();
        GENERATES.clear();
        SEARCH_HOLD.clear();
        SEARCH_WIDENED.clear();
        FALLBACK.clear();
    }

    /** A distance rounded to the nearest ten blocks, at least ten. */
    public static long roundedDistance(double blocks) {
        // Rounds to the nearest ten with a floor of ten: 234.9 gives 230, 236 gives 240, 3 gives
        // 10.
        return Math.max(10, Math.round(blocks / 10.0) * 10);
    }

    /** Reads the stage of an event whose encounter is already active. */
    static StoryStatus.Status keep(ServerPlayer player, PlayerQuestData pqd,
                                   StoryEvent event, double battlePower) {
        // A status from ensureStage goes straight back; only a built stage is aimed at and
        // approached.
        Object stage = ensureStage(player, event);
        if (stage instanceof StoryStatus.Status status) return status;
        StoryTracker.aim(player, event, (Stage) stage);
        return approach(player, pqd, event, (Stage) stage,
                Encounter.State.ACTIVE, battlePower);
    }

    /** Reads the stage of an event whose encounter is available. */
    static StoryStatus.Status step(ServerPlayer player, PlayerQuestData pqd, StoryEvent event, double battlePower) {
        // As keep, except that the encounter is AVAILABLE, which lets the out-of-range signal be
        // told once.
        Object stage = ensureStage(player, event);
        if (stage instanceof StoryStatus.Status status) return status;
        StoryTracker.aim(player, event, (Stage) stage);
        return approach(player, pqd, event, (Stage) stage,
                Encounter.State.AVAILABLE, battlePower);
    }

    /** One stage read, shared by {@link #step} and {@link #keep}. */
    private static StoryStatus.Status approach(ServerPlayer player, PlayerQuestData pqd,
                                        StoryEvent event, Stage stage,
                                        Encounter.State encounter, double battlePower) {
        ServerLevel level = player.m_284548_();
        ResourceLocation dim = level.m_46472_().m_135782_();
        // The quest the reading player is on for this event, picked from their completed quests; a
        // different runner replaces it below.
        String questKey = event.currentQuest(pqd::isQuestCompleted);

        // A dead player is answered as unsafe before any range or session logic.
        if (!player.m_6084_()) {
            return new StoryStatus.Status(StoryStatus.Reason.UNSAFE,
                    StoryController.unsafeWhy(false, true, false, false, false));
        }
        // A quest that follows a scheduled transition is never driven from here.
        if (!event.reachable(questKey)) {
            return new StoryStatus.Status(StoryStatus.Reason.NOT_DRIVEN, questKey
                    + " follows a scheduled transition this build does not run");
        }

        // Leaving detect range clears the lead's cooling and the lead line, so coming back starts
        // fresh.
        if (!stage.inDetectRange(dim, player.m_20182_())) {
            cooled(event.id()).remove(stageLead(player).m_20148_());
            TOLD.remove(leadLineKey(event, player));
            DMZSparking.LOGGER.debug(
                    "[Story] {} is {} from the stage of {} at {}.",
                    player.m_36316_().getName(), whereIsIt(player, stage),
                    event.id(), stage.center());
            // The signal is told once, and only while the encounter is still available.
            if (encounter == Encounter.State.AVAILABLE && !StoryState.signalTold(player, event.id())) {
                StoryState.markSignalTold(player, event.id());
                // A scene tells its trail line with where it is; other kinds tell a plain signal.
                player.m_5661_(event.kind() == StoryEvent.Kind.SHARED_SCENE
                        ? Component.m_237110_(event.trailMessage(), new Object[]{whereIsIt(player, stage)})
                                .m_130940_(ChatFormatting.GOLD)
                        : Component.m_237115_("message.dmzsparking.story.signal").m_130940_(ChatFormatting.GOLD),
                        false);
            }
            // Outside detect range the answer is always TRAVEL with the distance and direction.
            return new StoryStatus.Status(StoryStatus.Reason.TRAVEL, whereIsIt(player, stage));
        }

        // One session per event, shared by every player reading this stage.
        StageSession session = StageSessions.of(event.id());
        long now = level.m_46467_();
        ServerPlayer lead = stageLead(player);
        UUID key = lead.m_20148_();
        // True when the player is the lead or the lead also stands within detect range.
        boolean leadHere = lead == player
                || stage.inDetectRange(lead.m_284548_().m_46472_().m_135782_(), lead.m_20182_());
        // The quest that runs is the session runner's, or the one the lead brings here.
        ServerPlayer controller = session.owns(player.m_20148_()) ? sessionRunner(session, player)
                : leadHere ? runnerAt(lead, player, event, stage) : player;
        // When someone else runs the step, their quest data decides the quest key from here on.
        if (controller != player) {
            StatsData runnerData = StatsProvider.get(
                    StatsCapability.INSTANCE, controller).orElse(null);
            // A runner without stats or quest data cannot drive the step.
            if (runnerData == null || runnerData.getPlayerQuestData() == null) {
                return new StoryStatus.Status(StoryStatus.Reason.NO_CHARACTER, null);
            }
            pqd = runnerData.getPlayerQuestData();
            questKey = event.currentQuest(pqd::isQuestCompleted);
            if (!event.reachable(questKey)) {
                return new StoryStatus.Status(StoryStatus.Reason.NOT_DRIVEN, questKey
                        + " follows a scheduled transition this build does not run");
            }
        }
        // A free stage still held by a departure only queues the player.
        if (session.state() == StageSession.State.FREE && heldByDeparture(event)) {
            session.enqueue(key);
            return new StoryStatus.Status(StoryStatus.Reason.SCENE_CLEARING,
                    departingName(event));
        }

        // Observers are ensured at each read unless the guard after a finished fight is still
        // running.
        if (event.kind() == StoryEvent.Kind.SHARED_SCENE
                && now >= PRESENCE_GUARD.getOrDefault(event.id(), 0L)) {
            WaitingActor.ensureObservers(level, event, stage);
        }

        StoryStatus.Reason reserved = event.kind() == StoryEvent.Kind.SHARED_SCENE
                ? StoryStatus.Reason.RESERVED_SCENE : StoryStatus.Reason.RESERVED;

        // A party member whose lead is elsewhere waits for the lead to start the fight.
        if (!session.owns(player.m_20148_()) && !leadHere) {
            Component line = Component.m_237110_("message.dmzsparking.story.party_lead_starts",
                    new Object[]{event.actorName(), lead.m_36316_().getName()});
            // The lead line is sent once per event and player until the player leaves range.
            if (TOLD.add(leadLineKey(event, player))) {
                player.m_5661_(line.m_6881_().m_130940_(ChatFormatting.GOLD), false);
            }
            return new StoryStatus.Status(StoryStatus.Reason.SCENE,
                    event.actorName() + " waits for your party - "
                            + lead.m_36316_().getName() + " starts the fight.");
        }

        // A controller who still owes this step takes the free session back to catch it up.
        if (session.state() == StageSession.State.FREE
                && StoryState.owes(controller, event.id(), questKey)) {
            // The catch-up takes the session back as a fight for the controller with the party
            // present, and the waiting actor stands down for that quest.
            session.fight(controller.m_20148_(), presentParty(lead, stage, player), now);
            WaitingActor.standDown(level, event, stage, questKey, session.sessionId());
            // Logged once per situation.
            String owed = event.id() + "|" + questKey + "|" + StoryState.owedState(controller);
            // put returns the previous string; the line is logged only when the situation changed.
            if (!owed.equals(CATCHING_UP.put(controller.m_20148_(), owed))) {
                DMZSparking.LOGGER.info(
                        "[Story] {} owes {} at the scene of {} ({}) - the session is his again to catch it up.",
                        controller.m_36316_().getName(), questKey, event.id(),
                        StoryState.owedState(controller));
            }
        }

        // Players inside the session are answered from the session's own state.
        if (session.owns(player.m_20148_())) {
            if (session.state() == StageSession.State.RESERVED) {
                // While reserved, only the lead gets the offer again.
                if (lead == player) offerPlate(lead, session, event, questKey);
                return new StoryStatus.Status(reserved, event.actorName());
            }
            // Marks presence now, which tickSessions reads through abandoned to decide whether the
            // fight was abandoned.
            session.present(now);
            // The controller stored in the session is looked up online; null when offline or
            // unset.
            ServerPlayer holder = session.controller() == null ? null
                    : player.m_20194_().m_6846_().m_11259_(session.controller());
            // An owed step is settled or resumed before anything else.
            if (StoryState.owes(controller, event.id(), questKey)) {
                return catchUp(level, session, stage, controller, pqd, event, questKey);
            }
            // A shared scene whose previous step is done moves on to the next step.
            if (event.kind() == StoryEvent.Kind.SHARED_SCENE
                    && !pqd.isQuestCompleted(questKey) && pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.ACCEPTED
                    && pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.FAILED
                    && !event.questBefore(questKey).isEmpty()
                    && pqd.isQuestCompleted(event.questBefore(questKey))) {
                StoryStatus.Status moved = sequenceStep(player, event,
                        event.questBefore(questKey), pqd);
                if (moved != null) return moved;
            }
            // The enemy is brought back for the session's holder when online, otherwise for the
            // controller.
            ensureEnemy(level, session, stage, holder == null ? controller : holder, questKey);
            return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
        }

        // A lead who cooled off is told why, if a gate still holds the step.
        if (cooled(event.id()).contains(key)) {
            // A cooled lead is told the gate's detail when a gate still holds, otherwise that the
            // actor lost interest.
            Gate gate = sceneGate(event, levelFor(event, questKey),
                    stage.combatPoint() != null, partyLevels(controller));
            if (gate != null) {
                return new StoryStatus.Status(StoryStatus.Reason.REQUIREMENTS, gate.detail());
            }
            return new StoryStatus.Status(StoryStatus.Reason.LOST_INTEREST, event.actorName());
        }

        // A free session serves the queue in order.
        if (session.state() == StageSession.State.FREE) {
            // Anyone but the front of the queue is enqueued and told their position.
            if (!session.isNext(key)) {
                return queued(player, session, session.enqueue(key));
            }
            // Front of the queue: the stage is reserved for the lead's party, the lead decides.
            session.dequeue(key);
            List<UUID> party = presentParty(lead, stage, player);
            // The reservation goes to the controller with the party present, and a waiting actor
            // is adopted for the quest.
            session.reserve(controller.m_20148_(), party, now);
            session.setWaitingActor(WaitingActor.adopt(level, event, session, stage, questKey));
            offerPlate(lead, session, event, questKey);
            // Members present hear that the lead decides; those absent hear they are too far.
            for (ServerPlayer member : PartyManager.getAllPartyMembers(lead)) {
                if (member != null && member != lead) {
                    member.m_5661_(Component.m_237110_(party.contains(member.m_20148_())
                                    ? "message.dmzsparking.story.party_lead_decides"
                                    : "message.dmzsparking.story.party_too_far",
                            new Object[]{event.actorName(), lead.m_36316_().getName()})
                            .m_130940_(ChatFormatting.GOLD), false);
                }
            }
            DMZSparking.LOGGER.info(
                    "[Story] the stage of {} is reserved for {} ({} member(s) there, {}'s step {} runs) - {} waits.",
                    event.id(), lead.m_36316_().getName(), party.size(),
                    controller.m_36316_().getName(), questKey, event.actorName());
            return new StoryStatus.Status(reserved, event.actorName());
        }
        // A session reserved or fought by someone else only queues the player.
        return queued(player, session, session.enqueue(key));
    }

    /** Sends the lead the offer for the waiting actor, with his power judged against the step. */
    private static void offerPlate(ServerPlayer lead, StageSession session,
                                   StoryEvent event, String questKey) {
        // Nothing is offered when no waiting actor id is set or the actor is not loaded in the
        // lead's level.
        UUID id = session.waitingActor();
        Entity actor = id == null ? null : lead.m_284548_().m_8791_(id);
        if (actor == null) return;
        double recommended = event.recommendedBPFor(questKey);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, lead).orElse(null);
        double power = stats == null ? 0.0 : stats.getBattlePower();
        // Without a recommended power the danger is READY; otherwise RecommendedPower judges the
        // lead's power against it.
        Prerequisites.Danger danger = recommended > 0.0
                ? RecommendedPower.judge(lead, QuestRegistry.getQuest(questKey),
                        questKey, power, recommended)
                : Prerequisites.Danger.READY;
        // The offer names the actor by its network id, so the client can point to it.
        OfferNet.send(lead, actor.m_19879_(), event.actorName(),
                recommended, power, danger);
    }

// --- Presence -----------------------------------------------------------------------------------------------

	private static void tellTooFar(ServerPlayer lead, List<UUID> party, StoryEvent event) {
		// Every party member missing from the party list is told in grey that they are too far.
		for (ServerPlayer member : PartyManager.getAllPartyMembers(lead)) {
			if (member != null && !party.contains(member.m_20148_())) {
				member.m_5661_(Component.m_237110_("message.dmzsparking.story.party_too_far", event.actorName(),
					lead.m_36316_().getName()).m_130940_(ChatFormatting.GRAY), false);
			}
		}
	}

	// --- Prerequisite cards ---------------------------------------------------------------------------------

	private static String leadLineKey(StoryEvent event, ServerPlayer player) {
		// One key per event and player, so the lead line is told once until TOLD forgets it on
		// leaving range.
		return event.id() + "|" + player.m_20148_() + "|lead";
	}

	private static StoryStatus.Status queued(ServerPlayer player, StageSession session, int position) {
		// The key holds the position, so a player hears again each time the position changes but
		// not twice at the same one.
		String told = session.sessionId() + "|" + player.m_20148_() + "|queued" + position;
		if (TOLD.add(told)) {
			// Position 1 is the next turn; position 3 reads "2 ahead of you".
			player.m_5661_(position <= 1
				? Component.m_237115_("message.dmzsparking.story.queued_next").m_130940_(ChatFormatting.GRAY)
				: Component.m_237110_("message.dmzsparking.story.queued", position - 1).m_130940_(
					ChatFormatting.GRAY), false);
		}
		return new StoryStatus.Status(StoryStatus.Reason.QUEUED,
			position <= 1 ? "you are next" : (position - 1) + " ahead of you");
	}

	static ChatFormatting dangerColour(Prerequisites.Danger danger) {
		// A null danger is grey, READY green, RISKY yellow, and any other value red.
		return danger == null ? ChatFormatting.GRAY
			: danger == Prerequisites.Danger.READY ? ChatFormatting.GREEN
			: danger == Prerequisites.Danger.RISKY ? ChatFormatting.YELLOW : ChatFormatting.RED;
	}

	private static Component faceLink(StoryEvent event) {
		// A yellow underlined line that runs the face command with the event's id when clicked.
		return Component.m_237110_("message.dmzsparking.story.face", event.actorName()).m_130938_(style ->
			style.m_131140_(ChatFormatting.YELLOW).m_131136_(true)
				.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
					"/dmzsparking story face " + event.id())));
	}

	/** Where is it, from where you stand -- straight-line distance and direction. */
	static String whereIsIt(ServerPlayer player, Stage stage) {
		// In another dimension only the stage's dimension is named; otherwise the rounded distance
		// and a compass direction.
		if (!player.m_284548_().m_46472_().m_135782_().equals(stage.dimension()))
			return "in " + stage.dimension();
		return roundedDistance(stage.distanceFrom(player.m_20182_())) + " blocks to the "
			+ StoryController.compass(player.m_20182_(), stage.center());
	}

	/**
	* Keeps each built stage's waiting figures in step with who is near: observers and the idle figure while a
	* driver is in range, and the scene's close once nobody drives it any more.
	*/
	static void tickPresence(MinecraftServer server) {
		// Runs over every event each tick; crash events go to crashPresence and only built scenes
		// are handled below.
		GalaxyState galaxy = GalaxyState.of(server);
		CompoundTag data = galaxy.data();
		for (StoryEvent event : StoryEvents.all()) {
			if (event.kind() == StoryEvent.Kind.SHARED_STAGE_PERSONAL_ENCOUNTER) {
				crashPresence(server, data, event);
				continue;
			}
			if (event.kind() == StoryEvent.Kind.SHARED_SCENE
				&& GalaxyState.stageState(data, event.id()) == GalaxyState.StageState.BUILT) {
				Stage stage = Stage.load(event.id(), GalaxyState.stage(data, event.id()));
				ServerLevel level = stage == null ? null : levelOf(server, stage);
				if (level == null) continue;
				ResourceLocation dim = level.m_46472_().m_135782_();
				// The older pending-leave flag makes the observers leave for every player now in
				// the level.
				if (leavePendingLegacy(server, event.id())) {
					List<UUID> online = new ArrayList<>();
					for (ServerPlayer p : level.m_6907_()) online.add(p.m_20148_());
					observersLeave(level, event, stage, online);
				} else if ("LOCAL_DEPARTED".equals(departure(server, event.id()))) {
					Stage there = nextSceneStage(server, event);
					StoryEvent next = nextScene(event);
					if (there != null) {
						setDeparture(server, event.id(), "DESTINATION_READY");
						for (ServerPlayer p : server.m_6846_().m_11314_()) {
							if ("LOCAL_DEPARTED".equals(StoryState.departure(p, event.id()))) {
								StoryState.setDeparture(p, event.id(), "DESTINATION_READY", null);
							}
						}
						DMZSparking.LOGGER.info("[Story] {} destination ready - the trail after {} points at {} from now on; {} left the scene long ago.",
							next == null ? "the next" : placeName(next.scene().location()), event.id(),
							there.center(), observerNames(event));
					} else {
						ensureNextSceneSearch(server, event);
					}
				}
				// A scene with a combat figure but no point yet only tries to get one; the rest
				// waits.
				if (!event.scene().combatFigure().isEmpty() && stage.combatPoint() == null) {
					ensureCombatPoint(server, level, event, stage);
					continue;
				}
				// The guard after a finished fight holds off observers and idle figures.
				if (level.m_46467_() < PRESENCE_GUARD.getOrDefault(event.id(), 0L)) continue;
				boolean driven = false;
				boolean idle = false;
				// Looks for a player in fight range whose controller drives the event; the loop
				// stops at the first controller for whom the idle figure is allowed.
				for (ServerPlayer player : level.m_6907_()) {
					if (!stage.inFightRange(dim, player.m_20182_())) continue;
					ServerPlayer controller = controllerOf(player);
					if (!StoryController.drives(controller, event)) continue;
					driven = true;
					if (idleAllowed(server, event, stage, controller)) {
						idle = true;
						break;
					}
				}
				// Observers and the idle figure appear only while driven and not held by a
				// departure. With nobody driving, no figure departing and the session free, the
				// scene checks whether it is over.
				if (driven && !heldByDeparture(event)) {
					WaitingActor.ensureObservers(level, event, stage);
					if (idle) WaitingActor.ensureIdle(level, event, stage);
				} else if (!driven && !departing(event.id())
					&& StageSessions.of(event.id()).state() == StageSession.State.FREE) {
					sceneOverHere(level, event, stage);
				}
			}
		}
	}

	private static void sceneOverHere(ServerLevel level, StoryEvent event, Stage stage) {
		// Only players in fight range who completed the closing quest count; with none, nothing
		// changes.
		ResourceLocation dim = level.m_46472_().m_135782_();
		List<UUID> done = new ArrayList<>();
		for (ServerPlayer player : level.m_6907_()) {
			StatsData d = stage.inFightRange(dim, player.m_20182_())
				? StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null) : null;
			if (d != null && d.getPlayerQuestData() != null
				&& d.getPlayerQuestData().isQuestCompleted(event.closingQuest())) {
				done.add(player.m_20148_());
			}
		}
		if (done.isEmpty()) return;
		UUID figure = WaitingActor.figureOf(event.id());
		Entity waiting = figure == null ? null : level.m_8791_(figure);
		// Only an idle waiting figure is removed.
		if (waiting != null && WaitingActor.isIdle(waiting)) {
			waiting.m_146870_();
			DMZSparking.LOGGER.info("[Story] the scene of {} is over for everybody near - its waiting {} (entity {}) goes.",
				event.id(), waiting.m_6095_().m_20675_(), figure);
		}
		boolean watched = false;
		// The observers leave only when at least one of them is found at its spawn.
		for (Stage.ActorSpawn at : stage.actorSpawns()) {
			watched |= !at.actor().isEmpty() && WaitingActor.observer(level, event, at.actor(), at.pos()) != null;
		}
		if (watched) observersLeave(level, event, stage, done);
	}

// --- Crash-site presence ------------------------------------------------------------------------------------

	private static void crashPresence(MinecraftServer server, CompoundTag data, StoryEvent event) {
		// Only built crash stages are looked at, and only while CrashSite has no edits pending.
		if (GalaxyState.stageState(data, event.id()) == GalaxyState.StageState.BUILT && CrashSite.pendingEdits() <= 0) {
			Stage stage = Stage.load(event.id(), GalaxyState.stage(data, event.id()));
			// A stage without actor spawns, or in an unloaded level, has nothing to show.
			ServerLevel level = stage != null && !stage.actorSpawns().isEmpty() ? levelOf(server, stage) : null;
			if (level == null) return;
			ResourceLocation dim = level.m_46472_().m_135782_();
			boolean idle = false;
			for (ServerPlayer player : level.m_6907_()) {
				if (!stage.inFightRange(dim, player.m_20182_())) continue;
				ServerPlayer controller = controllerOf(player);
				if (StoryController.drives(controller, event) && idleAllowed(server, event, stage, controller)) {
					idle = true;
					break;
				}
			}
			// The idle figure is ensured only when entities within 16 blocks of the first spawn
			// are loaded.
			if (idle && !heldByDeparture(event) && entitiesLoadedAround(level, stage.firstSpawn().pos(), 16)) {
				WaitingActor.ensureIdle(level, event, stage);
			}
			return;
		}
	}

	/** The first and last chunk coordinate covered by {@code coordinate} plus or minus {@code reach} blocks. */
	public static int[] chunkSpan(double coordinate, int reach) {
		// >> 4 divides by 16 rounding toward negative infinity. For 8.5 with reach 16, floor(-7.5)
		// = -8 gives chunk -1 and floor(24.5) = 24 gives chunk 1, the first row presenceProbe
		// expects.
		return new int[]{Mth.m_14107_(coordinate - reach) >> 4, Mth.m_14107_(coordinate + reach) >> 4};
	}

	private static boolean entitiesLoadedAround(ServerLevel level, Vec3 spot, int reach) {
		// Every chunk in the square span must be loaded and have its entities loaded; the first
		// gap returns false.
		int[] xs = chunkSpan(spot.f_82479_, reach);
		int[] zs = chunkSpan(spot.f_82481_, reach);
		for (int cx = xs[0]; cx <= xs[1]; cx++) {
			for (int cz = zs[0]; cz <= zs[1]; cz++) {
				if (level.m_7726_().m_7131_(cx, cz) == null || !level.m_143319_(ChunkPos.m_45589_(cx, cz))) {
					return false;
				}
			}
		}
		return true;
	}

	/** Self-check of the presence rules; returns what is wrong, or an empty string. */
	public static String presenceProbe() {
		// Self-test of the chunk span and the crash presence; an empty string means every check
		// passed.
		List<String> wrong = new ArrayList<>();
		int reach = 16;
		// Each row holds a coordinate and the expected first and last chunk at reach 16; 16.5
		// gives floor(0.5) = 0 and floor(32.5) = 32, so chunks 0 to 2.
		double[][] known = {{8.5, -1.0, 1.0}, {0.5, -1.0, 1.0}, {15.5, -1.0, 1.0}, {16.5, 0.0, 2.0}, {-0.5, -2.0, 0.0},
			{-16.5, -3.0, -1.0}};
		for (double[] k : known) {
			int[] span = chunkSpan(k[0], reach);
			if (span[0] != (int) k[1] || span[1] != (int) k[2]) {
				wrong.add("the chunks around " + k[0] + " run " + span[0] + ".." + span[1] + ", not " + (int) k[1]
					+ ".." + (int) k[2]);
			}
		}
		// The first spawn of a sample crash stage; every block up to 16 away along the diagonal
		// must fall inside the waited-for span.
		Vec3 rim = Stage.crash("raditz_arrives", ResourceLocation.m_135820_("minecraft:overworld"),
			new BlockPos(640, 70, -320), 48, 128, null).firstSpawn().pos();
		int[] xs = chunkSpan(rim.f_82479_, reach);
		int[] zs = chunkSpan(rim.f_82481_, reach);
		int bx = Mth.m_14107_(rim.f_82479_);
		int bz = Mth.m_14107_(rim.f_82481_);
		boolean covered = true;
		for (int d = -reach; d <= reach; d++) {
			covered &= bx + d >> 4 >= xs[0] && bx + d >> 4 <= xs[1] && bz + d >> 4 >= zs[0] && bz + d >> 4 <= zs[1];
		}
		// Spots at a chunk corner must wait for nine chunks: 0.5 spans -1 to 1 and -0.5 spans -2
		// to 0.
		int[] cornerX = chunkSpan(0.5, reach);
		int[] cornerZ = chunkSpan(-0.5, reach);
		if (!covered || (cornerX[1] - cornerX[0] + 1) * (cornerZ[1] - cornerZ[0] + 1) != 9) {
			wrong.add("the chunks waited for do not hold every block the rim spot " + rim
				+ " can move to, or a spot in a chunk's corner does not wait for nine");
		}
		// The crash presence expects this event to be a SHARED_STAGE_PERSONAL_ENCOUNTER with
		// exactly one quest.
		StoryEvent raditz = StoryEvents.byId("raditz_arrives");
		if (raditz == null || raditz.kind() != StoryEvent.Kind.SHARED_STAGE_PERSONAL_ENCOUNTER
			|| raditz.quests().size() != 1) {
			wrong.add("Raditz is no crash stage with one quest - the crash presence was built for that");
		}
		// The single-quest figure must stand on a free stage and not during the fight.
		List<String> one = List.of("saiyan_saga:1");
		if (!WaitingActor.standsAt(one, 0, "saiyan_saga:1", false)
			|| WaitingActor.standsAt(one, 0, "saiyan_saga:1", true)) {
			wrong.add("the crash stage's figure does not wait on a free stage, or waits beside the fight");
		}
		return String.join("; ", wrong);
	}

// --- The pursuit ---------------------------------------------------------------------------------------------------

	static final int CAST_TO_HIT = 25;

	/**
	 * Ticks from firing the finisher to the blow landing; the fifth step schedules the last one at
	 * now + 10, and showTicks adds it.
	 */
	public static final int FIRE_TO_HIT = 10;

	/**
	 * Blocks short of the downed figure where an approaching executioner stops; tickApproaches
	 * passes 1.75.
	 */
	public static final double APPROACH_STOP = 1.75;

	/**
	 * Blocks per tick on foot in an approach.
	 */
	public static final double WALK_SPEED = 0.22;

	/**
	 * Blocks per tick in flight in an approach.
	 */
	public static final double FLY_SPEED = 0.45;

	/**
	 * Executioners farther than this many blocks fly, nearer ones walk.
	 */
	public static final double FLY_BEYOND = 10;

	/**
	 * Most ticks an approach may run; the second step is scheduled this far ahead and cuts a
	 * running approach short.
	 */
	public static final int APPROACH_LIMIT = 60;

	/**
	 * Ticks the executioner looks down before the throw; the second and fourth steps wait 25.
	 */
	public static final int LOOK_DOWN_TICKS = 25;

	/**
	 * Blocks above the executioner the figure is hurled to.
	 */
	public static final double THROW_HEIGHT = 9;

	/**
	 * Ticks the throw takes; throwPoint divides by 14.
	 */
	public static final int THROW_TICKS = 14;

	/**
	 * Ticks the figure hangs at the top before the cast.
	 */
	public static final int HOLD_TICKS = 12;

	static final int TAKEOFF_PAUSE = 20;

// --- Party control ------------------------------------------------------------------------------------------

	static boolean idleAllowed(MinecraftServer server, StoryEvent event, Stage stage, ServerPlayer driver) {
		// The idle figure may only stand for a driver whose quest it stands for. A free session
		// then allows it; a fight allows it only while the fighting controller's quest lets it
		// wait; a reservation never does.
		String driverQuest = currentQuestOf(driver, event);
		if (driverQuest != null && WaitingActor.standsFor(event, stage, driverQuest, false)) {
			StageSession session = StageSessions.of(event.id());
			if (session.state() == StageSession.State.FREE) return true;
			if (session.state() == StageSession.State.FIGHTING && session.controller() != null) {
				ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
				String fightQuest = controller == null ? null : currentQuestOf(controller, event);
				return fightQuest != null && WaitingActor.waitsDuring(event, stage, fightQuest);
			}
			return false;
		}
		return false;
	}

	static String currentQuestOf(ServerPlayer player, StoryEvent event) {
		// Null player, missing stats or missing quest data all give null.
		StatsData data = player == null ? null
			: StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
		return pqd == null ? null : event.currentQuest(pqd::isQuestCompleted);
	}

	public static ServerPlayer controllerOf(ServerPlayer player) {
		// A non-leader member follows the leader; in dynamic mode only while PartyLead says the
		// member follows. Leaders, solo players and members whose leader is not found control
		// themselves.
		if (player != null && PartyManager.isInParty(player) && !PartyManager.isPartyLeader(player)) {
			ServerPlayer leader = PartyManager.getPartyLeader(player);
			if (leader == null) return player;
			if (!StoryController.dynamic()) return leader;
			return PartyLead.follows(leader, player) ? leader : player;
		}
		return player;
	}

	static ServerPlayer stageLead(ServerPlayer player) {
		// In dynamic mode PartyStage decides whether the party leader opens the stage for this
		// player; outside dynamic mode each player leads themselves.
		if (player != null && StoryController.dynamic()) {
			ServerPlayer leader = PartyManager.isInParty(player) ? PartyManager.getPartyLeader(player) : null;
			boolean opens = PartyStage.leaderOpens(PartyManager.isInParty(player), PartyManager.isPartyLeader(player),
				leader != null, leader != null && PartyLead.able(PartyLead.side(leader)));
			return opens ? leader : player;
		}
		return player;
	}

	static boolean presentAt(ServerPlayer member, Stage stage, ServerPlayer confirmer) {
		// A null member is never present.
		if (member == null) return false;
		boolean sameWorld = member.m_284548_().m_46472_().m_135782_().equals(stage.dimension());
		// The distance to the confirmer is infinite across levels, so it can only count within one
		// level.
		double toConfirmer = confirmer != null && confirmer.m_9236_() == member.m_9236_() ? member.m_20270_(confirmer)
			: Double.MAX_VALUE;
		// PartyStage.present weighs being the online player for the UUID, alive and not down,
		// able, in the stage's dimension, the distance from the stage and the distance to the
		// confirmer.
		return PartyStage.present(member.m_20194_().m_6846_().m_11259_(member.m_20148_()) == member,
			member.m_6084_() && !PartyDown.isDown(member), able(member), sameWorld,
			sameWorld ? stage.distanceFrom(member.m_20182_()) : Double.MAX_VALUE, toConfirmer);
	}

	static List<UUID> presentParty(ServerPlayer lead, Stage stage, ServerPlayer confirmer) {
		// The lead first, then the confirmer if different, then members present; never a
		// duplicate.
		List<UUID> out = new ArrayList<>();
		out.add(lead.m_20148_());
		if (confirmer != null && !confirmer.m_20148_().equals(lead.m_20148_())) out.add(confirmer.m_20148_());
		for (ServerPlayer member : PartyManager.getAllPartyMembers(lead)) {
			if (member != null && !out.contains(member.m_20148_())
				&& presentAt(member, stage, confirmer == null ? lead : confirmer)) {
				out.add(member.m_20148_());
			}
		}
		return out;
	}

	static ServerPlayer runnerAt(ServerPlayer lead, ServerPlayer player, StoryEvent event, Stage stage) {
		// Candidates are the lead, the reading player and the present members, in that order.
		List<ServerPlayer> candidates = new ArrayList<>();
		candidates.add(lead);
		if (player != lead) candidates.add(player);
		for (ServerPlayer member : PartyManager.getAllPartyMembers(lead)) {
			if (member != null && !candidates.contains(member) && presentAt(member, stage, lead)) {
				candidates.add(member);
			}
		}
		List<Integer> steps = new ArrayList<>();
		for (ServerPlayer c : candidates) {
			// Each candidate's step index in the event's quests, -1 when they have no quest or,
			// except for the reading player, do not drive the event.
			String quest = c != player && !StoryController.drives(c, event) ? null : currentQuestOf(c, event);
			steps.add(quest == null ? -1 : event.quests().indexOf(quest));
		}
		// PartyStage.runner picks an index; a negative answer falls back to the reading player.
		int at = PartyStage.runner(steps);
		return at < 0 ? player : candidates.get(at);
	}

	static ServerPlayer sessionRunner(StageSession session, ServerPlayer player) {
		// The stored controller runs the session for its members; anyone else, or an offline
		// controller, runs for themselves.
		ServerPlayer runner = session.controller() == null ? null
			: player.m_20194_().m_6846_().m_11259_(session.controller());
		return runner != null && session.owns(player.m_20148_()) ? runner : player;
	}

	static List<UUID> memberIds(ServerPlayer controller) {
		List<UUID> out = new ArrayList<>();
		// Outside dynamic mode every party member counts, or the controller alone without a party.
		if (!StoryController.dynamic()) {
			for (ServerPlayer member : PartyManager.getAllPartyMembers(controller)) {
				if (member != null) out.add(member.m_20148_());
			}
			if (out.isEmpty()) out.add(controller.m_20148_());
			return out;
		}
		// In dynamic mode the controller and the members on the same step as the controller.
		PartyLead.Side own = PartyLead.side(controller);
		out.add(controller.m_20148_());
		for (ServerPlayer member : PartyManager.getAllPartyMembers(controller)) {
			if (member != null && !member.m_20148_().equals(controller.m_20148_())
				&& PartyLead.sameStep(own, PartyLead.side(member))) {
				out.add(member.m_20148_());
			}
		}
		return out;
	}

	static List<ServerPlayer> followers(ServerPlayer controller) {
		List<ServerPlayer> out = new ArrayList<>();
		for (ServerPlayer member : PartyManager.getAllPartyMembers(controller)) {
			// Outside dynamic mode every other party member follows; in dynamic mode only those
			// whose controller is this one.
			if (member != null && !member.m_20148_().equals(controller.m_20148_())
				&& (!StoryController.dynamic() || controller.m_20148_().equals(controllerOf(member).m_20148_()))) {
				out.add(member);
			}
		}
		return out;
	}

	static void mirrorToFollowers(ServerPlayer controller) {
		String quest = StoryState.activeQuest(controller);
		boolean byStep = StoryController.dynamic();
		// In dynamic mode a follower is mirrored only when DragonMineZ holds the controller's
		// active quest for it.
		StoryState.mirror(controller, followers(controller), member -> !byStep || PartyLead.dmzHolds(member, quest));
	}

    /** A player deliberately faced the actor of a stage: reserve, refuse or start the fight. */
    public static void confront(ServerPlayer player, String stageId) {
        StoryEvent event = StoryEvents.byId(stageId);
        // Unknown, unstaged events, or arrivals switched off, ignore the confrontation.
        if (event == null || !event.staged() || !StoryModules.arrivals()) {
            return;
        }
        StageSession session = StageSessions.of(event.id());
        Stage stage = stage(player.m_20194_(), event);
        // The player must stand within the stage's detect range.
        if (stage == null || !stage.inDetectRange(player.m_284548_().m_46472_().m_135782_(), player.m_20182_())) {
            return;
        }
        ServerPlayer lead = stageLead(player);
        // A free stage still held by a departing figure only says the scene is clearing.
        if (session.state() == StageSession.State.FREE && departing(event.id())) {
            player.m_5661_(Component.m_237110_("message.dmzsparking.story.scene_clearing",
                    new Object[]{departingName(event)}).m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        // Anyone but the lead is told the lead starts it, unless a fight already runs.
        if (lead != player && session.state() != StageSession.State.FIGHTING) {
            player.m_5661_(Component.m_237110_("message.dmzsparking.story.party_lead_starts",
                    new Object[]{event.actorName(), lead.m_36316_().getName()}).m_130940_(ChatFormatting.GOLD),
                    false);
            return;
        }
        // A lapsed reservation is taken back when the lead faces the actor on purpose.
        if (session.state() == StageSession.State.FREE && cooled(event.id()).remove(lead.m_20148_())) {
            ServerPlayer runner = runnerAt(lead, player, event, stage);
            session.reserve(runner.m_20148_(), presentParty(lead, stage, player), player.m_284548_().m_46467_());
            session.setWaitingActor(WaitingActor.adopt(runner.m_284548_(), event, session, stage,
                    currentQuestOf(runner, event)));
            DMZSparking.LOGGER.info("[Story] {} faced {} on purpose after the reservation had lapsed - the stage of {} is theirs again.",
                    player.m_36316_().getName(), event.actorName(), event.id());
        }
        // A still free stage means nothing was reserved to start.
        if (session.state() == StageSession.State.FREE) {
            return;
        }
        // A running fight is neither restarted by its owners nor by a non-lead.
        if (session.state() == StageSession.State.FIGHTING
                && (session.owns(player.m_20148_()) || lead != player)) {
            return;
        }
        if (session.state() == StageSession.State.RESERVED && session.owns(player.m_20148_())) {
            long clicked = player.m_284548_().m_46467_();
            // The fight starts only when neither the lead's nor the player's classic scene goes
            // on, no scene gap holds the lead's current quest and no super take runs; otherwise
            // the player is told in the action bar.
            if (!ClassicScenes.sceneGoesOn(lead.m_20148_(), clicked)
                    && !ClassicScenes.sceneGoesOn(player.m_20148_(), clicked)
                    && !SceneGap.heldNow(lead.m_20148_(), StorySnapshot.currentQuest(lead))
                    && !SuperTakes.running(lead.m_20148_())) {
                // The offer is taken off the player's screen before starting.
                OfferNet.clear(player);
                ServerPlayer controller = sessionRunner(session, player);
                ServerLevel level = controller.m_284548_();
                long now = level.m_46467_();
                StatsData data = StatsProvider.get(StatsCapability.INSTANCE, controller)
                        .orElse(null);
                PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
                // Without quest data the runner cannot start anything, so the confrontation ends
                // silently.
                if (pqd == null) {
                    return;
                }
                String questKey = event.currentQuest(pqd::isQuestCompleted);
                if (!event.reachable(questKey)) {
                    DMZSparking.LOGGER.info("[Story] {} faced {} at the scene of {}, but {} follows a SCHEDULED transition this build does not run - nothing starts.",
                            player.m_36316_().getName(), event.actorName(), event.id(), questKey);
                    return;
                }
                Gate gate = sceneGate(event, levelFor(event, questKey), stage.combatPoint() != null,
                        partyLevels(controller));
                // A refused gate idles the waiting actor, frees the stage and puts the lead
                // on the cooled list. The lead's next deliberate confrontation reserves the stage
                // again through the branch above.
                if (gate != null) {
                    WaitingActor.idle(level, session.waitingActor(), event.id(), stage);
                    session.free();
                    cooled(event.id()).add(lead.m_20148_());
                    // The gate's line goes to the runner's party, or to the player alone without
                    // one.
                    List<ServerPlayer> told = new ArrayList<>(PartyManager.getAllPartyMembers(controller));
                    if (told.isEmpty()) {
                        told.add(player);
                    }
                    for (ServerPlayer member : told) {
                        if (member != null) {
                            member.m_5661_(gate.line(event).m_130940_(ChatFormatting.GOLD), false);
                        }
                    }
                    DMZSparking.LOGGER.info("[Story] {} faced {} at the scene of {} - refused by the scene's gate: {}; combat point {}.",
                            player.m_36316_().getName(), event.actorName(), event.id(),
                            gate.detail(), stage.combatPoint() == null ? "none" : "set");
                    return;
                }
                // A quest enemy that no longer fits at the combat point stops the start the same
                // way as a gate.
                String torn = fightingGroundWhy(level, event, stage, questKey);
                if (torn != null) {
                    WaitingActor.idle(level, session.waitingActor(), event.id(), stage);
                    session.free();
                    cooled(event.id()).add(lead.m_20148_());
                    for (ServerPlayer member : PartyManager.getAllPartyMembers(controller)) {
                        if (member != null) {
                            member.m_5661_(groundTorn(questKey, event), false);
                        }
                    }
                    DMZSparking.LOGGER.warn("[Story] {} faced {} at the scene of {} - {} is not started: {}.",
                            player.m_36316_().getName(), event.actorName(), event.id(), questKey, torn);
                    return;
                }
                // The runner is always in the fight's party, even when not present.
                List<UUID> party = presentParty(lead, stage, player);
                if (!party.contains(controller.m_20148_())) {
                    party.add(controller.m_20148_());
                }
                // The waiting actor is removed before DragonMineZ spawns the quest's enemy.
                WaitingActor.remove(level, session.waitingActor());
                session.setWaitingActor(null);
                WaitingActor.standDown(level, event, stage, questKey, session.sessionId());
                Stage.ActorSpawn at = stage.firstSpawn();
                // A quest not yet running is started through DragonMineZ; a running one is simply resumed.
                if (pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.ACCEPTED
                        && pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.FAILED) {
                    // The spawn plan places the enemy at the first spawn, exactly when a combat
                    // point exists.
                    registerPlan(level, controller.m_20148_(), questKey, event, at, stage.combatPoint() != null);
                    // The starting flag and the start scope are set only around the start call and
                    // always reset in finally, with the plan dropped.
                    StoryController.starting = true;
                    Component refused;
                    try (DynamicStartScope ignored = DynamicStartScope.open(questKey, event.ignoreStartBiome())) {
                        refused = QuestService.startQuest(controller, questKey);
                    } finally {
                        StoryController.starting = false;
                        SpawnPlans.drop(controller.m_20148_(), questKey);
                    }
                    // A refusal frees the stage and shows DragonMineZ' reason after "Not yet - ".
                    if (refused != null) {
                        session.free();
                        player.m_5661_(Component.m_237113_("Not yet - ").m_130940_(ChatFormatting.GRAY)
                                .m_7220_(refused), false);
                        DMZSparking.LOGGER.info("[Story] DragonMineZ did not start {} for {} at the stage: {} - the stage is free.",
                                questKey, controller.m_36316_().getName(), refused.getString());
                        return;
                    }
                    // After a start: the fight, the too-far notice, the next scene's search,
                    // tagging the spawned enemies and marking the quest as staged, then mirroring
                    // to followers.
                    session.fight(controller.m_20148_(), party, now);
                    tellTooFar(lead, party, event);
                    ensureNextSceneSearch(player.m_20194_(), event);
                    tagEnemies(level, stage, controller.m_20148_(), questKey, session);
                    StoryState.markStaged(controller, questKey);
                    StoryState.begin(controller, questKey, "stage:" + event.id());
                    mirrorToFollowers(controller);
                    double battlePower = data.getBattlePower();
                    double recommended = event.recommendedBPFor(questKey);
                    DMZSparking.LOGGER.info("[Story] {} started for {} at the stage of {} ({}).",
                            questKey, controller.m_36316_().getName(), event.id(),
                            recommended > 0.0
                                    ? RecommendedPower.line(controller,
                                    RecommendedPower.judge(controller, QuestRegistry.getQuest(questKey), questKey,
                                            battlePower, recommended), battlePower, recommended)
                                    : "no recommendation");
                    return;
                }
                // A quest already accepted or failed is resumed: the fight is taken back and the
                // enemy brought back if missing.
                session.fight(controller.m_20148_(), party, now);
                tellTooFar(lead, party, event);
                ensureNextSceneSearch(player.m_20194_(), event);
                ensureEnemy(level, session, stage, controller, questKey);
                DMZSparking.LOGGER.info("[Story] {} faced {} again at the stage of {} - the session is theirs again.",
                        player.m_36316_().getName(), event.actorName(), event.id());
                return;
            }
            player.m_5661_(Component.m_237113_("Not yet - the scene is still going on. Start the fight once it has ended.")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // Every other case is told the stage is not theirs.
        player.m_5661_(Component.m_237115_("message.dmzsparking.story.not_yours").m_130940_(ChatFormatting.GRAY),
                false);
    }

    /** Why the quest's enemy cannot stand at the combat point, or null when it fits (or needs no fit). */
    static String fightingGroundWhy(ServerLevel level, StoryEvent event, Stage stage, String questKey) {
        // Only stages with a combat point are checked; spread phases scatter the spawn anyway, and
        // a quest without a known enemy type needs no fit.
        if (stage.combatPoint() != null && questKey != null) {
            StoryEvent.QuestPhase phase = event.scene().phaseOf(questKey);
            if (phase != null && phase.spreadMax() > 0) {
                return null;
            }
            EntityType<?> type = WaitingActor.questEnemyType(questKey);
            if (type == null) {
                return null;
            }
            WaitingActor.Rest rest = WaitingActor.restAt(level, stage.firstSpawn().pos(),
                    WaitingActor.Stand.of(event, type));
            return rest.fits() ? null : type.m_20676_().getString() + " does not fit at the combat point: " + rest.why();
        }
        return null;
    }

    private static Component groundTorn(String questKey, StoryEvent event) {
        // Names the quest's enemy type, or the event's actor when there is none.
        EntityType<?> type = WaitingActor.questEnemyType(questKey);
        return Component.m_237110_("message.dmzsparking.story.ground_torn",
                new Object[]{type == null ? Component.m_237113_(event.actorName()) : type.m_20676_()})
                .m_130940_(ChatFormatting.GOLD);
    }

    /** Spread phases scatter the spawn around the point; otherwise the spawn is placed at it. */
    private static void registerPlan(ServerLevel level, UUID owner, String questKey, StoryEvent event,
            Stage.ActorSpawn at, boolean exact) {
        // Spread phases get a scattered spawn between their minimum and maximum; others are placed
        // at the point, exactly when asked.
        StoryEvent.QuestPhase phase = event.scene().phaseOf(questKey);
        if (phase != null && phase.spreadMax() > 0) {
            SpawnPlans.register(level, owner, questKey, at.pos(), at.yaw(), phase.spreadMin(), phase.spreadMax());
        } else {
            SpawnPlans.register(level, owner, questKey, at.pos(), at.yaw(), 0, 0, exact);
        }
    }

    static StoryStatus.Status sequenceStep(ServerPlayer player, StoryEvent event, String finished, PlayerQuestData pqd) {
        // No quest after the finished one: null, and the caller carries on.
        if (event.questAfter(finished).isEmpty()) {
            return null;
        }
        // IMMEDIATE transitions start the next quest in the same session; any other ends at a
        // checkpoint.
        if (event.transitionAfter(finished) == StoryEvent.Transition.IMMEDIATE) {
            return advance(player, event, finished, pqd);
        }
        return checkpoint(player, event, finished);
    }

    /** Ends the owner's fight after a finished quest and frees the stage until the next one is faced. */
    static StoryStatus.Status checkpoint(ServerPlayer player, StoryEvent event, String finished) {
        StageSession session = StageSessions.of(event.id());
        // Only the session's fighting owners reach a checkpoint; anyone else gets null.
        if (session.state() == StageSession.State.FIGHTING && session.owns(player.m_20148_())) {
            MinecraftServer server = player.m_20194_();
            Stage stage = stage(server, event);
            ServerLevel level = stage == null ? null : levelOf(server, stage);
            if (level != null) {
                // This session's actors go before the stage is freed.
                removeActors(level, stage, session.sessionId());
            }
            RESUMMON_AT.remove(session.sessionId());
            ServerPlayer controller = sessionRunner(session, player);
            session.free();
            // A scheduled transition locks the step; a checkpoint waits for the next deliberate
            // confrontation.
            boolean scheduled = event.transitionAfter(finished) == StoryEvent.Transition.SCHEDULED;
            for (ServerPlayer member : PartyManager.getAllPartyMembers(controller)) {
                if (member != null) {
                    member.m_5661_(Component.m_237110_(scheduled ? "message.dmzsparking.story.later"
                            : "message.dmzsparking.story.checkpoint", new Object[]{event.actorName()})
                            .m_130940_(ChatFormatting.GOLD), false);
                }
            }
            DMZSparking.LOGGER.info("[Story] {} done for {} at the scene of {} - {}: the stage is free, {} {} ({} next).",
                    finished, controller.m_36316_().getName(), event.id(),
                    scheduled ? "scheduled transition, locked" : "checkpoint", event.actorName(),
                    scheduled ? "steps back" : "waits for a deliberate confrontation", event.questAfter(finished));
            return scheduled
                    ? new StoryStatus.Status(StoryStatus.Reason.NOT_DRIVEN,
                    event.questAfter(finished) + " follows a scheduled transition this build does not run")
                    : new StoryStatus.Status(StoryStatus.Reason.CHECKPOINT, event.actorName());
        }
        return null;
    }

    /** Starts the next quest in the same session right after the finished one. */
    static StoryStatus.Status advance(ServerPlayer player, StoryEvent event, String finished, PlayerQuestData pqd) {
        String next = event.questAfter(finished);
        StageSession session = StageSessions.of(event.id());
        MinecraftServer server = player.m_20194_();
        Stage stage = stage(server, event);
        // Needs a next quest, a recorded stage and a player of the session; otherwise null.
        if (!next.isEmpty() && stage != null && session.owns(player.m_20148_())) {
            ServerPlayer controller = sessionRunner(session, player);
            ServerLevel level = controller.m_284548_();
            UUID sessionId = session.sessionId();
            AABB box = new AABB(stage.center()).m_82400_(stage.fightRadius());
            // Clear this session's fighting actors, leaving waiting ones alone.
            for (Entity e : level.m_6249_((Entity) null, box,
                    x -> sessionId != null && sessionId.equals(WaitingActor.sessionOf(x)) && !WaitingActor.isWaiting(x))) {
                e.m_146870_();
            }
            WaitingActor.remove(level, session.waitingActor());
            session.setWaitingActor(null);
            Stage.ActorSpawn at = stage.firstSpawn();
            // Read before the start, because a successful start settles the pending state.
            boolean wasPending = "TRANSFORM_PENDING".equals(StoryState.owedState(controller));
            String torn = fightingGroundWhy(level, event, stage, next);
            Component refused;
            if (torn != null) {
                refused = groundTorn(next, event);
            } else {
                registerPlan(level, controller.m_20148_(), next, event, at, stage.combatPoint() != null);
                StoryController.starting = true;
                try (DynamicStartScope ignored = DynamicStartScope.open(next, event.ignoreStartBiome())) {
                    refused = QuestService.startQuest(controller, next);
                } finally {
                    StoryController.starting = false;
                    SpawnPlans.drop(controller.m_20148_(), next);
                }
            }
            // A refusal frees the stage whether the ground was torn or DragonMineZ said no.
            if (refused != null) {
                session.free();
                StoryEvent.QuestPhase done = event.scene().phaseOf(finished);
                // A change into the next quest keeps it owed as TRANSFORM_PENDING, so catchUp
                // tries again at every read.
                boolean change = done != null && done.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT;
                String why = torn != null ? torn : refused.getString();
                String who = torn != null ? "the fighting ground" : "DragonMineZ";
                // A pending transformation repeats its refusal to the party only when the reason changes.
                boolean told = change && why.equals(StoryState.owedNote(controller));
                if (!told) {
                    for (ServerPlayer member : PartyManager.getAllPartyMembers(controller)) {
                        if (member != null) {
                            member.m_5661_(torn != null ? refused
                                    : Component.m_237113_("Not yet - ").m_130940_(ChatFormatting.GRAY).m_7220_(refused),
                                    false);
                        }
                    }
                }
                if (change) {
                    StoryState.owe(controller, event.id(), next, "TRANSFORM_PENDING");
                    if (told) {
                        DMZSparking.LOGGER.debug("[Story] TRANSFORM_PENDING: {} still refuses {} for {}: {}",
                                who, next, controller.m_36316_().getName(), why);
                    } else {
                        StoryState.setOwedNote(controller, why);
                        DMZSparking.LOGGER.warn("[Story] TRANSFORM_PENDING: {} did not let {} start for {} after the change in {}: {} - tried again at every step; {} is not fought again.",
                                who, next, controller.m_36316_().getName(), finished, why, event.actorName());
                    }
                } else {
                    DMZSparking.LOGGER.info("[Story] {} did not let {} start for {} after {}: {} - the scene is free.",
                            who, next, controller.m_36316_().getName(), finished, why);
                }
                // A torn ground is GROUND_TORN, DragonMineZ' refusal REQUIREMENTS.
                return new StoryStatus.Status(torn != null ? StoryStatus.Reason.GROUND_TORN
                        : StoryStatus.Reason.REQUIREMENTS, why);
            }
            // A pending change that now started is settled and its catch-up log reset.
            if (wasPending) {
                StoryState.settle(controller);
                CATCHING_UP.remove(controller.m_20148_());
                DMZSparking.LOGGER.info("[Story] TRANSFORM_PENDING resolved: DragonMineZ started {} for {}.", next,
                        controller.m_36316_().getName());
            }
            tagEnemies(level, stage, controller.m_20148_(), next, session);
            StoryState.markStaged(controller, next);
            StoryState.begin(controller, next, "stage:" + event.id());
            mirrorToFollowers(controller);
            for (ServerPlayer member : PartyManager.getAllPartyMembers(controller)) {
                if (member != null) {
                    Present.line(member, null,
                            Component.m_237110_("message.dmzsparking.story.enters", new Object[]{event.actorName()}));
                }
            }
            DMZSparking.LOGGER.info("[Story] {} done for {} at the scene of {} - {} starts in the same session: {} enters.",
                    finished, controller.m_36316_().getName(), event.id(), next, event.actorName());
            return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, next);
        }
        return null;
    }

    /** After a credited quest, the next actor waits at the combat point until the party faces him there. */
    private static void giantWaits(ServerLevel level, End e, ServerPlayer owner, String next, UUID moonId, Gate below) {
        // Owed state and calm are cleared, then the session is freed and reserved again for the
        // controller's members with a waiting figure for the next quest.
        StoryState.settle(owner);
        StoryState.setCalm(owner, "", 0L);
        ServerPlayer controller = controllerOf(owner);
        Stage stage = stage(level.m_7654_(), e.event());
        StageSession session = StageSessions.of(e.event().id());
        session.free();
        UUID giant = null;
        // No figure is adopted when there is no stage or the reservation is refused.
        if (stage != null && session.reserve(controller.m_20148_(), memberIds(controller), level.m_46467_())) {
            giant = WaitingActor.adopt(level, e.event(), session, stage, next);
            session.setWaitingActor(giant);
        }
        Entity figure = giant == null ? null : level.m_8791_(giant);
        Entity moon = moonId == null ? null : level.m_8791_(moonId);
        // The moon projectile passes to the waiting figure as its owner.
        if (moon instanceof Projectile held && figure != null) {
            held.m_5602_(figure);
        }
        Component name = figure == null ? Component.m_237113_(e.event().actorName()) : figure.m_7755_();
        // With no gate the fight waits for a deliberate face; with one, the party hears the level
        // it needs.
        if (below == null) {
            DMZSparking.LOGGER.info("[Story] {} is credited to {} - {} waits at the combat point{}; {} starts when they face him there (no start by itself).",
                    e.questKey(), owner.m_36316_().getName(),
                    figure == null ? "nobody" : figure.m_6095_().m_20676_().getString(),
                    figure == null ? " (no open place for him - SPAWN SUSPENDED)" : "", next);
            return;
        }
        Component line = "message.dmzsparking.story.level_needed_party".equals(below.key())
                ? Component.m_237110_("message.dmzsparking.story.giant_waits_party",
                new Object[]{name, below.below(), below.level()})
                : Component.m_237110_("message.dmzsparking.story.giant_waits",
                new Object[]{name, below.level()});
        for (ServerPlayer member : PartyManager.getAllPartyMembers(controller)) {
            if (member != null) {
                Present.line(member, null, line);
            }
        }
        DMZSparking.LOGGER.info("[Story] {} is credited to {}, and {} needs level {} ({}) - {} waits at the combat point{}; {} starts when they face him there.",
                e.questKey(), owner.m_36316_().getName(), next, below.level(),
                below.detail(), figure == null ? "nobody" : figure.m_6095_().m_20676_().getString(),
                figure == null ? " (no open place for him - SPAWN SUSPENDED)" : "", next);
    }

    /**
     * One scheduled step of a figure's end: the entity, its dimension, the game time it is due,
     * the event and quest, the kind of end and the step number, 0 first.
     */
    private record End(UUID entity, ResourceLocation dimension, long at, StoryEvent event, String questKey,
            StoryEvent.PhaseEnd end, int step) {}

    /** Total length of the show in ticks for a given approach time. */
    public static int showTicks(int approachTicks) {
        // 32 + approach + 25 + 14 + 12 + 25 + 10 = approach + 118; with the 60-tick approach limit
        // that is 178 ticks.
        return 32 + approachTicks + 25 + 14 + 12 + 25 + 10;
    }

    /**
     * DragonMineZ' generic ki wave skill, whose cast the executioner starts in the fourth step.
     */
    private static final int WAVE_SKILL = DBSagasEntity.KiSkillType.GENERIC_KI_WAVE.getId();
    /**
     * Aura colour set on the executioner while he charges; the explosion uses the same value.
     */
    private static final int WAVE_MAIN = 16055039;
    /**
     * Border colour of the explosion, passed there as the same literal.
     */
    private static final int WAVE_BORDER = 12119295;
    /**
     * Outline colour equal to the explosion's third literal.
     */
    private static final int WAVE_OUTLINE = 3054591;

    /**
     * An executioner moving toward a downed target, on foot or in flight, since a game time.
     */
    private record Approach(UUID actor, ResourceLocation dimension, UUID target, boolean flying, long since) {}

    /**
     * Running approaches keyed by the executioner's UUID.
     */
    private static final Map<UUID, Approach> APPROACHES = new ConcurrentHashMap<>();

    /**
     * A thrown figure's path from start to top, the entity that watches it, and the throw's start
     * time.
     */
    private record Throw(UUID entity, ResourceLocation dimension, Vec3 from, Vec3 to, UUID watcher, long since) {}

    /**
     * Running throws keyed by the thrown figure.
     */
    private static final Map<UUID, Throw> THROWS = new ConcurrentHashMap<>();
    /**
     * Per downed figure, the executioner chosen for it, so every step uses the same one.
     */
    private static final Map<UUID, UUID> EXECUTIONERS = new ConcurrentHashMap<>();
    /**
     * Downed figures still sinking to the ground.
     */
    private static final Set<UUID> DROPS = ConcurrentHashMap.newKeySet();
    /**
     * Blocks per tick a downed figure sinks; ground moves by the same 0.5.
     */
    static final double DROP_PER_TICK = 0.5;
    /**
     * Each charging executioner's aura colour before the charge, given back when the blow lands.
     */
    private static final Map<UUID, Integer> AURA_BEFORE = new ConcurrentHashMap<>();
    /**
     * Key of a scene's departure state in its stage tag.
     */
    static final String DEPARTURE_TAG = "departure";
    /**
     * Older flag that makes observers leave for everyone in the level.
     */
    static final String LEAVE_PENDING_TAG = "observersLeavePending";
    /**
     * Tag keys written onto a downed figure so its pending end survives a reload.
     */
    static final String END_TAG = "dmzsparking.end";
    static final String END_QUEST_TAG = "dmzsparking.endQuest";
    static final String END_STATE_TAG = "dmzsparking.endState";

    /**
     * Ticks before a spared figure's retreat walk begins.
     */
    static final int RETREAT_PAUSE = 30;

    private static String departure(net.minecraft.server.MinecraftServer server, String sceneId) {
        // An empty string when the scene has no stage tag or no departure set.
        CompoundTag s = GalaxyState.stage(GalaxyState.of(server).data(), sceneId);
        return s == null ? "" : s.m_128461_("departure");
    }

    private static boolean leavePendingLegacy(net.minecraft.server.MinecraftServer server, String sceneId) {
        // False when the stage tag is missing.
        CompoundTag s = GalaxyState.stage(GalaxyState.of(server).data(), sceneId);
        return s != null && s.m_128471_("observersLeavePending");
    }

    private static void setDeparture(net.minecraft.server.MinecraftServer server, String sceneId, String state) {
        GalaxyState galaxy = GalaxyState.of(server);
        // Nothing is written when galaxy.dat is read-only, the stage is missing or the state is
        // unchanged.
        CompoundTag s = galaxy.readOnly() ? null : GalaxyState.stage(galaxy.data(), sceneId);
        if (s == null || state.equals(s.m_128461_("departure"))) return;
        s.m_128359_("departure", state);
        // Setting a departure state clears the older flag, and the saved data is marked dirty.
        s.m_128473_("observersLeavePending");
        galaxy.m_77762_();
    }

    /**
     * The horizontal direction a departure leaves in: from the related stage towards this one, else from
     * the center towards the observer's spot; straight north when neither gives a direction.
     */
    public static net.minecraft.world.phys.Vec3 departureAxis(net.minecraft.core.BlockPos vip,
                                                              net.minecraft.core.BlockPos center,
                                                              net.minecraft.world.phys.Vec3 ownSpot) {
        // Preferred: from the related stage's centre to this centre, horizontally. Shorter than
        // one block or missing, it uses the centre's block middle to the observer's spot; failing
        // both, (0, 0, -1). Related at (0, 0) and centre at (3, 4) gives (0.6, 0, 0.8).
        net.minecraft.world.phys.Vec3 out = vip == null ? null
                : new net.minecraft.world.phys.Vec3(center.m_123341_() - vip.m_123341_(),
                0, center.m_123343_() - vip.m_123343_());
        if ((out == null || out.m_82556_() < 1.0) && ownSpot != null) {
            out = new net.minecraft.world.phys.Vec3(ownSpot.f_82479_ - (center.m_123341_() + 0.5),
                    0, ownSpot.f_82481_ - (center.m_123343_() + 0.5));
        }
        if (out == null || out.m_82556_() < 1.0) return new net.minecraft.world.phys.Vec3(0, 0, -1);
        return out.m_82541_();
    }

    /** As {@link #departureAxis(net.minecraft.core.BlockPos, net.minecraft.core.BlockPos, net.minecraft.world.phys.Vec3)}, looked up in the story. */
    private static net.minecraft.world.phys.Vec3 departureAxis(net.minecraft.server.MinecraftServer server,
                                                               StoryEvent event, Stage stage) {
        // The related stage is the one the scene is placed relative to.
        StoryEvent vipEvent = event.scene().relativeTo().isEmpty() ? null
                : StoryEvents.byId(event.scene().relativeTo());
        Stage vip = vipEvent == null ? null : stage(server, vipEvent);
        // the observer's spot is that of the first placed actor who is not waiting
        net.minecraft.world.phys.Vec3 myPlace = null;
        for (Stage.ActorSpawn a : stage.actorSpawns()) {
            StoryEvent.SceneActor actor = a.actor().isEmpty() ? null : event.actorNamed(a.actor());
            if (actor != null && actor.role() != StoryEvent.ActorRole.WAITING) { myPlace = a.pos(); break; }
        }
        return departureAxis(vip == null ? null : vip.center(), stage.center(), myPlace);
    }

    /** The end written on a downed figure's tag, or null when none is pending or it is unknown. */
    public static StoryEvent.PhaseEnd pendingEnd(CompoundTag data) {
        // Both the end and the quest tags must be present; an unknown end name gives null.
        if (!data.m_128441_("dmzsparking.end") || !data.m_128441_("dmzsparking.endQuest")) return null;
        try {
            return StoryEvent.PhaseEnd.valueOf(data.m_128461_("dmzsparking.end"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /**
     * Picks up the pending end of a figure loaded from disk: puts it down again and schedules its end once.
     * Returns whether an end was pending.
     */
    static boolean resumeEnd(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        StoryEvent.PhaseEnd due = pendingEnd(tag);
        // Without a pending end the join is left to other handlers.
        if (due == null) return false;
        String questKey = tag.m_128461_("dmzsparking.endQuest");
        StoryEvent event = StoryEvents.forQuest(questKey);
        if (event == null) return false;
        // An executed figure is owed only its credit and is not set back down.
        boolean executed = "EXECUTED".equals(tag.m_128461_("dmzsparking.endState"));
        if (!executed) {
            // Not yet executed: set it back onto the ground when its chunk is loaded.
            int x = net.minecraft.util.Mth.m_14107_(entity.m_20185_());
            int z = net.minecraft.util.Mth.m_14107_(entity.m_20189_());
            // Set on the ground only when its chunk is loaded.
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) != null) {
                entity.m_6034_(entity.m_20185_(), CrashSite.groundY(level, x, z) + 1, entity.m_20189_());
            }
        }
        StoryEvent.QuestPhase end = event.scene().phaseOf(questKey);
        // A living figure with a known phase is put down the usual way; anything else is held by
        // hand below.
        if (entity instanceof net.minecraft.world.entity.LivingEntity living && end != null) {
            down(living, end);
            if (executed) {
                // down() marks it as down again; an executed figure keeps its state and stays hidden.
                tag.m_128359_("dmzsparking.endState", "EXECUTED");
                living.m_6842_(true);
            }
        } else {
            entity.m_20331_(true);
            entity.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            if (entity instanceof net.minecraft.world.entity.Mob mob) {
                mob.m_21557_(true);
                mob.m_6710_(null);
            }
            if (!executed) tag.m_128359_("dmzsparking.endState", "DOWN");
            // Either way the figure is disabled: its hits and shots are stopped.
            DISABLED.add(entity.m_20148_());
        }
        // One scheduled end per figure.
        synchronized (ENDS) {
            // One scheduled end per figure: an existing one wins.
            for (End e : ENDS) if (e.entity().equals(entity.m_20148_())) return true;
            // An executed figure is credited on the next tick, a downed one gets its end in 32 ticks.
            ENDS.add(new End(entity.m_20148_(), level.m_46472_().m_135782_(),
                    level.m_46467_() + (executed ? 1 : 32), event, questKey, due, 0));
        }
        DMZSparking.LOGGER.info("[Story] {} ({}) came back from disk {} - {}.", entity.m_6095_().m_20676_().getString(),
                questKey, "EXECUTED".equals(tag.m_128461_("dmzsparking.endState")) ? "executed" : "disabled",
                "EXECUTED".equals(tag.m_128461_("dmzsparking.endState")) ? "only the credit is owed"
                        : "its end by " + due + " resumes once, in 32 ticks");
        return true;
    }

    /**
     * Scheduled end steps; every change happens inside synchronized (ENDS).
     */
    private static final java.util.List<End> ENDS = new java.util.ArrayList<>();
    /** Knocked out of the scene, untouchable: harmless until the end action is due. */
    private static final java.util.Set<UUID> DISABLED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static boolean isDown(net.minecraft.world.entity.Entity entity) {
        // A null entity is never down.
        return entity != null && DISABLED.contains(entity.m_20148_());
    }

    /**
     * What a downed figure tried that was stopped: taking a target, a shot, a blow.
     */
    enum Blocked { TARGET, SHOT, BLOW }

    /**
     * Per figure, a counter per Blocked kind, read once by the Power Ball summary.
     */
    private static final java.util.Map<UUID, int[]> BLOCKED = new java.util.concurrent.ConcurrentHashMap<>();

    static void blocked(net.minecraft.world.entity.Entity figure, Blocked what) {
        // The counter array is created on first use and the kind's slot incremented.
        BLOCKED.computeIfAbsent(figure.m_20148_(), k -> new int[Blocked.values().length])[what.ordinal()]++;
    }

    private static int[] blockedOf(UUID figure) {
        // Reading removes the counters, so a later read starts from zero.
        int[] counts = BLOCKED.remove(figure);
        return counts == null ? new int[Blocked.values().length] : counts;
    }

    /** Whether a hit of {@code diff} brings health down to the threshold share of the maximum health. */
    public static boolean reachesThreshold(float health, float diff, float max, double threshold) {
        // True when the health after the hit is at or below the share: health 40, hit 15, max 100
        // and threshold 0.3 give 25 ≤ 30.
        return health - diff <= max * threshold;
    }

    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onAttack(LivingAttackEvent ev) {
        // Only the server side is handled.
        if (ev.getEntity().m_9236_().f_46443_) return;
        // A downed or resting figure cannot be hit.
        if (DISABLED.contains(ev.getEntity().m_20148_()) || CALM.containsKey(ev.getEntity().m_20148_())) {
            ev.setCanceled(true);
            return;
        }
        // Neither can it deal blows.
        net.minecraft.world.entity.Entity attacker = ev.getSource().m_7639_();
        // A disabled attacker's blow is cancelled and counted; a resting attacker's only
        // cancelled.
        if (attacker != null && DISABLED.contains(attacker.m_20148_())) {
            ev.setCanceled(true);
            blocked(attacker, Blocked.BLOW);
            DMZSparking.LOGGER.warn("[Story] a blow of the downed {} on {} was caught - a scene's figure hurts nobody.",
                    attacker.m_6095_().m_20676_().getString(), ev.getEntity().m_7755_().getString());
        } else if (attacker != null && CALM.containsKey(attacker.m_20148_())) {
            ev.setCanceled(true);
            DMZSparking.LOGGER.warn("[Story] a blow of the resting {} on {} was caught - he is harmless until his rest is over.",
                    attacker.m_6095_().m_20676_().getString(), ev.getEntity().m_7755_().getString());
        }
    }

    /** A downed or resting figure shoots no more than it strikes: its shots do not enter the world. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onShot(net.minecraftforge.event.entity.EntityJoinLevelEvent ev) {
        // HIGHEST priority so the shot is stopped before it enters the world; client levels are
        // ignored.
        if (ev.getLevel().m_5776_()) return;
        if (!(ev.getEntity() instanceof net.minecraft.world.entity.projectile.Projectile shot)) return;
        // A scene's fake moon saved with the world is dropped on load.
        if (shot.getPersistentData().m_128471_(SCENE_MOON_TAG)) {
            if (ev.loadedFromDisk()) {
                ev.setCanceled(true);
                shot.m_146870_();
                DMZSparking.LOGGER.info("[Story] a scene's fake moon was saved in the sky - gone on load; the Power Ball brings its own.");
            }
            return;
        }
        // Nothing to stop when nobody is down or resting.
        if (DISABLED.isEmpty() && CALM.isEmpty()) return;
        net.minecraft.world.entity.Entity shooter = shot.m_19749_();
        // A disabled shooter's shot is stopped and counted; a resting shooter's only stopped.
        if (shooter != null && DISABLED.contains(shooter.m_20148_())) {
            ev.setCanceled(true);
            blocked(shooter, Blocked.SHOT);
            DMZSparking.LOGGER.warn("[Story] a {} of the downed {} was stopped before it entered the world - a scene's figure fires nothing.",
                    shot.m_6095_().m_20676_().getString(), shooter.m_6095_().m_20676_().getString());
        } else if (shooter != null && CALM.containsKey(shooter.m_20148_())) {
            ev.setCanceled(true);
            DMZSparking.LOGGER.warn("[Story] a {} of the resting {} was stopped before it entered the world - he is harmless until his rest is over.",
                    shot.m_6095_().m_20676_().getString(), shooter.m_6095_().m_20676_().getString());
        }
    }

    /** Resting figures and the game time their rest ends. */
    private static final java.util.Map<UUID, Long> CALM = new java.util.concurrent.ConcurrentHashMap<>();
    /** Tag with the game time until which a resting figure rests. */
    public static final String CALM_UNTIL_TAG = "dmzsparking.calmUntil";
    /**
     * Lift given to an executed figure lying down; lyingLift returns the same 0.25.
     */
    static final double LYING_LIFT = 0.25;

    public static boolean isCalm(net.minecraft.world.entity.Entity entity) {
        // A null entity never rests.
        return entity != null && CALM.containsKey(entity.m_20148_());
    }

    /**
     * A quest mob that joins starts its rest right away: the deadline comes from its tag, or, for a fresh
     * figure, from the calm quest of its owner, and is then written onto the tag.
     */
    static void onCalmEnemyJoin(net.minecraft.server.level.ServerLevel level,
                                net.minecraft.world.entity.Entity entity, boolean loadedFromDisk) {
        // Only mobs with a DragonMineZ quest key can rest.
        if (!(entity instanceof net.minecraft.world.entity.Mob mob)) return;
        CompoundTag tag = entity.getPersistentData();
        if (!tag.m_128441_("dmz_quest_key")) return;
        long now = level.m_46467_();
        // The deadline comes from the tag when saved, otherwise it stays 0.
        long until = tag.m_128441_(CALM_UNTIL_TAG) ? tag.m_128454_(CALM_UNTIL_TAG) : 0L;
        if (until == 0 && !loadedFromDisk) {
            // A fresh figure rests only when its quest is the owner's calm quest.
            ServerPlayer watcher = ownerOf(level, entity);
            if (watcher != null && tag.m_128461_("dmz_quest_key").equals(StoryState.calmQuest(watcher))) {
                until = StoryState.calmUntil(watcher);
            }
        }
        // No deadline: no rest.
        if (until == 0) return;
        // A deadline already past ends the rest, but only one carried on the tag needs releasing.
        if (now >= until) {
            if (tag.m_128441_(CALM_UNTIL_TAG)) { // its rest ran out while it was away
                releaseCalm(mob);
                DMZSparking.LOGGER.info("[Story] {} ({}) came back after his rest was over - he fights at once.",
                        entity.m_6095_().m_20676_().getString(), tag.m_128461_("dmz_quest_key"));
            }
            return;
        }
        // The deadline is written onto the tag so a reload keeps the rest.
        tag.m_128356_(CALM_UNTIL_TAG, until);
        // Held while resting: no AI, no target, invulnerable, not moving.
        mob.m_21557_(true);
        mob.m_20331_(true);
        mob.m_6710_(null);
        mob.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        CALM.put(entity.m_20148_(), until);
        // Whole seconds rounded up: 25 ticks left give (25 + 19) / 20 = 2.
        long seconds = (until - now + 19) / 20;
        DMZSparking.LOGGER.info("[Story] {} ({}) rests until game time {} ({} s{}) - no target, no blow, no hit on him.",
                entity.m_6095_().m_20676_().getString(), tag.m_128461_("dmz_quest_key"), until, seconds,
                loadedFromDisk ? ", what was left before the stop" : "");
    }

    /** Ends a rest: clears the tag and gives the mob its AI and vulnerability back. */
    private static void releaseCalm(net.minecraft.world.entity.Mob mob) {
        // Also clears the tag, so a reload does not start the rest again.
        CALM.remove(mob.m_20148_());
        mob.getPersistentData().m_128473_(CALM_UNTIL_TAG);
        mob.m_21557_(false);
        mob.m_20331_(false);
    }

    private static void tickCalm(net.minecraft.server.MinecraftServer server) {
        // Runs each tick from tickMotions; nothing to do without resting figures.
        if (CALM.isEmpty()) return;
        long now = server.m_129783_().m_46467_();
        for (java.util.Map.Entry<UUID, Long> entry : CALM.entrySet()) {
            net.minecraft.world.entity.Entity e = null;
            net.minecraft.server.level.ServerLevel level = null;
            // The figure is looked for in every level; the first that has it wins.
            for (net.minecraft.server.level.ServerLevel l : server.m_129785_()) {
                e = l.m_8791_(entry.getKey());
                if (e != null) { level = l; break; }
            }
            // A figure no longer found, or no longer a mob, is forgotten.
            if (!(e instanceof net.minecraft.world.entity.Mob mob)) { CALM.remove(entry.getKey()); continue; }
            if (now >= entry.getValue()) {
                releaseCalm(mob);
                // The rest ends with a roar.
                level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                        MainSounds.VEGETA_OOZARU_GROWL.get(), net.minecraft.sounds.SoundSource.HOSTILE, 2.5F, 0.9F);
                DMZSparking.LOGGER.info("[Story] {} ({}) ends his rest - he fights.",
                        mob.m_6095_().m_20676_().getString(), mob.getPersistentData().m_128461_("dmz_quest_key"));
            } else {
                // Held in place, without a target, facing the nearest player.
                mob.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                if (mob.m_5448_() != null) mob.m_6710_(null);
                net.minecraft.world.entity.player.Player nearest = level.m_45930_(mob, 128);
                if (nearest != null) look(mob, nearest.m_146892_());
            }
        }
    }

    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent ev) {
        // Only server levels in dynamic mode stage downs.
        if (!(ev.getEntity().m_9236_() instanceof ServerLevel level) || !StoryController.dynamic()) return;
        net.minecraft.world.entity.Entity enemy = ev.getEntity();
        // Only quest enemies that are not waiting actors are staged.
        if (!enemy.getPersistentData().m_128441_("dmz_quest_key") || WaitingActor.isWaiting(enemy)) return;
        String questKey = enemy.getPersistentData().m_128461_("dmz_quest_key");
        StoryEvent event = StoryEvents.forQuest(questKey);
        // Only shared scenes have staged ends.
        if (event == null || event.kind() != StoryEvent.Kind.SHARED_SCENE) return;
        StoryEvent.QuestPhase end = event.scene().phaseOf(questKey);
        if (end == null || end.end() == StoryEvent.PhaseEnd.KILL) return; // a plain kill needs no staging
        // A disabled figure takes no further damage.
        if (DISABLED.contains(enemy.m_20148_())) { ev.setCanceled(true); return; }
        LivingEntity living = ev.getEntity();
        // Max 200 at threshold 0.25: a hit taking health to 50 or below is cancelled and the
        // figure is put down instead.
        if (!reachesThreshold(living.m_21223_(), ev.getAmount(), living.m_21233_(), end.threshold())) return;
        ev.setCanceled(true);

        down(living, end);

        // The owner of the figure, or else the player who dealt the hit, is owed the end.
        ServerPlayer owner = ownerOf(level, living);
        if (owner == null && ev.getSource().m_7639_() instanceof ServerPlayer direct) owner = direct;
        // The owner is owed the down, so a restart can catch it up.
        if (owner != null) StoryState.owe(owner, event.id(), questKey, "DOWN");
        // The end's first step comes 32 ticks later.
        scheduleEnd(level, enemy.m_20148_(), level.m_46467_() + 32L, event, questKey, end.end());

        String name = enemy.m_6095_().m_20676_().getString();
        // The ender named is the phase's executioner, or the event's actor.
        String ender = end.executioner().isEmpty() ? event.actorName() : end.executioner();
        // When the scene tells the moment itself, no chat line is sent.
        boolean played = SaiyanScenes.tells(level, owner, questKey, "down", enemy.m_20182_());
        for (ServerPlayer p : level.m_6907_()) {
            // When the scene tells it, no chat line; otherwise only players within 128 blocks get one.
            if (played || p.m_20182_().m_82554_(enemy.m_20182_()) > 128) continue;
            p.m_5661_(Component.m_237110_(end.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED
                    ? "message.dmzsparking.story.disabled" : "message.dmzsparking.story.transforms", name, ender)
                    .m_130940_(ChatFormatting.GOLD), false);
        }
        DMZSparking.LOGGER.info("[Story] {} ({}) is down at {} % - owed to {}: the scene ends it by {} in {} ticks, then DragonMineZ credits it.",
                name, questKey, Math.round(end.threshold() * 100), owner == null ? "nobody" : owner.m_36316_().getName(),
                end.end(), 32);
    }

    /** Puts a figure down: out of the fight, at the threshold's health, but still alive. */
    private static void down(net.minecraft.world.entity.LivingEntity living, StoryEvent.QuestPhase end) {
        // Health becomes the threshold share of the maximum, at least 1: 200 × 0.25 = 50.
        living.m_21153_(Math.max(1F, (float) (living.m_21233_() * end.threshold())));
        living.m_20331_(true); // invulnerable while down
        // Mobs lose target, path, aggression and AI until the end.
        if (living instanceof net.minecraft.world.entity.Mob mob) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
            mob.m_21561_(false);
            mob.m_21557_(true); // no AI until its end
        }
        // DragonMineZ figures: every running action and state switched off.
        if (living instanceof DBSagasEntity saga) {
            if (saga.isCasting()) saga.stopCasting();
            if (saga.isComboing()) saga.stopCombo();
            saga.setKiCharge(false);
            saga.setTransforming(false);
            saga.setEvading(false);
            saga.setFlyingFast(false);
            saga.setFlying(false);
        }
        living.m_20242_(false); // falls with gravity again
        living.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        living.m_146926_(0);
        // A figure that is executed later lies down.
        if (end.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED) {
            living.m_20124_(net.minecraft.world.entity.Pose.SLEEPING);
        }
        // Marked disabled and dropping, so tickDrops sets it on the ground.
        DISABLED.add(living.m_20148_());
        DROPS.add(living.m_20148_());
        // The pending end is written onto the figure, so it survives a reload.
        CompoundTag tag = living.getPersistentData();
        tag.m_128359_("dmzsparking.end", end.end().name());
        tag.m_128359_("dmzsparking.endQuest", living.getPersistentData().m_128461_("dmz_quest_key"));
        tag.m_128359_("dmzsparking.endState", "DOWN");
    }

    private static void tickMotions(net.minecraft.server.MinecraftServer server) {
        // Order per tick: drops, approaches, throws, Power Balls, rests.
        tickDrops(server);
        tickApproaches(server);
        tickThrows(server);
        tickPowerBalls(server);
        tickCalm(server);
    }

    /** Moves the entity half a block down; true once it is on the ground. */
    private static boolean ground(net.minecraft.world.entity.Entity entity) {
        // Moves the entity down with collision, so it stops on the ground.
        entity.m_6478_(MoverType.SELF, new Vec3(0, -0.5, 0));
        return entity.m_20096_();
    }

    /** Downed figures sink to the ground, then are held still; lying ones are lifted to rest on it. */
    private static void tickDrops(net.minecraft.server.MinecraftServer server) {
        // Nothing to do without dropping figures.
        if (DROPS.isEmpty()) return;
        for (UUID id : DROPS) {
            // A thrown figure is moved by its throw.
            if (THROWS.containsKey(id)) { DROPS.remove(id); continue; }
            net.minecraft.world.entity.Entity e = null;
            net.minecraft.server.level.ServerLevel level = null;
            for (net.minecraft.server.level.ServerLevel l : server.m_129785_()) {
                e = l.m_8791_(id);
                if (e != null) { level = l; break; }
            }
            if (e == null) { DROPS.remove(id); continue; }
            // The first landing on the ground adds it to LYING; after that it is only held still.
            if (!LYING.contains(id)) {
                // not on the ground yet: one step down per tick
                if (!e.m_20096_() && !ground(e)) { still(e); continue; }
                LYING.add(id);
                if (e.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING) {
                    net.minecraft.core.BlockPos at = e.m_20183_();
                    // Lying figures are lifted so the body rests on the ground, not in it.
                    double lift = lyingLift(pendingEnd(e.getPersistentData()), e.m_6095_().m_20679_());
                    e.m_6034_(e.m_20185_(), e.m_20186_() + lift, e.m_20189_());
                    DMZSparking.LOGGER.info("[Story] {} lies at y {} (block below {}, block at the feet {}) - lifted {} "
                                    + "so the body rests on the ground, not in it.", e.m_6095_().m_20676_().getString(),
                            String.format(java.util.Locale.ROOT, "%.2f", e.m_20186_()),
                            level.m_8055_(at.m_7495_()).m_60734_(), level.m_8055_(at).m_60734_(),
                            String.format(java.util.Locale.ROOT, "%.2f", lift));
                }
            }
            // Held still every tick while dropping.
            still(e);
        }
    }

    /**
     * Figures already settled, or taken out of the drop handling by a Power Ball.
     */
    private static final java.util.Set<UUID> LYING = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Holds a figure still: no motion, no target, no running action. */
    private static void still(net.minecraft.world.entity.Entity e) {
        // Motion and target are cleared every tick it is held.
        e.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        if (e instanceof net.minecraft.world.entity.Mob mob && mob.m_5448_() != null) mob.m_6710_(null);
        if (e instanceof DBSagasEntity dsaga) {
            // A Power Ball the scene raises with this figure keeps its cast and charge.
            boolean charging = POWER_BALLS.containsKey(e.m_20148_());
            if (dsaga.isCasting() && !charging) dsaga.stopCasting();
            if (dsaga.isComboing()) dsaga.stopCombo();
            if (dsaga.isEvading()) dsaga.setEvading(false);
            if (dsaga.isZanzoken()) dsaga.setZanzokenState(false);
            if (dsaga.isCharge() && !charging) dsaga.setKiCharge(false);
        }
    }

    /**
     * DragonMineZ' Big Bang skill, whose cast is the Power Ball posture.
     */
    public static final int POWER_BALL_SKILL = DBSagasEntity.KiSkillType.BIG_BANG.getId();
    /**
     * Most ticks a figure flies toward the hover point before the posture starts anyway.
     */
    public static final int MAX_FLIGHT_TICKS = 100;
    /**
     * Ticks between raising the moon and hurling it.
     */
    public static final int MOON_RAISE_TICKS = 60;
    /**
     * Ticks the moon climbs before the gaze.
     */
    public static final int MOON_CLIMB_TICKS = 32;
    /**
     * Ticks of the gaze before the change.
     */
    public static final int MOON_GAZE_TICKS = 40;
    /**
     * Ticks the next quest rests after the gaze; calmUntil adds the same 240.
     */
    public static final int CALM_TICKS = 240;
    /**
     * Ticks the scene's full moon stands in the owner's sky.
     */
    public static final int MOON_STANDS_TICKS = 400;
    /**
     * Blocks above the combat point where the figure hovers.
     */
    public static final double HOVER_HEIGHT = 3.0;
    /**
     * Blocks per tick toward the hover point.
     */
    public static final double HOVER_SPEED = 0.6;
    /**
     * The moon's colours, speed and size, passed as the same literals in raiseMoon.
     */
    private static final int MOON_COLOUR = 16118736;
    private static final int MOON_OUTLINE = 16777215;
    private static final float MOON_SPEED = 2.0F;
    private static final float MOON_SIZE = 0.8F;
    /**
     * Tag marking a scene's fake moon; onShot drops such a moon when loaded from disk.
     */
    public static final String SCENE_MOON_TAG = "dmzsparking.sceneMoon";
    /**
     * Power Ball figures and the game time their Power Ball began.
     */
    private static final Map<UUID, Long> POWER_BALLS = new ConcurrentHashMap<>();
    /**
     * Per figure, the UUID of the moon raised for it.
     */
    private static final Map<UUID, UUID> MOONS = new ConcurrentHashMap<>();
    /**
     * Per figure, the point it hovers to during the Power Ball.
     */
    private static final Map<UUID, Vec3> HOVERS = new ConcurrentHashMap<>();
    /**
     * Ticks between the collapse and the change back.
     */
    static final int COLLAPSE_TICKS = 60;

    public static long calmUntil(long parkedAt) {
        // 240 ticks after the given time.
        return parkedAt + 240L;
    }

    /** One step towards a point, no longer than the speed - zero once it is as good as reached. */
    public static Vec3 flightStep(Vec3 from, Vec3 to, double speed) {
        // From (0, 0, 0) to (3, 4, 0) at speed 0.6: length 5, step (0.36, 0.48, 0). Within 0.05 it
        // returns zero.
        Vec3 d = to.m_82546_(from);
        double length = d.m_82553_();
        if (length <= 0.05) return Vec3.f_82478_;
        return d.m_82490_(Math.min(speed, length) / length);
    }

    /** Raise a scene-marked fake moon for a caster - null if it never made it into the level. */
    private static Entity raiseMoon(ServerLevel level, LivingEntity caster) {
        // The moon is marked so a saved one is dropped on load.
        KiBlastEntity moon = new KiBlastEntity(level, caster);
        moon.getPersistentData().m_128379_("dmzsparking.sceneMoon", true);
        moon.setupFakeMoonPlayer(caster, 2F, 0xF5F3D0, 0xFFFFFF, 0.8f);
        // The scene's full moon stands in the owner's sky for MOON_STANDS_TICKS, then sets.
        ServerPlayer owner = ownerOf(level, caster);
        // The moon is shown in the owner's sky for MOON_STANDS_TICKS, then set.
        if (owner != null) {
            SceneMoonNet.send(owner, true);
            ClassicScenes.beat("stage.moon." + owner.m_20149_(), level.m_46467_() + MOON_STANDS_TICKS,
                    () -> SceneMoonNet.send(owner, false));
        }
        // null only when the moon neither reports being added nor is found by UUID in the level.
        return !moon.isAddedToWorld() && level.m_8791_(moon.m_20148_()) == null ? null : moon;
    }

    /** The moon raised over a figure, if it is still loaded in this level. */
    private static Entity moonOf(ServerLevel level, UUID figure) {
        UUID moon = MOONS.get(figure);
        // null when no moon was raised or it is not loaded here.
        return moon == null ? null : level.m_8791_(moon);
    }

    /** How far up the figure hangs while lying. */
    public static double lyingLift(StoryEvent.PhaseEnd end, double height) {
        // Executed figures get 0.25; others 0.25 scaled by height over 1.8, so a height of 3.6
        // gives 0.5.
        return end == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED ? 0.25 : height * 0.25 / 1.8;
    }

    /** The WAITING actor of a scene, spawned still at a point and marked as retreating. */
    private static Entity retreatFigure(ServerLevel level, StoryEvent event, Vec3 at) {
        // The first WAITING actor of the scene; without one the type lookup gives null and nothing
        // spawns.
        StoryEvent.SceneActor waiting = event.scene().actors().stream()
                .filter(a -> a.role() == StoryEvent.ActorRole.WAITING).findFirst().orElse(null);
        ResourceLocation id = waiting == null ? null : ResourceLocation.m_135820_(waiting.entity());
        net.minecraft.world.entity.EntityType<?> type = id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id) ? null
                : ForgeRegistries.ENTITY_TYPES.getValue(id);
        Entity base = type == null ? null : type.m_20615_(level);
        if (base == null) return null;
        // Spawned still, invulnerable, silent, without AI and persistent.
        base.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0F, 0F);
        base.m_20256_(Vec3.f_82478_);
        base.m_20331_(true);
        base.m_20225_(true);
        if (base instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_21530_();
        }
        var data = base.getPersistentData();
        // Tags mark the figure as retreating, departing and belonging to the stage.
        data.m_128359_("dmzsparking.stageId", event.id());
        data.m_128379_("dmzsparking.retreat", true);
        data.m_128379_("dmzsparking.departing", true);
        data.m_128359_("dmzsparking.actor", waiting.name() + " (retreating)");
        if (!level.m_7967_(base)) {
            DMZSparking.LOGGER.warn("[Story] the retreating {} of {} was refused by the level - the credit follows without the retreat.",
                    waiting.name(), event.id());
            return null;
        }
        return base;
    }

    private static void tickPowerBalls(MinecraftServer server) {
        // Nothing to do without Power Balls.
        if (POWER_BALLS.isEmpty()) return;
        for (UUID id : POWER_BALLS.keySet()) {
            Entity entity = null;
            ServerLevel level = null;
            for (ServerLevel l : server.m_129785_()) {
                entity = l.m_8791_(id);
                if (entity != null) {
                    level = l;
                    break;
                }
            }
            // A figure no longer found is forgotten.
            if (entity == null) {
                POWER_BALLS.remove(id);
                HOVERS.remove(id);
                continue;
            }
            Vec3 hover = HOVERS.get(id);
            if (hover != null) {
                // The hover is approached at most 0.6 blocks a tick.
                Vec3 step = flightStep(entity.m_20182_(), hover, 0.6);
                if (step.m_82556_() > 1.0e-6) entity.m_6478_(net.minecraft.world.entity.MoverType.SELF, step);
                entity.m_20256_(step);
            }
            Entity moon = moonOf(level, id);
            // Every figure keeps looking at its moon.
            if (moon != null) look(entity, moon.m_20182_());
        }
    }

    /** One tick of the approach on the flat: no longer than the speed, stopping short of the target. */
    public static Vec3 approachStep(Vec3 actor, Vec3 target, double speed, double stop) {
        // Flat only. Actor at (0, 0), target at (5, 0), speed 0.45, stop 1.75: distance 5, step
        // 0.45 along x. At 2.0 away the step is 0.25, so it ends 1.75 off.
        Vec3 flat = new Vec3(target.f_82479_ - actor.f_82479_, 0, target.f_82481_ - actor.f_82481_);
        double distance = flat.m_82553_();
        if (distance <= stop + 1.0e-9) return Vec3.f_82478_;
        return flat.m_82490_(Math.min(speed, distance - stop) / distance);
    }

    private static void tickApproaches(MinecraftServer server) {
        // Nothing to do without approaches.
        if (APPROACHES.isEmpty()) return;
        long now = server.m_129783_().m_46467_();
        for (Approach approach : APPROACHES.values()) {
            ServerLevel level = server.m_129880_(
                    net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, approach.dimension()));
            Entity actor = level == null ? null : level.m_8791_(approach.actor());
            Entity target = level == null ? null : level.m_8791_(approach.target());
            // A lost actor or target ends the approach and hurries the target's end to now.
            if (actor == null || target == null) {
                APPROACHES.remove(approach.actor());
                hurry(approach.target(), now);
                continue;
            }
            double left = target.m_20182_().m_82546_(actor.m_20182_()).m_165924_();
            Vec3 step = approachStep(actor.m_20182_(), target.m_20182_(),
                    approach.flying() ? 0.45 : 0.22, 1.75);
            // A zero step means arrived: he lands, faces the target and the end is hurried.
            if (step.m_82556_() == 0) {
                APPROACHES.remove(approach.actor());
                land(actor);
                face(actor, target.m_20182_());
                DMZSparking.LOGGER.info("[Story] {} has reached {} - {} blocks beside him after {} ticks {}.",
                        actorName(actor), target.m_6095_().m_20676_().getString(), String.format(java.util.Locale.ROOT, "%.1f", left),
                        now - approach.since(), approach.flying() ? "in flight" : "on foot");
                hurry(approach.target(), now);
                continue;
            }
            // In flight he climbs or sinks at most 0.3 a tick toward one block above the target.
            if (approach.flying()) {
                if (actor instanceof DBSagasEntity saga) {
                    if (!saga.isFlying()) saga.setFlying(true);
                    saga.setFlyingFast(left > 8.0);
                }
                actor.m_20242_(true);
                double dy = Mth.m_14008_(target.m_20186_() + 1.0 - actor.m_20186_(), -0.3, 0.3);
                actor.m_6478_(net.minecraft.world.entity.MoverType.SELF, new Vec3(step.f_82479_, dy, step.f_82481_));
                actor.m_20334_(step.f_82479_, dy, step.f_82481_);
            } else {
                // On foot he first sinks to the ground, then steps.
                ground(actor);
                actor.m_6478_(net.minecraft.world.entity.MoverType.SELF, new Vec3(step.f_82479_, 0, step.f_82481_));
                actor.m_20334_(step.f_82479_, 0, step.f_82481_);
            }
            face(actor, target.m_20182_());
        }
    }

    /** The step ends where he stands: off the flight, on the ground. */
    static void land(Entity actor) {
        if (actor instanceof DBSagasEntity saga) {
            saga.setFlyingFast(false);
            saga.setFlying(false);
        }
        actor.m_20242_(false);
        actor.m_20256_(Vec3.f_82478_);
        // Up to six half-block steps, three blocks at most.
        for (int i = 0; i < 6 && !ground(actor); i++) { /* settle onto the true surface */ }
    }

    private static String actorName(Entity actor) {
        // The scene's actor name when tagged, otherwise the entity type's name.
        String name = actor.getPersistentData().m_128461_("dmzsparking.actor");
        return name.isEmpty() ? actor.m_6095_().m_20676_().getString() : name;
    }

    /** Where a throw stands at a tick: an ease-out path from the start to the landing. */
    public static Vec3 throwPoint(Vec3 from, Vec3 to, long tick) {
        // t = tick / 14, clamped; eased = 1 - (1 - t)^3. At tick 7, t = 0.5, eased = 0.875: most
        // of the way already.
        double t = Math.min(1.0, Math.max(0.0, tick / 14.0));
        double eased = 1.0 - Math.pow(1.0 - t, 3.0);
        return from.m_82549_(to.m_82546_(from).m_82490_(eased));
    }

    private static void tickThrows(MinecraftServer server) {
        // Nothing to do without throws.
        if (THROWS.isEmpty()) return;
        long now = server.m_129783_().m_46467_();
        for (Throw throwing : THROWS.values()) {
            ServerLevel level = server.m_129880_(
                    net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, throwing.dimension()));
            Entity entity = level == null ? null : level.m_8791_(throwing.entity());
            // A lost entity ends its throw.
            if (entity == null) {
                THROWS.remove(throwing.entity());
                continue;
            }
            Vec3 p = throwPoint(throwing.from(), throwing.to(), now - throwing.since());
            // The figure is set on the path each tick and held still.
            entity.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
            still(entity);
            Entity watcher = throwing.watcher() == null ? null : level.m_8791_(throwing.watcher());
            // The watcher follows the figure with its eyes.
            if (watcher != null) look(watcher, p);
        }
    }

    private static void look(Entity actor, Vec3 at) {
        // Yaw first, then the pitch from eye height to the point.
        face(actor, at);
        double dx = at.f_82479_ - actor.m_20185_();
        double dz = at.f_82481_ - actor.m_20189_();
        double dy = at.f_82480_ - actor.m_20188_();
        actor.m_146926_((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /** Brings an entity's pending end forward to the given tick, if it was due later. */
    private static void hurry(UUID entity, long at) {
        // Only ends due later move forward; earlier ones stay.
        synchronized (ENDS) {
            var it = ENDS.listIterator();
            while (it.hasNext()) {
                End ending = it.next();
                if (ending.entity().equals(entity) && ending.at() > at) {
                    it.set(new End(ending.entity(), ending.dimension(), at, ending.event(), ending.questKey(),
                            ending.end(), ending.step()));
                }
            }
        }
    }

    /** Who delivers the closing blow: the one already chosen while alive, else an observer drawn at the point or at the actor's spawn. */
    private static Entity executioner(ServerLevel level, End ending, String name, Vec3 at) {
        // The executioner remembered for this figure, while alive.
        UUID known = EXECUTIONERS.get(ending.entity());
        Entity actor = known == null ? null : level.m_8791_(known);
        if (actor != null && actor.m_6084_()) return actor;
        // Else an observer drawn at the point, else at the actor's spawn.
        actor = WaitingActor.observer(level, ending.event(), name, at);
        if (actor == null) {
            Stage stage = stage(level.m_7654_(), ending.event());
            if (stage != null) {
                for (Stage.ActorSpawn spawn : stage.actorSpawns()) {
                    if (name.equals(spawn.actor())) {
                        actor = WaitingActor.observer(level, ending.event(), name, spawn.pos());
                        if (actor != null) break;
                    }
                }
            }
        }
        // The choice is remembered for the remaining steps.
        if (actor != null) EXECUTIONERS.put(ending.entity(), actor.m_20148_());
        return actor;
    }

    /** Everything this stage knew about an enemy that left the world. */
    private static void forget(UUID enemy) {
        // Clears motions and choices, not DISABLED or ENDS.
        THROWS.remove(enemy);
        DROPS.remove(enemy);
        LYING.remove(enemy);
        POWER_BALLS.remove(enemy);
        MOONS.remove(enemy);
        HOVERS.remove(enemy);
        BLOCKED.remove(enemy);
        EXECUTIONERS.remove(enemy);
        APPROACHES.values().removeIf(a -> a.target().equals(enemy));
    }

    private static void scheduleEnd(ServerLevel level, UUID entity, long at, StoryEvent event, String questKey,
                                    StoryEvent.PhaseEnd end) {
        // Starts at step 0.
        scheduleEnd(level, entity, at, event, questKey, end, 0);
    }

    /** One entity, one ending: a second schedule for the same entity is ignored. */
    private static void scheduleEnd(ServerLevel level, UUID entity, long at, StoryEvent event, String questKey,
                                    StoryEvent.PhaseEnd end, int step) {
        // tickEnds removes a due End before running it, so each step can schedule the next.
        synchronized (ENDS) {
            for (End existing : ENDS) {
                if (existing.entity().equals(entity)) return;
            }
            ENDS.add(new End(entity, level.m_46472_().m_135782_(), at, event, questKey, end, step));
        }
    }

    private static void face(Entity actor, Vec3 at) {
        // Yaw = atan2(-dx, dz) in degrees: a target straight at +z gives 0, at +x gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-(at.f_82479_ - actor.m_20185_()), at.f_82481_ - actor.m_20189_()));
        actor.m_146922_(yaw);
        if (actor instanceof LivingEntity living) {
            living.f_20883_ = yaw;
            living.m_5616_(yaw);
        }
    }

    private static ServerPlayer ownerOf(ServerLevel level, Entity enemy) {
        // An unparsable owner tag counts as no owner.
        try {
            return StoryController.sceneOwnerPlayer(level.m_7654_(), enemy.getPersistentData());
        } catch (IllegalArgumentException e) {
            return null; // unparsable owner tag - treat as no owner
        }
    }

    /**
     * Credits the enemy's kill through DragonMineZ to whoever is due it - the owner, or the one taking over
     * for a paused owner - and removes the enemy without a death. The state writes follow only a credit
     * that found a creditor; without one nothing changes and null is returned.
     */
    private static ServerPlayer credit(ServerLevel level, LivingEntity living, StoryEvent event, String questKey) {
        ServerPlayer owner = ownerOf(level, living);
        ServerPlayer creditor = PausedShare.creditorFor(level, living, owner, questKey);
        if (creditor == null) return null;
        // Taken over when the creditor is not the owner; the owner's state is then left alone.
        boolean takenOver = !creditor.m_20148_().equals(owner.m_20148_());
        QuestEvents.creditQuestKill(creditor, living);
        if (!takenOver) StoryState.settle(owner);
        CATCHING_UP.remove(creditor.m_20148_());
        // an immediate transformation into the next quest is owed right away, saved with the credit
        StoryEvent.QuestPhase phase = event.scene().phaseOf(questKey);
        String next = event.questAfter(questKey);
        // An immediate change into the next quest is owed right away with the credit.
        if (phase != null && phase.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT && !next.isEmpty()
                && event.transitionAfter(questKey) == StoryEvent.Transition.IMMEDIATE) {
            StoryState.owe(creditor, event.id(), next, "TRANSFORM_PENDING");
            DMZSparking.LOGGER.info("[Story] {} is owed to {} at once - TRANSFORM_PENDING saved with the credit of {}.",
                    next, creditor.m_36316_().getName(), questKey);
        }
        // The figure is forgotten and removed without a death.
        DISABLED.remove(living.m_20148_());
        forget(living.m_20148_());
        living.m_146870_();
        DMZSparking.LOGGER.info("[Story] {} ({}) credited to {} through DragonMineZ, once - gone without a death{}.",
                living.m_6095_().m_20676_().getString(), questKey, creditor.m_36316_().getName(),
                takenOver ? " (taken over for the paused owner " + owner.m_36316_().getName() + ")" : "");
        return creditor;
    }

    /**
     * An owed enemy joining the level again: put down as he fell, and either hidden with only the credit
     * owed, or with the show scheduled to resume. True when the join was handled here.
     */
    static boolean onOwedEnemyJoin(ServerLevel level, Entity entity) {
        var d = entity.getPersistentData();
        // Only living quest enemies with an owner.
        if (!d.m_128441_("dmz_quest_key") || !d.m_128441_("dmz_quest_owner") || !(entity instanceof LivingEntity living)) return false;
        String questKey = d.m_128461_("dmz_quest_key");
        StoryEvent event = StoryEvents.forQuest(questKey);
        ServerPlayer owner = ownerOf(level, entity);
        // Handled only when the owner still owes this quest.
        if (event == null || owner == null || !StoryState.owes(owner, event.id(), questKey)) return false;
        // A pending change is left to catchUp.
        if ("TRANSFORM_PENDING".equals(StoryState.owedState(owner))) return false;
        StoryEvent.QuestPhase phase = event.scene().phaseOf(questKey);
        // A phase that ends by a plain kill needs nothing here.
        if (phase == null || phase.end() == StoryEvent.PhaseEnd.KILL) return false;
        down(living, phase);
        // An executed figure stays hidden; only its credit is owed.
        if ("EXECUTED".equals(StoryState.owedState(owner))) {
            d.m_128359_("dmzsparking.endState", "EXECUTED");
            living.m_6842_(true);
            DMZSparking.LOGGER.info("[Story] {} ({}) is back for {} already executed - unseen, only the credit is owed.",
                    living.m_6095_().m_20676_().getString(), questKey, owner.m_36316_().getName());
            return true;
        }
        // Otherwise the show resumes once, 32 ticks later.
        scheduleEnd(level, living.m_20148_(), level.m_46467_() + 32L, event, questKey, phase.end());
        DMZSparking.LOGGER.info("[Story] {} ({}) is back for {} down as he fell - no tick of his own; the show resumes once, in {} ticks.",
                living.m_6095_().m_20676_().getString(), questKey, owner.m_36316_().getName(), 32);
        return true;
    }

    /** The quest enemy of this session within the stage's fight radius, waiting actors excluded. */
    static Entity sessionEnemy(ServerLevel level, StageSession session, Stage stage, String questKey) {
        // The first matching enemy of this session in the fight-radius box.
        AABB box = new AABB(stage.center()).m_82400_(stage.fightRadius());
        for (Entity e : level.m_6249_((Entity) null, box, x -> x.getPersistentData().m_128441_("dmz_quest_key"))) {
            if (questKey.equals(e.getPersistentData().m_128461_("dmz_quest_key")) && !WaitingActor.isWaiting(e)
                    && session.sessionId() != null && session.sessionId().equals(WaitingActor.sessionOf(e))) {
                return e;
            }
        }
        return null;
    }

    /** Settles or resumes what the scene still owes its controller, e.g. after a restart. */
    private static StoryStatus.Status catchUp(ServerLevel level, StageSession session, Stage stage,
                                              ServerPlayer controller, PlayerQuestData pqd, StoryEvent event, String questKey) {
        // A pending change that has not started yet.
        if ("TRANSFORM_PENDING".equals(StoryState.owedState(controller))) {
            if (!pqd.isQuestCompleted(questKey) && pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.ACCEPTED) {
                String before = event.questBefore(questKey);
                // A change whose transition is not immediate no longer starts by itself: it is
                // settled and waits for the click.
                if (!before.isEmpty() && event.transitionAfter(before) != StoryEvent.Transition.IMMEDIATE) {
                    StoryState.settle(controller);
                    session.free();
                    DMZSparking.LOGGER.info("[Story] the change owed to {} at {} is settled - {} no longer starts by itself; it waits for the click.",
                            controller.m_36316_().getName(), event.id(), questKey);
                    return new StoryStatus.Status(StoryStatus.Reason.CHECKPOINT, event.actorName());
                }
                // Otherwise the change is tried again through advance.
                StoryStatus.Status again = before.isEmpty() ? null : advance(controller, event, before, pqd);
                return again != null ? again
                        : new StoryStatus.Status(StoryStatus.Reason.REQUIREMENTS,
                        "the quest that follows the change cannot start yet");
            }
            // The next quest already started or completed: nothing left owed.
            StoryState.settle(controller);
            return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
        }
        // A completed quest settles whatever was owed.
        if (pqd.isQuestCompleted(questKey)) {
            StoryState.settle(controller);
            return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
        }
        // A quest neither accepted nor failed was reset outside the scene; the owed execution is
        // dropped.
        if (pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.ACCEPTED
                && pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.FAILED) {
            StoryState.settle(controller);
            DMZSparking.LOGGER.info("[Story] the execution owed for {} by {} is dropped - the quest was reset outside the scene.",
                    questKey, controller.m_36316_().getName());
            return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
        }
        Entity enemy = sessionEnemy(level, session, stage, questKey);
        // With the enemy present, the owed end is finished, resumed or left to run.
        if (enemy instanceof LivingEntity living) {
            StoryEvent.QuestPhase phase = event.scene().phaseOf(questKey);
            if (phase == null) {
                StoryState.settle(controller);
                return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
            }
            // An executed show owes only its credit.
            if ("EXECUTED".equals(StoryState.owedState(controller))) {
                living.getPersistentData().m_128359_("dmzsparking.endState", "EXECUTED");
                if (credit(level, living, event, questKey) != null) {
                    DMZSparking.LOGGER.info("[Story] the credit of {} for {} caught up after a restart - the show had run.",
                            questKey, controller.m_36316_().getName());
                }
                return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
            }
            // An enemy not yet disabled goes down again with its end 32 ticks ahead.
            if (!DISABLED.contains(living.m_20148_())) {
                down(living, phase);
                scheduleEnd(level, living.m_20148_(), level.m_46467_() + 32L, event, questKey, phase.end());
                DMZSparking.LOGGER.info("[Story] {} ({}) is down again for {} after a restart - the show resumes once, in {} ticks.",
                        living.m_6095_().m_20676_().getString(), questKey, controller.m_36316_().getName(), 32);
            }
            return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
        }
        // No enemy present: it is brought back.
        ensureEnemy(level, session, stage, controller, questKey);
        return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
    }

    /** A figure walking off along a direction between two game times. */
    private record Walk(UUID entity, ResourceLocation dimension, Vec3 direction, long from, long until, String stage) {}

    /**
     * Retreating and departing figures; every access is synchronized on it.
     */
    private static final List<Walk> WALKS = new ArrayList<>();

    static void tickEnds(MinecraftServer server) {
        // Motions run every tick, even without ends.
        tickMotions(server);
        if (ENDS.isEmpty()) return;
        long now = server.m_129783_().m_46467_();
        List<End> due = new ArrayList<>();
        // Due ends are taken out under the lock, then run outside it.
        synchronized (ENDS) {
            Iterator<End> it = ENDS.iterator();
            while (it.hasNext()) {
                End e = it.next();
                if (now >= e.at()) {
                    due.add(e);
                    it.remove();
                }
            }
        }
        for (End e : due) {
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, e.dimension()));
            Entity enemy = level == null ? null : level.m_8791_(e.entity());
            // A figure that is gone is forgotten.
            if (!(enemy instanceof LivingEntity living)) {
                DISABLED.remove(e.entity());
                forget(e.entity());
                continue;
            }
            String who = enemy.m_6095_().m_20676_().getString();
            StoryEvent.QuestPhase phase = e.event().scene().phaseOf(e.questKey());
            // The phase's executioner, else the event's actor.
            String executioner = phase == null || phase.executioner().isEmpty()
                    ? e.event().actorName() : phase.executioner();
            Vec3 at = enemy.m_20182_();
            // An end already shown skips its staging and goes to the credit.
            boolean shown = "EXECUTED".equals(living.getPersistentData()
                    .m_128461_("dmzsparking.endState"));

            // While the owner's classic scene still goes on, the step is tried
            // again later; an end already shown goes through.
            ServerPlayer reader = shown ? null : ownerOf(level, living);
            // While the owner's classic scene goes on, the step is tried again in 10 ticks.
            if (reader != null && ClassicScenes.sceneGoesOn(reader.m_20148_(), now)) {
                scheduleEnd(level, e.entity(), now + 10, e.event(), e.questKey(), e.end(), e.step());
                continue;
            }

            // DISABLED, FIRST STEP: the executioner turns to the defeated
            // figure and sets off toward him.
            if (!shown && e.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED && e.step() == 0) {
                Entity actor = executioner(level, e, executioner, at);
                // Without an executioner the staging skips to the throw.
                if (actor == null) {
                    DMZSparking.LOGGER.warn("[Story] {} is not at the scene of {} to end {} ({}) - the throw comes without him.",
                            executioner, e.event().id(), who, e.questKey());
                    // Nobody to approach: straight on to the throw.
                    scheduleEnd(level, e.entity(), now + 25, e.event(), e.questKey(), e.end(), 2);
                    continue;
                }
                double distance = at.m_82546_(actor.m_20182_()).m_165924_();
                // More than 10 blocks away he flies, otherwise he walks.
                boolean flying = distance > 10.0;
                face(actor, at);
                APPROACHES.put(actor.m_20148_(), new Approach(
                        actor.m_20148_(), e.dimension(), e.entity(), flying, now));
                // The state is written onto the figure and owed to the owner at each step.
                living.getPersistentData().m_128359_("dmzsparking.endState", "APPROACHING");
                ServerPlayer owner = ownerOf(level, living);
                if (owner != null) StoryState.owe(owner, e.event().id(),
                        e.questKey(), "APPROACHING");
                DMZSparking.LOGGER.info("[Story] {} turns to {} ({}) and sets off - APPROACHING, {} blocks {}; he stops {} blocks beside him, {} ticks at the most.",
                        executioner, who, e.questKey(), String.format(Locale.ROOT, "%.1f", distance),
                        flying ? "in flight" : "on foot", 1.75, 60);
                // The second step comes 60 ticks later, after the approach limit.
                scheduleEnd(level, e.entity(), now + 60, e.event(), e.questKey(), e.end(), 1);
                continue;
            }

            // DISABLED, SECOND STEP: the approach ends - he stands over the
            // defeated figure and looks down on him.
            if (!shown && e.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED && e.step() == 1) {
                Entity actor = executioner(level, e, executioner, at);
                // A still-running approach is cut short and he lands.
                Approach open = actor == null ? null : APPROACHES.remove(actor.m_20148_());
                if (open != null) {
                    land(actor);
                    DMZSparking.LOGGER.info("[Story] {}'s approach to {} ({}) is cut short {} blocks away after {} ticks - he throws from here.",
                            executioner, who, e.questKey(),
                            String.format(Locale.ROOT, "%.1f", at.m_82546_(actor.m_20182_()).m_165924_()),
                            60);
                }
                if (actor != null) {
                    look(actor, at);
                }
                DMZSparking.LOGGER.info("[Story] {} stands over {} ({}) and looks down on him - the throw follows in {} ticks.",
                        executioner, who, e.questKey(), 25);
                scheduleEnd(level, e.entity(), now + 25, e.event(), e.questKey(), e.end(), 2);
                continue;
            }

            // DISABLED, THIRD STEP: the figure is hurled up 9 blocks over the
            // executioner and hangs there before the cast.
            if (!shown && e.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED && e.step() == 2) {
                Entity actor = executioner(level, e, executioner, at);
                // The top is 9 blocks above the executioner, or above the figure when there is
                // none.
                Vec3 top = (actor == null ? at : actor.m_20182_()).m_82520_(0.0, 9.0, 0.0);
                // Weightless for the way up.
                living.m_20242_(true);
                THROWS.put(e.entity(), new Throw(e.entity(), e.dimension(), at, top,
                        actor == null ? null : actor.m_20148_(), now));
                living.getPersistentData().m_128359_("dmzsparking.endState", "THROWING");
                ServerPlayer thrower = ownerOf(level, living);
                if (thrower != null) StoryState.owe(thrower, e.event().id(),
                        e.questKey(), "THROWING");
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        MainSounds.KIBLAST_ATTACK.get(), SoundSource.HOSTILE, 1.2F, 0.7F);
                DMZSparking.LOGGER.info("[Story] {} ({}) is hurled up by {} - THROWING, {} blocks over him in {} ticks, then he hangs {} ticks.",
                        who, e.questKey(), executioner, 9.0,
                        14, 12);
                // 14 ticks of throw plus 12 hanging.
                scheduleEnd(level, e.entity(), now + 14 + 12, e.event(), e.questKey(), e.end(), 3);
                continue;
            }

            // DISABLED, FOURTH STEP: the executioner charges and starts
            // DragonMineZ' generic ki wave.
            if (!shown && e.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED && e.step() == 3) {
                Entity actor = executioner(level, e, executioner, at);
                // During DragonMineZ' skill grace period the step is tried again in 20 ticks.
                if (actor instanceof DBSagasEntity saga && saga.isInSkillGracePeriod()) {
                    // Still in DragonMineZ' skill grace period: try again in 20 ticks.
                    synchronized (ENDS) {
                        ENDS.add(new End(e.entity(), e.dimension(), now + 20, e.event(), e.questKey(), e.end(), 3));
                    }
                    continue;
                }
                if (actor instanceof DBSagasEntity charger) {
                    look(charger, at);
                    // The aura colour before the charge is kept only once.
                    AURA_BEFORE.putIfAbsent(charger.m_20148_(), charger.getAuraColor());
                    charger.setAuraColor(16055039);
                    // The charge first; setKiCharge(false) ends it with the blow.
                    charger.setKiCharge(true);
                    // The cast: DragonMineZ' animation.
                    charger.startCasting(WAVE_SKILL);
                    if (!charger.isCasting()) {
                        DMZSparking.LOGGER.debug("[Story] {} did not start the cast (DragonMineZ' grace or cooldown) - the blow lands without the animation.", executioner);
                    }
                    level.m_6263_(null, charger.m_20185_(), charger.m_20186_(), charger.m_20189_(),
                            MainSounds.KI_BEAM_FIRE.get(), SoundSource.HOSTILE, 1.5F, 1.0F);
                }
                living.getPersistentData().m_128359_("dmzsparking.endState", "CASTING");
                ServerPlayer caster = ownerOf(level, living);
                if (caster != null) StoryState.owe(caster, e.event().id(), e.questKey(), "CASTING");
                DMZSparking.LOGGER.info("[Story] {} charges over {} ({}) - CASTING, he fires in {} ticks, the blow lands {} ticks after that.",
                        executioner, who, e.questKey(), 25, 10);
                // The fifth step comes 25 ticks later.
                scheduleEnd(level, e.entity(), now + 25, e.event(), e.questKey(), e.end(), 4);
                continue;
            }

            // DISABLED, FIFTH STEP: he fires the finisher column.
            if (!shown && e.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED && e.step() == 4) {
                Entity actor = executioner(level, e, executioner, at);
                if (actor instanceof LivingEntity caster) {
                    SparkingWaveEntity column = SparkingWaveEntity.storyFinisher(level, caster);
                    DMZSparking.LOGGER.info("[Story] {} fires the finisher over {} ({}) - column {}.",
                            executioner, who, e.questKey(),
                            column == null ? "refused by the level" : "id " + column.m_19879_());
                } else {
                    DMZSparking.LOGGER.warn("[Story] {} is not here to fire at {} ({}) - the blow lands without the column.",
                            executioner, who, e.questKey());
                }
                // The blow lands 10 ticks after the firing.
                scheduleEnd(level, e.entity(), now + 10, e.event(), e.questKey(), e.end(), 5);
                continue;
            }

            // SPARED, FIRST STEP: the giant crashes to the ground; the change
            // back follows.
            if (!shown && e.end() == StoryEvent.PhaseEnd.SPARED_RETREAT && e.step() == 0) {
                // The collapse lies down again, so tickDrops is let go of it.
                LYING.remove(e.entity());
                living.m_20124_(Pose.SLEEPING);
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        MainSounds.KI_EXPLOSION_IMPACT.get(),
                        SoundSource.HOSTILE, 1.6F, 0.5F);
                // Dust with the crash, scaled to his width...
                double spread = Math.max(1.0, living.m_6095_().m_20678_() * 0.6);
                level.m_8767_(MainParticles.DUST.get(), at.f_82479_, at.f_82480_ + 0.1, at.f_82481_,
                        40, spread, 0.2, spread, 0.03);
                // ...and rock shards flying up.
                level.m_8767_(MainParticles.ROCK.get(), at.f_82479_, at.f_82480_ + 0.2, at.f_82481_,
                        12, spread * 0.7, 0.2, spread * 0.7, 0.25);
                living.getPersistentData().m_128359_("dmzsparking.endState", "COLLAPSED");
                ServerPlayer owner = ownerOf(level, living);
                if (owner != null) StoryState.owe(owner, e.event().id(),
                        e.questKey(), "COLLAPSED");
                say(level, at, Component.m_237110_("message.dmzsparking.story.collapses",
                        new Object[]{who}), living, e.questKey(), "collapses");
                DMZSparking.LOGGER.info("[Story] {} ({}) crashes to the ground - COLLAPSED, the change back follows in {} ticks.",
                        who, e.questKey(), 60);
                // The change back follows 60 ticks later.
                scheduleEnd(level, e.entity(), now + 60, e.event(), e.questKey(), e.end(), 1);
                continue;
            }

            // TRANSFORM_NEXT, FIRST STEP: he takes to the air to hover 3
            // blocks over the combat point, if the stage has one.
            if (!shown && e.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT && e.step() == 0) {
                // Still in DragonMineZ' skill grace period: try again in 20 ticks.
                if (living instanceof DBSagasEntity saga && saga.isInSkillGracePeriod()) {
                    synchronized (ENDS) {
                        ENDS.add(new End(e.entity(), e.dimension(), now + 20, e.event(), e.questKey(), e.end(), 0));
                    }
                    continue;
                }
                // The Power Ball starts now; LYING keeps tickDrops from setting him down.
                POWER_BALLS.put(e.entity(), now);
                LYING.add(e.entity());
                Stage powerStage = stage(level.m_7654_(), e.event());
                // He hovers 3 blocks over the combat point when the stage has one; otherwise he
                // stays where he is.
                if (powerStage != null && powerStage.combatPoint() != null) {
                    HOVERS.put(e.entity(), powerStage.combatPoint().m_82520_(0.0, 3.0, 0.0));
                }
                living.m_20242_(true);
                if (living instanceof DBSagasEntity flier) {
                    flier.setFlying(true);
                }
                living.getPersistentData().m_128359_("dmzsparking.endState", "POWER_BALL");
                ServerPlayer owner = ownerOf(level, living);
                if (owner != null) StoryState.owe(owner, e.event().id(),
                        e.questKey(), "POWER_BALL");
                DMZSparking.LOGGER.info("[Story] {} ({}) takes to the air toward the combat point - POWER_BALL; he raises the moon once he hovers there ({} ticks at the most).",
                        who, e.questKey(), 100);
                // The hover check runs 5 ticks later.
                scheduleEnd(level, e.entity(), now + 5, e.event(), e.questKey(), e.end(), 1);
                continue;
            }

            // TRANSFORM_NEXT, SECOND STEP: once he hovers there, he takes the
            // Big Bang posture and raises DragonMineZ' fake moon.
            if (!shown && e.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT && e.step() == 1) {
                Vec3 hover = HOVERS.get(e.entity());
                // Arrived within 0.3 blocks, or straight away without a hover point.
                boolean arrived = hover == null
                        || living.m_20182_().m_82554_(hover) < 0.3;
                // Ticks since the Power Ball began.
                long flying = now - POWER_BALLS.getOrDefault(e.entity(), now);
                // Not there yet: check again in 5 ticks, 100 ticks at the most.
                if (!arrived && flying < 100L) {
                    scheduleEnd(level, e.entity(), now + 5, e.event(), e.questKey(), e.end(), 1);
                    continue;
                }
                double off = hover == null ? 0.0 : living.m_20182_().m_82554_(hover);
                // The hover point is dropped for the posture.
                HOVERS.remove(e.entity());
                // He holds still for the posture.
                living.m_20256_(Vec3.f_82478_);
                // The Big Bang posture: DragonMineZ' animation.
                if (living instanceof DBSagasEntity saga) {
                    saga.setKiCharge(true);
                    saga.startCasting(POWER_BALL_SKILL);
                    if (!saga.isCasting()) {
                        // DragonMineZ' cooldown: the moon still rises, just
                        // without the posture.
                        DMZSparking.LOGGER.debug("[Story] {} did not take the Big Bang posture (DragonMineZ' cooldown) - the moon rises without it.", who);
                    }
                }
                // The moon is remembered only when raised.
                Entity moon = raiseMoon(level, living);
                if (moon != null) {
                    MOONS.put(e.entity(), moon.m_20148_());
                }
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        MainSounds.KI_CHARGE_LOOP.get(), SoundSource.HOSTILE, 1.2F, 0.8F);
                say(level, at, Component.m_237110_("message.dmzsparking.story.power_ball",
                        new Object[]{who}), living, e.questKey(), "power_ball");
                DMZSparking.LOGGER.info("[Story] {} ({}) {} and raises DragonMineZ' fake moon ({}) in its Big Bang posture - hurled up in {} ticks.",
                        who, e.questKey(),
                        arrived ? "hovers over the combat point after " + flying + " ticks"
                                : "did not reach the combat point in " + flying + " ticks "
                                        + "(" + String.format(Locale.ROOT, "%.1f", off) + " blocks off)",
                        moon == null ? "refused by the level - the change follows without it"
                                : "entity " + moon.m_20148_(),
                        60);
                // The moon is hurled 60 ticks later.
                scheduleEnd(level, e.entity(), now + 60, e.event(), e.questKey(), e.end(), 2);
                continue;
            }

            // TRANSFORM_NEXT, THIRD STEP: he hurls the fake moon up and ends
            // the posture.
            if (!shown && e.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT && e.step() == 2) {
                Entity moon = moonOf(level, e.entity());
                // A KiBlastEntity moon is fired upward.
                if (moon instanceof KiBlastEntity ki) ki.setFiring(true);
                if (living instanceof DBSagasEntity saga) {
                    if (saga.isCasting()) saga.stopCasting();
                    saga.setKiCharge(false);
                }
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        MainSounds.KIBLAST_ATTACK.get(), SoundSource.HOSTILE, 1.4F, 0.6F);
                say(level, at, Component.m_237110_("message.dmzsparking.story.moon_rises",
                        new Object[]{who}), living, e.questKey(), "moon_rises");
                DMZSparking.LOGGER.info("[Story] {} ({}) hurls the fake moon up{} - it climbs and stands.",
                        who, e.questKey(), moon == null ? " (there is none)" : "");
                // The gaze comes 32 ticks later.
                scheduleEnd(level, e.entity(), now + 32, e.event(), e.questKey(), e.end(), 3);
                continue;
            }

            // TRANSFORM_NEXT, FOURTH STEP: he stares into the moon and starts
            // transforming; the next quest rests until the calm ends.
            if (!shown && e.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT && e.step() == 3) {
                Entity moon = moonOf(level, e.entity());
                // Parked means the moon stands.
                boolean parked = moon instanceof KiBlastEntity ki && ki.isParked();
                long until = calmUntil(now);
                ServerPlayer owner = ownerOf(level, living);
                String next = e.event().questAfter(e.questKey());
                // The owner's next quest rests until the calm ends.
                if (owner != null && !next.isEmpty()) {
                    StoryState.setCalm(owner, next, until);
                }
                if (living instanceof DBSagasEntity breather) {
                    breather.setTransforming(true);
                }
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        MainSounds.OOZARU_HEARTBEAT.get(), SoundSource.HOSTILE, 2.0F, 1.0F);
                say(level, at, Component.m_237110_("message.dmzsparking.story.moon_gaze",
                        new Object[]{who}), living, e.questKey(), "moon_gaze");
                DMZSparking.LOGGER.info("[Story] {} ({}) stares into the fake moon ({}) - the change follows in {} ticks; {} rests until game time {} ({} s from now).",
                        who, e.questKey(), parked ? "standing" : moon == null ? "gone" : "still climbing", 40,
                        next.isEmpty() ? "nobody" : next, until, 12);
                // The change follows 40 ticks later.
                scheduleEnd(level, e.entity(), now + 40, e.event(), e.questKey(), e.end(), 4);
                continue;
            }

            // The final step: the show's last moment per kind, then the credit.
            if (!shown) {
            switch (e.end()) {
                case DISABLED_THEN_EXECUTED -> {
                    // The blow lands: sparks, a flash and a ki explosion at
                    // the middle of his body.
                    Entity actor = executioner(level, e, executioner, at);
                    // The blow lands at mid-height of his body.
                    Vec3 target = at.m_82520_(0.0, living.m_20206_() * 0.5, 0.0);
                    for (int i = 0; i < 8; i++) {
                        var sparks = level.f_46441_;
                        level.m_8767_(MainParticles.SPARKS.get(),
                                target.f_82479_ + (sparks.m_188500_() - 0.5) * 0.6,
                                target.f_82480_ + (sparks.m_188500_() - 0.5) * 0.6,
                                target.f_82481_ + (sparks.m_188500_() - 0.5) * 0.6,
                                0, 1.0, 0.55, 0.15, 1.0);
                    }
                    level.m_8767_(MainParticles.KI_EXPLOSION_FLASH.get(),
                            target.f_82479_, target.f_82480_, target.f_82481_, 0, 1.0, 0.6, 0.2, 1.0);
                    KiExplosionVisualEntity burst = new KiExplosionVisualEntity(
                            MainEntities.KI_EXPLOSION_VISUAL.get(), level);
                    burst.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
                    burst.setupExplosion(16055039, 12119295, 0x2e9bff, 1.2f);
                    level.m_7967_(burst);
                    level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                            MainSounds.KI_EXPLOSION_IMPACT.get(),
                            SoundSource.HOSTILE, 1.6F, 1.1F);
                    // The throw and the executioner choice end here.
                    THROWS.remove(e.entity());
                    EXECUTIONERS.remove(e.entity());
                    // The executioner ends his cast and charge and gets his
                    // aura colour back.
                    if (actor instanceof DBSagasEntity saga) {
                        if (saga.isCasting()) saga.stopCasting();
                        saga.setKiCharge(false);
                        saga.m_146926_(0.0F);
                        // The executioner's aura colour is given back when one was kept.
                        Integer before = AURA_BEFORE.remove(saga.m_20148_());
                        if (before != null) saga.setAuraColor(before);
                    }
                    say(level, at, Component.m_237110_("message.dmzsparking.story.executed",
                            new Object[]{executioner, who}), living, e.questKey(), "executed");
                }
                case TRANSFORM_NEXT -> {
                    // The change: a white flash, the transformation sound and
                    // the Oozaru growl.
                    SceneFx.flash(level, living, 0xffffff, 3.0);
                    level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                            MainSounds.TRANSFORM_ON.get(), SoundSource.HOSTILE, 2.0F, 0.8F);
                    level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                            MainSounds.VEGETA_OOZARU_GROWL.get(), SoundSource.HOSTILE, 2.5F, 1.0F);
                    POWER_BALLS.remove(e.entity());
                    HOVERS.remove(e.entity());
                    // How often his targets, shots and blows were blocked
                    // during the Power Ball.
                    int[] tried = blockedOf(e.entity());
                    DMZSparking.LOGGER.info("[Story] the Power Ball of {} ({}) is over - DragonMineZ' fake moon, no shot: DragonMineZ offered him a target {} time(s), all refused; {} ki shot(s) and {} blow(s) of his stopped before they existed.",
                            who, e.questKey(), tried[Blocked.TARGET.ordinal()],
                            tried[Blocked.SHOT.ordinal()], tried[Blocked.BLOW.ordinal()]);
                    if (living instanceof DBSagasEntity saga) {
                        if (saga.isCasting()) saga.stopCasting();
                        saga.setKiCharge(false);
                    }
                    say(level, at, Component.m_237110_("message.dmzsparking.story.becomes_giant",
                            new Object[]{who}), living, e.questKey(), "becomes_giant");
                }
                case SPARED_RETREAT -> {
                    // The giant changes back into the scene's waiting figure,
                    // who takes over the moon and walks off.
                    SceneFx.changeAt(level, at);
                    // The spared figure changes back into the scene's waiting figure.
                    Entity base = retreatFigure(level, e.event(), at);
                    Entity moon = base == null ? null : moonOf(level, e.entity());
                    // The moon passes to that figure.
                    if (moon instanceof Projectile held) {
                        held.m_5602_(base);
                    }
                    if (base != null) {
                        // He turns against the departure axis and walks that
                        // way, from 30 ticks on for 220 ticks.
                        Stage retreatStage = stage(level.m_7654_(), e.event());
                        // He retreats against the departure axis, or toward +z without a stage.
                        Vec3 back = retreatStage == null ? new Vec3(0.0, 0.0, 1.0)
                                : departureAxis(level.m_7654_(), e.event(), retreatStage).m_82490_(-1.0);
                        face(base, base.m_20182_().m_82549_(back));
                        // The walk starts 30 ticks later and lasts 220.
                        Walk walk = new Walk(base.m_20148_(),
                                level.m_46472_().m_135782_(), back,
                                now + 30L,
                                now + 30L + 220L,
                                e.event().id());
                        synchronized (WALKS) {
                            WALKS.add(walk);
                        }
                        DMZSparking.LOGGER.info("[Story] {} ({}) is spared: {} stands where the giant fell and retreats along ({}, {}) - gone at the edge of the loaded area.",
                                who, e.questKey(), base.m_6095_().m_20676_().getString(),
                                String.format(Locale.ROOT, "%.2f", back.f_82479_),
                                String.format(Locale.ROOT, "%.2f", back.f_82481_));
                        say(level, at, Component.m_237110_("message.dmzsparking.story.spared",
                                new Object[]{who, base.m_7755_()}), living, e.questKey(), "spared");
                    } else {
                        // No waiting figure: the credit follows without the retreat.
                        DMZSparking.LOGGER.warn("[Story] {} ({}) is spared, but the scene has no waiting figure to change back into - the credit follows without the retreat.",
                                who, e.questKey());
                        say(level, at, Component.m_237110_("message.dmzsparking.story.spared_fallen",
                                new Object[]{who}));
                    }
                }
                default -> { }
            }
            }

            // Marked executed and owed before the credit, so a restart only owes the credit.
            living.getPersistentData().m_128359_("dmzsparking.endState", "EXECUTED");
            ServerPlayer owner = ownerOf(level, living);
            if (owner != null) StoryState.owe(owner, e.event().id(), e.questKey(), "EXECUTED");
            // The moon is looked up before the credit.
            UUID moonId = e.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT
                    ? MOONS.get(e.entity()) : null;
            // null when nobody can be credited.
            ServerPlayer host = credit(level, living, e.event(), e.questKey());
            // Nothing credited: the figure is hidden while the credit waits.
            if (host == null) {
                // Nobody to credit yet: the figure is hidden while the credit waits.
                living.m_6842_(true);
                DMZSparking.LOGGER.info("[Story] {} ({}) ended by {} - the owner is not online or paused with nobody able beside him, the credit waits for him.",
                        who, e.questKey(), e.end());
            } else if (e.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT) {
                // A credited change is carried into the next quest at once.
                changeNow(level, e, host, moonId);
            }
        }
    }

    private static void changeNow(ServerLevel level, End e, ServerPlayer owner, UUID moonId) {
        String waitFor = e.event().questAfter(e.questKey());
        // A level gate or a non-immediate transition makes the next actor wait at the combat
        // point.
        Gate below = waitFor.isEmpty() ? null
                : Stages.sceneGate(e.event(), levelFor(e.event(), waitFor), true,
                                    partyLevels(controllerOf(owner)));
        if (below != null || (!waitFor.isEmpty()
                && e.event().transitionAfter(e.questKey()) != StoryEvent.Transition.IMMEDIATE)) {
            giantWaits(level, e, owner, waitFor, moonId, below);
            return;
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, owner).orElse(null);
        PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
        // Otherwise the next quest is started through the sequence step.
        StoryStatus.Status status = pqd == null ? null
                : Stages.sequenceStep(owner, e.event(), e.questKey(), pqd);
        String next = e.event().questAfter(e.questKey());
        Stage stage = stage(level.m_7654_(), e.event());
        StageSession session = StageSessions.of(e.event().id());
        // The next quest's enemy, if it is already at the stage.
        Entity giant = stage == null || next.isEmpty() ? null
                : sessionEnemy(level, session, stage, next);
        Entity moon = moonId == null ? null : level.m_8791_(moonId);
        // The moon is handed over to the changed figure.
        if (moon instanceof Projectile held && giant != null) {
            held.m_5602_(giant);
            MOONS.put(giant.m_20148_(), moon.m_20148_());
            DMZSparking.LOGGER.info("[Story] {} stands at the combat point in the tick of the change; "
                    + "the fake moon is his now and stands its time.",
                    giant.m_6095_().m_20676_().getString());
            return;
        }
        DMZSparking.LOGGER.info("[Story] the change of {} for {} is not through at once ({}) - {}.",
                e.questKey(), owner.m_36316_().getName(),
                status == null ? "no quest data"
                        : status.reason() + ": " + status.detail(),
                moon == null ? "no moon stands" : "the fake moon goes with Vegeta");
    }

    private static void say(ServerLevel level, Vec3 at, Component line,
                            Entity enemy, String questKey, String moment) {
        // The chat line is sent only when the scene does not tell the moment itself.
        if (!SaiyanScenes.tells(level, ownerOf(level, enemy), questKey, moment, at))
            say(level, at, line);
    }

    private static void say(ServerLevel level, Vec3 at, Component line) {
        // Every player within 128 blocks gets the line.
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20182_().m_82554_(at) <= 128.0D)
                Present.line(p, null, line);
        }
    }

    public static boolean departing(String stageId) {
        // True while any walk belongs to the stage.
        synchronized (WALKS) {
            for (Walk w : WALKS) {
                if (w.stage().equals(stageId)) return true;
            }
        }
        return false;
    }

    /**
     * Events whose hold was logged; tickWalks logs the release when a hold ends.
     */
    private static final Set<String> HELD_BY_DEPARTURE = ConcurrentHashMap.newKeySet();

    /**
     * Ticks the observers wait for the scene's lines; finished passes the same 1200.
     */
    static final long LEAVE_WAIT = 1200L;

    private static boolean heldByDeparture(StoryEvent event) {
        if (!departing(event.id())) return false;
        // Logged once per hold.
        if (HELD_BY_DEPARTURE.add(event.id()))
            DMZSparking.LOGGER.info("[Story] {} is still leaving the scene of {} - nobody new "
                    + "stands there until he is gone.", departingName(event), event.id());
        return true;
    }

    private static String departingName(StoryEvent event) {
        // The name of the first departing figure still loaded; otherwise the event's actor.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        synchronized (WALKS) {
            for (Walk w : WALKS) {
                if (!w.stage().equals(event.id()) || server == null) continue;
                ServerLevel level = server.m_129880_(ResourceKey
                        .m_135785_(Registries.f_256858_, w.dimension()));
                Entity figure = level == null ? null : level.m_8791_(w.entity());
                if (figure != null) return figure.m_7755_().getString();
            }
        }
        return event.actorName();
    }

    public static String departureHoldProbe(MinecraftServer server) {
        // Adds a walk for an entity that does not exist; tickWalks must drop it, which opens the
        // hold.
        String probe = "selftest:departure";
        synchronized (WALKS) {
            WALKS.add(new Walk(UUID.randomUUID(), Level.f_46428_.m_135782_(),
                    new Vec3(0.0D, 0.0D, 1.0D), 0L, Long.MAX_VALUE, probe));
        }
        // The hold must cover only its own stage.
        boolean held = departing(probe) && !departing("selftest:other");
        tickWalks(server);
        boolean open = !departing(probe);
        synchronized (WALKS) {
            WALKS.removeIf(w -> w.stage().equals(probe));
        }
        return (held && open) ? "" : "the departure hold "
                + (held ? "does not end when its figure is gone" : "does not hold its scene alone");
    }

    private static String observerNames(StoryEvent event) {
        StringBuilder out = new StringBuilder();
        // Names every actor except waiting and combatant ones; without any, the event's actor.
        for (StoryEvent.SceneActor actor : event.scene().actors()) {
            if (actor.role() == StoryEvent.ActorRole.WAITING
                    || actor.role() == StoryEvent.ActorRole.COMBATANT) continue;
            out.append(out.length() == 0 ? "" : ", ").append(actor.name());
        }
        return out.length() == 0 ? event.actorName() : out.toString();
    }

    private static StoryEvent nextScene(StoryEvent event) {
        // The first shared scene placed relative to this event.
        for (StoryEvent next : StoryEvents.all()) {
            if (next.kind() == StoryEvent.Kind.SHARED_SCENE
                    && event.id().equals(next.scene().relativeTo())) return next;
        }
        return null;
    }

    public static String placeName(String location) {
        // The part before the last dot, split on "_" and capitalised: "scene.rocky_plains.title"
        // gives "Rocky Plains". Without a dot the whole string is used.
        String[] parts = location.split("\\.");
        String raw = parts.length >= 2 ? parts[parts.length - 2] : location;
        StringBuilder out = new StringBuilder();
        for (String word : raw.split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        // An empty result gives back the location unchanged.
        return out.length() == 0 ? location : out.toString();
    }

    static void ensureNextSceneSearch(MinecraftServer server, StoryEvent event) {
        GalaxyState galaxy = GalaxyState.of(server);
        // Nothing is searched when galaxy.dat is read-only.
        if (galaxy.readOnly()) return;
        long now = server.m_129783_().m_46467_();
        for (StoryEvent next : StoryEvents.all()) {
            if (next.kind() != StoryEvent.Kind.SHARED_SCENE
                    || !event.id().equals(next.scene().relativeTo())) continue;
            // Only scenes relative to this event with no stage yet and no running hold.
            if (GalaxyState.stageState(galaxy.data(), next.id()) != null) continue;
            Long hold = SEARCH_HOLD.get(next.id());
            if (hold != null && now < hold) continue;
            sceneSearch(server, galaxy.data(), next);
        }
    }

    private static Stage nextSceneStage(MinecraftServer server, StoryEvent event) {
        // The first of those scenes that has a stage.
        for (StoryEvent next : StoryEvents.all()) {
            if (next.kind() != StoryEvent.Kind.SHARED_SCENE
                    || !event.id().equals(next.scene().relativeTo())) continue;
            Stage there = stage(server, next);
            if (there != null) return there;
        }
        return null;
    }

    private static boolean observersLeave(ServerLevel level, StoryEvent event,
                                          Stage stage, Collection<UUID> members) {
        MinecraftServer server = level.m_7654_();
        StoryEvent next = nextScene(event);
        Stage there = nextSceneStage(server, event);
        // Toward the next scene when it has a stage; otherwise along the departure axis.
        Vec3 away = there == null ? departureAxis(server, event, stage)
                : departureAxis(stage.center(), there.center(), null);
        // LOCAL_DEPARTED until a destination exists, then DESTINATION_READY.
        setDeparture(server, event.id(),
                there == null ? "LOCAL_DEPARTED" : "DESTINATION_READY");
        // Each online member's own departure points the same way.
        for (UUID id : members) {
            ServerPlayer member = server.m_6846_().m_11259_(id);
            if (member != null)
                StoryState.setDeparture(member, event.id(), "LOCAL_DEPARTED", away);
        }
        int left = 0;
        for (Stage.ActorSpawn at : stage.actorSpawns()) {
            Entity actor = at.actor().isEmpty() ? null
                    : WaitingActor.observer(level, event, at.actor(), at.pos());
            if (actor == null) continue;
            actor.getPersistentData().m_128379_("dmzsparking.departing", true);
            face(actor, actor.m_20182_().m_82549_(away));
            // The walk starts 20 ticks later and lasts 220.
            synchronized (WALKS) {
                WALKS.add(new Walk(actor.m_20148_(), level.m_46472_().m_135782_(),
                        away, level.m_46467_() + 20L, level.m_46467_() + 20L + 220L,
                        event.id()));
            }
            // The line names the way only when the next quest guide names it.
            boolean namesWay = next != null && StoryProgress.namesTheWay(next.firstQuest(),
                    QuestGuide.next(event.closingQuest(), SagaOrder.MANDATORY,
                            StoryController::questKeysOf));
            say(level, actor.m_20182_(), there != null && namesWay
                    ? Component.m_237110_("message.dmzsparking.story.relocate_toward",
                            new Object[]{at.actor(), roundedDistance(
                                    Math.sqrt(there.center().m_123331_(stage.center())))
                            + " blocks to the " + StoryController.compass(
                                    Vec3.m_82512_(stage.center()), there.center())})
                    : Component.m_237110_("message.dmzsparking.story.relocate",
                            new Object[]{at.actor()}));
            ++left;
            DMZSparking.LOGGER.info("[Story] execution complete - {} leaves the scene of {} {} "
                            + "({}, {}) - gone at the edge of the loaded area; {}.", at.actor(),
                    event.id(), there == null ? "along its axis"
                            : "toward " + placeName(next.scene().location()) + " at " + there.center(),
                    String.format(Locale.ROOT, "%.2f", away.f_82479_),
                    String.format(Locale.ROOT, "%.2f", away.f_82481_),
                    there != null ? "the destination was planned already"
                            : next == null ? "no scene follows"
                                    : placeName(next.scene().location()) + " is searched on its own");
        }
        // The next scene's search is kept going.
        if (next != null) ensureNextSceneSearch(server, event);
        // True when at least one observer left.
        return left > 0;
    }

    static void tickWalks(MinecraftServer server) {
        // Nothing to do without walks.
        if (WALKS.isEmpty()) return;
        long now = server.m_129783_().m_46467_();
        List<String> ended = new ArrayList<>();
        synchronized (WALKS) {
            Iterator<Walk> it = WALKS.iterator();
            while (it.hasNext()) {
                Walk w = it.next();
                ServerLevel level = server.m_129880_(ResourceKey
                        .m_135785_(Registries.f_256858_, w.dimension()));
                Entity actor = level == null ? null : level.m_8791_(w.entity());
                // A lost figure, or a walk past its end, is removed.
                if (actor == null || now >= w.until()) {
                    if (actor != null) actor.m_146870_();
                    it.remove();
                    ended.add(w.stage());
                    continue;
                }
                DBSagasEntity saga = actor instanceof DBSagasEntity asSaga ? asSaga : null;
                // Before its start the figure waits.
                if (now < w.from()) continue;
                long t = now - w.from();
                if (saga != null) {
                    if (!saga.isFlying()) saga.setFlying(true);
                    saga.setFlyingFast(t > 10L);
                }
                actor.m_20242_(true);
                // Slow for 10 ticks, then fast; the climb eases after 30 and 80 ticks.
                double speed = t < 10L ? 0.25D : 0.7D;
                double climb = t < 30L ? 0.35D : (t < 80L ? 0.15D : 0.05D);
                Vec3 next = actor.m_20182_()
                        .m_82549_(w.direction().m_82490_(speed)).m_82520_(0.0D, climb, 0.0D);
                actor.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
                actor.m_20256_(w.direction().m_82490_(speed));
                face(actor, next.m_82549_(w.direction()));
                actor.m_146926_(t < 30L ? -25.0F : -8.0F);
                // Trail particles every other tick.
                if ((now & 1L) == 0L) {
                    level.m_8767_(MainParticles.KI_TRAIL.get(),
                            next.f_82479_, next.f_82480_ + 0.6D, next.f_82481_, 3, 0.2D, 0.2D, 0.2D, 0.0D);
                }
                // the figure is gone once it reaches a chunk that is not loaded
                if (level.m_7726_().m_7131_((int) Math.floor(next.f_82479_) >> 4,
                        (int) Math.floor(next.f_82481_) >> 4) == null) {
                    actor.m_146870_();
                    it.remove();
                    ended.add(w.stage());
                }
            }
        }
        // A stage whose last walk ended is open again; the release is logged when it was held.
        for (String stageId : ended) {
            if (departing(stageId)) continue;
            if (HELD_BY_DEPARTURE.remove(stageId)) {
                DMZSparking.LOGGER.info("[Story] the departing figure of {} is gone - the scene "
                        + "is open again for whoever comes next.", stageId);
            } else {
                DMZSparking.LOGGER.debug("[Story] the departing figure of {} is gone; nobody was held.", stageId);
            }
        }
    }

    static void dropEnds() {
        // Every end, motion and rest of this run is forgotten.
        synchronized (ENDS) {
            ENDS.clear();
        }
        DISABLED.clear();
        APPROACHES.clear();
        THROWS.clear();
        DROPS.clear();
        LYING.clear();
        POWER_BALLS.clear();
        EXECUTIONERS.clear();
        BLOCKED.clear();
        CATCHING_UP.clear();
        MOONS.clear();
        HOVERS.clear();
        CALM.clear();
        synchronized (WALKS) { WALKS.clear(); }
        HELD_BY_DEPARTURE.clear();
    }

    static boolean sessionEnemyPresent(ServerLevel level, StageSession session,
                                       Stage stage, String questKey) {
        AABB box = new AABB(stage.center()).m_82400_(stage.fightRadius());
        // An enemy of this session, or of a member whose owner tag matches, counts.
        Set<UUID> members = session.members();
        for (Entity e : level.m_6249_(null, box,
                x -> x.getPersistentData().m_128441_("dmz_quest_key"))) {
            CompoundTag d = e.getPersistentData();
            if (!questKey.equals(d.m_128461_("dmz_quest_key")) || WaitingActor.isWaiting(e)) continue;
            if (session.sessionId() != null
                    && session.sessionId().equals(WaitingActor.sessionOf(e))) return true;
            try {
                // A member's enemy is tagged into this session.
                if (!members.contains(UUID.fromString(d.m_128461_("dmz_quest_owner")))) continue;
                WaitingActor.tag(e, stage.id(), session.sessionId(), false);
                return true;
            } catch (IllegalArgumentException ignore) { }
        }
        return false;
    }

    private static void ensureEnemy(ServerLevel level, StageSession session,
                                    Stage stage, ServerPlayer controller, String questKey) {
        // Nothing to do while the enemy is present.
        if (sessionEnemyPresent(level, session, stage, questKey)) return;

        long now = level.m_46467_();
        Long hold = RESUMMON_AT.get(session.sessionId());
        // A resummon hold is waited out.
        if (hold != null && now < hold) return;

        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, controller).orElse(null);
        PlayerQuestData pqd = (data == null) ? null : data.getPlayerQuestData();
        // A failed quest is started again; otherwise resummoned.
        boolean failed = pqd != null
                && pqd.getQuestStatus(questKey) == PlayerQuestData.QuestStatus.FAILED;

        StoryEvent event = StoryEvents.byId(session.stageId());
        String torn = (event == null) ? null
                : fightingGroundWhy(level, event, stage, questKey);
        // A torn ground holds the resummon and tells the party once.
        if (torn != null) {
            RESUMMON_AT.put(session.sessionId(), now + 1200L);
            if (TOLD.add(session.sessionId() + "|" + controller.m_20148_() + "|torn|" + questKey)) {
                for (ServerPlayer member : PartyManager
                        .getAllPartyMembers(controller)) {
                    if (member != null) member.m_5661_(groundTorn(questKey, event), false);
                }
                DMZSparking.LOGGER.warn("[Story] {} is not brought back at the stage of {} for {}: {} "
                        + "- the quest stays as it is.",
                        questKey, session.stageId(), controller.m_36316_().getName(), torn);
            }
            return;
        }
        Stage.ActorSpawn at = stage.firstSpawn();
        // The spawn plan places the enemy at the first spawn.
        if (event != null) registerPlan(level, controller.m_20148_(), questKey, event, at, stage.combatPoint() != null); else SpawnPlans.register(level, controller.m_20148_(), questKey, at.pos(), at.yaw());
        StoryController.starting = true;
        Component refused;
        try (DynamicStartScope ignored = DynamicStartScope.open(questKey,
                event != null && event.ignoreStartBiome())) {
            refused = failed ? QuestService.startQuest(controller, questKey)
                             : QuestService.resummonQuest(controller, questKey);
        } finally {
            StoryController.starting = false;
            SpawnPlans.drop(controller.m_20148_(), questKey);
        }
        // A refusal holds the next try for 1200 ticks.
        if (refused != null) {
            RESUMMON_AT.put(session.sessionId(), now + 1200L);
        } else {
            // The new enemy is tagged into the session.
            tagEnemies(level, stage, controller.m_20148_(), questKey, session);
        }
        DMZSparking.LOGGER.info("[Story] {} is back at the stage of {} for {} ({}) - {}.",
                questKey, session.stageId(), controller.m_36316_().getName(),
                failed ? "restarted after a failure" : "resummoned",
                refused == null ? "the enemy is back" : "DragonMineZ said: " + refused.getString());
    }

    private static void tagEnemies(ServerLevel level, Stage stage, UUID owner,
                                   String questKey, StageSession session) {
        // Without a session id there is nothing to tag.
        if (session.sessionId() == null) return;
        AABB box = new AABB(stage.center()).m_82400_(stage.fightRadius());
        for (Entity e : level.m_6249_(null, box,
                x -> x.getPersistentData().m_128441_("dmz_quest_key"))) {
            CompoundTag d = e.getPersistentData();
            if (!questKey.equals(d.m_128461_("dmz_quest_key"))) continue;
            // Only enemies of the given owner not yet tagged into this session.
            if (!owner.toString().equals(StoryController.sceneOwnerOf(level.m_7654_(), d))) continue;
            if (session.sessionId().equals(WaitingActor.sessionOf(e))) continue;
            WaitingActor.tag(e, stage.id(), session.sessionId(), false);
        }
    }

    static void tickActors(MinecraftServer server) {
        // Only reserved sessions with a waiting actor.
        for (StageSession session : StageSessions.all()) {
            if (session.state() != StageSession.State.RESERVED
                    || session.waitingActor() == null) continue;
            StoryEvent event = StoryEvents.byId(session.stageId());
            Stage stage = event == null ? null : stage(server, event);
            if (stage == null) continue;
            ServerLevel level = levelOf(server, stage);
            if (level == null) continue;
            WaitingActor.tick(level, session, stage, onlineMembers(server, session));
        }
    }

    /** Runs every stage session once per tick: prunes the queue, lapses reservations, refreshes the members
     *  and ends dead, emptied or abandoned fights. */
    static void tickSessions(MinecraftServer server) {
        // Free sessions with an empty queue are skipped.
        long now = server.m_129783_().m_46467_();
        for (StageSession session : StageSessions.all()) {
            if (session.state() == StageSession.State.FREE && session.queued() == 0) continue;
            StoryEvent event = StoryEvents.byId(session.stageId());
            Stage stage = event == null ? null : stage(server, event);
            // A session whose stage is gone is freed.
            if (stage == null) {
                session.free();
                continue;
            }
            ServerLevel level = levelOf(server, stage);
            // Keep only queued players who stand near the stage and have not completed its closing quest.
            session.prune(id -> {
                ServerPlayer member = server.m_6846_().m_11259_(id);
                if (member == null || !stage.inDetectRange(member.m_284548_().m_46472_().m_135782_(),
                        member.m_20182_())) return false;
                StatsData mine = StatsProvider.get(StatsCapability.INSTANCE, member).orElse(null);
                return mine == null || mine.getPlayerQuestData() == null
                        || !mine.getPlayerQuestData().isQuestCompleted(event.closingQuest());
            });
            // A lapsed reservation cools the lead, idles the actor and frees the stage.
            if (session.reservationExpired(now)) {
                if (session.controller() != null) {
                    // A lapsed reservation puts the controller's stage lead (or the controller, if offline) on cooldown.
                    ServerPlayer runner = server.m_6846_().m_11259_(session.controller());
                    cooled(session.stageId()).add(runner == null ? session.controller()
                            : stageLead(runner).m_20148_());
                }
                if (level != null) WaitingActor.idle(level, session.waitingActor(), session.stageId(), stage);
                for (ServerPlayer member : onlineMembers(server, session)) {
                    member.m_5661_(Component.m_237110_("message.dmzsparking.story.lost_interest", event.actorName())
                            .m_130940_(ChatFormatting.GRAY), false);
                }
                DMZSparking.LOGGER.info("[Story] the reservation of the stage of {} lapsed - free again.",
                        session.stageId());
                session.free();
                continue;
            }
            // Members are refreshed: able players and their session party.
            session.refreshMembers(id -> able(server.m_6846_().m_11259_(id)), id -> {
                ServerPlayer member = server.m_6846_().m_11259_(id);
                return member == null ? List.of() : sessionParty(server, session, stage, member);
            }, id -> id);
            if (session.state() == StageSession.State.FIGHTING) {
                // A fight that holds no quest of its runner any more ends.
                if (deadFight(server, session, event, now)) {
                    if (level != null) {
                        removeActors(level, stage, session.sessionId());
                    }
                    DEAD_SINCE.remove(session.sessionId());
                    RESUMMON_AT.remove(session.sessionId());
                    DMZSparking.LOGGER.info("[Story] the fight on the stage of {} holds no quest of its runner any"
                            + " more - free again; the next step reserves anew.", session.stageId());
                    session.free();
                    continue;
                }
                List<ServerPlayer> online = onlineMembers(server, session);
                // Any able member within fight range counts as presence for the fight.
                for (ServerPlayer member : online) {
                    if (able(member) && stage.inFightRange(member.m_284548_().m_46472_().m_135782_(),
                            member.m_20182_())) {
                        session.present(now);
                        break;
                    }
                }
                // No member is online any more: the session's actors go and the stage is freed.
                if (online.isEmpty()) {
                    if (level != null) removeActors(level, stage, session.sessionId());
                    for (UUID member : session.members()) StageSessions.endedLater(member);
                    DMZSparking.LOGGER.info("[Story] the fight on the stage of {} is off - every member left; the"
                            + " quest stays accepted.", session.stageId());
                    RESUMMON_AT.remove(session.sessionId());
                    session.free();
                } else if (session.abandoned(now)) {
                    if (level != null) removeActors(level, stage, session.sessionId());
                    for (UUID member : session.members()) {
                        ServerPlayer ended = server.m_6846_().m_11259_(member);
                        if (ended != null) ended.m_5661_(Component.m_237115_("message.dmzsparking.story.ended")
                                .m_130940_(ChatFormatting.GRAY), false);
                        else StageSessions.endedLater(member);
                    }
                    DMZSparking.LOGGER.info("[Story] the fight on the stage of {} was abandoned for {} ticks -"
                            + " free again; the quest stays accepted.", session.stageId(), 1200L);
                    RESUMMON_AT.remove(session.sessionId());
                    session.free();
                }
            }
        }
    }

    /** The first session the player may give up, or null. */
    public static StageSession giveUpSession(ServerPlayer player) {
        // The first session the give-up rule allows, or null.
        for (StageSession session : StageSessions.all()) {
            if (GiveUpRule.may(session, player.m_20148_())) return session;
        }
        return null;
    }

    /** Ends the player's fight, tells the other members and frees the stage; the quest stays accepted. */
    public static String giveUp(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        StageSession session = server == null ? null : giveUpSession(player);
        // No session to give up.
        if (session == null) return "There is no fight of yours to give up.";
        StoryEvent event = StoryEvents.byId(session.stageId());
        Stage stage = event == null ? null : stage(server, event);
        ServerLevel level = stage == null ? null : levelOf(server, stage);
        // The actors go before the stage is freed.
        if (level != null) removeActors(level, stage, session.sessionId());
        String name = player.m_36316_().getName();
        for (UUID member : session.members()) {
            ServerPlayer other = server.m_6846_().m_11259_(member);
            if (other == null) {
                StageSessions.endedLater(member);
                continue;
            }
            if (!other.m_20148_().equals(player.m_20148_())) {
                other.m_5661_(Component.m_237110_("message.dmzsparking.story.gave_up_party", name)
                        .m_130940_(ChatFormatting.GRAY), false);
            }
        }
        player.m_5661_(Component.m_237115_("message.dmzsparking.story.gave_up").m_130940_(ChatFormatting.GRAY), false);
        DMZSparking.LOGGER.info("[Story] {} gave up the fight on the stage of {} - free again; the quest stays"
                + " accepted.", name, session.stageId());
        RESUMMON_AT.remove(session.sessionId());
        DEAD_SINCE.remove(session.sessionId());
        session.free();
        return "You gave up the fight.";
    }

    /** Frees every session of the dead player that has no living, able member left near its stage. */
    static void onDeath(ServerPlayer dead) {
        // Every session the dead player owns is looked at.
        MinecraftServer server = dead.m_20194_();
        for (StageSession session : StageSessions.all()) {
            if (!session.owns(dead.m_20148_())) continue;
            StoryEvent event = StoryEvents.byId(session.stageId());
            Stage stage = event == null ? null : stage(server, event);
            if (stage == null) {
                session.free();
                continue;
            }
            ServerLevel level = levelOf(server, stage);
            List<UUID> remaining = new ArrayList<>();
            // The others must be alive, not down and near.
            for (ServerPlayer member : onlineMembers(server, session)) {
                if (!member.m_20148_().equals(dead.m_20148_()) && member.m_6084_() && !PartyDown.isDown(member)) {
                    ResourceLocation dim = member.m_284548_().m_46472_().m_135782_();
                    // A reservation counts the detect range, a running fight the fight range.
                    boolean near = session.state() == StageSession.State.RESERVED
                            ? stage.inDetectRange(dim, member.m_20182_()) : stage.inFightRange(dim, member.m_20182_());
                    if (near) remaining.add(member.m_20148_());
                }
            }
            UUID sessionId = session.sessionId();
            // With nobody left, the stage is freed at once.
            if (session.freeIfNobodyLeft(remaining)) {
                if (level != null) removeActors(level, stage, sessionId);
                RESUMMON_AT.remove(sessionId);
                DMZSparking.LOGGER.info("[Story] {} died on the stage of {} and nobody eligible is left there - the"
                        + " stage is free at once; the quest stays accepted.", dead.m_36316_().getName(),
                        session.stageId());
                continue;
            }
            DMZSparking.LOGGER.info("[Story] {} died on the stage of {} - {} member(s) hold the session on.",
                    dead.m_36316_().getName(), session.stageId(), remaining.size());
        }
    }

    /** Frees the stage once the player's fight is over; a shared scene then lets its observers leave. */
    static void finished(MinecraftServer server, StoryEvent event, UUID player) {
        StageSession session = StageSessions.of(event.id());
        // Only the owner of a running fight ends it.
        if (session.state() != StageSession.State.FIGHTING || !session.owns(player)) return;
        // The members are copied before the session is freed.
        Set<UUID> members = Set.copyOf(session.members());
        Stage stage = stage(server, event);
        ServerLevel level = stage == null ? null : levelOf(server, stage);
        if (level != null) removeActors(level, stage, session.sessionId());
        RESUMMON_AT.remove(session.sessionId());
        session.free();
        DMZSparking.LOGGER.info("[Story] the stage of {} is free again - the fight is over.", event.id());
        // A shared scene then guards its observers for 40 ticks and lets them leave.
        if (event.kind() == StoryEvent.Kind.SHARED_SCENE && level != null) {
            PRESENCE_GUARD.put(event.id(), level.m_46467_() + 40L);
            leaveAfterLines(level, event, stage, members, level.m_46467_() + 1200L);
        }
    }

    /** Whether the observers still wait: a scene still runs and the latest tick is not reached. */
    static boolean observersWait(boolean sceneRuns, long now, long latest) {
        // Still waiting while a scene runs and the latest tick is not reached.
        return sceneRuns && now < latest;
    }

    /** Checks every 10 ticks: the observers leave once no member's classic scene goes on, or at the latest tick. */
    private static void leaveAfterLines(ServerLevel level, StoryEvent event, Stage stage,
                                         Set<UUID> members, long latest) {
        // Checked every 10 ticks until the observers may leave.
        ClassicScenes.beat("stage.leave." + event.id(), level.m_46467_() + 10L, () -> {
            long now = level.m_46467_();
            if (observersWait(members.stream().anyMatch(m -> ClassicScenes.sceneGoesOn(m, now)), now, latest)) {
                leaveAfterLines(level, event, stage, members, latest);
            } else {
                observersLeave(level, event, stage, members);
            }
        });
    }

    /** Removes every entity around the stage that belongs to the given session. */
    private static void removeActors(ServerLevel level, Stage stage, UUID sessionId) {
        if (sessionId == null) return;
        // Twice the fight radius, so actors that wandered are caught too.
        AABB box = new AABB(stage.center()).m_82400_(stage.fightRadius() * 2.0D);
        for (Entity e : level.m_6249_(null, box, x -> sessionId.equals(WaitingActor.sessionOf(x)))) {
            e.m_146870_();
        }
    }

    private static ServerLevel levelOf(MinecraftServer server, Stage stage) {
        // null when the stage's dimension is not loaded.
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, stage.dimension()));
    }

    /** Online, and in dynamic mode not paused as a participant. */
    private static boolean able(ServerPlayer player) {
        // Outside dynamic mode anyone online is able.
        if (!StoryController.dynamic()) return player != null;
        return player != null && ParticipantPause.of(player) == null;
    }

    /** The controller first, then the members in the lead's party, then the lead and its party members present at the stage. */
    static List<UUID> sessionParty(MinecraftServer server, StageSession session, Stage stage, ServerPlayer controller) {
        // The controller first, then the members in the lead's party, then the lead and members
        // present.
        ServerPlayer lead = stageLead(controller);
        List<UUID> out = new ArrayList<>();
        out.add(controller.m_20148_());
        for (UUID id : session.members()) {
            ServerPlayer member = server.m_6846_().m_11259_(id);
            if (member != null && !out.contains(id) && (member == lead || PartyManager.areInSameParty(member, lead))) {
                out.add(id);
            }
        }
        if (!out.contains(lead.m_20148_()) && presentAt(lead, stage, controller)) out.add(lead.m_20148_());
        for (ServerPlayer member : PartyManager.getAllPartyMembers(lead)) {
            if (member != null && !out.contains(member.m_20148_()) && presentAt(member, stage, controller)) {
                out.add(member.m_20148_());
            }
        }
        return out;
    }

    /** Whether the fight has held no accepted, failed or owed quest of its runner long enough to end. */
    private static boolean deadFight(MinecraftServer server, StageSession session, StoryEvent event, long now) {
        ServerPlayer runner = session.controller() == null ? null : server.m_6846_().m_11259_(session.controller());
        StatsData stats = runner == null ? null : StatsProvider.get(StatsCapability.INSTANCE, runner).orElse(null);
        PlayerQuestData quests = stats == null ? null : stats.getPlayerQuestData();
        // Without quest data or a session id the fight is never dead.
        if (quests == null || session.sessionId() == null) return false;
        String quest = event.currentQuest(quests::isQuestCompleted);
        PlayerQuestData.QuestStatus status = quests.getQuestStatus(quest);
        boolean held = status == PlayerQuestData.QuestStatus.ACCEPTED
                || status == PlayerQuestData.QuestStatus.FAILED;
        boolean owed = StoryState.owes(runner, event.id(), quest);
        // Nothing held or owed: PartyStage decides with the clock started now.
        if (!held && !owed) {
            return PartyStage.deadFight(true, false, false,
                    DEAD_SINCE.computeIfAbsent(session.sessionId(), k -> now), now);
        }
        // A held quest resets the clock.
        DEAD_SINCE.remove(session.sessionId());
        return false;
    }

    private static List<ServerPlayer> onlineMembers(MinecraftServer server, StageSession session) {
        // Members who are offline are skipped.
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : session.members()) {
            ServerPlayer member = server.m_6846_().m_11259_(id);
            if (member != null) out.add(member);
        }
        return out;
    }
}
