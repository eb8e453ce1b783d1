/*
 * Tests story packets from server to client. Each test runs a server-side sender inside one live
 * ExampleHost and ticks it so the client handler runs. It then reads the client's private static
 * state back by reflection and checks the printed output. The host starts once for the class in a
 * temporary directory and stops after the last test. So every test shares the same world and
 * player, and client state such as the youth map, the moon flag and the sky mood carries over from
 * test to test.
 */
package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.client.FutureSky;
import com.nornelio.dmzsparking.client.MasterHideClient;
import com.nornelio.dmzsparking.client.StoryYouthClient;
import com.nornelio.dmzsparking.client.present.PresentClient;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.quest.TimeMachine;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server to client story moods: sender -> channel -> `tick 1` -> the client state read back. */
class StoryMoodJobsTest {
    @TempDir
    static Path dir;
    /**
     * Stays null if start throws, which is why shutDown checks it.
     */
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /** StoryYouth.begin/end -> YouthNet.Size (id 57) -> StoryYouthClient.apply. */
    @Test
    void youngSize() throws Exception {
        var dev = host.player();
        send(() -> StoryYouth.begin(dev, "gt"));
        // get returns null, not FALSE, when no packet reached the client, so comparing with
        // Boolean.TRUE also fails on a missing entry.
        assertEquals(Boolean.TRUE, youth().get(dev.m_20148_()), "gt story did not make the client young");
        // Mistake: ending the other saga leaves the gt story in place.
        send(() -> StoryYouth.end(dev, "daima"));
        assertEquals(Boolean.TRUE, youth().get(dev.m_20148_()));
        send(() -> StoryYouth.end(dev, "gt"));
        assertEquals(Boolean.FALSE, youth().get(dev.m_20148_()), "ended story still young on the client");
        // Called directly rather than through send because the rejection happens on the server
        // before any packet is sent.
        assertThrows(IllegalArgumentException.class, () -> StoryYouth.begin(dev, "frieza"));
    }

    /** The Saiyan arc's moon: its intro at 4, and the giant's fall and end at Dev's blow
     *  (ClassicEnds -> ClassicScenes -> SaiyanScenes) -> SceneMoonS2C (id 41) -> SceneMoonSky.apply. */
    @Test
    void sceneMoon() throws Exception {
        var dev = host.player();
        // INTROS is private and static, so it is read by reflection with get(null), and Q4 picks
        // the Saiyan scene's intro.
        var intros = Encounters.class.getDeclaredField("INTROS");
        intros.setAccessible(true);
        Encounters.Intro moonIntro = (Encounters.Intro) ((Map<?, ?>) intros.get(null)).get(SaiyanScenes.Q4);
        String up = send(() -> moonIntro.tell(dev.m_284548_(), dev, dev.m_20182_()));
        assertTrue(up.contains("[Story] the scene's full moon appears on this sky.") && moonOn(), up);
        // Mistake: switching it on again changes nothing and says nothing.
        String again = send(() -> moonIntro.tell(dev.m_284548_(), dev, dev.m_20182_()));
        assertFalse(again.contains("full moon"), again);
        var giant = MainEntities.SAGA_GOKU_EARLY.get().m_20615_(dev.m_284548_());
        giant.m_6034_(dev.m_20185_() + 5, dev.m_20186_(), dev.m_20189_());
        // The owner tag holds Dev's string id, so the fight counts as his; END_TAG names the quest
        // whose ending the blow triggers.
        giant.getPersistentData().m_128359_("dmz_quest_owner", dev.m_20149_());
        // The mark ClassicEnds.mark sets for a driven owner; Dev's character predates the story.
        giant.getPersistentData().m_128359_(ClassicEnds.END_TAG, SaiyanScenes.Q4);
        dev.m_284548_().m_7967_(giant);
        // The damage is five times the value m_21233_ gives for the giant, so one hit is enough;
        // the output of the hit and of the next 40 ticks is joined before checking.
        String down = send(() -> giant.m_6469_(new DamageSource(DamageTypes.f_268566_, dev), giant.m_21233_() * 5));
        down += host.run("tick 40");
        assertTrue(down.contains("The giant ape sways") && moonOn(), down);
        // After 90 more ticks the moon must be off and m_213877_ must hold for the giant.
        String ended = host.run("tick 90");
        assertTrue(ended.contains("[Story] the scene's full moon goes on this sky.") && !moonOn(), ended);
        assertTrue(ended.contains("Piccolo lands beside the ape") && giant.m_213877_(), ended);
    }

