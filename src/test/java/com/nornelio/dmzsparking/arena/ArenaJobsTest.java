package com.nornelio.dmzsparking.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.arena.v2.net.ActionC2SPacket;
import com.nornelio.dmzsparking.arena.v2.net.V2Network;
import com.nornelio.dmzsparking.block.SparkingBlocks;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.place.SuperPlaces;
import com.nornelio.dmzsparking.sparring.SparringGate;
import com.nornelio.dmzsparking.tournament.TournamentArena;
import com.nornelio.dmzsparking.tournament.TournamentState;
import net.minecraftforge.event.server.ServerStartedEvent;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Arena: the lobby menu at a ring and its watchman, the paused v2 arena, opening a
 *  tournament from the setup screen. */
class ArenaJobsTest {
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

    static String send(Runnable packet) {
        int from = host.output().length();
        packet.run();
        host.run("tick 2");
        return host.output().substring(from);
    }

    /** A stage floor of the ring's stone under Dev. */
    static void ring() {
        var dev = host.player();
        BlockPos under = dev.m_20183_().m_7495_();
        for (int dx = -8; dx <= 8; dx++)
            for (int dz = -8; dz <= 8; dz++)
                dev.m_284548_().m_7731_(under.m_7918_(dx, 0, dz), SparkingBlocks.STONE_0.get().m_49966_(), 3);
    }

    @Test
    void lobbyMenuAndWatchman() {
        String far = send(() -> SparkingNetwork.lobbyAction("LIST", "", ""));
        assertTrue(far.contains("[to Dev] No tournament ring near you - stand in the arena."), far);
        ring();
        assertTrue(send(() -> SparkingNetwork.lobbyAction("CREATE", "", "")).contains("[to Dev] Lobby open"));
        String twice = send(() -> SparkingNetwork.lobbyAction("CREATE", "", ""));
        assertTrue(twice.contains("You are already waiting for the ring - a 1 vs 1."), twice);
        String ready = send(() -> SparkingNetwork.lobbyAction("READY", "", ""));
        assertTrue(ready.contains("Dev is ready - waiting for 1 more"), ready);
        assertTrue(send(() -> SparkingNetwork.lobbyAction("LEAVE", "", "")).contains("[to Dev] Dev left."));

        // A field with byes instead of roster fighters cannot begin with one player: the watchman
        // drops it and tells him (it once staged the same lobby over and over, into a stack overflow).
        send(() -> SparkingNetwork.lobbyAction("TOURNAMENT", "", ""));
        assertTrue(send(() -> SparkingNetwork.lobbyAction("FILL", "", "")).contains("Empty places will be left empty - byes."));
        String dropped = send(() -> SparkingNetwork.lobbyAction("LOCK", "", ""));
        assertTrue(dropped.contains("could not be staged") && dropped.contains("[to Dev] That fight could not be started."), dropped);
        assertFalse(dropped.contains("StackOverflow"), dropped);

        // The announcer's list is built at server start (blocked in this host by the self test's
        // stop); its listener is run here as the start would.
        SparringGate.onServerStarted(new ServerStartedEvent(host.server()));
        send(() -> SparkingNetwork.lobbyAction("TOURNAMENT", "", ""));
        String field = send(() -> SparkingNetwork.lobbyAction("LOCK", "", ""));
        assertTrue(field.contains("a TOURNAMENT of 8 began at") && field.contains("1 players, 7 from the roster"), field);
        assertTrue(field.contains("Screen open: com.nornelio.dmzsparking.client.TournamentBoardScreen"), field);
        assertTrue(host.run("tick 200").contains("[Tournament] the bell has gone."));
        // Dev leaves the ring (the board's leave button): he is out and the bout is judged.
        String judged = send(() -> SparkingNetwork.leaveTournament());
        assertTrue(judged.contains("[Tournament] judging: slot 0 -> downed") && judged.contains("saga_giran wins"), judged);
    }

