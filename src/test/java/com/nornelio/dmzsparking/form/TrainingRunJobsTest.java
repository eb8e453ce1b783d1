package com.nornelio.dmzsparking.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.sparring.SparringService;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The teachers' trainings run past their panels - the panel opened by the answer Dev clicks in
 *  the teacher's DragonMineZ dialogue, the training started from the panel. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class TrainingRunJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
        var dev = host.player();
        stats().getSkills().setSkillLevel("kicontrol", 1);
        stats().getSkills().setSkillLevel("potentialunlock", 11);
        stats().getSkills().setSkillLevel("fly", 1);
        com.nornelio.dmzsparking.galaxy.PrologueState.finish(com.nornelio.dmzsparking.galaxy.PrologueState.record(dev));
        host.run("tick 3");
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    static final java.util.List<net.minecraft.world.entity.Entity> TEACHERS = new java.util.ArrayList<>();

    @AfterEach
    void leave() {
        SparringService.playerLeft(host.player());
        TEACHERS.forEach(net.minecraft.world.entity.Entity::m_146870_);
        TEACHERS.clear();
        host.run("tick 5");
    }

    private static StatsData stats() {
        return StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null);
    }

    /** DragonMineZ' master of that name one block beside Dev. */
    private static net.minecraft.world.entity.Entity npc(String id) {
        var dev = host.player();
        var npc = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(
                new net.minecraft.resources.ResourceLocation("dragonminez", "master_" + id)).m_20615_(dev.m_284548_());
        npc.m_6034_(dev.m_20185_() + 1, dev.m_20186_(), dev.m_20189_());
        dev.m_284548_().m_7967_(npc);
        TEACHERS.add(npc);
        return npc;
    }

    /** Dev right-clicks the master and clicks the answer in his dialogue; the panel it opens reaches his client. */
    private static String answer(String master, String option) {
        return host.run("interact master_" + master) + host.run("tick 1") + host.run("click " + option) + host.run("tick 2");
    }

    /** Dev stops flying (he closes the open panel and presses the fly key, when he flies): he comes down on the ground. */
    private static void land() {
        if (stats().getSkills().isSkillActive("fly")) {
            host.run("esc");
            host.run("key key.dragonminez.fly_key");
        }
        host.run("tick 40");
    }

    @Test
    void a_whisDrillStartsOnlyOnTheGround() {
        var dev = host.player();
        npc("whis");
        host.run("key key.dragonminez.fly_key"); // Dev flies: he floats
        dev.m_6021_(dev.m_20185_(), dev.m_20186_() + 1.5, dev.m_20189_());
        host.run("tick 1");
        answer("whis", "God Ki training"); // the God Ki training's answer (godki.dmzsparking.menu)
        String screen = host.run("screen");
        assertTrue(screen.contains("W0: contain") && screen.contains("Req: base"), screen);
        String told = host.run("click Start") + host.run("tick 1");
        assertFalse(told.contains("Screen closed"), "the drill started in mid-air: " + told);
        land();
        answer("whis", "God Ki training");
        told = host.run("click Start") + host.run("tick 1");
        assertTrue(told.contains("Screen closed"), "the start button changed nothing on the ground: " + told);
        told = host.run("tick 300");
        assertTrue(told.contains("Mistake: release (1/4)"), "the contain drill does not run: " + told);
    }

    @Test
    void b_targetsLessonRunsToItsEnd() {
        var dev = host.player();
        assertNull(TrainingLessons.start(dev, TrainingLessons.Kind.TARGETS));
        host.run("tick 90");
        // Dev punches the targets (one wrong target first: a spare).
        String told = host.run("attack Spare target") + host.run("tick 12");
        for (int round = 0; round < 8 && TrainingLessons.running(dev); round++)
            told += host.run("attack Hit target") + host.run("tick 12");
        assertTrue(told.contains("Mistake: spared"), told);
        assertFalse(TrainingLessons.running(dev), "the lesson did not end");
        // Passed with one mistake: W3 is marked done (bit 8) and its best score kept.
        assertTrue((GodKiTraining.record(dev).m_128451_("module") & 8) != 0, GodKiTraining.record(dev).toString());
        assertEquals(67, GodKiTraining.record(dev).m_128469_("bestwerte").m_128451_("w3"));
    }

    @Test
    void c_instinctDodgeLessonBegins() {
        var dev = host.player();
        var whis = npc("whis");
        stats().getSkills().setSkillLevel("divineki", 1);
        String refused = InstinctTraining.begin(dev, whis, 0).getString();
        assertTrue(refused.contains("Divine ki: Known"), refused);
        // M1 (meditation) done: the first lesson opens; a later step stays refused.
        GodKiTraining.record(dev).m_128405_("module", GodKiTraining.record(dev).m_128451_("module") | 16);
        assertFalse(InstinctTraining.begin(dev, whis, 1) == null, "the sign lesson began before the dodge lesson");
        assertNull(InstinctTraining.begin(dev, whis, 0));
        String told = host.run("tick 200");
        assertTrue(TrainingLessons.running(dev) && told.contains("[Training - attack "), told);
    }

    @Test
    void d_destroyerMissionFromTheScreen() {
        var dev = host.player();
        stats().getSkills().registerDefaultSkill("ultraego", 2);
        stats().getSkills().setSkillLevel("ultraego", 2);
        stats().getCharacter().getStackFormMasteries().setMastery("ultraego", "mastered", 60, 100);
        DestroyerCareer.record(dev).m_128405_("stufe", 3);
        npc("beerus");
        answer("beerus", "Destroyer training"); // the destroyer training's answer (destroyer.training.menu)
        host.run("tick 5"); // a click comes later than the panel's 4-tick guard
        String told = host.run("click Start") + host.run("tick 1");
        assertEquals(3, TrainingMissions.accepted(dev), "the judgment mission was not accepted: " + told);
        String screen = host.run("screen");
        assertTrue(screen.contains("Judgment"), screen);
    }

    @Test
    void e_masterTrialBeastRuns() {
        var dev = host.player();
        stats().getSkills().setSkillLevel("ultimate", 1);
        stats().getResources().setPowerRelease(100);
        stats().getPlayerQuestData().setQuestStatus("buu_saga:35",
                com.dragonminez.common.quest.PlayerQuestData.QuestStatus.SUCCESS);
        land();
        npc("gohan");
        answer("gohan", "Form trial: Beast");
        String told = host.run("click Start");
        told += host.run("tick 100");
        assertTrue(told.contains("[FormTrial] Dev started BEAST (teacher gohan)") && told.contains("arena built"), told);
    }

    @Test
    void f_whisCardActions() {
        host.run("op");
        host.run("/dmzsparking destroyer appoint");
        host.run("deop");
        WhisCompanion.invite(host.player());
        host.run("tick 4");
        var dev = host.player();
        dev.setHealth(5);
        dev.getFoodData().setFoodLevel(3);
        String told = "";
        for (String a : new String[] {"card", "heal", "meal", "training", "journeys"}) {
            // The card reaches the client on the next tick.
            told += "\n#" + a + "\n" + host.run("/dmzsparking whis " + a) + host.run("tick 1") + host.run("screen");
        }
        // The card and Whis' answers read as text, none as a raw key.
        assertTrue(told.contains("Whis heals you") && told.contains("Days together".toUpperCase()) && !told.contains("whis.card."), told);
        assertEquals(dev.getMaxHealth(), dev.getHealth());
        assertEquals(20, dev.getFoodData().m_38702_());
        // The card's Training opens his menu (DragonMineZ' quest dialogue); its Skills opens his shop on the server's word
        // (the mod's shop page takes it over).
        host.run("/dmzsparking whis card");
        host.run("tick 1");
        String menu = host.run("click TRAINING") + host.run("tick 2") + host.run("screen");
        assertTrue(menu.contains("QuestNPCDialogueScreen") && menu.contains("Button \"gui.dragonminez.npc.skills\""), menu);
        String shop = host.run("click gui.dragonminez.npc.skills") + host.run("screen");
        assertTrue(shop.contains("Screen open: com.nornelio.dmzsparking.client.menu.frame.MasterShopPage") && shop.contains("MASTER_WHIS"), shop);
        dev.getFoodData().setFoodLevel(3);
        host.run("/dmzsparking whis meal"); // Whis makes one wait for the next meal
        assertEquals(3, dev.getFoodData().m_38702_());
        host.run("/dmzsparking whis home");
        host.run("tick 4");
        assertFalse(WhisCompanion.along(dev), "Whis still travels along");
        assertTrue(host.run("/dmzsparking whis heal").contains("Whis is not near you."));
    }
}
