package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.galaxy.ClassificationWorld;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import net.minecraft.network.chat.Component;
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

/** Story jobs the game reaches through DragonMineZ' code (mixins the host does not weave) and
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

    /** StoryActorTrackingMixin: the server's tracking sends a stage figure to Dev's client from 120 blocks (story range 160),
     *  a plain one of the same kind not (vanilla 80); the pairing is logged once. */
    @Test
    void stageFiguresAreSentFarther() {
        var dev = host.player();
        Mob figure = EntityType.f_147034_.m_20615_(dev.m_284548_());
        Mob plain = EntityType.f_147034_.m_20615_(dev.m_284548_());
        // A stage's waiting figure, as WaitingActor stands it.
        figure.getPersistentData().m_128359_(WaitingActor.STAGE_TAG, "raditz_arrives");
        figure.getPersistentData().m_128379_(WaitingActor.WAITING_TAG, true);
        figure.m_6593_(Component.m_237113_("Staged squid"));
        plain.m_6593_(Component.m_237113_("Plain squid"));
        figure.m_6034_(dev.m_20185_() + 120, dev.m_20186_(), dev.m_20189_());
        plain.m_6034_(dev.m_20185_(), dev.m_20186_(), dev.m_20189_() + 120);
        dev.m_284548_().m_7967_(figure);
        dev.m_284548_().m_7967_(plain);
        int from = host.output().length();
        String seen = host.run("tick 1") + host.run("look Staged squid") + host.run("look Plain squid");
        String log = host.output().substring(from);
        assertTrue(log.contains("of raditz_arrives is now sent to Dev at 120 blocks (story range 160, vanilla 80"), log);
        assertTrue(seen.contains("at Staged squid (minecraft:glow_squid), 120 blocks away"), seen);
        assertTrue(seen.contains("sees no entity whose name or type holds \"Plain squid\""), seen);
        // Out of range and back: paired anew, not logged again.
        figure.m_6034_(dev.m_20185_() + 200, dev.m_20186_(), dev.m_20189_());
        host.run("tick 1");
        figure.m_6034_(dev.m_20185_() + 120, dev.m_20186_(), dev.m_20189_());
        from = host.output().length();
        seen = host.run("tick 1") + host.run("look Staged squid");
        assertTrue(seen.contains("at Staged squid"), seen);
        assertFalse(host.output().substring(from).contains("is now sent to Dev"), "logged twice:\n" + host.output().substring(from));
        figure.m_146870_();
        plain.m_146870_();
    }

    /** What DragonMineZ tells Dev when his client asks it for a quest action (its quest menu's packet). */
    private static String asks(QuestActionC2S.ActionType action, String questKey) {
        int from = host.output().length();
        NetworkHandler.sendToServer(new QuestActionC2S(action, questKey, ""));
        host.run("tick 1");
        return host.output().substring(from);
    }

    /** StartBiomeScopeMixin / ManualResummonGateMixin / FutureStartDimensionMixin, woven into DragonMineZ' quest service and
     *  checker: Dev's quest menu asks DragonMineZ. */
    @Test
    void startBiomeResummonAndDimensionGates() {
        try (DynamicStartScope scope = DynamicStartScope.open("saiyan_saga:1", true, Set.of("minecraft:plains"))) {
            assertTrue(DynamicStartScope.lifts("minecraft:plains"));
            assertFalse(DynamicStartScope.lifts("minecraft:desert"), "a biome outside the quest's was lifted");
        }
        assertFalse(DynamicStartScope.lifts("minecraft:plains"), "the scope outlived its start");
        // Raditz' quest is staged (events.json): the scene brings him back, DragonMineZ' resummon is refused.
        String told = asks(QuestActionC2S.ActionType.RESUMMON, "saiyan_saga:1");
        assertTrue(told.contains("[to Dev] Manual resummon: Raditz"), "DragonMineZ summoned a staged enemy a second time:\n" + told);
        told = asks(QuestActionC2S.ActionType.RESUMMON, "nosuch_saga:1");
        assertTrue(told.contains("[to Dev] message.dragonminez.quest.not_started"), "an unknown quest was held:\n" + told);
        assertEquals(ResummonGate.Verdict.ONE_LIVES, ResummonGate.verdict(new ResummonGate.Ask(false, true, false, false,
                true, false, false, false, () -> false, () -> true)), "an enemy alive in another world was summoned twice");
        assertEquals(ResummonGate.Verdict.SCENE_BRINGS_IT, ResummonGate.verdict(new ResummonGate.Ask(false, true, false, false,
                true, false, false, true, () -> false, () -> false)));
        assertEquals(ResummonGate.Verdict.DRAGONMINEZ, ResummonGate.verdict(new ResummonGate.Ask(true, true, true, false,
                true, true, true, true, () -> true, () -> true)), "our own call was held");

        // Out on the warm ocean, with no start of ours around it, DragonMineZ' own biome test refuses Raditz' plains.
        host.run("op");
        host.run("/tp 1500 70 500");
        host.run("tick 1");
        told = asks(QuestActionC2S.ActionType.START, "saiyan_saga:1");
        assertTrue(told.contains("[to Dev] quest.dragonminez.requirement.biome"), "the start biome was lifted outside a start:\n" + told);
        // The Beerus saga's first quest asks for Beerus' planet: from the overworld DragonMineZ' own dimension answer stands.
        told = asks(QuestActionC2S.ActionType.START, "dmzsparking_s1_beerus:1");
        assertTrue(told.contains("[to Dev] quest.dragonminez.requirement.dimension"), told);
        host.run("/tp 0.5 65 0.5");
        host.run("tick 1");

        assertTrue(FutureScenes.dimensionMet(true, "dmzsparking:future_earth", "minecraft:overworld", false),
                "a relocated quest does not count the future's Earth");
        assertFalse(FutureScenes.dimensionMet(true, "minecraft:overworld", "minecraft:overworld", true),
                "a relocated quest still counts the old Earth");
        assertTrue(FutureScenes.dimensionMet(false, "minecraft:overworld", "minecraft:overworld", true));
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
        assertTrue(root.contains("Time machine"), root); // the time machine's answer (dmzsparking.timemachine.talk.option)
        String talk = host.run("click Time machine") + host.run("tick 2") + host.run("screen");
        assertTrue(talk.contains("1. Go") && talk.contains("2. Not now"), talk);
        host.run("click Not now");
        host.run("tick 2");
        trunks.m_146870_();
    }

    /** Trunks' story window answered only after its two minutes: the late answer counts as the window closed, and the
     *  hotbar is Dev's again. */
    @Test
    void lateAnswerInTheStoryWindowFreesTheHotbar() {
        var dev = host.player();
        quests().completeQuest("android_saga:15");
        var trunks = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("dragonminez", "master_trunks")).m_20615_(dev.m_284548_());
        trunks.m_6034_(dev.m_20185_() + 2, dev.m_20186_(), dev.m_20189_());
        dev.m_284548_().m_7967_(trunks);
        host.run("tick 1");
        host.run("interact master_trunks");
        host.run("tick 1");
        String talk = host.run("click Time machine") + host.run("tick 2") + host.run("screen");
        assertTrue(talk.contains("1. Go") && Present.holding(dev.m_20148_()), talk);
        host.run("tick 2401");
        String late = host.run("click 1. Go") + host.run("tick 2");
        assertFalse(Present.holding(dev.m_20148_()), "the hotbar stays held after the late answer:\n" + late);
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

    /** The GT saga, found from the tracked quest, makes Dev young: DragonMineZ scales his model down to 0.65
     *  (StoryYouthScaleMixin on Character.getModelScalingFor) until the saga's end. */
    @Test
    void youthStoryFollowsTheGtSaga() {
        var dev = host.player();
        var character = StatsProvider.get(StatsCapability.INSTANCE, dev).orElse(null).getCharacter();
        PlayerQuestData q = quests();
        StoryState.tag(dev).m_128473_("youthInitialized");
        q.acceptQuest("gt_saga:1", 0L);
        q.completeQuest("gt_saga:1");
        q.acceptQuest("gt_saga:5", 0L);
        q.setTrackedQuestId("gt_saga:5");
        host.run("tick 1");
        assertEquals("gt", StoryState.tag(dev).m_128461_("youthStory"), "the gt story did not make Dev young");
        assertEquals(0.65F, character.getResolvedModelScaling()[1], 1e-6F, "Dev is young but full size");
        q.acceptQuest("gt_saga:46", 0L);
        q.completeQuest("gt_saga:46");
        host.run("tick 1");
        assertEquals("", StoryState.tag(dev).m_128461_("youthStory"), "still young after the gt saga's end");
        assertEquals(1.0F, character.getResolvedModelScaling()[1], 1e-6F, "Dev stayed small after the gt saga");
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

    /** QuestDefaultsOverhaulMixin hands each default quest file DragonMineZ writes at the server's start to
     *  OverhaulQuests.onWrite; without Overhaul (mod id dmzrevamp, not loaded here) DragonMineZ writes its own. */
    @Test
    void overhaulProfileLeavesFilesAloneWithoutOverhaul() throws Exception {
        assertTrue(OverhaulQuests.woven(), "the hook is not in DragonMineZ' QuestDefaults");
        Path saga = host.server().m_129843_(LevelResource.f_78182_).resolve("dragonminez/quests/saga_saiyan");
        Path first;
        try (var files = Files.list(saga)) {
            first = files.filter(f -> f.getFileName().toString().startsWith("01_")).findFirst().orElse(null);
        }
        assertNotNull(first, "DragonMineZ was kept from writing its first Saiyan quest");
        String written = Files.readString(first);
        assertTrue(written.contains("dragonminez:saga_raditz") && written.contains("#dragonminez:is_plains"), written);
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
