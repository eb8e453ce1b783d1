/*
 * Checks form rules that act on hits, entries and ticks, using one example host whose player Dev
 * is changed directly through his DragonMineZ stats. Damage rules are tested by posting a
 * LivingHurtEvent with Dev as the source and reading the amount back; Whis' staff is entered
 * through his dialogue with host commands, while WhisStaff.entry is also called with fixed flag
 * sets. Timed stacks, breakthroughs and the hidden combination are driven by ticks or posted quest
 * events, and the tests that change Dev's race set it back to saiyan at their end.
 */
package com.nornelio.dmzsparking.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Form rules on hits and on entries: the divine blade, the retired Cell Max token and
 *  the Whis staff's door. */
class FormRulesJobsTest {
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

    /**
     * Creates a target of this entity type in the server's level with Dev as the attacker, posts
     * the hurt event and returns the amount as left after every listener on the bus has run.
     */
    private static float hit(float amount) {
        var target = EntityType.f_147034_.m_20615_(host.server().m_129783_());
        var event = new LivingHurtEvent(target, new DamageSource(DamageTypes.f_268566_, host.player()), amount);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    @Test
    void divineBladeCutsDeeper() {
        var status = stats().getStatus();
        status.setKiWeaponType("blade");
        // The blade type alone must not raise damage; the DivineBlade skill is needed too.
        assertEquals(8f, hit(8f), "a blade without the skill was boosted");
        stats().getSkills().setSkillLevel(DivineBlade.SKILL, 1);
        // With the skill learned, 8 times 1.25 gives 10.
        assertEquals(10f, hit(8f), 1e-6, "25 % more with the learned blade");
        status.setKiWeaponType("claw");
        assertEquals(8f, hit(8f), "a ki weapon that is no blade was boosted");
        // A null weapon type is the bare-fist case and must pass the amount unchanged.
        status.setKiWeaponType(null);
        assertEquals(8f, hit(8f), "a bare fist was boosted");
    }

    @Test
    void cellMaxTokenIsRetired() {
        // The registry's answer for the cell_max_wish id must equal Items.f_41852_, showing no
        // token item is registered under that id.
        assertEquals(Items.f_41852_, ForgeRegistries.ITEMS.getValue(
                ResourceLocation.fromNamespaceAndPath("dmzsparking", "cell_max_wish")), "the token item is back");
        // What the token would have asked: a Saiyan is refused and keeps everything.
        assertEquals(CellMax.Outcome.NOT_BIOANDROID, CellMax.grant(host.player(), stats()));
        // Null stats give NO_CHARACTER; neither call may leave Dev with the CellMax skill.
        assertEquals(CellMax.Outcome.NO_CHARACTER, CellMax.grant(host.player(), null));
        assertEquals(0, stats().getSkills().getSkillLevel(CellMax.SKILL));
    }

    /** Whis' staff: the answer clicked in his DragonMineZ dialogue; refused without divine ki, then Enter takes Dev in. */
    @Test
    void whisStaffDoorRefusesThenTakesInAndLetsOut() {
        var dev = host.player();
        // Whis is placed one block beside Dev so the interact command reaches him.
        var whis = com.dragonminez.common.init.MainEntities.MASTER_WHIS.get().m_20615_(dev.m_284548_());
        whis.m_6034_(dev.m_20185_() + 1, dev.m_20186_(), dev.m_20189_());
        dev.m_284548_().m_7967_(whis);
        // The level Dev starts in, compared later to show whether he left it.
        var before = dev.m_9236_();
        String staff = "click 4. Whis' staff"; // the staff's answer (whisstaff.dmzsparking.menu), after the God Ki training's
        host.run("interact master_whis");
        host.run("tick 1");
        host.run(staff);
        host.run("tick 2");
        assertEquals(before, dev.m_9236_(), "Dev went into the staff without divine ki");
        // These fixed calls pin each result without the dialogue: all four flags true but the
        // first gives OFF, while true, false, false, false gives NO_DIVINE_KI.
        assertEquals(WhisStaff.Entry.NO_DIVINE_KI, WhisStaff.entry(true, false, false, false));
        assertEquals(WhisStaff.Entry.OFF, WhisStaff.entry(false, true, true, true));
        assertEquals(WhisStaff.Entry.INSIDE, WhisStaff.entry(true, false, true, true));
        assertEquals(WhisStaff.Entry.BUSY, WhisStaff.entry(true, true, false, true));
        assertTrue(WhisStaff.entry(true, true, false, false) == WhisStaff.Entry.OPEN);
        // A trained Saiyan whose prologue is done, with divine ki.
        stats().getSkills().setSkillLevel("kicontrol", 1);
        stats().getSkills().setSkillLevel("potentialunlock", 10);
        stats().getSkills().setSkillLevel(GodKiRules.DIVINE_SKILL, 1);
        // Together with kicontrol, potentialunlock at 10 and the divine skill, finishing the
        // prologue record gives the state in which the staff offers Enter.
        com.nornelio.dmzsparking.galaxy.PrologueState.finish(com.nornelio.dmzsparking.galaxy.PrologueState.record(dev));
        // Closes the screen left from the refused attempt before interacting again.
        host.run("esc");
        host.run("interact master_whis");
        host.run("tick 1");
        host.run(staff);
        String told = host.run("tick 2") + host.run("screen");
        assertTrue(told.contains("1. Enter"), told);
        // Dev picks "enter" in DragonMineZ' dialogue window.
        host.run("click Enter");
        host.run("tick 5");
        assertEquals(WhisStaff.DIMENSION, dev.m_9236_().m_46472_(), "Dev is not in Whis' staff");
        // Three seconds crouched: out again, back where he came from.
        told = host.run("sneak tick 80");
        assertTrue(told.contains("[WhisStaff] Dev out of Whis' staff (choice) to minecraft:overworld."), told);
        assertEquals(before, dev.m_9236_());
    }

    @Test
    void timedStacksRunOut() {
        var character = stats().getCharacter();
        // Mimicry with nothing to copy must end within 21 ticks and print Nothing seen on the
        // action bar.
        character.setActiveStackForm(NewForms.MIMICRY, "mimicry");
        String told = host.run("tick 21");
        assertTrue(told.contains("[to Dev action bar] Nothing seen"), told);
        assertTrue(!character.hasActiveStackForm(), "mimicry ran without anything to copy");

        character.setActiveStackForm(NewForms.OVERCLOCK, "overclock");
        // 900 ticks are exactly 45 seconds, so the overclock must still run; the next 60 ticks
        // take it past its end.
        told = host.run("tick 900");
        assertTrue(character.hasActiveStackForm(), "the overclock ended before its 45 s: " + told);
        told = host.run("tick 60");
        assertTrue(told.contains("[to Dev action bar] Spent"), told);
        assertTrue(!character.hasActiveStackForm(), "the overclock ran on");
        // The effect checked here is the one the assertion message calls exhaustion, left behind
        // by a spent overclock.
        assertTrue(host.player().m_21023_(net.minecraft.world.effect.MobEffects.f_19597_), "no exhaustion after it");
    }

    @Test
    void hiddenGodKiCombinationIsFoundByTheKidBuuQuest() {
        var dev = host.player();
        var character = stats().getCharacter();
        character.setRace("human");
        stats().getSkills().setSkillLevel(GodKiRules.DIVINE_SKILL, 1);
        stats().getSkills().setSkillLevel(GodKiRules.GROUP, 1);
        character.setActiveForm("majuubstyle", "awakened");
        character.getFormMasteries().setMastery("majuubstyle", "awakened", 100, 100);
        // A human with divine ki, the GodKiRules group, awakened majuubstyle at mastery 100 and
        // the controlled stack form make up the hidden awakenedheir combination.
        character.setActiveStackForm(GodKiRules.GROUP, "controlled");
        String quest = "buu_saga:34";
        // Completing buu_saga:33 must not reveal it; only buu_saga:34 does, recording
        // dmzsparking.verborgen.awakenedheir on Dev.
        var wrong = new com.dragonminez.common.events.DMZEvent.QuestCompletedEvent(dev, "buu_saga:33", null, null, null);
        MinecraftForge.EVENT_BUS.post(wrong);
        assertTrue(!dev.m_19880_().contains("dmzsparking.verborgen.awakenedheir"), "another quest found it");
        int from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new com.dragonminez.common.events.DMZEvent.QuestCompletedEvent(dev, quest, null, null, null));
        String told = host.output().substring(from);
        assertTrue(told.contains("Dev found the hidden combination awakenedheir."), told);
        assertTrue(dev.m_19880_().contains("dmzsparking.verborgen.awakenedheir"), told);
        // Clearing both forms and restoring saiyan keeps the combination out of the other tests.
        character.clearActiveStackForm();
        character.clearActiveForm();
        character.setRace("saiyan");
    }

