/*
 * Runs journeys to Vegeta through one shared host: a pod course is refused until Dev has been
 * given dmzsparking.vegeta_unlocked, then DragonMineZ' pod is replaced by a TravelPod that carries
 * Dev up, through space and down by ticks alone. The three ordered tests build on each other, each
 * leaving Dev where the next expects to begin, and the unordered ones, which JUnit's order
 * annotation runs after them, check the world start's ledger, the shipped worlds and the pod halt
 * command. Progress is read from the host's output, taken from an offset noted before each step.
 */
package com.nornelio.dmzsparking.travel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.C2S.TravelToPlanetC2S;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.vegeta.VegetaArrival;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** DragonMineZ' space pod taken over for the journey, the star chart's course, the world start's clean-up. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TravelJobsTest {
    /**
     * Everything the host writes, the world with its ledger included, lives under this directory
     * for the class's run.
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
        if (host != null) host.stop();
    }

    @Test
    @Order(1)
    void podJourneyToVegetaIsTakenOverFromStartToLanding() {
        // The chart's launch without a pod is refused.
        int from = host.output().length();
        // The course is sent as the star chart's launch would send it; Dev sits in no pod yet, so
        // it is refused.
        SparkingNetwork.sendPodCourse("NAMEK", true);
        host.run("tick 2");
        assertTrue(host.output().substring(from).contains("[to Dev action bar] You are not in a pod."));

        ServerPlayer p = host.player();
        ServerLevel overworld = host.server().m_129783_();
        // The pod is put two steps along x from Dev and added to the overworld, so the host's
        // interact line can find it.
        SpacePodEntity pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), overworld);
        pod.m_6034_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_());
        overworld.m_7967_(pod);
        host.run("interact space_pod");
        assertTrue(p.m_20202_() == pod, "Dev did not board the pod");
        // Vegeta is not open for Dev yet: DragonMineZ refuses the pod's course itself.
        from = host.output().length();
        // The request is handled on the server just as the pod's screen would send it; without the
        // unlock DragonMineZ itself answers locked.
        new TravelToPlanetC2S("sparking_vegeta").handle(p);
        host.run("tick 2");
        assertTrue(host.output().substring(from).contains("message.dragonminez.spacepod.locked"));

        // Once Dev has been given dmzsparking.vegeta_unlocked, the same request is taken over.
        p.m_20049_("dmzsparking.vegeta_unlocked");
        // The refused request may have left Dev outside the pod, so he boards again only then.
        if (p.m_20202_() != pod) host.run("interact space_pod");
        from = host.output().length();
        new TravelToPlanetC2S("sparking_vegeta").handle(p);
        host.run("tick 2");
        String taken = host.output().substring(from);
        assertTrue(taken.contains("Dev takes DragonMineZ' pod from minecraft:overworld") && p.m_20202_() instanceof TravelPod, taken);
        // Dev is still in the overworld: the TravelPod rides there, and DragonMineZ' jump to
        // Vegeta did not happen.
        assertTrue(p.m_9236_() == overworld, "DragonMineZ' own jump was not held");
        from = host.output().length();
        // Six runs of 100 ticks, 600 in all, carry the flight through the sky and down to Vegeta's
        // ground.
        for (int i = 0; i < 6; i++) host.run("tick 100");
        String flight = host.output().substring(from);
        assertTrue(flight.contains("Dev came down into the sky of dmzsparking:vegeta") && flight.contains("Dev arrived in dmzsparking:vegeta"), flight);
        assertTrue(VegetaArrival.isVegeta(p.m_9236_().m_46472_()) && p.m_20202_() == null, "Dev is not on Vegeta's ground");
        host.run("op");
        // With the journey over, endtest finds none to stop.
        assertTrue(host.run("/dmzsparking pod endtest").contains("[to Dev] No journey in the book - start one first."));
        host.run("deop");
        // Dev is moved back to the overworld for the next ordered test.
        p.m_5489_(overworld);
    }

    /** Boards a fresh DragonMineZ pod beside Dev and asks it to Vegeta, as its screen does. */
    private static void departForVegeta() {
        ServerPlayer p = host.player();
        ServerLevel level = p.m_284548_();
        SpacePodEntity pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), level);
        pod.m_6034_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_());
        level.m_7967_(pod);
        // The unlock is given before boarding, so one request starts the journey.
        p.m_20049_("dmzsparking.vegeta_unlocked");
        host.run("interact space_pod");
        new TravelToPlanetC2S("sparking_vegeta").handle(p);
        // Two ticks let the takeover happen before the caller checks Dev's mount.
        host.run("tick 2");
    }

    /** A journey goes on after its traveller's logout and login; his death (an operator's /kill) ends it; he respawns. */
    @Test
    @Order(2)
    void journeyOverLogoutLoginAndDeath() {
        ServerPlayer p = host.player();
        p.m_8127_();
        // Dev is brought back to the overworld only if an earlier test left him somewhere else.
        if (p.m_9236_() != host.server().m_129783_()) p.m_5489_(host.server().m_129783_());
        departForVegeta();
        assertTrue(p.m_20202_() instanceof TravelPod, "no journey begun");
        // Forty ticks into the flight Dev is still in its ASCENT phase when he logs out.
        host.run("tick 40");
        int from = host.output().length();
        // Logout and login are posted as Forge events on the same player object, twenty ticks
        // apart.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        host.run("tick 20");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        host.run("tick 20");
        String relog = host.output().substring(from);
        // The journey is not lost while he is away: at login it ends at its landing point, and Dev
        // is set there on Vegeta.
        assertTrue(relog.contains("Dev left in the middle of a journey (ASCENT) - it goes on when he is back.")
                && relog.contains("Dev was on a journey (ASCENT) when he left - it ends at 248, 123, -216 in dmzsparking:vegeta."), relog);
        assertTrue(VegetaArrival.isVegeta(p.m_9236_().m_46472_()), "Dev is not set on Vegeta after his login");
        host.run("op");
        // /kill with no target kills Dev himself, and his death ends the journey.
        String died = host.run("/kill") + host.run("tick 5");
        assertTrue(died.contains("the journey of Dev ends on the way (he died on the way)"), died);
        assertTrue(host.run("/dmzsparking pod endtest").contains("[to Dev] No journey in the book - start one first."));
        host.run("deop");
        // Dev respawns by the death screen's respawn button and comes back in the overworld.
        assertTrue((host.run("click respawn") + host.run("tick 1")).contains("[host] Dev respawned in minecraft:overworld."));
    }

    /** The star chart launches the pod Dev sits in, and sets a new course in space. */
    @Test
    @Order(3)
    void launchAndCourseFromTheStarChart() {
        ServerPlayer p = host.player();
        p.m_8127_();
        if (p.m_9236_() != host.server().m_129783_()) p.m_5489_(host.server().m_129783_());
        // A fixed spot, so the lift-off message can be checked: the pod placed at 2.5, 65, 0.5 is
        // named as 2, 65, 0.
        p.m_6021_(0.5, 65, 0.5);
        ServerLevel level = p.m_284548_();
        SpacePodEntity pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), level);
        pod.m_6034_(2.5, 65, 0.5);
        level.m_7967_(pod);
        host.run("interact space_pod");
        int from = host.output().length();
        // A launch with course VEGETA while Dev sits in the pod.
        SparkingNetwork.sendPodCourse("VEGETA", true);
        host.run("tick 2");
        String launched = host.output().substring(from);
        assertTrue(launched.contains("Dev lifts off from minecraft:overworld at 2, 65, 0 in his pod - course VEGETA")
                && p.m_20202_() instanceof TravelPod, launched);
        from = host.output().length();
        // After 200 ticks the pod has left Earth's sky; the false flag, unlike the launch, only
        // changes the course.
        host.run("tick 200");
        SparkingNetwork.sendPodCourse("NAMEK", false);
        host.run("tick 2");
        // Out in space the pod has found its landing site on Vegeta's ground; the new course goes to Namek's.
        String course = host.output().substring(from);
        assertTrue(course.contains("Dev left the sky of EARTH - in space") && course.contains("Dev's landing site in dmzsparking:vegeta: 248, ")
                && course.contains("[to Dev action bar] Course set: Namek") && course.contains("Dev's landing site in dragonminez:namek: "), course);
        // The operator's endtest stops this journey, so the tests after it find none running.
        p.m_8127_();
        host.run("op");
        host.run("/dmzsparking pod endtest");
        host.run("deop");
    }

    @Test
    void worldStartClearsTheLegacyPlaceholderOnce() throws Exception {
        // The ledger is written at world start; zeno_expo in it shows that world was cleared.
        Path ledger = dir.resolve("world/dmzsparking/legacy_worlds_cleared.txt");
        assertTrue(Files.readString(ledger).contains("zeno_expo"), "no ledger of the cleared placeholder world");
    }

    /** Every world a released version shipped opens, each of its own kind; space's blocks end below the flight. */
    @Test
    void releasedWorldsOpenAndSpaceEndsBelowTheFlight() {
        assertEquals("", LegacyWorlds.probe(host.server()));
        // Space's height limit is expected at -2016, so its blocks stay below the flight.
        assertEquals(-2016, host.server().m_129880_(com.nornelio.dmzsparking.space.ShipVoyage.SPACE).m_151558_());
    }

    @Test
    void podTestStopIsArmedAndDisarmedByAnOperator() {
        host.run("deop");
        // Without operator rights the subcommand does not parse.
        assertTrue(host.run("/dmzsparking pod halt A").contains("[to Dev] Incorrect argument"));
        host.run("op");
        String armed = host.run("/dmzsparking pod halt A");
        assertTrue(armed.contains("[to Dev] Pod test stop armed at A"), armed);
        assertTrue(host.run("/dmzsparking pod halt off").contains("[to Dev] Pod test stop off."));
        // Any point but A, B, C or off is refused with the list of allowed ones.
        assertTrue(host.run("/dmzsparking pod halt X").contains("[to Dev] Point A, B, C or off."));
        host.run("deop");
    }
}
