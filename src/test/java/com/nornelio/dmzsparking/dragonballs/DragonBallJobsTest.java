package com.nornelio.dmzsparking.dragonballs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Dragon balls: Shenron summoned from the seven balls grants through the mod's wish screen,
 *  then rests until the operator wakes him; the Black Star list. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DragonBallJobsTest {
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

    /** Where Dev lays Earth's seven balls on the ground beside him, star after star. */
    private static final int[][] BALLS = {{2, -1}, {2, 0}, {2, 1}, {2, 2}, {3, -1}, {3, 0}, {3, 1}};

    /** Dev lays the seven balls (the first time) and uses one of them: Shenron comes, called by him. */
    private static com.dragonminez.common.init.entities.dragon.DragonWishEntity summon() {
        for (int star = 1; star <= 7; star++) {
            if (!host.player().m_284548_().m_8055_(new net.minecraft.core.BlockPos(BALLS[star - 1][0], 65, BALLS[star - 1][1])).m_60795_()) continue;
            host.run("use dragonminez:dball" + star);
            host.run("useblock " + BALLS[star - 1][0] + " 64 " + BALLS[star - 1][1]);
        }
        String told = host.run("useblock 2 65 0") + host.run("tick 2");
        for (var e : host.player().m_284548_().m_8583_())
            if (e instanceof com.dragonminez.common.init.entities.dragon.DragonWishEntity dragon && dragon.m_6084_()) return dragon;
        throw new AssertionError("no dragon came:\n" + told);
    }

    /** The guardian quest stays done: last. */
    @Test
    @Order(Integer.MAX_VALUE)
    void shenronGrantsThreeWishesOnceTheGuardianIsThere() {
        assertTrue(DragonWishes.countOf(summon()) == 1, "Shenron grants more than one wish before the new guardian");
        host.run("op");
        host.run("/kill @e[type=dragonminez:shenron]");
        host.run("deop");
        com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, host.player())
                .orElse(null).getPlayerQuestData().completeQuest(DragonWishes.GUARDIAN);
        assertTrue(DragonWishes.countOf(summon()) == 3, "Shenron does not grant three wishes after the guardian quest");
        host.run("op");
        host.run("/kill @e[type=dragonminez:shenron]");
        host.run("deop");
    }

    /**
     * Shenron summoned from the seven balls: Dev right-clicks him, the mod's wish screen opens, he picks
     * the potential wish and makes it; the item is his, and the dragon, its wish spent, leaves and rests
     * (its balls will not call it) until the operator wakes it.
     */
    @Test
    void shenronGrantsAWishThroughTheModsScreenLeavesAndRestsUntilWoken() {
        assertTrue(host.run("/dmzsparking dragonballs wake").contains("Incorrect argument"), "a non-operator woke a dragon");
        host.run("op");
        assertTrue(host.run("/dmzsparking dragonballs wake").contains("[to Dev] No dragon was resting."));
        host.run("deop");
        summon();
        host.run("interact shenron");
        assertTrue(host.minecraft().screen instanceof com.nornelio.dmzsparking.client.wish.SparkingWishScreen, "no wish screen: " + host.minecraft().screen);
        host.run("click wish.shenron.potential.name");
        String sent = host.run("click MAKE THE WISH");
        assertTrue(sent.contains("sent DragonMineZ' GrantWishC2S"), sent);
        assertTrue(host.player().m_150109_().m_36063_(new net.minecraft.world.item.ItemStack(com.nornelio.dmzsparking.SparkingItems.POTENTIAL_WISH.get())),
                "the wish gave nothing");
        host.run("tick 120");
        assertTrue(host.run("interact shenron").contains("No entity whose name or type holds \"shenron\""), "Shenron stayed after the wish");
        assertTrue(DragonRest.ticksLeft(host.server(), "shenron") > 0, "shenron does not rest after a grant");
        assertTrue(DragonRest.setResting(host.server(), "earth"));
        host.run("op");
        assertTrue(host.run("/dmzsparking dragonballs wake nosuch").contains("[to Dev] No dragon 'nosuch'."));
        assertTrue(host.run("/dmzsparking dragonballs wake shenron").contains("Awake now: shenron."));
        assertFalse(DragonRest.setResting(host.server(), "earth"), "shenron still rests");
        assertTrue(host.run("/dmzsparking dragonballs wake shenron").contains("shenron was not resting."));
        host.run("deop");
    }

    /** Whether Dev carries a stack of the item. */
    private static boolean carries(String id) {
        var item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(id));
        return host.player().m_150109_().m_216874_(s -> !s.m_41619_() && s.m_41720_() == item);
    }

    /** A personal ball is no item to keep: one left in the inventory is gone a tick later. */
    @Test
    void aPersonalBallLeftInTheInventoryGoes() {
        assertTrue(host.run("use dmzsparking:black_star_dragon_ball").contains("Gave Dev dmzsparking:black_star_dragon_ball"));
        host.run("tick 1");
        assertFalse(carries("dmzsparking:black_star_dragon_ball"), "the Black Star ball stayed in the inventory");
    }

    /** Dragon Balls dropped as their carrier leaves the world lie where he stood; back there, he collects them again. */
    @Test
    void droppedBallsAreCollectedAgain() {
        host.run("op");
        host.run("/tp 20 65 20");
        host.run("use dragonminez:dball1");
        String left = host.run("/dmzsparking origin visit namek") + host.run("tick 40");
        assertTrue(left.contains("Dev left minecraft:overworld: 1 Dragon Ball(s) dropped at 20, 65, 20 in minecraft:overworld."), left);
        assertFalse(carries("dragonminez:dball1"), "the ball went along");
        String back = host.run("/dmzsparking origin leave") + host.run("tick 20");
        assertTrue(back.contains("for minecraft:overworld at 20 65 20") && carries("dragonminez:dball1"), "the ball was not collected again:\n" + back);
        host.run("/tp 0.5 65 0.5"); // back at the spawn, where the other tests lay the balls
        host.run("deop");
    }

    /** BallHopperMixin: a hopper set on the ground takes in a stone dropped onto it, but leaves a Dragon Ball lying there. */
    @Test
    void aHopperLeavesADragonBallLying() {
        host.run("op");
        host.run("/tp 40.5 65 40.5");
        host.run("use minecraft:hopper");
        host.run("useblock 41 64 40");
        var level = host.player().m_284548_();
        var at = new net.minecraft.core.BlockPos(41, 65, 40);
        assertTrue(level.m_7702_(at) instanceof net.minecraft.world.level.block.entity.HopperBlockEntity, "no hopper was set");
        var hopper = (net.minecraft.world.level.block.entity.HopperBlockEntity) level.m_7702_(at);
        host.run("/tp 41.5 66 40.5");
        host.run("look 0 90");
        host.run("use minecraft:cobblestone");
        host.run("drop");
        host.run("use dragonminez:dball1");
        host.run("drop");
        host.run("tick 10");
        var ball = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("dragonminez:dball1"));
        boolean inHopper = false, stone = false;
        for (int i = 0; i < hopper.m_6643_(); i++) {
            inHopper |= hopper.m_8020_(i).m_41720_() == ball;
            stone |= hopper.m_8020_(i).m_41720_() == net.minecraft.world.item.Items.f_41905_;
        }
        assertTrue(stone, "the hopper took in nothing");
        assertFalse(inHopper, "the hopper took the Dragon Ball in");
        assertTrue(level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(at.m_7494_()))
                .stream().anyMatch(e -> e.m_32055_().m_41720_() == ball), "the ball does not lie on the hopper");
        host.run("/tp 0.5 65 0.5");
        host.run("deop");
    }

    @Test
    void blackStarListIsEmptyWithoutStars() {
        assertTrue(host.run("/dmzsparking blackstar where").contains("[to Dev] None"));
    }
}
