package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server start with the Super scene tables: it runs through, and what it starts works. */
class SuperStartTest {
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

    @Test
    void startRunsThroughAndItsStepsWork() {
        String start = host.output();
        assertFalse(start.contains("Failed starting the server"), "the start broke off:\n" + start);
        // The started steps after the self test: the player is classified, the controller decides.
        String later = host.run("tick 120") + host.run("/dmzsparking story status");
        assertTrue(later.contains("[Classification] Dev: generation 1 is"), "Dev was not classified:\n" + later);
        assertFalse(later.contains("not classified yet"), "the controller still waits for a class:\n" + later);
        // The Resurrection F fight's place waits with the figure its scene leaves standing.
        UUID u = new UUID(0L, 7L);
        String foe = SuperTakes.waitingFoe(SuperScenes.SCENES.get("dmzsparking_s2_rof:4"));
        assertNotNull(Encounters.siteOf("dmzsparking_s2_rof:4"), "Resurrection F 4 got no place");
        assertEquals(SuperTakes.key(u, foe), Encounters.siteOf("dmzsparking_s2_rof:4").figure(u));
        // A quest outside the sagas has neither a scene nor a place.
        assertEquals(null, SuperScenes.scene("no_saga:1"));
        assertEquals(null, Encounters.siteOf("no_saga:1"));
    }

    /** The start's self test finds every scene of the Super arcs with its lines. */
    @Test
    void selfTestFindsTheBeerusScenes() throws Exception {
        String report = Files.readString(dir.resolve("logs/dmzsparking-selftest.txt"));
        assertFalse(report.contains("[SelfTest] super scenes"), report);
        assertFalse(report.contains("dmzsparking_s1_beerus:1 has no scene") || report.contains("dmzsparking_s1_beerus:11 has no scene")
                || report.contains("super: the conflict at dmzsparking_s1_beerus"), report);
    }
}
