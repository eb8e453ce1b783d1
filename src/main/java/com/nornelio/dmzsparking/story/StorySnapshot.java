/*
 * Builds the menu snapshot packet describing a player's story state and decides whether the player
 * can confront the current story event. build always gathers the prologue word, skip offer and
 * tracker flag first. In classic mode it sends a packet with the story fields left blank.
 * Otherwise it resolves the controller, reads both players' statuses and derives the quest key,
 * level, recommended power and tracker target from the controller's quest. faceable backs both the
 * menu's face flag and the face action, so the two always agree. currentQuest supplies the key for
 * both paths.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.afterlife.HellGuide;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.galaxy.GalaxyEvents;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.menu.MenuSnapshotS2CPacket;
import com.nornelio.dmzsparking.origin.PrologueReset;
import com.nornelio.dmzsparking.origin.StartChoice;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// Builds the menu snapshot of a player's story state, including the story of
// the controller the player follows.
public final class StorySnapshot {
    // Story states in which the player can face the current event.
    private static final Set<StoryStatus.Reason> FACING = EnumSet.of(
            StoryStatus.Reason.RESERVED, StoryStatus.Reason.RESERVED_SCENE,
            StoryStatus.Reason.CHECKPOINT, StoryStatus.Reason.LOST_INTEREST);
    /**
     * Dimension sent whenever there is no target, so the packet never carries a null dimension.
     */
    private static final ResourceLocation NOWHERE = ResourceLocation.withDefaultNamespace("overworld");

    private StorySnapshot() {}

    public static MenuSnapshotS2CPacket build(ServerPlayer player, String notice) {
        // A null notice is sent as "", so the client always receives a string.
        String told = notice == null ? "" : notice;
        boolean trackerOn = StoryTracker.isOn(player);
        CompoundTag record = PrologueState.record(player);
        String prologue = StartChoice.menuWord(player, record);
        PrologueReset.Offer skipOffer = PrologueReset.offer(player);
        // A HIDDEN offer sends "", and any other offer sends its enum name.
        String prologueSkip = skipOffer == PrologueReset.Offer.HIDDEN ? "" : skipOffer.name();

        if (!StoryController.dynamic()) {
            // Classic mode: no story data, but the arena pointer is still reported.
            return new MenuSnapshotS2CPacket(false,
                    StoryStatus.Reason.CLASSIC_MODE.name(), "", "", 0, 0, false, NOWHERE,
                    0, 0, 0, Component.m_237119_(), Component.m_237119_(), false,
                    false, trackerOn, prologue, "", told,
                    StoryTracker.knownArena(player.m_20194_()) != null,
                    StoryTracker.locatingArena(player),
                    "", Component.m_237119_(), "", Component.m_237119_(),
                    prologueSkip, SparkingServerConfig.alliesFight(),
                    player.m_20310_(2),
                    false);
        }

        ServerPlayer controller = Stages.controllerOf(player);
        // Compares the two players' identifiers. When controllerOf returns the player itself,
        // follows is false and lead below reuses own instead of querying again.
        boolean follows = !controller.m_20148_().equals(player.m_20148_());
        StoryStatus.Status own = StoryStatus.of(player);
        StoryStatus.Status lead = follows ? StoryStatus.of(controller) : own;
        // The quest key comes from the controller, so a follower's menu shows the controller's
        // quest.
        String key = currentQuest(controller);
        StoryEvent event = key.isEmpty() ? null : StoryEvents.forQuest(key);
        // With no key the level is 0. With a key but no matching event it falls back to
        // Stages.dmzLevelFor(key).
        int level = key.isEmpty() ? 0
                : (event == null ? Stages.dmzLevelFor(key) : Stages.levelFor(event, key));
        // Stays 0 without an event. Otherwise the event's recommended BP for this key is rescaled
        // for the viewing player, not the controller.
        double rec = event == null ? 0 : RecommendedPower.onScale(event.recommendedBPFor(key), player);

        // A target from the hell guide takes precedence over the story tracker's.
        StoryTracker.Target pool = HellGuide.leadingToPool(player);
        StoryTracker.Target target = pool != null ? pool : StoryTracker.current(player);
        MinecraftServer server = player.m_20194_();
        // A null server yields false, which also makes canSkip false.
        boolean rule = server != null && GalaxyEvents.skipRule(server);
        // Only the controller itself may skip a scheduled beat.
        boolean canSkip = rule && !follows && own != null
                && own.reason() == StoryStatus.Reason.SCHEDULED;
        String leadLine = lead == null ? "" : lead.forPlayer();
        // Only a SCHEDULED lead status gets a skip hint. A follower sees the controller's line
        // plus a hint built with the controller's name.
        if (lead != null && lead.reason() == StoryStatus.Reason.SCHEDULED) {
            String hint = Skip.hint(canSkip, follows,
                    controller.m_36316_().getName(), rule);
            // The hint is joined with one space only when it is non-empty, so an empty hint leaves
            // the line unchanged.
            leadLine = hint.isEmpty() ? leadLine : leadLine + " " + hint;
        }
        FilmGate.Verdict film = FilmGate.of(player);
        // Without a server, LookoutGuardian.of is not called at all.
        LookoutGuardian.State guardian = server == null ? LookoutGuardian.State.NO_LOOKOUT
                : LookoutGuardian.of(player);
        // With no target, the flag is false, the coordinates are 0 and the dimension is NOWHERE.
        // The last value reports whether a give-up session exists.
        return new MenuSnapshotS2CPacket(true,
                own == null ? "" : own.reason().name(), leadLine, key, level, rec,
                target != null,
                target == null ? NOWHERE : target.dimension(),
                target == null ? 0 : target.pos().f_82479_,
                target == null ? 0 : target.pos().f_82480_,
                target == null ? 0 : target.pos().f_82481_,
                target == null ? Component.m_237119_() : target.place(),
                target == null ? Component.m_237119_() : target.name(),
                faceable(player) != null, canSkip, trackerOn, prologue,
                follows ? controller.m_36316_().getName() : "", told,
                StoryTracker.knownArena(server) != null,
                StoryTracker.locatingArena(player),
                film.block().code(), film.line(),
                guardian.code(), LookoutGuardian.line(guardian), prologueSkip,
                SparkingServerConfig.alliesFight(), player.m_20310_(2),
                Stages.giveUpSession(player) != null);
    }

    // Confronts the current event if the player can face it here; returns a
    // refusal line otherwise, or "" on success.
    public static String face(ServerPlayer player) {
        StoryEvent event = faceable(player);
        if (event == null) {
            return "Nobody here to face - follow the tracker to where your story goes on.";
        }
        // Success returns "", which callers can tell apart from the refusal text.
        Stages.confront(player, event.id());
        return "";
    }

    static StoryEvent faceable(ServerPlayer player) {
        // Each check returns null on failure: mode, the controller's status, a staged event, the
        // server, and finally the distance to the stage.
        if (!StoryController.dynamic()) {
            return null;
        }
        ServerPlayer controller = Stages.controllerOf(player);
        StoryStatus.Status status = StoryStatus.of(controller);
        // The status is the controller's, so a follower can face the event whenever the controller
        // is in a FACING state.
        if (status == null || !FACING.contains(status.reason())) {
            return null;
        }
        String key = currentQuest(controller);
        StoryEvent event = key.isEmpty() ? null : StoryEvents.forQuest(key);
        // Unstaged events have no place to be met, so they are never faceable.
        if (event == null || !event.staged() || player.m_20194_() == null) {
            return null;
        }
        Stage stage = Stages.stage(player.m_20194_(), event);
        // The range test uses the player's own dimension and position, not the controller's. A
        // missing stage counts as out of range.
        boolean met = stage != null && stage.inDetectRange(
                player.m_284548_().m_46472_().m_135782_(), player.m_20182_());
        return met ? event : null;
    }

    // The active quest first, then a held film, then the story pick from the
    // controller's quest progress.
    static String currentQuest(ServerPlayer controller) {
        // The precedence is the active quest, then a held film, then a pick from quest progress.
        // The first non-empty value wins.
        String active = StoryState.activeQuest(controller);
        if (!active.isEmpty()) {
            return active;
        }
        String film = MovieRegie.held(controller);
        if (!film.isEmpty()) {
            return film;
        }
        // A controller without stats data or quest data gets "".
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, controller).orElse(null);
        PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
        if (pqd == null) {
            return "";
        }
        // Chooses among StoryModules.films() using the controller's completed and accepted quests.
        // No pick gives "".
        StoryController.Pick pick = StoryController.storyPick(StoryModules.films(),
                StoryController::questKeysOf, pqd::isQuestCompleted, pqd::isQuestAccepted);
        return pick == null ? "" : pick.questKey();
    }
}
