package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.GalaxyEvents;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.common.Mod;

/**
 * The story's stages: the background searches for their ground, and how a
 * player approaching a planned stage is let in, queued or turned away.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Stages {
    /** Lines that have already been said once, per key. */
    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

    /** The last catch-up situation logged, per controlling player. */
    private static final Map<UUID, String> CATCHING_UP = new ConcurrentHashMap<>();

    /** The stage searches in flight, one per event id. */
    private static final Map<String, StageSearch.Job> SEARCHES = new ConcurrentHashMap<>();
    /** Game time until which a failed search is held back, per event id. */
    private static final Map<String, Long> SEARCH_HOLD = new ConcurrentHashMap<>();
    /**
     * The number of failed searches per event id, passed to widened for the next try's band.
     */
    private static final Map<String, Integer> SEARCH_WIDENED = new ConcurrentHashMap<>();

    /** How far a stage whose band found nothing has fallen back. */
    public enum SiteFallback { NONE, EAST_CITY, ANYWHERE, OVER }
    /**
     * The rung reached per event id; a missing entry means NONE.
     */
    private static final Map<String, SiteFallback> FALLBACK = new ConcurrentHashMap<>();

    /**
     * Per event id; emptied together with the search maps in dropSearches.
     */
    private static final Map<String, Boolean> GENERATES = new ConcurrentHashMap<>();

    /** A requirement a stage's step is waiting on. */
    public record Gate(String key, String below, int level) {
        /** A plain-text reason for the status line. */
        public String detail() {
            // Only ground_not_ready has fixed text. Every other key reads as a level requirement
            // built from level and below.
            return "message.dmzsparking.story.ground_not_ready".equals(key)
                    ? "no fighting ground for the largest figure yet"
                    : "level " + level + " needed: " + below;
        }

        /** The chat line for this gate, worded by its key. */
        MutableComponent line(StoryEvent event) {
            // The arguments differ by key. The party form takes below, level and actor name; the
            // solo form takes actor name, then level; any other key takes only the actor name.
            if ("message.dmzsparking.story.level_needed_party".equals(key)) {
                return Component.m_237110_(key, new Object[]{below, level, event.actorName()});
            }
            if ("message.dmzsparking.story.level_needed".equals(key)) {
                return Component.m_237110_(key, new Object[]{event.actorName(), level});
            }
            return Component.m_237110_(key, new Object[]{event.actorName()});
        }
    }

    /** Game time from which a shared scene's observers are ensured, per event id. */
    private static final Map<String, Long> PRESENCE_GUARD = new ConcurrentHashMap<>();

    /**
     * Advances every stage search by one step, logs each finished packet and
     * plans the stage once ground is found.
     */
    static void tickSearches(MinecraftServer server) {
        // When nothing is searching, no world state is fetched.
        if (SEARCHES.isEmpty()) return;
        ServerLevel overworld = server.m_129783_();
        long now = overworld.m_46467_();
        for (Map.Entry<String, StageSearch.Job> entry : SEARCHES.entrySet()) {
            String id = entry.getKey();
            StageSearch.Job job = entry.getValue();
            StoryEvent event = StoryEvents.byId(id);
            // A job whose event no longer resolves, or which does not belong to this server, is
            // dropped rather than advanced.
            if (event == null || !job.belongsTo(server)) {
                SEARCHES.remove(id);
                continue;
            }
            // A finished job stays in the map and is skipped. Entries leave only on a failure
            // path, a missing event, a foreign server or a refused plan.
            if (job.phase() == StageSearch.Job.Phase.DONE) continue;
            // A paused job is not stepped this tick, only resumed once game time reaches its pause
            // end.
            if (job.phase() == StageSearch.Job.Phase.PAUSED) {
                job.resumeIfDue(now);
                continue;
            }
            StageSearch.Candidate found = StageSearch.step(job);
            // This branch runs only once a packet has finished, meaning the phase has left
            // SEARCHING and both cursor and outcome exist.
            if (job.cursor() != null && job.outcome() != null
                    && job.phase() != StageSearch.Job.Phase.SEARCHING) {
                StageSearch.Outcome packet = job.outcome();
                StageSearch.Cursor cursor = job.cursor();
                int[] bands = bandMaxes(event.placement());
                StageSearch.Sample first = StageSearch.sampleAt(
                        job.placement().minDistance(), job.placement().maxDistance(), job.packetFrom());
                // The last index is nextIndex - 1, clamped to packetFrom. With packetFrom 200 and
                // nextIndex 200, both ends log sample 200.
                StageSearch.Sample last = StageSearch.sampleAt(
                        job.placement().minDistance(), job.placement().maxDistance(),
                        Math.max(job.packetFrom(), packet.nextIndex() - 1));
                // Only a failed packet that reached the end marks the cursor exhausted. The cursor
                // saved just below is that exhausted copy.
                if (job.phase() == StageSearch.Job.Phase.FAILED && packet.atEnd()) {
                    cursor = cursor.exhaust();
                }
                // The cursor is persisted after every finished packet, before any pause or
                // removal.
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
                // A failed packet that still has a cursor always ends here, either exhausted or
                // paused, so the fallback ladder below is reached only by jobs without a cursor or
                // outcome.
                if (job.phase() == StageSearch.Job.Phase.FAILED) {
                    if (cursor.exhausted()) {
                        // An exhausted search is removed without a hold entry.
                        SEARCHES.remove(id);
                        DMZSparking.LOGGER.warn(
                                "[Story] SEARCH_EXHAUSTED for the scene of {}: all {} samples of {} to {} blocks examined, no ground for {} - the search ends here, nothing begins again by itself.",
                                id, packet.total(), job.placement().minDistance(), job.placement().maxDistance(),
                                event.kind() == StoryEvent.Kind.SHARED_SCENE
                                        ? placeName(event.scene().location()) : id);
                        continue;
                    }
                    // The pause depends on how long the packet ran. It is counted in game ticks,
                    // and the log divides by 20 to show seconds.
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
                SEARCHES.remove(id);
                SiteFallback was = FALLBACK.getOrDefault(id, SiteFallback.NONE);
                StoryEvent east = StoryEvents.byId("saiyans_arrive");
                // The East City rung is offered only from NONE, only when the event is not already
                // anchored at east_city, and only when "saiyans_arrive" exists and its band
                // resolves to an anchor. Otherwise nextFallback picks the rung.
                boolean eastCity = was == SiteFallback.NONE && east != null
                        && !"east_city".equals(event.placement().anchor())
                        && StageSite.anchor(overworld, eastCityBand(event.placement(), east.placement())) != null;
                SiteFallback next = nextFallback(was, eastCity);
                FALLBACK.put(id, next);
                if (next == SiteFallback.OVER) {
                    // Long.MAX_VALUE is a hold that game time never reaches, so this id is not
                    // searched again until dropSearches clears the hold.
                    SEARCH_HOLD.put(id, Long.MAX_VALUE);
                    DMZSparking.LOGGER.warn(
                            "[Story] no site for {} even by the last resort - {}. Nothing is searched again "
                                    + "this server run; the quest is never skipped - DragonMineZ' Start is free "
                                    + "for it, the player starts the fight himself.", id, job.report());
                    continue;
                }
                // A lower rung is not held back.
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
            if (job.phase() == StageSearch.Job.Phase.FAILED) {
                SEARCHES.remove(id);
                // Each failure widens the band of the next try.
                int failures = SEARCH_WIDENED.merge(id, 1, Integer::sum);
                // 600 ticks is 30 s for shared scenes and 6000 is 5 min otherwise. The log shows
                // hold / 20.
                long hold = event.kind() == StoryEvent.Kind.SHARED_SCENE
                        ? 600L : 6000L;
                SEARCH_HOLD.put(id, now + hold);
                DMZSparking.LOGGER.warn(
                        "[Story] no site for the stage of {} - {}. Trying again in {} seconds, the band "
                                + "widened to {} blocks.", id, job.report(), hold / 20,
                        widened(event.placement(), failures).maxDistance());
                continue;
            }
            // No candidate yet means the search keeps running on later ticks.
            if (found == null) continue;
            // Both points are taken at y 0, so height does not count in the distance.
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
            // A tier above 1 marks fallback ground, logged for information only.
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
            // The height is the fitted plane's centre, rounded.
            BlockPos ground = new BlockPos(found.x(),
                    (int) Math.round(found.fit().centreY()), found.z());
            // Arrivals take an optional second point offset from the ground, scenes take their
            // actors, and crashes take the plane fit.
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
            // Only a refused plan drops the job. A planned stage leaves its finished job in place.
            if (!GalaxyEvents.planStage(server, id, planned.save())) {
                SEARCHES.remove(id);
            }
        }
    }

    /**
     * Jobs are shut down before the map is cleared. The holds cleared include the OVER hold. TOLD,
     * CATCHING_UP and PRESENCE_GUARD are kept.
     */
    static void dropSearches() {
        StageSearch.shutdownJobs(SEARCHES.values());
        SEARCHES.clear();
        GENERATES.clear();
        SEARCH_HOLD.clear();
        SEARCH_WIDENED.clear();
        FALLBACK.clear();
    }

    /** A distance rounded to the nearest ten blocks, at least ten. */
    public static long roundedDistance(double blocks) {
        // For example, 34 gives 30, 35 gives 40, and 4 rounds to 0 and is raised to 10, as is any
        // negative input.
        return Math.max(10, Math.round(blocks / 10.0) * 10);
    }

    /** Reads the stage of an event whose encounter is already active. */
    static StoryStatus.Status keep(ServerPlayer player, PlayerQuestData pqd,
                                   StoryEvent event, double battlePower) {
        // ensureStage returns either a Status, when there is no stage to read yet, or a Stage; the
        // casts below rely on that.
        Object stage = ensureStage(player, event);
        if (stage instanceof StoryStatus.Status status) return status;
        StoryTracker.aim(player, event, (Stage) stage);
        return approach(player, pqd, event, (Stage) stage,
                Encounter.State.ACTIVE, battlePower);
    }

    /** Reads the stage of an event whose encounter is available. */
    static StoryStatus.Status step(ServerPlayer player, PlayerQuestData pqd, StoryEvent event, double battlePower) {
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
        String questKey = event.currentQuest(pqd::isQuestCompleted);

        // A player who is not alive is answered UNSAFE before anything else is read.
        if (!player.m_6084_()) {
            return new StoryStatus.Status(StoryStatus.Reason.UNSAFE,
                    StoryController.unsafeWhy(false, true, false, false, false));
        }
        if (!event.reachable(questKey)) {
            return new StoryStatus.Status(StoryStatus.Reason.NOT_DRIVEN, questKey
                    + " follows a scheduled transition this build does not run");
        }

        // Leaving detect range clears the cool-off and the party-lead line, so both can apply
        // again on return.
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
                player.m_5661_(event.kind() == StoryEvent.Kind.SHARED_SCENE
                        ? Component.m_237110_(event.trailMessage(), new Object[]{whereIsIt(player, stage)})
                                .m_130940_(ChatFormatting.GOLD)
                        : Component.m_237115_("message.dmzsparking.story.signal").m_130940_(ChatFormatting.GOLD),
                        false);
            }
            // TRAVEL is returned on every read out of range; the chat signal is sent once.
            return new StoryStatus.Status(StoryStatus.Reason.TRAVEL, whereIsIt(player, stage));
        }

        StageSession session = StageSessions.of(event.id());
        long now = level.m_46467_();
        ServerPlayer lead = stageLead(player);
        UUID key = lead.m_20148_();
        // A lead counts as here when the lead is this player or stands in the stage's detect
        // range.
        boolean leadHere = lead == player
                || stage.inDetectRange(lead.m_284548_().m_46472_().m_135782_(), lead.m_20182_());
        // The quest that runs is the session runner's, or the one the lead brings here.
        ServerPlayer controller = session.owns(player.m_20148_()) ? sessionRunner(session, player)
                : leadHere ? runnerAt(lead, player, event, stage) : player;
        // With another controller, the quest data and quest key become the controller's, and
        // reachability is checked again on those.
        if (controller != player) {
            StatsData runnerData = StatsProvider.get(
                    StatsCapability.INSTANCE, controller).orElse(null);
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
            // The queue is keyed by the lead's id, not the reading player's.
            session.enqueue(key);
            return new StoryStatus.Status(StoryStatus.Reason.SCENE_CLEARING,
                    departingName(event));
        }

        // A missing guard reads as 0, so observers are ensured at once.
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
            // add is false when the key is already present, so the line is sent once until the
            // player leaves detect range.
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
            // From FREE, catching up starts the fight directly, without the reservation and offer.
            session.fight(controller.m_20148_(), presentParty(lead, stage, player), now);
            WaitingActor.standDown(level, event, stage, questKey, session.sessionId());
            // Logged once per situation.
            String owed = event.id() + "|" + questKey + "|" + StoryState.owedState(controller);
            // put returns the previous situation, so the line is logged only when the situation
            // string changes.
            if (!owed.equals(CATCHING_UP.put(controller.m_20148_(), owed))) {
                DMZSparking.LOGGER.info(
                        "[Story] {} owes {} at the scene of {} ({}) - the session is his again to catch it up.",
                        controller.m_36316_().getName(), questKey, event.id(),
                        StoryState.owedState(controller));
            }
        }

        // This runs after the catch-up takeover, so a session just taken back is handled in the
        // same read.
        if (session.owns(player.m_20148_())) {
            if (session.state() == StageSession.State.RESERVED) {
                // While reserved, only the lead is sent the offer.
                if (lead == player) offerPlate(lead, session, event, questKey);
                return new StoryStatus.Status(reserved, event.actorName());
            }
            session.present(now);
            ServerPlayer holder = session.controller() == null ? null
                    : player.m_20194_().m_6846_().m_11259_(session.controller());
            // Catching up comes before the shared-scene sequence step and the enemy spawn.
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
            // The enemy is ensured for the session's controller when that id resolves to an online
            // player, otherwise for the current controller.
            ensureEnemy(level, session, stage, holder == null ? controller : holder, questKey);
            return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
        }

        // A lead who cooled off is told why, if a gate still holds the step.
        if (cooled(event.id()).contains(key)) {
            // The gate is judged on the controller's party levels.
            Gate gate = sceneGate(event, levelFor(event, questKey),
                    stage.combatPoint() != null, partyLevels(controller));
            if (gate != null) {
                return new StoryStatus.Status(StoryStatus.Reason.REQUIREMENTS, gate.detail());
            }
            return new StoryStatus.Status(StoryStatus.Reason.LOST_INTEREST, event.actorName());
        }

        if (session.state() == StageSession.State.FREE) {
            // Only the queue head moves on. Everyone else is enqueued, and the returned position
            // goes to queued.
            if (!session.isNext(key)) {
                return queued(player, session, session.enqueue(key));
            }
            // Front of the queue: the stage is reserved for the lead's party, the lead decides.
            session.dequeue(key);
            List<UUID> party = presentParty(lead, stage, player);
            // The reservation is held under the controller's id, with the lead's present party.
            session.reserve(controller.m_20148_(), party, now);
            session.setWaitingActor(WaitingActor.adopt(level, event, session, stage, questKey));
            offerPlate(lead, session, event, questKey);
            for (ServerPlayer member : PartyManager.getAllPartyMembers(lead)) {
                // Members left out of the present party are told they are too far, not that the
                // lead decides.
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
        // A session that is neither free nor owned by this player only queues the lead.
        return queued(player, session, session.enqueue(key));
    }

    /** Sends the lead the offer for the waiting actor, with his power judged against the step. */
    private static void offerPlate(ServerPlayer lead, StageSession session,
                                   StoryEvent event, String questKey) {
        UUID id = session.waitingActor();
        // With no waiting actor found, no offer is sent.
        Entity actor = id == null ? null : lead.m_284548_().m_8791_(id);
        if (actor == null) return;
        double recommended = event.recommendedBPFor(questKey);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, lead).orElse(null);
        double power = stats == null ? 0.0 : stats.getBattlePower();
        // A step with no recommended power is READY without judging. Missing stats count as power
        // 0.
        Prerequisites.Danger danger = recommended > 0.0
                ? RecommendedPower.judge(lead, QuestRegistry.getQuest(questKey),
                        questKey, power, recommended)
                : Prerequisites.Danger.READY;
        OfferNet.send(lead, actor.m_19879_(), event.actorName(),
                recommended, power, danger);
    }

}
