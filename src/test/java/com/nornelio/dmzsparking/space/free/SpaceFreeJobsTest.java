/*
 * Drives the /dmzsparking space commands and the free-space rules on one shared host. A
 * non-operator is refused; then breath is granted and reported, and an encounter away from space
 * is refused. The player then floats at an open spot in the space dimension, survives the arena
 * sweep, starts a wreck and loses breath. The stranded rule sets him down in the overworld, and
 * the wreck is cleared. Each step relies on the state the one before left, so their order matters.
 */
package com.nornelio.dmzsparking.space.free;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** Free floating in space: the breath commands, floating in space, a wreck. */
class SpaceFreeJobsTest {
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

    @Test
    void breathFloatAndWreck() {
        // Before op the command tree rejects the subcommand, which shows as an incorrect argument.
        String refused = host.run("/dmzsparking space breath grant Dev");
        assertTrue(refused.contains("Incorrect argument"), refused);
        host.run("op");
        // An unknown name is refused with the standard no-player message.
        assertTrue(host.run("/dmzsparking space breath grant Nobody").contains("No player was found"));
        assertTrue(host.run("/dmzsparking space breath grant Dev").contains("[to Dev] Granted: Dev"));
        // After the grant, status must read exactly Dev, Yes, -, wish.
        assertTrue(host.run("/dmzsparking space breath status Dev").contains("[to Dev] Status: Dev, Yes, -, wish"));
        // Dev is still on earth, so an encounter is refused.
        assertTrue(host.run("/dmzsparking space encounter Dev").contains("[to Dev] Not in space"));
        var dev = host.player();
        // Dev goes into the space dimension before the search, since the encounter below needs him
        // there.
        dev.m_5489_(level("space"));
        // This one time value is passed unchanged to every SpaceEncounters.open call.
        double day = host.server().m_129783_().m_46468_();
        net.minecraft.world.phys.Vec3 open = null;
        // Tries up to 399 candidates on one line, (500, 0, 300) for i = 1, (1000, 0, 600) for i =
        // 2 and so on, and keeps the first that open reports true for.
        for (int i = 1; i < 400 && open == null; i++) {
            var c = new net.minecraft.world.phys.Vec3(i * 500.0, 0, i * 300.0);
            if (SpaceEncounters.open(c, day)) open = c;
        }
        // Dev now stands at the found spot.
        dev.m_6021_(open.f_82479_, open.f_82480_, open.f_82481_);
        // The arena's sweep every 100 ticks leaves a body the space code holds weightless.
        String floated = host.run("tick 100");
        // The sweep must not report Dev left behind, and he must still be in dmzsparking:space.
        assertFalse(floated.contains("[Arena] Dev was left"), floated);
        assertEquals("dmzsparking:space", dev.m_9236_().m_46472_().m_135782_().toString(), "Dev did not stay floating in space");
        var border = dev.m_9236_().m_6857_();
        assertEquals(0.0, border.m_6347_(), "space's border is off centre");
        // At the open spot the encounter must start wreck 1 and tell Dev it started.
        String wreck = host.run("/dmzsparking space encounter Dev");
        assertTrue(wreck.contains("[SpaceFree] wreck 1 for Dev at ") && wreck.contains("[to Dev] Started: Dev"), wreck);
        // Revoke and forty ticks are joined, so the stranded rule's line counts whichever call
        // logs it.
        String lost = host.run("/dmzsparking space breath revoke Dev") + host.run("tick 40");
        assertTrue(lost.contains("set down by the stranded rule"), lost);
        assertEquals("minecraft:overworld", dev.m_9236_().m_46472_().m_135782_().toString(), "Dev was left in space");
        // The clear line may come in the revoke window or in the next forty ticks; either passes.
        assertTrue(host.run("tick 40").contains("wreck 1 cleared - nobody is near") || lost.contains("wreck 1 cleared"), "the wreck stayed");
    }
}
