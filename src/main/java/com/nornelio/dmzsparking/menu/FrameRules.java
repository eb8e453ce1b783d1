package com.nornelio.dmzsparking.menu;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The rules the menu frame stands on, as pure functions with no world in them.
 *
 * The layout is computed from the screen, and everything it produces can be checked (selfTest).
 * It also decides which DragonMineZ screens a page of ours takes over.
 */
public final class FrameRules {

    /** The rows of the rail, in the order it shows them. */
    public enum Area { NOW, CHARACTER, WORLD, ALLIES, TRAVEL, SETTINGS }

    /** Every page of the menu, with the area it stands in and its key. */
    public enum Page {
        /**
         * The key, not name(), is the page's string form, and the two differ: STORY's key is
         * "episodes" and FIGHTERS' is "living_world".
         */
        NOW(Area.NOW, "now"),
        STATS(Area.CHARACTER, "stats"),
        SKILLS(Area.CHARACTER, "skills"),
        FORMS(Area.CHARACTER, "forms"),
        TECHNIQUES(Area.CHARACTER, "techniques"),
        MINIGAMES(Area.CHARACTER, "minigames"),
        MASTERS(Area.CHARACTER, "masters"),
        APPEARANCE(Area.CHARACTER, "appearance"),

        STORY(Area.WORLD, "episodes"),
        SIDE_QUESTS(Area.WORLD, "side_quests"),
        MOVIES(Area.WORLD, "movies"),
        ARENA(Area.WORLD, "arena"),

        COMPANIONS(Area.ALLIES, "companions"),
        FIGHTERS(Area.ALLIES, "living_world"),
        PARTY(Area.ALLIES, "party"),
        ABSORPTION(Area.ALLIES, "absorption"),

        ROUTES(Area.TRAVEL, "routes"),
        STAR_CHART(Area.TRAVEL, "star_chart"),
        TRANSMISSION(Area.TRAVEL, "transmission"),

        DRAGONMINEZ(Area.SETTINGS, "dragonminez"),
        SPARKING(Area.SETTINGS, "sparking"),
        STORY_SETTINGS(Area.SETTINGS, "story_settings"),
        HUD_LAYOUT(Area.SETTINGS, "hud_layout"),
        CAMERA(Area.SETTINGS, "camera"),
        FILES(Area.SETTINGS, "files"),
        TRACKER_PANEL(Area.SETTINGS, "tracker_panel"),

        /**
         * BOUNTIES and WIKI stand in WORLD but are declared last, so pagesOf(WORLD) lists them
         * after ARENA.
         */
        BOUNTIES(Area.WORLD, "bounties"), WIKI(Area.WORLD, "wiki");

        private final Area area;
        private final String key;
        Page(Area area, String key) { this.area = area; this.key = key; }
        public Area area() { return area; }
        public String key() { return key; }
    }

    /** A rectangle in UI pixels. */
    public record Box(int x, int y, int w, int h) {
        public int right() { return x + w; }
        public int bottom() { return y + h; }

        /**
         * Edges are exclusive, so boxes that only touch do not overlap. For example, (0,0,10,10)
         * and (10,0,10,10) do not overlap.
         */
        public boolean overlaps(Box o) {
            return x < o.right() && o.x < right() && y < o.bottom() && o.y < bottom();
        }
    }

    /** The three plates of the frame on one screen; the middle is what the plates leave free. */
    public record Plates(Box left, Box top, Box right) {}

    /** The bottom bar on one screen: one width per area, its left edge and its total width. */
    public record Bar(int[] widths, int left, int total) {}

    private FrameRules() {}

    public static final int MIN_WIDTH = 420;
    public static final int MIN_HEIGHT = 240;
    public static final int MARGIN = 8;
    public static final int SIDE_WIDTH = 150;
    public static final int PLATE_HEIGHT = 200;
    public static final int TOP_WIDTH = 124;
    public static final int TOP_HEIGHT = 44;
    public static final int ROW_GAP = 4;
    public static final int AREA_PAD = 26;
    public static final int MIN_AREA_PAD = 8;

    /** Where the plates stand: the side plates at the screen's edges, vertically centred above
     *  the bottom bar, and the title plate centred at the top. */
    public static Plates plates(int screenW, int screenH) {
        // Each side plate gets at most half of what the title plate and four margins leave of the
        // width. At 420 px that is (420 - 124 - 32) / 2 = 132 instead of 150.
        int side = Math.min(SIDE_WIDTH, (screenW - TOP_WIDTH - 4 * MARGIN) / 2);
        int areaTop = screenH - 50;              // the bottom bar's row
        int top = areaTop - ROW_GAP;             // and reach no further up than that
        // The plate keeps 8 px above and below inside the space over the bar. At 480x270, top =
        // 216, h = 200 and plateY = 8, which is the mockup the selfTest checks. At 420x240, h
        // shrinks to 170.
        int h = Math.min(PLATE_HEIGHT, top - 2 * 8);
        int plateY = Math.round((top - h) / 2f);
        Box left = new Box(MARGIN, plateY, side, h);
        Box right = new Box(screenW - MARGIN - side, plateY, side, h);
        Box title = new Box((screenW - TOP_WIDTH) / 2, MARGIN, TOP_WIDTH, TOP_HEIGHT);
        return new Plates(left, title, right);
    }

