/*
 * Tests the origin commands by typing them into one ExampleHost. The host is started once in a
 * temporary directory and shared by every test, so Dev's dimension, prologue record and gravity
 * settings carry over from one test to the next. host.run returns what a command printed, and op()
 * wraps a single command in operator rights. The assertions match fragments of that text: "[to
 * Dev]" replies for commands that ran, and the "<--[HERE]" marker for lines rejected while
 * parsing.
 */
package com.nornelio.dmzsparking.origin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.client.menu.MenuClientState;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.menu.MenuRequestC2SPacket;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator's origin commands in an ordinary (not test) world, typed as Dev. */
class OriginCommandsTest {
    /**
     * Static, so the one host booted below lives in this directory for all tests of the class.
     */
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        // If start threw in boot, host stays null; the guard keeps teardown from hiding that
        // failure under a NullPointerException.
        if (host != null) host.stop();
    }

    /**
     * Only the output of the given line is returned, because the output of "op" and "deop" is
     * thrown away. The finally block takes operator rights away even when the line throws, so
     * later plain host.run calls still act as a non-operator.
     */
    private static String op(String line) {
        host.run("op");
        try {
            return host.run(line);
        } finally {
            host.run("deop");
        }
    }

    @Test
    void visitAndLeaveTheNamekOriginWorld() {
        // Typed without op, the visit is rejected while parsing instead of being answered with a
        // "[to Dev]" message.
        String refused = host.run("/dmzsparking origin visit namek");
        assertTrue(refused.contains("<--[HERE]"), "a non-operator was let in:\n" + refused);
        String visit = op("/dmzsparking origin visit namek");
        assertTrue(visit.contains("[to Dev] On the way to the namek origin world"), visit);
        // The visit only sets out; twenty ticks let the move finish before the dimension is
        // compared.
        host.run("tick 20");
        assertEquals(OriginWorld.NAMEK.dimension(), host.player().m_9236_().m_46472_(), "Dev was not set down");
        assertTrue(op("/dmzsparking origin residents").contains("[to Dev] "), "no census");

        String leave = op("/dmzsparking origin leave");
        assertTrue(leave.contains("[to Dev] Back from the origin world."), leave);
        assertEquals(Level.f_46428_, host.player().m_9236_().m_46472_());
        // A second leave, made outside any origin world, gets a reply rather than a parse
        // rejection, and so does an unknown world name.
        assertTrue(op("/dmzsparking origin leave").contains("[to Dev] You are not in an origin world."));
        assertTrue(op("/dmzsparking origin visit nosuch").contains("[to Dev] No origin world named nosuch."));

        // The command name frieza_ship leads to OriginWorld.FROST's dimension, as the check after
        // twenty ticks shows.
        String ship = op("/dmzsparking origin visit frieza_ship");
        assertTrue(ship.contains("[to Dev] On the way to the frieza_ship origin world"), ship);
        host.run("tick 20");
        assertEquals(OriginWorld.FROST.dimension(), host.player().m_9236_().m_46472_(), "Dev is not on the ship");
        assertTrue(op("/dmzsparking origin leave").contains("[to Dev] Back from the origin world."));
    }

    /** A fall into the void sets the visitor back on the island; a new session brings him out. */
    @Test
    void voidFallAndRelogInAnOriginWorld() {
        // The visit is made again here so this test does not depend on where another test left
        // Dev.
        op("/dmzsparking origin visit namek");
        host.run("tick 20");
        ServerPlayer dev = host.player();
        assertEquals(OriginWorld.NAMEK.dimension(), dev.m_9236_().m_46472_());
        // At y -80 a damage of 4 of type DamageTypes.f_268724_ must be refused, with Dev set above
        // y 60 and still in Namek's dimension.
        dev.m_6021_(0.5, -80, 0.5);
        assertFalse(dev.m_6469_(new DamageSource(DamageTypes.f_268724_), 4f), "the void still hurt");
        assertTrue(dev.m_20186_() > 60, "not set back: y " + dev.m_20186_());
        assertEquals(OriginWorld.NAMEK.dimension(), dev.m_9236_().m_46472_());

        // Both events are posted straight on the Forge bus with the same player object, so no real
        // reconnect happens; the handlers have twenty ticks to bring him out.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(dev));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(dev));
        host.run("tick 20");
        assertEquals(Level.f_46428_, dev.m_9236_().m_46472_(), "a stranded visitor stayed after a relog");
    }

    @Test
    void prologueStartsNeedConfirmAndATestWorld() {
        // For each of the five origins, the bare command asks for 'confirm'. The confirmed one
        // must not begin, and either refusal text is accepted.
        for (String origin : new String[] {"start", "frost", "glind", "bio", "majin"}) {
            String bare = op("/dmzsparking origin prologue " + origin + " Dev");
            assertTrue(bare.contains("[to Dev] Add 'confirm'"), origin + ":\n" + bare);
            String start = op("/dmzsparking origin prologue " + origin + " Dev confirm");
            assertFalse(start.contains(" begins the "), "a prologue began outside a test world:\n" + start);
            assertTrue(start.contains("nothing started") || start.contains("Only in a test world"), start);
        }
        String status = op("/dmzsparking origin prologue status Dev");
        assertTrue(status.contains("[to Dev] Dev has no running Namekian or Frost Demon prologue."), status);
        // The two Saiyan replies are joined so one check covers both.
        String saiyan = op("/dmzsparking saiyan prologue start Dev confirm")
                + op("/dmzsparking saiyan prologue escape Dev confirm");
        assertFalse(saiyan.contains(" begins "), saiyan);
        assertTrue(op("/dmzsparking saiyan prologue status Dev").contains("[to Dev] Dev has no running Saiyan prologue."));
    }

    /** Dev's character existed before the story, so his record is set back to a waiting prologue first. */
    @Test
    void operatorSkipGivesTheRegularStart() {
        assertTrue(op("/dmzsparking prologue skip Nobody confirm").contains("[to Dev] No player was found"),
                "an unknown player was not refused");
        // Removing "storyStart" and calling waitForContent with "saiyan" and "" puts Dev back into
        // a waiting prologue; the skip below relies on these edits reaching his record.
        CompoundTag record = PrologueState.tag(host.player());
        record.m_128473_("storyStart");
        PrologueState.waitForContent(record, "saiyan", "");
        assertTrue(op("/dmzsparking prologue skip Dev").contains("[to Dev] Add 'confirm'"));
        String skip = op("/dmzsparking prologue skip Dev confirm");
        assertTrue(skip.contains("[to Dev] Dev: prologue skipped - regular start at Classic 1."), skip);
        assertTrue(PrologueState.storyOpen(PrologueState.record(host.player())), "no regular start was given");
        // Once the skip has given a regular start, a reset finds nothing left to undo.
        String again = op("/dmzsparking prologue reset Dev confirm");
        assertTrue(again.contains("- nothing to do."), again);

        // The player's own skip from the NOW menu (C2S), with no prologue stuck.
        SparkingNetwork.requestMenu(MenuRequestC2SPacket.Action.SKIP_PROLOGUE);
        // One tick lets the server handle the menu request and answer; MenuClientState.last() then
        // holds the notice the client got.
        host.run("tick 1");
        assertEquals("There is no stuck prologue to skip.", MenuClientState.last().notice());
    }

    @Test
    void schoolStaffCommandsAndAnswerWords() {
        String status = op("/dmzsparking origin school status");
        assertTrue(status.contains("[to Dev] School: not searched") && status.contains("Pass village:"), status);
        assertTrue(op("/dmzsparking origin school search").contains("[to Dev] Add 'confirm'"));
        String search = op("/dmzsparking origin school search confirm");
        assertTrue(search.contains("buildInExistingWorlds = true"), search);
        assertTrue(op("/dmzsparking origin school preview").contains("Only in a test world"));

        // These answer words need no op. "ready" with no offer open is refused as stale, and a
        // second answer in the same tick is refused as twice even though its word is unknown.
        String answer = host.run("/dmzsparking school ready");
        assertTrue(answer.contains("Dev answered 'ready' at the school - refused: stale."), "an answer without offer:\n" + answer);
        String twice = host.run("/dmzsparking school nosuch");
        assertTrue(twice.contains("refused: twice."), "a second answer in the same tick:\n" + twice);
        // After a new tick the same word is judged on its own and refused as unknown.
        host.run("tick 1");
        String unknown = host.run("/dmzsparking school nosuch");
        assertTrue(unknown.contains("refused: unknown."), unknown);
    }

    /** The client's answers (start card C2S 46, HUD tutorial C2S 44) reach the server. */
    @Test
    void clientAnswersReachTheServer() {
        // Output is read from this offset on, so only what the choice caused is checked.
        int from = host.output().length();
        StartChoiceNet.choose("regular");
        host.run("tick 1");
        String told = host.output().substring(from);
        assertTrue(told.contains("Dev chose 'regular' for his start - refused: "), told);
        // The refusal reason is not checked, only that the start card was shown again.
        assertTrue(host.run("screen").contains("StartChoiceScreen"), "the refused card was not shown again");
        host.minecraft().m_91152_(null);

        // After one tick the server's holds() follows the open or closed state the client
        // reported.
        HudTutorialHold.tell(true);
        host.run("tick 1");
        assertTrue(HudTutorialHold.holds(host.player()), "an open HUD tutorial does not hold");
        HudTutorialHold.tell(false);
        host.run("tick 1");
        assertFalse(HudTutorialHold.holds(host.player()));
    }

    @Test
    void gravityToolsAndSceneSkip() {
        String on = op("/dmzsparking gravity acclimate Dev on");
        assertTrue(on.contains("[to Dev] Dev is now used to Vegeta's gravity."), on);
        String mastery = op("/dmzsparking gravity mastery Dev 50");
        assertTrue(mastery.contains("[to Dev] Dev: gravity mastery 50 g"), mastery);
        String status = op("/dmzsparking gravity status Dev");
        assertTrue(status.contains("used to Vegeta's gravity") && status.contains("gravity mastery 50 g"), status);
        // Both outputs are joined, so neither the off reply nor the later status may contain the
        // "used to" line.
        String off = op("/dmzsparking gravity acclimate Dev off") + op("/dmzsparking gravity status Dev");
        assertFalse(off.contains("[to Dev] Dev: used to Vegeta's gravity"), off);
        // A mastery of 0 is rejected while parsing, with the same marker as the non-operator
        // visit.
        assertTrue(op("/dmzsparking gravity mastery Dev 0").contains("<--[HERE]"), "a mastery of 0 g was taken");
        // Typed without op; when no scene plays, the skip is answered with a notice.
        assertTrue(host.run("/dmzsparking scene skip").contains("[to Dev] No scene is playing for you."));
    }
}
