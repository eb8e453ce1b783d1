// Stand-in for DragonMineZ's com.dragonminez.common.quest.PlayerQuestData (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Quest progress of one player: status per quest key ("saga:id" or a side quest id), objective
 * progress, claimed rewards, chosen difficulty, tracked quest and the party view.
 */
public class PlayerQuestData {
    public enum QuestStatus { NOT_STARTED, ACCEPTED, SUCCESS, FAILED }

    /** A pending invitation into a party. */
    public static class PartyInviteData {
        private final UUID partyId;
        private final UUID inviterId;
        private final String inviterName;
        private final Difficulty partyDifficulty;
        private final long expiresAtMillis;

        public PartyInviteData(UUID partyId, UUID inviterId, String inviterName, Difficulty partyDifficulty, long expiresAtMillis) {
            this.partyId = partyId;
            this.inviterId = inviterId;
            this.inviterName = inviterName;
            this.partyDifficulty = partyDifficulty;
            this.expiresAtMillis = expiresAtMillis;
        }

        public UUID getPartyId() { return partyId; }
        public UUID getInviterId() { return inviterId; }
        public UUID getInviterUUID() { return inviterId; }
        /** The one who invited leads the party. */
        public UUID getPartyLeaderId() { return inviterId; }
        public long getExpiresAtMs() { return expiresAtMillis; }
        public String getInviterName() { return inviterName; }
        public Difficulty getPartyDifficulty() { return partyDifficulty; }
        public long getExpiresAtMillis() { return expiresAtMillis; }
        public boolean isExpired() { return System.currentTimeMillis() > expiresAtMillis; }
    }

    private final Map<String, QuestStatus> statuses = new LinkedHashMap<>();
    private final Map<String, int[]> objectiveProgress = new HashMap<>();
    private final Map<String, Set<Integer>> claimedRewards = new HashMap<>();
    private final Map<String, Long> acceptedGameTime = new HashMap<>();
    private final Map<String, Difficulty> questDifficulty = new HashMap<>();
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean difficultyChosen;
    private String trackedQuestId;
    private int storyResetCount;

    private UUID activePartyId;
    private UUID partyLeaderId;
    private final List<UUID> partyMemberIds = new ArrayList<>();
    private final List<PartyInviteData> pendingPartyInvites = new ArrayList<>();

    public PlayerQuestData() {
    }

    public static String sagaQuestKey(String sagaId, int questId) { return sagaId + ":" + questId; }
    public static String sagaQuestKey(String sagaId, String questId) { return sagaId + ":" + questId; }

    // ---- status ----
    public QuestStatus getQuestStatus(String key) { return statuses.getOrDefault(key, QuestStatus.NOT_STARTED); }
    public void setQuestStatus(String key, QuestStatus status) {
        if (status == null || status == QuestStatus.NOT_STARTED) statuses.remove(key); else statuses.put(key, status);
    }
    public boolean isQuestCompleted(String key) { return getQuestStatus(key) == QuestStatus.SUCCESS; }
    public boolean isQuestAccepted(String key) { return getQuestStatus(key) == QuestStatus.ACCEPTED; }

    /** Marks a quest accepted at the given game time, with the current difficulty. */
    public void acceptQuest(String key, long gameTime) {
        statuses.put(key, QuestStatus.ACCEPTED);
        acceptedGameTime.put(key, gameTime);
        questDifficulty.put(key, difficulty);
        objectiveProgress.remove(key);
    }

    public void completeQuest(String key) {
        statuses.put(key, QuestStatus.SUCCESS);
        questDifficulty.putIfAbsent(key, difficulty);
    }

    public void failQuest(String key) { statuses.put(key, QuestStatus.FAILED); }

    /** Completes the quest and marks every one of its rewards as claimed. */
    public void completeWithoutRewards(String key, int rewardCount) {
        completeQuest(key);
        Set<Integer> claimed = claimedRewards.computeIfAbsent(key, k -> new TreeSet<>());
        for (int i = 0; i < rewardCount; i++) claimed.add(i);
    }

    public void resetQuest(String key) {
        statuses.remove(key);
        objectiveProgress.remove(key);
        claimedRewards.remove(key);
        acceptedGameTime.remove(key);
        questDifficulty.remove(key);
        if (key != null && key.equals(trackedQuestId)) trackedQuestId = null;
    }