    /** The row pitch at which dataH rows of the 200 px design fill a plate of this height, floored
     *  so that the names stay readable. */
    public static float pitch(int dataH, Box plate) {
        // For example, 12 rows on a 170 px plate give 12 * 170 / 200 = 10.2 px. Anything below 9
        // is raised to 9.
        return Math.max(9f, dataH * plate.h() / (float) PLATE_HEIGHT);
    }

    /** The bottom bar: each area's word plus a pad, centred on the screen. */
    public static Bar bar(int[] areaWords, int screenW) {
        int n = areaWords.length;
        int words = 0;
        for (int w : areaWords) words += w;
        /* The gaps between the areas and the extra space at the bar's ends. */
        int fixed = ROW_GAP * Math.max(0, n - 1) + 8 + 22;
        int room = screenW - 2 * MARGIN - fixed;
        /* The pad shares out what the words leave of the room, between 8 and 26 px per area. */
        int gain = n == 0 ? 26 : Math.max(8, Math.min(26, (room - words) / n));
        int[] w = new int[n];
        int sum = 0;
        for (int i = 0; i < n; i++) { w[i] = areaWords[i] + gain; sum += w[i]; }
        /* Too wide for the room: squeeze every area by the same factor, down to 28 px at least. */
        if (sum > room && sum > 0) {
            // For example, {400, 400} at 420 px has room 370 for a sum of 816, so each 408 becomes
            // about 185. The 28 px minimum takes precedence over the factor.
            float k = room / (float) sum;
            sum = 0;
            for (int i = 0; i < n; i++) { w[i] = Math.max(28, (int) Math.floor(w[i] * k)); sum += w[i]; }
        }
        int total = sum + fixed;
        return new Bar(w, (screenW - total) / 2, total);
    }

    // ------------------------------------------------------------------
    // Overhaul
    // ------------------------------------------------------------------

    /** DragonMineZ' screens that a page of ours can stand in for. */
    public enum DmzScreen { STATS, PARTY, SKILLS, QUEST_TREE, MINIGAMES, CONFIG }

    /** The page that stands for each screen; the quest tree has none. */
    public static Page pageFor(DmzScreen s) {
        // The switch is exhaustive over DmzScreen, so a new screen does not compile until it gets
        // a case here.
        return switch (s) {
            case STATS -> Page.STATS;
            case PARTY -> Page.PARTY;
            case SKILLS -> Page.SKILLS;
            case MINIGAMES -> Page.MINIGAMES;
            case CONFIG -> Page.DRAGONMINEZ;
            case QUEST_TREE -> null;
        };
    }

    /** The pages whose screens are left to Overhaul while it is on. Empty: none are. */
    public static final Set<Page> OVERHAUL_EXTENDS = EnumSet.noneOf(Page.class);

    /** Does the menu take a screen over?
     *
     * Only if we actually have that page, and not if Overhaul is on and extends that screen.
     */
    public static Page takeOver(DmzScreen s, boolean overhaul, Set<Page> built) {
        Page p = pageFor(s);
        // A screen whose page is not in built stays with DragonMineZ. QUEST_TREE never maps to a
        // page.
        if (p == null || !built.contains(p)) return null;
        // With OVERHAUL_EXTENDS empty, the overhaul flag changes nothing. The selfTest requires
        // SKILLS, PARTY and MINIGAMES to be taken over with Overhaul on, so adding them to the set
        // fails it.
        return overhaul && OVERHAUL_EXTENDS.contains(p) ? null : p;
    }

    /** All pages that stand in one area, in declaration order. */
    public static List<Page> pagesOf(Area a) {
        List<Page> out = new ArrayList<>();
        for (Page p : Page.values()) {
            // The order follows declaration in Page, not key or name.
            if (p.area() == a) out.add(p);
        }
        return out;
    }

    // ------------------------------------------------------------------
    // proofs
    // ------------------------------------------------------------------

    /** An empty list when the rules hold, otherwise the first one that does not. */
    public static List<String> selfTest() {
        String error = firstProblem();
        // The list holds at most one entry, because checking stops at the first broken rule.
        return error == null ? List.of() : List.of(error);
    }

