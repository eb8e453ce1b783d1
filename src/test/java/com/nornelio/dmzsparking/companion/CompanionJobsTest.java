package com.nornelio.dmzsparking.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.fighter.FighterRules;
import com.nornelio.dmzsparking.fighter.LookRecipe;
import com.nornelio.dmzsparking.fighter.OwnCompanion;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Companion jobs typed by Dev through the host: the panel and its verbs, the fight
 *  settings, dismissal, the operator's release, fusion and merge, the wishes and the dev test. The
 *  companion is made the way the editor's answer makes one (OwnCompanion.make, then recruit). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompanionJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;
    static String key;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    private static String quoted() {
        return "\"" + key + "\"";
    }

    @Test
    @Order(1)
    void withoutCompanionEveryVerbIsRefused() {
        assertTrue(host.run("/dmzsparking companion").contains("[to Dev] You have no companion."));
        for (String verb : new String[]{"show", "follow", "train", "fight HELP_ALWAYS", "fuse", "merge"})
            assertTrue(host.run("/dmzsparking companion " + verb).contains("Refused: you have no companion."), verb);
        assertTrue(host.run("/dmzsparking companion info Dev").contains("Incorrect argument"), "info without op");
        host.run("op");
        assertTrue(host.run("/dmzsparking companion info Dev").contains("[to Dev] Dev has no companion."));
        assertTrue(host.run("/dmzsparking companion test win").contains("Only in a test world"));
        assertTrue(host.run("/dmzsparking companion recruit 77").contains("Refused: stale"));
    }

    @Test
    @Order(2)
    void ownCompanionIsMadeAndFollowsWithABody() {
        var dev = host.player();
        var temper = OwnCompanion.temperaments(FighterRules.Style.DISCIPLINED).iterator().next();
        var look = LookRecipe.compose(LookRecipe.data(), "namekian", false, new int[LookRecipe.PARTS.size()]);
        key = OwnCompanion.make(dev, "namekian", FighterRules.Style.DISCIPLINED, temper, look, "Nail");
        assertNotNull(key);
        Companions.recruit(dev, key, null, false);
        assertTrue((host.run("/dmzsparking companion") + host.run("tick 1")).contains("Screen open: com.nornelio.dmzsparking.client.choice.ChoiceScreen \"Nail\""));
        assertTrue(host.run("screen").contains("Companion: 0, Nail"));
        assertTrue(host.run("/dmzsparking companion follow").contains("Nail follows you."));
        host.run("tick 80");
        String info = host.run("/dmzsparking companion info Dev");
        assertTrue(info.contains("mode folgt") && !info.contains("body none"), info);
        assertNotNull(Companions.bodyOf(host.server(), Companions.record(host.server(), key)), "no body beside Dev");
    }

    @Test
    @Order(3)
    void ordersAndSettingsReachTheRecord() {
        // Orders wait five seconds past the owner's last blow or hurt (tick count 0 counts as one).
        assertTrue(host.run("/dmzsparking companion train").contains("Refused: not while fighting"));
        host.run("tick 100");
        String out = host.run("/dmzsparking companion train");
        assertFalse(out.contains("Refused"), out);
        host.run("/dmzsparking companion stop");
        assertTrue(host.run("/dmzsparking companion fight STAY_OUT").contains("stays out of fights."));
        assertEquals("STAY_OUT", CompanionOrders.fightMode(host.server(), key).name());
        assertTrue(host.run("/dmzsparking companion fight AGGRESSIVE").contains("Refused: unknown order"));
        assertTrue(host.run("/dmzsparking companion focus KI").contains("now trains ki."));
        assertEquals(FighterRules.Focus.KI, CompanionOrders.focus(host.server(), key));
        assertTrue(host.run("/dmzsparking companion focus nosuch").contains("Refused: unknown order"));
        assertTrue(host.run("/dmzsparking companion mentoring deny").contains("[to Dev] Deny"));
        assertTrue(host.run("/dmzsparking companion storyhelp on").contains("Story help on"));
        assertTrue(host.run("/dmzsparking companion show Nobody").contains("Refused: not yours"));
        // Dev goes twelve blocks off: the body catches up and stops where its following ends, four blocks short.
        var dev = host.player();
        CompanionBody body = Companions.bodyOf(host.server(), Companions.record(host.server(), key));
        host.run("/tp " + (dev.m_20185_() + 12) + " " + dev.m_20186_() + " " + dev.m_20189_());
        host.run("tick 100");
        assertTrue(body.m_20270_(dev) > 3.0 && body.m_20270_(dev) <= 4.5, "the body stands " + body.m_20270_(dev) + " blocks off");
    }

    @Test
    @Order(4)
    void bodyFollowsTheOwnerThroughLogoutAndLogin() {
        var dev = host.player();
        var server = host.server();
        assertNotNull(Companions.bodyOf(server, Companions.record(server, key)));
        host.run("esc"); // on the panel
        host.run("tick 1");
        // A right-click on the body gives the owner the panel.
        host.run("interact dmzsparking:companion");
        host.run("tick 1");
        assertTrue(host.run("screen").contains("Companion: 0, Nail"), "no panel from the body");
        host.run("esc");
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(dev));
        assertNull(Companions.bodyOf(server, Companions.record(server, key)), "the body stayed after logout");
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(dev));
        assertTrue(Companions.all(dev).contains(key), "the link is lost at login");
        host.run("tick 120");
        assertNotNull(Companions.bodyOf(server, Companions.record(server, key)), "no body after login");
    }

    @Test
    @Order(5)
    void questCreatureBlowsAndKillCredit() {
        var server = host.server();
        CompanionBody body = Companions.bodyOf(server, Companions.record(server, key));
        assertNotNull(body);
        var plain = (net.minecraft.world.entity.Mob) net.minecraft.world.entity.EntityType.f_147034_.m_20615_(body.m_9236_());
        var quest = (net.minecraft.world.entity.Mob) net.minecraft.world.entity.EntityType.f_147034_.m_20615_(body.m_9236_());
        quest.getPersistentData().m_128359_("dmz_quest_key", "saiyan_saga:3");
        quest.getPersistentData().m_128359_("dmz_quest_owner", host.player().m_20149_());
        body.m_9236_().m_7967_(plain);
        body.m_9236_().m_7967_(quest);
        int from = host.output().length();
        plain.m_6469_(new net.minecraft.world.damagesource.DamageSource(net.minecraft.world.damagesource.DamageTypes.f_268566_, body), 1000);
        assertTrue(!host.output().substring(from).contains("handed to DragonMineZ"), "a creature no quest spawned was credited");
        // A companion's blow on a quest creature is capped (story help): he cannot fell it alone.
        quest.m_6469_(new net.minecraft.world.damagesource.DamageSource(net.minecraft.world.damagesource.DamageTypes.f_268566_, body), 1000);
        assertTrue(quest.m_6084_() && quest.m_21223_() > 19.0F, "the companion's blow on a quest creature was not capped");
        // Dev hits it, and it falls to a blow of no one's: the kill is handed to Dev.
        host.run("tick 20");
        quest.m_6469_(new net.minecraft.world.damagesource.DamageSource(net.minecraft.world.damagesource.DamageTypes.f_268566_, host.player()), 1);
        host.run("tick 20");
        quest.m_6469_(new net.minecraft.world.damagesource.DamageSource(net.minecraft.world.damagesource.DamageTypes.f_268566_), 1000);
        assertTrue(host.output().substring(from).contains("(saiyan_saga:3) fell to ") && host.output().substring(from).contains("handed to DragonMineZ as Dev's kill."),
                host.output().substring(from));
    }

    @Test
    @Order(6)
    void fusionAndMergeAreRefusedForAFighter() {
        // Cards queue behind an open panel, so one still open is closed first.
        host.run("esc");
        host.run("tick 1");
        host.run("/dmzsparking companion fuse");
        String card = host.run("tick 1") + host.run("screen");
        assertTrue(card.contains("ChoiceScreen \"Fusion\"") && card.contains("Refused: fusion fighter: Nail"), card);
        assertTrue(host.run("/dmzsparking companion fuse dance " + quoted()).contains("Refused: fusion fighter: Nail"));
        assertTrue(host.run("/dmzsparking companion merge confirm " + quoted()).contains("Refused: merge race: Nail"));
        assertTrue(host.run("/dmzsparking companion wish separate_pick " + quoted()).contains("Refused: you have no own-companion wish left"));
        assertTrue(host.run("/dmzsparking companion haircut").contains("Refused: haircut popo"));
        host.run("esc");
    }

    @Test
    @Order(8)
    void wishGrantsACreditAndOpensTheEditor() {
        assertTrue(host.run("/dmzsparking companion wish open").contains("Refused: you have no own-companion wish left"));
        host.run("/dmzsparking companion wish create Dev");
        assertEquals(1, OwnWishes.credit(host.player(), OwnWishes.OWN), "the wish gave no credit");
        // The editor opens one tick later, its hair rolled from DragonMineZ' presets.
        assertTrue(host.run("tick 1").contains("Screen open: com.nornelio.dmzsparking.client.OwnCompanionScreen"));
        String editor = host.run("screen");
        assertTrue(editor.contains(": Hair\n") && editor.contains(": 1 / 21") && !editor.contains("outside what the race allows"), editor);
        // Named and confirmed, the editor's answer makes the companion.
        host.run("click Name");
        host.run("type Kuro");
        host.run("click Confirm");
        String made = host.run("tick 2");
        assertTrue(made.contains("Kuro joins you as a companion."), made);
        assertEquals(0, OwnWishes.credit(host.player(), OwnWishes.OWN), "the wish was not used up");
        // Kuro has no body yet: the verb's refusal reads whole without a name.
        String far = host.run("/dmzsparking companion wait");
        assertTrue(far.contains("[to Dev] Refused: too far away\n"), far);
        host.run("deop");
        assertTrue(host.run("/dmzsparking companion wish create Dev").contains("Incorrect argument"));
    }

    /** The Companions page's order and dismissal are sent as Dev's commands and run on the server. */
    @Test
    @Order(9)
    void orderedAndDismissedFromThePage() throws InterruptedException {
        host.run("tick 100"); // Kuro, made by the wish, comes to Dev's side
        host.run("esc"); // the card still open (the earlier dismissal's preview)
        Thread.sleep(300); // DragonMineZ keeps its menu shut for 250 ms after one closes
        host.run("key key.dmzsparking.hub");
        host.run("tick 1");
        String page = host.run("click Allies") + host.run("tick 1");
        assertTrue(page.contains("CompanionsPage"), page);
        String order = host.run("click Wait") + host.run("tick 1");
        assertTrue(order.contains("[to Dev] Kuro waits here."), order);
        host.run("tick 20"); // the page takes the answer (Kuro waits) and offers its buttons again
        String preview = host.run("click Dismiss") + host.run("tick 2") + host.run("screen");
        assertTrue(preview.contains("ChoiceScreen \"Preview\""), preview);
        String gone = host.run("click Confirm #1") + host.run("click Confirm #2") + host.run("tick 2");
        assertTrue(gone.contains("[to Dev] Released"), gone);
        assertTrue(Companions.all(host.player()).isEmpty(), "Kuro is still Dev's");
    }

    @Test
    @Order(7)
    void dismissAndOperatorRelease() {
        // A wrong code uses the preview up; the refusal names the companion it was for.
        host.run("/dmzsparking companion dismiss");
        assertTrue(host.run("/dmzsparking companion dismiss 9999").contains("Refused: stale: Nail"));
        String ask = host.run("/dmzsparking companion release Dev");
        assertTrue(ask.contains("Confirm within 60 s: /dmzsparking companion release Dev confirm "), ask);
        assertTrue(host.run("/dmzsparking companion release Dev confirm 0000").contains("No such release waits"));
        // The wrong code used the request up.
        ask = host.run("/dmzsparking companion release Dev");
        String code = ask.substring(ask.indexOf("confirm ") + 8, ask.indexOf("confirm ") + 12);
        assertTrue(host.run("/dmzsparking companion release Dev confirm " + code).contains(key + " released."));
        assertTrue(Companions.all(host.player()).isEmpty(), "the companion is still Dev's");
        host.run("tick 40");
        assertNull(Companions.bodyOf(host.server(), Companions.record(host.server(), key)), "the body stayed");
    }
}
