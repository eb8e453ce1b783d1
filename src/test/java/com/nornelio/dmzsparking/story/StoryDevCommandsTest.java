/*
 * Types the late-start and test commands as Dev in a world named "world" and checks their answers
 * and refusals. Storytest and dragonfist each run once as operator, to reach the test-world gate,
 * and once without, where the parser refuses before any gate.
 */
package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The late start at Z and the two dev commands, typed by Dev through the host (world "world", dev launch). */
class StoryDevCommandsTest {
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
    void lateStartAtZAnswersTheOfferState() throws Exception {
        host.run("tick 100");
        // Dev has no prologue record in the host, so the offer is not due: the code says it is gone.
        for (String line : new String[] {"/dmzsparking startz", "/dmzsparking startz decline"}) {
            String out = host.run(line);
            // Any of the three offer answers passes; which one comes depends on the offer state
            // the host is in.
            assertTrue(out.contains("[to Dev] Gone") || out.contains("[to Dev] Preview")
                    || out.contains("[to Dev] Declined"), line + " got no start_z answer:\n" + out);
        }
        // "maybe" is not a word startz accepts, so the parser reports an argument error.
        String wrong = host.run("/dmzsparking startz maybe");
        assertTrue(wrong.contains("[to Dev] Incorrect argument") && wrong.contains("<--[HERE]"), wrong);
    }

    @Test
    void testStartStopsAtTheTestWorldGate() throws Exception {
        host.run("op");
        String out = host.run("/dmzsparking storytest raditz Dev confirm");
        // The world's name does not begin with "Test", so the gate refuses even an operator.
        assertTrue(out.contains("[to Dev] Only in a test world (its name begins with 'Test')"), out);
        host.run("deop");
        String refused = host.run("/dmzsparking storytest raditz Dev");
        // Without op the command is not available, so the reply is a parse error and never the
        // gate's text.
        assertTrue(refused.contains("[to Dev] Incorrect argument") && !refused.contains("test world"), refused);
    }

    @Test
    void dragonFistProbeStopsAtTheTestWorldGate() throws Exception {
        host.run("op");
        String out = host.run("/dmzsparking test dragonfist 8 air");
        assertTrue(out.contains("[to Dev] Only in a world whose name begins with 'Test'."), out);
        String far = host.run("/dmzsparking test dragonfist 30");
        // The distance argument is capped at 24, so 30 fails in the parser.
        assertTrue(far.contains("Integer must not be more than 24"), far);
        host.run("deop");
        String refused = host.run("/dmzsparking test dragonfist 8");
        assertTrue(refused.contains("[to Dev] Incorrect argument") && !refused.contains("Test'"), refused);
    }
}
