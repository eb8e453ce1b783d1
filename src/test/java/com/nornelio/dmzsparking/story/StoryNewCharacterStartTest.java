package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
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

    /** Issue 46, the 21st tournament: past the operator's test start Dev goes onto the Budokai's ring, where DragonMineZ'
     *  plan laid the arena (its box read as his eyes would find it); the arrival's welcome comes, Giran waits at the ring,
     *  and START in NOW opens the announcer's ring window for the bout against him. */
    @Test
    @Order(2)
    void theBudokaiRingOpensTheWindowOfGiransBout() throws InterruptedException {
        host.run("op");
        assertTrue(host.run("/dmzsparking storytest budokai21 Dev confirm").contains("classic_saga:9 is next."));
        host.run("tick 300");
        var level = host.server().m_129783_();
        var key = com.dragonminez.server.world.structure.helper.DMZStructures.BUDOKAI_TENKAICHI;
        var at = com.dragonminez.server.world.structure.helper.StructureLocator.locateStructure(level, key, null);
        var box = level.m_6325_(at.m_123341_() >> 4, at.m_123343_() >> 4).getStartForStructure(
                level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_).m_6246_(key)).m_73601_();
        String arrived = host.run("/tp " + ((box.m_162395_() + box.m_162399_()) / 2 + 0.5) + " " + (box.m_162396_() + 1) + " "
                + ((box.m_162398_() + box.m_162401_()) / 2 + 0.5)) + host.run("tick 1000");
        assertTrue(arrived.contains("[to Dev] The Budokai: a stadium on the sea, flags snapping, a crowd from every corner of the world."), arrived);
        assertTrue(arrived.contains("Tor-3 dragonminez:saga_giran waits at the ring for classic_saga:9") && arrived.contains("[Story] Dev: Open - start it when you are ready."), arrived);
        nowOffers("Start");
        String window = host.run("click Start") + host.run("tick 40") + host.run("screen");
        assertTrue(window.contains("[Story] ring window classic_saga:9 for Dev: entity.dragonminez.saga_giran")
                && window.contains("21st World Martial Arts Tournament - next bout: you against entity.dragonminez.saga_giran!"), window);
        host.run("esc");
        host.run("/tp 0.5 65 0.5");
    }

    /** The NOW page's Summon again (ManualStart.summonAgain): past the test start, the Red Ribbon patrol (classic_saga:13)
     *  is Dev's to start; Start tells its scene, then brings DragonMineZ' Colonel Silver, and once the operator's /kill has taken him, the page
     *  offers Summon again, whose press brings him anew; he falls to Dev's blows. */
    @Test
    @Order(3)
    void summonAgainOnceTheEnemyIsGone() throws InterruptedException {
        host.run("op");
        assertTrue(host.run("/dmzsparking storytest red_ribbon Dev confirm").contains("classic_saga:13 is next."));
        host.run("tick 400");
        nowOffers("Start");
        // The first press tells the patrol's scene; once it has ended, Start begins the fight.
        String told = host.run("click Start") + host.run("tick 300");
        assertTrue(told.contains("before its scene was told - the scene plays first") && told.contains("[to Dev] Colonel Silver: "), told);
        host.run("esc");
        Thread.sleep(300); // DragonMineZ keeps its menu shut for 250 ms after one closes
        nowOffers("Start");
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
        // Dev goes up to him (the operator's /tp) and fights: his blows (attack lines) bring the colonel down, DragonMineZ
        // counts the kill and the story goes on.
        Entity colonel = null;
        for (Entity e : host.player().m_284548_().m_8583_()) if (EntityType.m_20613_(e.m_6095_()).toString().equals("dragonminez:saga_colonel_silver")) colonel = e;
        host.run("/tp " + (colonel.m_20185_() + 2) + " " + colonel.m_20186_() + " " + colonel.m_20189_());
        int from = host.output().length();
        for (int i = 0; i < 100 && colonel.m_6084_(); i++) {
            host.run("attack colonel_silver");
            host.run("tick 10");
        }
        String fight = host.output().substring(from) + host.run("tick 200");
        assertTrue(fight.contains("[Story] quest enemy entity.dragonminez.saga_colonel_silver (classic_saga:13, owner ")
                && fight.contains(" - player_attack by entity.minecraft.player."), fight);
        assertTrue(fight.contains("[to Dev] Red Ribbon Soldier: The colonel is down!"), fight);
    }

    /** Opens NOW with the hub key and waits until the page offers the button. The page draws the last snapshot it has and
     *  asks for a fresh one only 2 seconds (real time) after its last request, the server's answer coming a tick later; one
     *  opened sooner shows the state of that request (e.g. the scene still going on) until then, as in the game. */
    private static void nowOffers(String button) throws InterruptedException {
        host.run("key key.dmzsparking.hub");
        String page = host.run("tick 1") + host.run("screen");
        for (int i = 0; i < 200 && !page.contains("[host] Button \"" + button); i++) {
            Thread.sleep(100);
            page = host.run("tick 1") + host.run("screen");
        }
        assertTrue(page.contains("[host] Button \"" + button), page);
    }
}