    /** The oozaru scene (saiyan_saga:11 ends TRANSFORM_NEXT): Vegeta, felled to his threshold, hovers and
     *  raises DragonMineZ' fake moon, which stands in his level over him (Stages.raiseMoon). */
    @Test
    void oozaruSceneRaisesTheMoon() {
        var dev = host.player();
        var vegeta = MainEntities.SAGA_VEGETA.get().m_20615_(dev.m_284548_());
        vegeta.m_6034_(dev.m_20185_() + 5, dev.m_20186_(), dev.m_20189_());
        vegeta.getPersistentData().m_128359_("dmz_quest_owner", dev.m_20149_());
        // The quest key ties Vegeta to saiyan_saga:11, the quest whose ending leads into the moon
        // scene.
        vegeta.getPersistentData().m_128359_("dmz_quest_key", "saiyan_saga:11");
        dev.m_284548_().m_7967_(vegeta);
        String down = send(() -> vegeta.m_6469_(new DamageSource(DamageTypes.f_268566_, dev), vegeta.m_21233_() * 5));
        // 300 ticks give the rise and the standing phase time to print; all three phrases are
        // checked in the joined text.
        String raised = down + host.run("tick 300");
        assertTrue(raised.contains("raises DragonMineZ' fake moon (entity ") && raised.contains("moon up - it climbs and stands")
                && raised.contains("stares into the fake moon (standing)"), raised);
    }

