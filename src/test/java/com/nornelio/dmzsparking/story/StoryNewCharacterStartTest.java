package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The start of a new world's player (the host's option): Dev makes his character while the world watches,
 *  the story takes him over and asks his start on a card he answers with clicks, then the difficulty; the first scene follows. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryNewCharacterStartTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty(ExampleHost.NEW_CHARACTER, "");
        // A test world: its operator's test start takes Dev on to a later fight.
        System.setProperty("dmzsparking.world", "TestStart");
        try {
            host = ExampleHost.start(dir);
        } finally {
            System.clearProperty("dmzsparking.world");
        }
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    @Test
    @Order(1)
    void aNewCharacterIsTakenOverAndAnswersHisStart() {
        assertTrue(host.output().contains("[host] Dev has no character yet"), host.output());
        String made = host.run("tick 120");
        assertTrue(made.contains("[host] Dev made a character in DragonMineZ's creation screen: saiyan."), made);
        assertTrue(made.contains("[Classification] Dev: generation 1 is NEW (CREATED_WHILE_WATCHED)"), made);
        assertTrue(made.contains("[Prologue] Dev (saiyan) is new - asked his start"), made);
        assertTrue(made.contains("Screen open: com.nornelio.dmzsparking.client.StartChoiceScreen"), made);
        String status = host.run("/dmzsparking story status");
        assertTrue(status.contains("[to Dev] Dev: The prologue comes first."), status);
        // The start's cards are drawn text: a click on one picks it, Confirm sends it.
        String chosen = host.run("click Regular") + host.run("click Confirm") + host.run("tick 120");
        assertTrue(chosen.contains("[Prologue] Dev (saiyan) chose the regular start"), chosen);
        assertFalse(host.run("/dmzsparking story status").contains("Not taken over"), "the story did not take Dev over");
        assertTrue(chosen.contains("[Story] Dev: Choose the story difficulty in the quest tree."), chosen);
        // The NOW page's difficulty card opens the choice; once DragonMineZ has it, the first classic scene is told.
        host.run("key key.dmzsparking.hub");
        host.run("tick 1");
        host.run("click Choose");
        host.run("tick 1");
        host.run("click difficulty.normal");
        host.run("tick 1");
        String told = host.run("click Confirm: ") + host.run("tick 400");
        assertTrue(told.contains("DragonMineZ set the story difficulty to NORMAL"), told);
        assertTrue(told.contains("[to Dev] A small boy with a tail drags a huge fish"), told);
    }

    /** Issue 41: the first quest is played to its end in the world: Start brings DragonMineZ' giant fish, Dev's blow kills it,
     *  the kill completes classic_saga:1 and the controller goes on to the next. */
    @Test
    @Order(2)
    void theGiantFishQuestIsPlayedToItsEnd() {
        String open = host.run("tick 300");
        assertTrue(host.output().contains("[Story] classic_saga:1 is open for Dev - the player starts it"), open);
        host.run("key key.dmzsparking.hub");
        host.run("tick 1");
        String started = host.run("click Start") + host.run("tick 100");
        assertTrue(started.contains("[Story] Dev pressed START for classic_saga:1 in the menu - DragonMineZ started it."), started);
        host.run("esc");
        host.run("op");
        String killed = host.run("/damage @e[type=dragonminez:giant_fish,limit=1] 1000 minecraft:player_attack by Dev") + host.run("tick 200");
        assertTrue(killed.contains("quest enemy entity.dragonminez.giant_fish (classic_saga:1"), killed);
        assertTrue(StatsProvider.get(StatsCapability.INSTANCE, host.player("Dev")).orElse(null).getPlayerQuestData()
                .isQuestCompleted("classic_saga:1"), "DragonMineZ did not complete the quest:\n" + killed);
        assertFalse(host.run("/dmzsparking story status").contains("classic_saga:1"), "the controller stays at the first quest");
    }

    /** The NOW page's Summon again (ManualStart.summonAgain): past the test start, the Red Ribbon patrol (classic_saga:13)
     *  is Dev's to start; Start tells its scene, then brings DragonMineZ' Colonel Silver, and once the operator's /kill has taken him, the page
     *  offers Summon again, whose press brings him anew. */
    @Test
    @Order(3)
    void summonAgainOnceTheEnemyIsGone() throws InterruptedException {
        host.run("op");
        assertTrue(host.run("/dmzsparking storytest red_ribbon Dev confirm").contains("classic_saga:13 is next."));
        host.run("tick 400");
        host.run("key key.dmzsparking.hub");
        host.run("tick 1");
        // The first press tells the patrol's scene; once it has ended, Start begins the fight.
        String told = host.run("click Start") + host.run("tick 300");
        assertTrue(told.contains("before its scene was told - the scene plays first") && told.contains("[to Dev] Colonel Silver: "), told);
        host.run("esc");
        Thread.sleep(300); // DragonMineZ keeps its menu shut for 250 ms after one closes
        host.run("key key.dmzsparking.hub");
        host.run("tick 1");
        String started = host.run("click Start") + host.run("tick 100");
        assertTrue(started.contains("[Story] Dev pressed START for classic_saga:13 in the menu - DragonMineZ started it."), started);
        String gone = host.run("/kill @e[type=dragonminez:saga_colonel_silver]") + host.run("tick 100");
        assertTrue(gone.contains("[Story] Dev: Its enemy is gone - summon it again when you are ready."), gone);
        // The page asks for a fresh snapshot every 2 seconds.
        Thread.sleep(2100);
        host.run("tick 2");
        String page = host.run("screen");
        assertTrue(page.contains("[host] Button \"Summon again\""), page);
        String again = host.run("click Summon again") + host.run("tick 100");
        assertTrue(again.contains("[Story] Dev pressed SUMMON AGAIN for classic_saga:13 in the menu - DragonMineZ summoned what was missing."), again);
        assertTrue(again.contains("[Story] Dev: Active objective: classic_saga:13"), again);
        assertTrue(host.run("/kill @e[type=dragonminez:saga_colonel_silver]").contains("Killed"), "no Colonel Silver came again");
    }
}
