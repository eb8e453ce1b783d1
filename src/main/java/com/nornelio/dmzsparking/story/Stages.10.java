package com.nornelio.dmzsparking.story;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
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
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Stages {

    /** Per session id; cleared whenever a session is freed. */
    private static final Map<UUID, Long> RESUMMON_AT = new ConcurrentHashMap<>();

    /** Per stage id: a game tick set when the fight of a shared scene ends. */
    private static final Map<String, Long> PRESENCE_GUARD = new ConcurrentHashMap<>();

    /** Runs every stage session once per tick: prunes the queue, lapses reservations, refreshes the members
     *  and ends dead, emptied or abandoned fights. */
    static void tickSessions(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        for (StageSession session : StageSessions.all()) {
            // Free sessions are skipped only when their queue is empty; a free session with
            // waiting players still runs so its queue gets pruned.
            if (session.state() == StageSession.State.FREE && session.queued() == 0) continue;
            StoryEvent event = StoryEvents.byId(session.stageId());
            Stage stage = event == null ? null : stage(server, event);
            if (stage == null) {
                // With no known event or stage there is no level to search, so the session is
                // freed without removing any actors.
                session.free();
                continue;
            }
            // May be null; every actor removal and idle call below checks for it.
            ServerLevel level = levelOf(server, stage);
            // Keep only queued players who stand near the stage and have not completed its closing quest.
            session.prune(id -> {
                ServerPlayer member = server.m_6846_().m_11259_(id);
                if (member == null || !stage.inDetectRange(member.m_284548_().m_46472_().m_135782_(),
                        member.m_20182_())) return false;
                StatsData mine = StatsProvider.get(StatsCapability.INSTANCE, member).orElse(null);
                // A player with no stats or quest data stays queued, as if the closing quest were
                // not completed.
                return mine == null || mine.getPlayerQuestData() == null
                        || !mine.getPlayerQuestData().isQuestCompleted(event.closingQuest());
            });
            // This is checked before the members are refreshed, so a lapsed session is freed with
            // its old member list.
            if (session.reservationExpired(now)) {
                if (session.controller() != null) {
                    // A lapsed reservation puts the controller's stage lead (or the controller, if offline) on cooldown.
                    ServerPlayer runner = server.m_6846_().m_11259_(session.controller());
                    // The cooldown goes to the stage lead's id when the controller is online, and
                    // to the controller's own id otherwise.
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
            session.refreshMembers(id -> able(server.m_6846_().m_11259_(id)), id -> {
                ServerPlayer member = server.m_6846_().m_11259_(id);
                return member == null ? List.of() : sessionParty(server, session, stage, member);
            }, id -> id);
            if (session.state() == StageSession.State.FIGHTING) {
                // This is checked before presence, so a fight without a held or owed quest ends
                // even while members stand in range.
                if (deadFight(server, session, event, now)) {
                    if (level != null) {
                        removeActors(level, stage, session.sessionId());
                    }
                    // Both per-session maps are cleared here, so a later session with the same id
                    // starts without a stale dead timer or resummon tick.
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
                        // One present member is enough for the tick, so the loop stops at the
                        // first.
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
                        // Online members are told at once, and offline ones are marked for later.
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
        for (StageSession session : StageSessions.all()) {
            if (GiveUpRule.may(session, player.m_20148_())) return session;
        }
        return null;
    }

    /** Ends the player's fight, tells the other members and frees the stage; the quest stays accepted. */
    public static String giveUp(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        // A null server is handled like having no session.
        StageSession session = server == null ? null : giveUpSession(player);
        if (session == null) return "There is no fight of yours to give up.";
        StoryEvent event = StoryEvents.byId(session.stageId());
        Stage stage = event == null ? null : stage(server, event);
        ServerLevel level = stage == null ? null : levelOf(server, stage);
        if (level != null) removeActors(level, stage, session.sessionId());
        String name = player.m_36316_().getName();
        for (UUID member : session.members()) {
            ServerPlayer other = server.m_6846_().m_11259_(member);
            // Offline members are marked to be told later, while online ones get a message now.
            if (other == null) {
                StageSessions.endedLater(member);
                continue;
            }
            // The player giving up gets their own message below instead of the party message.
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
            for (ServerPlayer member : onlineMembers(server, session)) {
                // The dead player, other dead members and downed members never keep the session
                // alive.
                if (!member.m_20148_().equals(dead.m_20148_()) && member.m_6084_() && !PartyDown.isDown(member)) {
                    ResourceLocation dim = member.m_284548_().m_46472_().m_135782_();
                    // A reservation counts the detect range, a running fight the fight range.
                    boolean near = session.state() == StageSession.State.RESERVED
                            ? stage.inDetectRange(dim, member.m_20182_()) : stage.inFightRange(dim, member.m_20182_());
                    if (near) remaining.add(member.m_20148_());
                }
            }
            // The id is read before the call, so the actor removal below still targets this
            // session if it gets freed.
            UUID sessionId = session.sessionId();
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
        // Only the owner of a running fight ends it. Any other call leaves the session as it is.
        if (session.state() != StageSession.State.FIGHTING || !session.owns(player)) return;
        // The copy is taken before freeing, so the observers can still be found after the session
        // is freed.
        Set<UUID> members = Set.copyOf(session.members());
        Stage stage = stage(server, event);
        ServerLevel level = stage == null ? null : levelOf(server, stage);
        if (level != null) removeActors(level, stage, session.sessionId());
        RESUMMON_AT.remove(session.sessionId());
        session.free();
        DMZSparking.LOGGER.info("[Story] the stage of {} is free again - the fight is over.", event.id());
        if (event.kind() == StoryEvent.Kind.SHARED_SCENE && level != null) {
            // Worked example: a shared scene ending at tick 5000 sets the presence guard to 5040
            // and lets observers wait until tick 6200 at the latest.
            PRESENCE_GUARD.put(event.id(), level.m_46467_() + 40L);
            leaveAfterLines(level, event, stage, members, level.m_46467_() + 1200L);
        }
    }

    /** Whether the observers still wait: a scene still runs and the latest tick is not reached. */
    static boolean observersWait(boolean sceneRuns, long now, long latest) {
        // The latest tick ends the wait even while a scene still runs. For example, with latest
        // 6200, tick 6200 returns false.
        return sceneRuns && now < latest;
    }

    /** Checks every 10 ticks: the observers leave once no member's classic scene goes on, or at the latest tick. */
    private static void leaveAfterLines(ServerLevel level, StoryEvent event, Stage stage,
                                         Set<UUID> members, long latest) {
        // Each check schedules the next one 10 ticks later, so the checks stop only when the
        // observers leave.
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
        // Without a session id no entity can match, so nothing is removed.
        if (sessionId == null) return;
        // The box is sized from twice the fight radius, so actors outside the fight range are
        // still found.
        AABB box = new AABB(stage.center()).m_82400_(stage.fightRadius() * 2.0D);
        for (Entity e : level.m_6249_(null, box, x -> sessionId.equals(WaitingActor.sessionOf(x)))) {
            e.m_146870_();
        }
    }

    private static ServerLevel levelOf(MinecraftServer server, Stage stage) {
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, stage.dimension()));
    }

    /** Online, and in dynamic mode not paused as a participant. */
    private static boolean able(ServerPlayer player) {
        // Outside dynamic mode, being online is all it takes.
        if (!StoryController.dynamic()) return player != null;
        return player != null && ParticipantPause.of(player) == null;
    }

    /** Per session id: the tick since which the fight holds no quest of its runner. */
    private static final Map<UUID, Long> DEAD_SINCE = new ConcurrentHashMap<>();

    /** The controller first, then the members in the lead's party, then the lead and its party members present at the stage. */
    static List<UUID> sessionParty(MinecraftServer server, StageSession session, Stage stage, ServerPlayer controller) {
        // The returned list has no duplicates and starts with the controller. Existing members are
        // kept only if they are the lead or share the lead's party.
        ServerPlayer lead = stageLead(controller);
        List<UUID> out = new ArrayList<>();
        out.add(controller.m_20148_());
        for (UUID id : session.members()) {
            ServerPlayer member = server.m_6846_().m_11259_(id);
            if (member != null && !out.contains(id) && (member == lead || PartyManager.areInSameParty(member, lead))) {
                out.add(id);
            }
        }
        // The lead and the lead's party members join only if they are present at the stage.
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
        // With no online runner, no quest data or no session id, the fight is never ended here and
        // the dead timer is left unchanged.
        if (quests == null || session.sessionId() == null) return false;
        String quest = event.currentQuest(quests::isQuestCompleted);
        PlayerQuestData.QuestStatus status = quests.getQuestStatus(quest);
        boolean held = status == PlayerQuestData.QuestStatus.ACCEPTED
                || status == PlayerQuestData.QuestStatus.FAILED;
        boolean owed = StoryState.owes(runner, event.id(), quest);
        // The first tick with no held or owed quest is recorded once. After that, the stored tick
        // and now go to PartyStage.deadFight.
        if (!held && !owed) {
            return PartyStage.deadFight(true, false, false,
                    DEAD_SINCE.computeIfAbsent(session.sessionId(), k -> now), now);
        }
        // Any tick where the quest is held or owed resets the timer, so the grace period starts
        // over.
        DEAD_SINCE.remove(session.sessionId());
        return false;
    }

    /**
     * Keeps the order of the members and skips those who are offline.
     */
    private static List<ServerPlayer> onlineMembers(MinecraftServer server, StageSession session) {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : session.members()) {
            ServerPlayer member = server.m_6846_().m_11259_(id);
            if (member != null) out.add(member);
        }
        return out;
    }
}
