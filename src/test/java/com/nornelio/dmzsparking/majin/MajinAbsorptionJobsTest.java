/*
 * Gives the shared player the Majin race, sets a Namekian warrior beside him and drives the
 * racial-skill key twice: the first press captures the fighter he looks at, the second absorbs
 * him. The test then checks that the warrior is gone and that the player's absorption record holds
 * that one fighter, with race "namekian". One host, started in a fresh temp folder before the test
 * and stopped after it, serves the class.
 */
package com.nornelio.dmzsparking.majin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Majin's racial key takes the fighter he looks at and, pressed again, absorbs him: the woven
 *  MajinAbsorptionRecordMixin records what he took (race and name). */
class MajinAbsorptionJobsTest {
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
    void majinAbsorbsTheCapturedFighter() {
        var dev = host.player();
        // The race is set in DragonMineZ' stats before any key press, so the racial key acts as a
        // Majin's.
        StatsProvider.get(StatsCapability.INSTANCE, dev).orElse(null).getCharacter().setRace("majin");
        var warrior = MainEntities.NAMEK_WARRIOR.get().m_20615_(dev.m_284548_());
        // Two blocks off at the same height keeps the warrior in reach for the look and the
        // capture.
        warrior.m_6034_(dev.m_20185_() + 2, dev.m_20186_(), dev.m_20189_());
        dev.m_284548_().m_7967_(warrior);
        String taken = host.run("tick 1") + host.run("look namek_warrior") + host.run("key key.dragonminez.racial_skill");
        assertTrue(taken.contains("racial.capture.taken"), taken);
        // The second press of the same key turns the capture into the absorption.
        host.run("key key.dragonminez.racial_skill");
        assertFalse(warrior.m_6084_(), "the absorbed warrior is still there");
        var absorbed = AbsorptionState.of(dev).entries();
        // One entry: the host's save is new, so the only fighter recorded is this warrior.
        assertEquals(1, absorbed.size());
        assertEquals("namekian", absorbed.get(0).race());
    }
}
