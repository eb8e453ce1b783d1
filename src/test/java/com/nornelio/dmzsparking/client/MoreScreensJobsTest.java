package com.nornelio.dmzsparking.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.gui.WishesScreen;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.client.choice.ChoiceScreen;
import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.client.majin.AbsorptionMenuSlot;
import com.nornelio.dmzsparking.client.menu.MenuClientState;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.majin.AbsorptionRequestC2SPacket;
import net.minecraftforge.network.simple.SimpleChannel;
import com.nornelio.dmzsparking.client.wish.SparkingWishScreen;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.living.Interaction;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.living.Trade;
import com.nornelio.dmzsparking.quest.TravelDestinations;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client screens opened by DragonMineZ' screens, by the server's menus and at login. */
class MoreScreensJobsTest {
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

    /** TravelButtonMixin's press with several targets (TravelDestinations at Whis) -> TravelScreen. */
    @Test
    void travelPicker() {
        var mc = host.minecraft();
        List<TravelDestinations.Target> targets = TravelDestinations.targetsFor("whis", mc.player);
        mc.setScreen(new TravelScreen(targets));
        String shown = host.run("screen");
        assertInstanceOf(TravelScreen.class, mc.screen);
        assertTrue(shown.contains(": Earth") && shown.contains(": Future Earth") && shown.contains(": Other World"), shown);
        // Mistake: Trunks before the time machine opened offers nothing - there is no button.
        assertTrue(TravelDestinations.targetsFor("trunks", mc.player).isEmpty());
        host.run("esc");
    }

    /** ScreenEvent.Opening of a merchant screen titled as the mod's trade -> SparkingTradeScreen. */
    @Test
    void traderScreen() {
        var mc = host.minecraft();
        SaiyanResident resident = new SaiyanResident(SparkingEntities.SAIYAN_RESIDENT.get(), mc.level);
        var inventory = mc.player.m_150109_();
        mc.setScreen(new MerchantScreen(new MerchantMenu(1, inventory, resident), inventory,
                Component.m_237110_(Trade.TITLE, Component.m_237113_("Kale"), Component.m_237113_("Baker"))));
        String shown = host.run("screen");
        assertInstanceOf(SparkingTradeScreen.class, mc.screen, shown);
        assertTrue(shown.contains(": Kale") && shown.contains(": BAKER"), shown);
        // Mistake: a merchant screen of somebody else's trader stays the game's own.
        mc.setScreen(new MerchantScreen(new MerchantMenu(2, inventory, resident), inventory, Component.m_237113_("Villager")));
        assertEquals(MerchantScreen.class, mc.screen.getClass());
        host.run("esc");
    }

    /** Interaction.offer -> InteractMenuS2C -> ResidentMenuScreen; it closes when the resident is gone. */
    @Test
    void residentCard() {
        var dev = host.player();
        var mc = host.minecraft();
        SaiyanResident body = new SaiyanResident(SparkingEntities.SAIYAN_RESIDENT.get(), dev.m_284548_());
        body.m_6034_(dev.m_20185_() + 2, dev.m_20186_(), dev.m_20189_());
        dev.m_284548_().m_7967_(body);
        host.run("tick 1"); // the game's entity tracking brings the resident to the client
        assertTrue(Interaction.offer(dev, body, Component.m_237113_("Kale"), "baker",
                List.of(new Interaction.Action("talk", true, "", ""), new Interaction.Action("trade", false, "closed", "")),
                List.of(Component.m_237113_("Bakes bread"))));
        host.run("tick 1");
        String shown = host.run("screen");
        assertInstanceOf(ResidentMenuScreen.class, mc.screen, shown);
        assertTrue(shown.contains(": Bakes bread") && shown.contains(": Talk"), shown);
        // Mistake: the resident is gone - the card closes by itself.
        body.m_146870_();
        host.run("tick 1");
        assertNull(mc.screen);
    }

