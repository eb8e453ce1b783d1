/*
 * Drives a started example server through galaxy jobs that are triggered by events, and checks
 * them against the host's text output and the dimension the player is in. Each check records the
 * output length before an action and reads only what comes after it, so older lines cannot satisfy
 * an assertion. The three tests share one host and world folder and run in no set order. For that
 * reason each test sets op or deop itself before the steps that depend on it, and puts back the
 * planet or story state it changed.
 */
package com.nornelio.dmzsparking.galaxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.wish.DragonWishRegistry;
import com.dragonminez.common.wish.wishes.CommandWish;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Event-driven galaxy jobs: fallen worlds at travel and login, Namek shut in a
 *  player's story, records carried to a new body. */
class GalaxyEventJobsTest {
    /**
     * One world folder for the whole class. The restart in the first test starts the new host in
     * this same folder, so the saved world and the player's position outlast the stop.
     */
    @TempDir
    static Path dir;
    /**
     * Not final: the restart replaces it, and later tests use whichever host is current.
     */
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        // Null when start threw, so there is nothing to stop.
        if (host != null) host.stop();
    }

    /**
     * Asks the current host's server for the level of that dimension id. Call it again after a
     * restart, because a level fetched from the stopped server belongs to that server, not the new
     * one.
     */
    static ServerLevel level(String ns, String path) {
        return host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath(ns, path)));
    }

    /**
     * Id of the dimension the host's player is in now, for example minecraft:overworld, compared
     * as a plain string.
     */
    static String dimension() {
        return host.player().m_9236_().m_46472_().m_135782_().toString();
    }

    @Test
    void fallenVegetaRefusesTravelAndLoginRescues() throws Exception {
        // The operator branch of planetfate is open only to operators.
        host.run("op");
        host.run("/dmzsparking planetfate operator destroy vegeta confirm");
        // 13 runs of 100 ticks make 1300 ticks, so the destroy countdown has ended before the
        // status check.
        for (int i = 0; i < 13; i++) host.run("tick 100");
        assertTrue(host.run("/dmzsparking planetfate").contains("Vegeta, Destroyed"));
        // "Restore a planet" joins both dragons' lists while a planet lies destroyed.
        assertTrue(wishOffered("shenron") && wishOffered("porunga"), "the restore wish is not in the lists");
        ServerLevel vegeta = level("dmzsparking", "vegeta");

        // As a plain player the next travel must be refused; the operator case follows.
        host.run("deop");
        // Output length now, so only lines written by the travel are read.
        int from = host.output().length();
        host.player().m_5489_(vegeta);
        assertTrue(host.output().substring(from).contains("[to Dev action bar] No landing"), host.output().substring(from));
        assertEquals("minecraft:overworld", dimension(), "a player landed on fallen Vegeta");

        host.run("op");
        // An operator passes the fallen-planet refusal and lands.
        host.player().m_5489_(vegeta);
        assertEquals("dmzsparking:vegeta", dimension(), "an operator could not go to fallen Vegeta");
        // The world lasts: stopped with Dev on fallen Vegeta and started again in its folder, he logs in
        // there (no operator now) and is rescued.
        host.stop();
        // Same folder, so the world loads again with the player saved on fallen Vegeta.
        host = ExampleHost.start(dir);
        // Start-up output plus two ticks, joined so the login job's lines can be searched in one
        // string.
        String login = host.output() + host.run("tick 2");
        assertTrue(login.contains("[Galaxy] move Dev (planet destroyed): Dev: marker 0, 64, 0 in minecraft:overworld")
                && login.contains("[to Dev] Rescued"), login);
        assertEquals("minecraft:overworld", dimension(), "a player logging in on fallen Vegeta was left there");
        // Fetched again from the new server for the travel check below.
        vegeta = level("dmzsparking", "vegeta");

        host.run("op");
        String back = host.run("/dmzsparking planetfate operator restore vegeta confirm");
        assertTrue(back.contains("vegeta is RESTORED now"), back);
        // 40 ticks for the dragons' lists to drop the restore wish now that no planet lies
        // destroyed.
        host.run("tick 40");
        assertTrue(!wishOffered("shenron") && !wishOffered("porunga"), "the restore wish stayed after the restore");
        host.run("deop");
        // Restored Vegeta takes a plain player again.
        host.player().m_5489_(vegeta);
        assertEquals("dmzsparking:vegeta", dimension(), "restored Vegeta still refuses");
        // Back to the main level, so the other tests do not start on the planet.
        host.player().m_5489_(host.server().m_129783_());
    }

    /**
     * True when the named dragon's server wish list holds a command wish whose commands include
     * the planetfate wish line, kept with its %player% placeholder.
     */
    static boolean wishOffered(String dragon) {
        return DragonWishRegistry.getServerWishes().get(dragon).stream().anyMatch(w -> w instanceof CommandWish c
                && java.util.Arrays.asList(c.getCommands()).contains("dmzsparking planetfate wish %player%"));
    }

    @Test
    void namekShutInTheStoryTakesThePlayerOff() {
        host.run("op");
        // An unknown state word is answered to the player and sets nothing.
        String unknown = host.run("/dmzsparking story namek Dev gone confirm");
        assertTrue(unknown.contains("[to Dev]") && !unknown.contains("set Namek"), unknown);
        String set = host.run("/dmzsparking story namek Dev destroyed confirm");
        assertTrue(set.contains("[Namek] Dev set Namek in Dev's story to zerstoert (repair)."), set);
        // Namek is a level of the dragonminez namespace, not of this mod.
        ServerLevel namek = level("dragonminez", "namek");
        host.run("deop");
        int from = host.output().length();
        host.player().m_5489_(namek);
        assertTrue(host.output().substring(from).contains("[to Dev action bar] No landing"), host.output().substring(from));
        assertEquals("minecraft:overworld", dimension(), "Namek took a player it is shut to");
        host.run("op");
        // As an operator he lands on Namek, so the login check below starts with him standing
        // there.
        host.player().m_5489_(namek);
        from = host.output().length();
        // Posts a login event by hand on the running server instead of restarting it; the login
        // job answers it as it would a real login.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player()));
        host.run("tick 2");
        assertTrue(host.output().substring(from).contains("[Galaxy] move Dev (namek shut in his story, at login): Dev: marker 0, 64, 0 in minecraft:overworld")
                && host.output().substring(from).contains("[to Dev] Rescued"), host.output().substring(from));
        assertEquals("minecraft:overworld", dimension(), "a player on his shut Namek was left there at login");
        // Set back to intact, so the other tests find Namek open in his story.
        assertTrue(host.run("/dmzsparking story namek Dev intact confirm").contains("to intakt (repair)"));
    }

    @Test
    void recordsTravelToTheNewBody() {
        ServerPlayer old = host.player();
        // The mod's story compound with one era entry; the key written after it sits outside that
        // compound and must stay behind.
        old.getPersistentData().m_128365_("dmzsparking_story", new CompoundTag());
        old.getPersistentData().m_128469_("dmzsparking_story").m_128359_("era", "SAIYAN");
        old.getPersistentData().m_128359_("somebody_else", "stays");
        // Dev dies (an operator's /kill of himself) and respawns from the death screen: a new body.
        host.run("op");
        // /kill, one tick, a click on respawn, one tick: a death, then a new player object made by
        // the respawn.
        String died = host.run("/kill") + host.run("tick 1") + host.run("click respawn") + host.run("tick 1");
        host.run("deop");
        ServerPlayer body = host.player();
        // Compared by identity: the respawn must hand out a new object.
        assertTrue(body != old && died.contains("[host] Dev respawned in minecraft:overworld."), died);
        assertEquals("SAIYAN", body.getPersistentData().m_128469_("dmzsparking_story").m_128461_("era"));
        // Only the mod's own compound is carried over; other persistent keys of the old body are
        // not.
        assertTrue(!body.getPersistentData().m_128441_("somebody_else"), "a foreign root travelled");
        // Changing the old body's record afterwards must not show on the new body, which proves
        // the record was copied.
        old.getPersistentData().m_128469_("dmzsparking_story").m_128359_("era", "CHANGED");
        assertEquals("SAIYAN", body.getPersistentData().m_128469_("dmzsparking_story").m_128461_("era"), "the record was shared, not copied");
    }
}
