/*
 * Drives a test server started once for the class to check three far-world scenes: the Hell
 * battlefield offered only in the Otherworld for GT quests 23 to 25, the New Namek farewell at the
 * player's own pod once frieza_saga:16 is done, and the Yardrat greeting, Pybara meeting and first
 * lesson. All tests share the one host and its player, so quest completions and FarWorlds marks
 * made in one test stay for the others. A test that switches the player's level saves it first and
 * hands it back at its end. Results are read from the text host.run returns, matched on "[to Dev]"
 * lines.
 */
package com.nornelio.dmzsparking.farworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.story.Encounters;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hell battlefield for GT 23-25, New Namek farewell, Yardrat lessons. */
class FarSceneJobsTest {
    /**
     * Static so JUnit makes one folder before boot and keeps it for every test in the class.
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
        // If start threw, host is still null; the check keeps an NPE here from hiding that first
        // error.
        if (host != null) host.stop();
    }

    @Test
    void hellBattlefieldIsRegisteredForGt23To25Only() {
        var dev = host.player();
        // Each quest id must have a waiting encounter keyed by the player's m_20148_ value,
        // whatever level he stands in.
        for (String q : new String[]{"gt_saga:23", "gt_saga:24", "gt_saga:25"})
            assertNotNull(Encounters.waiting(dev.m_20148_(), q), q + " has no battlefield");
        // Dev stands on Earth, not in the Otherworld: no place there.
        assertNull(Encounters.placeOf(dev, "gt_saga:23"), "battlefield offered on Earth");
        // Kept so the player's level can be handed back at the end; later tests share him and
        // would otherwise begin in the Otherworld.
        var back = dev.m_284548_();
        dev.m_5489_(host.server().createLevel(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld"))));
        // In the Otherworld all three quests wait at the same spot of Hell's ground.
        var spot = Encounters.placeOf(dev, "gt_saga:23");
        assertNotNull(spot, "no battlefield in the Otherworld");
        // Quests 23 and 25 are compared; quest 24 was only checked for registration in the loop
        // above.
        assertEquals(spot, Encounters.placeOf(dev, "gt_saga:25"));
        dev.m_5489_(back);
    }

    @Test
    void newNamekFarewellAtTheOwnPod() {
        var dev = host.player();
        var earth = dev.m_284548_();
        // Lays 17 by 17 (289) stone blocks at y 63 round the origin, so the player at y 64 and the
        // pod stand on solid ground.
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++)
                earth.m_46597_(new net.minecraft.core.BlockPos(x, 63, z), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
        dev.m_6021_(0.5, 64.0, 0.5);
        var pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), earth);
        // Two blocks east of the player, well inside the stone patch.
        pod.m_6027_(2.5, 64.0, 0.5);
        earth.m_7967_(pod);
        // Runs before frieza_saga:16 is completed, so any New Namek text here means the farewell
        // ignored its quest.
        String early = host.run("tick 40");
        assertTrue(!early.contains("New Namek"), "farewell before Frieza: " + early);
        var quests = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, dev)
                .orElse(null).getPlayerQuestData();
        quests.completeQuest("frieza_saga:16");
        // Someone else's pod: no farewell.
        String notOwn = host.run("tick 40");
        // Both must hold: no talk started and no New Namek text, with the quest now done.
        assertTrue(!Talks.busy(dev) && !notOwn.contains("New Namek"), "someone else's pod: " + notOwn);
        host.run("interact space_pod");
        host.run("tick 20");
        assertTrue(Talks.busy(dev), "no farewell at the own pod");
        // 600 ticks let the farewell run to its end, after which the "umzug" mark must be set.
        String out = host.run("tick 600");
        assertTrue(FarWorlds.has(dev, "umzug") && out.contains("[to Dev] New namek open"), out);
        host.run("sneak");
    }

    @Test
    void yardratLessonsGreetAndStart() {
        var dev = host.player();
        var back = dev.m_284548_();
        var yardrat = host.server().createLevel(FarWorlds.YARDRAT);
        dev.m_8127_();
        dev.m_5489_(yardrat);
        // Starting point in front of the arrival platform; the same spot is used with and without
        // access.
        dev.m_6021_(0.5, 80.0, -33.5);
        // Without access: no greeting at the platform.
        assertTrue(!host.run("tick 200").contains("Yardrat arrival"), "greeted without access");
        FarWorlds.mark(dev, "yardrat");
        String open = host.run("tick 200");
        // The second run of 100 ticks must carry no "arrival", so the greeting is given once only.
        assertTrue(open.contains("[to Dev] Yardrat arrival") && !host.run("tick 100").contains("arrival"), open);
        var p = YardratTraining.pybaraSpot();
        // One block east of Pybara's spot, close enough for the meeting.
        dev.m_6021_(p.f_82479_ + 1, p.f_82480_, p.f_82481_);
        String meet = host.run("tick 600");
        assertTrue(meet.contains("[to Dev] Yardrat go start") && FarWorlds.has(dev, "pybara"), meet);
        dev.m_6021_(66.5, 81.0, -23.5); // he drops onto the start circle on the terrace
        String lesson = host.run("tick 20");
        // The first lesson starts: Dev is told its stage and set onto a pillar head.
        assertTrue(lesson.contains("[to Dev] ")
                && dev.m_20182_().m_82554_(new net.minecraft.world.phys.Vec3(66.5, 80.0, -23.5)) > 2.0, lesson);
        dev.m_5489_(back);
        // Leaving the world ends the round: no lesson counted.
        host.run("tick 20");
        // Lessons stay 0 because the round ended before being counted.
        assertEquals(0, FarWorlds.lessons(dev));
    }
}