    /** The universal arena is built from its blueprint in time slices: a ring of the stage stone
     *  that the tournaments find, with two fight spots, and the crowd around it. */
    @Test
    void universalArenaIsBuilt() {
        host.run("tick 40");
        String all = host.output();
        assertTrue(all.contains("[Arena] Blueprint read: 9 x 3 x 9") && all.contains("[Arena] Build finished, 81 blocks placed."), all);
        assertTrue(all.contains("[Spectators] 5 spectators placed, ring centre at BlockPos{x=0, y=-53, z=0}."), all);
        ServerLevel arena = host.server().m_129880_(SuperPlaces.ARENA);
        BlockPos centre = TournamentArena.ringCentre(arena, new BlockPos(3, -50, 2), TournamentState.Kind.TENKAICHI);
        assertEquals(new BlockPos(0, -53, 0), centre);
        assertEquals(List.of(new BlockPos(-2, -52, 0), new BlockPos(2, -52, 0)),
                TournamentArena.fightSpots(arena, centre, TournamentState.Kind.TENKAICHI));
        assertEquals(5, arena.m_6249_(null, new AABB(centre).m_82400_(16), e -> e.m_19880_().contains(Spectators.MARKER)).size());
    }

    /** The world lasts: a tournament running at the stop is staged again after the next start in the
     *  same folder, its cut-off bout on the marks of the ring the world kept. */
    @Test
    void aRunningTournamentIsStagedAgainAfterARestart() throws Exception {
        host.run("op");
        host.run("/tp 40.5 66 0.5");
        host.run("tick 20");
        ring();
        send(() -> SparkingNetwork.lobbyAction("LEAVE", "", ""));
        String begun = send(() -> SparkingNetwork.startTournament("TENKAICHI", false, "", List.of(),
                List.of("saga_goku_early", "saga_cui"), List.of(0, 1))) + host.run("tick 200");
        assertTrue(begun.contains("[Tournament] both in the ring: saga_goku_early at BlockPos{x=35,")
                && begun.contains("the bell has gone"), begun);
        String marks = begun.lines().filter(l -> l.contains("both in the ring: saga_goku_early")).findFirst().orElseThrow();
        host.stop();
        host = ExampleHost.start(dir);
        String again = host.output() + host.run("tick 200");
        assertTrue(again.contains("[Tournament] staging slot 1 against slot 2 at BlockPos{x=40,")
                && again.contains(marks) && again.contains("the bell has gone"), again);
    }

    @Test
    void v2ArenaIsPaused() {
        String refused = send(() -> V2Network.sendToServer(ActionC2SPacket.pvpOpen()));
        assertTrue(refused.contains("[to Dev action bar] The arena is switched off for now."), refused);
    }

    @Test
    void tournamentFromTheSetupScreen() {
        ring();
        assertTrue(send(() -> SparkingNetwork.requestTournament("NOSUCH")).lines().noneMatch(l -> l.startsWith("[host] Screen open")));
        String setup = send(() -> SparkingNetwork.requestTournament("TENKAICHI"));
        assertTrue(setup.contains("Screen open: com.nornelio.dmzsparking.client.TournamentSetupScreen"), setup);
        assertTrue(host.run("screen").contains("WORLD MARTIAL ARTS TOURNAMENT"));
        String unknown = send(() -> SparkingNetwork.startTournament("TENKAICHI", true, "", List.of(),
                List.of("saga_goku_early", "saga_vegeta_nosuch"), List.of(0, 1)));
        assertTrue(unknown.contains("[to Dev] There is no fighter by that name."), unknown);
        String twice = send(() -> SparkingNetwork.startTournament("TENKAICHI", true, "", List.of(),
                List.of("saga_goku_early", "saga_goku_early"), List.of(0, 1)));
        assertTrue(twice.contains("[to Dev] The same fighter cannot enter twice."), twice);
        String opened = send(() -> SparkingNetwork.startTournament("TENKAICHI", true, "", List.of(),
                List.of("saga_goku_early", "saga_cui", "saga_frieza_fp"), List.of(0, 1, 2)));
        // The ring still holds the lobby tournament (or is free, when this runs first).
        assertTrue(opened.contains("The ring is busy - your tournament is in the queue")
                || opened.contains("vs   entity.dragonminez.saga_"), opened);
    }
}
