/*
 * Checks that a bracket the server draws reaches Dev's screen only when he has asked for it. A
 * TENKAICHI state with Dev and three named entrants is begun, then the board is sent twice:
 * unasked, when no screen may open, and after expectBoard, when a TournamentBoardScreen must open
 * showing the tournament's title, Dev and the final.
 */
package com.nornelio.dmzsparking.tournament;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.client.TournamentBoardScreen;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tournament board: the bracket the server draws, sent to an entrant who expects it. */
class TournamentBoardJobsTest {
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

    /** TournamentService.begin draws the bracket; expectBoard + sendTournamentBoard -> TournamentBoardScreen. */
    @Test
    void board() {
        var dev = host.player();
        var mc = host.minecraft();
        // The state's world and position are fixed; the draw depends only on the entrants.
        TournamentState state = new TournamentState(UUID.randomUUID(), TournamentState.Kind.TENKAICHI, Level.f_46428_,
                new BlockPos(0, 64, 0));
        state.enter(TournamentParticipant.of(state.nextSlot(), dev, -1));
        // Three named entrants join Dev, four in all, so the draw has two rounds, the last of them
        // the final the screen must show.
        TournamentService.enter(state, "goku", -1);
        TournamentService.enter(state, "vegeta", -1);
        TournamentService.enter(state, "piccolo", -1);
        // begin must accept the four entrants and draw the bracket, or there is nothing to send.
        assertTrue(TournamentService.begin(state, host.server().m_129783_()));
        // Mistake: a board nobody asked for only replaces an open one - nothing pops up.
        SparkingNetwork.sendTournamentBoard(dev, state);
        host.run("tick 1");
        // One tick lets the board arrive; with none expected and no screen open, none appears.
        assertNull(mc.screen);
        // expectBoard marks Dev as waiting, so the same board now opens its own screen.
        SparkingNetwork.expectBoard(dev);
        SparkingNetwork.sendTournamentBoard(dev, state);
        host.run("tick 1");
        // The host's screen line prints the open screen's texts, searched below for the title,
        // Dev's name and FINAL.
        String shown = host.run("screen");
        assertInstanceOf(TournamentBoardScreen.class, mc.screen, shown);
        assertTrue(shown.contains(": WORLD MARTIAL ARTS TOURNAMENT") && shown.contains(": Dev") && shown.contains(": FINAL"), shown);
    }
}
