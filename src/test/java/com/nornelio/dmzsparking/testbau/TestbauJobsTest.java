/*
 * Drives one example host through Testbau's stool and throne seats, its test commands, the
 * transporter doors and the clean-up of old test figures, checking the world and the host's
 * printed output after each step. One host is started for the whole class before any test and
 * stopped after all of them, so every test works on the same player Dev and the same world, and
 * state one test leaves, such as operator status or placed blocks, is still there for the next.
 * The use helper turns a block position into the host's useblock line and adds two ticks, so the
 * reply includes what the block did.
 */
package com.nornelio.dmzsparking.testbau;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Testbau: sitting on a stool and the throne, and the test commands. */
class TestbauJobsTest {
    /**
     * JUnit fills this static directory once for the class and removes it afterwards; the host is
     * started in it, so nothing of one run reaches the next.
     */
    @TempDir
    static Path dir;
    /**
     * Static so each test reaches the one host that boot started; it stays null if the start
     * threw.
     */
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        // A failed start fails every test of the class, since all of them go through this host.
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        // The null check keeps a failed boot from adding a NullPointerException on top of its own
        // error.
        if (host != null) host.stop();
    }

    /** Dev right-clicks the block, as the host's line does; two ticks follow. */
    static String use(BlockPos pos) {
        // The three coordinates of pos go into the line in order, and the replies of the click and
        // of the two ticks are joined, so a caller can search both for what the block said.
        return host.run("useblock " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()) + host.run("tick 2");
    }

    @Test
    void sitOnStoolAndThrone() {
        var dev = host.player();
        // One step along x from Dev's own block, close enough for the click.
        BlockPos stool = dev.m_20183_().m_7918_(1, 0, 0);
        // Flag 3 updates the neighbours and sends the change to clients, as a normal placement
        // does.
        dev.m_284548_().m_7731_(stool, TestbauBlocks.SAIYAN_STOOL.get().m_49966_(), 3);
        String sat = use(stool);
        // What Dev rides is printed with the host's reply, so a failure shows what he sat on
        // instead, if anything.
        assertTrue(dev.m_20202_() instanceof StoolSeat, "Dev does not sit on the stool: " + dev.m_20202_() + "\n" + sat);
        // Sneaking gets Dev off the seat; the two ticks after it let the dismount happen before
        // the check.
        host.run("sneak");
        host.run("tick 2");
        assertTrue(dev.m_20202_() == null, "Dev did not get off the stool");
        // The throne goes three steps the other way along x, away from the stool.
        BlockPos throne = dev.m_20183_().m_7918_(-3, 0, 0);
        var base = TestbauBlocks.PALACE_THRONE.get().m_49966_();
        // The part offsets depend on how the default state faces, so turns is worked out once and
        // used alike for placing, clicking and clearing.
        int turns = ThroneShape.turns(base.m_61143_(TestbauBlocks.Throne.FACING));
        // All 22 part numbers, 0 through 21, are placed at their offsets, each with its own PART
        // value on the same base state.
        for (int part = 0; part <= 21; part++) {
            int[] o = ThroneShape.offset(part, turns);
            dev.m_284548_().m_7731_(throne.m_7918_(o[0], o[1], o[2]), base.m_61124_(TestbauBlocks.Throne.PART, part), 3);
        }
        // Part 0 is the one Dev clicks; its position comes from the same offset table and turns as
        // in the placing loop.
        int[] o0 = ThroneShape.offset(0, turns);
        String throned = use(throne.m_7918_(o0[0], o0[1], o0[2]));
        assertTrue(throned.contains("[Testbau] Dev sits on the throne at "), throned);
        assertTrue(dev.m_20202_() instanceof ThroneSeat, "Dev does not sit on the throne: " + dev.m_20202_());
        // Mistake: the throne taken away under him - the seat frees itself on its next tick.
        for (int part = 0; part <= 21; part++) {
            int[] o = ThroneShape.offset(part, turns);
            dev.m_284548_().m_7731_(throne.m_7918_(o[0], o[1], o[2]), net.minecraft.world.level.block.Blocks.AIR.m_49966_(), 3);
        }
        // Two ticks cover the seat's next tick, when it should let Dev go.
        host.run("tick 2");
        assertTrue(dev.m_20202_() == null, "the seat outlived its throne");
    }

    @Test
    void testCommands() {
        // Without operator rights the test subcommand is not parsed at all, so the answer is the
        // parser's Incorrect argument rather than a message of the mod.
        host.run("deop");
        String refused = host.run("/dmzsparking test figures");
        assertTrue(refused.contains("Incorrect argument"), refused);
        host.run("op");
        String figures = host.run("/dmzsparking test figures");
        // In this fresh world both figures are listed as neither placed nor met.
        assertTrue(figures.contains("[to Dev] koenig_vegeta: not placed, not met yet; gine: not placed, not met yet"), figures);
        // The world of the host is 'world', not a test world: the test-world jobs say so and stop.
        assertTrue(host.run("/dmzsparking test figures reset").contains("Only in a world whose name begins with 'Test'."));
        // The refusal names the current world, which is 'world' here.
        assertTrue(host.run("/dmzsparking test throne free").contains("this one is 'world'"));
        String hull = host.run("/dmzsparking test hull place");
        assertTrue(hull.contains("[Hull] place refused for Dev: Only in a world whose name begins with 'Test'"), hull);
        // With no hull placed, state finds none.
        assertTrue(host.run("/dmzsparking test hull state").contains("No measuring hull loaded in this world."));
        assertTrue(host.run("/dmzsparking test classification Dev").contains("Only in a test world"));
    }

    /** Transporter doors: a press on a door part opens the doors at the anchor (the door cells with its tick), a press
     *  within the pause does nothing, a later one closes them; breaking a part takes the anchor and its parts away. */
    @Test
    void transporterDoorsOpenAndClose() {
        var dev = host.player();
        var level = dev.m_284548_();
        net.minecraft.core.Direction facing = net.minecraft.core.Direction.NORTH;
        // The anchor stands four steps along negative z from Dev, facing north.
        BlockPos anchor = dev.m_20183_().m_7918_(0, 0, -4);
        level.m_7731_(anchor, TestbauBlocks.PARKED_TRANSPORTER.get().m_49966_()
                .m_61124_(ParkedTransporterBlock.f_54117_, facing), 3);
        BlockPos door = null;
        // Each part numbered above 0 is placed with its number and the anchor's facing at the cell
        // partAt gives; numbers of 0 or below are not placed as parts.
        for (TransporterShapes.Part part : TransporterShapes.parts()) {
            if (part.number() <= 0) continue;
            BlockPos at = TransporterShapes.partAt(anchor, facing, part.number());
            level.m_7731_(at, TestbauBlocks.TRANSPORTER_PART.get().m_49966_()
                    .m_61124_(TransporterPartBlock.PART, part.number())
                    .m_61124_(TransporterPartBlock.f_54117_, facing), 3);
            // The first door part in the list is the one Dev presses in every step below.
            if (part.door() && door == null) door = at;
        }
        assertTrue(door != null, "the transporter has no door part");
        // Dev is moved to the anchor's column, 3.5 along z from it, near the doors.
        dev.m_6021_(anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() + 3.5);
        use(door);
        // OPEN is read on the anchor, which holds the doors' state.
        assertTrue(level.m_8055_(anchor).m_61143_(ParkedTransporterBlock.OPEN), "the doors did not open");
        // A second press at once, only the two ticks of the first use later, falls within the
        // pause and must leave the doors open.
        use(door);
        assertTrue(level.m_8055_(anchor).m_61143_(ParkedTransporterBlock.OPEN), "a press within the pause moved the doors");
        // Forty ticks let the anchor's tick carry OPEN to the door cells.
        host.run("tick 40");
        assertTrue(level.m_8055_(door).m_61143_(TransporterPartBlock.OPEN), "the door cells did not open after the doors' ticks");
        use(door);
        assertTrue(!level.m_8055_(anchor).m_61143_(ParkedTransporterBlock.OPEN), "the doors did not close");

        // The reduce keeps the last element, so other is the final part numbered above 0, used to
        // show that breaking one part clears the rest.
        BlockPos other = TransporterShapes.partAt(anchor, facing, TransporterShapes.parts().stream()
                .filter(part -> part.number() > 0).reduce((a, b) -> b).orElseThrow().number());
        String broken = host.run("break " + door.m_123341_() + " " + door.m_123342_() + " " + door.m_123343_());
        // Breaking the door part must report that it is gone and take the anchor block away as
        // well.
        assertTrue(broken.contains("it is gone") && !(level.m_8055_(anchor).m_60734_() instanceof ParkedTransporterBlock), broken);
        assertTrue(!(level.m_8055_(other).m_60734_() instanceof TransporterPartBlock), "a part outlived its anchor");
    }

    /** Retire old test figures: a figure of a test run loaded from disk is removed; a fresh one
     *  and a figure without a run stay. */
    @Test
    void oldTestFiguresAreRetiredOnLoad() {
        var level = host.player().m_284548_();
        var old = com.nornelio.dmzsparking.entity.SparkingEntities.GINE.get().m_20615_(level);
        // Both figures get a test run id, so the only difference between them is the flag they
        // join with below: true for old, as if loaded from disk, and false for fresh.
        old.setTestRun(java.util.UUID.randomUUID());
        var fresh = com.nornelio.dmzsparking.entity.SparkingEntities.GINE.get().m_20615_(level);
        fresh.setTestRun(java.util.UUID.randomUUID());
        // The output length is marked first, so only the messages of this test are searched.
        int from = host.output().length();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(old, level, true));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(fresh, level, false));
        host.run("tick 2");
        String told = host.output().substring(from);
        assertTrue(told.contains("[Testbau] test figure ") && told.contains(" removed as it was loaded at "), told);
        // The check is on the entity's removed state, not only on the message.
        assertTrue(old.m_213877_(), "the loaded test figure stayed");
        assertTrue(!fresh.m_213877_(), "a freshly spawned figure was removed");
    }
}
