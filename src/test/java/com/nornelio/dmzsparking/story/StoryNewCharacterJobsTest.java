package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.galaxy.ClassificationWorld;
import com.nornelio.dmzsparking.origin.StartChoice;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The dynamic story controller with a character the story takes over: Neo joins the running
 *  world (host line join), makes his character while the world watches, picks the regular start and a difficulty. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryNewCharacterJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;
    static ServerPlayer neo;
    static String beforeDifficulty;
    static String led;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
        // The started step the self test's stop skips at this tree's start: the world lists its characters.
        ClassificationWorld.onStarted(new ServerStartedEvent(host.server()));
        // Neo joins with no character and makes one in DragonMineZ' creation screen.
        System.setProperty(ExampleHost.NEW_CHARACTER, "saiyan");
        host.run("join Neo");
        neo = host.player("Neo");
        host.run("tick 240");
        StartChoice.choose(neo, "regular");
        host.run("tick 110");
        beforeDifficulty = StoryStatus.of(neo).line();
        StatsProvider.get(StatsCapability.INSTANCE, neo).ifPresent(data -> data.getPlayerQuestData().setDifficultyChosen(true));
        int from = host.output().length();
        host.run("tick 700");
        led = host.output().substring(from);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
        QuestRegistry.reload();
    }

    @Test
    @Order(1)
    void controllerLeadsANewCharacterIntoTheFirstQuest() {
        assertEquals("Choose the story difficulty in the quest tree.", beforeDifficulty, "the story ran before a difficulty was chosen");
        assertTrue(led.contains("[Story] Neo: the opening scene of classic_saga:1 is told - the quest may begin."), led);
        assertTrue(led.contains("[Story] classic_saga:1 is open for Neo - the player starts it"), led);
        assertTrue(led.contains("[to Neo] "), "Neo was told nothing:\n" + led);
        assertEquals("Open - start it when you are ready.", StoryStatus.of(neo).line());
    }

    @Test
    @Order(2)
    void worldStartsTheMandatoryStoryInDragonMineZTree() {
        Saga saiyan = QuestRegistry.getSaga("saiyan_saga");
        int from = host.output().length();
        assertTrue(MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestStartEvent(neo, "saiyan_saga:2", saiyan.getQuest(2), saiyan)),
                "Neo started a world-started quest in DragonMineZ' tree");
        String told = host.output().substring(from);
        assertTrue(told.contains("[to Neo] The world starts this part of the story by itself."), told);
        Saga classic = QuestRegistry.getSaga("classic_saga");
        assertFalse(MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestStartEvent(neo, "classic_saga:1", classic.getQuest(1), classic)),
                "the quest that is Neo's to start was refused");
    }

    /** PausedShare (HIGH): progress and completion of a player the story pauses wait; the others go on. */
    @Test
    @Order(3)
    void pausedMembersProgressWaits() {
        // Kid joins; his character is not made yet.
        host.run("join Kid");
        ServerPlayer kid = host.player("Kid");
        try {
            Saga classic = QuestRegistry.getSaga("classic_saga");
            int from = host.output().length();
            assertTrue(MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestObjectiveProgressEvent(kid, "classic_saga:1",
                    classic.getQuest(1), classic, 0, 1)), "a paused player's progress went through");
            String log = host.output().substring(from);
            assertTrue(log.contains("[Story] DragonMineZ' progress of classic_saga:1 for Kid waits - "), log);
            assertFalse(MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestObjectiveProgressEvent(neo, "classic_saga:1",
                    classic.getQuest(1), classic, 0, 1)), "Neo's progress was held");
        } finally {
            host.server().leave(kid);
        }
    }

    /** The controller's step: a quest the world starts is started in DragonMineZ once Neo stands on the ground. The patrol's
     *  fight (classic_saga:13) is a fight of DragonMineZ' table that is Neo's to start; Korin's talk (classic_saga:19) is the world's. */
    @Test
    @Order(5)
    void controllerStartsTheNextQuestOnceNeoLands() {
        complete(1, 12);
        host.run("tick 1000");
        assertEquals("Open - start it when you are ready.", StoryStatus.of(neo).line(), "the patrol's fight is not Neo's to start");
        neo.m_6021_(neo.m_20185_(), 80, neo.m_20189_());
        neo.m_150110_().f_35935_ = true; // Neo flies (his abilities, as his client sets them)
        complete(13, 18);
        host.run("tick 1000");
        assertEquals("Waiting for a quiet moment: land on solid ground.", StoryStatus.of(neo).line(), "started in mid-air");
        neo.m_150110_().f_35935_ = false; // he stops flying, falls and lands
        int from = host.output().length();
        host.run("tick 300");
        String log = host.output().substring(from);
        assertTrue(log.contains("[Story] classic_saga:19 started for Neo"), log);
        assertTrue(StatsProvider.get(StatsCapability.INSTANCE, neo).orElse(null).getPlayerQuestData().isQuestAccepted("classic_saga:19"),
                "DragonMineZ does not have the quest started:\n" + log);
        assertEquals("Active objective: classic_saga:19", StoryStatus.of(neo).line());
        // Encounters.onStarted registered the fight's place at the server start
        assertTrue(Encounters.siteOf("classic_saga:13") != null, "no place registered for the patrol's fight");
    }

    private static void complete(int first, int last) {
        Saga classic = QuestRegistry.getSaga("classic_saga");
        var q = StatsProvider.get(StatsCapability.INSTANCE, neo).orElse(null).getPlayerQuestData();
        for (int n = first; n <= last; n++) {
            q.acceptQuest("classic_saga:" + n, 0L);
            q.completeQuest("classic_saga:" + n);
            MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(neo, "classic_saga:" + n, classic.getQuest(n), classic, List.of(neo)));
        }
    }

    /** Story stages: past the classic quests, Raditz' arrival searches its site in the background and finds it on the
     *  world's land in its band; the meteor strikes there, and as Neo comes to the crater his allies land at its rim. */
    @Test
    @Order(9)
    void raditzStageSearchesItsSite() {
        complete(13, 52);
        int from = host.output().length();
        // the search runs on a background thread, the meteor takes 15 s
        for (int i = 0; i < 30 && !host.output().substring(from).contains("[Galaxy] stage raditz_arrives built at"); i++) host.run("tick 100");
        String log = host.output().substring(from);
        assertTrue(log.contains("[Story] Neo: the scene before saiyan_saga:1 has ended"), log);
        assertTrue(log.contains("[Story] searching a site for the stage of raditz_arrives - 500 to 2000 blocks from spawn"), log);
        Matcher site = Pattern.compile("site for the stage of raditz_arrives verified: stage center BlockPos\\{x=(-?\\d+), y=(\\d+), z=(-?\\d+)\\}").matcher(log);
        assertTrue(site.find() && site.group(2).equals("64") && log.contains("[to Neo] Meteor"), log);
        // Neo comes to the crater (it lies on land, its ground at 64): Goku and Piccolo land at its rim.
        from = host.output().length();
        neo.m_6021_(Integer.parseInt(site.group(1)) + 10.5, 70, Integer.parseInt(site.group(3)) + 13.5);
        host.run("tick 600");
        log = host.output().substring(from);
        assertTrue(log.contains("[to Neo] Two figures land at the crater's rim: Goku, and beside him the Demon King's son, Piccolo."), log);
    }

    /** The Frieza saga on Namek: Zarbon's meeting plays in the Ajissa plains, then at Neo's Start DragonMineZ' Zarbon joining
     *  (ClassicScenes.onJoin -> FriezaScenes.onJoin) steps out of the meeting's figure. */
    @Test
    @Order(10)
    void zarbonStepsOutOfHisMeetingFigure() {
        var q = StatsProvider.get(StatsCapability.INSTANCE, neo).orElse(null).getPlayerQuestData();
        for (String saga : new String[] {"classic_saga", "saiyan_saga", "frieza_saga"})
            for (String key : StoryController.questKeysOf(saga)) {
                if (key.equals(FriezaScenes.Q5)) break;
                q.acceptQuest(key, 0L);
                q.completeQuest(key);
            }
        ServerLevel namek = host.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, FriezaScenes.NAMEK));
        neo.m_8999_(namek, 0.5, 64, 0.5, 0f, 0f);
        FriezaScenes.meetGround(namek, neo, FriezaScenes.Q5);
        host.run("tick 100");
        // Neo stands where the meeting is watched from, on the ground.
        Vec3 at = FriezaScenes.meetGround(namek, neo, FriezaScenes.Q5)[0];
        neo.m_8999_(namek, at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        String met = host.run("tick 400");
        assertTrue(met.contains("[to Neo] Zarbon, Frieza's right hand, sets down in front of you"), met);
        // Neo presses Start (the NOW page's press): DragonMineZ starts the quest, the Zarbon it spawns joins.
        int from = host.output().length();
        assertEquals("", ManualStart.start(neo));
        String joined = host.output().substring(from);
        assertTrue(joined.contains("[Story] Frieza frieza_saga:5: Zarbon steps out of his figure at "), joined);
    }
}
