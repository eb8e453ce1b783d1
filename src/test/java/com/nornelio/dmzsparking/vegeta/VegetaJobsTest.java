package com.nornelio.dmzsparking.vegeta;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Vegeta's operator jobs (palace preparation, gravity), its dev runs up to their gate, and the visitor's gravity. */
class VegetaJobsTest {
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
    void palacePreparationAsAnOperator() {
        host.run("deop");
        assertTrue(host.run("/dmzsparking vegeta status").contains("[to Dev] Incorrect argument"), "vegeta status without op");
        host.run("op");
        String status = host.run("/dmzsparking vegeta status");
        assertTrue(status.contains("[to Dev] Vegeta: ") && status.contains(" of 7 slices confirmed"), status);
        String prepare = host.run("/dmzsparking vegeta prepare");
        assertTrue(prepare.contains("[to Dev] Preparation of Vegeta started"), prepare);
        String busy = host.run("/dmzsparking vegeta conflicts recheck");
        assertTrue(busy.contains("[to Dev] A preparation is running - cancel it first."), busy);
        String cancel = host.run("/dmzsparking vegeta cancel");
        assertTrue(cancel.contains("[to Dev] Preparation cancelled; what was confirmed stays."), cancel);
        String built = host.run("/dmzsparking vegeta prepare") + host.run("tick 40");
        assertTrue(built.contains("[Vegeta] preparation complete after"), built);
        String ready = host.run("/dmzsparking vegeta status");
        assertTrue(ready.contains("[to Dev] Vegeta: READY, 7 of 7 slices confirmed (100%)."), ready);
        assertTrue(host.run("/dmzsparking vegeta conflicts").contains("[to Dev] No refused slice."));
        String unknown = host.run("/dmzsparking vegeta conflicts release \"palast/nosuch\"")
                + host.run("/dmzsparking vegeta conflicts release \"palast/nosuch\" confirm abc");
        assertTrue(unknown.split("No such slice: palast/nosuch", -1).length == 3, unknown);
        host.run("deop");
    }

    /**
     * Vegeta's land parts are joined where the game looks for them (registered with the data pack's
     * names), and the data they read - the valley, the places' parts, the north road - reads at the start.
     */
    @Test
    void worldgenPartsAreRegistered() {
        for (var part : List.of(VegetaWorldgen.GROUND, VegetaWorldgen.BIOMES, VegetaWorldgen.SITE, VegetaWorldgen.PATH_PIECE,
                VegetaWorldgen.SITE_GROUND_PIECE, VegetaWorldgen.ROAD_CLEARANCE, VegetaWorldgen.SLICE_SAFE, VegetaWorldgen.FELSLAND,
                VegetaWorldgen.FAR_ROAD, VegetaWorldgen.DESCENT, VegetaWorldgen.FIXED_PLACEMENT))
            assertTrue(part.isPresent() && part.get() != null, part.getId() + " is not registered");
        assertTrue(boot.contains("[Vegeta] valley data read: grid ") && boot.contains("anchors [ankunft]"), "no valley data read");
        assertTrue(VegetaGround.check().isEmpty(), VegetaGround.check().toString());
        assertTrue(!boot.contains("orte_elemente.json is missing") && !boot.contains("nordstrasse_spalten.json"), boot);
        assertTrue(SitePlan.plan("landeplatz", 42L).parts().stream().anyMatch(p -> p.name().equals("pod_platz")), "no landing pad planned");
        assertTrue(RoadClearance.check().isEmpty(), RoadClearance.check().toString());
    }

