package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.QuestRegistry;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.List;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Super arcs' talks: what follows a talk's quest is told (SuperScenes.onCompleted), and a talk before a lift
 *  brings Whis. */
class SuperTalksJobsTest {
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

    /** Dev completes a quest of ours as DragonMineZ posts it; what the story told in the ticks after. */
    private static String completes(String key, int ticks) {
        var dev = host.player();
        int from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(dev, key, QuestRegistry.getQuest(key),
                QuestRegistry.getSaga(key.substring(0, key.indexOf(':'))), List.of(dev)));
        host.run("tick " + ticks);
        return host.output().substring(from);
    }

    /** Resurrection F's talk is told after its quest. */
    @Test
    void resurrectionTalkIsTold() {
        String told = completes("dmzsparking_s2_rof:2", 200);
        assertTrue(told.contains("[Resurrection F 2, after - line 1]"), told);
    }

    /** The talk before the Tournament of Power ends with Whis' line, and Whis comes for the lift to its first bout. */
    @Test
    void whisComesAfterTheTournamentTalk() {
        String told = completes("dmzsparking_s5_top:13", 400);
        assertTrue(told.contains("[Tournament of Power 13, after - line 1]"), told);
        assertTrue(told.contains("[Story] Whis comes for Dev") && told.contains("(dmzsparking_s5_top:14)"), told);
    }
}
