package com.nornelio.dmzsparking.fighter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the roaming fighters, through the mod's own check of them ("roaming fighters"). */
class FighterRulesTest {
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

    /**
     * Some of DragonMineZ' own content is not in the stand-in: no outfit art to dress in, no face
     * art and body art only for the fighters' body type (the look editor refuses its clothes and
     * coloured hair for them), and a battle power
     * of its own making (500 for a bare sheet). Findings on those are left out; every other finding
     * fails.
     */
    @Test
    void roamingFighterRulesHold() {
        List<String> wrong = FighterRules.check().stream()
                .filter(f -> !f.contains("DragonMineZ") && !f.contains(" is converted to ")
                        && !f.startsWith("editor clothes") && !f.startsWith("editor hair colour"))
                .toList();
        assertEquals(List.of(), wrong);
    }
}
