package com.nornelio.dmzsparking.cup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 19, cups: the offer window, its actions and the venue report. */
class CupJobsTest {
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

    /** Cup definition files: written before the start into DragonMineZ' tournament folder, the mixed cups
     *  with the computer fighters of DragonMineZ' budokai definition. */
    @Test
    void cupDefinitionsAreWritten() throws Exception {
        java.nio.file.Path folder = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("dragonminez/tournaments");
        for (int n = 1; n <= 10; n++)
            assertTrue(java.nio.file.Files.exists(folder.resolve("dmzsparking_cup_" + n + ".json")), "no cup file " + n + " in " + folder);
        String mixed = java.nio.file.Files.readString(folder.resolve("dmzsparking_cupnpc_1.json"));
        assertTrue(mixed.contains("\"dragonminez:saga_jackie_chun\""), mixed);
    }

    @Test
    void offerWindowAndVenues() {
        String opened = host.run("/dmzsparking tournament") + host.run("tick 1");
        assertTrue(opened.contains("Screen open: com.nornelio.dmzsparking.client.CupScreen \"Cup\""), opened);
        String rules = host.run("screen");
        assertTrue(rules.contains("RULES") && rules.contains("Button \"Knockout\""), rules);
        // No venue here (no Budokai lawn or cup ring in this world): the offer carries the refusal.
        assertTrue(rules.contains("Not here"), rules);
        host.run("click Next");
        String field = host.run("tick 1") + host.run("screen");
        assertTrue(field.contains("WHO CAN ENTER") && field.contains("Dev"), field);
        String venues = host.run("/dmzsparking tournament venues");
        assertTrue(venues.contains("Incorrect argument"), "a player got the venue report: " + venues);
        host.run("op");
        assertTrue(host.run("/dmzsparking tournament venues").contains("[to Dev] Not here"));
    }
}
