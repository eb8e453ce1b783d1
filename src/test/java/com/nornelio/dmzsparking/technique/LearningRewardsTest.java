/*
 * Posts quest completions as DragonMineZ would, with hand-built quests, and reads the player's
 * unlocked techniques from the stats capability to check what was taught. A teacher quest teaches
 * only when its talk objective names the right master, automatic saga rewards give nothing, a
 * technique without a way is refused, and Bardock's lesson is given once and still known after the
 * host restarts on the same folder.
 */
package com.nornelio.dmzsparking.technique;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.Map;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A master's teacher quest completed gives its technique; the rewards switch; a given technique outlasts a restart. */
class LearningRewardsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /**
     * Reads the live map of unlocked techniques, keyed by technique id.
     */
    private static Map<String, ?> learned() {
        return StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null)
                .getBaseTechniques().getUnlockedTechniques();
    }

    /**
     * Builds a quest with one talk objective naming npc, posts its completion with no saga and no
     * participant list, and returns only the output it caused.
     */
    private static String complete(String key, String title, String npc) {
        Quest quest = new Quest(key, title);
        quest.getObjectives().add(new TalkToObjective(npc));
        int from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(host.player(), key, quest, null, null));
        return host.output().substring(from);
    }

    @Test
    void teacherQuestCompletedGivesTheTechnique() {
        // Same quest with Whis as the master: nothing may be taught.
        complete("learn_negative_karma_ball", "quest.dmzsparking.side.learn_negative_karma_ball.name", "whis");
        assertTrue(!learned().containsKey("negative_karma_ball"), "the quest with the wrong master taught");
        String told = complete("learn_negative_karma_ball", "quest.dmzsparking.side.learn_negative_karma_ball.name", "kingkai");
        assertTrue(learned().containsKey("negative_karma_ball"), "King Kai's quest did not teach: " + told);
        assertTrue(TechniqueRewards.given(host.player(), "negative_karma_ball"), "the gift was not recorded");
        assertTrue(LearningWays.stepOf(host.player(), LearningWays.WAYS.get(5)) == LearningWays.Step.LEARNED);
    }

    @Test
    void automaticQuestRewardsAreSwitchedOffButBardocksLessonGives() throws Exception {
        // A saga quest that would reward the Eraser Cannon: the automatic rewards are off.
        complete("movies:103", "quest.dmzsparking.movies.103.name", "goku");
        assertTrue(!learned().containsKey("eraser_cannon"), "the switched-off automatic reward gave a technique");
        // Kamehameha has no learning way here, so giveWay refuses it.
        assertTrue(!TechniqueRewards.giveWay(host.player(), "kamehameha", "no way's technique"));
        assertTrue(TechniqueRewards.giveLesson(host.player(), "test lesson"), "Bardock's lesson gave nothing");
        assertTrue(learned().containsKey(TechniqueRewards.BARDOCK_TECHNIQUE) && TechniqueRewards.lessonGiven(host.player()));
        assertTrue(!TechniqueRewards.giveLesson(host.player(), "again"), "the lesson was given twice");
        // The world stopped and started again: the technique is still known, as its record says.
        host.stop();
        host = ExampleHost.start(dir);
        assertTrue(learned().containsKey(TechniqueRewards.BARDOCK_TECHNIQUE), "the learned technique was lost with the restart");
        assertTrue(!TechniqueRewards.giveLesson(host.player(), "after the restart"), "the lesson was given again");
    }
}
