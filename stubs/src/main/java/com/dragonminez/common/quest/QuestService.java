// Stand-in for DragonMineZ's com.dragonminez.common.quest.QuestService (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import java.util.ArrayList;
import java.util.List;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.storage.StorageManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * Starting, progressing, completing and claiming quests. A quest started by a party member is
 * started for every member of the party; the DMZEvent quest events are posted on the Forge bus.
 */
public final class QuestService {
    /** The quests an NPC offers a player, by state. */
    public record NPCQuestOptions(List<String> available, List<String> inProgress, List<String> readyToTurnIn, List<String> completed) {
    }

    private QuestService() {
    }

    private static StatsData data(ServerPlayer p) {
        return p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    private static Saga sagaOf(String key) {
        int colon = key == null ? -1 : key.indexOf(':');
        return colon > 0 ? QuestRegistry.getSaga(key.substring(0, colon)) : null;
    }

    /** Starts the quest; null when started, else why not. */
    public static Component startQuest(ServerPlayer player, String questKey) {
        Quest quest = QuestRegistry.getQuest(questKey);
        StatsData data = data(player);
        if (quest == null || data == null) return Component.m_237110_("message.dragonminez.quest.unknown", new Object[]{questKey});
        PlayerQuestData q = data.getPlayerQuestData();
        if (q.isQuestAccepted(questKey)) return Component.m_237115_("message.dragonminez.quest.already_started");
        if (q.isQuestCompleted(questKey)) return Component.m_237115_("message.dragonminez.quest.already_completed");
        if (!QuestAvailabilityChecker.isAvailable(quest, data)) return QuestAvailabilityChecker.describeAvailabilityFailure(quest, data);
        Component start = QuestAvailabilityChecker.describeStartRequirementFailure(quest, questKey, player, data);
        if (start != null) return start;
        if (MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestStartEvent(player, questKey, quest, sagaOf(questKey)))) {
            return Component.m_237115_("message.dragonminez.quest.start_cancelled");
        }
        long now = player.m_9236_() == null ? 0L : player.m_9236_().m_46467_();
        for (ServerPlayer member : PartyManager.getAllPartyMembers(player)) {
            StatsData md = data(member);
            // A member whose data is still loading is left out; his quest state stays as it is.
            if (md == null || StorageManager.isLoadPending(member) || md.getPlayerQuestData().isQuestCompleted(questKey)) continue;
            md.getPlayerQuestData().acceptQuest(questKey, now);
            md.getPlayerQuestData().setTrackedQuestId(questKey);
            syncQuestState(member);
        }
        spawnEnemies(player, questKey, quest);
        // A quest whose objectives are met (one with none) is done as it starts.
        if (!requiresTurnInAction(quest) && objectivesMet(data.getPlayerQuestData(), questKey, quest)) completeQuest(player, questKey);
        return null;
    }

    /**
     * A quest's enemies: for each kill objective naming an entity type (of a side quest, only those
     * the quest spawns itself), its count of them near the player, marked with the quest, its owner,
     * the objective and, for a saga quest, the saga before they join.
     */
    private static void spawnEnemies(ServerPlayer player, String questKey, Quest quest) {
        Saga saga = sagaOf(questKey);
        if (quest == null) return;
        for (int i = 0; i < quest.getObjectives().size(); i++) {
            QuestObjective o = quest.getObjectives().get(i);
            if (o instanceof com.dragonminez.common.quest.objectives.SurviveWavesObjective waves) {
                spawn(player, questKey, saga, i, waves.getEntityId(), waves.getPerWave());
                continue;
            }
            if (!(o instanceof com.dragonminez.common.quest.objectives.KillObjective kill)
                    || saga == null && kill.getSpawnMode() != com.dragonminez.common.quest.objectives.KillObjective.SpawnMode.QUEST) continue;
            if (!kill.isTag()) spawn(player, questKey, saga, i, kill.getEntityId(), kill.getCount());
        }
    }

