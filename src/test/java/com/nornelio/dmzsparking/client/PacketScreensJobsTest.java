package com.nornelio.dmzsparking.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.client.formbuilder.FormBuilderScreen;
import com.nornelio.dmzsparking.client.menu.frame.MinigamesPage;
import com.nornelio.dmzsparking.cup.CupActionC2S;
import com.nornelio.dmzsparking.cup.CupNet;
import com.nornelio.dmzsparking.cup.CupService;
import com.nornelio.dmzsparking.client.wiki.WikiClient;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.wiki.WikiStatus;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Screens the server opens with a packet, asked for as the client's own buttons ask. */
class PacketScreensJobsTest {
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

    static Screen open() {
        return host.minecraft().screen;
    }

    static String ask(Runnable r) {
        int from = host.output().length();
        r.run();
        host.run("tick 1");
        return host.output().substring(from) + host.run("screen");
    }

    /** requestTournament -> TournamentOpenC2SPacket -> TournamentSetupS2CPacket -> TournamentSetupScreen. */
    @Test
    void tournamentSetup() {
        host.run("esc");
        String setup = ask(() -> SparkingNetwork.requestTournament("TENKAICHI"));
        assertInstanceOf(TournamentSetupScreen.class, open(), setup);
        host.run("esc");
        // Mistake: an unknown tournament kind is dropped - nothing opens.
        ask(() -> SparkingNetwork.requestTournament("NOSUCH"));
        assertNull(open());
    }

    /** SparkingNetwork.sendSparringList (the server's answer at a sparring NPC) -> the fighter select. */
    @Test
    void sparring() {
        host.run("esc");
        String list = ask(() -> SparkingNetwork.sendSparringList(host.player(), "goku", List.of("goku", "vegeta")));
        assertInstanceOf(FighterSelectScreen.class, open(), list);
        assertTrue(list.contains(": CHOOSE YOUR OPPONENT") && list.contains(": EVEN") && list.contains(": HARD"), list);
        host.run("esc");
        // Mistake: asking at an NPC that is not near - refused, nothing opens.
        String far = ask(() -> SparkingNetwork.requestSparring("nosuch"));
        assertTrue(far.contains("Master far"), far);
        assertNull(open());
    }

    /** /dmzsparking formbuilder [group form] -> FormBuilderNet -> FormBuilderScreen. */
    @Test
    void formBuilder() {
        host.run("esc");
        String opened = host.run("/dmzsparking formbuilder") + host.run("tick 1") + host.run("screen");
        assertInstanceOf(FormBuilderScreen.class, open(), opened);
        assertTrue(opened.contains("FORM EDITOR") && opened.contains("beastforms.beast"), opened);
        // New group: its name box takes the name (the hidden "Rename group..." button is passed over).
        host.run("click New group");
        host.run("click name");
        String typed = host.run("type mine");
        assertTrue(typed.contains("Typed: \"mine\""), typed);
        host.run("esc"); // the dialog closes first, then the editor
        host.run("esc");
        // Closed without an edit, the editor opens again with no earlier edits to bring back.
        String again = host.run("/dmzsparking formbuilder") + host.run("tick 1") + host.run("screen");
        assertTrue(again.contains("Editing beastforms.beast.") && !again.contains("earlier edits"), again);
        host.run("esc");
        // Mistake: a form that does not exist - named in the chat, no editor.
        String none = host.run("/dmzsparking formbuilder nosuch form");
        assertTrue(none.contains("No form nosuch.form for your race or as a stack form."), none);
        assertNull(open());
    }

    /** WikiStatus.ask -> WikiStatus.Ask.handle -> Answer -> WikiClient. */
    @Test
    void wikiStatus() {
        ask(() -> WikiStatus.ask(List.of("ship:cc_namek", "trial:beast", "trial:nosuch", "nosuch")));
        WikiStatus.Status ship = WikiClient.get("ship:cc_namek");
        assertEquals(WikiStatus.Verdict.LOCKED, ship.verdict());
        assertTrue(ship.rows().toString().contains("Talk to Bulma about her Capsule Corp. ship"), ship.toString());
        WikiStatus.Status beast = WikiClient.get("trial:beast");
        assertEquals(WikiStatus.Verdict.LOCKED, beast.verdict());
        assertTrue(beast.rows().toString().contains("Req: kicontrol"), beast.toString());
        // Mistake: unknown topics get no status.
        assertNull(WikiClient.get("trial:nosuch"));
        assertNull(WikiClient.get("nosuch"));
    }
    /** CupService.sendOffer (the announcer's offer) -> CupOfferS2C -> CupScreen; CupNet.ask back. */
    @Test
    void cup() {
        host.run("esc");
        String offer = ask(() -> CupService.sendOffer(host.player(), ""));
        assertInstanceOf(CupScreen.class, open(), offer);
        assertTrue(offer.contains(": VENUE") && offer.contains(": RULES") && offer.contains(": Ring out"), offer);
        // Mistake: stopping a cup that is not running - the answer names why.
        String stop = ask(() -> CupNet.ask(new CupActionC2S(CupActionC2S.STOP, null)));
        assertTrue(stop.contains(": No run"), stop);
        assertInstanceOf(CupScreen.class, open());
        host.run("esc");
    }

    /** StaffTrainingS2CPacket -> WhisStaffView.openTraining -> SparkingMenu TRAINING -> MinigamesPage. */
    @Test
    void whisStaffTraining() {
        host.run("esc");
        String training = ask(() -> SparkingNetwork.sendStaffTraining(host.player()));
        assertInstanceOf(MinigamesPage.class, open(), training);
        assertTrue(training.contains("MINIGAME.RHYTHM"), training);
        host.run("esc");
    }
}
