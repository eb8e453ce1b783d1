package com.nornelio.dmzsparking.living;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The living world's commands and the jobs that run without residents' world data. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LivingJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;
    static String boot;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
        boot = host.output();
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    @Test
    void planetProfilesLoadAndShow() throws Exception {
        assertTrue(Files.readString(dir.resolve("config/dmzsparking/living.json")).contains("planeten"),
                "living.json not written from the jar");
        host.run("op");
        String told = host.run("/dmzsparking living profile");
        assertTrue(told.contains("Planet profiles from jar (5): erde, vegeta, namek, namek_insel, friezas_schiff."), told);
        host.run("deop");
        told = host.run("/dmzsparking living profile");
        assertTrue(told.contains("Incorrect argument"), told);
    }

    @Test
    void operatorCommandsReportAndRefuse() {
        host.run("op");
        String told = host.run("/dmzsparking living census");
        // The overworld's data names the towns' and the pass village's crews, none of them settled yet.
        assertTrue(told.contains("Village (loaded bodies):") && told.contains("Bodies loaded: 0"), told);
        told = host.run("/dmzsparking living log steps");
        assertTrue(told.contains("Residents' steps are written to the server log"), told);
        assertTrue(LivingCommand.steps(), "the steps switch stayed off");
        told = host.run("/dmzsparking living log quiet");
        assertFalse(LivingCommand.steps(), "the steps switch stayed on");
        told = host.run("/dmzsparking living person");
        assertTrue(told.contains("No resident within 6 blocks"), told);
        told = host.run("/dmzsparking living restore nobody");
        assertTrue(told.contains("vegeta:nobody cannot be restored: nobody of that name lives in this save. Nothing changed."), told);
        told = host.run("/dmzsparking living lost");
        assertTrue(told.contains("vegeta:koenig_vegeta (named figure) - not met yet")
                && told.contains("vegeta:gine (named figure)"), told);
        told = host.run("/dmzsparking living lost nobody");
        assertTrue(told.contains("nobody of that id lives in this world's data"), told);
        told = host.run("/dmzsparking living newcomer");
        assertTrue(told.contains("No place is free"), told);
        told = host.run("/dmzsparking living glide 8 5");
        assertTrue(told.contains("No resident, test figure or DragonMineZ walker within 8 blocks."), told);
        // The test commands stop at the test-world gate: the host's save is called "world".
        told = host.run("/dmzsparking living test trade on");
        assertTrue(told.contains("Only in a test world"), told);
        told = host.run("/dmzsparking living test death on");
        assertTrue(told.contains("Only in a test world"), told);
        host.run("deop");
        told = host.run("/dmzsparking living census");
        assertTrue(told.contains("Incorrect argument"), told);
    }

    @Test
    void reviveWithoutKeptWishesAndTheConnectedWay() {
        // DragonMineZ' revive wish is in Shenron's list and the revive hooks are woven: the way is on.
        assertTrue(boot.contains("the way back is connected (DragonMineZ' revive wish in [shenron, porunga]"), "no word on the revival connection");
        assertTrue(LifeRule.revivalConnected(), "the way back counts as not connected");
        String told = host.run("/dmzsparking revive");
        assertTrue(told.contains("None kept"), told);
    }

    @Test
    void talkingToAMasterRemembersHisKi() {
        var dev = host.player();
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, dev).orElse(null);
        var master = MainEntities.MASTER_WHIS.get().m_20615_(dev.m_284548_());
        master.m_6034_(dev.m_20185_() + 1, dev.m_20186_(), dev.m_20189_());
        dev.m_284548_().m_7967_(master);
        String told = host.run("interact master_whis");
        assertTrue(told.contains("[to Dev] message.dragonminez.instant_transmission.ki_learned"), told);
        assertTrue(data.getCharacter().getInteractedMasters().containsKey(master.m_20149_()), told);
        // A second talk is not learned again; with the skill, nobody is learned this way.
        told = host.run("interact master_whis");
        assertFalse(told.contains("[to Dev]"), told);
        master.m_146870_();
        var other = MainEntities.MASTER_WHIS.get().m_20615_(dev.m_284548_());
        other.m_6034_(dev.m_20185_() + 1, dev.m_20186_(), dev.m_20189_());
        dev.m_284548_().m_7967_(other);
        host.run("use dmzsparking:dev_skills"); // instant transmission among them (the mod's Yardrat trial teaches it, no master)
        host.run("interact master_whis");
        assertFalse(data.getCharacter().getInteractedMasters().containsKey(other.m_20149_()));
        other.m_146870_();
        assertFalse(ProtectedFigures.isProtected(dev), "a player is protected from capture");
    }

    @Test
    void residentsAreNotHurtWhereNoDeathRuleHolds() {
        var dev = host.player();
        var body = com.nornelio.dmzsparking.entity.SparkingEntities.SAIYAN_RESIDENT.get().m_20615_(dev.m_284548_());
        body.m_6034_(dev.m_20185_() + 1, dev.m_20186_(), dev.m_20189_());
        dev.m_284548_().m_7967_(body);
        float full = body.m_21223_();
        assertFalse(body.m_6469_(new net.minecraft.world.damagesource.DamageSource(
                net.minecraft.world.damagesource.DamageTypes.f_268566_, dev), 4f), "a resident was hurt on Earth");
        assertEquals(full, body.m_21223_());
        // Capture: a Majin's racial skill takes the body he looks at (no sheltered resident), a sheltered resident is spared.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, dev).orElse(null);
        data.getCharacter().setRace("majin");
        String taken = host.run("tick 1") + host.run("look saiyan_resident") + host.run("key key.dragonminez.racial_skill");
        host.run("key key.dragonminez.racial_skill"); // he would absorb it: no fighter, it is let go
        data.getCharacter().setRace("saiyan");
        assertTrue(taken.contains("racial.capture.taken"), taken);
        assertTrue(ProtectedFigures.shields(new ProtectedFigures.Seen(ProtectedFigures.Kind.RESIDENT, true, false, false)));
        assertFalse(ProtectedFigures.shields(new ProtectedFigures.Seen(ProtectedFigures.Kind.RESIDENT, false, false, false)));
        // With a body in reach, the glide probe of the operator finds it.
        host.run("op");
        String told = host.run("/dmzsparking living glide 8 5");
        assertTrue(told.contains("saiyan_resident Saiyan Resident"), told);
        host.run("/dmzsparking living glide off");
        host.run("deop");
        body.m_146870_();
    }

    @Test
    void dinosaursStayOutOfSettlements() {
        java.util.List<double[]> none = java.util.List.of();
        assertTrue(GameGround.refused("dragonminez:dino1", true, true, none, 0, 64, 0), "a dino spawned inside a site");
        assertFalse(GameGround.refused("dragonminez:dino2", false, true, none, 0, 64, 0), "a spawn egg was refused");
        assertFalse(GameGround.refused("minecraft:zombie", true, true, none, 0, 64, 0), "another mob was refused");
        assertFalse(GameGround.refused("dragonminez:dino3", true, false, none, 0, 64, 0), "refused in the open");
    }

    /** Where Dev lays Earth's seven balls on the ground beside him, star after star. */
    private static final int[][] BALLS = {{2, -1}, {2, 0}, {2, 1}, {2, 2}, {3, -1}, {3, 0}, {3, 1}};

    @Test
    void anOfflineDeadPlayerIsMarkedAndBroughtBackAtLogin() {
        var server = host.server();
        host.run("join Rival");
        var rival = host.player("Rival");
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, rival).orElse(null);
        stats.getStatus().setAlive(false);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(rival));
        server.m_6846_().remove(rival);

        // Dev lays the seven balls and calls Shenron; his revive wish offers the dead leaver (the
        // server's answer to the list DragonMineZ' screen asks for), and Dev wishes him back.
        for (int star = 1; star <= 7; star++) {
            host.run("use dragonminez:dball" + star);
            host.run("useblock " + BALLS[star - 1][0] + " 64 " + BALLS[star - 1][1]);
        }
        host.run("useblock 2 65 0");
        host.run("tick 2");
        host.run("interact shenron");
        host.run("click Life");
        host.run("click wish.shenron.revive.name");
        String list = host.run("click MAKE THE WISH") + host.run("screen"); // the revive wish asks whom first
        assertTrue(list.contains("Rival (offline)"), "the dead leaver is not offered:\n" + list);
        assertFalse(list.contains("Dev (offline)"), "an online player is offered as offline");
        host.run("click Rival (offline)");
        String confirm = host.run("click Revive") + host.run("screen");
        assertTrue(confirm.contains("MAKE THIS WISH?"), confirm); // the code's own title
        int from = host.output().length();
        host.run("click MAKE THE WISH"); // the confirmation's button makes it
        String told = host.output().substring(from);
        assertTrue(told.contains("Rival is offline - they will live again at their next login"), told);
        assertFalse(OfflineRevival.listed(server, 64).stream().anyMatch(e -> e.getValue().startsWith("Rival")),
                "a marked player is offered twice");

        server.m_6846_().add(rival);
        // Lava covers the ground round the spawn (the balls on it gone): no safe place near it, the mark waits.
        for (int x = -17; x <= 17; x++)
            for (int z = -17; z <= 17; z++) {
                server.m_129783_().m_46597_(new net.minecraft.core.BlockPos(x, 64, z),
                        net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState());
                server.m_129783_().m_46597_(new net.minecraft.core.BlockPos(x, 65, z),
                        net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            }
        from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(rival));
        host.run("tick 5");
        told = host.output().substring(from);
        assertTrue(told.contains("no safe place was found near where you fell"), told);
        assertFalse(stats.getStatus().isAlive(), "revived without a place");
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                server.m_129783_().m_46597_(new net.minecraft.core.BlockPos(x, 64, z),
                        net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(rival));
        host.run("tick 5");
        told = host.output().substring(from);
        assertTrue(told.contains("[to Rival] Dev wished you back to life - you stand near where you fell.")
                && told.contains("[to Dev] Rival logged in and lives again."), told);
        assertTrue(stats.getStatus().isAlive(), "Rival is still dead");
        server.m_6846_().remove(rival);
    }

    /** The world lasts: Central City's people, settled when Dev came, are rebuilt from the save at the
     *  next start in the same folder and stand in their town with the looks they had (last: the town
     *  stays lived in). */
    @Test
    @Order(Integer.MAX_VALUE)
    void thePopulationIsRebuiltAfterARestart() throws Exception {
        host.run("op");
        host.run("/tp -992 70 1680");
        String settled = host.run("tick 400") + host.run("/dmzsparking living census");
        assertTrue(settled.contains("settled 2 of 2 planned from the plan"), settled);
        String look = settled.lines().filter(l -> l.contains("look: ")).findFirst().orElseThrow();
        host.stop();
        host = ExampleHost.start(dir);
        host.run("op");
        String again = host.output() + host.run("tick 200") + host.run("/dmzsparking living census");
        assertFalse(again.contains("working the city out again"), again);
        assertTrue(again.contains("ort_zentralstadt_m62_p105_01 - working (markt)") && again.contains(look)
                && again.contains("Bodies loaded: 2"), again);
    }
}
