/*
 * Types the story commands as Dev through one shared example host and checks their replies: the
 * blockers report for operators only, the tracker switch and its saved choice, give up refused
 * when Dev is not down, and Skip Classic's preview followed by a single completion. The tests set
 * or drop op themselves as each needs it, since JUnit orders them freely and a test ending in deop
 * leaves Dev without rights for any test after it.
 */
package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Story blockers, tracker, give up and Skip Classic, typed as a player/operator through the host. */
class StoryWindowCommandsTest {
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
    void blockersReportForOperatorsOnly() throws Exception {
        host.run("op");
        String out = host.run("/dmzsparking story blockers");
        // DragonMineZ' plan holds the pod's fixed place beside West City.
        assertTrue(out.contains("[to Dev] dragonminez:vegeta_pod: planned - DragonMineZ' plan: salt 880011 at chunk "), out);
        assertTrue(out.contains("Online at saiyan_saga:14: nobody"), out);
        assertTrue(out.contains("Nothing to do: not a blocker."), out);
        host.run("deop");
        String refused = host.run("/dmzsparking story blockers");
        // "<--[HERE]" marks a parser error: without op the subcommand is not reachable, and
        // nothing of the report leaks.
        assertTrue(refused.contains("<--[HERE]") && !refused.contains("vegeta_pod"), refused);
    }

    @Test
    void trackerKeepsTheChoice() throws Exception {
        assertTrue(host.run("/dmzsparking tracker off").contains("[to Dev] Story tracker off: "));
        assertTrue(host.run("/dmzsparking tracker").contains("[to Dev] Story tracker off: "));
        assertTrue(host.run("/dmzsparking tracker on").contains("[to Dev] Story tracker on: "));
        assertTrue(host.run("/dmzsparking tracker").contains("[to Dev] Story tracker on: "));
        String wrong = host.run("/dmzsparking tracker maybe");
        // A word other than on or off fails parsing before the tracker is touched.
        assertTrue(wrong.contains("<--[HERE]") && !wrong.contains("Story tracker"), wrong);
    }

    @Test
    void giveUpIsRefusedWhenNotDown() throws Exception {
        assertTrue(host.run("/dmzsparking giveup").contains("[to Dev] Refused: not down"));
        // The confirm form is refused the same way, so a confirm cannot bypass the down check.
        assertTrue(host.run("/dmzsparking giveup confirm").contains("[to Dev] Refused: not down"));
    }

    @Test
    void skipClassicPreviewsThenCompletesOnce() throws Exception {
        host.run("op");
        String unknown = host.run("/dmzsparking skipclassic Nobody confirm");
        // An unknown name fails at the player argument before any preview or completion.
        assertTrue(unknown.contains("No player was found"), unknown);
        String preview = host.run("/dmzsparking skipclassic Dev");
        assertTrue(preview.contains("Skip Classic for Dev: ") && preview.contains("Add 'confirm'"), preview);
        String done = host.run("/dmzsparking skipclassic Dev confirm");
        // The first confirm completes 52 quests; the second is refused as Dev is already past them
        // and completes nothing.
        assertTrue(done.contains("Classic skipped for Dev: 52 quest(s); rewards wait for the difficulty."), done);
        String again = host.run("/dmzsparking skipclassic Dev confirm");
        assertTrue(again.toLowerCase().contains("refused") && again.contains("past")
                && !again.contains("Classic skipped"), again);
        host.run("deop");
        assertFalse(host.run("/dmzsparking skipclassic Dev").contains("Skip Classic for"));
    }
}