    private static String firstProblem() {
        // 420x240 is MIN_WIDTH by MIN_HEIGHT. 427 adds an odd width for the rounding, and
        // 2000x1080 adds a large screen.
        int[][] sizes = {{420, 240}, {427, 240}, {480, 270}, {420, 400}, {640, 360}, {1000, 540}, {2000, 1080}};
        int[] bar = {18, 54, 78, 36, 36};

        for (int[] s : sizes) {
            Plates p = plates(s[0], s[1]);
            String at = s[0] + "x" + s[1] + ": ";

            /* No two plates overlap, none leaves the screen or reaches the bottom bar, and the
             * middle leaves room for the player. */
            if (p.left().overlaps(p.right()) || p.left().overlaps(p.top()) || p.right().overlaps(p.top()))
                return at + "plates overlap " + p;
            if (p.left().x() < 0 || p.right().right() > s[0] || p.top().y() < 0 || p.left().y() < 0)
                return at + "a plate leaves the screen " + p;
            // This repeats plates' bar row: 50 px up from the bottom, with ROW_GAP above it.
            int areaTop = s[1] - 50;
            if (p.left().bottom() > areaTop - 4 || p.right().bottom() > areaTop - 4)
                return at + "plates reach the page row " + p;
            // 124 is TOP_WIDTH, so the middle must be at least as wide as the title plate. At 420
            // px the middle is 280 - 140 = 140.
            if (p.right().x() - p.left().right() < 124)
                return at + "no free middle for the player " + p;

            /* The stats page's rows have to fit the side plate. */
            if (p.left().h() < 160 || p.left().w() < 128)
                return at + "side plate too small for the stats page " + p.left();
            // Four 11-row pitches and six 12-row pitches must stack inside the plate. At 200 px
            // they take 44 + 72 = 116.
            if (pitch(12, p.left()) < 9f || pitch(11, p.left()) * 4 + pitch(12, p.left()) * 6 > p.left().h())
                return at + "rows do not fit the plate";

            Bar b = bar(bar, s[0]);
            if (b.left() < 8 || b.left() + b.total() > s[0] - 8)
                return at + "bar leaves the screen left " + b.left() + " total " + b.total();
            for (int i = 0; i < bar.length; i++) {
                // Below 480 px the squeeze may take an area under its word plus 8, so this check
                // starts at 480.
                if (s[0] >= 480 && b.widths()[i] < bar[i] + 8)
                    return at + "area " + i + " lost its word";
            }
        }

        /* At 480x270 the frame is exactly the approved mockup. */
        Plates ref = plates(480, 270);
        if (!ref.left().equals(new Box(8, 8, 150, 200))
                || !ref.right().equals(new Box(322, 8, 150, 200))
                || !ref.top().equals(new Box(178, 8, 124, 44)))
            return "480x270 is not the approved mockup: " + ref;

        /* An overlong bar is squeezed to the screen. */
        if (bar(new int[]{400, 400}, 420).total() > 420)
            return "an overlong bar is not squeezed";

        /* Only a built page takes its screen over, with Overhaul and without. */
        Set<Page> built = EnumSet.of(Page.STATS);
        for (DmzScreen s : DmzScreen.values())
            for (boolean overhaul : new boolean[]{false, true}) {
                Page got = takeOver(s, overhaul, built);
                Page want = s == DmzScreen.STATS ? Page.STATS : null;
                if (got != want)
                    return "take-over " + s + " overhaul=" + overhaul + ": " + got + " instead of " + want;
            }
        if (takeOver(DmzScreen.QUEST_TREE, false, EnumSet.allOf(Page.class)) != null)
            return "the quest tree was taken over";
        if (takeOver(DmzScreen.MINIGAMES, true, EnumSet.of(Page.MINIGAMES)) != Page.MINIGAMES)
            return "Overhaul kept a screen it does not extend";
        /* With Overhaul on, the skills and party screens are still taken over. */
        if (takeOver(DmzScreen.SKILLS, true, EnumSet.of(Page.SKILLS)) != Page.SKILLS
                || takeOver(DmzScreen.PARTY, true, EnumSet.of(Page.PARTY)) != Page.PARTY)
            return "Overhaul kept DragonMineZ' skills or party screen, which our pages read since 29.10.2026";

        /* Every area has a page, and the character row holds the minigames but not absorption. */
        for (Area a : Area.values())
            if (pagesOf(a).isEmpty()) return "area without pages: " + a;
        // Reaching here means every earlier rule held, so null means no problem.
        if (!pagesOf(Area.CHARACTER).contains(Page.ABSORPTION) && pagesOf(Area.CHARACTER).contains(Page.MINIGAMES))
            return null;
        return "CHARACTER is not the accepted row";
    }
}
