package com.nornelio.dmzsparking.cup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 19, cups: the offer window, its actions and the venue report. */
class CupJobsTest {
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

    /** Cup definition files: written before the start into DragonMineZ' tournament folder, the mixed cups
     *  with the computer fighters of DragonMineZ' budokai definition. */
    @Test
    void cupDefinitionsAreWritten() throws Exception {
        java.nio.file.Path folder = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("dragonminez/tournaments");
        for (int n = 1; n <= 10; n++)
            assertTrue(java.nio.file.Files.exists(folder.resolve("dmzsparking_cup_" + n + ".json")), "no cup file " + n + " in " + folder);
        String mixed = java.nio.file.Files.readString(folder.resolve("dmzsparking_cupnpc_1.json"));
        assertTrue(mixed.contains("\"dragonminez:saga_jackie_chun\""), mixed);
    }

    /** A cup at the Budokai's first lawn: stopped, its run ends with DragonMineZ' loop and the lawn is free again. */
    @Test
    void stoppedCupFreesItsVenue() {
        // Dev goes to the Budokai's lawn, where DragonMineZ' plan put it.
        var level = host.server().m_129783_();
        var at = com.dragonminez.server.world.structure.helper.StructureLocator.locateStructure(level,
                com.dragonminez.server.world.structure.helper.DMZStructures.BUDOKAI_TENKAICHI, null);
        var budokai = level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_)
                .m_6246_(com.dragonminez.server.world.structure.helper.DMZStructures.BUDOKAI_TENKAICHI);
        var lawn = level.m_6325_(at.m_123341_() >> 4, at.m_123343_() >> 4).getStartForStructure(budokai).m_73601_();
        host.run("op");
        host.run("/tp " + (lawn.m_162395_() + 0.5) + " " + lawn.m_162396_() + " " + (lawn.m_162398_() + 0.5));
        host.run("/dmzsparking tournament");
        for (String line : new String[] {"tick 1", "click Next", "tick 1", "click Cup", "tick 1", "click +", "tick 1", "click Next", "tick 1"})
            host.run(line);
        String begun = host.run("click Confirm") + host.run("tick 2");
        assertTrue(begun.contains("[Cup] Dev hosts dmzsparking_cupnpc_1 at venue 1"), begun);
        host.run("/dmzsparking tournament");
        String stopped = host.run("tick 1") + host.run("click Stop") + host.run("tick 1") + host.run("screen");
        assertTrue(stopped.contains("[Cup] Dev stopped dmzsparking_cupnpc_1.") && stopped.contains("Lawn at: Budokai, 2"), stopped);
        host.run("tick 20");
        String free = host.run("/dmzsparking tournament") + host.run("tick 1") + host.run("screen");
        assertTrue(free.contains("Lawn at: Budokai, 1"), free);
        host.run("click Back");
        host.run("/tp 0.5 64 0.5");
        host.run("deop");
    }

    @Test
    void offerWindowAndVenues() {
        String opened = host.run("/dmzsparking tournament") + host.run("tick 1");
        assertTrue(opened.contains("Screen open: com.nornelio.dmzsparking.client.CupScreen \"Cup\""), opened);
        String rules = host.run("screen");
        assertTrue(rules.contains("RULES") && rules.contains("Button \"Knockout\""), rules);
        // No venue here (no Budokai lawn or cup ring in this world): the offer carries the refusal.
        assertTrue(rules.contains("Not here"), rules);
        host.run("click Next");
        String field = host.run("tick 1") + host.run("screen");
        assertTrue(field.contains("WHO CAN ENTER") && field.contains("Dev"), field);
        String venues = host.run("/dmzsparking tournament venues");
        assertTrue(venues.contains("Incorrect argument"), "a player got the venue report: " + venues);
        host.run("op");
        assertTrue(host.run("/dmzsparking tournament venues").contains("[to Dev] Not here"));
    }
}
