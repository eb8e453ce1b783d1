package com.nornelio.dmzsparking.vegeta;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Vegeta's dev runs (measuring run, site survey) in a test world (its name begins with "Test"). */
class VegetaTestWorldTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty("dmzsparking.world", "TestVegeta");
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
    void vegetaMeasuringRunAndSiteSurvey() {
        host.run("op");
        assertTrue(host.run("/dmzsparking test vegeta measure status").contains("[to Dev] No measuring run."));
        String load = host.run("/dmzsparking test vegeta measure load") + host.run("tick 100");
        assertTrue(load.contains("[to Dev] Measuring run 'load' started: 7 slices (load only).")
                && load.contains("measuring run 'load' complete after") && load.contains(" 7 passed, 0 failed"), load);
        assertTrue(host.run("/dmzsparking test vegeta measure stop").contains("[to Dev] No measuring run."));
        // The survey runs over the village's structure set; without the places' element table in this jar none lays out.
        String survey = host.run("/dmzsparking test sites survey village") + host.run("tick 40");
        assertTrue(survey.contains("[to Dev] Survey of 1 kind(s) started from 0 0")
                && survey.contains("[to Dev] village: none within 100 chunks") && survey.contains("[to Dev] Survey done."), survey);
        assertTrue(host.run("/dmzsparking test sites show village door").contains("[to Dev] Measure it first: '... sites survey village'."));
        assertTrue(host.run("/dmzsparking test sites stop").contains("[to Dev] No survey."));
        host.run("deop");
    }
}
