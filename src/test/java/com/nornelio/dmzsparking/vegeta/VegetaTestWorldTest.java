/*
 * Boots a host in a world named TestVegeta and, as operator, drives the measuring run and the
 * village survey to completion through commands and ticks.
 */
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
        // The property is set only for the start call and cleared in finally, whether or not start
        // succeeds.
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
        // The 100 ticks let the load-only run over all 7 slices finish, so a stop afterwards finds
        // no run.
        String load = host.run("/dmzsparking test vegeta measure load") + host.run("tick 100");
        assertTrue(load.contains("[to Dev] Measuring run 'load' started: 7 slices (load only).")
                && load.contains("measuring run 'load' complete after") && load.contains(" 7 passed, 0 failed"), load);
        assertTrue(host.run("/dmzsparking test vegeta measure stop").contains("[to Dev] No measuring run."));
        // The survey finds the nearest village the structure set starts, lays it out and measures it; 'show' then takes Dev there.
        assertTrue(host.run("/dmzsparking test sites show village door").contains("[to Dev] Measure it first: '... sites survey village'."));
        // The survey starts from 0 0 and needs the 40 ticks to lay out and measure the village.
        String survey = host.run("/dmzsparking test sites survey village") + host.run("tick 40");
        assertTrue(survey.contains("[to Dev] Survey of 1 kind(s) started from 0 0") && survey.contains("[to Dev] village: village at ")
                && survey.contains(" elements, houses target ") && survey.contains("[to Dev] Survey done. List: seed 0 | village "), survey);
        // Besides the door message, Dev must end up in the Vegeta dimension after the show.
        assertTrue(host.run("/dmzsparking test sites show village door").contains("[to Dev] village door: ")
                && VegetaArrival.isVegeta(host.player().m_9236_().m_46472_()), "Dev was not shown the village");
        // With the survey done, stop has nothing left to stop.
        assertTrue(host.run("/dmzsparking test sites stop").contains("[to Dev] No survey."));
        host.run("deop");
    }
}
