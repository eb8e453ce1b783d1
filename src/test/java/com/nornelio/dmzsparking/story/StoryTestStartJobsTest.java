package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator's test start and the Dragon Fist probe in a test world, over DragonMineZ' own sagas and our installed ones. */
class StoryTestStartJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty("dmzsparking.world", "TestStory");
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
    void testStartCompletesEverythingBeforeTheLastQuestOfTheTop() {
        host.run("op");
        String done = host.run("/dmzsparking storytest top_end Dev confirm");
        assertTrue(done.contains("[to Dev] Test start done for Dev: 303 quest(s) completed without rewards;"
                + " dmzsparking_s5_top:35 is next."), done);
        // A repeated start completes nothing twice.
        String again = host.run("/dmzsparking storytest top_end Dev confirm");
        assertTrue(again.contains("[to Dev] Test start done for Dev: 0 quest(s) completed"), again);
    }

    /** The Dragon Fist probe (DevMode, operator, test world): the figure's cast of technique 23 releases its fist and the rush is logged. */
    @Test
    void dragonFistProbeRushes() {
        host.run("op");
        String out = host.run("/dmzsparking test dragonfist 8 flat") + host.run("tick 60");
        assertTrue(out.contains("cast started") && out.contains("technique 23 fired: entity.dragonminez.sp_dragon_fist"), out);
        assertTrue(out.contains(" step 0.00 0.00 2.50 -> figure") && !out.contains("did NOT fire"), out);
    }
}