    /** Count enemies of the type for objective {@code index}, marked as the quest's. */
    private static void spawn(ServerPlayer player, String questKey, Saga saga, int index, String typeId, int count) {
        if (!(player.m_9236_() instanceof net.minecraft.server.level.ServerLevel level) || typeId == null || typeId.isEmpty()) return;
        net.minecraft.world.entity.EntityType<?> type = net.minecraft.world.entity.EntityType.m_20632_(typeId).orElse(null);
        for (int n = 0; type != null && n < count; n++) {
            net.minecraft.world.entity.Entity enemy = type.m_20615_(level);
            if (enemy == null) break;
            net.minecraft.nbt.CompoundTag tag = enemy.getPersistentData();
            tag.m_128359_("dmz_quest_owner", player.m_20149_());
            tag.m_128359_("dmz_quest_key", questKey);
            tag.m_128405_("dmz_quest_objective_index", index);
            if (saga != null) tag.m_128359_("dmz_saga_id", saga.getId());
            // A few blocks in front of the player, the next ones beside the first.
            net.minecraft.world.phys.Vec3 look = player.m_20154_();
            enemy.m_7678_(player.m_20185_() + look.f_82479_ * 4 + n, player.m_20186_(), player.m_20189_() + look.f_82481_ * 4,
                    player.m_146908_() + 180.0F, 0.0F);
            level.m_7967_(enemy);
        }
    }

    /** A wave of the quest's survive-waves objective is down: it counts, and the next wave comes while waves are left. */
    public static void waveDown(ServerPlayer player, String questKey, int index) {
        StatsData data = data(player);
        Quest quest = QuestRegistry.getQuest(questKey);
        if (data == null || quest == null || index < 0 || index >= quest.getObjectives().size()
                || !(quest.getObjectives().get(index) instanceof com.dragonminez.common.quest.objectives.SurviveWavesObjective waves)) return;
        progressObjective(player, questKey, index, 1);
        PlayerQuestData q = data.getPlayerQuestData();
        if (q.isQuestAccepted(questKey) && q.getObjectiveProgress(questKey, index) < quest.getObjectiveRequired(q, questKey, index))
            spawn(player, questKey, sagaOf(questKey), index, waves.getEntityId(), waves.getPerWave());
    }

    /** Restarts an accepted quest (its enemies come again); null when done, else why not. */
    public static Component resummonQuest(ServerPlayer player, String questKey) {
        StatsData data = data(player);
        if (data == null || !data.getPlayerQuestData().isQuestAccepted(questKey)) {
            return Component.m_237115_("message.dragonminez.quest.not_started");
        }
        long now = player.m_9236_() == null ? 0L : player.m_9236_().m_46467_();
        data.getPlayerQuestData().acceptQuest(questKey, now);
        syncQuestState(player);
        spawnEnemies(player, questKey, QuestRegistry.getQuest(questKey));
        return null;
    }

    public static void abandonQuest(ServerPlayer player, String questKey) {
        StatsData data = data(player);
        if (data == null) return;
        data.getPlayerQuestData().resetQuest(questKey);
        syncQuestState(player);
    }

