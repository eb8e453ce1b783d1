package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.dragonminez.server.world.structure.helper.QuestStructureHints;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.NamekFate;
import com.nornelio.dmzsparking.story.classic.ClassicPlaces;

import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The guidance arrow: points the controlling player at the place his current quest
 * needs, and stays silent for anyone else.
 */
public final class Guidance {

    private Guidance() {}

    /**
     * One step. Returns the given status, or a {@code STRUCTURE_MISSING} one when the
     * place the quest needs is gone.
     */
    static StoryStatus.Status tick(ServerPlayer player, StoryStatus.Status status) {
        // Any RuntimeException below returns the status unchanged, so a failed lookup leaves the
        // arrow and status as they were.
        try {
            ServerPlayer controller = Stages.controllerOf(player);
            // Nobody is guided without a controller. Any other player gets his status back
            // untouched.
            if (controller == null || !controller.m_20148_().equals(player.m_20148_())) return status;
            // A story not taken over gets no arrow and no missing-place status.
            if (status != null && status.reason() == StoryStatus.Reason.NOT_TAKEN_OVER) return status;
            // Every pod structure is noticed on each step, before any early return below can skip
            // it.
            for (String structure : StructurePods.podStructures()) StructurePods.notice(player, structure);
            // a found pod of the tracked quest leads first
            {
                // A found pod of the tracked quest outranks the current quest. It is aimed under
                // the tracked quest's id, not the current one.
                StoryTracker.Target tracked = trackedPod(player);
                if (tracked != null) {
                    StoryTracker.aimFallback(player, trackedKey(player), tracked);
                    return status;
                }
            }
            String questId = StorySnapshot.currentQuest(player);
            // An empty id means no current quest, so there is nothing to point at.
            if (questId.isEmpty()) return status;
            // a beat with staged arrivals moves the player itself
            StoryEvent beat = StoryEvents.forQuest(questId);
            // With arrivals on, a staged beat is left alone. With them off, the arrow still
            // guides.
            if (beat != null && beat.staged() && StoryModules.arrivals()) return status;
            Quest quest = QuestRegistry.getQuest(questId);
            if (quest == null) return status;
            // a quest that waits for Namek while Namek is shut gets the reason, not a pointer
            if (status != null
                    && (status.reason() == StoryStatus.Reason.REQUIREMENTS
                            || status.reason() == StoryStatus.Reason.MANUAL_BLOCKED
                            || status.reason() == StoryStatus.Reason.MANUAL_START)
                    && QuestGuide.requiresDimension(
                            quest.getStartRequirements(), GtPlanets.NAMEK_ID)
                    && NamekFate.shut(player)) {
                // The old arrow is dropped so it does not keep pointing at a Namek that is shut.
                StoryTracker.clear(player);
                return namekGone();
            }
            List<QuestGuide.Place> places = QuestGuide.places(quest.getStartRequirements(),
                    quest.getObjectives());
            // the first structure with a known place wins
            for (String structure : QuestGuide.structures(places)) {
                StoryTracker.Target target = known(structure);
                // The ship is located only when no cached hint exists, because locating is a
                // structure search.
                BlockPos ship = target == null && TRUNKS_SHIP.equals(ResourceLocation.m_135820_(structure))
                        ? trunksShip(player) : null;
                if (ship != null)
                    target = new StoryTracker.Target(Level.f_46428_.m_135782_(), Vec3.m_82539_(ship),
                            placeName(structure), Component.m_237119_(), 0.0);
                if (target != null) {
                    StoryTracker.aimFallback(player, questId, target);
                    return status;
                }
                // A pod structure not yet found ends the loop. Structures after it are not tried
                // that step.
                if (StructurePods.eventFor(structure) != null) {
                    StructurePods.Found pod = StructurePods.known(player.m_20194_(), structure);
                    if (!pod.found()) {
                        StructurePods.tellOperatorOnce(player.m_20194_(), structure, questId, pod);
                        // The Vegeta pod takes its line from PodBlocker. Other pods use the
                        // generic line with the reason it was not found.
                        String line = "dragonminez:vegeta_pod".equals(structure)
                                ? PodBlocker.storyLine(player.m_20194_())
                                : StructurePods.playerLine(structure, pod.why());
                        // only a status that stands at the quest is replaced by the missing line
                        return status != null && StructurePods.STANDS_AT_QUEST.contains(status.reason())
                                ? new StoryStatus.Status(StoryStatus.Reason.STRUCTURE_MISSING, line) : status;
                    } else {
                        target = new StoryTracker.Target(
                                ResourceLocation.withDefaultNamespace("overworld"),
                                Vec3.m_82539_(
                                        pod.ground().m_7494_()),
                                placeName(structure),
                                Component.m_237119_(),
                                0.0);
                    }
                }
                if (target != null) {
                    StoryTracker.aimFallback(player, questId, target);
                    return status;
                }
            }
            // No structure had a usable place. The status is returned and the current arrow is not
            // cleared.
            return status;
        } catch (RuntimeException e) {
            // guidance is never worth breaking a tick for
            DMZSparking.LOGGER.debug("[Story] no guide for {}: {}",
                    player.m_36316_().getName(), e.toString());
            return status;
        }
    }

