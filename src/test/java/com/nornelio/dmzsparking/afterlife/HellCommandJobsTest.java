package com.nornelio.dmzsparking.afterlife;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hell test commands typed by Dev. The host's world is named "world", so the
 *  building branches stop at their test-world switch; the soul file is read in any world. */
class HellCommandJobsTest {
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
    void hellCommandsStopAtTheTestWorldAndListSouls() {
        assertTrue(host.run("/dmzsparking test hell souls").contains("Incorrect argument"), "a non-operator reached the test branch");
        host.run("op");
        for (String sub : new String[]{"probe", "build", "build all water", "gatekeepers"}) {
            String out = host.run("/dmzsparking test hell " + sub);
            assertTrue(out.contains("[to Dev] Only in a world whose name begins with 'Test' - this one is 'world'."), sub + ": " + out);
        }
        String souls = host.run("/dmzsparking test hell souls");
        assertTrue(souls.contains("[to Dev] [Hell] soul file of Dev: {raditz=ALIVE") && souls.contains("in Hell: nobody"), souls);
        host.run("deop");
    }
}
