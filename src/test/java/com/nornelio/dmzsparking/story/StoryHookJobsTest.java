package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.galaxy.ClassificationWorld;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 14, story jobs the game reaches through DragonMineZ' code (mixins the host does not weave) and
 *  through server start and login: joined where the host would call them. */
class StoryHookJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
        // The started step the self test's stop skips at this tree's start: the world lists its characters.
        ClassificationWorld.onStarted(new ServerStartedEvent(host.server()));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player()));
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    private static PlayerQuestData quests() {
        return StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null).getPlayerQuestData();
    }

    /** StoryActorTrackingMixin asks StoryActors for the range a figure is sent to. */
    @Test
    void stageFiguresAreSentFarther() {
        Mob figure = EntityType.f_147034_.m_20615_(host.player().m_284548_());
        Mob plain = EntityType.f_147034_.m_20615_(host.player().m_284548_());
        figure.getPersistentData().m_128359_(WaitingActor.STAGE_TAG, "raditz_arrives");
        assertTrue(StoryActors.isStoryActor(figure), "a stage figure is not a story actor");
        assertFalse(StoryActors.isStoryActor(plain));
        assertEquals(160, StoryActors.trackingRange(80, StoryActors.isStoryActor(figure)));
        assertEquals(240, StoryActors.trackingRange(240, true), "the range went down");
        assertEquals(80, StoryActors.trackingRange(80, StoryActors.isStoryActor(plain)));
        int from = host.output().length();
        StoryActors.sentTo(figure, host.player(), 80);
        StoryActors.sentTo(figure, host.player(), 80);
        String log = host.output().substring(from);
        assertTrue(log.contains("of raditz_arrives is now sent to Dev at 1 blocks (story range 160, vanilla 80"), log);
        assertEquals(log.indexOf("is now sent to Dev"), log.lastIndexOf("is now sent to Dev"), "logged twice:\n" + log);
    }

    /** StartBiomeScopeMixin / ManualResummonGateMixin / FutureStartDimensionMixin. */
    @Test
    void startBiomeResummonAndDimensionGates() {
        try (DynamicStartScope scope = DynamicStartScope.open("saiyan_saga:1", true, Set.of("minecraft:plains"))) {
            assertTrue(DynamicStartScope.lifts("minecraft:plains"));
            assertFalse(DynamicStartScope.lifts("minecraft:desert"), "a biome outside the quest's was lifted");
        }
        assertFalse(DynamicStartScope.lifts("minecraft:plains"), "the scope outlived its start");
        try (DynamicStartScope scope = DynamicStartScope.open("saiyan_saga:1", false, Set.of("minecraft:plains"))) {
            assertFalse(DynamicStartScope.lifts("minecraft:plains"), "lifted without the quest asking for it");
        }
        var dev = host.player();
        // Raditz' quest is staged (events.json): the scene brings him back, DragonMineZ' resummon is refused.
        var refusal = StoryController.manualResummonRefusal(dev, "saiyan_saga:1");
        assertNotNull(refusal, "DragonMineZ summoned a staged enemy a second time");
        assertTrue(refusal.getString().contains("Raditz"), refusal.getString());
        assertNull(StoryController.manualResummonRefusal(dev, "nosuch_saga:1"), "an unknown quest was held");
        assertNull(StoryController.manualResummonRefusal(dev, null));
        assertEquals(ResummonGate.Verdict.ONE_LIVES, ResummonGate.verdict(new ResummonGate.Ask(false, true, false, false,
                true, false, false, false, () -> false, () -> true)), "an enemy alive in another world was summoned twice");
        assertEquals(ResummonGate.Verdict.SCENE_BRINGS_IT, ResummonGate.verdict(new ResummonGate.Ask(false, true, false, false,
                true, false, false, true, () -> false, () -> false)));
        assertEquals(ResummonGate.Verdict.DRAGONMINEZ, ResummonGate.verdict(new ResummonGate.Ask(true, true, true, false,
                true, true, true, true, () -> true, () -> true)), "our own call was held");

        assertTrue(FutureScenes.dimensionMet(true, "dmzsparking:future_earth", "minecraft:overworld", false),
                "a relocated quest does not count the future's Earth");
        assertFalse(FutureScenes.dimensionMet(true, "minecraft:overworld", "minecraft:overworld", true),
                "a relocated quest still counts the old Earth");
        assertTrue(FutureScenes.dimensionMet(false, "minecraft:overworld", "minecraft:overworld", true));
        assertTrue(FutureScenes.dimensionMet(null, dev.m_9236_(), "minecraft:overworld"), "DragonMineZ' own answer was lost");
    }

    /** Trunks' time machine, the answer clicked in his DragonMineZ dialogue once the machine is open (the future's saga
     *  done): his talk asks Go or Not now in the story's window. */
    @Test
    void trunksTimeMachineAnswerReachesHisTalk() {
        var dev = host.player();
        quests().completeQuest("android_saga:15");
        var trunks = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("dragonminez", "master_trunks")).m_20615_(dev.m_284548_());
        trunks.m_6034_(dev.m_20185_() + 2, dev.m_20186_(), dev.m_20189_());
        dev.m_284548_().m_7967_(trunks);
        host.run("tick 1");
        String root = host.run("interact master_trunks") + host.run("tick 1") + host.run("screen");
        assertTrue(root.contains("Option"), root); // the time machine's answer (dmzsparking.timemachine.talk.option)
        String talk = host.run("click Option") + host.run("tick 2") + host.run("screen");
        assertTrue(talk.contains("1. Go") && talk.contains("2. Not now"), talk);
        host.run("click Not now");
        host.run("tick 2");
        trunks.m_146870_();
    }

    /** Mr. Popo, his games learned and Dende not near: the Lookout answer clicked in his DragonMineZ dialogue opens Kami's
     *  services through him. DialogueFerryMixin: at the start, our Whis tree stays off. */
    @Test
    void popoAnswersAndTheFerryTreeStaysOff() {
        var dev = host.player();
        var character = StatsProvider.get(StatsCapability.INSTANCE, dev).orElse(null).getCharacter();
        com.dragonminez.common.config.ConfigManager.getTrainingConfig().getMinigames().keySet()
                .forEach(game -> character.setMinigameKnown(game, true));
        MastersEntity popo = (MastersEntity) ForgeRegistries.ENTITY_TYPES
                .getValue(new ResourceLocation("dragonminez", "master_popo")).m_20615_(dev.m_284548_());
        popo.m_6034_(dev.m_20185_() + 2, dev.m_20186_(), dev.m_20189_());
        dev.m_284548_().m_7967_(popo);
        host.run("tick 1");
        String root = host.run("interact master_popo") + host.run("tick 1") + host.run("screen");
        assertTrue(root.contains("Services"), root); // the Lookout's answer (gui.dmzsparking.lookout.popo.services)
        String told = host.run("click Services") + host.run("tick 2");
        // Dende is not near: Mr. Popo opens his menu
        assertTrue(told.contains("[Story] Dev: Kami's services through Mr. Popo (Dende "), told);
        host.run("esc");
        popo.m_146870_();

        assertTrue(host.output().contains("[Ferry] no ferry dialogue added"), "DragonMineZ' loaded dialogues did not reach the ferry");
        assertNull(com.dragonminez.common.dialogue.DialogueRegistry.getTree("whis"), "a tree was planted for Whis");
    }

    /** StoryYouthScaleMixin is not woven: the story side decides the young form from the tracked quest. */
    @Test
    void youthStoryFollowsTheGtSaga() {
        var dev = host.player();
        PlayerQuestData q = quests();
        StoryState.tag(dev).m_128473_("youthInitialized");
        q.acceptQuest("gt_saga:1", 0L);
        q.completeQuest("gt_saga:1");
        q.acceptQuest("gt_saga:5", 0L);
        q.setTrackedQuestId("gt_saga:5");
        host.run("tick 1");
        assertEquals("gt", StoryState.tag(dev).m_128461_("youthStory"), "the gt story did not make Dev young");
        q.acceptQuest("gt_saga:46", 0L);
        q.completeQuest("gt_saga:46");
        host.run("tick 1");
        assertEquals("", StoryState.tag(dev).m_128461_("youthStory"), "still young after the gt saga's end");
    }

    /** ServerStartedEvent -> Sidelines.onStarted (the self test before it stops the start in this tree). */
    @Test
    void sidelinesSeatCheckReportsItsTemplates() {
        int from = host.output().length();
        Sidelines.onStarted(new ServerStartedEvent(host.server()));
        String log = host.output().substring(from);
        // Each seat is read from its world's templates (dmzsparking:<world>/c_<x>_<z>_y_<base>): a floor, room above.
        assertTrue(log.contains("[Story] Tor-3 sidelines: u6.bench7.0 at -45 65 36: below minecraft:stone, feet minecraft:air,"
                + " head minecraft:air, target Y 65; rule 'floor within one of the seat, two free' = true;"), log);
        assertTrue(log.contains("WaitingActor keeps 169 of the Tournament of Power's 169 seats"), log);
        assertTrue(log.contains("[SelfTest] sidelines: 196 seats of Universe 6's benches and boxes"), log);
        assertFalse(log.contains("[SelfTest] sidelines: u6"), log);
    }

    /** QuestDefaultsOverhaulMixin hands each default quest file to OverhaulQuests.onWrite. */
    @Test
    void overhaulProfileLeavesFilesAloneWithoutOverhaul() throws Exception {
        // Overhaul (mod id dmzrevamp) is not loaded in the host: its profile cannot be read.
        Path folder = Files.createDirectories(dir.resolve("ov/world/dragonminez/quests/saiyan_saga"));
        JsonObject quest = new JsonObject();
        quest.addProperty("id", 1);
        assertFalse(OverhaulQuests.onWrite(folder, "1.json", quest), "DragonMineZ was kept from writing its file");
        assertEquals("{\"id\":1}", quest.toString());
    }

    /** QuestProgressMigrator.onLogin (HIGHEST) carries quest progress along renumbered sagas. */
    @Test
    void renumberedQuestsCarryProgressAtLogin() throws Exception {
        var dev = host.player();
        Path map = host.server().m_129843_(LevelResource.f_78182_).resolve("dmzsparking").resolve("questmap.json");
        Files.createDirectories(map.getParent());
        Files.writeString(map, "{\"stand\":{},\"generationen\":[{\"nr\":1,\"zuordnung\":{\"dmzsparking_s1_beerus\":{\"2\":3}}}]}");
        PlayerQuestData q = quests();
        q.acceptQuest("dmzsparking_s1_beerus:2", 7L);
        q.setTrackedQuestId("dmzsparking_s1_beerus:2");
        int from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(dev));
        String log = host.output().substring(from);
        assertTrue(log.contains("[Quest] Progress of Dev carried to generation 1 (1 entries rewritten)."), log);
        assertTrue(quests().isQuestAccepted("dmzsparking_s1_beerus:3"), log);
        assertFalse(quests().isQuestAccepted("dmzsparking_s1_beerus:2"));
        assertEquals("dmzsparking_s1_beerus:3", quests().getTrackedQuestId());
        // a second login applies nothing twice
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(dev));
        assertTrue(quests().isQuestAccepted("dmzsparking_s1_beerus:3"));
        // an unreadable log is reported and the login goes on
        Files.writeString(map, "{\"generationen\":[{\"nr\":\"x\"}]}");
        from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(dev));
        assertTrue(host.output().substring(from).contains("Migration log is unreadable"), host.output().substring(from));
        Files.delete(map);
    }
}
