package com.nornelio.dmzsparking.cup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cups: the offer window, its actions and the venue report; the cup arenas' rings and a cup's run. */
class CupJobsTest {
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

    /** Cup definition files: written before the start into DragonMineZ' tournament folder, the mixed cups
     *  with the computer fighters of DragonMineZ' budokai definition. */
    @Test
    void cupDefinitionsAreWritten() throws Exception {
        java.nio.file.Path folder = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("dragonminez/tournaments");
        for (int n = 1; n <= 10; n++)
            assertTrue(java.nio.file.Files.exists(folder.resolve("dmzsparking_cup_" + n + ".json")), "no cup file " + n + " in " + folder);
        String mixed = java.nio.file.Files.readString(folder.resolve("dmzsparking_cupnpc_1.json"));
        assertTrue(mixed.contains("\"dragonminez:saga_jackie_chun\""), mixed);
    }

    /** A cup at the Budokai's first lawn: stopped, its run ends with DragonMineZ' loop and the lawn is free again. */
    @Test
    void stoppedCupFreesItsVenue() {
        // Dev goes to the Budokai's lawn, where DragonMineZ' plan put it.
        var level = host.server().m_129783_();
        var at = com.dragonminez.server.world.structure.helper.StructureLocator.locateStructure(level,
                com.dragonminez.server.world.structure.helper.DMZStructures.BUDOKAI_TENKAICHI, null);
        var budokai = level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_)
                .m_6246_(com.dragonminez.server.world.structure.helper.DMZStructures.BUDOKAI_TENKAICHI);
        var lawn = level.m_215010_().m_220477_(new net.minecraft.world.level.ChunkPos(at), s -> s == budokai).get(0).m_73601_();
        host.run("op");
        host.run("/tp " + (lawn.m_162395_() + 0.5) + " " + lawn.m_162396_() + " " + (lawn.m_162398_() + 0.5));
        host.run("/dmzsparking tournament");
        for (String line : new String[] {"tick 1", "click Next", "tick 1", "click Cup", "tick 1", "click +", "tick 1", "click Next", "tick 1"})
            host.run(line);
        String begun = host.run("click Confirm") + host.run("tick 2");
        assertTrue(begun.contains("[Cup] Dev hosts dmzsparking_cupnpc_1 at venue 1"), begun);
        host.run("/dmzsparking tournament");
        String stopped = host.run("tick 1") + host.run("click Stop") + host.run("tick 1") + host.run("screen");
        assertTrue(stopped.contains("[Cup] Dev stopped dmzsparking_cupnpc_1.") && stopped.contains("Lawn at: Budokai, 2"), stopped);
        host.run("tick 20");
        String free = host.run("/dmzsparking tournament") + host.run("tick 1") + host.run("screen");
        assertTrue(free.contains("Lawn at: Budokai, 1"), free);
        host.run("click Back");
        host.run("/tp 0.5 64 0.5");
        host.run("deop");
    }

    /** The box of the piece DragonMineZ laid for one of its arenas, where its plan put it (a player's eyes find it). */
    private static net.minecraft.world.level.levelgen.structure.BoundingBox arena(
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> key) {
        var level = host.server().m_129783_();
        var at = com.dragonminez.server.world.structure.helper.StructureLocator.locateStructure(level, key, null);
        var structure = level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_).m_6246_(key);
        return level.m_215010_().m_220477_(new net.minecraft.world.level.ChunkPos(at), s -> s == structure).get(0).m_73601_();
    }

    /** Dev steps into the middle of an arena's box, onto its ring. */
    private static void ontoTheRing(net.minecraft.world.level.levelgen.structure.BoundingBox box) {
        host.run("/tp " + ((box.m_162395_() + box.m_162399_()) / 2 + 0.5) + " " + (box.m_162396_() + 1) + " "
                + ((box.m_162398_() + box.m_162401_()) / 2 + 0.5));
    }

    /** With the comfort option's cup arenas on (its default): Baba's ring and Cell's ring, where DragonMineZ' arenas
     *  stand, and the Otherworld's tournament area each offer a cup at their own venue. */
    @Test
    void cupArenasOfferACupAtTheirRings() {
        host.run("op");
        ontoTheRing(arena(com.dragonminez.server.world.structure.helper.DMZStructures.BABA_PALACE));
        String baba = host.run("/dmzsparking tournament venues") + host.run("/dmzsparking tournament") + host.run("tick 1") + host.run("screen");
        assertTrue(baba.contains("[Cup] venue 5 (baba) marker") && baba.contains("below stone") && baba.contains("Summary steps: 1, 1, -, -, 0, Baba's arena"), baba);
        host.run("esc");
        ontoTheRing(arena(com.dragonminez.server.world.structure.helper.DMZStructures.CELL_ARENA));
        String cell = host.run("/dmzsparking tournament venues") + host.run("/dmzsparking tournament") + host.run("tick 1") + host.run("screen");
        assertTrue(cell.contains("[Cup] venue 6 (cell) marker") && cell.contains("Summary steps: 1, 1, -, -, 0, Cell arena"), cell);
        host.run("esc");
        host.run("/dmzsparking travel hell");
        host.run("tick 20");
        host.run("/tp 0.5 41 0.5");
        String otherworld = host.run("/dmzsparking tournament venues") + host.run("/dmzsparking tournament") + host.run("tick 1") + host.run("screen");
        assertTrue(otherworld.contains("[Cup] venue 10 (otherworld) marker 0, 41, 0") && otherworld.contains("Summary steps: 1, 1, -, -, 0, Otherworld arena"), otherworld);
        host.run("esc");
        host.run("/dmzsparking travel earth");
        host.run("tick 20");
        host.run("/tp 0.5 64 0.5");
        host.run("deop");
    }

    /** Dev hosts a cup on the Budokai's lawn against one computer fighter; once its rules' time is up the bout is staged. */
    private static String lawnCupAgainstOne() {
        host.run("esc");
        host.run("op");
        ontoTheRing(arena(com.dragonminez.server.world.structure.helper.DMZStructures.BUDOKAI_TENKAICHI));
        host.run("/dmzsparking tournament");
        for (String line : new String[] {"tick 1", "click Next", "tick 1", "click Cup", "tick 1", "click +", "tick 1", "click Next", "tick 1"})
            host.run(line);
        String hosted = host.run("click Confirm") + host.run("tick 2");
        assertTrue(hosted.contains("[Cup] Dev hosts dmzsparking_cupnpc_1 at venue 1") && hosted.contains("[to Dev]   Dev vs "), hosted);
        // The rules' time (60 s) runs out, the bracket goes out again and the first bout is staged in the lawn's ring.
        String staged = host.run("tick 1240");
        java.util.regex.Matcher bout = java.util.regex.Pattern.compile("Next bout: Dev vs entity\\.dragonminez\\.(\\w+)!").matcher(staged);
        assertTrue(bout.find(), staged);
        return "dragonminez:" + bout.group(1);
    }

    /** A cup hosted at the Budokai's lawn runs as its data says: its bout is staged in the ring, its winner goes on
     *  (through the empty title seats) and is named champion; the run ends and frees the lawn. */
    @Test
    void lawnCupRunsToItsChampion() {
        String rival = lawnCupAgainstOne();
        assertTrue(host.run("/kill @e[type=" + rival + "]").contains("Killed"), "no opponent stood in the ring");
        String won = host.run("tick 40");
        assertTrue(won.contains("[to Dev] Dev wins the bout against ") && won.contains(" - Dev goes on"), won);
        String champion = host.run("tick 700");
        assertTrue(champion.contains("[to Dev] Dev is the champion of Cup npc!"), champion);
        // The bout set Dev down at the lawn's ring; he walks back onto the Budokai.
        ontoTheRing(arena(com.dragonminez.server.world.structure.helper.DMZStructures.BUDOKAI_TENKAICHI));
        String free = host.run("tick 20") + host.run("/dmzsparking tournament") + host.run("tick 1") + host.run("screen");
        assertTrue(free.contains("Lawn at: Budokai, 1"), free);
        host.run("esc");
        host.run("/tp 0.5 64 0.5");
        host.run("deop");
    }

    /** A deadly blow of his computer opponent knocks Dev out (the cup is not lethal): he lives, the opponent goes on and,
     *  with no player left in it, the run ends. */
    @Test
    void knockedOutPlayerLosesHisBout() {
        String rival = lawnCupAgainstOne();
        String blow = host.run("/damage Dev 1000 minecraft:mob_attack by @e[type=" + rival + ",limit=1]") + host.run("tick 40");
        assertTrue(blow.contains("is knocked out of the tournament bout") && blow.contains(" wins the bout against Dev."), blow);
        assertTrue(host.player().m_6084_(), "Dev died in a bout that is not lethal");
        // The bout set Dev down at the lawn's ring; he walks back onto the Budokai.
        ontoTheRing(arena(com.dragonminez.server.world.structure.helper.DMZStructures.BUDOKAI_TENKAICHI));
        String free = host.run("tick 20") + host.run("/dmzsparking tournament") + host.run("tick 1") + host.run("screen");
        assertTrue(free.contains("Lawn at: Budokai, 1"), free);
        host.run("esc");
        host.run("/tp 0.5 64 0.5");
        host.run("deop");
    }

    @Test
    void offerWindowAndVenues() {
        String opened = host.run("/dmzsparking tournament") + host.run("tick 1");
        assertTrue(opened.contains("Screen open: com.nornelio.dmzsparking.client.CupScreen \"Cup\""), opened);
        String rules = host.run("screen");
        assertTrue(rules.contains("RULES") && rules.contains("Button \"Knockout\""), rules);
        // No venue here (no Budokai lawn or cup ring in this world): the offer carries the refusal.
        assertTrue(rules.contains("Not here"), rules);
        host.run("click Next");
        String field = host.run("tick 1") + host.run("screen");
        assertTrue(field.contains("WHO CAN ENTER") && field.contains("Dev"), field);
        String venues = host.run("/dmzsparking tournament venues");
        assertTrue(venues.contains("Incorrect argument"), "a player got the venue report: " + venues);
        host.run("op");
        assertTrue(host.run("/dmzsparking tournament venues").contains("[to Dev] Not here"));
    }
}