    public void resetSaga(String sagaId) {
        for (String key : new ArrayList<>(getKnownQuestIds())) {
            if (key.startsWith(sagaId + ":")) resetQuest(key);
        }
    }

    public List<String> getKnownQuestIds() { return new ArrayList<>(statuses.keySet()); }

    private List<String> withStatus(QuestStatus s) {
        List<String> out = new ArrayList<>();
        statuses.forEach((k, v) -> { if (v == s) out.add(k); });
        return out;
    }

    public List<String> getCompletedQuestIds() { return withStatus(QuestStatus.SUCCESS); }
    public List<String> getAcceptedQuestIds() { return withStatus(QuestStatus.ACCEPTED); }
    public long getQuestAcceptedGameTime(String key) { return acceptedGameTime.getOrDefault(key, 0L); }

    // ---- objectives ----
    public int getObjectiveProgress(String key, int index) {
        int[] p = objectiveProgress.get(key);
        return p == null || index < 0 || index >= p.length ? 0 : p[index];
    }

    public void setObjectiveProgress(String key, int index, int value) {
        if (index < 0) return;
        int[] p = objectiveProgress.getOrDefault(key, new int[0]);
        if (index >= p.length) p = Arrays.copyOf(p, index + 1);
        p[index] = value;
        objectiveProgress.put(key, p);
    }

    public void addObjectiveProgress(String key, int index, int amount) {
        setObjectiveProgress(key, index, getObjectiveProgress(key, index) + amount);
    }

    // ---- rewards ----
    public boolean isRewardClaimed(String key, int index) {
        Set<Integer> c = claimedRewards.get(key);
        return c != null && c.contains(index);
    }

    public void claimReward(String key, int index) { claimedRewards.computeIfAbsent(key, k -> new TreeSet<>()).add(index); }

    public Difficulty getQuestDifficulty(String key) { return questDifficulty.getOrDefault(key, difficulty); }

    public double rewardMultiplierFor(QuestReward reward, Difficulty difficulty) {
        Difficulty d = difficulty == null ? this.difficulty : difficulty;
        double base = reward != null && reward.getType() == QuestReward.RewardType.TPS ? d.tpMultiplier() : d.questRewardMultiplier();
        return base * tpRewardMultiplier();
    }

    /** Each story reset lowers TP rewards by the configured share. */
    public double tpRewardMultiplier() {
        double perReset = com.dragonminez.common.config.ConfigManager.getServerConfig().getGameplay().getStoryResetTPMultiplier();
        return Math.pow(perReset, storyResetCount);
    }

    public int getStoryResetCount() { return storyResetCount; }
    public void markStoryReset() { storyResetCount++; }

