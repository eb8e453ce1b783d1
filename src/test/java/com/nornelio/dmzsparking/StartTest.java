/*
 * Starts one host in a temporary folder for the whole class, as the game would, and reads back
 * what the start printed and wrote. The single test checks in order: the boot output, the
 * self-test report on disk, two story commands answered to Dev, and a quit that stops the server.
 * The static host is shared, so boot must run before the test and shutDown after it.
 */
package com.nornelio.dmzsparking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start job, through the host as Forge would run it: load, self test, a command, quit. */
class StartTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        // If start throws, host stays null, which is why shutDown checks for null before stopping.
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    @Test
    void startsAnswersAndQuits() throws Exception {
        String boot = host.output();
        assertTrue(boot.contains("DMZ Sparking is loading."), "the @Mod class was not constructed:\n" + boot);
        // find() lets the summary sit anywhere in the output, and either form passes: "all 12
        // areas sound - details in " or "3 finding(s) in 2 of 12 areas - details in ".
        assertTrue(Pattern.compile("\\[SelfTest] (all \\d+ areas sound|\\d+ finding\\(s\\) in \\d+ of \\d+ areas)"
                + " - details in ").matcher(boot).find(), "no self-test summary:\n" + boot);
        Path report = dir.resolve("logs/dmzsparking-selftest.txt");
        // If the report is missing, readString throws and the test fails with that exception
        // instead of with the assertion message below.
        String checks = Files.readString(report);
        assertTrue(checks.startsWith("DMZ Sparking start check - "), "no report in " + report);
        // The natural-ground rules read the game's block tags: grass, dirt, sand and snow are nature's, a build is not.
        assertFalse(checks.contains("is not read as nature's") || checks.contains("is read as nature's - a build")
                || checks.contains("the natural-ground rule lets a build through"), "a nature rule fails in " + report);
        // Checked before any command, so a server that is already down is reported together with
        // its boot output.
        assertTrue(host.isRunning(), "the server is not running after start:\n" + boot);

        String status = host.run("/dmzsparking story status");
        assertTrue(status.contains("[to Dev] Dev: "), "story status did not answer the player:\n" + status);
        // \w+ takes one word, for example "era: saiyan, active ticks: 120, world era: saiyan".
        assertTrue(Pattern.compile("era: \\w+, active ticks: \\d+, world era: \\w+").matcher(status).find(),
                "story status lacks the era line:\n" + status);

        String unknown = host.run("/dmzsparking story nosuchthing");
        // "<--[HERE]" is the marker Brigadier puts where parsing stopped, so the refusal comes
        // from the parser and not from the command's own code.
        assertTrue(unknown.contains("[to Dev]") && unknown.contains("<--[HERE]"),
                "an unknown subcommand was not refused readably:\n" + unknown);
        assertFalse(unknown.contains("unexpected error"), unknown);

        // "quit" has no slash, so the host handles it instead of the game's command line.
        String quit = host.run("quit");
        assertFalse(host.isRunning(), "quit did not stop the server:\n" + quit);
        assertTrue(quit.contains("[host] Stopped."), quit);
        assertFalse(quit.contains("[host] Failed"), "stopping failed:\n" + quit);
    }
}
