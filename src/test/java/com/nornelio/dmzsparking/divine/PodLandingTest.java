/*
 * Checks that a space pod arriving buried in rock is lifted out only when an arrival is pending.
 * arrive puts Dev at a point, moves him to the target level if he is elsewhere, and spawns a pod
 * at the same point in the same tick. It reports whether the pod ended higher than placed. The
 * test buries y 45 in stone on Vampa and on Earth, expects a lift on both arrivals, then expects
 * none once a tick has cleared the pending arrival.
 */
package com.nornelio.dmzsparking.divine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A pod arriving buried on one of the mod's worlds is lifted to the surface. */
class PodLandingTest {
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

    /** Dev changes to the world (the host posts PlayerChangedDimension) and his pod joins there in the same tick. */
    private static boolean arrive(ResourceKey<Level> to, double x, double y, double z) {
        var dev = host.player();
        var level = host.server().m_129880_(to);
        dev.m_6021_(x, y, z);
        // Changes level only when Dev is elsewhere; a repeat arrival on the same level posts no
        // change.
        if (dev.m_9236_() != level) dev.m_5489_(level);
        SpacePodEntity pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), level);
        pod.m_6034_(x, y, z);
        level.m_7967_(pod);
        // With stone from y 40 to 50, a pod placed at 45 and lifted onto the rock gives true; left
        // in place it gives false.
        return pod.m_20186_() > y;
    }

    @Test
    void buriedPodIsLiftedOnlyOnOurRoutes() {
        ResourceKey<Level> vampa = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("dmzsparking", "vampa"));
        // The host's createLevel makes sure the dmzsparking:vampa level exists before blocks are
        // set in it.
        var level = host.server().createLevel(vampa);
        // Fills x 300, z 300 from y 40 to 50 with stone, so that y 45 is buried.
        for (int y = 40; y <= 50; y++) level.m_7731_(new BlockPos(300, y, 300), Blocks.STONE.defaultBlockState(), 3, 512);
        // Marks the output so a failure message shows only what this arrival printed.
        int from = host.output().length();
        assertTrue(arrive(vampa, 300.5, 45, 300.5), "the buried pod stayed in the rock:\n" + host.output().substring(from));
        var over = host.server().m_129783_();
        // The same stone column on the overworld for the return arrival.
        for (int y = 40; y <= 50; y++) over.m_7731_(new BlockPos(300, y, 300), Blocks.STONE.defaultBlockState(), 3, 512);
        host.run("tick 1"); // back on Earth: the pending arrival is gone by the next tick
        assertTrue(arrive(Level.f_46428_, 300.5, 45, 300.5), "the pod arriving on Earth from Vampa stayed buried");
        host.run("tick 1");
        // A second Earth arrival, a tick after the first, has no pending arrival, so the pod must
        // stay where it was placed.
        assertTrue(!arrive(Level.f_46428_, 300.5, 45, 300.5), "a pod with no arrival pending was moved");
    }
}
