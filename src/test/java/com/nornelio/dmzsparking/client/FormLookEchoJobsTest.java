package com.nornelio.dmzsparking.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dev form-look comparison (test world, operator) through DragonMineZ' own trigger command, and its picture. */
class FormLookEchoJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty("dmzsparking.world", "TestLook");
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /**
     * /dmzsparking test formlook: DragonMineZ' dmztrigger puts Dev into the form and the comparison runs,
     * formshot takes its picture; after it ends, the client's echo of an outline without a comparison; an
     * unknown proposal; no operator.
     */
    @Test
    void formLook() {
        host.run("op");
        String look = host.run("/dmzsparking test formlook ultrainstinct.mastered current");
        assertTrue(look.contains("[to Dev] Dev stacks ultrainstinct.mastered.")
                && look.contains("In ultrainstinct.mastered as it looks today."), look);
        String shot = host.run("/dmzsparking test formshot rest") + host.run("tick 40");
        assertTrue(shot.contains("[formshot] Picture ") && shot.contains("ultrainstinct.mastered_current"), shot);
        assertTrue(host.run("/dmzsparking test formlook ultrainstinct.mastered off").contains("Comparison off"));
        String outline = host.run("/dmzsparking test formlook outline A") + host.run("tick 1");
        assertTrue(outline.contains("[to Dev] [formlook] No comparison is running"), outline);
        String unknown = host.run("/dmzsparking test formlook nosuch current");
        assertTrue(unknown.contains("No proposal for 'nosuch'."), unknown);
        // No comparison held: the overlay's label stays off the HUD.
        var mc = host.minecraft();
        int from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(mc.getWindow(),
                new GuiGraphics(mc, mc.renderBuffers().bufferSource()), 0F));
        assertFalse(host.output().substring(from).contains("Test overlay"));
        host.run("deop");
        String refused = host.run("/dmzsparking test formlook ultrainstinct.mastered current");
        assertTrue(refused.contains("Incorrect argument for command"), refused);
    }
}
