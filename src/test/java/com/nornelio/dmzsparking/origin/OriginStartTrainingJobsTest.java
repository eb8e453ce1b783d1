package com.nornelio.dmzsparking.origin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A player's fighting: Dev, a new Frost Demon who chose the prologue, plays the start
 * training of the Frieza ship to its end with DragonMineZ' combat keys and his attacks.
 */
class OriginStartTrainingJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty(ExampleHost.NEW_CHARACTER, "frostdemon");
        try {
            host = ExampleHost.start(dir);
        } finally {
            System.clearProperty(ExampleHost.NEW_CHARACTER);
        }
        host.run("op");
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /** Ticks one at a time until the output holds the text (at most the ticks given); what was printed meanwhile. */
    private static String until(String text, int most) {
        int from = host.output().length();
        for (int i = 0; i < most && !host.output().substring(from).contains(text); i++) host.run("tick 1");
        return host.output().substring(from);
    }

    /** The partner's next wind-up is met with a dash just before his blow falls. */
    private static String dodge() {
        String called = until("partner calls windup", 130);
        return called + host.run("tick 19") + host.run("key key.dragonminez.dash_key") + host.run("tick 10");
    }

    @Test
    void startTrainingOnTheFriezaShip() {
        // The start card: the prologue; the release lesson passes at the release he has (50 %).
        String ship = host.run("tick 100") + host.run("click Prologue") + host.run("click Confirm") + host.run("tick 300");
        assertTrue(ship.contains("start training lesson release passed"), ship);
        // The orders: the officer's window is closed, the difficulty chosen on its screen.
        host.run("/tp 13 86 50");
        host.run("tick 20");
        host.run("interact quest_npc");
        host.run("tick 2");
        host.run("esc");
        host.run("tick 20");
        host.run("click difficulty.normal");
        host.run("tick 1");
        String chosen = host.run("click Confirm") + host.run("tick 60");
        assertTrue(chosen.contains("learned fly 1 on the Frieza ship"), chosen);
        // The flight to the dome's reading: the fly key lifts him, a second lets him land.
        host.run("key key.dragonminez.fly_key");
        host.run("/tp 28 76 30");
        String dome = host.run("tick 40") + host.run("key key.dragonminez.fly_key");
        assertTrue(dome.contains("frost.flug -> frost.sparring") && dome.contains("start training lesson shot (2 of 9) begins"), dome);

        // At the instructor's post the partner steps in; a charge, then a ki blast (second function and use).
        host.run("/tp 12 66 52");
        assertTrue(host.run("tick 60").contains("spars (DRILL)"), "no partner came");
        host.run("key key.dragonminez.ki_charge 60");
        String shot = host.run("key key.dragonminez.second_function_key key key.use") + host.run("tick 20");
        assertTrue(shot.contains("start training lesson shot passed"), shot);
        // The recharge: held to a full bar, let go.
        String recharge = host.run("key key.dragonminez.ki_charge 80") + host.run("tick 40");
        assertTrue(recharge.contains("start training lesson recharge passed (the bar full and let go)"), recharge);
        // Three strikes.
        String strike = host.run("attack school_figure") + host.run("tick 5") + host.run("attack school_figure")
                + host.run("tick 5") + host.run("attack school_figure") + host.run("tick 40");
        assertTrue(strike.contains("start training lesson strike passed"), strike);
        // The guard held through his blows: DragonMineZ reports the blocks.
        String guard = host.run("key key.dragonminez.block_key 200");
        assertTrue(guard.contains("DragonMineZ reports a block of the partner's blow (BLOCK)")
                && guard.contains("start training lesson guard passed"), guard);
        // A dash out of his wind-up's reach.
        String dodge = dodge();
        assertTrue(dodge.contains("start training lesson dodge passed"), dodge);
        // The blast: he turns to the partner, locks on and fires.
        host.run("tick 40");
        host.run("attack school_figure");
        host.run("key key.dragonminez.lock_on");
        String blast = host.run("key key.dragonminez.second_function_key key key.use") + host.run("tick 20");
        assertTrue(blast.contains("start training lesson blast passed"), blast);
        // The landing: he flies and lands.
        String landing = host.run("key key.dragonminez.fly_key") + host.run("tick 20") + host.run("key key.dragonminez.fly_key") + host.run("tick 20");
        assertTrue(landing.contains("start training lesson landing passed"), landing);
        // The spar: four hits, a blow blocked and one dodged.
        StringBuilder spar = new StringBuilder(host.run("tick 40"));
        for (int i = 0; i < 4; i++) spar.append(host.run("attack school_figure")).append(host.run("tick 5"));
        spar.append(until("partner calls guard", 130)).append(host.run("key key.dragonminez.block_key 30"));
        spar.append(dodge()).append(host.run("tick 40"));
        assertTrue(spar.toString().contains("start training lesson spar passed (the partner lesson FREE passed) - 9 of 9"), spar.toString());
        // He stops for his call: he calls the guard standing short of Dev, not on his feet.
        Matcher call = Pattern.compile("partner calls guard \\(FREE, ([0-9.]+) blocks\\)").matcher(spar);
        assertTrue(call.find() && Double.parseDouble(call.group(1)) >= 2.0, spar.toString());
        // The instructor's spar: his window read on (Next) to Begin, clicked; five strikes, then three of his blows blocked.
        host.run("tick 60");
        host.run("interact quest_npc");
        host.run("tick 5");
        for (int page = 0; page < 5 && !host.run("screen").contains(". Begin"); page++) {
            host.run("click 1. Next");
            host.run("tick 2");
        }
        StringBuilder lesson = new StringBuilder(host.run("click . Begin") + host.run("tick 20"));
        for (int i = 0; i < 5; i++) lesson.append(host.run("attack frost_spar_partner")).append(host.run("tick 10"));
        lesson.append(host.run("key key.dragonminez.block_key 200"));
        assertTrue(lesson.toString().contains("frost spar - strikes done, now blocking")
                && lesson.toString().contains("frost spar - blocks done, the bout begins"), lesson.toString());
    }
}
