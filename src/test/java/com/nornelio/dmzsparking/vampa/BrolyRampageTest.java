/*
 * Boots a server host in a temporary folder, creates the dmzsparking:vampa level and puts Dev
 * beside Broly's spot, then drives one spar from offer to call-off through host commands.
 * Completing the film's end quest before the ticks and the click is what lets Broly make the offer
 * at all. The helper makes sure a Broly figure stands in the level before Dev clicks it.
 */
package com.nornelio.dmzsparking.vampa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dev says yes to Broly's spar, the rampage warns, and Dev calls it off. */
class BrolyRampageTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
        host.player().m_5489_(host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dmzsparking", "vampa"))));
        host.run("tick 2");
        var broly = Vampa.spotOf(host.player().m_284548_(), VampaFigure.Kind.BROLY);
        host.player().m_6021_(broly.f_82479_ + 1, broly.f_82480_, broly.f_82481_);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /**
     * Returns the Broly figure already in the level, or spawns one from the registered entry at
     * Broly's spot, so the click below always has a target.
     */
    private static VampaFigure broly() {
        ServerLevel level = host.player().m_284548_();
        VampaFigure f = Vampa.find(level, VampaFigure.Kind.BROLY);
        if (f != null) return f;
        f = Vampa.FIGURES.get(VampaFigure.Kind.BROLY).get().m_20615_(level);
        var spot = Vampa.spotOf(level, VampaFigure.Kind.BROLY);
        f.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        level.m_7967_(f);
        return f;
    }

    @Test
    void yesStartsTheRampageAndStopCallsItOff() {
        var dev = host.player();
        com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, dev)
                .orElse(null).getPlayerQuestData().completeQuest(Vampa.FILM_END);
        // The 480 ticks cover the 80 that bring the unlock notice and the 400 of greeting talk, as
        // in the jobs test.
        host.run("tick 480");
        broly();
        host.run("interact vampa_broly");
        // The warning may come with the answer or on the tick after it, so both outputs are
        // searched together.
        String yes = host.run("/dmzsparking vampa yes") + host.run("tick 1");
        assertTrue(yes.contains("[to Dev title] Broly is losing control"), yes);
        assertTrue(host.run("/dmzsparking vampa stop").contains("the rampage Dev ended: CALLED_OFF"), "the rampage was not called off");
        // The first call-off ended the run, so a second one finds nothing to end.
        assertTrue(host.run("/dmzsparking vampa stop").contains("There is nothing to call off"), "a second call-off found a run");
    }
}
