package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.client.StoryTrackerHud;
import com.nornelio.dmzsparking.place.SuperPlaces;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Places of the story: the waiting figure at a fight's place on the world's ground and a Super scene's talk
 *  moment at its site, on ground laid in the palace's empty world; a Tournament of Power bout's onlookers on
 *  the seats of the World of Void's templates. */
class StoryPlacesJobsTest {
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

    static void floor(ServerLevel level, int cx, int cz, int r, int y) {
        for (int x = cx - r; x <= cx + r; x++)
            for (int z = cz - r; z <= cz + r; z++) level.m_46597_(new BlockPos(x, y, z), Blocks.f_50440_.m_49966_());
    }

    /** Encounters.onServerTick: once a second the controller's next fight gets its waiting figure at its place, with
     *  the name plate sent, once the quiet after the scene before has passed; no place is laid while Dev is in the air. */
    @Test
    void encounterFigureWaitsAtItsPlace() throws Exception {
        var dev = host.player();
        ServerLevel level = dev.m_284548_();
        var pqd = StatsProvider.get(StatsCapability.INSTANCE, dev).orElse(null).getPlayerQuestData();
        for (int n = 1; n <= 12; n++) { pqd.acceptQuest("classic_saga:" + n, 0L); pqd.completeQuest("classic_saga:" + n); }
        dev.m_8999_(level, 300.5, 80, 0.5, 0f, 0f);
        StatsProvider.get(StatsCapability.INSTANCE, dev).orElse(null).getSkills().setSkillLevel("fly", 1); // he has learned to fly
        host.run("key key.dragonminez.fly_key"); // Dev flies
        String key = dev.m_20149_() + Encounters.KEY + "classic_saga:13";
        // A quest read before (another test's bout) holds classic_saga:13 back for the quiet between scenes first.
        for (int i = 0; i < 20 && SceneGap.heldNow(dev.m_20148_(), "classic_saga:13"); i++) host.run("tick 20");
        host.run("tick 40");
        assertNull(ClassicScenes.figure(level, key), "a figure was set while Dev flew");
        host.run("key key.dragonminez.fly_key"); // he stops flying, falls and lands
        int from = host.output().length();
        host.run("tick 60");
        String told = host.output().substring(from);
        // The figure is the enemy DragonMineZ' classic_saga:13 names: Colonel Silver.
        assertTrue(told.contains("[Story] dragonminez:saga_colonel_silver waits for Dev at 300, 65, 20 classic_saga:13"), told);
        Entity figure = ClassicScenes.figure(level, key);
        assertNotNull(figure, told);
        assertEquals(((KillObjective) QuestRegistry.getQuest("classic_saga:13").getObjectives().get(0)).resolveEntityType(), figure.m_6095_());
        var field = StoryTrackerHud.class.getDeclaredField("offer");
        field.setAccessible(true);
        StoryTrackerHud.Offer plate = (StoryTrackerHud.Offer) field.get(null);
        assertNotNull(plate, "no name plate over the waiting figure");
        assertEquals(figure.m_19879_(), plate.entity());
    }

    /** SuperTakes.tick (the controller's chain): a Super scene's opening plays its takes as a talk moment at its site. */
    @Test
    void superSceneOpeningPlaysAtItsSite() {
        var dev = host.player();
        ServerLevel palace = host.server().m_129880_(SuperPlaces.PALACE);
        floor(palace, 640, 0, 40, 69);
        dev.m_8999_(palace, 640.5, 70, 8.5, 0f, 0f);
        host.run("tick 1"); // he stands on the floor
        var pqd = StatsProvider.get(StatsCapability.INSTANCE, dev).orElse(null).getPlayerQuestData();
        int from = host.output().length();
        SuperTakes.tick(dev, "dmzsparking_s5_top:2");
        host.run("tick 20");
        assertFalse(host.output().substring(from).contains("Super moment dmzsparking_s5_top:2"), "a moment played for a quest not taken");
        pqd.acceptQuest("dmzsparking_s5_top:2", 0L);
        SuperTakes.tick(dev, "dmzsparking_s5_top:2");
        host.run("tick 600");
        String told = host.output().substring(from);
        assertTrue(told.contains("Tor-3 dmzsparking_s5_top:2 moment from take 1 of 4 for Dev: place 640, 70, 0"), told);
        assertTrue(told.contains("[Story] Super moment dmzsparking_s5_top:2 for Dev: take 4 of 4."), told);
        assertTrue(told.contains("[Story] Super moment dmzsparking_s5_top:2 for Dev played - the talk goes on."), told);
    }

    /** SuperTakes.tick on a Tournament of Power bout: its opening seats Zeno, the priest, Beerus and Whis on the
     *  World of Void's named seats, which stand on the templates' floors. */
    @Test
    void topBoutSeatsItsOnlookersOnTheStands() {
        var dev = host.player();
        ServerLevel realm = host.server().m_129880_(SuperPlaces.VOID);
        ServerLevel overworld = dev.m_284548_();
        dev.m_8999_(realm, SuperPlaces.VOID_STAGE.f_82479_, SuperPlaces.VOID_STAGE.f_82480_, SuperPlaces.VOID_STAGE.f_82481_, 0f, 0f);
        host.run("tick 40");
        var pqd = StatsProvider.get(StatsCapability.INSTANCE, dev).orElse(null).getPlayerQuestData();
        String bout = "dmzsparking_s5_top:" + TopArc.tp(1);
        int from = host.output().length();
        pqd.acceptQuest(bout, 0L);
        SuperTakes.tick(dev, bout);
        host.run("tick 600");
        pqd.resetQuest(bout);
        dev.m_8999_(overworld, 0.5, 64, 0.5, 0f, 0f);
        String told = host.output().substring(from);
        assertTrue(told.contains("[Story] Super moment dmzsparking_s5_top:" + TopArc.tp(1) + " for Dev played"), told);
        String[][] seats = {{"zeno", "top.zeno"}, {"priest", "top.priest"}, {"beerus", "top.box7.0"}, {"whis", "top.box7.1"}};
        for (String[] seat : seats) {
            Entity figure = ClassicScenes.figure(realm, SuperTakes.key(dev.m_20148_(), seat[0]));
            assertNotNull(figure, seat[0] + "\n" + told);
            assertEquals(Sidelines.SEATS.get(seat[1]).at(), figure.m_20182_(), seat[0]);
            assertEquals(Blocks.STONE, realm.m_8055_(figure.m_20183_().m_7495_()).m_60734_(), seat[0]);
        }
    }
}
