/*
 * Boots one ExampleHost in a temporary directory and drives it with text commands, reading client
 * screens and server player data directly to check the story difficulty. One test checks that the
 * numbers the client received at login match DragonMineZ' multipliers for each difficulty. The
 * other sends the open-difficulty packet, picks HARD on the screen, and checks that the pick
 * reaches the player's quest data and that the screen then closes. The host is static and shared,
 * so what one test changes stays for the other.
 */
package com.nornelio.dmzsparking.client.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.menu.DifficultyNumbers;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The story difficulty: numbers sent at login, the choice screen the server opens. */
class DifficultyJobsTest {
    /**
     * Filled by JUnit before boot runs, so the host can start in it.
     */
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        // Null when start threw, so stopping is skipped.
        if (host != null) host.stop();
    }

    /** Login (DifficultyNumbers.onLogin, id 100) -> the client's numbers per DragonMineZ difficulty. */
    @Test
    void difficultyNumbers() {
        // One tick delivers the packet sent at login, before any number is read.
        host.run("tick 1"); // the login's packet arrives
        // The difficulty name is the failure message, so a missing entry names itself.
        for (Difficulty d : Difficulty.values()) assertNotNull(DifficultyNumbers.of(d), d.name());
        assertEquals(Difficulty.HARD.hpMultiplier(), DifficultyNumbers.of(Difficulty.HARD).health());
        assertEquals(Difficulty.EASY.tpMultiplier(), DifficultyNumbers.of(Difficulty.EASY).tp());
    }

    /** OpenDifficultyS2CPacket -> GuideBeamView.openDifficulty -> DifficultyScreen -> SetStoryDifficultyC2S. */
    @Test
    void difficultyChoice() {
        // Only output written after this point is checked, not earlier tests' text.
        int from = host.output().length();
        SparkingNetwork.sendOpenDifficulty(host.player());
        host.run("tick 1");
        // Joins what the tick printed with a dump of the open screen for the asserts below.
        String shown = host.output().substring(from) + host.run("screen");
        assertInstanceOf(DifficultyScreen.class, host.minecraft().screen, shown);
        assertTrue(shown.contains("Button \"gui.dragonminez.quests.difficulty.hard\""), shown);
        // Mistake: Confirm before a pick - nothing is sent.
        String early = host.run("click Confirm") + host.run("tick 1");
        // Confirm with nothing picked must send nothing.
        assertTrue(!early.contains("sent to DragonMineZ"), early);
        host.run("click difficulty.hard");
        host.run("tick 1");
        String sent = host.run("click Confirm: ") + host.run("tick 2");
        assertTrue(sent.contains("[Difficulty] HARD sent to DragonMineZ"), sent);
        // Reads the server's copy of the player's data, which the Confirm changed.
        var quests = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null).getPlayerQuestData();
        assertEquals(Difficulty.HARD, quests.getDifficulty());
        // The synced quest data shows the pick: the screen closes.
        host.run("tick 2");
        // The screen closes itself once synced quest data shows a chosen difficulty.
        assertEquals(null, host.minecraft().screen);
    }
}
