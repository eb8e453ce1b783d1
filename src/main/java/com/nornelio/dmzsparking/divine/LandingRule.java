package com.nornelio.dmzsparking.divine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The pure rules behind a safe landing spot, kept free of Minecraft types so they can be
 * tested without a server.
 *
 * <ul>
 *   <li>{@link #judge} gives the verdict on a landing column.</li>
 *   <li>{@link #standable} and {@link #groundCarries} decide whether a slot can be stood on.</li>
 *   <li>{@link #ring} lists the neighbouring columns to try, nearest first.</li>
 * </ul>
 */
public final class LandingRule {

    public enum Verdict { SAFE, BELOW_WORLD, BURIED, HAZARD, VOID }

    private LandingRule() {}

    /**
     * The verdict, in order of precedence: below the world, then buried, then hazard, then
     * nothing below.
     */
    public static Verdict judge(boolean belowWorld, boolean buried, boolean hazard, boolean noGround) {
        // The precedence puts the more basic failure first. Buried in lava reads BURIED, and lava
        // over the void reads HAZARD.
        if (belowWorld) return Verdict.BELOW_WORLD;
        if (buried) return Verdict.BURIED;
        if (hazard) return Verdict.HAZARD;
        if (noGround) return Verdict.VOID;
        return Verdict.SAFE;
    }

    /**
     * Whether a slot can be stood on: inside the build height, a free box without fluid, over
     * solid ground that is no hazard.
     */
    public static boolean standable(
            boolean boxFree, boolean fluidInBox, boolean groundSolid, boolean groundHazard,
            boolean inBuild) {
        // All five conditions must hold; any one failing refuses the slot.
        return inBuild && boxFree && !fluidInBox && groundSolid && !groundHazard;
    }

    /** Whether the ground carries a player: it must collide and be neither leaves nor a log. */
    public static boolean groundCarries(boolean collides, boolean leavesOrLog) {
        return collides && !leavesOrLog;
    }

    /**
     * The ring of columns at Chebyshev distance {@code r} from the destination, ordered nearest
     * first, then by x, then by z. {@code r <= 0} is the destination column itself. The order is
     * stable, so the same search runs every time.
     */
    public static List<int[]> ring(int r) {
        List<int[]> out = new ArrayList<>();
        // r = 0 or below gives only the destination, {0, 0}.
        if (r <= 0) { out.add(new int[]{0, 0}); return out; }
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                if (Math.max(Math.abs(dx), Math.abs(dz)) == r) out.add(new int[]{dx, dz});
        // Sorting is by squared distance, then x, then z. Ring 1 yields (-1,0), (0,-1), (0,1),
        // (1,0) at distance 1, then the four corners at 2.
        out.sort(Comparator
                .comparingInt((int[] d) -> d[0] * d[0] + d[1] * d[1])
                .thenComparingInt(d -> d[0])
                .thenComparingInt(d -> d[1]));
        return out;
    }

    /** Self-tests every verdict, placement rule and ring shape; an empty string means all pass. */
    public static String probe() {
        List<String> wrong = new ArrayList<>();
        expect(wrong, "all well", judge(false, false, false, false), Verdict.SAFE);
        expect(wrong, "under the world beats everything", judge(true, true, true, true), Verdict.BELOW_WORLD);
        expect(wrong, "in the ground", judge(false, true, false, false), Verdict.BURIED);
        expect(wrong, "in the ground and lava", judge(false, true, true, false), Verdict.BURIED);
        expect(wrong, "in a lava lake", judge(false, false, true, false), Verdict.HAZARD);
        expect(wrong, "lava over the void", judge(false, false, true, true), Verdict.HAZARD);
        expect(wrong, "nothing below", judge(false, false, false, true), Verdict.VOID);

        // free, dry, on real ground: safe. Each sabotage alone refuses.
        expect(wrong, "free, dry, on stone", standable(true, false, true, false, true), true);
        expect(wrong, "in water", standable(true, true, true, false, true), false);
        expect(wrong, "on magma", standable(true, false, true, true, true), false);
        expect(wrong, "on air", standable(true, false, false, false, true), false);
        expect(wrong, "in a wall", standable(false, false, true, false, true), false);
        expect(wrong, "over the build height", standable(true, false, true, false, false), false);
        expect(wrong, "on stone", groundCarries(true, false), true);
        expect(wrong, "on leaves or a trunk", groundCarries(true, true), false);
        expect(wrong, "on grass without a box", groundCarries(false, false), false);

        // rings 0..8 tile a square exactly, nearest first, with no column repeated
        Set<String> seen = new HashSet<>();
        int count = 0;
        for (int r = 0; r <= 8; r++) {
            List<int[]> ring = ring(r);
            // Ring r must hold 1 column for r = 0 and 8r otherwise.
            if (ring.size() != (r == 0 ? 1 : 8 * r))
                wrong.add("ring " + r + " has " + ring.size() + " columns");
            int last = -1;
            for (int[] d : ring) {
                int dist = d[0] * d[0] + d[1] * d[1];
                if (dist < last) { wrong.add("ring " + r + " is not nearest first"); break; }
                last = dist;
                seen.add(d[0] + "," + d[1]);
                count++;
            }
        }
        // The totals are 1 + 8·(1+…+8) = 289 = 17², a 17×17 square since 2·8 + 1 = 17.
        if (count != 17 * 17 || seen.size() != 17 * 17)
            wrong.add("the rings to 8 cover " + seen.size() + " of 289 columns");

        // Failures are joined with "; ", and an empty result means every case passed.
        return String.join("; ", wrong);
    }

    private static void expect(List<String> wrong, String what, Object got, Object expected) {
        // got must not be null.
        if (!got.equals(expected)) wrong.add(what + ": " + got + " instead of " + expected);
    }
}
