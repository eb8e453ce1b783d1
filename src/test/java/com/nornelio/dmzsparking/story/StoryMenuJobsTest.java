package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.client.menu.MenuClientState;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.menu.MenuRequestC2SPacket.Action;
import com.nornelio.dmzsparking.warp.AngelWarp;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Menu story actions, travel pick and dialogue answer, through the host. Where the host has no
 * screen path, the packet goes out through the client method the mod's own button calls.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryMenuJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;
    static QuestNPCEntity whis;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /** Menu buttons (MenuClientState.ask, as NowPage/TrackerPanelPage press them) -> MenuServer.handle. */
    @Test
    void menuStoryActions() {
        host.run("key key.dmzsparking.hub");
        // The snapshot comes a tick later, and the page is built again with its cards.
        String now = host.run("tick 1") + host.run("screen");
        assertTrue(MenuClientState.answered(), "opening the menu brought no snapshot");
        assertTrue(now.contains("Button \"Stats  >\""), now);
        MenuClientState.ask(Action.TRACK_ON);
        host.run("tick 1");
        assertTrue(host.run("/dmzsparking tracker").contains("Story tracker on"), "TRACK_ON did not turn the tracker on");
        host.run("tick 10");
        MenuClientState.ask(Action.FACE);
        host.run("tick 1");
        assertTrue(MenuClientState.last().notice().startsWith("Nobody here to face"), MenuClientState.last().notice());
        host.run("tick 10");
        MenuClientState.ask(Action.SKIP);
        host.run("tick 1");
        assertEquals("There is no wait to skip right now.", MenuClientState.last().notice());
        // Mistake: a second press within half a second is throttled - no answer, nothing changes.
        String told = send(() -> MenuClientState.ask(Action.TRACK_OFF));
        assertFalse(told.contains("[Menu] Dev: TRACK_OFF"), told);
        assertTrue(host.run("/dmzsparking tracker").contains("Story tracker on"), "a throttled press still acted");
    }

    /** Travel pick (SparkingNetwork.travel, as TravelScreen sends it) -> TravelC2SPacket.handle. */
    @Test
    void travelPick() {
        whisNextToDev();
        // The dialogue's ride (Earth has ground to land on) holds Dev in the shield first: one trip at a time.
        for (int i = 0; i < 20 && AngelWarp.onTheWay(host.player()); i++) host.run("tick 10");
        var dev = host.player().m_20182_();
        whis.m_6034_(dev.f_82479_ + 2, dev.f_82480_, dev.f_82481_);
        var at = whis.m_20182_();
        whis.m_6034_(at.f_82479_ + 20, at.f_82480_, at.f_82481_); // out of the 8 blocks
        String far = send(() -> SparkingNetwork.travel("zukunft"));
        whis.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        assertFalse(far.contains("ferry into") || far.contains("[to Dev"), "a pick with no ferryman near was taken:\n" + far);
        String unknown = send(() -> SparkingNetwork.travel("nowhere"));
        assertFalse(unknown.contains("ferry into") || unknown.contains("[to Dev"), "an unoffered target was taken:\n" + unknown);
        String ride = send(() -> SparkingNetwork.travel("zukunft"));
        assertTrue(ride.contains("ferry into the future"), "the offered pick did not start the ride:\n" + ride);
        assertTrue(ride.contains("[to Dev action bar]"), "the player was told nothing:\n" + ride);
    }

    /** Whis' angel warp, answered in his DragonMineZ dialogue, then the story window's answers clicked: Earth, Next, Go
     *  -> the ride. First, before the travel pick's ride (the future's ground is built, so it goes through) takes Dev away. */
    @Test
    @Order(1)
    void dialogueAnswer() {
        var dev = host.player().m_20182_();
        var master = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("dragonminez", "master_whis")).m_20615_(host.player().m_284548_());
        master.m_7678_(dev.f_82479_ + 1, dev.f_82480_, dev.f_82481_, 0f, 0f);
        host.player().m_284548_().m_7967_(master);
        host.run("tick 1");
        host.run("interact master_whis");
        host.run("tick 1");
        // the angel warp's answer (dmzsparking.angelwarp.talk.option)
        String shown = host.run("click Angel warp") + host.run("tick 2") + host.run("screen");
        assertTrue(shown.contains("1. Earth") && shown.contains(". Bye"), shown);
        host.run("click 1. Earth");
        host.run("tick 2");
        assertTrue(host.run("screen").contains("1. Next"), "choosing Earth did not lead to its page");
        host.run("click 1. Next");
        host.run("tick 2");
        assertTrue(host.run("screen").contains("1. Go"), "Next did not page on to the confirmation");
        String go = host.run("click 1. Go") + host.run("tick 2");
        assertTrue(go.contains("ferry into minecraft:overworld"), "Go did not ask for the ride:\n" + go);
        master.m_146870_();
    }

    /** After the dialogue's ride has set Dev down elsewhere (his client following him), the Routes page finds
     *  Whis beside him and offers his ferry. */
    @Test
    @Order(2)
    void routesPageFindsTheFerryman() throws InterruptedException {
        whisNextToDev();
        for (int i = 0; i < 20 && AngelWarp.onTheWay(host.player()); i++) host.run("tick 10");
        var dev = host.player().m_20182_();
        whis.m_6034_(dev.f_82479_ + 2, dev.f_82480_, dev.f_82481_);
        host.run("tick 1");
        host.run("key key.dmzsparking.hub");
        host.run("tick 1");
        host.run("click Travel");
        String routes = host.run("click Routes") + host.run("tick 1") + host.run("screen");
        assertTrue(routes.contains("RoutesPage") && routes.contains(": Near: entity.dragonminez.quest_npc")
                && routes.contains(": Future Earth"), routes);
        host.run("esc");
        Thread.sleep(300); // DragonMineZ keeps its menu shut for 250 ms after one closes
    }

    /** Sends, runs two ticks, and returns everything printed meanwhile (the send included). */
    private static String send(Runnable packet) {
        int from = host.output().length();
        packet.run();
        host.run("tick 2");
        return host.output().substring(from);
    }

    /** Whis as a quest NPC two blocks from Dev, on the server and, a tick later, by tracking on the client. */
    private static void whisNextToDev() {
        if (whis != null) return;
        var type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("dragonminez", "quest_npc"));
        whis = (QuestNPCEntity) type.m_20615_(host.player().m_284548_());
        whis.setNpcId("whis");
        var at = host.player().m_20182_();
        whis.m_7678_(at.f_82479_ + 2, at.f_82480_, at.f_82481_, 0f, 0f);
        host.player().m_284548_().m_7967_(whis);
        host.run("tick 1");
    }
}
