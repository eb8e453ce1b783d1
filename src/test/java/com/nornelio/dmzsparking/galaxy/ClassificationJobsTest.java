package com.nornelio.dmzsparking.galaxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.nio.file.Path;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 19, character classification: once the start has listed the player files, a login and
 *  the player's ticks decide. */
class ClassificationJobsTest {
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
    void activationListDecidesTheCharacter() {
        var dev = host.player();
        // The start listed the player files; Dev's login with a finished character is decided.
        assertTrue(host.output().contains("[Classification] Activation list for this start:"), host.output());
        host.run("tick 40");
        assertTrue(host.output().contains("[Classification] Dev: generation 1 is BESTAND (CHARACTER_AT_LOGIN)."), host.output());
        assertEquals(Classification.Verdict.BESTAND, Classification.peek(dev).verdict());

        // Rule: no character at login, one created later in this login - that is a NEW character.
        dev.getPersistentData().m_128473_(Classification.ROOT);
        var status = StatsProvider.get(StatsCapability.INSTANCE, dev).orElseThrow(IllegalStateException::new).getStatus();
        status.setHasCreatedCharacter(false);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(dev));
        host.run("tick 40");
        assertEquals(Classification.Verdict.NO_CHARACTER, Classification.peek(dev).verdict());
        status.setHasCreatedCharacter(true);
        String fresh = host.run("tick 40");
        assertEquals(Classification.Verdict.NEW, Classification.peek(dev).verdict(), fresh);
    }
}
