/*
 * Starts a host in a world named "TestHell", so the hell commands pass their test-world switch,
 * and gives Dev operator rights. Some commands are run where Dev starts: the probe, an unknown
 * quarter name, and gatekeepers, which are refused outside Hell. Dev is then put into the
 * dragonminez:otherworld level, where the gatekeepers are placed and a prison quarter is built
 * with water.
 */
package com.nornelio.dmzsparking.afterlife;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hell test commands in a test world ("Test..."): the probe measures the sites,
 *  Goz and Mez and a quarter are placed where Dev stands in DragonMineZ' Hell. */
class HellTestWorldTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty("dmzsparking.world", "TestHell");
        try {
            host = ExampleHost.start(dir);
        } finally {
            System.clearProperty("dmzsparking.world");
        }
        host.run("op");
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    @Test
    void probeGatekeepersAndAQuarter() {
        assertTrue(host.run("/dmzsparking test hell probe").contains("[to Dev] [Hell] site free, plinth top 40"));
        assertTrue(host.run("/dmzsparking test hell build nosuch").contains("[to Dev] No quarter 'nosuch' - one of bloodlake, prison"));
        // Dev has not yet been moved, so this runs outside the otherworld level and must be
        // refused.
        assertTrue(host.run("/dmzsparking test hell gatekeepers").contains("[to Dev] Only in DragonMineZ' Hell"));

        var dev = host.player();
        dev.m_5489_(host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld"))));
        dev.m_6021_(0.5, 41, -600.5);
        // With Dev at 0.5, 41, -600.5 the block is 0, 41, -601. Goz stands 2 to the east (x 2) and
        // Mez 2 to the west (x -2), both at the same height and z.
        assertTrue(host.run("/dmzsparking test hell gatekeepers").contains("[to Dev] [Hell] gatekeepers for Dev: Goz 2 41 -601, Mez -2 41 -601 - placed"));
        assertTrue(host.run("/dmzsparking test hell build prison oil").contains("The lake's liquid is blood, water or lava, not 'oil'."));
        String built = host.run("/dmzsparking test hell build prison water");
        Matcher m = Pattern.compile("liquid water, (\\d+) blocks").matcher(built);
        // The count is parsed from "liquid water, N blocks", and any N above zero passes.
        assertTrue(m.find() && Integer.parseInt(m.group(1)) > 0, built);
    }
}