    @Test
    void aRebuiltHumanBreaksThroughToOverclock() {
        var character = stats().getCharacter();
        character.setRace("human");
        stats().getSkills().setSkillLevel("androidforms", 1);
        character.getFormMasteries().setMastery("androidforms", "superandroid", 100, 100);
        // Mastery 100 in superandroid is not enough for a human without the android upgrade: 40
        // ticks leave overclock at 0.
        host.run("tick 40");
        assertEquals(0, stats().getSkills().getSkillLevel("overclock"), "an unbuilt human broke through");
        // With the upgrade flag set, the next 40 ticks must raise overclock to level 1.
        stats().getStatus().setAndroidUpgraded(true);
        String told = host.run("tick 40");
        assertTrue(told.contains("[FormPath] Dev broke through to overclock level 1."), told);
        assertEquals(1, stats().getSkills().getSkillLevel("overclock"));
        // The flag and race are put back so later ticks do not repeat the breakthrough.
        stats().getStatus().setAndroidUpgraded(false);
        character.setRace("saiyan");
    }

    /** At a restart the god forms the first start placed read as our Blue order: no warning of a foreign layout. */
    @Test
    void placedGodFormsAreOurBlueOrderAtRestart() {
        int from = host.output().length();
        // Running the install handler again on the running server reads the god forms the first
        // start placed, as a restart would.
        FormInstallerEvents.install(new net.minecraftforge.event.server.ServerStartedEvent(host.server()));
        String again = host.output().substring(from);
        assertTrue(again.contains("[Forms]") && !again.contains("is not our God/Blue/Evolved/Perfected layout"), again);
    }
}
