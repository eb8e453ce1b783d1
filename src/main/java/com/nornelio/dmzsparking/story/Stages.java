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

/**
 * The story's stages: finding their sites in the background, verifying them and bringing them in.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Stages {

    private static final Map<UUID, Long> DEAD_SINCE = new ConcurrentHashMap<>();

    static final int DETECT_RADIUS = 48;
    static final int FIGHT_RADIUS = 128;
    static final int SCENE_RADIUS = 14;
    static final int END_DELAY = 32;

    private static final long RESUMMON_HOLD = 1200L;

    private static final long SCENE_SEARCH_HOLD_TICKS = 600L;

    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, String> CATCHING_UP = new ConcurrentHashMap<>();

    private static final Map<UUID, Long> RESUMMON_AT = new ConcurrentHashMap<>();

    /** The site searches running in the background, by event id. */
    private static final Map<String, StageSearch.Job> SEARCHES = new ConcurrentHashMap<>();
    /** The game time before which a search for an event may not begin again. */
    private static final Map<String, Long> SEARCH_HOLD = new ConcurrentHashMap<>();
    private static final Map<String, Integer> SEARCH_WIDENED = new ConcurrentHashMap<>();
    /** The widest a widened band's outer edge may reach. */
    private static final int WIDEN_CAP = 6000;

    /** What is tried for a stage's site once the search before it failed, in order. */
    public enum SiteFallback {
        NONE,
        EAST_CITY,
        ANYWHERE,
        OVER
    }

    /** The fallback each event has reached - in memory only. */
    private static final Map<String, SiteFallback> FALLBACK = new ConcurrentHashMap<>();

    private static final String EAST_ARRIVAL = "saiyans_arrive";

    /**
     * The ladder only moves forward. East City is tried only when the caller allows it, and OVER
     * is final.
     */
    public static SiteFallback nextFallback(SiteFallback now, boolean eastCity) {
        return switch (now) {
            case NONE -> eastCity ? SiteFallback.EAST_CITY : SiteFallback.ANYWHERE;
            case EAST_CITY -> SiteFallback.ANYWHERE;
            // Once the last resort fails, every later step stays OVER, so no further search
            // begins.
            case ANYWHERE, OVER -> SiteFallback.OVER;
        };
    }

    /** A band around East City that starts just past the arrival's own band and clearance. */
    public static StoryEvent.Placement eastCityBand(StoryEvent.Placement own, StoryEvent.Placement eastArrival) {
        // The band begins where the arrival's band ends plus its clearance, and keeps this stage's
        // own width. In the probe, 340 + 512 = 852 and 852 + (2000 - 500) = 2352.
        int min = eastArrival.maxDistance() + eastArrival.stageClearance();
        // Math.max keeps the width at zero for a band whose min exceeds its max.
        return new StoryEvent.Placement("east_city", min, min + Math.max(0, own.maxDistance() - own.minDistance()),
                own.stageClearance());
    }

    static StoryEvent.Placement searchPlacement(StoryEvent event) {
        StoryEvent east = StoryEvents.byId("saiyans_arrive");
        // The East City band is used only at that rung and only while the arrival event exists.
        // Otherwise the event's own placement is searched.
        return FALLBACK.get(event.id()) == SiteFallback.EAST_CITY && east != null
                ? eastCityBand(event.placement(), east.placement()) : event.placement();
    }

    static boolean relaxed(String id) {
        return FALLBACK.get(id) == SiteFallback.ANYWHERE;
    }

    /** The radius a stage's disc is held at; a last-resort site is held a little wider. */
    static int heldRadius(String id, int threeByThree) {
        // A last-resort site is held 9 blocks wider, so 18 becomes 27.
        return relaxed(id) ? threeByThree + 8 + 1 : threeByThree;
    }

    /** Checks the fallback ladder and its bands; returns what is wrong, or an empty string. */
    public static String probeFallback() {
        List<String> wrong = new ArrayList<>();
        if (nextFallback(SiteFallback.NONE, true) != SiteFallback.EAST_CITY) {
            wrong.add("a stage elsewhere does not try East City first");
        }
        if (nextFallback(SiteFallback.NONE, false) != SiteFallback.ANYWHERE) {
            wrong.add("an arrival at East City tries East City again");
        }
        if (nextFallback(SiteFallback.EAST_CITY, true) != SiteFallback.ANYWHERE
                || nextFallback(SiteFallback.EAST_CITY, false) != SiteFallback.ANYWHERE) {
            wrong.add("East City's failure does not lead to anywhere");
        }
        if (nextFallback(SiteFallback.ANYWHERE, true) != SiteFallback.OVER
                || nextFallback(SiteFallback.OVER, true) != SiteFallback.OVER) {
            wrong.add("the last resort's failure searches again");
        }
        StoryEvent.Placement band = eastCityBand(new StoryEvent.Placement("spawn", 500, 2000, 512),
                new StoryEvent.Placement("east_city", 190, 340, 512));
        if (!"east_city".equals(band.anchor()) || band.minDistance() != 852 || band.maxDistance() != 2352
                || band.stageClearance() != 512) {
            wrong.add("Raditz' East City band is " + band);
        }
        // The new band's inner edge must sit at least one clearance past the arrival's outer edge:
        // 852 - 340 = 512.
        if (band.minDistance() - 340 < 512) {
            wrong.add("Raditz at East City could take Nappa's field");
        }
        if (!(StageSearch.relaxedScore(0.4, 9.0) < StageSearch.relaxedScore(1.0, 0.0))
                || !(StageSearch.relaxedScore(1.0, 1.0) < StageSearch.relaxedScore(1.0, 2.0))) {
            wrong.add("the last resort does not prefer the levellest disc");
        }
        if (!startFreed(SiteFallback.OVER, false, false) || !startFreed(SiteFallback.NONE, true, true)
                || startFreed(SiteFallback.ANYWHERE, true, false) || startFreed(SiteFallback.EAST_CITY, false, true)
                || startFreed(SiteFallback.NONE, false, true)) {
            wrong.add("DragonMineZ' Start is not freed for exactly the quest whose last resort failed");
        }
        // Empty only when every check passed; otherwise the faults are joined with "; ".
        return String.join("; ", wrong);
    }

    static boolean startFreed(SiteFallback own, boolean firstQuest, boolean arrivalOver) {
        // && binds tighter than ||. Start is freed when this event's own ladder is over, or when
        // this is its first quest and a required arrival was given up.
        return own == SiteFallback.OVER || firstQuest && arrivalOver;
    }

    static boolean givenUp(String id) {
        return FALLBACK.get(id) == SiteFallback.OVER;
    }

    public static boolean startFreed(String questKey) {
        // A null or empty key, or one that belongs to no event, never frees Start.
        StoryEvent event = questKey != null && !questKey.isEmpty() ? StoryEvents.forQuest(questKey) : null;
        if (event == null) {
            return false;
        }
        boolean arrivalOver = false;
        for (StoryEvent arrival : StoryEvents.all()) {
            // An arrival counts only if it is a WORLD_ARRIVAL, this event requires its token, and
            // its ladder is OVER.
            arrivalOver |= arrival.kind() == StoryEvent.Kind.WORLD_ARRIVAL
                    && event.requiredEvents().contains(arrival.resolvedToken()) && givenUp(arrival.id());
        }
        // Only the first quest listed for the event counts as the first quest. An event with no
        // quests never has one.
        return startFreed(FALLBACK.getOrDefault(event.id(), SiteFallback.NONE),
                !event.quests().isEmpty() && questKey.equals(event.quests().get(0)), arrivalOver);
    }

    /** The placement with its outer edge grown by half for each failure, up to WIDEN_CAP. */
    public static StoryEvent.Placement widened(StoryEvent.Placement placement, int failures) {
        // Grows the outer edge by 1.5 per failure, capped at WIDEN_CAP; the inner edge and
        // clearance stay. For example, an edge of 2000 becomes 3000, then 4500, then 6750, which
        // is capped to 6000. With zero or fewer failures the placement comes back unchanged, even
        // when its edge is already past the cap.
        int max = (int) Math.min(WIDEN_CAP, Math.round(placement.maxDistance() * Math.pow(1.5, Math.max(0, failures))));
        return failures <= 0 ? placement
                : new StoryEvent.Placement(placement.anchor(), placement.minDistance(), max, placement.stageClearance());
    }

    /** The outer edges of the successive widened bands, until they stop growing. */
    public static int[] bandMaxes(StoryEvent.Placement placement) {
        List<Integer> edges = new ArrayList<>();
        // Stops at the first edge that does not grow past the last one, so the list always holds
        // at least the unwidened edge. An edge of 2000 gives [2000, 3000, 4500, 6000]. An edge
        // above 6000 gives only itself, because the next step is capped lower. The 16 bounds the
        // loop.
        for (int i = 0; i < 16; i++) {
            int max = widened(placement, i).maxDistance();
            if (!edges.isEmpty() && max <= edges.get(edges.size() - 1)) {
                break;
            }
            edges.add(max);
        }
        return edges.stream().mapToInt(Integer::intValue).toArray();
    }

    static StoryEvent.Placement fullBand(StoryEvent.Placement placement) {
        int[] edges = bandMaxes(placement);
        // bandMaxes never returns an empty array, so the last index is always valid.
        return new StoryEvent.Placement(placement.anchor(), placement.minDistance(), edges[edges.length - 1],
                placement.stageClearance());
    }

    private static final Map<String, Set<UUID>> COOLED = new ConcurrentHashMap<>();
    private static final Set<String> STRUCK = ConcurrentHashMap.newKeySet();
    /**
     * 6000 ticks is five minutes at 20 ticks per second.
     */
    private static final long SEARCH_HOLD_TICKS = 6000L;

    private static Set<UUID> cooled(String stageId) {
        return COOLED.computeIfAbsent(stageId, k -> ConcurrentHashMap.newKeySet());
    }

    /**
     * Clears per-fight memory only. Searches, holds, fallbacks and the biome answers stay.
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
        // The inputs come only from the stage id, so a given id always yields the same direction.
        // The offset stays at y 0.
        double angle = CrashSite.hash01(stageId.hashCode() * 7, stageId.length() * 13) * Math.PI * 2.0;
        return new BlockPos(
                (int) Math.round(Math.cos(angle) * spacing),
                0,
                (int) Math.round(Math.sin(angle) * spacing));
    }

    /** Starts the background search for a WORLD_ARRIVAL's site, unless it has one, runs or rests. */
    static void ensureArrival(MinecraftServer server, StoryEvent event) {
        GalaxyState galaxy = GalaxyState.of(server);
        if (galaxy.readOnly()) return;
        // Any recorded state, whatever it is, means a site was already chosen, so no search
        // starts.
        if (GalaxyState.stageState(galaxy.data(), event.id()) != null) return;
        ServerLevel overworld = server.m_129783_();
        long now = overworld.m_46467_();
        Long hold = SEARCH_HOLD.get(event.id());
        if (hold != null && now < hold) return;
        // One job per event id. When the function returns null, nothing is stored, so a later call
        // tries again.
        SEARCHES.computeIfAbsent(event.id(), id -> {
            StoryEvent.Placement placement = searchPlacement(event);
            BlockPos anchor = StageSite.anchor(overworld, placement);
            if (anchor == null) {
                // With no anchor, the event rests for SEARCH_HOLD_TICKS before it is tried again.
                SEARCH_HOLD.put(id, now + SEARCH_HOLD_TICKS);
                return null;
            }
            List<BlockPos> others = otherStageCentres(server, id);
            int radius = event.scene().craterRadius();
            BlockPos pod = StructurePods.podFor(server, event);
            // A second crater is placed by angle only for a multi-pod scene that found no
            // structure pod.
            BlockPos offset = event.scene().pods() > 1 && pod == null
                    ? secondCraterOffset(id, event.scene().podSpacing()) : null;
            DMZSparking.LOGGER.info("[Story] searching a site for the arrival of {} - {} pod(s), craters of radius {}{}; "
                            + "{} to {} blocks from {} ({}), {} blocks clear of {} other stage(s); in the background.",
                    id, event.scene().pods(), radius,
                    offset == null ? "" : ", the second " + event.scene().podSpacing() + " blocks off at " + offset,
                    placement.minDistance(), placement.maxDistance(), placement.anchor(), anchor,
                    placement.stageClearance(), others.size());
            // The last-resort rung uses the relaxed search. Every other rung uses the normal one.
            return relaxed(id) ? StageSearch.startRelaxed(overworld, id, placement, anchor, others, radius, offset)
                    : StageSearch.start(overworld, id, placement, anchor, others, radius, offset);
        });
    }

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
        ServerLevel overworld = server.m_129783_();
        BlockPos from = null;
        // A scene placed relative to another stage cannot start until that stage is loaded and
        // BUILT. Until then the status names that stage.
        if (!event.scene().relativeTo().isEmpty()) {
            CompoundTag tag = GalaxyState.stage(data, event.scene().relativeTo());
            Stage origin = tag == null ? null : Stage.load(event.scene().relativeTo(), tag);
            if (origin == null
                    || GalaxyState.stageState(data, event.scene().relativeTo()) != GalaxyState.StageState.BUILT) {
                return new StoryStatus.Status(StoryStatus.Reason.PREREQUISITE, event.scene().relativeTo());
            }
            from = origin.center();
        }
        // A landmark anchor wins. Otherwise the relative stage's centre is used, and failing that
        // the placement's own anchor.
        BlockPos anchor = StageSite.landmark(event.placement().anchor())
                ? StageSite.landmark(overworld, event.placement().anchor(), from) : (from == null
                ? StageSite.anchor(overworld, event.placement()) : from);
        if (anchor == null) return new StoryStatus.Status(StoryStatus.Reason.ON_ITS_WAY, null);
        // The search resumes from the cursor galaxy.dat keeps.
        StageSearch.Cursor cursor = StageSearch.Cursor.load(GalaxyState.searchCursor(data, event.id()));
        // The biome check comes before the cursor. A world without the biome therefore reports
        // BIOME_MISSING even when the search is also spent.
        StoryStatus.Reason over = searchOver(generates(overworld, event), cursor.mayContinue());
        if (over != null) return new StoryStatus.Status(over, placeName(event.scene().location()));
        SEARCHES.computeIfAbsent(event.id(), id -> {
            // A scene searches the whole widened band at once, not one band per failure. The
            // cursor from galaxy.dat carries its progress over.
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
            return StageSearch.start(overworld, id, full, anchor, others, SCENE_RADIUS,
                    event.scene().biome(), CrashSite.toleranceOf(event.scene().profile()), cursor);
        });
        return new StoryStatus.Status(StoryStatus.Reason.SEARCHING_TRAIL, null);
    }

    /**
     * Why a search can never pass on this world: a missing biome first, then a spent search.
     * null = the search may continue.
     */
    static StoryStatus.Reason searchOver(boolean generates, boolean mayContinue) {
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
        String wanted = event.scene().biome();
        // With no rule, any ground will do. This answer is not cached and nothing is logged.
        if (wanted == null || wanted.isEmpty()) return true;
        // Each event is asked once per process, so the warning is logged at most once per event.
        return GENERATES.computeIfAbsent(event.id(), id -> {
            boolean any = overworld.m_7726_().m_8481_().m_62218_().m_207840_().stream()
                    .anyMatch(biome -> StageSearch.wantedTier(biome, wanted) > 0);
            if (!any) {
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
        MinecraftServer server = player.m_20194_();
        GalaxyState galaxy = GalaxyState.of(server);
        CompoundTag data = galaxy.data();
        GalaxyState.StageState state = GalaxyState.stageState(data, event.id());
        ServerLevel overworld = server.m_129783_();
        long now = overworld.m_46467_();
        // No recorded state means no site was found yet.
        if (state == null) {
            if (galaxy.readOnly()) {
                return new StoryStatus.Status(StoryStatus.Reason.WORLD, "the galaxy file is read-only here");
            }
            // Once the ladder is OVER, no search begins again and the player is told to start
            // manually.
            if (Stages.givenUp(event.id())) return new StoryStatus.Status(StoryStatus.Reason.MANUAL_START, null);
            Long hold = SEARCH_HOLD.get(event.id());
            // Hold is in ticks; dividing by 20 gives seconds at 20 ticks per second.
            if (hold != null && now < hold) {
                // The seconds left before the search may begin again.
                return new StoryStatus.Status(StoryStatus.Reason.BACKING_OFF,
                        String.valueOf((hold - now) / 20));
            }
            if (event.kind() == StoryEvent.Kind.SHARED_SCENE) {
                return sceneSearch(server, data, event);
            }
            SEARCHES.computeIfAbsent(event.id(), id -> {
                StoryEvent.Placement placement = searchPlacement(event);
                BlockPos anchor = StageSite.anchor(overworld, placement);
                // Unlike the arrival path, a missing anchor here sets no hold, so the next call
                // tries again at once.
                if (anchor == null) return null;
                List<BlockPos> others = otherStageCentres(server, id);
                DMZSparking.LOGGER.info("[Story] searching a site for the stage of {} - {} to {} blocks from "
                                + "{} ({}), {} blocks clear of {} other stage(s); in the background.",
                        id, placement.minDistance(), placement.maxDistance(), placement.anchor(), anchor,
                        placement.stageClearance(), others.size());
                // 18 is the same disc radius the plan tick holds and the relaxed validation uses.
                return relaxed(id) ? StageSearch.startRelaxed(overworld, id, placement, anchor, others, 18, null)
                        : StageSearch.start(overworld, id, placement, anchor, others);
            });
            return new StoryStatus.Status(StoryStatus.Reason.SEARCHING_SITE, null);
        }
        // UNKNOWN is answered before the tag is loaded.
        if (state == GalaxyState.StageState.UNKNOWN) {
            return new StoryStatus.Status(StoryStatus.Reason.STAGE_UNKNOWN, event.id());
        }
        Stage stage = Stage.load(event.id(), GalaxyState.stage(data, event.id()));
        if (stage == null) {
            return new StoryStatus.Status(StoryStatus.Reason.STAGE_UNKNOWN, event.id());
        }
        if (state == GalaxyState.StageState.INCOMING) {
            return new StoryStatus.Status(StoryStatus.Reason.INCOMING, null);
        }
        // Any state other than BUILT that is left here, planned or unverified, means the stage is
        // not yet reachable.
        if (state != GalaxyState.StageState.BUILT) {
            if (event.kind() == StoryEvent.Kind.SHARED_SCENE) {
                return new StoryStatus.Status(StoryStatus.Reason.TRAIL_FAINT, whereIsIt(player, stage));
            }
            return new StoryStatus.Status(StoryStatus.Reason.ON_ITS_WAY, null);
        }
        return stage;
    }

    /** Moves every planned or incoming stage on: verifies its site, sends it in and builds it on impact. */
    static void tickPlans(MinecraftServer server) {
        GalaxyState galaxy = GalaxyState.of(server);
        if (galaxy.readOnly()) return; // we cannot record a verification we just made
        CompoundTag data = galaxy.data();
        long now = server.m_129783_().m_46467_();
        for (StoryEvent event : StoryEvents.all()) {
            GalaxyState.StageState state = GalaxyState.stageState(data, event.id());
            // Only planned, unverified and incoming stages move on here. Built or unknown ones are
            // skipped.
            if (state != GalaxyState.StageState.PLANNED_UNVERIFIED && state != GalaxyState.StageState.PLANNED
                    && state != GalaxyState.StageState.INCOMING) continue;
            Stage stage = Stage.load(event.id(), GalaxyState.stage(data, event.id()));
            // A stage that fails to load, or whose level is not found, waits for a later tick.
            ServerLevel level = stage == null ? null : levelOf(server, stage);
            if (level == null) continue;

            if (event.kind() == StoryEvent.Kind.WORLD_ARRIVAL) {
                tickArrival(server, level, event, stage, state, data, now);
            } else if (event.kind() == StoryEvent.Kind.SHARED_SCENE) {
                tickScene(server, level, event, stage, state, now);
            } else if (state == GalaxyState.StageState.INCOMING) {
                // Keep the disc held until impact, then land and build once it is loaded.
                Arrival.hold(level, event.id(), stage.center());
                // Until the recorded impact time the disc is only held. Landing waits for the time
                // and then for the disc to load.
                if (now < GalaxyState.impactAt(data, event.id())) continue;
                if (!StageSearch.discLoaded(level, stage.center())) {
                    Arrival.stillLoading(event.id(), now);
                    continue;
                }
                Arrival.land(level, event.id());
                build(server, event, stage, null);
            } else {
                if (!Arrival.mayPrepare(level, event.id())) continue;
                Arrival.hold(level, event.id(), List.of(stage.center()), heldRadius(event.id(), 18));
                // Judging the site needs the whole held disc loaded, at the wider radius on the
                // last-resort rung.
                if (!StageSearch.discLoaded(level, stage.center(), heldRadius(event.id(), 18))) {
                    Arrival.stillLoading(event.id(), now);
                    continue;
                }
                if (state == GalaxyState.StageState.PLANNED_UNVERIFIED) {
                    // While structures around the site are still unknown, the site cannot be judged.
                    if (StructureClearance.check(level, List.of(stage.center())).verdict()
                            == StructureClearance.Verdict.PENDING) {
                        Arrival.stillLoading(event.id(), now);
                        continue;
                    }
                    StringBuilder why = new StringBuilder();
                    // A last-resort site gets the relaxed check at radius 18. The normal check
                    // also applies the event's placement and other stages' clearance.
                    StageSearch.Validated real = relaxed(event.id())
                            ? StageSearch.validateRelaxed(level, stage.center().m_123341_(),
                            stage.center().m_123343_(), 18, why)
                            : StageSearch.validate(level, stage.center().m_123341_(), stage.center().m_123343_(),
                            event.placement(), otherStageCentres(server, event.id()), why);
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
                    Stage verified = Stage.crash(event.id(), stage.dimension(), real.ground(), stage.detectRadius(),
                            stage.fightRadius(), real.fit());
                    // If galaxy.dat does not take the verification, the stage stays unverified and
                    // is tried again next tick.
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
                Arrival.Flight flight = Arrival.flightTo(level, stage.center(), event.id());
                // 300 ticks is 15 seconds at 20 ticks per second, which is the 15 in the log line
                // below.
                long impactAt = now + 300L;
                if (GalaxyEvents.incomingStage(server, event.id(), impactAt, 300, flight.start())) {
                    // The search job is dropped only once the stage is recorded as INCOMING.
                    // Otherwise the planned stage comes round again next tick.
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

}
