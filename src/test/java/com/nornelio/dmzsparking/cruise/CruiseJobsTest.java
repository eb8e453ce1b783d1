/*
 * Exercises the cruise ship's command branches and the ship furniture through one ExampleHost,
 * started once for the class in a temporary folder. Each host.run call returns the text the host
 * printed, and the tests match phrases in it. The first test steps Dev through operator status and
 * the ship's states in order: away, called and berthed, then sent off. The second places a chair
 * and a fridge and checks who gets seated. Both tests share the host, its world and Dev's operator
 * status.
 */
package com.nornelio.dmzsparking.cruise;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Princess Bulma: called by an operator, her search, berth and departure. */
class CruiseJobsTest {
    @TempDir
    static Path dir;
    /**
     * Shared by both tests, so a block, a seat or operator status left by one test is seen by the
     * other.
     */
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        // If start threw, host is still null, and calling stop would add a NullPointerException on
        // top of the boot failure.
        if (host != null) host.stop();
    }

    @Test
    void calledShipBerthsOnTheWarmSeaAndIsSentOff() {
        // Starts as a non-operator so the refusal of call below is really checked.
        host.run("deop");
        assertTrue(host.run("/dmzsparking cruise").contains("[to Dev] The ship is away"));
        // A non-operator gets the parser's Incorrect argument, so the call branch is never reached
        // without op.
        assertTrue(host.run("/dmzsparking cruise call").contains("[to Dev] Incorrect argument"), "call without op");
        host.run("op");
        // Depart before any berth must answer Not here.
        assertTrue(host.run("/dmzsparking cruise depart").contains("[to Dev] Not here"));
        // The nearest warm sea of the world lies 1024 blocks off the spawn: the ship comes, is built and berths.
        String berthed = host.run("/dmzsparking cruise call") + host.run("tick 400");
        // The call's reply and 400 ticks of output are joined, so one check sees both the
        // immediate answer and the later berth messages: anchor at x 1056, y 62, z 1008.
        assertTrue(berthed.contains("[to Dev] Called") && berthed.contains("Berthed: 1056, 1008")
                && berthed.contains("lies at anchor at 1056, 62, 1008"), berthed);
        assertTrue(host.run("/dmzsparking cruise").contains("[to Dev] The ship is berthed at"));
        ServerLevel overworld = host.server().m_129783_();
        BlockPos at = new BlockPos(1056, 62, 1008);
        // Reads the block at the anchor so that the build is proven in the world, not only
        // reported in the output.
        assertTrue(overworld.m_8055_(at).m_60734_() == Blocks.OAK_PLANKS, "the template's block is not built");
        // Hands off the Princess: Dev, an operator but not in creative, may not break her.
        host.run("/tp 1056 63 1008");
        // Dev stands right above the anchor block, so the break reaches a block of the built ship.
        String smash = host.run("break 1056 62 1008");
        assertTrue(smash.contains("it stays"), "the berthed ship could be broken:\n" + smash);
        // Depart, then 20 ticks, then a status query: the countdown must read 5 and the status
        // must say the ship leaves soon.
        String off = host.run("/dmzsparking cruise depart") + host.run("tick 20") + host.run("/dmzsparking cruise");
        assertTrue(off.contains("Leaves soon: 5") && off.contains("[to Dev] Sent off")
                && off.contains("The ship will leave soon from"), off);
        // Restores non-operator status for any test that runs after this one.
        host.run("deop");
    }

    /** A ship chair seats who right-clicks it; a fridge is no seat. */
    @Test
    void shipFurnitureSeats() {
        ServerLevel level = host.server().m_129783_();
        ServerPlayer p = host.player();
        p.m_8127_();
        BlockPos chair = new BlockPos(2, 64, 0);
        BlockPos fridge = new BlockPos(-2, 64, 0);
        Block chairBlock = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("dmzsparking", "ship_chair"));
        Block fridgeBlock = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("dmzsparking", "ship_fridge"));
        // Chair and fridge sit two blocks on either side of the origin at y 64, the same spots the
        // useblock lines click.
        level.m_7731_(chair, chairBlock.m_49966_(), 3);
        level.m_7731_(fridge, fridgeBlock.m_49966_(), 3);
        // The fridge is clicked first, and no handler may claim that click.
        String none = host.run("useblock -2 64 0");
        assertTrue(none.contains("Nothing took the click."), none);
        host.run("useblock 2 64 0");
        // The chair click must make the entity Dev rides a CruiseSeat.
        assertTrue(p.m_20202_() instanceof CruiseSeat, "Dev does not sit: " + p.m_20202_());
        // Replacing the chair with air and waiting two ticks must free Dev, so a seat cannot
        // outlive its block.
        level.m_7731_(chair, Blocks.AIR.m_49966_(), 3);
        host.run("tick 2");
        assertTrue(p.m_20202_() == null, "the chair went, Dev still sits");
        // The client's renderers for seat, guests and the prize bowl (nothing is drawn in the host).
        assertTrue(ExampleHost.ENTITY_RENDERERS.get(CruiseBlocks.SEAT.get()) != null
                && ExampleHost.ENTITY_RENDERERS.get(CruiseBlocks.GUEST.get()) != null
                && ExampleHost.BLOCK_ENTITY_RENDERERS.get(CruiseBlocks.BOWL.get()) != null, "cruise renderers missing");
    }
}
