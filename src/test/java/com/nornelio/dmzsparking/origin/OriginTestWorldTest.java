/*
 * Drives the operator's origin commands through one host booted in a world named TestOrigin,
 * judging results only by the text the host prints. Setup lays a gravel floor before any test
 * runs. One test places the school from a preview code, starts a newly joined human into its
 * prologue and checks that he wakes in the dormitory. Other tests start Saiyan, escape-pod and
 * Namekian prologues on fresh characters, and send Dev to and from the glind and majin set-downs.
 * All tests share the host, its player Dev and whatever players joined earlier.
 */
package com.nornelio.dmzsparking.origin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator's test tools of origin/ in a test world ("Test..."). */
class OriginTestWorldTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        // The world name is set only around the start call and cleared in finally, so a failed
        // start does not leave the property set for later classes in the same JVM.
        System.setProperty("dmzsparking.world", "TestOrigin");
        try {
            host = ExampleHost.start(dir);
        } finally {
            System.clearProperty("dmzsparking.world");
        }
        // Makes the host's player an operator, so the operator commands below are accepted.
        host.run("op");
        // Ground of gravel, which the school takes for nature's own.
        ServerLevel level = host.server().m_129783_();
        // x and z each run from -80 to 80 inclusive, which gives 161 columns each way, 25,921
        // gravel blocks at y 63. The two flag arguments are passed as they stand.
        for (int x = -80; x <= 80; x++)
            for (int z = -80; z <= 80; z++)
                level.m_7731_(new BlockPos(x, 63, z), Blocks.GRAVEL.defaultBlockState(), 3, 512);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    @Test
    void schoolVillageAndHumanPrologue() {
        // A code that no preview has produced must be refused, even before any preview exists.
        assertTrue(host.run("/dmzsparking origin school place 12345").contains("[to Dev] No preview with this code"));
        String preview = host.run("/dmzsparking origin school preview");
        // The code for the place command is taken from the preview text: the first run of
        // non-space characters after "school place ", ending before a quote.
        Matcher m = Pattern.compile("school place (\\S+)'").matcher(preview);
        assertTrue(preview.contains("[to Dev] The school would stand") && m.find(), preview);
        String place = host.run("/dmzsparking origin school place " + m.group(1));
        assertFalse(place.contains("No preview") || place.contains("Only in"), place);
        // 200 ticks give the school and the village after it time to be built before the status is
        // read.
        host.run("tick 200");
        String status = host.run("/dmzsparking origin school status");
        assertTrue(status.contains("School: built at"), "the school was not built:\n" + place + status);
        // The village line must have moved past "not planned yet", which shows the village plan
        // follows the built school.
        assertFalse(status.contains("Pass village: not planned yet"), "the village did not follow:\n" + status);

        // A character made while the world watches, started into the school chapter by the operator.
        ServerPlayer hum = newcomer("Hum", "human");
        // The trailing "confirm" is part of the command; the reply must name Hum's human prologue.
        String start = host.run("/dmzsparking origin school start Hum confirm");
        assertTrue(start.contains("[to Dev] Hum begins the human prologue"), start);
        String woke = host.run("tick 100");
        assertTrue(woke.contains("[to Hum title] "), "no waking title:\n" + woke);
        // The dormitory spot is looked up by its key "schlafsaal". Hum passes if his position lies
        // less than 2 from the vector made from that spot.
        BlockPos dorm = School.spot(host.server(), "schlafsaal");
        assertTrue(hum.m_20182_().m_82554_(net.minecraft.world.phys.Vec3.m_82539_(dorm)) < 2,
                "Hum is not in the dormitory at " + dorm + " but at " + hum.m_20182_() + ":\n" + woke);
    }

    /** A player joins, makes a character of the race in DragonMineZ' creation screen and is asked his start (the card stays open). */
    private static ServerPlayer newcomer(String name, String race) {
        // The race goes in through this property before the join, so the creation screen makes
        // that race. The property is left set afterwards.
        System.setProperty(ExampleHost.NEW_CHARACTER, race);
        host.run("join " + name);
        // 240 ticks let the character creation finish before the player object is fetched.
        host.run("tick 240");
        return host.player(name);
    }

    /** The operator's Saiyan starts on characters made while the world watches. */
    @Test
    void saiyanTestStartsOnANewCharacter() {
        newcomer("Sai", "saiyan");
        String start = host.run("/dmzsparking saiyan prologue start Sai confirm");
        assertTrue(start.contains("[to Dev] Sai begins the Saiyan prologue (test start, logged)"), start);
        host.run("tick 20");
        String status = host.run("/dmzsparking saiyan prologue status Sai");
        assertTrue(status.contains("[to Dev] Sai stands at vegeta.erwachen"), status);
        // The same character, already in the Saiyan prologue, is then started into the Namekian
        // one, which sets him down in the Ajissa village.
        String namek = host.run("/dmzsparking origin prologue start Sai confirm");
        assertTrue(namek.contains("[to Dev] Sai begins the Namekian prologue (test start, logged) - set down in DragonMineZ' Ajissa village"), namek);
        // The set-down's spot has its own record key: Sai's start word stays whole.
        String set = host.run("tick 100");
        // The set-down message must appear, and no start-word message may, because the set-down
        // spot keeps its own record key.
        assertTrue(set.contains("Sai: set down in the Ajissa village") && !set.contains("Sai carries the start word"), set);

        // A second newcomer is used, so the escape start does not run on Sai, who is already in a
        // prologue.
        newcomer("Esc", "saiyan");
        String escape = host.run("/dmzsparking saiyan prologue escape Esc confirm");
        assertTrue(escape.contains("[to Dev] Esc begins the Saiyan escape pod (test start, logged)"), escape);
        host.run("tick 5");
        assertTrue(host.run("/dmzsparking saiyan prologue status Esc").contains("[to Dev] Esc stands at escape."));
    }

    @Test
    void setDownAtADmzPlaceAndPrologueStarts() {
        // An unknown place name is answered with the list of known places, here exactly glind, bio
        // and majin.
        assertTrue(host.run("/dmzsparking test origin place nosuch").contains("[to Dev] Places: glind, bio, majin."));
        // The Old Kai's pillar is read on the Sacred World and Dev is set down on its platform point.
        String glind = host.run("/dmzsparking test origin place glind") + host.run("tick 40");
        // The glind arrival must name the pillar, its template point 4.5 33.0 5.5 and a "safe"
        // rule. Dev must then be in the sacred Kai planet dimension, standing on a stone block.
        assertTrue(glind.contains("[to Dev] [Arrival] glind test (test command): dragonminez:oldkai_pillar origin ")
                && glind.contains("template point 4.5 33.0 5.5 -> ") && glind.contains("rule -> safe"), glind);
        assertEquals("dragonminez:sacredkaiplanet", host.player().m_9236_().m_46472_().m_135782_().toString());
        assertTrue(host.player().m_284548_().m_8055_(host.player().m_20183_().m_7495_()).m_60713_(Blocks.STONE),
                "Dev does not stand on the pillar's platform block");
        // Leaving sends Dev back as after a prologue, and the 40 ticks let that move finish before
        // majin is tried.
        assertTrue(host.run("/dmzsparking test origin place leave").contains("[to Dev] The set-down ended - to Earth, as after a prologue."));
        host.run("tick 40");
        // The demon village has no template point: Dev is set down at its plaza, read from the start.
        String majin = host.run("/dmzsparking test origin place majin") + host.run("tick 40");
        // Majin has no template point, so the arrival line reports a plaza position instead, again
        // with a "safe" rule.
        assertTrue(majin.contains("[to Dev] [Arrival] majin test (test command): plaza ") && majin.contains("rule -> safe"), majin);
        assertEquals("dragonminez:demon_realm", host.player().m_9236_().m_46472_().m_135782_().toString());
        host.run("/dmzsparking test origin place leave");
        host.run("tick 40");
        // A second leave, after the set-down has already ended, finds nothing to end and says so.
        assertTrue(host.run("/dmzsparking test origin place leave").contains("[to Dev] You carry no set-down of ours."));
        // Each origin start on Dev must reply to Dev and must not be refused with "Only in a test
        // world", which shows the TestOrigin name lets these starts through.
        for (String origin : new String[] {"start", "frost", "glind"}) {
            String start = host.run("/dmzsparking origin prologue " + origin + " Dev confirm");
            assertTrue(start.contains("[to Dev] ") && !start.contains("Only in a test world"), start);
        }
    }
}
