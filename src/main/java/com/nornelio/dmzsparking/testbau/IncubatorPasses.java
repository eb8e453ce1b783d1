package com.nornelio.dmzsparking.testbau;

import java.util.ArrayList;
import java.util.List;

/**
 * The incubator's draw decisions, chosen by whether a shader loader is there, whether a pack is in
 * use and whether the current pass is a shadow pass.
 */
public final class IncubatorPasses {

    /**
     * UNREADABLE is handled like a pack answer that is not known.
     */
    public enum Loader {
        ABSENT,
        PRESENT,
        UNREADABLE
    }

    /** What to draw in a pass. */
    public record Plan(boolean cutBackFaces, boolean ownBuffers, boolean glow, boolean shaderGlow, boolean hairStrands) {}

    interface Rule {
        Plan plan(Loader loader, Boolean packInUse, Boolean shadowPass);
    }

    /** No shader pack draws. */
    static final Plan NO_SHADER = new Plan(true, true, true, false, true);

    /** It is unknown whether a pack draws. */
    static final Plan DOUBT = new Plan(false, false, true, false, true);

    /** A pack draws the picture the player sees. */
    static final Plan MAIN_PICTURE = new Plan(true, false, true, true, true);

    /** A pack draws its shadow map: no glow and no hair strands. */
    static final Plan SHADOW_PASS =
            new Plan(false, false, false, true, false);

    /** A pack draws, but the kind of pass is unknown. */
    static final Plan PASS_UNKNOWN =
            new Plan(false, false, true, true, true);

    private IncubatorPasses() {}

    /**
     * The plan for a pass; {@code null} stands for an answer that is not known.
     */
    public static Plan plan(Loader loader, Boolean packInUse, Boolean shadowPass) {
        // Without a loader the other two answers are ignored.
        if (loader == Loader.ABSENT) return NO_SHADER;
        // A present loader with an unknown pack answer falls through to DOUBT, as does UNREADABLE
        // with any answers.
        if (loader == Loader.PRESENT && packInUse != null) {
            if (!packInUse) return NO_SHADER;
            if (shadowPass == null) return PASS_UNKNOWN;
            return shadowPass ? SHADOW_PASS : MAIN_PICTURE;
        }
        return DOUBT;
    }

    /** Unknown, no and yes. */
    private static final Boolean[] ANSWERS = {null, Boolean.FALSE, Boolean.TRUE};

    /**
     * Checks a rule against the expected plan for every case, and against the promises each plan has to keep.
     */
    static List<String> verify(Rule rule) {
        List<String> wrong = new ArrayList<>();
        for (Loader loader : Loader.values()) {
            // All 3 × 3 × 3 = 27 combinations are tried, null included.
            for (Boolean manufactured : ANSWERS) {
                for (Boolean paired : ANSWERS) {
                    Plan p = rule.plan(loader, manufactured, paired);
                    String c = loader + "/" + manufactured + "/" + paired;
                    // The expected plan is written out again rather than taken from the constants,
                    // so a changed constant also shows up. Field order follows Plan: cutBackFaces,
                    // ownBuffers, glow, shaderGlow, hairStrands.
                    Plan expected = loader == Loader.ABSENT ? new Plan(true, true, true, false, true)
                            : loader == Loader.UNREADABLE || manufactured == null
                                    ? new Plan(false, false, true, false, true)
                                    : !manufactured ? new Plan(true, true, true, false, true)
                                            : paired == null ? new Plan(false, false, true, true, true)
                                                    : paired ? new Plan(false, false, false, true, false)
                                                             : new Plan(true, false, true, true, true);
                    if (!expected.equals(p)) {
                        wrong.add(c + ": " + p + ", expected " + expected);
                        // A case that already differs gets one message; the promises below are
                        // only checked on expected plans.
                        continue;
                    }
                    boolean packDraws = loader == Loader.PRESENT && Boolean.TRUE.equals(manufactured);
                    boolean sure = loader == Loader.ABSENT
                            || loader == Loader.PRESENT && manufactured != null;
                    // Own buffers are allowed only when it is certain that no pack draws.
                    if (p.ownBuffers() && (packDraws || !sure)) {
                        wrong.add(c + ": own buffers while a pack may draw");
                    }
                    // While a pack draws, back faces may be cut only when the pass is known not to
                    // be a shadow pass.
                    if (p.cutBackFaces() && packDraws && !Boolean.FALSE.equals(paired)) {
                        wrong.add(c + ": back faces cut where the sun may be the eye");
                    }
                    // Glow and hair strands must be off exactly in a known shadow pass of a
                    // drawing pack, and on everywhere else.
                    if (p.glow() == (packDraws && Boolean.TRUE.equals(paired))) {
                        wrong.add(c + (p.glow() ? ": glow drawn into a shadow map" : ": glow left out of a picture someone sees"));
                    }
                    if (p.hairStrands() == (packDraws && Boolean.TRUE.equals(paired))) {
                        wrong.add(c + (p.hairStrands() ? ": hair strands drawn into a shadow map"
                                                       : ": hair strands left out of a picture someone sees"));
                    }
                    // The glow colour is corrected exactly when a pack is known to draw.
                    if (p.shaderGlow() != packDraws) {
                        wrong.add(c + ": glow colour corrected " + p.shaderGlow() + " while a pack draws " + packDraws);
                    }
                }
            }
        }
        return wrong;
    }

    public static List<String> check() {
        List<String> wrong = new ArrayList<>(verify(IncubatorPasses::plan));
        // Broken rules that verify() has to catch.
        Rule[] broken = {
            (l, m, p) -> Boolean.TRUE.equals(p) ? MAIN_PICTURE : plan(l, m, p),
            (l, m, p) -> Boolean.TRUE.equals(m) && l == Loader.PRESENT ? new Plan(true, true, true, true, true) : plan(l, m, p),
            (l, m, p) -> Boolean.FALSE.equals(p) && Boolean.TRUE.equals(m) ? new Plan(true, false, false, true, true) : plan(l, m, p),
            (l, m, p) -> l == Loader.UNREADABLE ? NO_SHADER : plan(l, m, p),
            (l, m, p) -> p == null && Boolean.TRUE.equals(m) && l == Loader.PRESENT ? MAIN_PICTURE : plan(l, m, p),
            (l, m, p) -> l == Loader.PRESENT && Boolean.TRUE.equals(m) ? PASS_UNKNOWN : plan(l, m, p),
            (l, m, p) -> l == Loader.PRESENT && Boolean.TRUE.equals(m) && Boolean.TRUE.equals(p)
                    ? new Plan(false, false, true, true, false) : plan(l, m, p),
            (l, m, p) -> l == Loader.PRESENT && Boolean.TRUE.equals(m) && Boolean.TRUE.equals(p)
                    ? new Plan(false, false, false, true, true) : plan(l, m, p),
            (l, m, p) -> l == Loader.PRESENT && Boolean.TRUE.equals(m) && Boolean.FALSE.equals(p)
                    ? new Plan(true, false, true, true, false) : plan(l, m, p),
        };
        // Each broken rule has to produce at least one message; probes are numbered from 1.
        for (int i = 0; i < broken.length; i++) {
            if (verify(broken[i]).isEmpty()) {
                wrong.add("counter-probe " + (i + 1) + " (a broken pass rule) went unnoticed");
            }
        }
        return wrong;
    }
}
