/*
 * Tests RingBooking through the example host: Cell Games enemies seated in a ring once Dev has
 * pressed a start, ring-tagged leftovers removed when they come back with a loaded world, and the
 * booking book that gives each ring one holder and a queue. boot runs the world's start step and
 * posts Dev's login by hand after the host starts. The enemy helper builds tagged mobs that are
 * not yet in the level; each test adds them itself, and that adding is where seating happens.
 */
package com.nornelio.dmzsparking.story.classic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.galaxy.ClassificationWorld;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rings and tournaments: Cell's ring seats the Cell Games' enemies, leftovers of a bout go at a
 *  reload, and the ring's book keeps one bout per ring with a queue. */
class RingJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
        // The started step the self test's stop skips at this tree's start: the world lists its characters.
        ClassificationWorld.onStarted(new ServerStartedEvent(host.server()));
        // Posts a login for Dev as if he had just joined, after the start step above.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player()));
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /**
     * Tags the mob with Dev's id as quest owner and the given quest key, the two tags the seating
     * reads.
     */
    private static Mob enemy(String quest) {
        var dev = host.player();
        Mob mob = EntityType.f_147034_.m_20615_(dev.m_284548_());
        mob.getPersistentData().m_128359_("dmz_quest_owner", dev.m_20149_());
        mob.getPersistentData().m_128359_("dmz_quest_key", quest);
        // Three blocks east of Dev, so the seating's move to the ring is visible in the x checked
        // below.
        mob.m_6034_(dev.m_20185_() + 3, dev.m_20186_(), dev.m_20189_());
        return mob;
    }

    @Test
    void cellGamesEnemyIsSeatedInThePressedRing() {
        var dev = host.player();
        var level = dev.m_284548_();
        // A ring of the Cell kind centred at (100, 64, 100) with size 10.
        RingBooking.Ring ring = new RingBooking.Ring(level.m_46472_(), new BlockPos(100, 64, 100), 10, RingBooking.CELL_RING);
        // without a pressed start nobody is seated
        Mob stray = enemy("android_saga:13");
        level.m_7967_(stray);
        assertNull(RingBooking.fightOfEnemy(stray.m_20148_()), "an enemy was seated without a start");

        // Marks Dev's start on this ring; enemies added after it are seated.
        RingBooking.starting(dev, ring, dev.m_20148_());
        Mob cell = enemy("android_saga:13");
        int from = host.output().length();
        level.m_7967_(cell);
        String log = host.output().substring(from);
        RingBooking.Fight fight = RingBooking.fightOfEnemy(cell.m_20148_());
        assertNotNull(fight, "Cell was not seated:\n" + log);
        // 100 from the centre plus 10 from the ring's size plus 0.5 to the block centre gives
        // 110.5.
        assertEquals(110.5, cell.m_20185_(), 1e-6, "not at the ring's edge");
        assertTrue(log.contains("[Story] Tor-3 ring bout android_saga:13 for Dev"), log);
        assertTrue(RingBooking.fighting(dev.m_20148_()));
        // a second body of the same quest joins the running bout beside the first
        Mob second = enemy("android_saga:13");
        level.m_7967_(second);
        // The same Fight object, not a second bout.
        assertEquals(fight, RingBooking.fightOfEnemy(second.m_20148_()));
        RingBooking.started(dev);
        // not a Cell Games quest: left where DragonMineZ put it
        Mob other = enemy("android_saga:12");
        level.m_7967_(other);
        assertNull(RingBooking.fightOfEnemy(other.m_20148_()));
    }

    @Test
    void leftoversOfABoutGoAtTheReload() {
        var level = host.player().m_284548_();
        Mob left = enemy("android_saga:13");
        left.getPersistentData().m_128359_(RingBooking.RING_TAG, UUID.randomUUID().toString());
        int from = host.output().length();
        // post returns true when the event is cancelled: a mob with a ring tag coming back with
        // the loaded world (flag true) is removed and logged.
        assertTrue(MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(left, level, true)), "a leftover came back");
        assertTrue(host.output().substring(from).contains("from a ring bout before the restart removed"), host.output().substring(from));
        Mob fresh = enemy("android_saga:13");
        fresh.getPersistentData().m_128359_(RingBooking.RING_TAG, UUID.randomUUID().toString());
        // The same tag on a fresh spawn (flag false) keeps the mob.
        assertFalse(MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(fresh, level, false)), "a fresh spawn was removed");
        Mob plain = enemy("android_saga:13");
        assertFalse(MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(plain, level, true)), "an enemy of no bout was removed");
    }

    @Test
    void oneBoutPerRingAndAQueue() {
        // A book used on its own, with ring id "r" and plain tick numbers.
        RingBooking.Book book = new RingBooking.Book();
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
        // request returns the place in line: 0 holds the ring, 1 and up wait.
        assertEquals(0, book.request("r", a, 0, false));
        assertEquals(1, book.request("r", b, 10, false), "a second lead got a held ring");
        assertEquals(2, book.request("r", c, 10, false));
        // Asking again keeps b at 1 rather than sending him to the back.
        assertEquals(1, book.request("r", b, 20, false), "asking again moved him in line");
        // A's repeat ask at tick 30 keeps the ring his; it is also his last claim.
        assertEquals(0, book.request("r", a, 30, false), "the holder lost his ring by starting again");
        // the claim lapses: the first present in line gets his turn
        assertEquals(b, book.next("r", RingBooking.CLAIM_TICKS + 31, false, id -> true));
        assertTrue(book.holds("r", b, RingBooking.CLAIM_TICKS + 32));
        // DragonMineZ' own tournament at the ring queues everyone, the holder too
        assertEquals(1, book.request("r", b, RingBooking.CLAIM_TICKS + 33, true));
        assertEquals(2, book.request("r", c, RingBooking.CLAIM_TICKS + 34, true), "a start went through beside DragonMineZ' tournament");
        book.fight("r", a);
        book.leave(a);
        // Once a's bout is running, his leaving does not release the ring, checked at a tick near
        // the maximum.
        assertTrue(book.holds("r", a, Long.MAX_VALUE - 1), "a running bout's hold went with its lead's leaving");
    }
}