    /** ScreenEvent.Opening of DragonMineZ' WishesScreen at the player's own dragon -> SparkingWishScreen. */
    @Test
    void wishScreen() {
        var mc = host.minecraft();
        // DragonMineZ' dragon on the client (its summoning from the balls: DragonBallJobsTest).
        DragonWishEntity dragon = (DragonWishEntity) net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES
                .getValue(new net.minecraft.resources.ResourceLocation("dragonminez", "shenron")).m_20615_(mc.level);
        dragon.setDragonId("shenron");
        dragon.setOwnerName("Dev");
        mc.level.addEntity(dragon.m_19879_(), dragon);
        mc.f_91076_ = dragon;
        mc.setScreen(new WishesScreen(dragon.m_19879_(), "shenron", 3));
        String shown = host.run("screen");
        assertInstanceOf(SparkingWishScreen.class, mc.screen, shown);
        assertTrue(shown.contains(": Wishes") && shown.contains("CHOOSE 1 MORE"), shown);
        host.run("esc");
        // Mistake: somebody else's dragon - DragonMineZ' own wish screen opens.
        dragon.setOwnerName("Bulma");
        mc.setScreen(new WishesScreen(dragon.m_19879_(), "shenron", 3));
        assertEquals(WishesScreen.class, mc.screen.getClass());
        host.run("esc");
        mc.f_91076_ = null;
    }

    /** ChoiceCard.ask (as the server's cards ask) -> ChoiceNet.Ask -> ChoiceScreen; a click answers with its command. */
    @Test
    void choiceCard() {
        var mc = host.minecraft();
        host.run("esc");
        ChoiceCard.of(host.player(), "test card").title(Component.m_237113_("What now?"))
                .option(Component.m_237113_("Tracker"), Component.m_237113_("Switch the story tracker"), "/dmzsparking tracker")
                .locked(Component.m_237113_("Fly"), Component.m_237113_("Not yet")).ask();
        host.run("tick 1");
        String shown = host.run("screen");
        assertInstanceOf(ChoiceScreen.class, mc.screen, shown);
        assertTrue(shown.contains(": Tracker") && shown.contains(": Not yet"), shown);
        // The options are drawn, not widgets: the mouse goes where they are drawn.
        // Mistake: the locked option and then Confirm - nothing is chosen, the card stays.
        int from = host.output().length();
        press(445, 280);
        press(640, 336);
        host.run("tick 1");
        assertFalse(host.output().substring(from).contains("chose"), host.output().substring(from));
        assertInstanceOf(ChoiceScreen.class, mc.screen);
        press(170, 280);
        press(640, 336);
        host.run("tick 1");
        String answered = host.output().substring(from);
        assertTrue(answered.contains("[Choice] Dev chose '/dmzsparking tracker' in 'test card'.")
                && answered.contains("Story tracker on"), answered);
        assertNull(mc.screen);
        host.run("esc");
    }

    static void press(double x, double y) {
        host.minecraft().screen.m_6375_(x, y, 0);
        if (host.minecraft().screen != null) host.minecraft().screen.m_6348_(x, y, 0);
    }

    /** AbsorptionMenuSlot (added to DragonMineZ' utility radial at client setup): a left click asks the default. */
    @Test
    void absorptionRadialSlot() throws Exception {
        AbsorptionMenuSlot slot = (AbsorptionMenuSlot) UtilityMenuScreen.slots().stream()
                .filter(s -> s instanceof AbsorptionMenuSlot).findFirst().orElseThrow();
        var stats = StatsProvider.get(StatsCapability.INSTANCE, host.minecraft().player).orElse(null);
        // Mistake: nothing absorbed - no right-click action and no flyout nodes.
        assertFalse(slot.hasRightClickAction(stats));
        assertTrue(slot.sparkingChildren(stats).isEmpty());
        var field = SparkingNetwork.class.getDeclaredField("channel");
        field.setAccessible(true);
        var channel = (SimpleChannel) field.get(null);
        int before = channel.deliveries().size();
        int from = host.output().length();
        slot.handle(stats, false);
        host.run("tick 1");
        var sent = channel.deliveries().subList(before, channel.deliveries().size()).stream()
                .filter(d -> d.message() instanceof AbsorptionRequestC2SPacket).toList();
        assertEquals(1, sent.size(), host.output().substring(from));
        assertEquals(-2, ((AbsorptionRequestC2SPacket) sent.get(0).message()).request());
        // The server's answer: nobody absorbed.
        assertTrue(host.output().substring(from).contains("[to Dev action bar] Empty"), host.output().substring(from));
    }

    /** Login (MenuServer.onLogin) -> MenuModeS2CPacket -> MenuClientState.acceptMode; logout resets it. */
    @Test
    void menuWorldModePush() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(null, null, null));
        assertFalse(MenuClientState.dynamic());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player()));
        host.run("tick 1");
        assertTrue(MenuClientState.dynamic(), "the login did not tell the client the dynamic world mode");
    }
}
