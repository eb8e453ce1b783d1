package com.nornelio.dmzsparking.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.events.LockOnEvent;
import com.nornelio.dmzsparking.client.lockon.LockOnAim;
import com.nornelio.dmzsparking.client.menu.frame.StarChartPage;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.space.PodHandoverC2SPacket;
import com.nornelio.dmzsparking.space.SpaceControlC2SPacket;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.travel.TravelPod;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's own keys: star chart, pod autopilot, lock-on cycle. */
class KeysJobsTest {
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

    /** The mod's channel. */
    static SimpleChannel channel() throws Exception {
        var field = SparkingNetwork.class.getDeclaredField("channel");
        field.setAccessible(true);
        return (SimpleChannel) field.get(null);
    }

    /** The space-control packets this client sent so far. */
    static List<Integer> controls() throws Exception {
        return channel().deliveries().stream()
                .filter(d -> d.message() instanceof SpaceControlC2SPacket)
                .map(d -> ((SpaceControlC2SPacket) d.message()).action()).toList();
    }

    /** Dev boards a pod flying by hand in space on the server; the game's tracking brings it and its rider to the client. */
    static void boardPod(StarSystem.Body to) {
        var dev = host.player();
        TravelPod pod = new TravelPod(SparkingEntities.TRAVEL_POD.get(), dev.m_284548_());
        pod.m_146884_(dev.m_20182_());
        pod.flySpace(to);
        dev.m_284548_().m_7967_(pod);
        dev.m_7998_(pod, true);
        host.run("tick 1");
    }

    /** SpaceHud.onClientTick: star chart key and autopilot key, in a pod flying in space and on foot. */
    @Test
    void starChartAndAutopilotKeys() throws Exception {
        var mc = host.minecraft();
        // Mistake: on foot there is no chart to open and no autopilot to start.
        host.run("key key.dmzsparking.star_chart");
        host.run("key key.dmzsparking.pod_autopilot");
        assertNull(mc.screen);
        assertTrue(controls().isEmpty(), controls().toString());
        boardPod(StarSystem.Body.NAMEK);
        String chart = host.run("key key.dmzsparking.star_chart");
        assertInstanceOf(StarChartPage.class, mc.screen, chart);
        host.run("esc");
        host.run("key key.dmzsparking.pod_autopilot");
        assertEquals(List.of(1), controls());
        host.player().m_8127_();
        host.run("tick 1");
    }

    /** The client's movement input of a tick (MovementInputUpdateEvent -> SpaceSteering.onInput): sneaking at the helm stays seated. */
    @Test
    void podSteering() throws Exception {
        var mc = host.minecraft();
        boardPod(StarSystem.Body.EARTH);
        host.run("tick 50");
        // His client sends the pod's moves, as the game's client sends the vehicle it steers: the server
        // held the first until his client answered the pod's handover.
        assertTrue(channel().deliveries().stream().anyMatch(d -> d.message() instanceof PodHandoverC2SPacket),
                "no handover of the steered pod was answered");
        int sent = controls().size();
        String told = host.run("key key.sneak");
        assertTrue(told.contains("Stay seated"), told);
        assertTrue(host.player().m_20202_() instanceof TravelPod, "the sneak reached the normal dismount");
        // Mistake: steering while the pod flies by hand (not holding or charging) asks nothing.
        host.run("key key.forward");
        assertEquals(sent, controls().size());
        host.player().m_8127_();
        host.run("tick 1");
    }

    /** SparkingLockOn.onClientTick: the cycle key without Ki Sense locks nothing. */
    @Test
    void lockOnCycle() {
        host.run("key key.dmzsparking.lock_cycle");
        assertNull(LockOnEvent.getLockedTarget());
    }

    /** LockOnAim.angle, the cone ranking's measure: hit ray, off-axis box, box past the reach. */
    @Test
    void lockOnAimAngles() {
        Vec3 eye = Vec3.f_82478_;
        Vec3 look = new Vec3(0, 0, 1);
        assertEquals(0.0, LockOnAim.angle(eye, look, new AABB(-0.5, -0.5, 9.5, 0.5, 0.5, 10.5), 20));
        assertEquals(Math.PI / 4, LockOnAim.angle(eye, look, new AABB(9.5, -0.5, 9.5, 10.5, 0.5, 10.5), 20), 1e-6);
        // Straight ahead but beyond the ray's reach: measured by its centre, which lies on the axis.
        assertEquals(0.0, LockOnAim.angle(eye, look, new AABB(-0.5, 2, 29.5, 0.5, 3, 30.5), 20), 0.1);
        assertEquals(Math.PI, LockOnAim.angle(eye, look, new AABB(-0.5, -0.5, -10.5, 0.5, 0.5, -9.5), 20), 1e-6);
    }
}
