package com.nornelio.dmzsparking.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.client.majin.AbsorptionMenuSlot;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.majin.AbsorptionRecorder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.sparring.SparringRoster;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The announcer's battle mode screen and the screens it opens (arena lobbies, roster sparring); the absorption radial. */
class BattleLobbyJobsTest {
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

    /** Clicks the open screen where it drew the given text (host line click), and what it draws a tick later. */
    static String clickText(String text) {
        return host.run("click " + text) + host.run("tick 1") + host.run("screen");
    }

    /** The announcer's list -> BattleModeScreen; vs the roster -> sparring picker; vs players -> the lobby list. */
    @Test
    void battleModeAndLobbies() {
        var mc = host.minecraft();
        SparkingNetwork.sendSparringList(host.player(), SparringRoster.ANNOUNCER, List.of("goku", "vegeta"));
        host.run("tick 1");
        String battle = host.run("screen");
        assertInstanceOf(BattleModeScreen.class, mc.screen, battle);
        assertTrue(battle.contains(": VS THE ROSTER") && battle.contains(": One fight against the roster."), battle);
        String pve = clickText("1 vs 1");
        assertInstanceOf(ArenaPveScreen.class, mc.screen, pve);
        assertTrue(pve.contains(": SPARRING") && pve.contains(": Choose an opponent"), pve);
        host.run("esc");
        SparkingNetwork.sendSparringList(host.player(), SparringRoster.ANNOUNCER, List.of("goku", "vegeta"));
        host.run("tick 1");
        String side = clickText("VS PLAYERS");
        assertTrue(side.contains(": One fight against another player."), side);
        String lobby = clickText("1 vs 1");
        assertInstanceOf(ArenaLobbyScreen.class, mc.screen, lobby);
        assertTrue(lobby.contains(": ARENA  >  PLAYERS  >  1 VS 1") && lobby.contains(": Nobody is waiting here."), lobby);
        // Mistake: opening a lobby away from any ring is refused by the server.
        String open = clickText("OPEN A LOBBY");
        assertTrue(open.contains("No tournament ring near you - stand in the arena."), open);
        host.run("esc");
        // Mistake: an announcer with nobody at his seat - no screen, a word instead.
        int from = host.output().length();
        SparkingNetwork.sendSparringList(host.player(), SparringRoster.ANNOUNCER, List.of());
        host.run("tick 1");
        assertTrue(host.output().substring(from).contains("[to Dev] Nobody"), host.output().substring(from));
        assertNull(mc.screen);
    }

    /** AbsorptionRecorder (two bodies absorbed) -> the radial slot's nodes; a node wears one, a right click takes it off. */
    @Test
    void absorptionRadialRightClick() {
        var dev = host.player();
        var level = host.server().m_129783_();
        AbsorptionRecorder.record(dev, (Mob) EntityType.f_147034_.m_20615_(level));
        AbsorptionRecorder.record(dev, (Mob) EntityType.f_147034_.m_20615_(level));
        host.run("tick 1");
        AbsorptionMenuSlot slot = (AbsorptionMenuSlot) UtilityMenuScreen.slots().stream()
                .filter(s -> s instanceof AbsorptionMenuSlot).findFirst().orElseThrow();
        var stats = StatsProvider.get(StatsCapability.INSTANCE, host.minecraft().player).orElse(null);
        assertTrue(slot.hasRightClickAction(stats), "the newest absorbed is worn");
        var nodes = slot.sparkingChildren(stats);
        assertEquals(3, nodes.size(), nodes.toString());
        int from = host.output().length();
        nodes.get(0).onSelect(stats);
        host.run("tick 1");
        String worn = host.output().substring(from);
        assertTrue(worn.contains("[to Dev action bar] Wearing: "), worn);
        from = host.output().length();
        slot.handle(stats, true);
        host.run("tick 1");
        assertTrue(host.output().substring(from).contains("[to Dev action bar] None"), host.output().substring(from));
        // Nothing worn any more: the right click has nothing to take off.
        assertFalse(slot.hasRightClickAction(stats));
        assertEquals(2, slot.sparkingChildren(stats).size());
    }
}
