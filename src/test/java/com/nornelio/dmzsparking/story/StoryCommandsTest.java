/*
 * Runs the player's story subcommands through the host as Dev and checks the replies printed to
 * him. The config helper edits the common TOML on disk and reloads it. A test that turns story
 * mode off must therefore turn it back on, because the host and its config are shared by every
 * test in the class. Stand is tried once without and once with operator rights, and the rights are
 * dropped again in a finally block.
 */
package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player's story commands, typed as a player: status, skip, face, stand. */
class StoryCommandsTest {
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

    /** Rewrites a line of the mod's common config and reloads it, as Forge's file watcher would. */
    private static void config(String from, String to) throws Exception {
        // Picks the mod's common config by its file name; orElseThrow fails the test if no such
        // config is registered.
        ModConfig common = ConfigTracker.INSTANCE.configs(ModConfig.Type.COMMON).stream()
                .filter(c -> c.getFileName().equals("dmzsparking/common.toml")).findFirst().orElseThrow();
        Path file = common.getFullPath();
        // The mods stay loaded for the JVM, so the file may lie in an earlier test's folder, gone by now.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            // Writing the current values recreates the file, so the text to replace is there.
            common.save();
        }
        String text = Files.readString(file);
        // Fails with the file's path when the line is missing, as when the value is already
        // flipped.
        assertTrue(text.contains(from), "no '" + from + "' in " + file);
        Files.writeString(file, text.replace(from, to));
        ConfigTracker.INSTANCE.reload(common);
    }

    @Test
    void statusSaysSoInAClassicWorld() throws Exception {
        config("story = true", "story = false");
        try {
            String classic = host.run("/dmzsparking story status");
            assertTrue(classic.contains("[to Dev] World mode is classic - the quest tree starts the story."), classic);
            assertFalse(classic.contains("era:"), "a classic world still lists eras:\n" + classic);
        } finally {
            // Restored in finally so a failing assertion does not leave the shared host in classic
            // mode.
            config("story = false", "story = true");
        }
        // Story mode is back once status lists players again.
        assertTrue(host.run("/dmzsparking story status").contains("[to Dev] Dev: "), "the story did not come back");
    }

    @Test
    void skipAnswersWithoutAWait() {
        String skip = host.run("/dmzsparking story skip");
        assertTrue(skip.contains("[to Dev] There is no wait to skip right now."), skip);
    }

    @Test
    void faceTakesAnyEventQuietly() {
        // nosuch is an event name that exists nowhere; facing it must be as silent as facing a
        // real event.
        for (String event : new String[] {"raditz_arrives", "saiyans_arrive", "nosuch"}) {
            String face = host.run("/dmzsparking story face " + event);
            assertFalse(face.contains("[to Dev]") || face.contains("[host] Failed") || face.contains("Exception"),
                    "facing " + event + " said or threw something:\n" + face);
        }
        String bare = host.run("/dmzsparking story face");
        // Without an event the command parser refuses and marks the spot with <--[HERE].
        assertTrue(bare.contains("[to Dev]") && bare.contains("<--[HERE]"), "a face without event was not refused:\n" + bare);
    }

    @Test
    void standChecksTheSpotForOperatorsOnly() {
        BlockPos feet = host.player().m_20183_();
        // Lays a 7 by 7 stone floor one block under Dev's feet so the spot is level.
        for (int x = -3; x <= 3; x++)
            for (int z = -3; z <= 3; z++)
                host.server().m_129783_().m_46597_(feet.m_7918_(x, -1, z), Blocks.STONE.defaultBlockState());
        String refused = host.run("/dmzsparking story stand");
        // Before op, the parser itself refuses the command.
        assertTrue(refused.contains("<--[HERE]"), "stand answered a non-operator:\n" + refused);
        host.run("op");
        try {
            String vegeta = host.run("/dmzsparking story stand");
            assertTrue(vegeta.contains("level footprint and") && vegeta.contains("free blocks, open sky."), vegeta);
            assertTrue(vegeta.contains("Spot " + feet.m_123341_() + " " + feet.m_123342_() + " " + feet.m_123343_() + " on "), vegeta);
            // A level stone floor under open sky: open, and the guard leaves him where he is.
            assertTrue(vegeta.contains(": open true") && vegeta.contains("[to Dev] The guard would put him right here."), vegeta);
            String nappa = host.run("/dmzsparking story stand Nappa");
            assertTrue(nappa.contains("[to Dev] The guard would "), nappa);
            String unknown = host.run("/dmzsparking story stand frieza");
            // An unknown name is answered with the list of figures the command accepts.
            assertTrue(unknown.contains("[to Dev] No such figure: frieza (nappa, oozaru, oozaru_vegeta, raditz, saibaman, vegeta or an entity id)"), unknown);
        } finally {
            // Dropped in finally so the other tests run without operator rights.
            host.run("deop");
        }
    }
}
