/*
 * Runs the Vampa dialogue on one shared host in a fixed order. Before the film's end quest, Broly
 * refuses Dev and both answers find nothing. After it, the unlock notice, the tag and Broly's spar
 * offer appear, and finally the vignette test is gated. Dev starts beside Broly's spot; the figure
 * helper makes sure each figure exists, and the click helper moves Dev next to it before
 * interacting by its kind id.
 */
package com.nornelio.dmzsparking.vampa;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** Vampa: talking to the figures, Broly's offer and its answers, the vignette test. */
@org.junit.jupiter.api.TestMethodOrder(org.junit.jupiter.api.MethodOrderer.OrderAnnotation.class)
class VampaJobsTest {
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

    private static VampaFigure figure(VampaFigure.Kind kind) {
        // The dwelling keeps one of each figure at its spot; one is placed there if none stands yet.
        ServerLevel level = host.player().m_284548_();
        VampaFigure f = Vampa.find(level, kind);
        if (f != null) return f;
        // A new figure comes from the kind's registered entry and is set at that kind's spot
        // before it is added to the level.
        f = Vampa.FIGURES.get(kind).get().m_20615_(level);
        var spot = Vampa.spotOf(level, kind);
        f.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        level.m_7967_(f);
        return f;
    }

    /** Dev steps up to the figure and right-clicks it, as the host's line does. */
    private static String click(VampaFigure f) {
        host.player().m_6021_(f.m_20185_() + 1, f.m_20186_(), f.m_20189_());
        // The figure's kind id names the target for the host's interact line, for example
        // vampa_broly for Broly.
        return host.run("interact " + f.kind().id());
    }

    /**
     * Runs first, while the quest is still open; the next test completes it on the same player, so
     * the two cannot swap places.
     */
    @Test
    @org.junit.jupiter.api.Order(1)
    void figuresTalkAndBrolyRefusesAStranger() {
        VampaFigure cheelai = figure(VampaFigure.Kind.CHEELAI);
        VampaFigure lemo = figure(VampaFigure.Kind.LEMO);
        VampaFigure broly = figure(VampaFigure.Kind.BROLY);
        click(cheelai);
        assertEquals("Lemo keeps saying we'll leave someday. I think we're staying.", cheelai.speech());
        click(lemo);
        assertTrue(lemo.speech().startsWith("Food's the hard part out here."), lemo.speech());
        // Vampa is not open to Dev (Broly's saga step not done): Cheelai waves him off, no offer.
        click(broly);
        assertEquals("He doesn't know you. Leave him be.", cheelai.speech());
        // With no offer from Broly, an answer is turned away with a prompt to ask him first.
        assertTrue(host.run("/dmzsparking vampa yes").contains("[to Dev action bar] Ask broly first"));
        assertTrue(host.run("/dmzsparking vampa stop").contains("There is nothing to call off"));
    }

    @Test
    @org.junit.jupiter.api.Order(2)
    void filmsEndOpensVampaAndBrolyOffersASpar() {
        var dev = host.player();
        com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, dev)
                .orElse(null).getPlayerQuestData().completeQuest(Vampa.FILM_END);
        // 80 ticks are enough for the unlock notice to reach Dev after the quest is completed.
        String told = host.run("tick 80");
        assertTrue(told.contains("[to Dev] Cheelai's wish sent Broly home - Vampa is now on your star chart."), told);
        assertTrue(dev.m_19880_().contains(Vampa.TAG), "no unlock tag");
        host.run("tick 400"); // the greeting talk
        VampaFigure broly = figure(VampaFigure.Kind.BROLY);
        click(broly);
        assertEquals("A spar...? I'll try to hold back.", broly.speech());
        assertTrue(host.run("/dmzsparking vampa no").contains("[to Dev action bar] Broly nods"));
        // The first answer spends the offer, so a second one is sent back to ask Broly again.
        assertTrue(host.run("/dmzsparking vampa no").contains("Ask broly first"), "the offer was not used up");
    }

    @Test
    @org.junit.jupiter.api.Order(3)
    void vignetteStopsOutsideATestWorld() {
        // Without operator rights the test branch is not accepted as an argument at all.
        assertTrue(host.run("/dmzsparking vampa test vignette").contains("Incorrect argument"), "a non-operator reached the test");
        host.run("op");
        assertTrue(host.run("/dmzsparking vampa test vignette view 2").contains("Only in a test world (its name begins with 'Test')"));
        // Deop puts Dev back as a non-operator for whatever runs after this on the host.
        host.run("deop");
    }
}
