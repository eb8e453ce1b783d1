package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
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
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Story stages and the party knockout on them: a site planned over the world's sea is refused, one over its
 *  land verified (the site is planned as the search's result would be), and a fall there. */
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

    static boolean plan(ServerLevel level, int x, int z) {
        return GalaxyEvents.planStage(host.server(), "raditz_arrives",
                Stage.crash("raditz_arrives", level.m_46472_().m_135782_(), new BlockPos(x, 64, z), 48, 128, null).save());
    }

    /** Stages.tickPlans: a planned site over the sea (the world's warm ocean 1024 blocks east of the spawn) is
     *  refused; over its land it is verified, the meteor comes in and strikes the crater. */
    @Test
    @Order(1)
    void raditzLandsWhereGroundLies() {
        ServerLevel level = host.server().m_129783_();
        int from = host.output().length();
        assertTrue(plan(level, 1500, 500));
        host.run("tick 40");
        String told = host.output().substring(from);
        assertTrue(told.contains("[Galaxy] stage raditz_arrives - the candidate was refused by the world ("), told);
        from = host.output().length();
        assertTrue(plan(level, 600, 0), "the refused candidate was not dropped");
        host.run("tick 400");
        told = host.output().substring(from);
        assertTrue(told.contains("[Story] site for the stage of raditz_arrives verified: stage center BlockPos{x=600, y=64, z=0}"), told);
        assertTrue(told.contains("[to Dev] Meteor"), told);
        assertTrue(told.contains("[Galaxy] stage raditz_arrives built at"), told);
        assertTrue(level.m_8055_(new BlockPos(600, 64, 0)).m_60795_(), "no crater dug at the impact");
        // The figure waiting on the stage is the enemy DragonMineZ' saiyan_saga:1 spawns itself: Raditz.
        assertSame(MainEntities.SAGA_RADITZ.get(), WaitingActor.questEnemyType("saiyan_saga:1"));
    }

    /** PartyDown on the stage: Raditz (the accepted quest's enemy, set down by the operator) strikes Dev down at the operator's
     *  {@code /damage}, Neo revives him with a senzu; he falls again and gives up, and dies the death he was spared. */
    @Test
    @Order(2)
    void storyFightFallReviveAndGiveUp() {
        ServerPlayer dev = host.player();
        host.run("join Neo");
        ServerPlayer neo = host.player("Neo");
        dev.m_6034_(600.5, 64, 2.5);
        neo.m_6034_(601.5, 64, 2.5);
        host.run("tick 40"); // both come down in the crater
        long now = host.server().m_129783_().m_46467_();
        for (ServerPlayer p : List.of(dev, neo))
            StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> d.getPlayerQuestData().acceptQuest("saiyan_saga:1", now));
        PartyManager.createParty(dev);
        PartyManager.addMember(dev, neo);
        assertTrue(StageSessions.of("raditz_arrives").fight(dev.m_20148_(), List.of(dev.m_20148_(), neo.m_20148_()), now));
        // Raditz is set down by the operator (a summon by hand through DragonMineZ' quest is the scene's, which the woven
        // resummon gate leaves to it).
        host.run("op");
        assertTrue(host.run("/dmzsparking spawn saga_raditz").contains("1x saga_raditz"));
        String strike = "/damage Dev 1000 minecraft:mob_attack by @e[type=dragonminez:saga_raditz,limit=1]";
        String told = host.run(strike);
        assertTrue(PartyDown.isDown(dev), "the fall on the stage was a death:\n" + told);
        assertTrue(told.contains("[to Neo] Fell: Dev, 30"), told);
        assertTrue(host.run("/dmzsparking giveup").contains("[to Dev] Ask story Confirm"));
        assertTrue(PartyDown.isDown(dev), "asking ended the window");

        neo.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MainItems.SENZU_BEAN.get()));
        // Busy rescuing, Neo cannot eat his bean himself (its use does not start), so it is still there for Dev.
        told = host.run("as Neo interact Dev") + host.run("tick 100") + host.run("as Neo use dragonminez:senzu_bean") + host.run("tick 160");
        assertTrue(told.contains("[to Dev] Rescued: Dev, Neo") && told.contains("rescues used 1/2"), told);
        assertFalse(PartyDown.isDown(dev), "the senzu did not revive Dev");

        host.run(strike);
        assertTrue(PartyDown.isDown(dev));
        told = host.run("/dmzsparking giveup confirm") + host.run("tick 40");
        assertTrue(told.contains("[Story] Dev was not revived (stage of raditz_arrives) - dies of mob_attack."), told);
        assertFalse(PartyDown.isDown(dev));
        assertTrue(dev.m_21224_(), "Dev lives on after giving up");
    }
}
