package com.nornelio.dmzsparking.origin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start question and the prologues of characters made while the world watches:
 * each joins without a character, makes one of his race, and answers the start card.
 */
class OriginPrologueJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
        host.run("op");
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /** A player joins, makes a character of the race in DragonMineZ' creation screen, and is asked his start; what was printed meanwhile. */
    private static ServerPlayer newcomer(String name, String race, StringBuilder told) {
        int from = host.output().length();
        System.setProperty(ExampleHost.NEW_CHARACTER, race);
        host.run("join " + name);
        host.run("tick 240");
        told.append(host.output().substring(from));
        return host.player(name);
    }

    @Test
    void frostDemonPrologueOnFriezasShipAndItsSkip() {
        StringBuilder told = new StringBuilder();
        ServerPlayer fro = newcomer("Fro", "frostdemon", told);
        assertTrue(told.toString().contains("[Prologue] Fro (frostdemon) is new - asked his start"), told.toString());
        StartChoice.choose(fro, "prologue");
        String ship = host.run("tick 300");
        assertEquals(OriginWorld.FROST.dimension(), fro.m_9236_().m_46472_(), "Fro is not on the ship:\n" + ship);
        FrostPrologue.Step step = FrostPrologue.step(fro);
        assertNotNull(step, "no Frost prologue runs");
        String status = host.run("/dmzsparking origin prologue status Fro");
        assertTrue(status.contains("[to Dev] Fro stands at " + step.id()), status);
        // A death on the ship while his prologue runs wakes him at the step's checkpoint.
        String died = host.run("/damage Fro 1000") + host.run("tick 5");
        assertTrue(fro.m_6084_() && OriginWorld.FROST.dimension().equals(fro.m_9236_().m_46472_()), "Fro died on the ship:\n" + died);
        // The duty officer on the command deck gives the orders: Fro steps up and right-clicks him.
        host.run("as Fro op");
        host.run("as Fro /tp 13 86 50");
        String orders = host.run("tick 5") + host.run("as Fro interact quest_npc");
        assertTrue(orders.contains("Fro: the duty officer gives the orders"), orders);

        String skip = host.run("/dmzsparking prologue skip Fro confirm");
        assertTrue(skip.contains("[to Dev] Fro: prologue skipped - regular start at Classic 1"), skip);
        assertTrue(skip.contains("taken out of dmzsparking:frost_origin to Earth"), skip);
        host.run("tick 40");
        assertNull(FrostPrologue.step(fro), "the prologue still runs");
        assertEquals(Level.f_46428_, fro.m_9236_().m_46472_(), "Fro was left on the ship");

        // Frieza's ship as a guest: a launch towards it from a space pod (C2S course packet).
        int from = host.output().length();
        SparkingNetwork.sendPodCourse(ShipGuests.TARGET, true);
        host.run("tick 1");
        String refused = host.output().substring(from);
        assertTrue(refused.contains("Dev asked to visit the Frieza ship - refused: not_in_pod."), refused);
        SpacePodEntity pod = MainEntities.SPACE_POD.get().m_20615_(fro.m_284548_());
        pod.m_6034_(fro.m_20185_(), fro.m_20186_(), fro.m_20189_());
        fro.m_284548_().m_7967_(pod);
        fro.m_7998_(pod, true);
        ShipGuests.board(fro);
        String boarded = host.run("tick 60");
        assertEquals(OriginWorld.FROST.dimension(), fro.m_9236_().m_46472_(), "the guest did not reach the ship:\n" + boarded);
        assertTrue(ShipGuests.aboard(fro), "Fro is not aboard as a guest");
    }

    @Test
    void saiyanBeginsOnVegetaOthersAtTheirPlaces() {
        StringBuilder told = new StringBuilder();
        ServerPlayer sai = newcomer("Sai", "saiyan", told);
        StartChoice.choose(sai, "prologue");
        host.run("tick 20");
        String status = host.run("/dmzsparking saiyan prologue status Sai");
        assertTrue(status.contains("[to Dev] Sai stands at vegeta."), status);
        assertEquals(PrologueState.Stage.ACTIVE, PrologueState.stage(PrologueState.record(sai)));

        // The Namekian begins in Ajissa's village, the Glind at the Old Kai's pillar: DragonMineZ' structures
        // there are read and he is set down at their point.
        for (String[] who : new String[][] {{"Nam", "namekian", "dragonminez:namek"}, {"Gli", "glind", "dragonminez:sacredkaiplanet"}}) {
            ServerPlayer p = newcomer(who[0], who[1], told);
            StartChoice.choose(p, "prologue");
            String placed = host.run("tick 60");
            assertEquals(PrologueState.Stage.ACTIVE, PrologueState.stage(PrologueState.record(p)), who[1] + " did not begin:\n" + placed);
            assertEquals(who[2], p.m_9236_().m_46472_().m_135782_().toString(), who[0] + " was not set down:\n" + placed);
        }
    }
}
