/*
 * Boots one example host for the whole class and runs each prologue rule check the mod exposes
 * against it. Every finding is gathered as "area: finding" in one list, so a single assertion
 * reports all failures together. The checks are static calls, so the host must be running before
 * the test starts.
 */
package com.nornelio.dmzsparking.origin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the prologue jobs rest on, through the mod's own checks of them (the start
 * check stops before it reaches them, so they are asked here).
 */
class OriginRulesTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        // host stays null if start threw, and the guard keeps that first failure from being hidden
        // by a NullPointerException here.
        if (host != null) host.stop();
    }

    /**
     * Prefixes each finding with the check's area, so area "passdorf" and finding "x" become
     * "passdorf: x" and the failure message shows which check reported it.
     */
    private static void add(List<String> out, String area, List<String> found) {
        for (String f : found) out.add(area + ": " + f);
    }

    @Test
    void prologueRulesHold() {
        List<String> wrong = new ArrayList<>();
        // The key set is read once and handed to both the lang and guide checks, so both compare
        // against the same keys.
        Set<String> keys = SaiyanPrologue.ourKeys();
        add(wrong, "saiyan", SaiyanPrologue.check());
        add(wrong, "saiyan landing", SaiyanPrologue.landingCheck());
        add(wrong, "saiyan lang", SaiyanPrologue.langCheck(keys));
        add(wrong, "saiyan guide", SaiyanPrologue.guideCheck(keys));
        add(wrong, "tutorial safety", TutorialSafety.check());
        add(wrong, "vegeta guard", VegetaGuard.check());
        add(wrong, "school peace", SchoolPeace.check());
        add(wrong, "passdorf", Passdorf.check());
        add(wrong, "bardock", BardockLesson.check());
        add(wrong, "island spar", IslandSpar.check());
        add(wrong, "island death", IslandGuard.deathCheck());
        add(wrong, "human", HumanPrologue.check());
        add(wrong, "glind", GlindPrologue.check());
        add(wrong, "dmz set-down", DmzArrival.check());
        add(wrong, "place prologues", PlacePrologue.check());
        add(wrong, "half saiyan", HalfSaiyan.check());
        add(wrong, "start choice", StartChoice.check());
        add(wrong, "prologue reset", PrologueReset.check());
        add(wrong, "reset offer", PrologueReset.offerCheck());
        add(wrong, "structure site", StructureSite.check());
        // A probe passes by returning null or empty text; any other text is kept as a "probe: ..."
        // finding.
        for (String probe : new String[] {NamekPrologue.probe(), FrostPrologue.probe(), OriginPassage.probe()})
            if (probe != null && !probe.isEmpty()) wrong.add("probe: " + probe);
        // Left out: what the host cannot give - vanilla's block tags of nature (not in the stand-in).
        wrong.removeIf(f -> f.contains("is not read as nature's") || f.contains("felling takes the land"));
        // Comparing with an empty list, rather than asserting isEmpty, makes a failure print every
        // finding that remains.
        assertEquals(List.of(), wrong);
    }
}
