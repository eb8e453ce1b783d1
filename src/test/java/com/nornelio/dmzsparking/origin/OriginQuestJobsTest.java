/*
 * Tests the side quests through the Forge event bus. After the host starts, their JSON files must
 * already sit in the world's dragonminez sidequests folders. Each start is posted as a
 * QuestStartEvent, and the test reads whether a listener cancelled it. The host is shared, so once
 * the completion event is posted, Dev keeps the Vegeta unlock for the rest of the class.
 */
package com.nornelio.dmzsparking.origin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.events.DMZEvent;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The side quests of origin/: installed at the start, their starts and ends as DragonMineZ posts them. */
class OriginQuestJobsTest {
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

    /** Posts a quest start for Dev; answers whether it was cancelled, and what Dev was told in the meantime. */
    private static boolean start(String quest, StringBuilder told) {
        int from = host.output().length();
        // Forge's post answers true when a listener cancelled the event; the last two arguments
        // are left null.
        boolean cancelled = MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestStartEvent(host.player(), quest, null, null));
        told.append(host.output().substring(from));
        return cancelled;
    }

    @Test
    void vegetaCoordinatesUnlockVegeta() {
        Path file = dir.resolve("world/dragonminez/sidequests/exploration/dmzsparking_vegeta_coordinates.json");
        assertTrue(Files.isRegularFile(file), "the quest was not installed");
        StringBuilder told = new StringBuilder();
        // Only the message is checked on this first start; whether it was cancelled is not.
        start(VegetaCoordinates.ID, told);
        assertTrue(told.toString().contains("[to Dev]"), "the start told nothing:\n" + told);

        MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(host.player(), VegetaCoordinates.ID, null, null, null));
        assertTrue(VegetaCoordinates.knows(host.player()), "the finished quest did not unlock Vegeta");
        told.setLength(0);
        // Once the quest is finished, a second start of it is cancelled, while a start of any
        // other ID still passes.
        assertTrue(start(VegetaCoordinates.ID, told), "the quest started again for one who knows the way");
        told.setLength(0);
        assertFalse(start("some_other_quest", told), "another quest was held back");
    }

    @Test
    void bardocksFightStartsOnlyOnHisGround() {
        Path file = dir.resolve("world/dragonminez/sidequests/story/dmzsparking_bardock_last_attack.json");
        assertTrue(Files.isRegularFile(file), "Bardock's quest was not installed");
        StringBuilder told = new StringBuilder();
        // Started by Dev where he stands, Bardock's quest must be cancelled and must tell Dev why.
        assertTrue(start(BardockLesson.QUEST, told), "Bardock's fight began without his yes");
        assertTrue(told.toString().contains("[to Dev]"), "the refusal told nothing:\n" + told);
    }
}
