/*
 * Drives one example host through a player-built ship's life: a core with three part blocks on a
 * stone floor, its card, the name, paint, upgrade and launch commands, packing into a capsule,
 * deploying it back, launching into space and setting a course. Each step sends host commands and
 * checks the text they return; output that arrives outside a run call is read by slicing the
 * host's whole output from a remembered length. The steps share one player, level and core
 * position and must run in this order, since deploying needs the capsule packing gave and the last
 * launch needs the deployed core.
 */
package com.nornelio.dmzsparking.vehicle.own;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A ship built by the player: its core, the menu and the commands on it. */
class OwnShipJobsTest {
    /**
     * Per-class temporary folder that holds the host's world and config.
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
        // The host stays null when its start threw, so stopping is skipped then.
        if (host != null) host.stop();
    }

    @Test
    void buildAnOwnShipAndManageIt() {
        ServerPlayer p = host.player();
        ServerLevel level = p.m_284548_();
        BlockPos core = new BlockPos(3, 64, 0);
        // Stone at height 63 over x 0 to 6 and z -2 to 2 gives the build a floor, which the
        // capsule is later set down on.
        for (int x = 0; x <= 6; x++) for (int z = -2; z <= 2; z++) level.m_7731_(new BlockPos(x, 63, z), Blocks.STONE.m_49966_(), 3);
        BlockState coreState = OwnShipRegistration.CORE.get().m_49966_();
        level.m_7731_(core, coreState, 3);
        // Setting the block alone passes no player; this call hands over Dev and a core stack, and
        // the card is then expected to read "Owner: Dev".
        coreState.m_60734_().m_6402_(level, core, coreState, p, new ItemStack(OwnShipRegistration.CORE_ITEM.get()));
        level.m_7731_(core.m_7494_(), OwnShipRegistration.PLATING.get().m_49966_(), 3);
        level.m_7731_(core.m_122029_(), OwnShipRegistration.THRUSTER.get().m_49966_(), 3);
        level.m_7731_(core.m_122024_(), OwnShipRegistration.WINDOW.get().m_49966_(), 3);
        p.m_6021_(1.5, 64, 0.5);
        String opened = host.run("useblock 3 64 0") + host.run("tick 2");
        assertTrue(opened.contains("ChoiceScreen \"Dev's ship\""), opened);
        String card = host.run("screen");
        // Four blocks: the core, the plating above, the thruster and the window beside it; the
        // floor stones are not counted.
        assertTrue(card.contains("4 / 2048") && card.contains("Owner: Dev"), card);
        assertTrue((host.run("/dmzsparking ownship name Kaiser") + host.run("tick 1")).contains("ChoiceScreen \"Kaiser\""));
        String paint = host.run("/dmzsparking ownship paint red") + host.run("/dmzsparking ownship paint nosuch");
        // The colour is known but Dev holds no red dye, so it is refused; "nosuch" is refused as
        // no colour at all.
        assertTrue(paint.contains("[to Dev] No dye: color.minecraft.red") && paint.contains("[to Dev] No colour: nosuch"), paint);
        assertTrue((host.run("/dmzsparking ownship upgrade") + host.run("tick 1")).contains("ChoiceScreen \"Upgrade\""));
        // The next engine tier is paid in DragonMineZ' vehicle engines, which Dev has none of.
        String upgrade = host.run("screen");
        assertTrue(upgrade.contains("Cost: 1, item.dragonminez.vehicle_engin") && upgrade.contains(": Cannot pay"), upgrade);
        assertTrue((host.run("/dmzsparking ownship launch") + host.run("tick 1")).contains("ChoiceScreen \"Launch title: Kaiser\""));
        // The first pack only asks; "confirm" packs, and 40 ticks let the blocks be taken.
        String packed = host.run("/dmzsparking ownship pack") + host.run("/dmzsparking ownship pack confirm") + host.run("tick 40");
        assertTrue(packed.contains("[to Dev] Capsule given: Kaiser") && packed.contains(": 4 blocks."), packed);
        assertTrue(level.m_8055_(core).m_60795_() && level.m_8055_(core.m_122029_()).m_60795_(), "the ship stays after packing");
        // The capsule just given still exists, so there is none to reissue.
        assertTrue(host.run("/dmzsparking ownship capsule").contains("[to Dev] None to reissue"));

        // The capsule set down on the floor beside: the deploy card, then the ship again.
        ItemStack capsule = p.m_150109_().f_35974_.stream()
                .filter(st -> st.m_41720_() == OwnShipRegistration.CAPSULE.get()).findFirst().orElseThrow();
        p.m_21008_(InteractionHand.MAIN_HAND, capsule);
        // Using the capsule on the floor block under the core's spot offers the deploy card.
        String offered = host.run("useblock 3 63 0") + host.run("tick 1");
        assertTrue(offered.contains("ChoiceScreen \"Deploy title: Kaiser\""), offered);
        String deployed = host.run("/dmzsparking ownship deploy") + host.run("tick 60");
        // All 4 packed blocks come back, the same count the card and the pack showed.
        assertTrue(deployed.contains("[to Dev] Deploying: Kaiser") && deployed.contains("4 of 4 blocks set"), deployed);
        assertTrue(level.m_8055_(core).m_60734_() instanceof ShipCoreBlock, "no core after deploying");

        // Launched from its core's card: the ship flies.
        host.run("useblock 3 64 0");
        // Launch lines come over the following ticks, so the output is read from this length
        // onward.
        int from = host.output().length();
        host.run("/dmzsparking ownship launch confirm");
        host.run("tick 100");
        String launched = host.output().substring(from);
        assertTrue(launched.contains("[to Dev] Departed") && launched.contains("Dev left the sky of EARTH - in space"), launched);
        assertTrue(p.m_20202_() instanceof OwnShipBody && p.m_9236_().m_46472_().m_135782_().toString().equals("dmzsparking:space"),
                "Dev is not aboard in space: " + p.m_20202_());
        // A course from the star chart, as its client sends it.
        from = host.output().length();
        // Sent straight through the network class, as the star chart's client would send it.
        com.nornelio.dmzsparking.divine.SparkingNetwork.sendPodCourse("NAMEK", false);
        host.run("tick 200");
        String course = host.output().substring(from);
        assertTrue(course.contains("[to Dev action bar] Course set: Namek") && course.contains("landing candidate"), course);
        assertTrue(ExampleHost.ENTITY_RENDERERS.get(OwnShipRegistration.BODY.get()) != null, "no renderer for the flying own ship");
        host.run("/dmzsparking ownship close");
        // After the close command, launch is expected to find no core.
        assertTrue(host.run("/dmzsparking ownship launch").contains("[to Dev] No core"));
    }
}
