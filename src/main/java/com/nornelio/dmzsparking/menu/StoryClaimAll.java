package com.nornelio.dmzsparking.menu;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The story tab's claim-all button:
 *
 * <ul>
 *   <li>owed means completed, its reward still open, and not NPC-only,</li>
 *   <li>each episode at most once,</li>
 *   <li>nothing while a claim is in flight,</li>
 *   <li>and the button only exists while there is something owed.</li>
 * </ul>
 */
public final class StoryClaimAll {
    /** What the tab knows about one episode. */
    public record Episode(String key, boolean completed, boolean npcOnly, boolean rewardOpen) {}

    private StoryClaimAll() {}

    /** The reward keys the button claims: owed, not NPC-only, and counted once. */
    public static List<String> keys(final List<Episode> episodes) {
        // The LinkedHashSet drops repeated keys and keeps the order in which keys are first seen.
        Set<String> out = new LinkedHashSet<>();
        for (Episode e : episodes) {
            // An episode without a key is never claimed.
            if (e.key() == null || e.key().isEmpty()) continue;
            if (e.completed() && !e.npcOnly() && e.rewardOpen()) out.add(e.key());
        }
        return List.copyOf(out);
    }

    /** The button exists only while something is owed, and never mid-flight. */
    public static boolean shows(final List<Episode> episodes, final boolean claimInFlight) {
        // The in-flight check comes first, so the button hides mid-claim even while something is
        // owed.
        return !claimInFlight && !keys(episodes).isEmpty();
    }

    /** The pressed keys whose reward is still owed in the fresh episode list. */
    public static List<String> unpaid(final List<String> queued, final List<Episode> fresh) {
        // Owed is recomputed from the fresh list. A queued key that has since been paid, or has
        // turned NPC-only, drops out.
        List<String> owed = keys(fresh);
        List<String> out = new ArrayList<>();
        // The queued order and any duplicates among the queued keys are kept.
        for (String key : queued) {
            if (owed.contains(key)) out.add(key);
        }
        return out;
    }

    /** Checks the owed set, the in-flight rule and the unpaid read-back. */
    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();
        Episode paid = new Episode("a", true, false, false);
        Episode owed = new Episode("b", true, false, true);
        Episode npc = new Episode("c", true, true, true);
        Episode running = new Episode("d", false, false, true);
        // The second "b" checks that a repeated key is claimed once.
        List<Episode> tree = List.of(paid, owed, npc, running, new Episode("b", true, false, true));
        if (!keys(tree).equals(List.of("b"))) {
            complaints.add("claimable keys " + keys(tree) + ", expected [b] (paid, NPC-only and running stay out, b once)");
        }
        if (!shows(tree, false) || shows(tree, true) || shows(List.of(paid, npc, running), false)) {
            complaints.add("button: shown while owed and idle only");
        }
        if (!unpaid(List.of("b"), List.of(paid, new Episode("b", true, false, false))).isEmpty()) {
            complaints.add("a paid claim still reads as unpaid");
        }
        if (!unpaid(List.of("b"), tree).equals(List.of("b"))) {
            complaints.add("a refused claim reads as paid");
        }
        return complaints;
    }
}
