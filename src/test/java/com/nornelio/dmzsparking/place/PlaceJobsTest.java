/*
 * Checks the places and passages that quests and story open, against one shared example host and
 * its player Dev. The tests finish quests on the player's quest data, show and hide the super
 * balls, answer a choice panel by clicks, and move Dev between dimensions by teleport, travel
 * command, time machine, Whis and the Broly field. They read results from tags on the player, the
 * blocks under his feet and the host's printed lines. Only the choice panel test carries an
 * @Order, so it runs first; the rest follow in an order JUnit fixes. Every test that moves Dev
 * returns him to 0.5, 64, 0.5 in the level it stores as overworld inside a finally block, so later
 * tests start from the same spot.
 */
package com.nornelio.dmzsparking.place;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.warp.AngelWarp;
import com.nornelio.dmzsparking.warp.ShinGate;
import com.nornelio.dmzsparking.quest.TimeMachine;
import com.nornelio.dmzsparking.quest.TravelDestinations;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import java.util.ArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.registries.ForgeRegistries;
import static org.junit.jupiter.api.Assertions.assertSame;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Places and passages the story and the quests open: planet doors, the super balls, the choice panel, Whis' ferry. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlaceJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        // One host is booted for the whole class, so quest progress, tags and reveals from one
        // test stay visible to the tests after it.
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    @Test
    void planetDoorsOpenWithTheirQuests() {
        // The stats capability is unwrapped with orElse(null), so a player without it fails here
        // with a NullPointerException instead of passing.
        var q = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null).getPlayerQuestData();
        // Each pair is a quest id and the player tag its completion should add. For example,
        // finishing "gt_saga:2" should add "dmzsparking.imecka_unlocked".
        String[][] doors = {{"gt_saga:2", "dmzsparking.imecka_unlocked"}, {"gt_saga:3", "dmzsparking.beehay_unlocked"},
                {"gt_saga:5", "dmzsparking.m2_unlocked"}, {"gt_saga:14", "dmzsparking.tuffle_unlocked"},
                {"u7vsu6_saga:1", "dmzsparking.zuno_unlocked"}};
        // 40 ticks pass first, so that any tag the mod would add without the quests has had time
        // to appear before the "too early" check.
        String before = host.run("tick 40");
        for (String[] door : doors) assertFalse(host.player().m_19880_().contains(door[1]), door[1] + " open too early\n" + before);
        for (String[] door : doors) {
            // Each quest is accepted with time 0 and completed at once; the tags are checked only
            // after the next 41 ticks, so they are added on a later tick, not inside
            // completeQuest.
            q.acceptQuest(door[0], 0L);
            q.completeQuest(door[0]);
        }
        String opened = host.run("tick 41");
        for (String[] door : doors) assertTrue(host.player().m_19880_().contains(door[1]), door[1] + " still shut\n" + opened);
    }

    @Test
    void superBallsShowOnARingAndTheRevealIsKept() {
        // The reveal starts off. Two crustBlown calls then switch it on, and later tests find it
        // still set on the same player.
        assertFalse(SuperDragonBalls.revealed(host.player()));
        SuperDragonBalls.crustBlown(host.player());
        SuperDragonBalls.crustBlown(host.player());
        assertTrue(SuperDragonBalls.revealed(host.player()));
        // Seven balls are shown around the point 0, 100, 0 with the arguments 6 and 2. Each one
        // must be an item_display entity, and each is removed right away so none stay in the
        // world.
        List<Entity> balls = SuperDragonBalls.showAll(host.server().m_129783_(), host.player().m_20148_(),
                new Vec3(0, 100, 0), 6, 2);
        assertEquals(7, balls.size());
        for (Entity ball : balls) {
            assertEquals("minecraft:item_display", net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(ball.m_6095_()).toString());
            ball.m_146870_();
        }
        // Asking for a single ball with the number 8 yields null, since only seven exist on the
        // ring.
        assertNull(SuperDragonBalls.show(host.server().m_129783_(), host.player().m_20148_(), 8, Vec3.f_82478_, 1f));
    }

    /** First, before the trips below unlock other offers (the Cube's) that would take the panel. */
    @Test
    @Order(1)
    void choicePanelRunsTheClickedOptionAsThePlayer() {
        // The card's two options carry the commands they run. Clicking "Tracker off" should run
        // "dmzsparking tracker off" as the player.
        ChoiceCard.of(host.player(), "jobs21 question")
                .title(Component.m_237113_("A question"))
                .option(Component.m_237113_("Tracker off"), Component.m_237113_("turns it off"), "dmzsparking tracker off")
                .option(Component.m_237113_("Tracker on"), Component.m_237113_("turns it on"), "dmzsparking tracker on")
                .ask();
        host.run("tick 2");
        String screen = host.run("screen");
        assertTrue(screen.contains("A question") && screen.contains("Tracker off"), screen);
        // The panel's option cards are drawn, not buttons: a click on the card picks it, a second confirms.
        int before = host.output().length();
        // The first click only picks the card, and the second confirms it; a single click would
        // run nothing.
        host.run("click Tracker off");
        host.run("click Tracker off");
        host.run("tick 2");
        String clicked = host.output().substring(before);
        assertTrue(clicked.contains("[to Dev] Story tracker off:") && clicked.contains("[host] Screen closed"), clicked);
        // The tracker is switched back on, so later tests do not run with it off.
        host.run("/dmzsparking tracker on");
    }

    @Test
    void whisFerryRefusesWithoutWhisNearby() {
        // With no Whis near Dev, the request fails, no trip is marked as under way, and the action
        // bar says why.
        assertFalse(AngelWarp.request(host.player(), "palast"));
        assertFalse(AngelWarp.onTheWay(host.player()));
        assertTrue(host.output().contains("[to Dev action bar] Nobody here can take you there"));
    }

    @Test
    void palaceNetSetsAFallingPlayerDownAtTheArrival() {
        var dev = host.player();
        ServerLevel overworld = host.server().m_129783_();
        // The palace level is looked up by the key SuperPlaces.PALACE; the void, broly and sacred
        // levels below are looked up the same way.
        ServerLevel palace = host.server().m_129880_(SuperPlaces.PALACE);
        try {
            // Dev is dropped at y 5 in the palace. Within 6 ticks he must be caught and set down
            // at the arrival's height, with the logged spot 0, 121, 20: air at his feet and stone
            // below.
            dev.m_8999_(palace, 0.5, 5, 0.5, 0f, 0f);
            String caught = host.run("tick 6");
            assertSame(palace, dev.m_284548_());
            assertEquals(SuperPlaces.PALACE_ARRIVAL.f_82480_, dev.m_20186_(), 0.01, "not set down at the palace arrival");
            // The palace's templates are built around the arrival first: he lands on their ground.
            assertTrue(caught.contains("[Places] Dev caught over the void: set down at 0, 121, 20 in dmzsparking:zeno_palace"
                    + " (feet Block{minecraft:air}, below Block{minecraft:stone})."), caught);
            // Above the net nothing happens: he falls on.
            dev.m_8999_(palace, 0.5, 90, 0.5, 0f, 0f);
            // Starting at y 90, above the net, Dev must simply fall. After 6 ticks his y must lie
            // between 85 and 90.
            host.run("tick 6");
            assertTrue(dev.m_20186_() < 90 && dev.m_20186_() > 85, "caught above the net at " + dev.m_20186_());
            // The palace door takes him before Zeno's throne, onto the throne room's ground.
            dev.m_8999_(palace, SuperPlaces.PALACE_DOOR.f_82479_, SuperPlaces.PALACE_DOOR.f_82480_, SuperPlaces.PALACE_DOOR.f_82481_, 0f, 0f);
            String door = host.run("tick 6");
            assertTrue(door.contains("[Places] Dev through the palace door to Zeno: set down at -640, 64, -62 in dmzsparking:zeno_palace"
                    + " (feet Block{minecraft:air}, below Block{minecraft:stone})."), door);
            // The World of Void's net sets him down on the ground beside the Tournament of Power's stage.
            dev.m_8999_(host.server().m_129880_(SuperPlaces.VOID), 0.5, 5, 0.5, 0f, 0f);
            String fallen = host.run("tick 6");
            assertTrue(fallen.contains("[Places] Dev caught over the void: set down at -16, 148, 0 in dmzsparking:null_realm"
                    + " (feet Block{minecraft:air}, below Block{minecraft:stone})."), fallen);
        } finally {
            dev.m_8999_(overworld, 0.5, 64, 0.5, 0f, 0f);
        }
    }

    /** Travel to the worlds CityBuilder builds from templates: their ground is laid around each arrival. */
    @Test
    void travelSetsDownOnTheGroundOfTheTemplateWorlds() {
        var dev = host.player();
        // The travel command is an operator command, so Dev is made an operator before it runs.
        host.run("op");
        try {
            // Each travel must report moving exactly one player and leave Dev standing on stone,
            // which shows the template ground was laid around the arrival.
            for (String world : List.of("arena", "world_of_void", "zeno_expo")) {
                String moved = host.run("/dmzsparking travel " + world);
                assertTrue(moved.contains("Moved 1 player(s) to " + world + "."), moved);
                assertEquals(Blocks.STONE, dev.m_284548_().m_8055_(dev.m_20183_().m_7495_()).m_60734_(), world + "\n" + moved);
            }
            // The two time-machine rides go through TimeMachine.ride rather than the command. Each
            // must return true and also end on stone.
            for (String key : List.of("sacred_world_u10", "zuno")) {
                assertTrue(TimeMachine.ride(dev, key), host.output());
                assertEquals(Blocks.STONE, dev.m_284548_().m_8055_(dev.m_20183_().m_7495_()).m_60734_(), key);
            }
            // The log must show that the sacred_world_u10 templates were found and built, not
            // merely that Dev arrived there.
            assertTrue(host.output().contains("[City] Templates found - building sacred_world_u10."), host.output());
        } finally {
            dev.m_8999_(host.server().m_129783_(), 0.5, 64, 0.5, 0f, 0f);
        }
    }

    @Test
    void shinOffersTheDemonRealmOnlyAfterTheDaimaStep() {
        ServerLevel sacred = host.server().m_129880_(ShinGate.Worlds.SACRED);
        var type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("dragonminez", "quest_npc"));
        // A quest NPC is created in the sacred world with the id "shin", and it counts as Shin
        // there.
        QuestNPCEntity shin = (QuestNPCEntity) type.m_20615_(sacred);
        shin.setNpcId("shin");
        assertTrue(ShinGate.isShin(shin));
        List<TravelDestinations.Target> before = new ArrayList<>();
        // Before the daima quest, the gate offers no targets.
        ShinGate.targets(before, shin, host.player());
        assertTrue(before.isEmpty(), before.toString());
        var q = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null).getPlayerQuestData();
        // After "daima_saga:3" is completed, the only offered target is "daemonenwelt".
        q.acceptQuest("daima_saga:3", 0L);
        q.completeQuest("daima_saga:3");
        List<TravelDestinations.Target> after = new ArrayList<>();
        ShinGate.targets(after, shin, host.player());
        assertEquals(List.of("daemonenwelt"), after.stream().map(TravelDestinations.Target::key).toList());
        // An NPC with the same id but created in the overworld level is not taken for Shin, so the
        // gate is tied to the sacred world as well as to the id.
        QuestNPCEntity elsewhere = (QuestNPCEntity) type.m_20615_(host.server().m_129783_());
        elsewhere.setNpcId("shin");
        assertFalse(ShinGate.isShin(elsewhere), "a Shin on Earth opened the gate");
    }

    @Test
    void whisTakesThePlayerToThePalaceAndHisBookIsClosedOnArrival() {
        var dev = host.player();
        ServerLevel overworld = host.server().m_129783_();
        var type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("dragonminez", "master_whis"));
        Entity whis = type.m_20615_(overworld);
        // Whis is placed two blocks off Dev on x and added to the level, so the lift has a Whis
        // beside Dev.
        whis.m_7678_(dev.m_20185_() + 2, dev.m_20186_(), dev.m_20189_(), 0f, 0f);
        overworld.m_7967_(whis);
        try {
            // The palace's ground around the arrival is built from its templates before he is set down.
            assertTrue(AngelWarp.storyLift(dev, whis, "palast", "Zeno's palace"), host.output());
            // Once the lift has begun, Dev is on the way, and a second lift is refused until the
            // trip ends.
            assertTrue(AngelWarp.onTheWay(dev));
            assertFalse(AngelWarp.storyLift(dev, whis, "palast", "Zeno's palace"), "a second lift began on the way");
            String trip = host.run("tick 200");
            // The "Takes you" line may have been printed before these ticks, so the whole output
            // is searched as well.
            assertTrue(trip.contains("[to Dev] Takes you: Whis, Zeno's palace") || host.output().contains("[to Dev] Takes you: Whis, Zeno's palace"));
            assertEquals("dmzsparking:zeno_palace", dev.m_284548_().m_46472_().m_135782_().toString(), trip);
            // Dev's block y must equal the arrival's block y, and stone must lie beneath him. On
            // arrival the trip is no longer marked as under way.
            BlockPos arrival = BlockPos.m_274446_(SuperPlaces.PALACE_ARRIVAL);
            assertEquals(arrival.m_123342_(), dev.m_20183_().m_123342_(), trip);
            assertEquals(Blocks.STONE, dev.m_284548_().m_8055_(dev.m_20183_().m_7495_()).m_60734_(), trip);
            assertFalse(AngelWarp.onTheWay(dev), trip);
        } finally {
            // Whis is removed in finally, so a failed assertion does not leave him in the
            // overworld for later tests.
            whis.m_146870_();
            dev.m_8999_(overworld, 0.5, 64, 0.5, 0f, 0f);
        }
    }

    /** BrolyField.arrival and jumps: the plot's stage and the three worlds between are built from
     *  their templates, so the arrival and every landing of the jump stand on ground. */
    @Test
    void brolysFieldStandsOnItsStageAndTheJumpLandsOnTheWorldsBetween() {
        var dev = host.player();
        ServerLevel overworld = host.server().m_129783_();
        ServerLevel field = host.server().m_129880_(BrolyField.DIMENSION);
        try {
            int from = host.output().length();
            // Computing the arrival logs its spot; the substring after the saved length must show
            // y 65, z 48, with stone below and air at the feet.
            BlockPos arrival = BrolyField.arrival(dev);
            assertTrue(host.output().substring(from).contains(", 65, 48 - below Block{minecraft:stone}, feet Block{minecraft:air}"),
                    host.output().substring(from));
            dev.m_8999_(field, arrival.m_123341_() + 0.5, arrival.m_123342_(), arrival.m_123343_() + 0.5, 0f, 0f);
            // Three stage chunks a tick, the worlds between once the stage around him stands.
            String built = host.run("tick 120");
            assertTrue(built.contains("the three worlds between set 112 over it."), built);
            BrolyField.jumps(field, dev, dev.m_20182_());
            String jump = host.run("tick 200");
            // Jumps are numbered from 1 by their index in BETWEEN, and a fourth jump goes back to
            // the fight at the arrival's position. No landing may log air below.
            for (String world : BrolyField.BETWEEN)
                assertTrue(jump.contains("[Broly] Dev: jump " + (BrolyField.BETWEEN.indexOf(world) + 1) + " to " + world + " at "), jump);
            assertFalse(jump.contains("below Block{minecraft:air}"), jump);
            assertTrue(jump.contains("[Broly] Dev: jump 4 to the fight at " + arrival.m_123344_()), jump);
        } finally {
            dev.m_8999_(overworld, 0.5, 64, 0.5, 0f, 0f);
        }
    }

    @Test
    void brolysFieldDarkensWithTheStageAndLetsGoOfTheSkyOutside() {
        var dev = host.player();
        ServerLevel overworld = host.server().m_129783_();
        ServerLevel field = host.server().m_129880_(BrolyField.DIMENSION);
        try {
            BlockPos arrival = BrolyField.arrival(dev);
            dev.m_8999_(field, arrival.m_123341_() + 0.5, arrival.m_123342_(), arrival.m_123343_() + 0.5, 0f, 0f);
            host.run("tick 20");
            // At the first stage Dev has no DARK tag. Stage e4 adds both DARK and EMBER within 20
            // ticks.
            assertFalse(dev.m_19880_().contains(BrolyField.DARK), "dark sky at the first stage");
            BrolyField.stage(dev, "e4");
            host.run("tick 20");
            assertTrue(dev.m_19880_().contains(BrolyField.DARK) && dev.m_19880_().contains(BrolyField.EMBER));
            int before = host.output().length();
            // An unknown stage e9 is refused with a log line, and the plot at Dev's x still reads
            // e4.
            BrolyField.stage(dev, "e9");
            assertTrue(host.output().substring(before).contains("[Broly] no stage e9 - the plot stays as it is."));
            assertEquals("e4", BrolyField.stageAt(field, dev.m_20185_()));
            // After 20 ticks in the overworld level, neither sky tag remains on Dev: the tags
            // belong to the field, not to the player.
            dev.m_8999_(overworld, 0.5, 64, 0.5, 0f, 0f);
            host.run("tick 20");
            assertFalse(dev.m_19880_().contains(BrolyField.DARK) || dev.m_19880_().contains(BrolyField.EMBER), "the sky tags followed him out");
        } finally {
            dev.m_8999_(overworld, 0.5, 64, 0.5, 0f, 0f);
        }
    }
}
