/*
 * Drives the cards the server puts up through one example host: each test builds the state a
 * server packet carries, sends or receives it, lets ticks pass so the client handles it, then
 * reads the open screen and the host's screen dump. The start-path picker is shown waiting behind
 * DragonMineZ' classic character menu and opening once that closes. Each card is also shown
 * closing when a later state from the server says so. The refusals test grants operator rights
 * only for the preview command and takes them back afterwards.
 */
package com.nornelio.dmzsparking.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.nornelio.dmzsparking.client.menu.frame.FrameRouting;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.form.DestroyerCareerNet;
import com.nornelio.dmzsparking.form.DivineTrainingNet;
import com.nornelio.dmzsparking.form.MasterTrialNet;
import com.nornelio.dmzsparking.form.TrainingRow;
import com.nornelio.dmzsparking.origin.StartChoiceS2C;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cards the server puts up: start path, master trials, revive, dev form preview. */
class ServerCardsJobsTest {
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

    /** StartChoiceS2C -> StartChoiceScreen.receive: behind DragonMineZ' character menu it waits, then opens. */
    @Test
    void startPathPicker() {
        var mc = host.minecraft();
        // DragonMineZ' own character menu (the classic one, not taken over) is open.
        FrameRouting.openClassic();
        assertInstanceOf(CharacterStatsScreen.class, mc.screen);
        // The screen object is kept so the check after receive can compare by identity.
        Object before = mc.screen;
        // State 1 asks the question; the 40 passed here shows up later as "Preparing: Prologue,
        // 40", and the open menu must stay the very same object.
        StartChoiceScreen.receive(new StartChoiceS2C((byte) 1, "saiyan", 40, ""));
        assertTrue(mc.screen == before, String.valueOf(mc.screen));
        // Closing the character menu with escape is what lets the waiting picker open.
        host.run("esc");
        String shown = host.run("screen");
        assertInstanceOf(StartChoiceScreen.class, mc.screen, shown);
        assertTrue(shown.contains("Preparing: Prologue, 40"), shown);
        // Mistake: the server takes the question back (state 2) - the picker closes.
        StartChoiceScreen.receive(new StartChoiceS2C((byte) 2, "", 0, ""));
        assertNull(mc.screen);
    }

    /** MasterTrialNet.send (the teacher's window) -> MasterTrialScreen; the closing state shuts it. */
    @Test
    void masterTrials() {
        var mc = host.minecraft();
        // An entity id of -1 names no teacher, so the screen opens but its later re-ask finds
        // nobody.
        MasterTrialNet.send(host.player(), new MasterTrialNet.State(true, false, -1, Component.m_237113_("Beast trial"),
                Component.m_237119_(), List.of(new TrainingRow(0, "Beast", 0, 0, Component.m_237113_("Ki control 5"))),
                List.of(Component.m_237113_("Awaken the beast")), List.of(Component.m_237113_("No help"))));
        // One tick lets the client handle the packet and open the screen.
        host.run("tick 1");
        String shown = host.run("screen");
        assertInstanceOf(MasterTrialScreen.class, mc.screen, shown);
        assertTrue(shown.contains(": Beast trial") && shown.contains(": Awaken the beast") && shown.contains(": No help"), shown);
        // Mistake: the teacher is gone (no entity -1) - the re-ask is answered with the closing state.
        host.run("tick 25");
        assertNull(mc.screen);
    }

    /** DivineTrainingNet.send / DestroyerCareerNet.send (Whis' and Beerus' windows) -> their screens. */
    @Test
    void divineTrainingAndDestroyerCareer() {
        var mc = host.minecraft();
        // Both screens get the same rows, so each must show "Meditation" and "Calm ki".
        List<TrainingRow> rows = List.of(new TrainingRow(0, "Meditation", 0, 0, Component.m_237113_("Calm ki")));
        DivineTrainingNet.send(host.player(), new DivineTrainingNet.State(true, -1, UUID.randomUUID(), true, false, false,
                0, -1, 0, 3, 0, 0, Component.m_237119_(), Component.m_237113_("Divine ki"), Component.m_237113_("Level 10"),
                false, rows, Component.m_237119_()));
        host.run("tick 1");
        String divine = host.run("screen");
        assertInstanceOf(DivineTrainingScreen.class, mc.screen, divine);
        assertTrue(divine.contains(": Meditation") && divine.contains(": Calm ki"), divine);
        // This state replaces the divine training screen that is still open.
        DestroyerCareerNet.send(host.player(), new DestroyerCareerNet.State(true, -1, UUID.randomUUID(), 0, 0, false,
                -1, Component.m_237119_(), false, rows, Component.m_237119_(), 0));
        host.run("tick 1");
        String career = host.run("screen");
        assertInstanceOf(DestroyerCareerScreen.class, mc.screen, career);
        assertTrue(career.contains(": Meditation") && career.contains("Start"), career);
        // The server's closed state (teacher gone) shuts the window.
        DestroyerCareerNet.send(host.player(), new DestroyerCareerNet.State(false, -1, UUID.randomUUID(), 0, 0, false,
                -1, Component.m_237119_(), false, List.of(), Component.m_237119_(), 0));
        host.run("tick 1");
        assertNull(mc.screen);
    }

    /** /dmzsparking revive and the dev-only form preview: their refusals. */
    @Test
    void refusals() {
        // Revive runs without operator rights here; "None kept" is its refusal when nothing is
        // stored.
        String revive = host.run("/dmzsparking revive");
        assertTrue(revive.contains("None kept"), revive);
        // Operator rights let the preview pass its permission check, so the refusal comes from the
        // world name, which is 'world' in this host.
        host.run("op");
        String preview = host.run("/dmzsparking test formpreview");
        assertTrue(preview.contains("Only in a world whose name begins with 'Test' - this one is 'world'."), preview);
        // Rights are taken back because all tests share one host and their order is not fixed.
        host.run("deop");
    }
}
