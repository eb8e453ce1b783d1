package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.galaxy.GalaxyEvents;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Issue 14, story stages and the party knockout on them: a site verified on laid ground (the stand-in's generator
 *  lays its ground only up to the sea level, which the search counts as wet, so it finds none; the site is planned as its result would be), and a fall there. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryStageSiteJobsTest {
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
            for (int z = cz - r; z <= cz + r; z++) {
                for (int d = 1; d <= 12; d++) level.m_46597_(new BlockPos(x, y - d, z), Blocks.f_50069_.m_49966_());
                level.m_46597_(new BlockPos(x, y, z), Blocks.f_50440_.m_49966_());
            }
    }

    static boolean plan(ServerLevel level, int x, int z) {
        return GalaxyEvents.planStage(host.server(), "raditz_arrives",
                Stage.crash("raditz_arrives", level.m_46472_().m_135782_(), new BlockPos(x, 64, z), 48, 128, null).save());
    }

    /** Stages.tickPlans: a planned site over the sea is refused; over laid ground it is verified, the meteor comes
     *  in and strikes the crater. */
    @Test
    @Order(1)
    void raditzLandsWhereGroundLies() {
        ServerLevel level = host.server().m_129783_();
        net.minecraft.core.Holder.Reference<net.minecraft.world.level.biome.Biome> ocean = new net.minecraft.core.Holder.Reference<>(
                net.minecraft.world.level.biome.Biomes.f_48166_, new net.minecraft.world.level.biome.Biome("minecraft:warm_ocean", 0.5F));
        ocean.bindTags(List.of(net.minecraft.tags.BiomeTags.f_207603_));
        for (int x = 700; x <= 1100; x += 16)
            for (int z = -200; z <= 200; z += 16) level.setBiome(new BlockPos(x, 64, z), ocean);
        int from = host.output().length();
        assertTrue(plan(level, 900, 0));
        host.run("tick 40");
        String told = host.output().substring(from);
        assertTrue(told.contains("[Galaxy] stage raditz_arrives - the candidate was refused by the world ("), told);
        floor(level, 600, 0, 26, 63);
        from = host.output().length();
        assertTrue(plan(level, 600, 0), "the refused candidate was not dropped");
        host.run("tick 400");
        told = host.output().substring(from);
        assertTrue(told.contains("[Story] site for the stage of raditz_arrives verified: stage center BlockPos{x=600, y=63, z=0}"), told);
        assertTrue(told.contains("[to Dev] Meteor"), told);
        assertTrue(told.contains("[Galaxy] stage raditz_arrives built at"), told);
        assertTrue(level.m_8055_(new BlockPos(600, 63, 0)).m_60795_(), "no crater dug at the impact");
    }

    /** PartyDown on the stage: Dev falls in the fight, Neo revives him with a senzu; he falls again and gives up. */
    @Test
    @Order(2)
    void storyFightFallReviveAndGiveUp() {
        ServerPlayer dev = host.player();
        host.run("join Neo");
        ServerPlayer neo = host.player("Neo");
        dev.m_6034_(600.5, 64, 2.5);
        neo.m_6034_(601.5, 64, 2.5);
        long now = host.server().m_129783_().m_46467_();
        for (ServerPlayer p : List.of(dev, neo))
            StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> d.getPlayerQuestData().acceptQuest("saiyan_saga:1", now));
        PartyManager.createParty(dev);
        PartyManager.addMember(dev, neo);
        assertTrue(StageSessions.of("raditz_arrives").fight(dev.m_20148_(), List.of(dev.m_20148_(), neo.m_20148_()), now));
        Mob raditz = EntityType.f_147034_.m_20615_(dev.m_284548_());
        int from = host.output().length();
        assertTrue(MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(dev, new DamageSource(DamageTypes.f_268566_, raditz))),
                "the fall on the stage was a death");
        assertTrue(PartyDown.isDown(dev));
        assertTrue(host.output().substring(from).contains("[to Neo] Fell: Dev, 30"), host.output().substring(from));
        assertTrue(host.run("/dmzsparking giveup").contains("[to Dev] Ask story Confirm"));
        assertTrue(PartyDown.isDown(dev), "asking ended the window");

        neo.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MainItems.SENZU_BEAN.get()));
        from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(neo, InteractionHand.MAIN_HAND, dev));
        host.run("tick 260");
        String told = host.output().substring(from);
        assertTrue(told.contains("[to Dev] Rescued: Dev, Neo") && told.contains("rescues used 1/2"), told);
        assertFalse(PartyDown.isDown(dev), "the senzu did not revive Dev");

        assertTrue(MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(dev, new DamageSource(DamageTypes.f_268566_, raditz))));
        from = host.output().length();
        host.run("/dmzsparking giveup confirm");
        host.run("tick 40");
        told = host.output().substring(from);
        assertTrue(told.contains("[Story] Dev was not revived (stage of raditz_arrives) - dies of player_attack."), told);
        assertFalse(PartyDown.isDown(dev));
    }
}