    // ---- difficulty and tracking ----
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty d) { difficulty = d == null ? Difficulty.NORMAL : d; difficultyChosen = true; }
    public boolean isDifficultyChosen() { return difficultyChosen; }
    public void setDifficultyChosen(boolean v) { difficultyChosen = v; }
    public String getTrackedQuestId() { return trackedQuestId; }
    public void setTrackedQuestId(String id) { trackedQuestId = id; }

    // ---- party view (kept in step by PartyManager) ----
    public UUID getActivePartyId() { return activePartyId; }
    public boolean isInParty() { return activePartyId != null; }
    public UUID getPartyLeaderId() { return partyLeaderId; }
    public boolean isPartyLeader(UUID player) { return player != null && player.equals(partyLeaderId); }
    public boolean isPartyOwner(UUID player) { return isPartyLeader(player); }
    public List<UUID> getPartyMemberIds() { return partyMemberIds; }

    public void setParty(UUID partyId, UUID leader, List<UUID> members) {
        activePartyId = partyId;
        partyLeaderId = leader;
        partyMemberIds.clear();
        if (members != null) partyMemberIds.addAll(members);
    }

    public void clearParty() { setParty(null, null, null); }

    public List<PartyInviteData> getPendingPartyInvites() {
        pendingPartyInvites.removeIf(PartyInviteData::isExpired);
        return pendingPartyInvites;
    }

    public PartyInviteData getPendingPartyInviteData() {
        return pendingPartyInvites.isEmpty() ? null : pendingPartyInvites.get(pendingPartyInvites.size() - 1);
    }

    public boolean hasPendingPartyInvite() { return !getPendingPartyInvites().isEmpty(); }

    public void addPartyInvite(PartyInviteData invite) {
        pendingPartyInvites.removeIf(i -> i.getPartyId().equals(invite.getPartyId()));
        pendingPartyInvites.add(invite);
    }

    public void removePartyInvite(UUID partyId) { pendingPartyInvites.removeIf(i -> i.getPartyId().equals(partyId)); }

    // ---- saving ----
    /** One entry per quest under questState.quests (keyed by questId), the tracked quest as questState.trackedQuestId. */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        CompoundTag questState = new CompoundTag();
        Set<String> keys = new LinkedHashSet<>(statuses.keySet());
        keys.addAll(objectiveProgress.keySet());
        keys.addAll(claimedRewards.keySet());
        keys.addAll(acceptedGameTime.keySet());
        keys.addAll(questDifficulty.keySet());
        net.minecraft.nbt.ListTag quests = new net.minecraft.nbt.ListTag();
        for (String k : keys) {
            CompoundTag q = new CompoundTag();
            q.m_128359_("questId", k);
            if (statuses.containsKey(k)) q.m_128359_("status", statuses.get(k).name());
            if (objectiveProgress.containsKey(k)) q.m_128385_("progress", objectiveProgress.get(k));
            if (claimedRewards.containsKey(k)) q.m_128385_("claimed", claimedRewards.get(k).stream().mapToInt(Integer::intValue).toArray());
            if (acceptedGameTime.containsKey(k)) q.m_128356_("accepted", acceptedGameTime.get(k));
            if (questDifficulty.containsKey(k)) q.m_128359_("difficulty", questDifficulty.get(k).name());
            quests.add(q);
        }
        questState.m_128365_("quests", quests);
        if (trackedQuestId != null) questState.m_128359_("trackedQuestId", trackedQuestId);
        tag.m_128365_("questState", questState);
        tag.m_128359_("difficulty", difficulty.name());
        tag.m_128379_("difficultyChosen", difficultyChosen);
        tag.m_128405_("storyResets", storyResetCount);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        statuses.clear(); objectiveProgress.clear(); claimedRewards.clear(); acceptedGameTime.clear(); questDifficulty.clear();
        trackedQuestId = null;
        if (tag == null) return;
        CompoundTag questState = tag.m_128469_("questState");
        net.minecraft.nbt.ListTag quests = questState.m_128437_("quests", 10);
        for (int i = 0; i < quests.size(); i++) {
            CompoundTag q = quests.m_128728_(i);
            String k = q.m_128461_("questId");
            if (k.isEmpty()) continue;
            if (q.m_128441_("status")) {
                try { statuses.put(k, QuestStatus.valueOf(q.m_128461_("status"))); } catch (IllegalArgumentException ignored) { }
            }
            if (q.m_128441_("progress")) objectiveProgress.put(k, q.m_128465_("progress"));
            if (q.m_128441_("claimed")) {
                Set<Integer> set = new TreeSet<>();
                for (int c : q.m_128465_("claimed")) set.add(c);
                claimedRewards.put(k, set);
            }
            if (q.m_128441_("accepted")) acceptedGameTime.put(k, q.m_128454_("accepted"));
            if (q.m_128441_("difficulty")) {
                try { questDifficulty.put(k, Difficulty.valueOf(q.m_128461_("difficulty"))); } catch (IllegalArgumentException ignored) { }
            }
        }
        if (questState.m_128441_("trackedQuestId")) trackedQuestId = questState.m_128461_("trackedQuestId");
        try { difficulty = Difficulty.valueOf(tag.m_128461_("difficulty")); } catch (IllegalArgumentException e) { difficulty = Difficulty.NORMAL; }
        difficultyChosen = tag.m_128471_("difficultyChosen");
        storyResetCount = tag.m_128451_("storyResets");
    }

    public void copyFrom(PlayerQuestData o) {
        deserializeNBT(o.serializeNBT());
        setParty(o.activePartyId, o.partyLeaderId, new ArrayList<>(o.partyMemberIds));
        pendingPartyInvites.clear();
        pendingPartyInvites.addAll(o.pendingPartyInvites);
    }

    /** Every key with its status, for logs. */
    public Set<String> describe() {
        Set<String> out = new LinkedHashSet<>();
        statuses.forEach((k, v) -> out.add(k + "=" + v));
        return out;
    }
}
