package com.nornelio.dmzsparking.technique;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 20, technique jobs: the catalog and teacher quests at start, and the shots Dev fires
 *  (a DragonMineZ ki projectile carrying the technique id joins the level, as DMZ spawns it). */
class TechniqueJobsTest {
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

    private static Mob foeAhead(double distance) {
        var dev = host.player();
        Mob foe = (Mob) EntityType.f_147034_.m_20615_(dev.m_284548_());
        var look = dev.m_20154_();
        // At eye height, on the line of Dev's look.
        foe.m_6034_(dev.m_20185_() + look.f_82479_ * distance, dev.m_20188_() - 0.4, dev.m_20189_() + look.f_82481_ * distance);
        dev.m_284548_().m_7967_(foe);
        return foe;
    }

    /** Dev fires the technique; answers whether the projectile was kept out of the level. */
    private static boolean fire(String id) {
        var dev = host.player();
        KiBlastEntity shot = new KiBlastEntity(dev.m_284548_(), dev);
        shot.setTechniqueId(id);
        shot.setKiDamage(4.0F);
        return !dev.m_284548_().m_7967_(shot);
    }

    @Test
    void catalogAndTeacherQuestsAtStart() {
        for (String id : TechniqueCatalog.ids())
            assertTrue(PredefinedTechniques.REGISTRY.containsKey(id), id + " is not in DMZ's registry");
        assertTrue(TechniqueCatalog.isOurs(EvilContainmentWave.ID));
        for (String id : new String[]{"learn_black_kamehameha", "learn_divine_kamehameha", "learn_unpolished_instinct"})
            assertTrue(Files.exists(dir.resolve("world/dragonminez/sidequests/training/dmzsparking_" + id + ".json")), id);
    }

    @Test
    void skillsInstallExtendsDragonMineZSkillsFileOnce() throws Exception {
        // DragonMineZ wrote skills.json on its first start; the start's install added ours to it.
        Path file = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("skills.json");
        assertTrue(host.output().contains("entries added to skills.json."), "nothing was added at the start");
        String once = Files.readString(file);
        assertTrue(once.contains("\"" + EvilContainmentWave.ID + "\"") && once.contains("\"kamehameha\""), once);
        SkillsInstaller.install();
        assertTrue(once.equals(Files.readString(file)), "a second install changed skills.json");
    }

    @Test
    void evilContainmentWaveHoldsAndMysticAttackStrikes() {
        Mob foe = foeAhead(5);
        String told = host.run("tick 1");
        assertTrue(fire(EvilContainmentWave.ID), "the wave flew as a projectile");
        told = host.output().substring(host.output().length() - 200);
        assertTrue(told.contains("[to Dev action bar] Held: entity.minecraft.glow_squid"), told);
        assertTrue(foe.m_21223_() < 20.0F, "the wave did no harm");
        assertTrue(foe.m_21220_().stream().anyMatch(e -> e.m_19544_() == net.minecraft.world.effect.MobEffects.f_19597_), "not slowed");

        float before = foe.m_21223_();
        assertTrue(fire(MysticAttack.ID), "the mystic ball flew");
        assertTrue(foe.m_21223_() < before, "the arm did not strike the foe in front");
        foe.m_146870_();
        int from = host.output().length();
        assertTrue(fire(MysticAttack.ID));
        assertTrue(host.output().substring(from).contains("[to Dev action bar] No target"), "a miss said nothing");
    }

    /** Dev starts a side quest; answers whether the start was cancelled and what he was told. */
    private static boolean start(String key, String title, String npc, StringBuilder told) {
        var quest = new com.dragonminez.common.quest.Quest(key, title);
        if (npc != null) quest.getObjectives().add(new com.dragonminez.common.quest.objectives.TalkToObjective(npc));
        int from = host.output().length();
        boolean cancelled = net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new com.dragonminez.common.events.DMZEvent.QuestStartEvent(host.player(), key, quest, null));
        told.append(host.output().substring(from));
        return cancelled;
    }

    @Test
    void teacherQuestStartsAreChecked() {
        StringBuilder told = new StringBuilder();
        assertTrue(start("learn_black_kamehameha", "a foreign quest", "whis", told), "a foreign quest under our id started");
        assertTrue(told.toString().contains("[to Dev] Not ours"), told.toString());
        told.setLength(0);
        assertTrue(start("learn_black_kamehameha", "quest.dmzsparking.side.learn_black_kamehameha.name", "kingkai", told),
                "our quest with the wrong master started");
        told.setLength(0);
        assertTrue(!start("some_other_quest", "x", null, told) && told.length() == 0, "a quest of no way was touched");
        assertTrue(EnemyTechniqueRegistry.unresolved().isEmpty(), "enemy techniques without a type: " + EnemyTechniqueRegistry.unresolved());
    }

    @Test
    void loginLeavesAForeignLookOfALearnedTechnique() {
        var dev = host.player();
        var learned = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, dev)
                .orElse(null).getBaseTechniques().getUnlockedTechniques();
        var ki = new com.dragonminez.common.stats.techniques.KiAttackData();
        TechniqueCatalog.template(EvilContainmentWave.ID).accept(ki);
        learned.put(EvilContainmentWave.ID, ki);
        int from = host.output().length();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(dev));
        assertTrue(!host.output().substring(from).contains("left as they are"), "the catalog's own look was reported");
        ki.setColorInterior(0x123456); // a look set by the player, none of ours
        from = host.output().length();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(dev));
        assertTrue(host.output().substring(from).contains("Dev: [" + EvilContainmentWave.ID + "] look different from our catalog"),
                host.output().substring(from));
        assertTrue(ki.getColorInterior() == 0x123456, "the player's own look was overwritten");
        learned.remove(EvilContainmentWave.ID);
    }

    @Test
    void hakaiNeedsACommissionedDestroyer() {
        Mob foe = foeAhead(4);
        assertTrue(fire(Hakai.ID), "the Hakai shot flew");
        host.run("tick 40");
        assertTrue(foe.m_6084_() && !foe.m_213877_(), "Dev, no destroyer, erased a foe");
    }
}