    /** Adds progress to an objective; completes the quest when every objective is met and no turn-in is needed. */
    public static void progressObjective(ServerPlayer player, String questKey, int index, int amount) {
        StatsData data = data(player);
        Quest quest = QuestRegistry.getQuest(questKey);
        if (data == null || quest == null || !data.getPlayerQuestData().isQuestAccepted(questKey)) return;
        PlayerQuestData q = data.getPlayerQuestData();
        int now = Math.min(quest.getObjectiveRequired(q, questKey, index), q.getObjectiveProgress(questKey, index) + amount);
        if (MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestObjectiveProgressEvent(player, questKey, quest, sagaOf(questKey), index, now))) return;
        q.setObjectiveProgress(questKey, index, now);
        // Party members nearby who run the same quest share the progress.
        for (ServerPlayer member : PartyManager.getAllPartyMembers(player)) {
            if (member == player || member.m_9236_() != player.m_9236_()
                    || member.m_20280_(player) > QuestParty.SHARE_RANGE * QuestParty.SHARE_RANGE) continue;
            StatsData md = data(member);
            if (md == null || !md.getPlayerQuestData().isQuestAccepted(questKey)) continue;
            PlayerQuestData mq = md.getPlayerQuestData();
            mq.setObjectiveProgress(questKey, index, Math.max(now, mq.getObjectiveProgress(questKey, index)));
            syncQuestState(member);
        }
        if (!requiresTurnInAction(quest) && objectivesMet(q, questKey, quest)) completeQuest(player, questKey);
        syncQuestState(player);
    }

    private static boolean objectivesMet(PlayerQuestData q, String key, Quest quest) {
        for (int i = 0; i < quest.getObjectives().size(); i++) {
            if (q.getObjectiveProgress(key, i) < quest.getObjectiveRequired(q, key, i)) return false;
        }
        return true;
    }

    /** Marks the quest done for the player's party and posts QuestCompletedEvent. */
    public static void completeQuest(ServerPlayer player, String questKey) {
        Quest quest = QuestRegistry.getQuest(questKey);
        List<ServerPlayer> members = new ArrayList<>(PartyManager.getAllPartyMembers(player));
        if (MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(player, questKey, quest, sagaOf(questKey), members))) return;
        for (ServerPlayer member : members) {
            StatsData md = data(member);
            if (md == null || !md.getPlayerQuestData().isQuestAccepted(questKey)) continue;
            md.getPlayerQuestData().completeQuest(questKey);
            if (quest != null && quest.getClaimMode() == Quest.ClaimMode.AUTO) claimRewards(member, questKey);
            syncQuestState(member);
        }
    }

    /**
     * Turns the quest in at an NPC (posts QuestTurnInEvent); completes it when its objectives before the
     * turn-in are met. A side quest's turn-in is told with its id as the one argument.
     */
    public static boolean turnIn(ServerPlayer player, String questKey, net.minecraft.world.entity.Entity npc) {
        StatsData data = data(player);
        Quest quest = QuestRegistry.getQuest(questKey);
        if (data == null || quest == null || !data.getPlayerQuestData().isQuestAccepted(questKey)) return false;
        if (!isTurnInReady(data.getPlayerQuestData(), questKey, quest)) return false;
        if (MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestTurnInEvent(player, questKey, quest, sagaOf(questKey), npc))) return false;
        completeQuest(player, questKey);
        claimRewards(player, questKey);
        if (sagaOf(questKey) == null) player.m_213846_(Component.m_237110_("command.dragonminez.story.sidequest.turned_in", questKey));
        return true;
    }

    /** Gives every unclaimed reward of a completed quest, scaled by the difficulty it was taken at. */
    public static void claimRewards(ServerPlayer player, String questKey) {
        StatsData data = data(player);
        Quest quest = QuestRegistry.getQuest(questKey);
        if (data == null || quest == null || !data.getPlayerQuestData().isQuestCompleted(questKey)) return;
        PlayerQuestData q = data.getPlayerQuestData();
        Difficulty d = q.getQuestDifficulty(questKey);
        for (int i = 0; i < quest.getRewards().size(); i++) {
            QuestReward r = quest.getRewards().get(i);
            if (q.isRewardClaimed(questKey, i) || !r.isUnlockedFor(d)) continue;
            r.giveReward(player, q.rewardMultiplierFor(r, d));
            q.claimReward(questKey, i);
        }
        syncQuestState(player);
    }

    /** The last objective is talking to an NPC, or rewards are claimed at an NPC. */
    public static boolean requiresTurnInAction(Quest quest) {
        if (quest == null) return false;
        List<QuestObjective> o = quest.getObjectives();
        return quest.getClaimMode() == Quest.ClaimMode.NPC_ONLY || !o.isEmpty() && o.get(o.size() - 1) instanceof TalkToObjective;
    }

    /** Every objective before the turn-in is met. */
    public static boolean isTurnInReady(PlayerQuestData data, String questKey, Quest quest) {
        if (data == null || quest == null) return false;
        int last = quest.getObjectives().size() - (quest.getObjectives().isEmpty() || !(quest.getObjectives().get(quest.getObjectives().size() - 1) instanceof TalkToObjective) ? 0 : 1);
        for (int i = 0; i < last; i++) {
            if (data.getObjectiveProgress(questKey, i) < quest.getObjectiveRequired(data, questKey, i)) return false;
        }
        return true;
    }

    /** Quests whose giver or turn-in is the NPC, by the player's state in them. */
    public static NPCQuestOptions collectNpcQuestOptions(String npcId, StatsData data) {
        List<String> available = new ArrayList<>(), inProgress = new ArrayList<>(), ready = new ArrayList<>(), completed = new ArrayList<>();
        if (npcId != null && data != null) {
            PlayerQuestData q = data.getPlayerQuestData();
            QuestRegistry.getAllQuests().forEach((key, quest) -> {
                if (!npcId.equals(quest.getQuestGiver()) && !npcId.equals(quest.getTurnIn())) return;
                if (q.isQuestCompleted(key)) completed.add(key);
                else if (q.isQuestAccepted(key)) (isTurnInReady(q, key, quest) ? ready : inProgress).add(key);
                else if (QuestAvailabilityChecker.isAvailable(quest, data)) available.add(key);
            });
        }
        return new NPCQuestOptions(available, inProgress, ready, completed);
    }

    public static void syncQuestState(ServerPlayer player) {
        if (player != null) NetworkHandler.sendToPlayer(new ProgressionSyncS2C(player), player);
    }
}
