/*
 * Checks far-world jobs on one shared test server: Yardrat opening once after
 * FarWorlds.RETURN_QUEST, the Beerus planet's figures placed only once a player is there and never
 * twice, and the instant transmission trial at Pybara, both played through the precision minigame
 * to its verdict and refused away from Yardrat or without lessons. The trial test sets LESSONS to
 * 3 and back to 0 at its end, and the refusal test expects "Refuse lessons" at Pybara, which holds
 * only while LESSONS is 0. Quest completions and skill levels stay with the shared player.
 */
package com.nornelio.dmzsparking.farworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Far worlds: the instant transmission trial asked away from and at Pybara, and played to its verdict. */
class FarWorldJobsTest {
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

    @Test
    void yardratOpensOnceAfterGokusReturn() {
        var dev = host.player();
        var quests = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, dev)
                .orElse(null).getPlayerQuestData();
        String before = host.run("tick 80");
        // Lenient: fails only if the output holds both a "[to Dev]" line and the word Yardrat
        // somewhere.
        assertTrue(!before.contains("[to Dev]") || !before.contains("Yardrat"), "Yardrat opened without the quest");
        quests.completeQuest(FarWorlds.RETURN_QUEST);
        String open = host.run("tick 80");
        assertTrue(open.contains("[to Dev] Yardrat open"), open);
        // A third run after opening must not repeat the message, so it is sent once.
        assertTrue(!host.run("tick 80").contains("Yardrat open"), "told twice");
    }

    @Test
    void beerusPlanetFiguresStandOnceSomeoneIsThere() {
        // Building the dimension with nobody in it; the next 100 ticks must place no tagged
        // figure.
        var level = host.server().createLevel(com.nornelio.dmzsparking.divine.BeerusLand.DIMENSION);
        host.run("tick 100");
        // The box spans 1024 blocks across and y -64 to 320, so any tagged figure near the
        // planet's centre is found.
        assertTrue(level.m_6249_(null, new net.minecraft.world.phys.AABB(-512, -64, -512, 512, 320, 512),
                e -> e.m_19880_().contains(BeerusFigures.TAG)).isEmpty(), "figures placed on an empty planet");
        // Dev travels there (on the first ask the planet may still be laid) and walks to the tree's gate.
        host.run("op");
        // One retry: the first travel may only report the planet still being built.
        if (host.run("/dmzsparking travel beerus_planet").contains("still being built")) host.run("/dmzsparking travel beerus_planet");
        host.run("/tp -4.5 150 62.5");
        host.run("tick 200");
        var placed = level.m_6249_(null, new net.minecraft.world.phys.AABB(-512, -64, -512, 512, 320, 512),
                e -> e.m_19880_().contains(BeerusFigures.TAG));
        // A TreeSet keeps the ids sorted, so the failure message lists them in a fixed order.
        java.util.Set<String> ids = new java.util.TreeSet<>();
        placed.forEach(e -> ids.add(e.getPersistentData().m_128461_(FarFigures.ID)));
        assertTrue(ids.contains("master_beerus") && ids.contains("master_broly") && ids.contains("master_whis")
                && ids.contains("oracle_fish"), "placed: " + ids);
        host.run("tick 100");
        // Another 100 ticks, then each id must match exactly one figure; two would mean a later
        // pass placed it again.
        for (String id : new String[]{"master_beerus", "master_broly", "master_whis", "oracle_fish"})
            assertTrue(level.m_6249_(null, new net.minecraft.world.phys.AABB(-512, -64, -512, 512, 320, 512),
                    e -> e.m_19880_().contains(BeerusFigures.TAG) && id.equals(e.getPersistentData().m_128461_(FarFigures.ID))).size() == 1,
                    "a second pass doubled " + id);
        // Back to Earth and deop, so later tests start as a plain player on Earth.
        host.run("/dmzsparking travel earth");
        host.run("deop");
    }

    /** The Target the open minigame draws, which the player picks (DragonMineZ' game in its plainest form). */
    static String target() {
        // Reads the screen dump; \d takes a single digit, so only targets 0 to 9 are recognised.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Target: (\\d)").matcher(host.run("screen"));
        assertTrue(m.find(), "no minigame open");
        return m.group(1);
    }

    /**
     * The trial played to its verdict: at Pybara DragonMineZ' precision game opens for it, Dev meets
     * three targets and leaves the game; Pybara gives instant transmission 1, and meditation, refused
     * while the game ran, starts afterwards. (The three lessons, the last one blind after a call Dev
     * would hear, are set down in his record.)
     */
    @Test
    void trialPlayedToAVerdictFreesMeditation() {
        var dev = host.player();
        dev.m_5489_(host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dmzsparking", "yardrat"))));
        Vec3 spot = YardratTraining.pybaraSpot();
        dev.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        // Three lessons are the precondition the trial checks; with fewer it answers "Refuse
        // lessons".
        FarWorlds.put(dev, FarWorlds.LESSONS, 3);
        host.run("tick 20");
        host.run("/dmzsparking yardrat trial");
        // The pattern binds game only when the screen is a BaseMinigameScreen, so game() is never
        // called on another screen or null.
        assertTrue(host.minecraft().screen instanceof com.dragonminez.client.gui.character.minigames.BaseMinigameScreen game
                && "precision".equals(game.game()), "the trial's game did not open: " + host.minecraft().screen);
        assertTrue(host.run("/dmzsparking meditate").contains("Refused: training"), "meditation beside the running game");
        // Three rounds, each ticking 10 and then clicking a target read fresh from the screen,
        // since each round draws its own.
        for (int level = 0; level < 3; level++) {
            host.run("tick 10");
            host.run("click " + target());
        }
        // Leaving the game ends the trial; the verdict must show within the next 2 ticks.
        host.run("esc");
        String verdict = host.run("tick 2");
        assertTrue(verdict.contains("Dev passed the instant transmission trial"), verdict);
        assertEquals(1, com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, dev)
                .orElse(null).getSkills().getSkillLevel(YardratTrial.SKILL));
        String meditate = host.run("/dmzsparking meditate");
        // The first call must start meditating; a second call stops it and reports a summary.
        assertTrue(!meditate.contains("Refused") && host.run("/dmzsparking meditate").contains("[to Dev] Summary: Stopped"), meditate);
        // Back to 0 so the lesson refusal in the other trial test still holds.
        FarWorlds.put(dev, FarWorlds.LESSONS, 0);
    }

    @Test
    void trialNeedsYardratAndTheLessons() {
        // Asked before any level change, where the trial answers "Refuse far".
        String far = host.run("/dmzsparking yardrat trial");
        assertTrue(far.contains("[to Dev] Refuse far"), far);
        var dev = host.player();
        dev.m_5489_(host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dmzsparking", "yardrat"))));
        Vec3 spot = YardratTraining.pybaraSpot();
        dev.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        // At Pybara but with LESSONS 0, the refusal moves on to the lessons.
        String lessons = host.run("/dmzsparking yardrat trial");
        assertTrue(lessons.contains("[to Dev] Refuse lessons"), lessons);
    }
}