    private static boolean moonOn() throws Exception {
        var f = com.nornelio.dmzsparking.client.SceneMoonSky.class.getDeclaredField("on");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    /** Present.line / chapter -> Present.Show (id 49) -> PresentClient.apply. */
    @Test
    void presentation() throws Exception {
        var dev = host.player();
        // All three calls share one send, so the repeated line reaches the client in the same tick
        // as the others.
        send(() -> {
            Present.line(dev, Component.m_237113_("Goku"), Component.m_237113_("Hi, I'm Goku!"));
            Present.line(dev, Component.m_237119_(), Component.m_237113_("Krillin: Wait for me!"));
            // Mistake: the same line again is kept once only.
            Present.line(dev, Component.m_237113_("Goku"), Component.m_237113_("Hi, I'm Goku!"));
        });
        // Joining LINES with current finds a line whether it is still shown or already past.
        String lines = field("LINES").toString() + " / " + field("current");
        assertTrue(lines.contains("Hi, I'm Goku!") && lines.contains("Wait for me!"), lines);
        // A first index equal to the last means the text appears exactly once in the joined
        // string.
        assertEquals(lines.indexOf("Hi, I'm Goku!"), lines.lastIndexOf("Hi, I'm Goku!"), lines);
        send(() -> Present.chapter(dev, Component.m_237113_("Chapter 1"), Component.m_237113_("Saiyan Saga"),
                Component.m_237113_("A stranger lands")));
        // The chapter card is read from its own field; its first page carries the second argument
        // and its first choice the third.
        Present.Show card = (Present.Show) field("chapter");
        assertEquals("Saiyan Saga", card.pages().get(0).getString());
        assertEquals("A stranger lands", card.choices().get(0).getString());
    }

    /** FutureMood on dimension change -> FutureMood.Packet (id 102) -> FutureSky.mood. */
    @Test
    void futureSkyMood() throws Exception {
        var dev = host.player();
        var server = host.server();
        var quests = StatsProvider.get(StatsCapability.INSTANCE, dev).orElse(null).getPlayerQuestData();
        // Completing black_saga:1 is the condition for the black future sky.
        quests.completeQuest("black_saga:1");
        // Mistake: in the overworld (wrong world) nothing is sent - the sky keeps the Trunks mood.
        send(() -> dev.m_5489_(server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dmzsparking", "universal_arena")))));
        // mood() reads the client's int; judging by the messages, 1 is the black sky and 0 is not.
        assertEquals(0, mood());
        send(() -> dev.m_5489_(server.m_129880_(TimeMachine.FUTURE)));
        assertEquals(1, mood(), "Black arc begun but the future sky is not black");
        // Going back to Level.f_46428_ first makes the next entry into FUTURE a fresh dimension
        // change, which sends the mood again.
        send(() -> dev.m_5489_(server.m_129880_(Level.f_46428_)));
        quests.setQuestStatus("black_saga:1", PlayerQuestData.QuestStatus.NOT_STARTED);
        send(() -> dev.m_5489_(server.m_129880_(TimeMachine.FUTURE)));
        assertEquals(0, mood(), "Black arc not begun but the future sky stays black");
        // Ends in the same world so later tests do not start in the future.
        send(() -> dev.m_5489_(server.m_129880_(Level.f_46428_)));
    }

    /** MasterHide.onServerTick -> MasterHide.Hide (id 106) -> MasterHideClient.set. */
    @Test
    void hiddenMasters() throws Exception {
        var dev = host.player();
        var level = dev.m_284548_();
        var foe = MainEntities.SAGA_GOKU_EARLY.get().m_20615_(level);
        foe.getPersistentData().m_128359_("dmz_quest_key", "saiyan_saga:1");
        // This owner tag decides whether masters are hidden, as the later switch to a random id
        // shows.
        foe.getPersistentData().m_128359_(StoryController.SCENE_OWNER_TAG, dev.m_20149_());
        QuestNPCEntity goku = npc(level, "goku");
        // roshi is the control: placed like goku but never expected hidden.
        QuestNPCEntity roshi = npc(level, "roshi");
        foe.m_6034_(dev.m_20185_() + 5, dev.m_20186_(), dev.m_20189_());
        level.m_7967_(foe);
        // Twenty ticks let the server tick handler run and its packet arrive; the message lists
        // the hidden entity numbers.
        String hidden = host.run("tick 20");
        assertTrue(hidden.contains("sees 1 place figure(s) hidden behind a scene's own body ([" + goku.m_19879_() + "])"), hidden);
        assertTrue(clientHides(goku) && !clientHides(roshi), "the client hides the wrong figures");
        // Mistake: the fight is someone else's - nothing is hidden any more.
        foe.getPersistentData().m_128359_(StoryController.SCENE_OWNER_TAG, java.util.UUID.randomUUID().toString());
        String shown = host.run("tick 20");
        assertTrue(shown.contains("sees 0 place figure(s)"), shown);
        assertFalse(clientHides(goku));
        // Spawned entities are discarded so they do not remain in the world the other tests share.
        foe.m_146870_();
        goku.m_146870_();
        roshi.m_146870_();
    }

    private static QuestNPCEntity npc(net.minecraft.server.level.ServerLevel level, String id) {
        QuestNPCEntity e = MainEntities.QUEST_NPC.get().m_20615_(level);
        e.setNpcId(id);
        // Every NPC is placed 8 blocks along x from the player.
        e.m_6034_(host.player().m_20185_() + 8, host.player().m_20186_(), host.player().m_20189_());
        level.m_7967_(e);
        return e;
    }

    private static boolean clientHides(net.minecraft.world.entity.Entity server) throws Exception {
        var f = MasterHideClient.class.getDeclaredField("hidden");
        f.setAccessible(true);
        // The client set holds the numbers that m_19879_ returns, so the server entity's number
        // can be looked up directly in the client set.
        return ((java.util.Set<?>) f.get(null)).contains(server.m_19879_());
    }

    /** MomentNet.darken/light and hold -> SkyS2C (104) / PoseS2C (103) -> MomentSky / MomentPose. */
    @Test
    void posturesAndDarkSky() throws Exception {
        var dev = host.player();
        // darken and light are not wrapped in send; the ten ticks after each give the sky packet
        // time to arrive.
        MomentNet.darken(dev, dev.m_20182_());
        String dark = host.run("tick 10");
        assertTrue(dark.contains("[Story] the moment's storm sky comes on this sky."), dark);
        MomentNet.light(dev.m_20148_());
        String light = host.run("tick 10");
        assertTrue(light.contains("[Story] the moment's storm sky goes on this sky."), light);
        QuestNPCEntity krillin = npc(dev.m_284548_(), "krillin");
        QuestNPCEntity yamcha = npc(dev.m_284548_(), "yamcha");
        // Both holds share one send, so both postures reach the client in the same tick.
        send(() -> { MomentNet.hold(krillin, MomentPose.Posture.KNEEL, true); MomentNet.hold(yamcha, MomentPose.Posture.BOW, true); });
        assertTrue(poses().containsKey(krillin.m_20148_()) && poses().containsKey(yamcha.m_20148_()), "no posture on the client");
        assertTrue(poses().get(krillin.m_20148_()).toString().contains("posture=KNEEL"), poses().toString());
        // Mistake: a slap is never held on the server.
        MomentNet.hold(yamcha, MomentPose.Posture.SLAP, true);
        assertEquals(MomentPose.Posture.BOW, MomentNet.held(yamcha.m_20148_()));
        krillin.m_146870_();
        yamcha.m_146870_();
    }

    private static Map<?, ?> poses() throws Exception {
        // STATES is keyed by the same value the test passes from m_20148_, as the containsKey
        // checks rely on.
        var f = MomentPose.class.getDeclaredField("STATES");
        f.setAccessible(true);
        return (Map<?, ?>) f.get(null);
    }

    private static int mood() throws Exception {
        var f = FutureSky.class.getDeclaredField("mood");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /**
     * Reflection returns Object, so the cast to the map type is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static Map<Object, Boolean> youth() throws Exception {
        var f = StoryYouthClient.class.getDeclaredField("STATES");
        f.setAccessible(true);
        return (Map<Object, Boolean>) f.get(null);
    }

    /**
     * One reader for any private static field of PresentClient, named by the caller.
     */
    private static Object field(String name) throws Exception {
        var f = PresentClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Sends, runs a tick so the client applies it, and returns everything printed meanwhile. */
    private static String send(Runnable sender) {
        // Marks the output length first; if 1200 characters were already printed, substring(1200)
        // returns only what the sender and the tick added.
        int from = host.output().length();
        sender.run();
        // A single tick is enough for the client handler to apply what the sender queued.
        host.run("tick 1");
        return host.output().substring(from);
    }
}