    /** Vegeta's ground comes from the mod's own density function and biome source in its noise settings;
     *  the operator's travel sets Dev down on it (the harbour's guarded pod field), where its exits' descents are laid, its
     *  places found and its far ways worked out. */
    @Test
    void terrainFromTheModsDensityTakesTheTraveller() throws InterruptedException {
        host.run("op");
        String moved = host.run("/dmzsparking travel vegeta");
        assertTrue(moved.contains("Moved 1 player(s) to vegeta."), moved);
        ServerLevel vegeta = host.player().m_284548_();
        NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) vegeta.m_7726_().m_8481_();
        assertTrue(generator.m_62218_() instanceof VegetaBiomeSource
                && generator.m_224341_().m_203334_().f_209353_().f_209391_() instanceof VegetaDensity, "Vegeta's generator is not the mod's");
        BlockPos feet = host.player().m_20183_();
        assertTrue(vegeta.m_8055_(feet.m_7495_()).m_280555_() && vegeta.m_8055_(feet).m_60795_(), "Dev stands at " + feet + ":\n" + moved);
        // He lands on the harbour's pod field, guarded ground (VegetaGuard): a player's break is refused, an operator's goes through.
        String pad = feet.m_123341_() + " " + (feet.m_123342_() - 1) + " " + feet.m_123343_();
        host.run("deop");
        String refused = host.run("break " + pad);
        assertTrue(refused.contains("Dev breaks Block{minecraft:stone} at " + pad + ": it stays."), refused);
        host.run("op");
        assertTrue(host.run("break " + pad).contains(": it is gone."), "the operator's break was refused");
        // The valley exits get their descents: the feature lays the north exit's cell at its node.
        ValleyDescent.Exit north = ValleyDescent.of(ValleyExits.EXITS.get(0).name());
        BlockPos node = new BlockPos(north.x[0], north.y[0], north.z[0]);
        assertTrue(vegeta.m_8055_(node).toString().contains(north.palette[0]), "no descent at " + node + ": " + vegeta.m_8055_(node));
        // Its places start where their structure sets place them, the fixed posts in the chunks their sets list.
        for (String place : new String[] {"vegeta_village", "vegeta_north_pass", "vegeta_west_watch", "vegeta_coast_post"}) {
            String found = host.run("/dmzsparking locate " + place);
            assertTrue(found.contains("[to Dev] command.dragonminez.locate.success"), place + ":\n" + found);
        }
        // The far-way planner works out the ways around the exits, the posts and Dev ahead, on its own thread.
        String planned = "[DMZSparking far-way planner] INFO com.nornelio.dmzsparking.DMZSparking - [Vegeta] far way laid: ";
        for (int i = 0; i < 100 && !host.output().contains(planned); i++) {
            host.run("tick 20");
            Thread.sleep(100);
        }
        assertTrue(host.output().contains(planned), "the planner laid no far way");
        host.run("/dmzsparking travel earth");
        host.run("deop");
    }

    @Test
    void devRunsStopAtTheTestWorldGate() {
        host.run("op");
        assertTrue(host.run("/dmzsparking test vegeta measure status").contains("[to Dev] No measuring run."));
        for (String run : new String[] {"measure load", "measure compare all"}) {
            String out = host.run("/dmzsparking test vegeta " + run);
            assertTrue(out.contains("[to Dev] Only in a world whose name begins with 'Test'."), run + ":\n" + out);
        }
        String survey = host.run("/dmzsparking test sites survey village") + host.run("/dmzsparking test sites show village door");
        assertTrue(survey.contains("[to Dev] Only in a world whose name begins with 'Test'.")
                && survey.contains("[to Dev] Only in a world whose name begins with 'Test', with Vegeta."), survey);
        assertTrue(host.run("/dmzsparking test sites stop").contains("[to Dev] No survey."));
        assertTrue(host.run("/dmzsparking test sites survey castle").contains("<--[HERE]"), "an unknown kind of place");
        host.run("deop");
        assertTrue(host.run("/dmzsparking test sites survey village").contains("[to Dev] Incorrect argument"));
    }

    /** Ann steps up beside Dev. */
    private static void annBesideDev() {
        host.run("as Ann /tp " + (host.player().m_20185_() + 2) + " " + host.player().m_20186_() + " " + host.player().m_20189_());
    }

    private static double tp() {
        return StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null).getResources().getTrainingPointsExact();
    }

    @Test
    void gravityOfAVisitorAndTheOperatorsCommands() {
        host.run("op");
        String status = host.run("/dmzsparking gravity status Dev");
        assertTrue(status.contains("[to Dev] Dev: a visitor to Vegeta; gravity mastery 1 g (stage 0/26)"), status);
        assertTrue(host.run("/dmzsparking gravity status Nobody").contains("[to Dev] No player was found"));
        ServerLevel vegeta = null;
        for (ServerLevel l : host.server().m_129785_()) if (VegetaArrival.isVegeta(l.m_46472_())) vegeta = l;
        int from = host.output().length();
        host.player().m_5489_(vegeta);
        host.run("tick 2");
        String arrived = host.output().substring(from);
        assertTrue(arrived.contains("[to Dev action bar] Visitor: 10"), arrived);
        assertTrue(host.run("/dmzsparking gravity status Dev").contains("rule here: VISITOR"));
        // Under Vegeta's gravity (DragonMineZ' GravityLogic gives its 10 g through the mod's mixin) a ki blast trains.
        host.run("key key.dragonminez.ki_charge 60");
        host.run("key key.dragonminez.second_function_key key key.use");
        host.run("tick 20");
        String trained = host.run("/dmzsparking gravity status Dev");
        assertTrue(trained.contains("gravity mastery 1 g (stage 0/26), next 2 g 1/45"), trained);
        // The hint comes once per player, not once per visit.
        host.player().m_5489_(host.server().m_129783_());
        from = host.output().length();
        host.player().m_5489_(vegeta);
        host.run("tick 2");
        assertTrue(!host.output().substring(from).contains("Visitor: 10"), "a second hint: " + host.output().substring(from));
        String used = host.run("/dmzsparking gravity acclimate Dev on") + host.run("/dmzsparking gravity status Dev");
        assertTrue(used.contains("[to Dev] Dev is now used to Vegeta's gravity.") && used.contains("rule here: ACCLIMATED"), used);
        String back = host.run("/dmzsparking gravity acclimate Dev off") + host.run("/dmzsparking gravity acclimate Dev off");
        assertTrue(back.contains("[to Dev] Dev is no longer used to Vegeta's gravity.")
                && back.contains("[to Dev] Dev was not used to Vegeta's gravity - nothing changed."), back);
        String mastery = host.run("/dmzsparking gravity mastery Dev 5");
        assertTrue(mastery.contains("[to Dev] Dev: gravity mastery 5 g (stage 2/26), next 10 g 0/100, TP x1.12"), mastery);
        assertTrue(host.run("/dmzsparking gravity mastery Dev -3").contains("Double must not be less than 1.0"));
        // The TP a hit on Vegeta pays (DragonMineZ' TP per hit, 2) is raised by the mastery's factor: Dev strikes Ann.
        host.run("join Ann");
        host.player("Ann").m_5489_(vegeta);
        host.run("as Ann op");
        annBesideDev();
        host.run("/dmzsparking gravity mastery Dev 1000");
        double before = tp();
        host.run("tick 20");
        host.run("attack Ann");
        double mastered = tp() - before;
        host.run("/dmzsparking gravity mastery Dev 1");
        before = tp();
        host.run("tick 20");
        host.run("attack Ann");
        assertTrue(mastered == 3 && tp() - before == 2, "TP with 1000 g " + mastered + ", with 1 g " + (tp() - before));
        host.player().m_5489_(host.server().m_129783_());
        host.run("deop");
        assertTrue(host.run("/dmzsparking gravity status Dev").contains("[to Dev] Incorrect argument"));
    }
}
