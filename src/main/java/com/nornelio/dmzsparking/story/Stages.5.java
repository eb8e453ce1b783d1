package com.nornelio.dmzsparking.story;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Stages {
    /**
     * Keyed by player UUID. The entry is removed when a pending transformation is resolved in
     * advance.
     */
    private static final Map<UUID, String> CATCHING_UP = new ConcurrentHashMap<>();
    /**
     * Keyed by session id, not by player. It is removed when a checkpoint frees the session.
     */
    private static final Map<UUID, Long> RESUMMON_AT = new ConcurrentHashMap<>();

    /** Why a scene refuses to start: the message key, who is below the level, and the level needed. */
    public record Gate(String key, String below, int level) {
        /**
         * The ground_not_ready gate carries no meaningful level or name, so it gets fixed text.
         */
        public String detail() {
            return "message.dmzsparking.story.ground_not_ready".equals(key)
                    ? "no fighting ground for the largest figure yet" : "level " + level + " needed: " + below;
        }

        /**
         * The argument order depends on the key. The party form is name below, level, then actor,
         * the single form is actor then level, and any other key gets the actor only.
         */
        MutableComponent line(StoryEvent event) {
            if ("message.dmzsparking.story.level_needed_party".equals(key)) {
                return Component.m_237110_(key, new Object[]{below, level, event.actorName()});
            }
            if ("message.dmzsparking.story.level_needed".equals(key)) {
                return Component.m_237110_(key, new Object[]{event.actorName(), level});
            }
            return Component.m_237110_(key, new Object[]{event.actorName()});
        }
    }

    /** A player deliberately faced the actor of a stage: reserve, refuse or start the fight. */
    public static void confront(ServerPlayer player, String stageId) {
        StoryEvent event = StoryEvents.byId(stageId);
        if (event == null || !event.staged() || !StoryModules.arrivals()) {
            return;
        }
        StageSession session = StageSessions.of(event.id());
        Stage stage = stage(player.m_20194_(), event);
        if (stage == null || !stage.inDetectRange(player.m_284548_().m_46472_().m_135782_(), player.m_20182_())) {
            return;
        }
        ServerPlayer lead = stageLead(player);
        // A free stage whose departure is still running refuses everyone until it has cleared.
        if (session.state() == StageSession.State.FREE && departing(event.id())) {
            player.m_5661_(Component.m_237110_("message.dmzsparking.story.scene_clearing",
                    new Object[]{departingName(event)}).m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        // Non-leads may not start or reclaim a scene. Only a FIGHTING stage lets them go on to the
        // checks below.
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
        // A stage that is still free here was not reclaimed, so nothing happens.
        if (session.state() == StageSession.State.FREE) {
            return;
        }
        // A FIGHTING stage is left silently to its owner and to anyone who is not the lead. A lead
        // who does not own the fight falls through to the not_yours message at the end.
        if (session.state() == StageSession.State.FIGHTING
                && (session.owns(player.m_20148_()) || lead != player)) {
            return;
        }
        if (session.state() == StageSession.State.RESERVED && session.owns(player.m_20148_())) {
            long clicked = player.m_284548_().m_46467_();
            // The fight cannot start while a classic scene, a held scene gap or a super take is
            // still running for the lead (or, for classic scenes, the clicker). The clicker then
            // gets the short "still going on" notice instead.
            if (!ClassicScenes.sceneGoesOn(lead.m_20148_(), clicked)
                    && !ClassicScenes.sceneGoesOn(player.m_20148_(), clicked)
                    && !SceneGap.heldNow(lead.m_20148_(), StorySnapshot.currentQuest(lead))
                    && !SuperTakes.running(lead.m_20148_())) {
                OfferNet.clear(player);
                // The session's runner may be someone other than the clicker, and quest data,
                // level and time are all taken from the runner.
                ServerPlayer controller = sessionRunner(session, player);
                ServerLevel level = controller.m_284548_();
                long now = level.m_46467_();
                StatsData data = (StatsData) StatsProvider.get(StatsCapability.INSTANCE, controller)
                        .orElse(null);
                PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
                // Without stats or quest data this returns and leaves the reservation in place.
                if (pqd == null) {
                    return;
                }
                String questKey = event.currentQuest(pqd::isQuestCompleted);
                // An unreachable quest also returns without freeing the reservation.
                if (!event.reachable(questKey)) {
                    DMZSparking.LOGGER.info("[Story] {} faced {} at the scene of {}, but {} follows a SCHEDULED transition this build does not run - nothing starts.",
                            player.m_36316_().getName(), event.actorName(), event.id(), questKey);
                    return;
                }
                // The gate is judged on the levels of the runner's party and on whether the stage
                // has a combat point.
                Gate gate = sceneGate(event, levelFor(event, questKey), stage.combatPoint() != null,
                        partyLevels(controller));
                // A refused gate idles the waiting actor, frees the stage and puts the controller
                // on the cooled list. The lead's next deliberate confrontation reserves the stage
                // again through the branch above.
                if (gate != null) {
                    WaitingActor.idle(level, session.waitingActor(), event.id(), stage);
                    session.free();
                    cooled(event.id()).add(controller.m_20148_());
                    // The party list is copied so a lone player with no party can be added and
                    // still hear the refusal.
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
                // The ground check comes after the level gate, so a player below level hears about
                // the level first. It frees and cools the stage in the same way.
                String torn = fightingGroundWhy(level, event, stage, questKey);
                if (torn != null) {
                    WaitingActor.idle(level, session.waitingActor(), event.id(), stage);
                    session.free();
                    cooled(event.id()).add(controller.m_20148_());
                    for (ServerPlayer member : PartyManager.getAllPartyMembers(controller)) {
                        if (member != null) {
                            member.m_5661_(groundTorn(questKey, event), false);
                        }
                    }
                    DMZSparking.LOGGER.warn("[Story] {} faced {} at the scene of {} - {} is not started: {}.",
                            player.m_36316_().getName(), event.actorName(), event.id(), questKey, torn);
                    return;
                }
                // The controller may be out of range of the stage and missing from the present
                // party. They are added so that the session always records them.
                List<UUID> party = presentParty(lead, stage, player);
                if (!party.contains(controller.m_20148_())) {
                    party.add(controller.m_20148_());
                }
                // The waiting actor is removed and detached before the quest starts, so it never
                // stands beside the enemy spawned by the quest.
                WaitingActor.remove(level, session.waitingActor());
                session.setWaitingActor(null);
                WaitingActor.standDown(level, event, stage, questKey, session.sessionId());
                Stage.ActorSpawn at = stage.firstSpawn();
                // A quest not yet running is started through DragonMineZ; a running one is simply resumed.
                if (pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.ACCEPTED
                        && pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.FAILED) {
                    registerPlan(level, controller.m_20148_(), questKey, event, at, stage.combatPoint() != null);
                    // The starting flag and the spawn plan are cleared in finally, so they last
                    // only for this one startQuest call. They are also reset when startQuest
                    // throws.
                    StoryController.starting = true;
                    Component refused;
                    try (DynamicStartScope ignored = DynamicStartScope.open(questKey, event.ignoreStartBiome())) {
                        refused = QuestService.startQuest(controller, questKey);
                    } finally {
                        StoryController.starting = false;
                        SpawnPlans.drop(controller.m_20148_(), questKey);
                    }
                    // A refusal from DragonMineZ frees the stage without cooling it, so a later
                    // confrontation needs a fresh reservation.
                    if (refused != null) {
                        session.free();
                        player.m_5661_(Component.m_237113_("Not yet - ").m_130940_(ChatFormatting.GRAY)
                                .m_7220_(refused), false);
                        DMZSparking.LOGGER.info("[Story] DragonMineZ did not start {} for {} at the stage: {} - the stage is free.",
                                questKey, controller.m_36316_().getName(), refused.getString());
                        return;
                    }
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
                // The resume path only re-binds the session and makes sure the enemy is there. The
                // quest is not started again.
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
        // Reached by a RESERVED stage owned by someone else, or by a lead facing a fight they do
        // not own.
        player.m_5661_(Component.m_237115_("message.dmzsparking.story.not_yours").m_130940_(ChatFormatting.GRAY),
                false);
    }

    /** Why the quest's enemy cannot stand at the combat point, or null when it fits (or needs no fit). */
    static String fightingGroundWhy(ServerLevel level, StoryEvent event, Stage stage, String questKey) {
        // The fit check is skipped for spread phases, where the spawn is scattered, and when no
        // enemy type is known for the quest. It is also skipped without a combat point or quest
        // key.
        if (stage.combatPoint() != null && questKey != null) {
            StoryEvent.QuestPhase phase = event.scene().phaseOf(questKey);
            if (phase != null && phase.spreadMax() > 0) {
                return null;
            }
            EntityType<?> type = WaitingActor.questEnemyType(questKey);
            if (type == null) {
                return null;
            }
            // Fit is tested only at the first spawn position, with the stand derived from this
            // event and type.
            WaitingActor.Rest rest = WaitingActor.restAt(level, stage.firstSpawn().pos(),
                    WaitingActor.Stand.of(event, type));
            return rest.fits() ? null : type.m_20676_().getString() + " does not fit at the combat point: " + rest.why();
        }
        return null;
    }

    private static Component groundTorn(String questKey, StoryEvent event) {
        EntityType<?> type = WaitingActor.questEnemyType(questKey);
        return Component.m_237110_("message.dmzsparking.story.ground_torn",
                new Object[]{type == null ? Component.m_237113_(event.actorName()) : type.m_20676_()})
                .m_130940_(ChatFormatting.GOLD);
    }

    /** Spread phases scatter the spawn around the point; otherwise the spawn is placed at it. */
    private static void registerPlan(ServerLevel level, UUID owner, String questKey, StoryEvent event,
            Stage.ActorSpawn at, boolean exact) {
        StoryEvent.QuestPhase phase = event.scene().phaseOf(questKey);
        // A spread phase scatters the spawn between spreadMin and spreadMax. Otherwise the spread
        // is zero and exact is passed through.
        if (phase != null && phase.spreadMax() > 0) {
            SpawnPlans.register(level, owner, questKey, at.pos(), at.yaw(), phase.spreadMin(), phase.spreadMax());
        } else {
            SpawnPlans.register(level, owner, questKey, at.pos(), at.yaw(), 0, 0, exact);
        }
    }

    static StoryStatus.Status sequenceStep(ServerPlayer player, StoryEvent event, String finished, PlayerQuestData pqd) {
        // An empty next quest ends the sequence and gives no status. IMMEDIATE goes to advance,
        // and any other transition goes to checkpoint.
        if (event.questAfter(finished).isEmpty()) {
            return null;
        }
        if (event.transitionAfter(finished) == StoryEvent.Transition.IMMEDIATE) {
            return advance(player, event, finished, pqd);
        }
        return checkpoint(player, event, finished);
    }

    /** Ends the owner's fight after a finished quest and frees the stage until the next one is faced. */
    static StoryStatus.Status checkpoint(ServerPlayer player, StoryEvent event, String finished) {
        StageSession session = StageSessions.of(event.id());
        // Only the owner of a FIGHTING session triggers a checkpoint. Everyone else gets null.
        if (session.state() == StageSession.State.FIGHTING && session.owns(player.m_20148_())) {
            MinecraftServer server = player.m_20194_();
            Stage stage = stage(server, event);
            // Without a stage or a loaded level the actors are not removed, but the session is
            // still freed and the party told.
            ServerLevel level = stage == null ? null : levelOf(server, stage);
            if (level != null) {
                removeActors(level, stage, session.sessionId());
            }
            RESUMMON_AT.remove(session.sessionId());
            // The controller is taken before free() is called on the session, and the whole party
            // is told through that controller.
            ServerPlayer controller = sessionRunner(session, player);
            session.free();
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
        // Ownership is checked, but the state is not.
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
            // This is read before startQuest, because a successful start is followed by settle(),
            // which would hide that a transformation was owed.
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
            if (refused != null) {
                session.free();
                StoryEvent.QuestPhase done = event.scene().phaseOf(finished);
                // A pending transformation is recorded only when the finished phase ends in
                // TRANSFORM_NEXT. Other refusals just leave the scene free.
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
                    // The owed TRANSFORM_PENDING is renewed on every refusal, while the note is
                    // stored only when its reason is new.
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
                return new StoryStatus.Status(torn != null ? StoryStatus.Reason.GROUND_TORN
                        : StoryStatus.Reason.REQUIREMENTS, why);
            }
            // A start that follows a pending transformation settles the owed state and clears the
            // catch-up entry of the controller.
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
        StoryState.settle(owner);
        StoryState.setCalm(owner, "", 0L);
        ServerPlayer controller = controllerOf(owner);
        Stage stage = stage(level.m_7654_(), e.event());
        StageSession session = StageSessions.of(e.event().id());
        // The stage is freed first so that reserve can succeed. If reserve fails, or there is no
        // stage, no figure waits.
        session.free();
        UUID giant = null;
        if (stage != null && session.reserve(controller.m_20148_(), memberIds(controller), level.m_46467_())) {
            giant = WaitingActor.adopt(level, e.event(), session, stage, next);
            session.setWaitingActor(giant);
        }
        Entity figure = giant == null ? null : level.m_8791_(giant);
        Entity moon = moonId == null ? null : level.m_8791_(moonId);
        // The moon is linked only when it is a projectile and the figure was actually found in
        // this level.
        if (moon instanceof Projectile held && figure != null) {
            held.m_5602_(figure);
        }
        Component name = figure == null ? Component.m_237113_(e.event().actorName()) : figure.m_7755_();
        // Without a gate, nothing is told to the party and only the log is written.
        if (below == null) {
            DMZSparking.LOGGER.info("[Story] {} is credited to {} - {} waits at the combat point{}; {} starts when they face him there (no start by itself).",
                    e.questKey(), owner.m_36316_().getName(),
                    figure == null ? "nobody" : figure.m_6095_().m_20676_().getString(),
                    figure == null ? " (no open place for him - SPAWN SUSPENDED)" : "", next);
            return;
        }
        // The party key names the member who is below the level, and the plain key gives only the
        // level.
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
     * The step and phase end let an ending be followed per entity across ticks.
     */
    private record End(UUID entity, ResourceLocation dimension, long at, StoryEvent event, String questKey,
            StoryEvent.PhaseEnd end, int step) {}

    /** Total length of the show in ticks for a given approach time. */
    public static int showTicks(int approachTicks) {
        // The fixed steps add up to 118 ticks. An approach of 40 ticks, for example, gives 158.
        return 32 + approachTicks + 25 + 14 + 12 + 25 + 10;
    }

    private static final int WAVE_SKILL = DBSagasEntity.KiSkillType.GENERIC_KI_WAVE.getId();
    private static final int WAVE_MAIN = 16055039;
    private static final int WAVE_BORDER = 12119295;
    private static final int WAVE_OUTLINE = 3054591;

    private record Approach(UUID actor, ResourceLocation dimension, UUID target, boolean flying, long since) {}

    private static final Map<UUID, Approach> APPROACHES = new ConcurrentHashMap<>();

    private record Throw(UUID entity, ResourceLocation dimension, Vec3 from, Vec3 to, UUID watcher, long since) {}

    private static final Map<UUID, Throw> THROWS = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> EXECUTIONERS = new ConcurrentHashMap<>();
    /**
     * Entities in this set are lowered by DROP_PER_TICK each tick.
     */
    private static final Set<UUID> DROPS = ConcurrentHashMap.newKeySet();
    static final double DROP_PER_TICK = 0.5;
    private static final Map<UUID, Integer> AURA_BEFORE = new ConcurrentHashMap<>();
    static final String DEPARTURE_TAG = "departure";
    static final String LEAVE_PENDING_TAG = "observersLeavePending";
    static final String END_TAG = "dmzsparking.end";
    static final String END_QUEST_TAG = "dmzsparking.endQuest";
    static final String END_STATE_TAG = "dmzsparking.endState";
}
