package com.nornelio.dmzsparking.galaxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Character classification: once the start has listed the player files, a login and
 *  the player's ticks decide. */
class ClassificationJobsTest {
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
    void activationListDecidesTheCharacter() {
        var dev = host.player();
        // The start listed the player files; Dev's login with a finished character is decided.
        assertTrue(host.output().contains("[Classification] Activation list for this start:"), host.output());
        host.run("tick 40");
        assertTrue(host.output().contains("[Classification] Dev: generation 1 is BESTAND (CHARACTER_AT_LOGIN)."), host.output());
        assertEquals(Classification.Verdict.BESTAND, Classification.peek(dev).verdict());

        // Rule: no character at login, one created later in this login - that is a NEW character.
        System.setProperty(ExampleHost.NEW_CHARACTER, "");
        host.run("join Neo");
        var neo = host.player("Neo");
        host.run("tick 30");
        assertEquals(Classification.Verdict.NO_CHARACTER, Classification.peek(neo).verdict());
        String fresh = host.run("tick 40");
        assertTrue(fresh.contains("[host] Neo made a character in DragonMineZ's creation screen: saiyan."), fresh);
        assertTrue(fresh.contains("[Classification] Neo: generation 1 is NEW (CREATED_WHILE_WATCHED)"), fresh);
        assertEquals(Classification.Verdict.NEW, Classification.peek(neo).verdict(), fresh);
    }
}
