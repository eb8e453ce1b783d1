package com.nornelio.dmzsparking.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The teachers' panels as the answer clicked in their DragonMineZ dialogue opens them, and the lessons. */
class FormPanelJobsTest {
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

    /** A quest NPC with this id one block beside Dev. */
    private static QuestNPCEntity npc(String id, double away) {
        var dev = host.player();
        QuestNPCEntity npc = MainEntities.QUEST_NPC.get().m_20615_(dev.m_284548_());
        npc.setNpcId(id);
        npc.m_6034_(dev.m_20185_() + away, dev.m_20186_(), dev.m_20189_());
        dev.m_284548_().m_7967_(npc);
        return npc;
    }

    /** Whis, set down by the operator, right-clicked: his DragonMineZ dialogue offers the God Ki training in place of
     *  DragonMineZ' Train; its answer, clicked, opens the divine ki panel, which names the gates Dev lacks. */
    @Test
    void whisOpensTheDivineKiPanel() {
        host.run("op");
        host.run("/dmzsparking spawn master_whis");
        host.run("deop");
        String root = host.run("interact master_whis") + host.run("tick 1") + host.run("screen");
        assertTrue(root.contains("Screen open: com.dragonminez.client.gui.dialogue.NpcDialogueScreen \"whis\"")
                && root.contains("3. God Ki training") && !root.contains("gui.dragonminez.dialogue.train"), root);
        String told = host.run("click 3. God Ki training") + host.run("tick 2");
        assertTrue(told.contains("Screen open: com.nornelio.dmzsparking.client.DivineTrainingScreen"), told);
        // Dev lacks the gates (ki control, full release, ...): the panel says so.
        String screen = host.run("screen");
        assertTrue(screen.contains("Unavailable") && screen.contains("Req: kicontrol"), screen);
        host.run("esc");
    }

    /** Ultra Instinct's first lesson refused without its requirements; the targets lesson runs, a second is refused. */
    @Test
    void instinctAndTargetsLessons() {
        var dev = host.player();
        // Ultra Instinct's first lesson: Dev has not the requirements and is told so.
        assertTrue(InstinctTraining.begin(dev, npc("whis", 1), 0) != null, "the dodge lesson began");
        assertFalse(TrainingLessons.running(dev), "a lesson runs");

        assertEquals(null, TrainingLessons.start(dev, TrainingLessons.Kind.TARGETS));
        assertTrue(TrainingLessons.running(dev), "no lesson runs");
        var busy = TrainingLessons.start(dev, TrainingLessons.Kind.TARGETS);
        assertEquals("message.dmzsparking.sparring.busy",
                ((net.minecraft.network.chat.contents.TranslatableContents) busy.m_214077_()).m_237508_());
    }

    private static String key(net.minecraft.network.chat.Component c) {
        return c.m_214077_() instanceof net.minecraft.network.chat.contents.TranslatableContents t ? t.m_237508_() : c.getString();
    }

    @Test
    void destroyerRaidMissionLooksForAVillage() {
        var dev = host.player();
        TrainingMissions.begin(dev, 4);
        String told = host.run("tick 120");
        // The stand-in world has no village: the search ends empty and says so.
        assertTrue(told.contains("[Training] intervention aim for Dev from") && told.contains("village null"), told);
        assertEquals("training.dmzsparking.z2.find_none", key(TrainingMissions.status(dev)));
        // A village's bell near Dev (the stand-in lays no village; set here as one would stand) is a meeting point:
        // the raid comes to it.
        dev.m_284548_().m_7731_(dev.m_20183_().m_7918_(3, 0, 0), net.minecraft.world.level.block.Blocks.BELL.defaultBlockState(), 3);
        String raid = host.run("tick 20");
        assertTrue(raid.contains("[Training] intervention for Dev at the village bell"), raid);
        assertEquals("training.dmzsparking.z2.live", key(TrainingMissions.status(dev)));
        dev.m_5489_(host.server().createLevel(net.minecraft.resources.ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "namek"))));
        assertEquals("training.dmzsparking.z2.find_earth", key(TrainingMissions.status(dev)));
        TrainingMissions.abandon(dev);
        assertEquals("", TrainingMissions.status(dev).getString());
        dev.m_5489_(host.server().m_129783_());
    }
}
