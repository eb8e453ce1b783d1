package com.nornelio.dmzsparking.afterlife;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wie man zu einem der Viertel gelangt.
 *
 * <p>Vom Tor der Verwaltung geht je ein Weg zu jedem Viertel. Wo sie dieselbe
 * Strecke nehmen, liegen sie aufeinander - es ist ein Pflaster, nicht sieben.
 *
 * <p><b>Das Spiel bleibt draußen.</b> Die Wege meiden DragonMineZ' Regionen
 * und Janembas Bereich; {@link #check()} prüft das.
 *
 * @see HellAdministrationFeature
 * @see HellQuarters
 */
final class HellWays {

    /** Z der Allee, die am Tor der Verwaltung vorbeiläuft. */
    static final int AVENUE_Z = -570;

    /** Z der hinteren Querbahn für die Umwege. */
    static final int BACK_Z = -700;

    /** Abstand der Umwege vom Tor in x. */
    static final int ROUND_X = 80;

    /** Abstand der Laternenpfosten entlang eines Weges. */
    static final int SPACING = 24;

    private HellWays() {
    }

    /** Punkte der Laufbahn eines Viertels in der Draufsicht - vom Tor bis zur Tür. */
    static int[][] route(HellQuarters.Quarter quarter) {
        // The layout is in coordinates relative to the administration, with the gate at x 0 on the
        // avenue, 6 blocks past the administration's +z edge at -576.
        int[] gate = {0, AVENUE_Z};
        // The door lies one block past the quarter's +z edge, just outside the square that inSite
        // covers. For example, anchorZ -640 with half 20 gives door z -619.
        int[] door = {quarter.anchorX, quarter.anchorZ + quarter.half + 1};
        // The switch names every quarter with no default, so a new quarter does not compile until
        // it has a route.
        return switch (quarter) {
            case BLOOD_LAKE, PRISON, FLOWERS, ICE -> new int[][]{
                    gate, {door[0], AVENUE_Z}, door};
            // Detours go out along the avenue to ±ROUND_X, back to BACK_Z, across to the door's x,
            // then to the door.
            case BATTLEFIELD, POOL -> new int[][]{gate, {-ROUND_X, AVENUE_Z}, {-ROUND_X, BACK_Z}, {door[0], BACK_Z}, door};
            case CLEANER -> new int[][]{gate, {ROUND_X, AVENUE_Z}, {ROUND_X, BACK_Z}, {door[0], BACK_Z}, door};
        };
    }

    /** Was diese Stelle auf dem Weg zu einem Viertel ist - Pflaster, Pfosten oder null. */
    static HellAdministration.Part at(HellQuarters.Quarter quarter, int x, int z) {
        // Sites are tested first, so the one-block paving margin beside the door never paves into
        // a quarter or the administration.
        if (inSite(x, z)) {
            return null;
        }

        int[][] route = route(quarter);
        HellAdministration.Part found = null;
        for (int leg = 0; leg + 1 < route.length; leg++) {
            int[] a = route[leg];
            int[] b = route[leg + 1];
            int minX = Math.min(a[0], b[0]);
            int maxX = Math.max(a[0], b[0]);
            int minZ = Math.min(a[1], b[1]);
            int maxZ = Math.max(a[1], b[1]);
            // Paving is three wide: the leg's box plus one on each side. A leg from x 0 to 80 at z
            // -570 paves x -1..81 and z -571..-569. BRICK wins over a post found on an earlier
            // leg.
            if (x >= minX - 1 && x <= maxX + 1 && z >= minZ - 1 && z <= maxZ + 1) {
                return HellAdministration.Part.BRICK;
            }
            // Die Pfosten stehen zwei Blöcke neben der Mitte, alle SPACING Blöcke.
            boolean alongX = a[1] == b[1];
            // Posts count from absolute multiples of SPACING, not from the leg's start, so
            // overlapping routes share the same posts. floorMod keeps negative values in line: -48
            // gives 0, and -30 gives 18.
            if (alongX ? z == a[1] + 2 && x >= minX && x <= maxX && Math.floorMod(x, SPACING) == 0
                       : x == a[0] + 2 && z >= minZ && z <= maxZ && Math.floorMod(z, SPACING) == 0) {
                found = HellAdministration.Part.BONE;
            }
        }
        return found;
    }

    /** Was diese Stelle über alle Laufbahnen ist - Pflaster geht vor Pfosten. */
    static HellAdministration.Part at(List<HellQuarters.Quarter> quarters, int x, int z) {
        // For an empty list the result is null. Otherwise BRICK from any quarter wins, else the
        // last post found.
        HellAdministration.Part found = null;
        for (HellQuarters.Quarter quarter : quarters) {
            HellAdministration.Part part = at(quarter, x, z);
            if (part == HellAdministration.Part.BRICK) {
                return part;
            }
            found = part == null ? found : part;
        }
        return found;
    }

    /** Steht hier die Verwaltung oder ein Viertel? Dann liegt dort kein Weg. */
    static boolean inSite(int x, int z) {
        // The administration is the square x -24..24, z -624..-576.
        if (Math.abs(x - 0) <= 24
                && Math.abs(z - -600) <= 24) {
            return true;
        }
        for (HellQuarters.Quarter quarter : HellQuarters.Quarter.values()) {
            if (Math.abs(x - quarter.anchorX) <= quarter.half
                    && Math.abs(z - quarter.anchorZ) <= quarter.half) {
                return true;
            }
        }
        return false;
    }

    /** Das Gelände, das die Wege brauchen: {@code {minX, maxX, minZ, maxZ}}. */
    static int[] bounds() {
        // The bounds start inverted so the first point sets them. The margin of 2 covers the
        // paving and the posts.
        int[] b = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (HellQuarters.Quarter quarter : HellQuarters.Quarter.values())
            for (int[] p : route(quarter)) {
                b[0] = Math.min(b[0], p[0] - 2);
                b[1] = Math.max(b[1], p[0] + 2);
                b[2] = Math.min(b[2], p[1] - 2);
                b[3] = Math.max(b[3], p[1] + 2);
            }
        return b;
    }

    /** Berührt die Laufbahn dieses Viertels das Gelände? */
    static boolean touches(HellQuarters.Quarter quarter, int minX, int maxX, int minZ, int maxZ) {
        int[][] route = route(quarter);
        int lx = Integer.MAX_VALUE, hx = Integer.MIN_VALUE, lz = Integer.MAX_VALUE, hz = Integer.MIN_VALUE;
        for (int[] p : route) {
            lx = Math.min(lx, p[0]);
            hx = Math.max(hx, p[0]);
            lz = Math.min(lz, p[1]);
            hz = Math.max(hz, p[1]);
        }
        // This tests the route's whole bounding box plus 2, inclusive, not each leg, so it can be
        // true between legs.
        return maxX >= lx - 2 && minX <= hx + 2 && maxZ >= lz - 2 && minZ <= hz + 2;
    }

    /**
     * Legt die Laufbahnen im Gelände aus - Spalte für Spalte, auf den obersten
     * festen Block.
     *
     * @return die Zahl der gesetzten Blöcke
     */
    static int lay(LevelAccessor level, List<HellQuarters.Quarter> quarters,
                   int dx, int dz, int minX, int maxX, int minZ, int maxZ, int flags) {
        if (quarters.isEmpty()) {
            return 0;
        }

        int written = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The scan never goes below -63.
        int bottom = Math.max(level.m_141937_(), -63);

        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++) {
                // World x minus dx gives the layout coordinate used by at().
                HellAdministration.Part part = at(quarters, x - dx, z - dz);
                if (part == null) {
                    continue;
                }

                int y;
                // The scan starts at 91. The first block that fails both checks is taken as
                // ground. If none is found, the column is skipped.
                for (y = HellAdministration.CLEAR_TOP; y > bottom; y--) {
                    BlockState here = level.m_8055_(cursor.m_122178_(x, y, z));
                    if (!here.m_60795_() && !here.m_247087_()) {
                        break;
                    }
                }
                if (y <= bottom) {
                    continue;
                }

                // Brick replaces the ground block itself. A post stands on top of it, with three
                // blocks of BONE and the lantern at y+4, all capped at 91.
                if (part == HellAdministration.Part.BRICK) {
                    written += set(level, cursor.m_122178_(x, y, z), HellAdministration.Part.BRICK, flags);
                } else {
                    for (int up = 1; up <= 3 && y + up <= HellAdministration.CLEAR_TOP; up++) {
                        written += set(level, cursor.m_122178_(x, y + up, z), HellAdministration.Part.BONE, flags);
                    }
                    if (y + 4 <= HellAdministration.CLEAR_TOP) {
                        written += set(level, cursor.m_122178_(x, y + 4, z), HellAdministration.Part.SOUL_LANTERN, flags);
                    }
                }
            }
        return written;
    }

    private static int set(LevelAccessor level, BlockPos pos, HellAdministration.Part part, int flags) {
        BlockState want = HellAdministrationFeature.state(part);
        // Unchanged blocks are neither written nor counted, so lay returns only real changes.
        if (level.m_8055_(pos).equals(want)) {
            return 0;
        }
        level.m_7731_(pos, want, flags);
        return 1;
    }

    /**
     * Prüft die Wege: Anfang am Tor, Ende am Eingang, keine schrägen Stücke,
     * Abstand zu DragonMineZ' Regionen und Janemba, Laternenpfosten.
     *
     * @return die gefundenen Fehler
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        for (HellQuarters.Quarter quarter : HellQuarters.Quarter.values()) {
            int[][] route = route(quarter);
            if (route[0][0] != 0 || route[0][1] != AVENUE_Z) {
                wrong.add("the way to the " + quarter.id + " does not start at the gate, outside the administration");
            }
            int[] end = route[route.length - 1];
            if (end[0] != quarter.anchorX || end[1] != quarter.anchorZ + quarter.half + 1) {
                wrong.add("the way to the " + quarter.id + " does not end at its entry");
            }

            int posts = 0;
            for (int leg = 0; leg + 1 < route.length; leg++) {
                int[] a = route[leg];
                int[] b = route[leg + 1];
                // A slanted leg is reported and skipped, and the remaining legs are still checked.
                if (a[0] != b[0] && a[1] != b[1]) {
                    wrong.add("the way to the " + quarter.id + " has a slanted leg " + a[0] + "," + a[1] + " - " + b[0] + "," + b[1]);
                    continue;
                }
                // One component is zero, so this is the leg's length. Both ends are walked,
                // inclusive.
                int steps = Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]);
                for (int step = 0; step <= steps; step++) {
                    int x = a[0] + Integer.signum(b[0] - a[0]) * step;
                    int z = a[1] + Integer.signum(b[1] - a[1]) * step;
                    if (inSite(x, z)) {
                        wrong.add(String.format(Locale.ROOT,
                                "the way to the %s runs through a site at %d %d", quarter.id, x, z));
                        break;
                    }
                    // The 7x7 box around each step must stay at least 48 blocks from x -512..511,
                    // z -512..1535, and within radius 828 counting its margin of 3. Only the first
                    // offence per leg is reported.
                    if (HellRules.boxGap(x - 3, x + 3, z - 3, z + 3,
                            -512, 511,
                            -512, 1535) < 48.0
                            || Math.hypot(x, z) + 3.0 > 828.0) {
                        wrong.add(String.format(Locale.ROOT,
                                "the way to the %s comes near DragonMineZ' regions or Janemba at %d %d", quarter.id, x, z));
                        break;
                    }
                }
                // Posts on shared corners can be counted twice. Only zero matters.
                for (int x = Math.min(a[0], b[0]) - 3; x <= Math.max(a[0], b[0]) + 3; x++)
                    for (int z = Math.min(a[1], b[1]) - 3; z <= Math.max(a[1], b[1]) + 3; z++)
                        if (at(quarter, x, z) == HellAdministration.Part.BONE) {
                            posts++;
                        }
            }
            if (posts == 0) {
                wrong.add("the way to the " + quarter.id + " has no lantern post");
            }
            // This checks touches() itself: it must find the route at its own end, and not in a
            // far-off area.
            if (!touches(quarter, end[0], end[0], end[1], end[1]) || touches(quarter, 5000, 5100, 5000, 5100)) {
                wrong.add("the way to the " + quarter.id + " is not found where it runs");
            }
        }

        // Gleiches Tor, gleiche Strecke: ein Weg, nicht sieben.
        List<HellQuarters.Quarter> all = List.of(HellQuarters.Quarter.values());
        // These are the two detour corners. They are paved only if no site covers them.
        if (at(all, ROUND_X, AVENUE_Z) != HellAdministration.Part.BRICK
                || at(all, -ROUND_X, BACK_Z) != HellAdministration.Part.BRICK) {
            wrong.add("the ways are not one where they meet");
        }
        return wrong;
    }
}
