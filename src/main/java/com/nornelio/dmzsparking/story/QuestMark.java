package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.SparkingNetwork;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The server side of the quest marker: it decides which figure the player
 * should go to and tells the client.
 *
 * <p>It only reads the story's state ({@link StoryStatus}, the stage sessions)
 * and never changes it.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class QuestMark {

    private QuestMark() {}

    /** The status reasons that have a figure the player is waiting on. */
    private static final Set<StoryStatus.Reason> WAITING = EnumSet.of(
            StoryStatus.Reason.RESERVED,
            StoryStatus.Reason.RESERVED_SCENE,
            StoryStatus.Reason.CHECKPOINT,
            StoryStatus.Reason.LOST_INTEREST,
            StoryStatus.Reason.TRAVEL);

    /** Stands for "no figure", since the packet always carries an id. */
    private static final UUID NOBODY = new UUID(0L, 0L);

    /** The figure last sent to each player, so the same mark is not sent
     *  twice. */
    private static final Map<UUID, UUID> SENT = new ConcurrentHashMap<>();

    /** Players whose marker is set by {@link #guide}, overriding the queue.
     *  The value holds the marked figure, or {@link #NOBODY} for a guided
     *  marker that points at nobody. */
    private static final Map<UUID, UUID> GUIDE = new ConcurrentHashMap<>();

    /** Does this status have a figure standing for it? */
    public static boolean marks(StoryStatus.Reason reason) {
        return reason != null && WAITING.contains(reason);
    }

    /** The figure the player is told to find, from the stage's state alone:
     *  none while fighting, the waiting actor of a reserved stage only for its
     *  owner, otherwise the scene's figure. */
    public static java.util.UUID offered(StageSession.State state, boolean owns,
                                         java.util.UUID waiting, java.util.UUID sceneFigure) {
        if (state == StageSession.State.FIGHTING) return null;
        if (state == StageSession.State.RESERVED) return owns ? waiting : null;
        return sceneFigure;
    }

    /** Let another system decide what the player's marker points at.  While
     *  guided, {@link #update} and {@link #clear} keep that figure; passing
     *  {@code guided == false} hands the marker back to the queue. */
    public static void guide(ServerPlayer player, boolean guided, UUID figure) {
        if (!guided) {
            // Handing the marker back only withdraws the mark, and only if a guide had set one.
            // The queue's figure returns on the next update.
            if (GUIDE.remove(player.m_20148_()) != null) send(player, null);
            return;
        }
        // ConcurrentHashMap cannot hold a null value, so "no figure" is stored as NOBODY. That
        // keeps the key present, which lets clear still tell that the player is guided.
        GUIDE.put(player.m_20148_(), figure == null ? NOBODY : figure);
        send(player, figure);
    }

    /** Recompute and send (or withdraw) the marker from the player's current
     *  status. */
    static void update(ServerPlayer player) {
        // A guided marker overrides the queue and is resent rather than recomputed.
        UUID guided = GUIDE.get(player.m_20148_());
        if (guided != null) {
            send(player, NOBODY.equals(guided) ? null : guided);
            return;
        }
        UUID figure;
        try {
            figure = figureFor(player);
        } catch (RuntimeException e) {
            // a failed lookup leaves the player without a mark rather than
            // breaking the caller
            com.nornelio.dmzsparking.DMZSparking.LOGGER.debug(
                    "[Story] quest mark for {} not decided: {}",
                    player.m_36316_().getName(), e.toString());
            figure = null;
        }
        send(player, figure);
    }

    /** Withdraw the marker unless a guide has set it. */
    static void clear(ServerPlayer player) {
        if (GUIDE.containsKey(player.m_20148_())) return; // the guide keeps its mark
        // Checking first means a player who was never marked gets no SENT entry.
        if (SENT.containsKey(player.m_20148_())) send(player, null);
    }

    private static void send(ServerPlayer player, UUID figure) {
        UUID key = figure == null ? NOBODY : figure;
        // The new value is recorded before comparing, so an unchanged mark sends nothing. A
        // first-ever "none" is not sent either, since the client has no mark yet.
        UUID before = SENT.put(player.m_20148_(), key);
        if (key.equals(before) || before == null && figure == null) return;
        com.nornelio.dmzsparking.divine.SparkingNetwork.sendQuestMark(
                player, QuestMarkS2CPacket.of(figure));
        com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                "[Story] quest mark for {}: {}",
                player.m_36316_().getName(),
                figure == null ? "none" : "over entity " + figure);
    }

    /** The figure a player should meet right now, from the queue's own answer. */
    private static java.util.UUID figureFor(ServerPlayer player) {
        // Status and quest are read for the controller, but ownership of the session is checked
        // against the player's own id.
        ServerPlayer controller = Stages.controllerOf(player);
        StoryStatus.Status status = StoryStatus.of(controller);
        if (status == null || !marks(status.reason())) return null;

        String quest = StorySnapshot.currentQuest(controller);
        StoryEvent ev = quest.isEmpty() ? null
                : StoryEvents.forQuest(quest);
        if (ev == null || !ev.staged()) return null; // only a staged event has a figure

        StageSession session = null;
        // The first session whose stage id matches the event is used. Without one the state counts
        // as FREE, which offers the scene's figure.
        for (StageSession s : StageSessions.all()) {
            if (ev.id().equals(s.stageId())) { session = s; break; }
        }
        StageSession.State state = session == null
                ? StageSession.State.FREE : session.state();

        return offered(state,
                session != null && session.owns(player.m_20148_()),
                session == null ? null : session.waitingActor(),
                WaitingActor.figureOf(ev.id()));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Forgetting the sent mark means the next login sends the mark again instead of treating
        // it as already sent.
        SENT.remove(event.getEntity().m_20148_());
        GUIDE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        SENT.clear();
        GUIDE.clear();
    }
}
