package com.nornelio.dmzsparking.galaxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.story.StoryStatus;
import java.nio.file.Path;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Invasion soldiers' targets outside a run, and Namek's decay after the finale in a story. */
class GalaxyHousekeepingJobsTest {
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

    /** FriezaInvasion.onTarget: without an open run a soldier of the invasion takes nobody; other mobs go on. */
    @Test
    void soldiersTakeNoTargetOutsideARun() {
        var dev = host.player();
        Mob soldier = EntityType.f_147034_.m_20615_(dev.m_284548_());
        soldier.getPersistentData().m_128359_(FriezaInvasion.TAG, "frieza_attack_vegeta");
        var aim = new LivingChangeTargetEvent(soldier, dev, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        MinecraftForge.EVENT_BUS.post(aim);
        assertTrue(aim.isCanceled(), "an invasion soldier took Dev as target with no run open");
        Mob plain = EntityType.f_147034_.m_20615_(dev.m_284548_());
        var other = new LivingChangeTargetEvent(plain, dev, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        MinecraftForge.EVENT_BUS.post(other);
        assertFalse(other.isCanceled(), "a mob outside the invasion was kept from its target");
    }

    /** NamekDecay.onServerTick: after the finale on Namek the seconds count through the decay's stages. The finale is
     *  entered by NamekFate.observe, which the controller's chain (FriezaScenes.tick) calls with the player's status. */
    @Test
    void namekDecaysAfterTheFinale() {
        var dev = host.player();
        ServerLevel namek = host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dragonminez", "namek")));
        dev.m_8999_(namek, 0.5, 80, 0.5, 0f, 0f);
        var pqd = StatsProvider.get(StatsCapability.INSTANCE, dev).orElse(null).getPlayerQuestData();
        pqd.acceptQuest(NamekFate.Q1, 0L);
        pqd.acceptQuest(NamekFate.Q16, 0L);
        int from = host.output().length();
        NamekFate.observe(dev, StoryStatus.Reason.NOT_TAKEN_OVER);
        host.run("tick 60");
        // a story the world does not run for Dev moves nothing, and no clock runs
        assertFalse(host.output().substring(from).contains("[Namek] Dev:"), host.output().substring(from));
        assertTrue(NamekFate.state(host.server(), dev.m_20148_()) != NamekFate.State.FINALE);
        from = host.output().length();
        NamekFate.observe(dev, StoryStatus.Reason.ACTIVE);
        host.run("tick 500");
        String told = host.output().substring(from);
        assertTrue(told.contains("[Namek] Dev: Namek in his story - -> finale (finale)."), told);
        assertTrue(told.contains("[Namek] Dev: Namek's decay in his story reaches E1 (20 s on Namek since the finale)."), told);
        // the client got the picture (NamekDecay.Signal -> NamekDecayView)
        assertTrue(told.contains("[Namek] the decay picture on this client: stage 1 (finale true)."), told);
    }
}
