package com.nornelio.dmzsparking.technique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.dragonminez.server.world.structure.helper.StructureLocator;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.structure.Structure;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Technique jobs: the catalog and teacher quests at start, and the shots Dev casts with
 *  DragonMineZ' technique key (its projectile, carrying the technique id, joins the level). */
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
        // It outlasts the shots of the power the dev tool gives with the TP (the masters' price).
        foe.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(10_000);
        foe.m_21153_(10_000);
        var look = dev.m_20154_();
        // At eye height, on the line of Dev's look.
        foe.m_6034_(dev.m_20185_() + look.f_82479_ * distance, dev.m_20188_() - 0.4, dev.m_20189_() + look.f_82481_ * distance);
        dev.m_284548_().m_7967_(foe);
        return foe;
    }

    /**
     * Dev buys the technique from its master as DragonMineZ sells it: he goes to the master's home,
     * where DragonMineZ set him down when it laid the structure (as an operator, by /tp to the
     * structure the locator gives, then no longer one), right-clicks him, opens his shop (Train in his
     * dialogue), picks the offer's row on the shop's Ki tab, buys it with TP (the mod's dev_power gives them), closes the shop and goes back.
     */
    private static void learn(String master, ResourceKey<Structure> home, int row, String id) throws InterruptedException {
        var dev = host.player();
        var back = dev.m_20182_();
        var level = dev.m_284548_();
        var at = StructureLocator.locateStructure(level, home, null);
        var box = level.m_215010_().m_220477_(new net.minecraft.world.level.ChunkPos(at),
                s -> s == level.m_9598_().m_175515_(Registries.f_256944_).m_6246_(home)).get(0).m_73601_();
        for (String line : new String[]{"op", "/tp " + (box.m_162395_() + 0.5) + " " + (box.m_162400_() + 1) + " " + (box.m_162398_() + 2.5), "deop"})
            host.run(line);
        var stats = StatsProvider.get(StatsCapability.INSTANCE, dev).orElse(null);
        String told = host.run("use dmzsparking:dev_power");
        double points = stats.getResources().getTrainingPointsExact();
        for (String line : new String[]{"interact " + master, "click dialogue.train", "click Ki", "click technique.dragonmine #" + row, "click skills.purchase", "esc",
                "op", "/tp " + back.f_82479_ + " " + back.f_82480_ + " " + back.f_82481_, "deop"})
            told += host.run(line);
        assertTrue(stats.getTechniques().getUnlockedTechniques().containsKey(id), id + " was not bought:\n" + told);
        assertEquals(points - SkillsInstaller.price(id), stats.getResources().getTrainingPointsExact(), 0.01, "not paid at its price");
        Thread.sleep(300); // DragonMineZ' 250 ms block on reopening the menu
    }

    /** Dev binds the technique to slot 1 on the Techniques page, closes the menu (Escape) and presses DragonMineZ' technique key. */
    private static String cast(String name) throws InterruptedException {
        for (String line : new String[]{"key key.dmzsparking.hub", "click Character", "click Techniques", "click " + name, "click bind", "click 1", "esc"})
            host.run(line);
        Thread.sleep(300); // DragonMineZ' 250 ms block on reopening the menu
        return host.run("key key.dragonminez.technique_attack");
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

    /** The catalog's small balls are instant casts: the self test at the start finds them so, and the key throws them at once. */
    @Test
    void evilContainmentWaveHoldsAndMysticAttackStrikes() throws Exception {
        assertTrue(!Files.readString(dir.resolve("logs/dmzsparking-selftest.txt")).contains("not an instant cast"), "a small ball is no instant cast");
        Mob foe = foeAhead(5);
        host.run("tick 1");
        double free = foe.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        learn("master_roshi", DMZStructures.ROSHI_HOUSE, 2, EvilContainmentWave.ID);
        String told = cast("Evil containment wave");
        assertTrue(told.contains("[to Dev action bar] Held: entity.minecraft.glow_squid"), told);
        assertTrue(foe.m_21223_() < foe.m_21233_(), "the wave did no harm");
        // Held: its slowness (VI) leaves it a tenth of its speed.
        assertEquals(free * 0.1, foe.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_), 1e-9, "not slowed");

        // Mystic attack is the Namekians' alone: Dev plays a Namekian for it.
        var character = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null).getCharacter();
        character.setRace("namekian");
        float before = foe.m_21223_();
        learn("master_piccolo", DMZStructures.PICCOLO_HOUSE, 10, MysticAttack.ID);
        cast("Mystic attack");
        assertTrue(foe.m_21223_() < before, "the arm did not strike the foe in front");
        foe.m_146870_();
        host.run("tick 200"); // its 10 s cooldown
        told = host.run("key key.dragonminez.technique_attack");
        character.setRace("saiyan");
        assertTrue(told.contains("[to Dev action bar] No target"), "a miss said nothing:\n" + told);
    }

    /** The Skills page's import: a code another player exported (sent as the page's import button sends it - the
     *  button is an icon the host's click cannot name) is learned and listed on the Techniques page, with the answer. */
    @Test
    void importedTechniqueShowsOnTheTechniquesPage() throws InterruptedException {
        var shared = new com.dragonminez.common.stats.techniques.KiAttackData();
        shared.setKiType(com.dragonminez.common.stats.techniques.KiAttackData.KiType.WAVE);
        shared.setId("neos_wave");
        shared.setName("Neos wave");
        for (String line : new String[]{"key key.dmzsparking.hub", "click Character", "click Techniques"})
            host.run(line);
        com.dragonminez.common.network.NetworkHandler.sendToServer(new com.dragonminez.common.network.C2S.ImportTechniqueC2S(shared.generateExportCode()));
        String page = host.run("tick 1") + host.run("screen");
        assertTrue(StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null).getTechniques()
                .getUnlockedTechniques().containsKey("neos_wave"), "the technique was not learned");
        assertTrue(page.contains(": Neos wave\n") && page.contains(": gui.dragonminez.skills.status.i"), page);
        host.run("esc");
        Thread.sleep(300); // DragonMineZ' 250 ms block on reopening the menu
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
    void hakaiOfACommissionedDestroyerStrikes() throws Exception {
        host.run("op");
        String appointed = host.run("/dmzsparking destroyer appoint") + host.run("tick 100");
        assertTrue(appointed.contains("[to Dev] Learned: Hakai"), appointed);
        Mob foe = foeAhead(4);
        cast("Hakai");
        String told = host.run("tick 40");
        assertTrue(!foe.m_6084_() || foe.m_21223_() < foe.m_21233_(), "the grip let the foe go unharmed:\n" + told);
        host.run("/dmzsparking destroyer release");
    }

    /**
     * DragonMineZ' own Kamehameha: an operator sets Roshi down, Dev buys it on the shop's Ki tab (Train in his
     * dialogue opens the shop; the detail panel shows its price from skills.json), binds it and casts it with the technique key.
     */
    @Test
    void kamehamehaFromRoshiIsCast() throws Exception {
        host.run("op");
        host.run("/dmzsparking spawn master_roshi");
        // TP from the mod's dev tool, its power stepped back again for the foes of the other tests.
        String told = host.run("use dmzsparking:dev_power") + host.run("sneak use dmzsparking:dev_power");
        for (String line : new String[]{"interact master_roshi", "click dialogue.train", "click Ki", "click technique.dragonmine #1", "screen", "click skills.purchase", "esc"})
            told += host.run(line);
        assertTrue(told.contains("1000 TPS") && told.contains("gui.dragonminez.technique"), "no detail of Kamehameha:\n" + told);
        Thread.sleep(300); // DragonMineZ' 250 ms block on reopening the menu
        cast("technique.dragonmine");
        assertEquals(AbstractKiProjectile.KiType.WAVE, shot(KiWaveEntity.class, "kamehameha").getKiType(), "Kamehameha is no wave");
        host.run("/kill @e[type=dragonminez:ki_wave]");
        host.run("deop");
        // The Roshi set down here goes again (the one at his home stays).
        for (var e : host.player().m_284548_().m_8583_())
            if (e instanceof com.dragonminez.common.init.entities.MastersEntity roshi && "roshi".equals(roshi.getMasterName())
                    && roshi.m_20280_(host.player()) < 64) roshi.m_146870_();
    }

    /** Shots the mod reshapes once DragonMineZ' technique key has thrown them. */
    @Test
    void scatteringRainGuidedKamehamehaAndGalaxyBreaker() throws Exception {
        var dev = host.player();
        learn("master_krillin", DMZStructures.ROSHI_HOUSE, 4, ScatteringBullet.ID);
        cast("Scattering bullet");
        host.run("tick 1");
        KiBlastEntity rain = shot(KiBlastEntity.class, ScatteringBullet.ID);
        assertEquals(12, rain.getKiRenderType(), "the volley did not turn into the rain");
        learn("master_goku", DMZStructures.GOKU_HOUSE, 8, SignatureShots.GUIDED);
        cast("Kamehameha guided");
        host.run("tick 1");
        KiWaveEntity guided = shot(KiWaveEntity.class, SignatureShots.GUIDED);
        assertTrue(guided.isContinuousFollow() && guided.getSteerRate() == 3.0F, "the guided wave does not follow the look");
        // No master teaches it, and the mod's dev tool gives all 46 techniques, more than the techniques page shows unscrolled.
        StatsProvider.get(StatsCapability.INSTANCE, dev).orElse(null).getTechniques().unlockTechnique(PredefinedTechniques.REGISTRY.get("galaxy_breaker").copy());
        com.dragonminez.common.network.NetworkHandler.sendToPlayer(new com.dragonminez.common.network.S2C.StatsSyncS2C(dev), dev);
        cast("Galaxy breaker");
        SparkingWaveEntity ours = shot(SparkingWaveEntity.class, "galaxy_breaker");
        assertTrue(ours.m_19749_() == dev, "the owner was lost");
        for (var e : dev.m_284548_().m_8583_())
            assertTrue(!(e instanceof KiWaveEntity w) || w instanceof SparkingWaveEntity || !"galaxy_breaker".equals(w.getTechniqueId()), "DMZ's wave joined the level");
    }

    private static <T extends AbstractKiProjectile> T shot(Class<T> kind, String id) {
        for (var e : host.player().m_284548_().m_8583_())
            if (kind.isInstance(e) && id.equals(((AbstractKiProjectile) e).getTechniqueId())) return kind.cast(e);
        throw new AssertionError("no " + kind.getSimpleName() + " of " + id + " in the level");
    }
}
