/*
 * Drives the operator's travel command and a few story hooks through one example host and checks
 * both the replies and the worlds they leave behind. The host is booted once per class into a
 * temporary folder and stopped after, so every test shares it and its player Dev. Each test takes
 * the length of host.output() before acting and reads only the text after it, so earlier tests'
 * messages never satisfy a later check. A test that moves Dev leaves him there unless it sends him
 * back.
 */
package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import com.dragonminez.common.events.DMZEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Time machine and destinations: the operator's travel command. */
class StoryTravelJobsTest {
    /**
     * JUnit fills this static folder once for the class before boot runs; the host keeps its world
     * save and logs in it.
     */
    @TempDir
    static Path dir;
    /**
     * Shared by all tests of the class, with no reset between them.
     */
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        // The null check covers a boot that threw before host was assigned.
        if (host != null) host.stop();
    }

    @Test
    void travelMovesToOtherWorldAndPlanetsAndRefusesMistakes() {
        // Travel is refused without operator rights, as the end of this test shows.
        host.run("op");
        String other = host.run("/dmzsparking travel other_world Dev");
        // Both the greeting and the count are required, so a move without the destination's
        // greeting fails here.
        assertTrue(other.contains("Other World. Mind the road.") && other.contains("Moved 1 player(s) to other_world."), other);

        String planet = host.run("/dmzsparking travel namek @a");
        // The selector resolves to the one connected player, hence the count of 1.
        assertTrue(planet.contains("Moved 1 player(s) to namek."), planet);
        // The future's world is a void the mod builds its city on; a floor stands in for the city's.
        ServerLevel future = host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dmzsparking", "future_earth")));
        // The loops cover x 119 to 135 and z -11 to 5, a 17 by 17 stone floor at height 63, laid
        // before the command runs so the arrival has ground.
        for (int x = 119; x <= 135; x++)
            for (int z = -11; z <= 5; z++)
                future.m_46597_(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
        String ahead = host.run("/dmzsparking travel future_earth");
        assertTrue(ahead.contains("Moved 1 player(s) to future_earth."), ahead);
        // The characters are placed on a later tick, so one tick must pass before the level's
        // entities are scanned.
        host.run("tick 1");
        // On arrival the machine places the future's characters.
        java.util.Set<String> placed = new java.util.HashSet<>();
        // Collects the npc id of every QuestNPCEntity in the future level; containsAll still
        // passes if other characters are placed too.
        for (var e : future.m_142646_().m_142273_())
            if (e instanceof com.dragonminez.common.init.entities.questnpc.QuestNPCEntity n) placed.add(n.getNpcId());
        assertTrue(placed.containsAll(java.util.List.of("mai", "trunks")), placed + "\n" + host.output());

        String unknown = host.run("/dmzsparking travel mars");
        assertTrue(unknown.contains("Unknown destination. Known: earth, future_earth"), unknown);
        // Without op the travel argument no longer parses for Dev, so the reply is the parser's
        // error and nothing is moved.
        host.run("deop");
        String refused = host.run("/dmzsparking travel earth");
        assertTrue(refused.contains("Incorrect argument") && !refused.contains("Moved"), refused);
    }

    /**
     * The planets whose worlds are empty layers get their ground from the mod's own land feature as
     * their chunks are made (Hell from the administration's feature in DragonMineZ' Other World):
     * the travel sets Dev down on a block the generator's layers do not hold.
     */
    @Test
    void travelSetsDownOnTheGroundThePlanetsOwnLandMade() {
        host.run("op");
        // Dev ends on the last planet of the list, so the loop is followed by a trip back to
        // earth.
        for (String planet : new String[] {"yardrat", "vampa", "new_namek", "hell", "beerus_planet"}) {
            String moved = host.run("/dmzsparking travel " + planet);
            // Beerus' planet is still being laid on the first ask: the second finds it ready.
            if (moved.contains("still being built")) moved = host.run("/dmzsparking travel " + planet);
            assertTrue(moved.contains("Moved 1 player(s) to " + planet + "."), moved);
            ServerLevel level = host.player().m_284548_();
            BlockPos under = host.player().m_20183_().m_7495_();
            // The placed block under Dev must pass the first check while the generator's own base
            // state at that same position passes the second; together they show a block stands
            // where the generator's layers alone would put none.
            assertTrue(level.m_8055_(under).m_280555_() && level.m_7726_().m_8481_().baseState(under.m_123341_(),
                    under.m_123342_(), under.m_123343_(), level, level.m_7726_().m_214994_()).m_60795_(),
                    planet + ": Dev does not stand on land the feature made, under him " + level.m_8055_(under) + ":\n" + moved);
        }
        // Sends Dev back to earth so the other tests start from there.
        host.run("/dmzsparking travel earth");
    }

    @Test
    void questEnemyDeathsAndCaughtBlowsAreLogged() {
        var dev = host.player();
        LivingEntity enemy = EntityType.f_147034_.m_20615_(host.server().m_129783_());
        enemy.getPersistentData().m_128359_("dmz_quest_key", "q_raditz");
        LivingEntity figure = EntityType.f_147034_.m_20615_(host.server().m_129783_());
        figure.getPersistentData().m_128359_("dmz_quest_key", "q_nappa");
        figure.getPersistentData().m_128359_("dmzsparking.classicCast", dev.m_20149_() + ":nappa");
        LivingEntity plain = EntityType.f_147034_.m_20615_(host.server().m_129783_());
        int from = host.output().length();
        // Five times the enemy's maximum health, enough to kill it; it carries no owner tag, so
        // the death line shows an empty owner after "owner".
        enemy.m_6469_(new DamageSource(DamageTypes.f_268566_, dev), enemy.m_21233_() * 5);
        // The figure also carries a cast tag built from Dev's id and "nappa"; the log must report
        // this blow on the q_nappa enemy as one that did not land.
        figure.m_6469_(new DamageSource(DamageTypes.f_268566_, dev), 4f);
        plain.m_6469_(new DamageSource(DamageTypes.f_268566_, dev), plain.m_21233_() * 5);
        String log = host.output().substring(from);
        assertTrue(log.contains("(q_raditz, owner ) died at") && log.contains(" by "), log);
        assertTrue(log.contains("blow on quest enemy") && log.contains("(q_nappa)") && log.contains("did not land"), log);
        // The plain mob has no quest key, so no quest enemy line with its type and an empty key
        // may appear.
        assertFalse(log.contains("quest enemy " + plain.m_6095_().m_20675_() + " (,"), log);
    }

    @Test
    void firstTransformationPlaysItsSceneOnce() {
        var dev = host.player();
        int from = host.output().length();
        // A change away from ssj1 into no form, with the last flag false, must not play the scene.
        MinecraftForge.EVENT_BUS.post(new DMZEvent.FormChangeEvent(dev, "ssgrades", "ssj1", "", "", false));
        assertFalse(host.output().substring(from).contains("First transformation"), "leaving a form played the scene");
        // Dev enters ssj1 from no form and then at once ssj2; at least one of the later changes is
        // logged as not shown because a scene still runs.
        MinecraftForge.EVENT_BUS.post(new DMZEvent.FormChangeEvent(dev, "", "", "ssgrades", "ssj1", true));
        MinecraftForge.EVENT_BUS.post(new DMZEvent.FormChangeEvent(dev, "ssgrades", "ssj1", "ssgrades", "ssj2", true));
        host.run("tick 100");
        MinecraftForge.EVENT_BUS.post(new DMZEvent.FormChangeEvent(dev, "ssgrades", "ssj2", "ssgrades", "ssj3", true));
        String told = host.output().substring(from);
        assertTrue(told.contains("[to Dev title] First transformation")
                && told.contains("first_transformation not shown - another scene runs"), told);
        // The first and last index of the title are equal only if it appeared exactly once, even
        // after the ssj3 change 100 ticks later.
        assertTrue(told.indexOf("[to Dev title] First transformation") == told.lastIndexOf("[to Dev title] First transformation"), told);
    }
}
