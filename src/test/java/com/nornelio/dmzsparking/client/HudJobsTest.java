package com.nornelio.dmzsparking.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.companion.CompanionView;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.origin.RitualS2CPacket;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.space.PodCourseS2CPacket;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.travel.TravelPod;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.StoryTracker;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.fml.javafmlmod.ModLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mod's HUD layers. The host draws no HUD, so the test does Forge's part: it posts
 * RegisterGuiOverlaysEvent on the mod bus and draws the registered layers through the stand-in
 * GuiGraphics, which prints the text they draw.
 */
class HudJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;
    static final Map<ResourceLocation, IGuiOverlay> LAYERS = new HashMap<>();
    static final List<ResourceLocation> ORDER = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
        ORDER.add(VanillaGuiOverlay.HOTBAR.id());
        ModLoader.postEvent(new RegisterGuiOverlaysEvent(LAYERS, ORDER));
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /** Draws one layer at 854x480 and returns the text it drew. */
    static String draw(String id) {
        IGuiOverlay layer = LAYERS.get(new ResourceLocation("dmzsparking", id));
        Minecraft mc = host.minecraft();
        int from = host.output().length();
        layer.render(new ForgeGui(mc), new GuiGraphics(mc, mc.renderBuffers().bufferSource()), 0F, 854, 480);
        return host.output().substring(from);
    }

    @Test
    void layersRegisteredAboveHotbar() {
        for (String id : List.of("story_tracker", "story_present", "ultra_ego_meter", "companion_line",
                "story_rewards_owed", "space_flight")) {
            assertTrue(LAYERS.containsKey(new ResourceLocation("dmzsparking", id)), id + " " + LAYERS.keySet());
            assertTrue(ORDER.indexOf(new ResourceLocation("dmzsparking", id)) > 0, id + " " + ORDER);
        }
    }

    /** StoryTracker.guide -> TrackerTargetS2CPacket -> StoryTrackerHud plate. */
    @Test
    void storyTrackerHud() {
        var dev = host.player();
        StoryTracker.setOn(dev, true);
        StoryTracker.guide(dev, new StoryTracker.Target(new ResourceLocation("minecraft", "overworld"),
                new Vec3(400, 70, 0), Component.m_237113_("Kame House"), Component.m_237113_("Master Roshi"), 0));
        host.run("tick 1");
        String plate = draw("story_tracker");
        assertTrue(plate.contains("Kame House") || plate.contains("KAME HOUSE"), plate);
        // Mistake: a menu screen is open - the tracker keeps off it.
        host.run("key key.dmzsparking.hub");
        assertEquals("", draw("story_tracker").replaceAll("(?m)^\\[.*\\n", ""));
        host.run("esc");
        StoryTracker.guide(dev, null);
        StoryTracker.setOn(dev, false);
        host.run("tick 1");
    }

    /** Present.line -> Present.Show -> PresentClient's line band. */
    @Test
    void presentationLine() throws InterruptedException {
        Present.line(host.player(), Component.m_237113_("Goku"), Component.m_237113_("Let's train!"));
        host.run("tick 1");
        // The band fades in from its first frame; lines queued before it are shown first.
        String band = "";
        for (int frame = 0; frame < 60 && !band.contains("Let's train!"); frame++) {
            band = draw("story_present");
            Thread.sleep(200);
        }
        assertTrue(band.contains("Let's train!") && band.contains("Goku"), band);
    }

    /** CompanionView.Packet -> CompanionClientState -> the companion line under the party panel. */
    @Test
    void companionLine() {
        assertFalse(draw("companion_line").contains("Piccolo"));
        CompanionView.Entry piccolo = new CompanionView.Entry("Dev", "Piccolo", "FOLLOW", "12000", 0.8F, true, true,
                "follow", "", "", "", "piccolo", "");
        CompanionClientState.apply(new CompanionView.Packet(List.of(piccolo)));
        String line = draw("companion_line");
        assertTrue(line.contains("Piccolo"), line);
        CompanionClientState.apply(CompanionView.Packet.NONE);
        assertFalse(draw("companion_line").contains("Piccolo"));
    }

    /** PodCourseS2CPacket -> SpaceHud.apply; the space_flight layer's course plate while riding the pod. */
    @Test
    void spaceFlightHud() {
        var mc = host.minecraft();
        SparkingNetwork.sendPodCourse(host.player(), new PodCourseS2CPacket("space", "namek", "", 0, 0, 0, "", "earth", false));
        host.run("tick 1");
        // Mistake: on foot the course has no plate.
        assertFalse(draw("space_flight").contains("Namek"));
        // Dev boards a pod flying by hand on the server; the game's tracking brings it and its rider to the client.
        var dev = host.player();
        TravelPod pod = new TravelPod(SparkingEntities.TRAVEL_POD.get(), dev.m_284548_());
        pod.m_146884_(dev.m_20182_());
        pod.flySpace(StarSystem.Body.NAMEK);
        dev.m_284548_().m_7967_(pod);
        dev.m_7998_(pod, true);
        host.run("tick 1");
        String plate = draw("space_flight");
        assertTrue(plate.contains(": Namek") && plate.contains(": By hand"), plate);
        dev.m_8127_();
        host.run("tick 1");
    }

    /** OwedRewardsHud: the pill counts completed saga episodes with an unclaimed reward. */
    @Test
    void owedRewardsPill() {
        assertFalse(draw("story_rewards_owed").contains("Story rewards"));
        var data = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null);
        // A saga episode with a reward, as DragonMineZ' saga files bring one.
        Saga saga = new Saga("test_saga", "Test saga");
        Quest episode = new Quest(1, "Arrival");
        episode.getRewards().add(new TPSReward(100));
        saga.getQuests().add(episode);
        QuestRegistry.registerSaga(saga);
        String done = PlayerQuestData.sagaQuestKey("test_saga", 1);
        data.getPlayerQuestData().completeQuest(done);
        StatsProvider.deliverToClient(host.player());
        host.run("tick 120");
        String pill = draw("story_rewards_owed");
        assertTrue(pill.contains("Story rewards: 1"), pill);
        // Claimed: nothing owed any more, the pill goes.
        data.getPlayerQuestData().claimReward(done, 0);
        StatsProvider.deliverToClient(host.player());
        host.run("tick 20");
        assertFalse(draw("story_rewards_owed").contains("Story rewards"));
    }

    /** RitualS2CPacket -> RitualView.show; the white screen and its words on RenderGuiEvent.Post. */
    @Test
    void ritualEcho() {
        var mc = host.minecraft();
        SparkingNetwork.sendRitual(host.player(), new RitualS2CPacket(10, RitualS2CPacket.LOOK_KAIKAI));
        host.run("tick 12");
        String words = gui();
        assertTrue(words.contains(": Target") && words.contains(": Carried"), words);
        // END (0 ticks): the white fades and the words go.
        SparkingNetwork.sendRitual(host.player(), new RitualS2CPacket(0, RitualS2CPacket.LOOK_KAIKAI));
        host.run("tick 1");
        assertFalse(gui().contains(": Target"));
        host.run("tick 20");
    }

    /** StatusBoard.show (as a spar or the cup shows one) -> StatusBoardState -> the tracker layer's board. */
    @Test
    void statusBoard() {
        StatusBoard.show(host.player(), StatusBoard.countdown(StatusBoard.title("fight_in"), Component.m_237113_("Goku vs Vegeta"), 30));
        host.run("tick 1");
        String board = draw("story_tracker");
        assertTrue(board.contains(": Goku vs Vegeta") && board.contains(": 30"), board);
        // Cleared: the board leaves the layer.
        StatusBoard.clear(host.player());
        host.run("tick 1");
        assertFalse(draw("story_tracker").contains("Goku vs Vegeta"));
    }

    /** Draws the HUD's RenderGuiEvent.Post listeners once, returning the text they drew. */
    static String gui() {
        var mc = host.minecraft();
        int from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(mc.getWindow(),
                new GuiGraphics(mc, mc.renderBuffers().bufferSource()), 0F));
        return host.output().substring(from);
    }
}
