/*
 * Drives the /dmzsparking operator and player commands through one shared ExampleHost, typing as
 * the player Dev and reading back the text the host prints. Each test checks what the commands
 * reply, and where it matters it also checks the state they changed: world rules, absorptions,
 * skills, dimension, spawned entities. The host is started once for the class, so the player,
 * world and entities carry over between tests. Dev begins each test as a non-operator: tests that
 * need operator rights type "op" first, and the after-each hook takes them away again. Tests that
 * move Dev or spawn entities put things back themselves, so later tests start from Earth with no
 * leftover fighters.
 */
package com.nornelio.dmzsparking.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.galaxy.GalaxyEvents;
import com.nornelio.dmzsparking.majin.AbsorptionState;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator's and the player's /dmzsparking commands outside the story, typed as Dev. */
class SparkingCommandsJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        // One host serves every test in this class, which is why the tests below undo their own
        // moves and spawns.
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    @AfterEach
    void deop() {
        // Removes operator rights after every test, so a refusal check in the next test really
        // runs as a plain player.
        host.run("deop");
    }

    /**
     * Counts a reply as refused only when it carries both the parser's "Incorrect argument" text
     * and its "<--[HERE]" marker. This is how the host shows a command Dev may not run, or an
     * argument value the command does not accept.
     */
    private static boolean refused(String said) {
        return said.contains("Incorrect argument for command") && said.contains("<--[HERE]");
    }

    @Test
    void statusListsTheChecksForOperatorsOnly() {
        // Run before "op", the status command must fail to parse.
        assertTrue(refused(host.run("/dmzsparking status")), "status answered a non-operator");
        host.run("op");
        // The /sparking spelling is used on purpose: it must reach the same status command as
        // /dmzsparking.
        String status = host.run("/sparking status");
        assertTrue(status.contains("[to Dev] DMZ Sparking 1.0.0"), status);
        assertTrue(status.contains("+ Form files in place: 10 of 10"), status);
        assertTrue(status.contains("+ Our dimensions: 6 of 6"), status);
        // The Zeno palace dimension may or may not pass its checks in this world, so either
        // outcome is accepted. The reply must be either a report of that dimension's failed checks
        // or a summary saying all checks are sound.
        assertTrue(status.contains("Dimension: dmzsparking:zeno_palace") && status.contains(" checks failed")
                || status.contains(" checks sound"), status);
    }

    @Test
    void worldRuleSetsOnlyTheKnownRules() {
        host.run("op");
        String on = host.run("/dmzsparking world rule friezaAttack true");
        assertTrue(on.contains("[to Dev] World rule friezaAttack = true."), on);
        // The stored rule is read with a default of false, so getting true proves the command
        // wrote the rule rather than the default showing through.
        assertTrue(GalaxyEvents.worldRule(host.server(), "friezaAttack", false));
        host.run("/dmzsparking world rule friezaAttack false");
        // Here the default is true, so a false result proves the false value was stored.
        assertFalse(GalaxyEvents.worldRule(host.server(), "friezaAttack", true));
        String unknown = host.run("/dmzsparking world rule nosuch true");
        assertTrue(unknown.contains("Unknown world rule 'nosuch'. Known: allowPersonalWaitSkip, friezaAttack"), unknown);
        String maybe = host.run("/dmzsparking world rule friezaAttack maybe");
        // A non-boolean value is rejected by the bool argument's own parser message, before the
        // rule is looked up.
        assertTrue(maybe.contains("Invalid bool, expected true or false but found 'maybe'"), maybe);
    }

    @Test
    void legacyRepairWarnsThenMeetsTheSwitchedOffPrologue() {
        // Even with "confirm", the repair is refused to a non-operator.
        assertTrue(refused(host.run("/dmzsparking story repair legacy Dev confirm")));
        host.run("op");
        String warn = host.run("/dmzsparking story repair legacy Dev");
        assertTrue(warn.contains("[to Dev] Add 'confirm': this marks the character as legacy"), warn);
        // With "confirm", the command gets past the warning but stops at the switched-off prologue
        // and changes nothing.
        String confirm = host.run("/dmzsparking story repair legacy Dev confirm");
        assertTrue(confirm.contains("[to Dev] Origin prologues are switched off in this build")
                && confirm.contains("nothing was changed."), confirm);
    }

    @Test
    void absorbAddsRacesAndClearTakesThemAll() {
        assertTrue(refused(host.run("/dmzsparking absorb saiyan")));
        host.run("op");
        // Without a player name the command targets Dev, so the count is 1 in both forms.
        assertTrue(host.run("/dmzsparking absorb saiyan").contains("Added saiyan absorption for 1 player(s)"));
        assertTrue(host.run("/dmzsparking absorb namekian Dev").contains("Added namekian absorption for 1 player(s)"));
        List<String> races = AbsorptionState.of(host.player()).entries().stream().map(AbsorptionState.Entry::race).toList();
        // Races are listed in the order they were added: saiyan first, then namekian.
        assertEquals(List.of("saiyan", "namekian"), races);
        // An unknown race is rejected while the command is parsed, in the same way as a missing
        // permission.
        assertTrue(refused(host.run("/dmzsparking absorb elf")));
        String clear = host.run("/dmzsparking absorb clear");
        assertTrue(clear.contains("Cleared absorptions and reset the racial skill count for 1 player(s)"), clear);
        assertTrue(AbsorptionState.of(host.player()).isEmpty());
    }

    @Test
    void formsGrantAndClearTheSameSkills() {
        host.run("op");
        String grant = host.run("/dmzsparking forms grant");
        // (?s) lets ".*" run across the reply's line breaks, since the host output spans several
        // lines.
        assertTrue(grant.matches("(?s).*\\[to Dev\\] Granted \\d+ skills for Dev \\(saiyan\\)\\..*"), grant);
        // Keeps only the number from "Granted N skills", for the arithmetic below.
        String granted = grant.replaceAll("(?s).*Granted (\\d+) skills.*", "$1");
        String clear = host.run("/dmzsparking forms clear Dev");
        // Clearing walks skills.json's ids: the form skills of the race's own file stay learned.
        var configured = com.dragonminez.common.config.ConfigManager.getSkillsConfig().getSkills();
        long raceOwn = com.dragonminez.common.config.ConfigManager.getRaceCharacter("saiyan").getFormSkills().stream()
                .filter(skill -> !configured.containsKey(skill)).count();
        // The cleared count must be the granted count minus the race's own form skills; for
        // example, 12 granted with 3 race-own skills means "Cleared 9". raceOwn > 0 makes sure
        // that subtraction is actually tested.
        assertTrue(raceOwn > 0 && clear.contains("Cleared " + (Integer.parseInt(granted) - raceOwn) + " skills for Dev (saiyan)."), clear);
        String nobody = host.run("/dmzsparking forms grant Nobody");
        // An unknown player name grants nothing.
        assertFalse(nobody.contains("Granted"), nobody);
    }

    @Test
    void travelAndFerryNameTheirDestinations() {
        host.run("op");
        String unknown = host.run("/dmzsparking travel nowhere");
        // The travel list includes hell, while the ferry list below must leave it out.
        assertTrue(unknown.contains("[to Dev] Unknown destination. Known: earth, future_earth,") && unknown.contains(" hell"), unknown);
        // Namek's plain ground takes him; the way back is Earth.
        String namek = host.run("/dmzsparking travel namek");
        assertTrue(namek.contains("Moved 1 player(s) to namek."), namek);
        // The player's dimension id confirms the move really happened, not just the message.
        assertEquals("dragonminez:namek", host.player().m_9236_().m_46472_().m_135782_().toString());
        assertTrue(host.run("/dmzsparking travel earth").contains("Moved 1 player(s) to earth."));
        String ferry = host.run("/dmzsparking ferry Dev nowhere");
        assertTrue(ferry.contains("Unknown destination. Known: earth,") && !ferry.contains("hell"), ferry);
        // Zeno palace is a known ferry destination, but no one there can take Dev, so the refusal
        // comes on the action bar.
        assertTrue(host.run("/dmzsparking ferry Dev zeno_palace").contains("[to Dev action bar] Nobody here can take you there."));
    }

    @Test
    void locateFindsTheModsStructuresByTheirEnglishNames() {
        host.run("op");
        String unknown = host.run("/dmzsparking locate nosuch");
        // The host shows translation keys untranslated, so replies are matched by their keys.
        assertTrue(unknown.contains("[to Dev] command.dragonminez.locate.invalid"), unknown);
        // New Namek's village starts in the chunk its structure set names, found from the placement.
        host.run("/dmzsparking travel new_namek");
        String found = host.run("/dmzsparking locate new_namek_village");
        assertTrue(found.contains("[to Dev] command.dragonminez.locate.success"), found);
        // The German structure name must find the same village as the English one.
        assertTrue(host.run("/dmzsparking locate new_namek_dorf").contains("locate.success"), "the German path was not taken");
        // A known name whose structure is not found here gives the not_found key.
        assertTrue(host.run("/dmzsparking locate vegeta_weiler").contains("[to Dev] command.dragonminez.locate.not_found"));
        // Goes back to Earth, where later tests expect Dev to be.
        host.run("/dmzsparking travel earth");
    }

    @Test
    void spawnPutsFightersInARow() {
        host.run("op");
        String two = host.run("/dmzsparking spawn saga_raditz 2");
        assertTrue(two.contains("[to Dev] 2x saga_raditz  -  battle power "), two);
        List<Entity> raditz = new java.util.ArrayList<>();
        // Fighters are matched by the end of their registry id, so the spawned saga_raditz counts
        // whichever namespace it is registered in.
        for (Entity e : host.server().m_129783_().m_8583_())
            if (String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())).endsWith(":saga_raditz"))
                raditz.add(e);
        // Exactly two are expected, which assumes no raditz is left over from an earlier test.
        assertEquals(2, raditz.size(), "spawned raditz: " + raditz);
        assertTrue(host.run("/dmzsparking spawn nobody").contains("No entity called 'nobody' in dmzsparking or dragonminez."));
        String krillin = host.run("/dmzsparking spawn saga_krillin");
        assertTrue(krillin.contains("[to Dev] 1x saga_krillin  -  battle power "), krillin);
        String eleven = host.run("/dmzsparking spawn saga_raditz 11");
        // The count argument accepts at most 10, so 11 fails while it is parsed.
        assertTrue(eleven.contains("Integer must not be more than 10, found 11"), eleven);
        // Removes the counted raditz, so later scans by registry id start from none.
        raditz.forEach(Entity::m_146870_);
    }

    /** A battle power from ten thousand up reads in thousands: Guldo's 10,000 is 10K. */
    @Test
    void spawnReadsTenThousandAsTenK() {
        host.run("op");
        String guldo = host.run("/dmzsparking spawn saga_guldo");
        // The trailing newline makes sure "10K" is the whole number, not the start of a longer
        // one.
        assertTrue(guldo.contains("[to Dev] 1x saga_guldo  -  battle power 10K\n"), guldo);
        List<Entity> spawned = new java.util.ArrayList<>();
        for (Entity e : host.server().m_129783_().m_8583_())
            if (String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())).endsWith(":saga_guldo"))
                spawned.add(e);
        // Removes Guldo, so he does not show up in later scans.
        spawned.forEach(Entity::m_146870_);
    }

    /** Looking straight up, the row still stands four blocks before Dev, two blocks apart. */
    @Test
    void spawnLookingStraightUpStillPutsTheRowInFront() {
        host.run("op");
        // Pitch -90 has Dev looking straight up, so his look direction has no horizontal part.
        host.run("look 0 -90");
        // Entities that exist before the spawn are recorded, so only the new raditz are counted.
        java.util.Set<Entity> before = new java.util.HashSet<>();
        host.server().m_129783_().m_8583_().forEach(before::add);
        try {
            host.run("/dmzsparking spawn saga_raditz 2");
            List<Entity> row = new java.util.ArrayList<>();
            for (Entity e : host.server().m_129783_().m_8583_())
                if (!before.contains(e) && String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())).endsWith(":saga_raditz"))
                    row.add(e);
            assertEquals(2, row.size(), "spawned raditz: " + row);
            var dev = host.player();
            for (Entity e : row)
                assertTrue(Math.hypot(e.m_20185_() - dev.m_20185_(), e.m_20189_() - dev.m_20189_()) > 3.5, "on Dev: " + e);
            // Over 1.9 blocks apart means the two were placed side by side, not stacked on one
            // spot.
            assertTrue(row.get(0).m_20270_(row.get(1)) > 1.9, "stacked: " + row);
            row.forEach(Entity::m_146870_);
        } finally {
            // The view is reset in finally, so a failed check does not leave Dev looking up for
            // later tests.
            host.run("look 0 0");
        }
    }

    @Test
    void meditateStartsOnTheGroundAndStopsOnTheSecondCall() {
        host.run("op");
        // Putting Dev at height 120 leaves him in the air for the first meditate call.
        host.run("/tp 0.5 120 0.5");
        host.run("tick 2");
        String air = host.run("/dmzsparking meditate");
        // The rest of the meditate calls run as a non-operator, as a plain player would make them.
        host.run("deop");
        host.run("tick 100"); // Dev falls and lands on the ground
        String status = host.run("/dmzsparking meditate status");
        assertTrue(status.contains("[to Dev] Status: "), status);
        String start = host.run("/dmzsparking meditate");
        host.run("tick 40");
        String stop = host.run("/dmzsparking meditate");
        // All the replies are collected first and only checked here.
        assertTrue(air.contains("Refused: airborne"), air);
        assertFalse(start.contains("Refused"), start);
        assertTrue(stop.contains("[to Dev] Summary: Stopped, "), stop);
        // On the floor of the sea (the overworld's nearest ocean lies 1024 blocks off) Dev is in water.
        host.run("op");
        // Operator rights are needed again for the teleport.
        host.run("/tp 1056.5 70 1008.5");
        host.run("tick 100");
        String wet = host.run("/dmzsparking meditate");
        // Dev is moved back to land before the check, so a failed assertion does not leave him in
        // the sea.
        host.run("/tp 0.5 65 0.5");
        host.run("deop");
        assertTrue(wet.contains("Refused: water"), wet);
    }

    @Test
    void warpAnswersNeedAQuestion() {
        // With no question pending, "yes" gets the nothing-waiting reply, while an answer that is
        // neither yes nor no is told to answer yes or no.
        assertTrue(host.run("/dmzsparking warp yes").contains("[to Dev action bar] Nobody is waiting for your answer"));
        assertTrue(host.run("/dmzsparking warp maybe").contains("[to Dev action bar] Answer yes or no"));
    }
}
