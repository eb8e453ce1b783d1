package com.nornelio.dmzsparking.living;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.client.ResidentMenuScreen;
import com.nornelio.dmzsparking.client.SparkingTradeScreen;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The residents' world data - Vegeta's and the Namek island's people, kept, at work, at their menu and stalls. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ResidentWorldsJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;
    static ServerLevel vegeta;
    static String settled;

    /** Vegeta's facility prepared, Dev there; the stand-in makes no ground, so the data's spots get a floor. */
    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
        host.run("op");
        host.run("/dmzsparking vegeta prepare");
        host.run("tick 40");
        vegeta = host.server().m_129880_(VegetaWorldgen.VEGETA);
        for (int[] p : new int[][] {{-548, 82, 484}, {-212, 78, -100}, {288, 129, -130}, {-207, 78, -108}, {-203, 78, -108}})
            for (int dx = -4; dx <= 4; dx++)
                for (int dz = -4; dz <= 4; dz++)
                    vegeta.m_46597_(new BlockPos(p[0] + dx, p[1] - 1, p[2] + dz), Blocks.STONE.defaultBlockState());
        host.player().m_5489_(vegeta);
        settled = host.run("/dmzsparking living log steps") + host.run("tick 300");
        // DragonMineZ' pending Cube card would cover the residents' menus.
        host.run("click Later");
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    static SaiyanResident body(String id) {
        for (var e : vegeta.m_142646_().m_142273_())
            if (e instanceof SaiyanResident r && id.equals(r.getPersistentData().m_128461_("dmzsparking_resident"))) return r;
        throw new AssertionError(id + " was not set down");
    }

    /** Dev, brought beside the resident by the operator's /tp (his client follows), right-clicks him; the client's copy of
     *  him is the one entity tracking brings. */
    static String menu(String id) {
        SaiyanResident body = body(id);
        var mc = host.minecraft();
        host.run(String.format(java.util.Locale.ROOT, "/tp %.2f %.2f %.2f", body.m_20185_() + 1.5, body.m_20186_(), body.m_20189_()));
        host.run("tick 1");
        String shown = host.run("interact " + body.m_7755_().getString()) + host.run("tick 1") + host.run("screen");
        assertInstanceOf(ResidentMenuScreen.class, mc.screen, shown);
        return shown;
    }

    /** Clicks the menu's row that draws this word, as the mouse would. */
    static String choose(String shown, String row) {
        for (String line : shown.split("\n"))
            if (line.endsWith(": " + row)) {
                String[] at = line.substring(0, line.indexOf(':')).split(",");
                int from = host.output().length();
                host.minecraft().screen.m_6375_(Integer.parseInt(at[0]) + 2, Integer.parseInt(at[1]) + 2, 0);
                host.run("tick 1");
                return host.output().substring(from);
            }
        throw new AssertionError("no row " + row + " in\n" + shown);
    }

    /** The trade screen closed by Escape; Dev's client tells the server, which closes the merchant menu (a tick). */
    static String closeTrade() {
        return host.run("esc") + host.run("tick 1");
    }

    /** Dev clicks the answer of that label in DragonMineZ' dialogue window; two ticks. */
    static String answer(String label) {
        return host.run("click " + label) + host.run("tick 2");
    }

    @Test
    @Order(1) // before the trades and talks below take the traders from their stalls
    void residentsAreKeptAndGoAboutTheirDay() {
        for (String id : new String[] {"bardock", "basis_techniker_1", "basis_techniker_2", "stadt_haendler_1", "stadt_haendler_2", "stadt_soldat_1", "stadt_soldat_2"})
            assertTrue(settled.contains("[Living] " + id + " set down at "), id + ":\n" + settled);
        String census = host.run("/dmzsparking living census");
        assertTrue(census.contains("basis_techniker_1 \"") && census.contains("working (wartung) at basis_werft")
                && census.contains("working (markt) at markt_") && census.contains("stadt_soldat_1 \""), census);
    }

    /** Techniques.aimAt: Dev, sparring with a soldier, steps back eight blocks; the soldier's technique is fired into the world.
     *  Taken 40 blocks off, Dev then leaves the spar. */
    @Test
    @Order(2)
    void aSparringSoldiersTechniqueIsFired() {
        String spar = choose(menu("stadt_soldat_1"), "Spar");
        assertTrue(spar.contains("spars with"), spar);
        SaiyanResident soldier = body("stadt_soldat_1");
        host.run(String.format(java.util.Locale.ROOT, "/tp %.2f %.2f %.2f", soldier.m_20185_() + 8, soldier.m_20186_(), soldier.m_20189_()));
        StringBuilder fired = new StringBuilder();
        boolean inWorld = false;
        for (int t = 0; t < 40 && !inWorld; t++) {
            fired.append(host.run("tick 1"));
            for (var e : vegeta.m_142646_().m_142273_())
                if (e instanceof com.dragonminez.common.init.entities.ki.KiBlastEntity shot && shot.m_19749_() == soldier) inWorld = true;
        }
        host.run(String.format(java.util.Locale.ROOT, "/tp %.2f %.2f %.2f", soldier.m_20185_() + 40, soldier.m_20186_(), soldier.m_20189_()));
        host.run("tick 40");
        assertTrue(fired.toString().contains("[Living] stadt_soldat_1 fires a "), fired.toString());
        assertTrue(inWorld, "the soldier's shot is not in the world:\n" + fired);
    }

    @Test
    void theMenuOpensATradersStall() {
        String shown = menu("stadt_haendler_1");
        assertTrue(shown.contains(": Trade") && shown.contains(": Talk"), shown);
        String traded = choose(shown, "Trade");
        assertInstanceOf(MerchantMenu.class, host.player().f_36096_, traded);
        assertTrue(traded.contains("trades with Dev (5 offers)"), traded);
        closeTrade();
    }

    @Test
    void theHarbourTechnicianSellsTheShipsThePlayerMayOrder() {
        String traded = choose(menu("basis_techniker_1"), "Trade");
        assertTrue(traded.contains("trades with Dev ("), traded);
        var offers = ((MerchantMenu) host.player().f_36096_).m_40075_();
        java.util.List<String> sold = new java.util.ArrayList<>();
        for (var o : offers) sold.add(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(o.m_45368_().m_41720_()).toString());
        assertTrue(sold.contains("dmzsparking:ship_kit_transporter") && !sold.contains("dmzsparking:ship_kit_frieza_dbz"), sold.toString());
        closeTrade();
    }

    @Test
    void aSoldierSpars() {
        String shown = menu("stadt_soldat_2");
        assertTrue(shown.contains(": Technique: [Resident rank"), shown);
        String spar = choose(shown, "Spar");
        assertTrue(spar.contains("spars with"), spar);
    }

    /** A monster of the mod's resident_threats tag walks onto the training ground: a soldier turns on it. The wild dino
     *  is set down in Java, as the game's natural spawning would bring it (the host spawns no mobs). */
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void residentsTurnOnAMonster() {
        var dino = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(
                new net.minecraft.resources.ResourceLocation("dragonminez", "dino1")).m_20615_(vegeta);
        dino.m_6034_(-208.5, 78, -100.5);
        vegeta.m_7967_(dino);
        String met = host.run("tick 40");
        assertTrue(met.matches("(?s).*\\[Living] stadt_soldat_\\d: a monster in the settlement - drives off .*"), met);
    }

    /** Bardock's lesson (BardockLesson.talk, his menu's Talk): before DragonMineZ' Frieza saga is done he answers with his
     *  own line; after it he offers his fight, Dev's yes sends him to the fighting ground, where our DragonMineZ quest
     *  starts; its soldier struck down by Dev (the operator's /damage ... by Dev), Bardock teaches. Last: the Frieza saga
     *  it completes opens the Frieza ship kit, which the harbour technician must not sell before. */
    @Test
    @Order(Integer.MAX_VALUE)
    void bardockWaitsInHisVillage() {
        assertTrue(body("bardock").look().figure().equals("bardock"));
        assertTrue(CompanionPeople.exists(host.server(), "vegeta:bardock"));
        choose(menu("bardock"), "Talk");
        String said = body("bardock").life().lastLine;
        assertTrue(said != null && said.startsWith("resident.dmzsparking.say.vegeta."), said);
        // The Frieza saga's end, as DragonMineZ records a completed quest.
        var quests = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null).getPlayerQuestData();
        quests.acceptQuest("frieza_saga:16", 0L);
        quests.completeQuest("frieza_saga:16");
        host.run("tick 40"); // a resident answers one talk in 40 ticks
        String offer = choose(menu("bardock"), "Talk") + host.run("tick 2") + host.run("screen");
        assertTrue(offer.contains(": [Bardock's lesson - offer]"), offer);
        String yes = answer("1. Next") + answer("1. Yes");
        assertTrue(yes.contains("[to Dev] Accepted: -370 79 252 (Planet Vegeta)"), yes);
        String fight = host.run("/tp -370 79 252") + host.run("tick 20");
        assertTrue(fight.contains("[Bardock] Dev starts the fight at -370, 79, 252") && fight.contains("[to Dev] Fight"), fight);
        host.run("/damage @e[type=dragonminez:saga_friezasoldier01,limit=1] 1000 minecraft:player_attack by Dev");
        host.run("tick 20");
        String taught = choose(menu("bardock"), "Talk");
        assertTrue(taught.contains("[Technique] Dev learned final_spirit_cannon - Bardock's lesson after the soldiers."), taught);
    }

    /** The server's merchant menu reaches Dev's client: his card's Trade opens the mod's trade screen with the
     *  trader's offers; the offer he picks there puts its payment (two of the emeralds the operator gave him) in the
     *  server's menu, whose result slot then holds what it gives; taking it (a click on the result slot, then on an
     *  inventory slot) makes the trade on the server: the payment is spent, the result his, the trader's stock counts
     *  the use. Another pick takes his other two emeralds, and Escape closes the screen and the server's menu, the
     *  trade ended and those emeralds his again. */
    @Test
    void devPicksATradeOnTheTradeScreen() {
        host.run("/give Dev minecraft:emerald 4");
        ItemStack emerald = new ItemStack(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("minecraft:emerald")));
        ItemStack meat = new ItemStack(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("dragonminez:cooked_dino_meat")));
        SaiyanResident body = body("stadt_haendler_1");
        var dev = host.player();
        host.run(String.format(java.util.Locale.ROOT, "/tp %.2f %.2f %.2f", body.m_20185_() + 1.5, body.m_20186_(), body.m_20189_()));
        host.run("tick 1");
        String shown = host.run("interact " + body.m_7755_().getString()) + host.run("tick 1") + host.run("click Trade")
                + host.run("tick 1") + host.run("screen");
        assertInstanceOf(SparkingTradeScreen.class, host.minecraft().screen, shown);
        assertTrue(shown.contains("trades with Dev (5 offers)") && shown.contains(": 10"), shown);
        MerchantMenu menu = (MerchantMenu) dev.f_36096_;
        String picked = host.run("click 10") + host.run("tick 1") + host.run("screen");
        assertTrue(ItemStack.m_150942_(menu.f_38839_.get(0).m_7993_(), emerald) && ItemStack.m_150942_(menu.f_38839_.get(2).m_7993_(), meat), picked);
        assertTrue(picked.contains(": Take") && picked.contains("Slot 2 holds 1 dragonminez:cooked_dino_meat"), picked);
        String traded = host.run("slot 2") + host.run("tick 1") + host.run("slot 3") + host.run("tick 1") + host.run("screen");
        assertTrue(dev.m_150109_().m_36063_(meat) && menu.f_38839_.get(0).m_7993_().m_41619_(), traded);
        assertTrue(Integer.valueOf(1).equals(Trade.read(People.of(host.server()).get("vegeta:stadt_haendler_1").saved).used().get("P1")), traded);
        assertTrue(traded.contains(": 9"), traded);
        host.run("click 10");
        host.run("tick 1");
        assertTrue(!dev.m_150109_().m_36063_(emerald), host.output());
        String closed = closeTrade();
        assertTrue(host.minecraft().screen == null && dev.f_36096_ == dev.f_36095_ && body.m_7962_() == null, closed);
        assertTrue(dev.m_150109_().m_36063_(emerald), closed);
    }

    /** Dev, no operator, walks up to a trader some 20 blocks off with his movement keys (looking at him) and
     *  talks to him; the trader's card stays open beside him. */
    @Test
    void devWalksUpToATraderAndTalksToHim() {
        SaiyanResident body = body("stadt_haendler_2");
        host.run(String.format(java.util.Locale.ROOT, "/tp %.2f %.2f %.2f", body.m_20185_() + 20, body.m_20186_(), body.m_20189_()));
        host.run("tick 5");
        host.run("deop");
        try {
            String name = body.m_7755_().getString();
            String walked = "";
            for (int i = 0; i < 20 && host.player().m_20270_(body) > 3; i++) walked += host.run("look " + name) + host.run("key key.forward 10");
            assertTrue(host.player().m_20270_(body) <= 3, walked);
            String talked = host.run("interact " + name) + host.run("tick 1") + host.run("tick 20");
            assertInstanceOf(ResidentMenuScreen.class, host.minecraft().screen, talked);
            host.run("esc");
        } finally {
            host.run("op");
        }
    }

    @Test
    void theIslandsPeopleAreCounted() {
        host.run("/dmzsparking origin visit namek");
        host.run("tick 300");
        String census = host.run("/dmzsparking origin residents");
        host.run("/dmzsparking origin leave");
        host.player().m_5489_(vegeta);
        for (String id : new String[] {"gaertnerin", "wassertraegerin", "schiffswart", "botin", "waechter", "schueler"})
            assertTrue(census.contains("\n" + id + " - "), id + ":\n" + census);
        assertTrue(census.contains("working (beet) at beet") && census.contains("on watch, at wachpunkt"), census);
    }
}
