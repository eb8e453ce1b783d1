/*
 * Runs the roaming fighters on a named test world ("TestFighters") through the commands and
 * requests a player would send, as an operator by default. One test walks a newcomer from settling
 * to a met body, then through his cards, day catch-up, the Living World board and its
 * operator-only dials, instant transmission with and without skill and ki, a warning blow, and a
 * confirmed power reset. The other test covers the sense switch, canon census and refusals of bad
 * or non-operator input. Each deop is paired with an op in a finally block, so an assertion
 * failing while deopped never leaves the shared player without rights.
 */
package com.nornelio.dmzsparking.fighter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.client.menu.LivingWorldScreen;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The roaming fighters in a test world ("Test..."), on stone ground laid round Dev. */
class FighterJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        // Set only around start and cleared in finally, so hosts started later in the same JVM get
        // their default world even if start fails.
        System.setProperty("dmzsparking.world", "TestFighters");
        try {
            host = ExampleHost.start(dir);
        } finally {
            System.clearProperty("dmzsparking.world");
        }
        // Operator from the start; the fighter test commands and dial settings below need it.
        host.run("op");
        // The mods stay loaded for the JVM, so fighters.toml may lie in an earlier test's folder, gone by now.
        ModConfig fighters = ConfigTracker.INSTANCE.configs(ModConfig.Type.COMMON).stream()
                .filter(c -> c.getFileName().equals("dmzsparking/fighters.toml")).findFirst().orElseThrow();
        // Only when missing: the parent folders are made and the config is saved, so the file
        // exists before any dial is set.
        if (!Files.exists(fighters.getFullPath())) {
            Files.createDirectories(fighters.getFullPath().getParent());
            fighters.save();
        }
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /** A newcomer settles, Dev walks to his home, the body comes and is met; the cards and tools then work on him. */
    @Test
    void aNewcomerIsMetAndWorkedWith() {
        // Before the encounter nothing stands within 16 blocks of Dev.
        String none = host.run("/dmzsparking fighters test show");
        assertTrue(none.contains("[to Dev] no fighter within 16 blocks"), none);
        String encounter = host.run("/dmzsparking fighters test encounter");
        // Captures the newcomer's key (any run of non-spaces) and three signed block coordinates.
        Matcher m = Pattern.compile("newcomer (\\S+) settles at (-?\\d+), (-?\\d+), (-?\\d+)").matcher(encounter);
        assertTrue(m.find(), encounter);
        String key = m.group(1);
        // The offsets of 2.5 and 0.5 put Dev on a block's centre, two blocks east of the home
        // spot.
        host.player().m_6021_(Integer.parseInt(m.group(2)) + 2.5, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)) + 0.5);
        // 200 ticks give the body time to come; met keeps the log for the failure message.
        String met = host.run("tick 200");
        FighterBody body = Fighters.body(key);
        assertNotNull(body, "no body came for " + key + ":\n" + met);
        host.player().m_6021_(body.m_20185_() + 1.5, body.m_20186_(), body.m_20189_()); // Dev steps up to him
        // Three outputs are joined so one assertion sees the interaction, its tick and the open
        // screen.
        String card = host.run("interact dmzsparking:fighter") + host.run("tick 1") + host.run("screen");
        assertTrue(card.contains("[host] Screen: com.nornelio.dmzsparking.client.choice.ChoiceScreen"),
                "the right-click opened no card:\n" + card);
        String list = host.run("/dmzsparking fighters");
        assertFalse(list.contains("[to Dev] None"), "the met fighter is not listed:\n" + met + list);

        String show = host.run("/dmzsparking fighters test show");
        assertFalse(show.contains("no fighter within"), show);
        // Catches up three days; 0 days is refused at parse in the other test.
        String advance = host.run("/dmzsparking fighters test advance 3");
        assertTrue(advance.contains("3 day(s) caught up"), advance);
        host.player().m_6021_(body.m_20185_() + 1.5, body.m_20186_(), body.m_20189_());
        host.run("esc");
        host.run("tick 1");
        String life = host.run("/dmzsparking fighters life \"" + key + "\"");
        assertFalse(life.contains("Refused"), life);
        host.run("tick 1");
        assertTrue(host.run("screen").contains("[host] Screen: "), "no life card");
        String unknown = host.run("/dmzsparking fighters person \"" + key + "\" nosuch");
        assertTrue(unknown.contains("[to Dev] Refused: unknown"), unknown);
        String train = host.run("/dmzsparking fighters person \"" + key + "\" train");
        // "<--[HERE]" marks a command parse error, so its absence shows "train" was accepted as an
        // action.
        assertFalse(train.contains("<--[HERE]"), train);
        host.run("tick 20");
        host.player().m_6021_(body.m_20185_() + 30, body.m_20186_(), body.m_20189_());
        // 30 blocks off the body, spar is refused as far.
        String far = host.run("/dmzsparking fighters person \"" + key + "\" spar");
        assertTrue(far.contains("[to Dev] Refused: far"), "a spar across 30 blocks:\n" + far);

        // The Living World board asks for its list, as the client's page does (C2S 72 -> S2C 73).
        LivingWorldView.ask(0, "", "");
        // One tick for the server's answer to reach the board's list.
        host.run("tick 1");
        assertTrue(LivingWorldScreen.lastList().rows().stream().anyMatch(r -> r.key().equals(key)),
                "the board does not list " + key);
        // Request 2 sets a dial by its name; the value 60 is checked against FighterConfig right
        // after.
        LivingWorldView.ask(2, "fighters.checkSeconds", "60");
        host.run("tick 1");
        assertEquals(60, FighterConfig.get(FighterConfig.CHECK_SECONDS), "an operator's dial was not set");
        host.run("deop");
        // The non-operator part sits in try so the finally restores op even if an assertion fails.
        try {
            LivingWorldView.ask(2, "fighters.checkSeconds", "90");
            host.run("tick 1");
            // Still 60: the player's 90 must not be taken, and a refusal text must be returned.
            assertEquals(60, FighterConfig.get(FighterConfig.CHECK_SECONDS), "a player's dial was taken");
            assertFalse(LivingWorldScreen.lastList().refusal().getString().isEmpty(), "no refusal for a player");
        } finally {
            host.run("op");
        }
        // Leaves the dial at 45, set as operator; nothing here asserts it.
        LivingWorldView.ask(2, "fighters.checkSeconds", "45");

        // Instant transmission to the fighter (C2S 76): silent without the skill, a jump with it.
        FighterBody there = Fighters.body(key);
        assertNotNull(there, "the body left");
        // Distance measure before the first ask; without the skill it must stay equal within 0.01.
        double before = host.player().m_20238_(there.m_20182_());
        FighterTransmission.ask(true, key);
        host.run("tick 1");
        assertEquals(before, host.player().m_20238_(there.m_20182_()), 0.01, "a jump without the skill");
        // Masters sell it no more (the mod's Yardrat trial teaches it): the mod's dev tool gives each skill its top level.
        host.run("use dmzsparking:dev_skills");
        // Output length marks where this ask's text starts, so only the newer output is searched
        // for the no-ki failure.
        int from = host.output().length();
        FighterTransmission.ask(true, key);
        host.run("tick 1");
        assertTrue(host.output().substring(from).contains("transmission.fail.no_ki"), "a jump without ki");
        StatsProvider.get(StatsCapability.INSTANCE, host.player())
                .ifPresent(d -> d.getResources().setCurrentEnergy(100_000));
        FighterTransmission.ask(true, key);
        String jump = host.run("tick 1");
        assertTrue(host.player().m_20238_(Fighters.body(key).m_20182_()) < 100, "no jump to the fighter:\n" + jump);
        // A first blow outside a spar is only a warning: it does not land, it pushes him back.
        FighterBody hit = Fighters.body(key);
        float health = hit.m_21223_();
        net.minecraft.world.phys.Vec3 stood = hit.m_20182_();
        // The first blow outside a spar returns false and leaves health unchanged.
        assertFalse(hit.m_6469_(new DamageSource(DamageTypes.f_268566_, host.player()), 1f), "the first blow landed");
        assertEquals(health, hit.m_21223_());
        // Its push back slows on the ground and stops: he stays near where he stood.
        host.run("tick 40");
        // Horizontal motion must be exactly 0 after 40 ticks, and the body within 3 blocks of
        // where it stood.
        assertTrue(hit.m_20184_().f_82479_ == 0 && hit.m_20184_().f_82481_ == 0 && hit.m_20182_().m_82554_(stood) < 3,
                "the warned fighter slid on: " + hit.m_20182_().m_82554_(stood) + " blocks, motion " + hit.m_20184_());

        String preview = host.run("/dmzsparking fighters reset power person \"" + key + "\"");
        // Without "confirm" only a preview counts the affected fighters, here 1; with it the reset
        // is done.
        assertTrue(preview.contains("Would reset power of 1"), preview);
        String reset = host.run("/dmzsparking fighters reset power person \"" + key + "\" confirm");
        assertTrue(reset.contains("Reset power of 1"), reset);
        String census = host.run("/dmzsparking fighters test census");
        // The reset keeps the one fighter alive, as the census reports.
        assertTrue(census.contains("[to Dev] fighters: 1 alive"), census);
    }

    @Test
    void senseSwitchCanonCensusAndRefusals() {
        String off = host.run("/dmzsparking fighters sense off");
        assertTrue(off.contains("[to Dev] State off"), off);
        // The switch is kept in the player's persistent data under FighterLife.SENSE_OFF, not only
        // in the answer.
        assertTrue(host.player().getPersistentData().m_128471_(FighterLife.SENSE_OFF), "the switch was not kept");
        assertTrue(host.run("/dmzsparking fighters sense").contains("[to Dev] State off"));
        assertTrue(host.run("/dmzsparking fighters sense on").contains("[to Dev] State on"));
        String canon = host.run("/dmzsparking fighters canon");
        assertTrue(canon.contains("[to Dev] Krillin: ") && canon.contains("[to Dev] Goku: "), canon);
        String gone = host.run("/dmzsparking fighters life nobody");
        assertTrue(gone.contains("[to Dev] Refused: gone: nobody"), gone);
        // Beginning circle 1 with no offer made is refused as stale.
        assertTrue(host.run("/dmzsparking fighters circle begin 1").contains("[to Dev] Refused: stale"));
        String bad = host.run("/dmzsparking fighters test advance 0");
        assertTrue(bad.contains("<--[HERE]"), "0 days were taken:\n" + bad);
        host.run("deop");
        try {
            // A non-operator's reset fails at parse, shown by the "<--[HERE]" marker.
            assertTrue(host.run("/dmzsparking fighters reset forms all").contains("<--[HERE]"), "a non-operator may reset");
        } finally {
            host.run("op");
        }
    }
}
