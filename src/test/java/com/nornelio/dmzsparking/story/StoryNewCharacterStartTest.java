package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start of a new world's player (the host's option): Dev makes his character while the world watches,
 *  the story takes him over and asks his start on a card he answers with clicks, then the difficulty; the first scene follows. */
class StoryNewCharacterStartTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty(ExampleHost.NEW_CHARACTER, "");
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    @Test
    void aNewCharacterIsTakenOverAndAnswersHisStart() {
        assertTrue(host.output().contains("[host] Dev has no character yet"), host.output());
        String made = host.run("tick 120");
        assertTrue(made.contains("[host] Dev made a character in DragonMineZ's creation screen: saiyan."), made);
        assertTrue(made.contains("[Classification] Dev: generation 1 is NEW (CREATED_WHILE_WATCHED)"), made);
        assertTrue(made.contains("[Prologue] Dev (saiyan) is new - asked his start"), made);
        assertTrue(made.contains("Screen open: com.nornelio.dmzsparking.client.StartChoiceScreen"), made);
        String status = host.run("/dmzsparking story status");
        assertTrue(status.contains("[to Dev] Dev: The prologue comes first."), status);
        // The start's cards are drawn text: a click on one picks it, Confirm sends it.
        String chosen = host.run("click Regular") + host.run("click Confirm") + host.run("tick 120");
        assertTrue(chosen.contains("[Prologue] Dev (saiyan) chose the regular start"), chosen);
        assertFalse(host.run("/dmzsparking story status").contains("Not taken over"), "the story did not take Dev over");
        assertTrue(chosen.contains("[Story] Dev: Choose the story difficulty in the quest tree."), chosen);
        // The NOW page's difficulty card opens the choice; once DragonMineZ has it, the first classic scene is told.
        host.run("key key.dmzsparking.hub");
        host.run("tick 1");
        host.run("click Choose");
        host.run("tick 1");
        host.run("click difficulty.normal");
        host.run("tick 1");
        String told = host.run("click Confirm: ") + host.run("tick 400");
        assertTrue(told.contains("DragonMineZ set the story difficulty to NORMAL"), told);
        assertTrue(told.contains("[to Dev] A small boy with a tail drags a huge fish"), told);
    }
}