    /**
     * The status shown while Namek is destroyed.
     */
    static StoryStatus.Status namekGone() {
        return new StoryStatus.Status(StoryStatus.Reason.STRUCTURE_MISSING,
                Component.m_237115_("message.dmzsparking.namek.destroyed").getString());
    }

    /**
     * The id of the quest the player tracks, or an empty string.
     */
    private static String trackedKey(ServerPlayer player) {
        // A missing stats capability or tracked id gives an empty string.
        StatsData stats = StatsProvider
                .get(StatsCapability.INSTANCE, player).orElse(null);
        String key = stats == null ? null : stats.getPlayerQuestData().getTrackedQuestId();
        return key == null ? "" : key;
    }

    /**
     * A found pod structure of the tracked, accepted and unfinished quest, or null.
     */
    static StoryTracker.Target trackedPod(ServerPlayer player) {
        StatsData stats = StatsProvider
                .get(StatsCapability.INSTANCE, player).orElse(null);
        String key = stats == null ? null : stats.getPlayerQuestData().getTrackedQuestId();
        // The null check on key comes first, so stats is never read when it is null. Only an
        // accepted, unfinished quest may lead.
        if (key == null || key.isEmpty() || !stats.getPlayerQuestData().isQuestAccepted(key)
                || stats.getPlayerQuestData().isQuestCompleted(key)) return null;
        Quest quest = QuestRegistry.getQuest(key);
        if (quest == null) return null;
        for (String structure : QuestGuide.structures(QuestGuide.places(
                quest.getStartRequirements(), quest.getObjectives()))) {
            // Only pod structures lead here. Ordinary structures are handled in tick.
            if (StructurePods.eventFor(structure) == null) continue;
            StructurePods.Found pod = StructurePods.known(player.m_20194_(), structure);
            if (pod.found())
                return new StoryTracker.Target(
                        ResourceLocation.withDefaultNamespace("overworld"),
                        Vec3.m_82539_(pod.ground().m_7494_()),
                        placeName(structure), Component.m_237119_(), 0.0);
        }
        return null;
    }

    /**
     * A structure whose place is already cached by DragonMineZ, or null.
     */
    static StoryTracker.Target known(String structureId) {
        QuestPrerequisites.StructureHint hint =
                QuestStructureHints.getCached(structureId);
        // A hint without coordinates or a dimension gives null, so the caller falls through to
        // other routes.
        if (hint == null || !hint.hasCoordinates() || hint.dimensionId() == null) return null;
        ResourceLocation dimension =
                ResourceLocation.m_135820_(hint.dimensionId());
        // A dimension id that does not parse also gives null.
        if (dimension == null) return null;
        return new StoryTracker.Target(dimension,
                new Vec3(hint.x() + 0.5, hint.y(), hint.z() + 0.5),
                placeName(structureId), Component.m_237119_(), 0.0);
    }

    private static final ResourceLocation TRUNKS_SHIP =
            DMZStructures.TRUNKS_SHIP.m_135782_();

    /**
     * Where Trunks' ship stands: the cached place if there is one, else located in the
     * overworld, near the player when he is there and near the spawn otherwise.
     */
    public static BlockPos trunksShip(ServerPlayer player) {
        StoryTracker.Target mapped = known(TRUNKS_SHIP.toString());
        // A cached place is used before any search is started.
        if (mapped != null) return BlockPos.m_274446_(mapped.pos());
        ServerLevel overworld =
                player.m_20194_() == null ? null : player.m_20194_().m_129783_();
        // No server or no overworld means no ship, and the caller gets null.
        if (overworld == null) return null;
        BlockPos found = ClassicPlaces
                .located(overworld,
                        DMZStructures.TRUNKS_SHIP,
                        player.m_9236_() == overworld ? player.m_20183_()
                                : overworld.m_220360_());
        return found;
    }

    /**
     * The translated name of a structure, with a readable fallback.
     */
    static Component placeName(String structureId) {
        // When the key has no translation, the humanized id is shown instead.
        return Component.m_264568_(
                QuestGuide.placeKey("structure", structureId),
                QuestTextFormatter.humanizeResourceIdentifier(structureId));
    }
}
