package com.nornelio.dmzsparking.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** God Ki as DragonMineZ weighs it with the woven mixins: ki sense, Whis' god form trial and the
 *  earned-only skills at the purchase gate. */
class GodKiJobsTest {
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

    private static StatsData stats() {
        return StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null);
    }

    /** Ki sense finds no one whose God Ki Dev cannot perceive: Rival with learned God Ki control holds God Ki
     *  (GodKiControlMixin on DragonMineZ' hasGodKi), and Dev perceives it once he learned divine ki himself
     *  (GodKiPerceptionMixin on Glind divinity's canPerceiveDivineKi). */
    @Test
    void godKiIsSensedOnlyByWhoPerceivesIt() {
        host.run("join Rival");
        host.run("op");
        var rival = host.player("Rival");
        stats().getSkills().setSkillLevel(GodKiRules.DIVINE_SKILL, 0);
        stats().getSkills().setSkillLevel("kisense", 1);
        // Dev switches his ki sense on: the server sends him his stats.
        host.run("key key.dragonminez.ki_sense");
        host.run("tick 2");
        host.run("look Rival");
        host.run("key key.dragonminez.lock_on");
        var locked = LockOnEvent.getLockedTarget();
        assertTrue(locked != null && locked.m_20148_().equals(rival.m_20148_()), "ki sense missed Rival: " + locked);
        host.run("key key.dragonminez.lock_on");
        // Rival learns God Ki control; the trigger command sends his stats to those tracking him.
        StatsProvider.get(StatsCapability.INSTANCE, rival).orElse(null).getSkills().setSkillLevel(GodKiRules.DIVINE_SKILL, 1);
        host.run("/dmztrigger Rival form base");
        host.run("tick 2");
        host.run("key key.dragonminez.lock_on");
        assertNull(LockOnEvent.getLockedTarget(), "ki sense found Rival's God Ki");
        stats().getSkills().setSkillLevel(GodKiRules.DIVINE_SKILL, 1);
        host.run("key key.dragonminez.ki_sense");
        host.run("tick 2");
        host.run("key key.dragonminez.lock_on");
        locked = LockOnEvent.getLockedTarget();
        assertTrue(locked != null && locked.m_20148_().equals(rival.m_20148_()), "Dev's divine ki did not perceive Rival: " + locked);
        host.run("key key.dragonminez.lock_on");
        stats().getSkills().setSkillLevel(GodKiRules.DIVINE_SKILL, 0);
        host.run("deop");
    }

    /** Whis' divine training weighs the next God form with DragonMineZ' own mastery requisite (GodKiMasteryAccess):
     *  Dev with divine ki, in Super Saiyan mastered to 50 and past the Buu saga, meets Super Saiyan God's
     *  requirements in the god form trial. */
    @Test
    void whisOffersTheGodFormTrial() {
        var dev = host.player();
        var whis = com.dragonminez.common.init.MainEntities.QUEST_NPC.get().m_20615_(dev.m_284548_());
        whis.setNpcId("whis");
        whis.m_6034_(dev.m_20185_() + 1, dev.m_20186_(), dev.m_20189_());
        dev.m_284548_().m_7967_(whis);
        stats().getSkills().setSkillLevel("kicontrol", 1);
        stats().getSkills().setSkillLevel("potentialunlock", 10);
        stats().getSkills().setSkillLevel(GodKiRules.DIVINE_SKILL, 1);
        com.nornelio.dmzsparking.galaxy.PrologueState.finish(com.nornelio.dmzsparking.galaxy.PrologueState.record(dev));
        // Super Saiyan God's saga requisite: the Buu saga up to its quest 35.
        stats().getPlayerQuestData().acceptQuest("buu_saga:35", 0L);
        stats().getPlayerQuestData().completeQuest("buu_saga:35");
        var character = stats().getCharacter();
        character.setActiveForm("superforms", "supersaiyan");
        character.getFormMasteries().setMastery("superforms", "supersaiyan", 50, 100);
        int from = host.output().length();
        GodKiTraining.fromDialogue(dev, "whis", whis.m_19879_(), 0);
        host.run("tick 2");
        String screen = host.output().substring(from) + host.run("screen");
        assertTrue(screen.contains("Screen open: com.nornelio.dmzsparking.client.DivineTrainingScreen"), screen);
        String forms = host.run("click Forms") + host.run("click God form trial") + host.run("screen");
        // Every requirement of the form is met, DragonMineZ' mastery requisite last.
        assertTrue(java.util.regex.Pattern.compile("✔\n\\d+,\\d+: Form requirements: \n").matcher(forms).find(), forms);
        host.run("esc");
        character.clearActiveForm();
        stats().getSkills().setSkillLevel(GodKiRules.DIVINE_SKILL, 0);
    }

    /** A player's client asks to buy Ultra Ego with TP: the purchase gate (SkillPurchaseGateMixin) refuses it
     *  before anything is spent, Ultra Ego being earned only. */
    @Test
    void ultraEgoIsNotBoughtWithTp() {
        double points = stats().getResources().getTrainingPointsExact();
        int from = host.output().length();
        com.dragonminez.common.network.NetworkHandler.sendToServer(new com.dragonminez.common.network.C2S.UpdateSkillC2S(
                com.dragonminez.common.network.C2S.UpdateSkillC2S.SkillAction.PURCHASE, "UltraEgo", 0));
        host.run("tick 2");
        String told = host.output().substring(from);
        assertTrue(told.contains("[to Dev action bar] Pending"), told);
        assertEquals(0, stats().getSkills().getSkillLevel("ultraego"));
        assertEquals(points, stats().getResources().getTrainingPointsExact());
    }
}
