/*
 * Starts one example host on a temporary directory for the whole class and drives its player Dev
 * through keys and commands to read the text shown when a form or stack form is refused. The tests
 * share that host and player, so each one sets the race, skills and selected action it needs
 * before pressing keys. The mastery test puts the race back to saiyan at its end, while the stack
 * tests leave Dev in Super Saiyan with the giant group selected.
 */
package com.nornelio.dmzsparking.form;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The reasons a form or stack form is refused, as Dev's action key meets them (StackMessageInstantMixin,
 *  StackMessageChargeMixin, MasteryMessageMixin). */
class FormMessagesJobsTest {
    /**
     * Static so the single host started in boot can use it; JUnit creates the directory before the
     * BeforeAll method runs.
     */
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        // The null check covers a start that threw, so stop is only called on a host that came up.
        if (host != null) host.stop();
    }

    /**
     * Reads Dev's DragonMineZ stats through the capability, giving null when the player has none,
     * so every caller that dereferences it would throw in that case.
     */
    private static StatsData stats() {
        return StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null);
    }

    /** A Super Saiyan (not stackable) with the giant stack group selected, in stack mode (the second function key
     *  with the action key). */
    private static void superSaiyanInStackMode() {
        var character = stats().getCharacter();
        character.setRace("saiyan");
        stats().getSkills().setSkillLevel("giant", 1);
        character.setSelectedStackFormGroup("giant");
        stats().getStatus().setSelectedAction(ActionMode.FORM);
        // The trigger command needs operator rights; Dev is deopped right after so the keys below
        // are pressed as an ordinary player.
        host.run("op");
        host.run("/dmztrigger Dev form superforms supersaiyan");
        host.run("deop");
        // Pressing the second function key with the action key switches the action mode to stack,
        // and the assertion makes sure both callers start from that mode rather than from form
        // mode.
        String mode = host.run("key key.dragonminez.second_function_key key key.dragonminez.action_key");
        assertTrue(mode.contains("message.dragonminez.action_mode.stack"), mode);
    }

    @Test
    void instantStackNamesTheBase() {
        superSaiyanInStackMode();
        // Output of the key press and of the following tick is joined, so the refusal is found
        // whichever of the two prints it.
        String told = host.run("key key.dragonminez.action_key") + host.run("tick 1");
        assertTrue(told.contains("Base not stackable: "), told);
        assertFalse(stats().getCharacter().hasActiveStackForm());
    }

    @Test
    void chargedStackNamesTheBase() {
        superSaiyanInStackMode();
        // The charge key with its argument 25 goes through the charged path instead of the instant
        // press tested above.
        String told = host.run("key key.dragonminez.ki_charge 25");
        assertTrue(told.contains("Base not stackable: "), told);
        assertFalse(stats().getCharacter().hasActiveStackForm());
    }

    /** A Namekian in Potential Unleashed (divineforms) with the skill for Golden but not its 25 mastery. */
    @Test
    void masteryBlockNamesTheRequisite() {
        var character = stats().getCharacter();
        character.setRace("namekian");
        stats().getSkills().setSkillLevel("godforms", 2);
        stats().getStatus().setSelectedAction(ActionMode.FORM);
        host.run("op");
        host.run("/dmztrigger Dev form divineforms potentialunleashed");
        host.run("deop");
        String told = host.run("key key.dragonminez.action_key") + host.run("tick 1");
        assertTrue(told.contains("No mastery on: 25, "), told);
        // Restores the saiyan race the other tests in this class expect from the shared player.
        character.setRace("saiyan");
    }
}
