/*
 * Walks a player through sparring with DragonMineZ masters on one shared host. The first test
 * covers leaving with no spar, a plain click that must not open the fighter list and a sneak-click
 * that must, then starting a spar by packet, yielding by command, and refusing a fighter the
 * master does not offer. The second covers clicks on the opponent being swallowed, a decisive blow
 * that wins and pays the expected training points, and the tournament announcer's refusal. Tests
 * share the host, the player's position and any running spar, so the second test waits first and
 * walks to Goku's house only when a spar cannot start where the player stands.
 */
package com.nornelio.dmzsparking.sparring;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.dragonminez.server.world.structure.helper.StructureLocator;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sparring: a sneak-click on a master opens his list, a pick starts the spar, the
 *  command yields it. */
class SparringJobsTest {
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

    /** Dev goes to a structure of DragonMineZ, where it set down who stands there: an operator's /tp to
     *  the structure the locator gives, then no longer one. */
    static void goTo(ResourceKey<Structure> structure) {
        var level = host.player().m_284548_();
        // Finds the structure, then searches the chunk of that position for a start equal to the
        // registry entry for the key; get(0) throws when none is there.
        var at = StructureLocator.locateStructure(level, structure, null);
        var box = level.m_215010_().m_220477_(new net.minecraft.world.level.ChunkPos(at),
                s -> s == level.m_9598_().m_175515_(Registries.f_256944_).m_6246_(structure)).get(0).m_73601_();
        // Op, /tp to offsets of 0.5, 1 and 2.5 from values read from the box, then deop, so the
        // player keeps no operator rights afterwards.
        for (String line : new String[]{"op", "/tp " + (box.m_162395_() + 0.5) + " " + (box.m_162400_() + 1) + " " + (box.m_162398_() + 2.5), "deop"})
            host.run(line);
    }

    /**
     * Ticks twice after the packet and returns only the output written since the recorded length.
     */
    static String send(Runnable packet) {
        int from = host.output().length();
        packet.run();
        host.run("tick 2");
        return host.output().substring(from);
    }

    @Test
    void sparWithAMasterAndYield() {
        // With no spar running, leave answers None on the action bar.
        String none = host.run("/dmzsparking sparring leave");
        assertTrue(none.contains("[to Dev action bar] None"), none);
        var dev = host.player();
        goTo(DMZStructures.GOKU_HOUSE);
        // A plain interact and two ticks must not open FighterSelectScreen.
        String plain = host.run("interact master_goku") + host.run("tick 2");
        assertFalse(plain.contains("FighterSelectScreen"), "a plain click on the master was taken for sparring:\n" + plain);
        // esc clears any screen before the sneak-click is tried.
        host.run("esc");
        String list = host.run("sneak interact master_goku") + host.run("tick 2");
        assertTrue(list.contains("Screen open: com.nornelio.dmzsparking.client.FighterSelectScreen"), list);
        // The open list must include Goku.
        assertTrue(host.run("screen").contains("Goku"), "the master's list lacks his fighter");

        // Starts a spar against Goku's early saga figure; the arena must be built at once.
        String begun = send(() -> SparkingNetwork.startSparring("goku", "saga_goku_early", ""));
        assertTrue(begun.contains("[Sparring] arena built at"), begun);
        assertTrue(SparringService.isSparring(dev.m_20148_()), "no spar runs");
        // A hundred ticks pass before the Begin line names the opponent entity.
        assertTrue(host.run("tick 100").contains("Begin: entity.dragonminez.saga_goku_early"));
        String yielded = host.run("/dmzsparking sparring leave");
        assertTrue(yielded.contains("[to Dev action bar] Yielded") && yielded.contains("[Sparring] arena removed"), yielded);
        assertFalse(SparringService.isSparring(dev.m_20148_()), "the spar still runs");

        // Mistake: a fighter the master does not offer.
        String odd = send(() -> SparkingNetwork.startSparring("goku", "saga_frieza_fp", ""));
        // No arena is built and no spar runs for it.
        assertFalse(odd.contains("arena built"), odd);
        assertFalse(SparringService.isSparring(dev.m_20148_()), "an unoffered fighter was fought");
    }

    /** Spar upkeep and click swallowing: clicks on the opponent are swallowed, the owner's
     *  decisive blow wins the spar and pays; the announcer's clicks are refused while paused. */
    @Test
    void decisiveBlowWinsAndClicksAreSwallowed() {
        var dev = host.player();
        host.run("tick 20"); // a spar of another test is over by now
        // Tries a HARD spar where the player stands; if none runs, he goes to Goku's house,
        // sneak-clicks him and tries again.
        send(() -> SparkingNetwork.startSparring("goku", "saga_goku_early", "HARD"));
        if (!SparringService.isSparring(dev.m_20148_())) {
            goTo(DMZStructures.GOKU_HOUSE);
            host.run("sneak interact master_goku");
            send(() -> SparkingNetwork.startSparring("goku", "saga_goku_early", "HARD"));
        }
        assertTrue(SparringService.isSparring(dev.m_20148_()), "no spar runs");
        host.run("tick 100");
        // Searches the living entities near the player for the one SparringService marks as his
        // opponent; get(0) throws if none is found.
        var opponent = dev.m_284548_().m_6443_(net.minecraft.world.entity.LivingEntity.class,
                dev.m_20191_().m_82400_(64.0), e -> SparringService.isOpponent(dev.m_20148_(), e.m_20148_())).get(0);
        // The click is posted directly on the Forge bus; a canceled event means the spar code
        // swallowed it.
        var click = new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, opponent);
        MinecraftForge.EVENT_BUS.post(click);
        assertTrue(click.isCanceled(), "a click on the spar opponent went through");

        // The output is sliced from here, so the Won line belongs to this blow.
        int from = host.output().length();
        // Damage from Dev worth twice the opponent's m_21233_ value, the decisive blow.
        opponent.m_6469_(new net.minecraft.world.damagesource.DamageSource(
                net.minecraft.world.damagesource.DamageTypes.f_268566_, dev), opponent.m_21233_() * 2);
        host.run("tick 40");
        String won = host.output().substring(from);
        assertFalse(SparringService.isSparring(dev.m_20148_()), "the decisive blow did not end the spar:\n" + won);
        // A hard spar against the figure's own strength pays Training Points.
        int paid = SparringService.reward("saga_goku_early", com.nornelio.dmzsparking.tournament.TournamentPower.HARD);
        assertTrue(paid > 0 && won.contains("[to Dev] Won: " + paid), paid + "\n" + won);

        // DragonMineZ' tournament announcer stands at the Budokai.
        goTo(DMZStructures.BUDOKAI_TENKAICHI);
        // Interacting with the announcer there must answer that the arena is switched off.
        String paused = host.run("interact quest_npc");
        assertTrue(paused.contains("The arena is switched off for now."), paused);
    }
}
