/*
 * Starts a host whose world name begins with "Test", so the hell build commands run, and counts
 * the souls that reach Dev's client near a built prison quarter. The count is taken three times:
 * before anyone has died, after two saga quests are completed, and after Dev has gone far away.
 * Each check follows a run of ticks, so the player-tick job has had time to send its changes.
 */
package com.nornelio.dmzsparking.afterlife;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A quarter built in Hell is staged with its souls when Dev comes near (PlayerTick -> Show S2C). */
class HellSoulsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        // The property is read while the host starts. Clearing it in finally keeps it from
        // reaching later test classes in the same JVM, even when start throws.
        System.setProperty("dmzsparking.world", "TestHellSouls");
        try {
            host = ExampleHost.start(dir);
        } finally {
            System.clearProperty("dmzsparking.world");
        }
        // The test branch refuses non-operators, as HellCommandJobsTest shows.
        host.run("op");
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    private static int drawnSouls() {
        int n = 0;
        // Reads the client's entity list, so only what was sent to Dev counts; entries with a
        // negative m_19879_ value are taken as drawn souls.
        for (var e : net.minecraft.client.Minecraft.m_91087_().f_91073_.m_104735_()) if (e.m_19879_() < 0) n++;
        return n;
    }

    @Test
    void soulsAreStagedNearABuiltQuarterAndLeaveWithDev() {
        var dev = host.player();
        dev.m_5489_(host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld"))));
        dev.m_6021_(0.5, -13, -600.5);
        String built = host.run("/dmzsparking test hell build prison water");
        assertTrue(built.contains("probe prison built for Dev"), built);
        host.run("tick 40");
        // Forty ticks with no quest done must show nothing, so that any souls seen later come from
        // the completed quests.
        assertTrue(drawnSouls() == 0, "souls in Hell before anyone died");
        // Raditz and Nappa fall in the Saiyan saga: their souls are in Hell.
        var quests = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, dev)
                .orElse(null).getPlayerQuestData();
        quests.completeQuest("saiyan_saga:1");
        quests.completeQuest("saiyan_saga:9");
        String staged = host.run("tick 40");
        // The check is ">= 2" and not an exact count, so other drawn souls do not fail it.
        assertTrue(drawnSouls() >= 2, "no souls drawn at the prison:\n" + staged);
        // The new position is about 400 blocks off in x and 1000 in z, well away from the quarter.
        dev.m_6021_(400.5, -13, 400.5);
        host.run("tick 40");
        assertTrue(drawnSouls() == 0, "the souls stayed when Dev left the quarter");
    }
}
