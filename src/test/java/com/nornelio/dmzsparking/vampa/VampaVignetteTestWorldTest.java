/*
 * Boots a host whose world name begins with Test, so the operator's vignette command passes its
 * gate. The first call sets the scene on Vampa and shows view 1 of 3; a later call with view 3
 * only shows that view without setting the scene again.
 */
package com.nornelio.dmzsparking.vampa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Vampa vignette test scene in a test world ("Test..."). */
class VampaVignetteTestWorldTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty("dmzsparking.world", "TestVampa");
        try {
            host = ExampleHost.start(dir);
        } finally {
            // The world name is cleared even if start fails, so hosts booted later in the same JVM
            // keep their usual name.
            System.clearProperty("dmzsparking.world");
        }
        host.run("op");
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    @Test
    void vignetteIsSetAndViewed() {
        String set = host.run("/dmzsparking vampa test vignette");
        assertTrue(set.contains("[Vampa] vignette set at ") && set.contains("[to Dev] Vampa vignette, view 1 of 3"), set);
        assertTrue(host.player().m_9236_().m_46472_().m_135782_().toString().equals("dmzsparking:vampa"), "Dev is not on Vampa");
        String view = host.run("/dmzsparking vampa test vignette view 3");
        assertTrue(view.contains("[to Dev] Vampa vignette, view 3 of 3") && !view.contains("vignette set at"), view);
    }
}
