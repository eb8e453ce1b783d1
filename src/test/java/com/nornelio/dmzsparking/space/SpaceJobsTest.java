/*
 * Starts one ExampleHost for the class and checks the space code through its log lines. A player
 * put into the ship interiors world with no ship is sent back to the overworld. Pod course, launch
 * and Frieza ship requests sent without a pod are refused, and a space control packet must log no
 * stack frame of this package. Both tests share the host and its growing output, read through
 * slices that start at a recorded length.
 */
package com.nornelio.dmzsparking.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Space: the ship out of service empties its interiors, the border of our own
 *  dimensions, the pod's course and controls sent without a pod. */
class SpaceJobsTest {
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

    /**
     * Fetches the level of a dmzsparking dimension from the running server by its registry key.
     */
    static ServerLevel level(String path) {
        return host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dmzsparking", path)));
    }

    /**
     * Notes the output's length, runs the packet call, ticks twice so the server handles it, and
     * returns only text written since, so earlier lines cannot satisfy an assertion.
     */
    static String send(Runnable packet) {
        int from = host.output().length();
        packet.run();
        host.run("tick 2");
        return host.output().substring(from);
    }

    @Test
    void shipInteriorsAreEmptiedWhileOutOfService() {
        ServerLevel interiors = level("ship_interiors");
        // Recorded before the player moves, so the move's own log line falls inside the slice.
        int from = host.output().length();
        host.player().m_5489_(interiors);
        // The border's centre value must read 0.0.
        assertEquals(0.0, interiors.m_6857_().m_6347_(), "the interiors' border is off centre");
        host.run("tick 40");
        String moved = host.output().substring(from);
        assertTrue(moved.contains("[Ship] Dev was in the ship interiors world where no ship is (came in) - brought to the world spawn."), moved);
        // After forty ticks the player must be back in minecraft:overworld.
        assertEquals("minecraft:overworld", host.player().m_9236_().m_46472_().m_135782_().toString());
    }

    @Test
    void podCourseAndControlsWithoutAPod() {
        // With the flag false the request is a course and is refused for not being in flight; with
        // true it is a launch, refused for not being in a pod; frieza_ship is answered by the
        // Origin handler.
        assertTrue(send(() -> SparkingNetwork.sendPodCourse("dmzsparking:vegeta", false))
                .contains("[Travel] Dev asked for course dmzsparking:vegeta - refused: not_in_flight."));
        assertTrue(send(() -> SparkingNetwork.sendPodCourse("dmzsparking:vegeta", true))
                .contains("[Travel] Dev asked for launch to dmzsparking:vegeta - refused: not_in_pod."));
        assertTrue(send(() -> SparkingNetwork.sendPodCourse("frieza_ship", true))
                .contains("[Origin] Dev asked to visit the Frieza ship - refused: not_in_pod."));
        String control = send(() -> SparkingNetwork.sendSpaceControl(1));
        // No stack frame of ours: late self-test and texture lines of other threads may fall in this window.
        assertTrue(!java.util.regex.Pattern.compile("at com\\.nornelio\\.dmzsparking\\.[\\w.$]+\\(").matcher(control).find(), control);
    }
}
