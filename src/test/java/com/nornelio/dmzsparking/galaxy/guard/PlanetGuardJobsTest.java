/*
 * Checks the planet guard commands on a started example server by typing them and reading the
 * host's output and the player's screen. The first test waits until imecka is occupied, lays
 * ground there, opens the planet card, starts a liberation, and gives it up by retreat. The second
 * test uses the operator tools on beehay, then tries one of them from the main level. Both tests
 * share one host and no order is set between them.
 */
package com.nornelio.dmzsparking.galaxy.guard;

import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** Planet guard: the card, a liberation fought and given up, and the operator's tools,
 *  typed on an occupied planet of the guard table. */
class PlanetGuardJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        // One host for the class, in its own world folder.
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        // Null when start threw.
        if (host != null) host.stop();
    }

    /**
     * Level of the given path in this mod's namespace.
     */
    static ServerLevel level(String path) {
        return host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dmzsparking", path)));
    }

    @Test
    void liberationStartsWavesAndEndsOnRetreat() {
        // Before the player is on a guarded planet the command refuses; the reply is either the
        // translation key or its English text.
        String away = host.run("/dmzsparking planet");
        assertTrue(away.contains("message.dmzsparking.planetguard.refused.not_here") || away.contains("Refused: not here"), away);
        host.run("tick 120"); // the empire meets the world: imecka starts occupied
        host.player().m_5489_(level("imecka"));
        // Imecka's land is not in this tree: a stone field for the soldiers to stand on.
        var under = host.player().m_20183_().m_7495_();
        for (int dx = -24; dx <= 24; dx++)
            for (int dz = -24; dz <= 24; dz++)
                level("imecka").m_7731_(under.m_7918_(dx, 0, dz), net.minecraft.world.level.block.Blocks.STONE.m_49966_(), 3);
        host.run("/dmzsparking planet");
        // The card reaches the screen a tick after the command, and screen reads what is shown.
        String card = host.run("tick 1") + host.run("screen");
        assertTrue(card.contains("Card: Imecka, 1") && card.contains("Status: Occupied") && card.contains("Liberate"), card);
        String begun = host.run("/dmzsparking planet liberate confirm");
        assertTrue(begun.contains("[PlanetGuard] LIBERATION of imecka (tier 1) begins"), begun);
        // A second liberation while one is running is refused.
        String twice = host.run("/dmzsparking planet liberate confirm");
        assertTrue(twice.contains("[to Dev] Refused: running"), twice);
        // 200 ticks for the first wave to be set down on the stone.
        String waves = host.run("tick 200");
        // The template builder builds Imecka's city templates when a player is there.
        assertTrue(host.output().contains("[City] Templates found - building imecka_city."), "the builder did not look");
        assertTrue(waves.contains("[to Dev action bar] Wave 1 of "), waves);
        assertFalse(waves.contains("no soldier can be set down"), waves);
        // Counts friezasoldier entities within 64 blocks around the player's box.
        long soldiers = level("imecka").m_6443_(net.minecraft.world.entity.LivingEntity.class,
                host.player().m_20191_().m_82400_(64.0), e -> String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())).contains("friezasoldier")).size();
        assertTrue(soldiers > 0, "no soldier stands on Imecka");
        String gaveUp = host.run("/dmzsparking planet retreat");
        assertTrue(gaveUp.contains("[to Dev] Retreated: Imecka") && gaveUp.contains("LIBERATION of imecka ends: failed (retreat)"), gaveUp);
        // After the retreat no fight is left running here.
        String none = host.run("/dmzsparking planet retreat");
        assertTrue(none.contains("No fight is running here."), none);
    }

    @Test
    void operatorToolsNeedLevelTwoAndAGuardedPlanet() {
        // On beehay, a planet the guard's operator tools act on.
        host.player().m_5489_(level("beehay"));
        host.run("deop");
        // The operator branch needs permission level two, so for a plain player it is not there.
        String refused = host.run("/dmzsparking planet operator occupy");
        assertTrue(refused.contains("Incorrect argument") || refused.contains("Unknown command"), refused);
        host.run("op");
        assertTrue(host.run("/dmzsparking planet operator occupy").contains("The planet is now occupied."));
        // Asks for the card; a tick later the screen shows the status.
        host.run("/dmzsparking planet");
        host.run("tick 1");
        assertTrue(host.run("screen").contains("Status: Occupied"), "occupy did not take beehay");
        assertTrue(host.run("/dmzsparking planet operator free").contains("The planet is now free."));
        String landing = host.run("/dmzsparking planet operator landing");
        assertTrue(landing.contains("Frieza's army lands on beehay: taken in 10 minutes unless fought off."), landing);
        String twice = host.run("/dmzsparking planet operator landing");
        assertTrue(twice.contains("No landing is running here."), twice);
        // A counter-attack needs a planet its liberators protect; beehay was freed by the operator.
        assertTrue(host.run("/dmzsparking planet operator attack").contains("You do not protect this planet."));
        // Tribute finds no planet for this player.
        assertTrue(host.run("/dmzsparking planet tribute").contains("[to Dev] Tribute no planet"));
        host.player().m_5489_(host.server().m_129783_());
        // On the main level the operator tools refuse, since it is not a guarded planet.
        String notHere = host.run("/dmzsparking planet operator free");
        assertTrue(notHere.contains("not_here") || notHere.contains("not here"), notHere);
    }
}
