package com.nornelio.dmzsparking.menu;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * "You have rewards waiting" derived from quest state: completed saga
 * episodes with an unlocked, unclaimed reward, counted the way the claim-all
 * row selects them.
 */
public final class OwedRewards {

    private OwedRewards() {}

    public static int count(PlayerQuestData pqd, Function<String, Quest> quests) {
        // No quest data means nothing is owed.
        if (pqd == null) return 0;
        List<StoryClaimAll.Episode> episodes = new ArrayList<>();
        for (String key : pqd.getCompletedQuestIds()) {
            Quest quest = quests.apply(key);
            // Unknown keys and non-saga quests are skipped.
            if (quest == null || !quest.isSagaQuest()) continue;
            boolean open = false;
            // Each reward is checked at the quest's own difficulty. The loop stops at the first
            // unlocked, unclaimed one.
            for (int i = 0; i < quest.getRewards().size() && !open; i++) {
                open = quest.getRewards().get(i).isUnlockedFor(pqd.getQuestDifficulty(key))
                        && !pqd.isRewardClaimed(key, i);
            }
            episodes.add(new StoryClaimAll.Episode(key, true,
                    quest.getClaimMode() == Quest.ClaimMode.NPC_ONLY, open));
        }
        // Counting through StoryClaimAll.keys keeps this number equal to what claim-all selects.
        return StoryClaimAll.keys(episodes).size();
    }
}
