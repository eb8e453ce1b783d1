/*
 * Models the sparking menu as a graph of pages and checks that each visible page can be reached
 * from NOW and that no locked page can be opened. It does this for every combination of world
 * type, story pause, bar mixin, unlock gates and tab layout. Visibility comes from shows and
 * pagesOf, bar edges come from clicks with row and switcher, and NOW's extra targets come from the
 * cards NowPlan can produce. walk turns one Case into these edge sets and runs a breadth-first
 * reach over them, and check runs walk over every case from cases and collects readable
 * complaints. The walkBefore variants swap in a different row or card rule so check can confirm
 * the walk reports missing or leaked pages under those rules.
 */
package com.nornelio.dmzsparking.client.menu;

import com.nornelio.dmzsparking.menu.MenuRoute;
import com.nornelio.dmzsparking.menu.NowPlan;
import com.nornelio.dmzsparking.story.StoryModules;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

public final class MenuReach {

    /**
     * Targets of a page that does not carry this menu's bar (see clicks): from such a page only
     * these six pages count as one click away.
     */
    static final List<SparkingMenu.Page> DMZ_SYMBOLS = List.of(
            SparkingMenu.Page.PARTY, SparkingMenu.Page.STATS,
            SparkingMenu.Page.SKILLS, SparkingMenu.Page.SAGAS,
            SparkingMenu.Page.TRAINING, SparkingMenu.Page.CONFIG);

    /**
     * A row of at least two pages of one area, shown as tabs or a switcher; lent is true only when
     * row gave NOW another area's row.
     */
    public record Row(SparkingMenu.Area area, List<SparkingMenu.Page> pages, boolean lent) {}

    /**
     * Neighbours of a page within a row: previous and next wrap around, and onShown is false when
     * the page is not in the row, in which case shown is the row's first page.
     */
    public record Switcher(SparkingMenu.Page previous, SparkingMenu.Page shown,
                           SparkingMenu.Page next, int index, boolean onShown) {}

    private MenuReach() {}

    /**
     * A page shows when its world tag matches (ANY always, DYNAMIC only in dynamic worlds, CLASSIC
     * only outside them) and its unlock is NONE or passes the given test.
     */
    public static boolean shows(SparkingMenu.Page page, boolean dynamic,
                                Predicate<SparkingMenu.Unlock> unlocked) {
        boolean world = switch (page.world()) {
            case ANY -> true;
            case DYNAMIC -> dynamic;
            case CLASSIC -> !dynamic;
        };
        return world && (page.unlock() == SparkingMenu.Unlock.NONE || unlocked.test(page.unlock()));
    }

    /**
     * Keeps Page enum declaration order, so the first entry is what first() and the bar treat as
     * the area's entry page; an area with nothing visible yields an empty list.
     */
    public static List<SparkingMenu.Page> pagesOf(SparkingMenu.Area area, boolean dynamic,
                                                  Predicate<SparkingMenu.Unlock> unlocked) {
        List<SparkingMenu.Page> out = new ArrayList<>();
        for (SparkingMenu.Page page : SparkingMenu.Page.values())
            if (page.area() == area && shows(page, dynamic, unlocked)) out.add(page);
        return out;
    }

    /**
     * An empty area falls back to NOW, so a caller always gets a page to open.
     */
    public static SparkingMenu.Page first(List<SparkingMenu.Page> pages) {
        return pages.isEmpty() ? SparkingMenu.Page.NOW : pages.get(0);
    }

    /**
     * Uses the page's own area row when that area has at least two visible pages. Only NOW may
     * borrow one: the first area in Area order, skipping NOW, that has two or more visible pages
     * and a DragonMineZ first page becomes a lent row. Any other page without its own row gets
     * null.
     */
    public static Row row(SparkingMenu.Page current, Function<SparkingMenu.Area, List<SparkingMenu.Page>> pagesOf) {
        Row own = ownRow(current, pagesOf);
        if (own == null && current == SparkingMenu.Page.NOW) {
            for (SparkingMenu.Area area : SparkingMenu.Area.values()) {
                if (area == SparkingMenu.Area.NOW) continue;
                List<SparkingMenu.Page> pages = pagesOf.apply(area);
                if (pages.size() >= 2 && pages.get(0).dragonMineZ()) return new Row(area, pages, true);
            }
        }
        return own;
    }

    /**
     * Null for a null page, a page without an area, or an area with fewer than two visible pages,
     * since one page gives nothing to switch to.
     */
    static Row ownRow(SparkingMenu.Page current, Function<SparkingMenu.Area, List<SparkingMenu.Page>> pagesOf) {
        if (current == null || current.area() == null) return null;
        List<SparkingMenu.Page> pages = pagesOf.apply(current.area());
        return pages.size() >= 2 ? new Row(current.area(), pages, false) : null;
    }

    /**
     * Requires a non-empty list, since n is used as a modulus. With [A, B, C], current C gives at
     * 2, previous (2+3-1)%3=1 so B, and next 3%3=0 so A; a current not in the list gives at -1 and
     * index 0, so shown is A with previous C, next B and onShown false.
     */
    public static Switcher switcher(List<SparkingMenu.Page> pages, SparkingMenu.Page current) {
        int n = pages.size();
        int at = pages.indexOf(current);
        int index = Math.max(0, at);
        return new Switcher(pages.get((index + n - 1) % n), pages.get(index),
                pages.get((index + 1) % n), index, at >= 0);
    }

    /**
     * Pages a NOW card can open. The switch expression has no default, so a new card constant will
     * not compile until it is mapped here. STORY goes to EPISODES in dynamic worlds and SAGAS
     * otherwise, while DIFFICULTY, ARENA and AROUND_YOU open no page.
     */
    public static List<SparkingMenu.Page> cardPages(NowPlan.Card card, boolean dynamic) {
        return switch (card) {
            case STORY -> List.of(dynamic ? SparkingMenu.Page.EPISODES : SparkingMenu.Page.SAGAS);
            case STORY_WAITING -> List.of(SparkingMenu.Page.EPISODES);
            case SIDE_QUESTS -> List.of(SparkingMenu.Page.SIDE_QUESTS);
            case DIFFICULTY -> List.of();
            case PROLOGUE -> List.of(SparkingMenu.Page.TRAINING, SparkingMenu.Page.MASTERS);
            case GET_STRONGER -> List.of(SparkingMenu.Page.STATS,
                    SparkingMenu.Page.TRAINING, SparkingMenu.Page.SKILLS);
            case ARENA, AROUND_YOU -> List.of();
            case INVITE -> List.of(SparkingMenu.Page.SAGAS);
        };
    }

    /**
     * walk seeds NOW's extra targets with this list before adding the card pages.
     */
    public static final List<SparkingMenu.Page> HEADER_PAGES = List.of();

    /**
     * Links a page has outside the bar: SIDE_QUESTS and MOVIES each point to SAGAS. walk counts
     * these when deciding what opens, but not when deciding what the bar reaches.
     */
    public static List<SparkingMenu.Page> pageButtons(SparkingMenu.Page page) {
        return switch (page) {
            case SIDE_QUESTS, MOVIES -> List.of(SparkingMenu.Page.SAGAS);
            default -> List.of();
        };
    }

    /**
     * A DragonMineZ page can always be opened from a card; any other page only when it shows.
     */
    public static boolean opens(SparkingMenu.Page page, boolean shows) {
        return page.dragonMineZ() || shows;
    }

    /**
     * Also lets SIDE_QUESTS open unconditionally. Only walkBeforeSideQuestGate uses this, so check() can
     * confirm that the walk reports it as a leak.
     */
    static boolean opensBeforeSideQuestGate(SparkingMenu.Page page, boolean shows) {
        return page == SparkingMenu.Page.SIDE_QUESTS || opens(page, shows);
    }

    /**
     * Collects every card NowPlan.plan can return for this world type. It feeds plan each listed
     * reason string with all 32 settings of five flags, in two fixed variants of the remaining
     * fields, so it runs 6 × 32 × 2 = 384 plans.
     */
    public static Set<NowPlan.Card> possibleCards(boolean dynamic) {
        Set<NowPlan.Card> out = EnumSet.noneOf(NowPlan.Card.class);
        for (String reason : new String[]{"", "PROLOGUE_PENDING", "DIFFICULTY", "ACTIVE",
                "PREREQUISITE", "STORY_OVER"}) {
            // every combination of the five flags below
            for (int bits = 0; bits < 32; bits++) {
                // Bits 0 to 4 pick invite, classicQuest, side, arena and online; bits 13 (binary
                // 01101) sets invite, side 1 and arena QUEUED, with classicQuest false and online
                // 0.
                boolean invite = (bits & 1) != 0;
                boolean classicQuest = (bits & 2) != 0;
                int side = (bits & 4) != 0 ? 1 : 0;
                String arena = (bits & 8) != 0 ? "QUEUED" : "FREE";
                int online = (bits & 0x10) != 0 ? 1 : 0;
                out.addAll(NowPlan.plan(new NowPlan.Facts(dynamic, reason, true, false,
                        invite, classicQuest, 1, true, side, side, arena, "", false, 0, online)));
                out.addAll(NowPlan.plan(new NowPlan.Facts(dynamic, reason, false, false,
                        invite, classicQuest, 0, false, side, 0, arena, "", false, 0, online)));
            }
        }
        return out;
    }

    /**
     * One configuration to walk: unlocked holds the gates that pass, and tabs chooses the full tab
     * row over the previous/next switcher in clicks.
     */
    public record Case(boolean worldDynamic, boolean storyPaused, boolean barMixin,
                       Set<SparkingMenu.Unlock> unlocked, boolean tabs) {
        /**
         * Takes the world type from the story flag of StoryModules.resolve rather than from
         * worldDynamic alone, so storyPaused also feeds it.
         */
        public boolean dynamic() {
            return StoryModules.resolve(storyPaused, "", worldDynamic, true, true).story();
        }

        /**
         * Compact label used in check's complaints; a set of five unlocks prints as all, which
         * matches cases() turning on every gate it varies.
         */
        @Override public String toString() {
            return (worldDynamic ? "dynamic" : "classic")
                    + (storyPaused ? "/paused" : "/running")
                    + (barMixin ? "/mixin on" : "/mixin off")
                    + "/unlocked " + (unlocked.isEmpty() ? "none"
                    : unlocked.size() == 5 ? "all" : unlocked)
                    + (tabs ? "/wide" : "/narrow");
        }
    }

    /**
     * Result of one walk: reached holds pages reached by bar clicks only, opened holds pages
     * reached by any route, and green means all four problem lists are empty.
     */
    public record Walk(Set<SparkingMenu.Page> reached, Set<SparkingMenu.Page> opened,
                       List<SparkingMenu.Page> missing, List<SparkingMenu.Page> stranded,
                       List<SparkingMenu.Page> noInnerWay, List<SparkingMenu.Page> leaked) {
        public boolean green() {
            return missing.isEmpty() && stranded.isEmpty() && noInnerWay.isEmpty() && leaked.isEmpty();
        }
    }

    /**
     * Walk with the lending row rule and the normal card rule; check reports every non-empty
     * problem list it produces.
     */
    public static Walk walk(Case c) {
        return walk(c, MenuReach::row, MenuReach::opens);
    }

    /**
     * Same walk with ownRow, so NOW never borrows another area's row.
     */
    public static Walk walkBeforeLending(Case c) {
        return walk(c, MenuReach::ownRow, MenuReach::opens);
    }

    public static Walk walkBeforeSideQuestGate(Case c) {
        return walk(c, MenuReach::row, MenuReach::opensBeforeSideQuestGate);
    }

    /**
     * Computes each area's visible pages once, then builds two edge maps per page: inner from bar
     * clicks, and any from bar clicks plus page buttons. NOW's card targets are added only to
     * NOW's any-set. A visible page not in reached is missing, and a hidden non-DragonMineZ page
     * in opened is leaked, so DragonMineZ pages are never counted as leaks.
     */
    private static Walk walk(Case c, BiFunction<SparkingMenu.Page, Function<SparkingMenu.Area, List<SparkingMenu.Page>>,
                                Row> rowRule,
                             BiPredicate<SparkingMenu.Page, Boolean> cardRule) {
        boolean dynamic = c.dynamic();
        Predicate<SparkingMenu.Unlock> unlocked = c.unlocked()::contains;
        Map<SparkingMenu.Area, List<SparkingMenu.Page>> areaPages =
                new EnumMap<>(SparkingMenu.Area.class);
        for (SparkingMenu.Area area : SparkingMenu.Area.values())
            areaPages.put(area, pagesOf(area, dynamic, unlocked));
        // Every area is filled above, so this lookup never yields null for an Area constant.
        Function<SparkingMenu.Area, List<SparkingMenu.Page>> pagesOf = areaPages::get;

        Map<SparkingMenu.Page, Set<SparkingMenu.Page>> inner = new EnumMap<>(SparkingMenu.Page.class);
        Map<SparkingMenu.Page, Set<SparkingMenu.Page>> any = new EnumMap<>(SparkingMenu.Page.class);
        for (SparkingMenu.Page page : SparkingMenu.Page.values()) {
            Set<SparkingMenu.Page> bar = clicks(page, c, pagesOf, rowRule);
            inner.put(page, bar);
            Set<SparkingMenu.Page> all = EnumSet.noneOf(SparkingMenu.Page.class);
            all.addAll(bar);
            all.addAll(pageButtons(page));
            any.put(page, all);
        }

        // This is the same set object stored in any, so adding to it changes NOW's edges; NOW's
        // inner set stays separate, which keeps card targets out of reached.
        Set<SparkingMenu.Page> fromNow = any.get(SparkingMenu.Page.NOW);
        List<SparkingMenu.Page> nowTargets = new ArrayList<>(HEADER_PAGES);
        for (NowPlan.Card card : possibleCards(dynamic)) nowTargets.addAll(cardPages(card, dynamic));
        // cardRule decides from the target and whether it shows; with opens, a hidden
        // non-DragonMineZ target is dropped.
        for (SparkingMenu.Page target : nowTargets)
            if (cardRule.test(target, shows(target, dynamic, unlocked))) fromNow.add(target);

        Set<SparkingMenu.Page> reached = reach(SparkingMenu.Page.NOW, inner);
        Set<SparkingMenu.Page> opened = reach(SparkingMenu.Page.NOW, any);
        List<SparkingMenu.Page> missing = new ArrayList<>();
        List<SparkingMenu.Page> leaked = new ArrayList<>();
        for (SparkingMenu.Page page : SparkingMenu.Page.values()) {
            boolean shows = shows(page, dynamic, unlocked);
            if (shows && !reached.contains(page)) missing.add(page);
            if (!shows && !page.dragonMineZ() && opened.contains(page)) leaked.add(page);
        }
        // When the hub key routes to NOW, every opened page has a way back without bar clicks, so
        // stranded stays empty.
        boolean hubKeyOpensNow = MenuRoute.route(MenuRoute.Opening.HUB_KEY, false)
                == MenuRoute.Target.NOW;
        List<SparkingMenu.Page> stranded = new ArrayList<>();
        List<SparkingMenu.Page> noInnerWay = new ArrayList<>();
        // A separate reach over inner edges from each opened page looks for a path back to NOW;
        // noInnerWay flags pages without one that still show this menu's bar, whatever the hub key
        // does.
        for (SparkingMenu.Page page : opened) {
            boolean innerBack = reach(page, inner).contains(SparkingMenu.Page.NOW);
            if (!innerBack && !hubKeyOpensNow) stranded.add(page);
            if (!innerBack && carriesBar(page, c)) noInnerWay.add(page);
        }
        return new Walk(reached, opened, missing, stranded, noInnerWay, leaked);
    }

    /**
     * Non-DragonMineZ pages always carry the bar; DragonMineZ pages carry it only when the bar
     * mixin is on.
     */
    private static boolean carriesBar(SparkingMenu.Page page, Case c) {
        return !page.dragonMineZ() || c.barMixin();
    }

    /**
     * Builds one page's bar targets. A page without the bar gets only DMZ_SYMBOLS. Otherwise it
     * gets the first visible page of every non-empty area other than its own, CONFIG, and its row:
     * all row pages with tabs, or previous and next with the switcher, plus the row's first page
     * when the page is not in the row, as for NOW with a lent row.
     */
    private static Set<SparkingMenu.Page> clicks(SparkingMenu.Page page, Case c,
                                                 Function<SparkingMenu.Area, List<SparkingMenu.Page>> pagesOf,
                                                 BiFunction<SparkingMenu.Page,
                                                         Function<SparkingMenu.Area, List<SparkingMenu.Page>>,
                                                         Row> rowRule) {
        Set<SparkingMenu.Page> out = EnumSet.noneOf(SparkingMenu.Page.class);
        if (!carriesBar(page, c)) {
            out.addAll(DMZ_SYMBOLS);
            return out;
        }
        for (SparkingMenu.Area area : SparkingMenu.Area.values()) {
            List<SparkingMenu.Page> pages = pagesOf.apply(area);
            if (!pages.isEmpty() && !pages.contains(page)) out.add(first(pages));
        }
        out.add(SparkingMenu.Page.CONFIG);
        Row row = rowRule.apply(page, pagesOf);
        if (row != null) {
            if (c.tabs()) {
                out.addAll(row.pages());
            } else {
                Switcher s = switcher(row.pages(), page);
                out.add(s.previous());
                out.add(s.next());
                if (!s.onShown()) out.add(s.shown());
            }
        }
        // Drops the page itself so no self-edge is recorded; the DMZ_SYMBOLS branch returns before
        // this step.
        out.remove(page);
        return out;
    }

    /**
     * Breadth-first search in which every page met must have an entry in edges, which walk ensures
     * by filling each Page; the start page is in the result even when it has no edges.
     */
    private static Set<SparkingMenu.Page> reach(SparkingMenu.Page from,
                                                Map<SparkingMenu.Page, Set<SparkingMenu.Page>> edges) {
        Set<SparkingMenu.Page> seen = EnumSet.of(from);
        Deque<SparkingMenu.Page> todo = new ArrayDeque<>(List.of(from));
        while (!todo.isEmpty()) {
            for (SparkingMenu.Page next : edges.get(todo.poll()))
                if (seen.add(next)) todo.add(next);
        }
        return seen;
    }

    /**
     * Enumerates 2 world types × 2 pause states × 2 mixin states × 32 gate subsets × 2 layouts =
     * 512 cases. Bit i of mask turns on gates[i], so mask 5 unlocks ABSORBED and ROUTES.
     */
    public static List<Case> cases() {
        List<Case> out = new ArrayList<>();
        SparkingMenu.Unlock[] gates = {SparkingMenu.Unlock.ABSORBED, SparkingMenu.Unlock.MASTERS,
                SparkingMenu.Unlock.ROUTES, SparkingMenu.Unlock.FILMS, SparkingMenu.Unlock.COMPANIONS};
        for (boolean world : new boolean[]{true, false})
            for (boolean paused : new boolean[]{true, false})
                for (boolean mixin : new boolean[]{false, true})
                    for (int mask = 0; mask < (1 << gates.length); mask++) {
                        Set<SparkingMenu.Unlock> unlocked = EnumSet.noneOf(SparkingMenu.Unlock.class);
                        for (int i = 0; i < gates.length; i++)
                            if ((mask & (1 << i)) != 0) unlocked.add(gates[i]);
                        for (boolean tabs : new boolean[]{true, false})
                            out.add(new Case(world, paused, mixin, unlocked, tabs));
                    }
        return out;
    }

    public static List<String> check() {
        List<String> complaints = new ArrayList<>();
        // Unlock must hold exactly the five gates varied in cases() plus NONE; a new constant left
        // out of cases() would go untested.
        if (SparkingMenu.Unlock.values().length != 6)
            complaints.add("an unlock was added or removed - cases() must try it on and off");
        for (Case c : cases()) {
            Walk w = walk(c);
            if (!w.missing().isEmpty()) complaints.add(c + ": not reachable from NOW - " + w.missing());
            if (!w.stranded().isEmpty()) complaints.add(c + ": no way back to NOW - " + w.stranded());
            if (!w.noInnerWay().isEmpty()) complaints.add(c + ": our bar but no click back to NOW - "
                    + w.noInnerWay());
            if (!w.leaked().isEmpty()) complaints.add(c + ": a locked page opens - " + w.leaked());
        }
        // Self-test of the walk: with every unlock on, the walk without lending must report
        // MASTERS missing, which shows that only the lent row reaches it.
        Case allUnlocked = new Case(true, true, false, EnumSet.allOf(SparkingMenu.Unlock.class), true);
        if (!walkBeforeLending(allUnlocked).missing().contains(SparkingMenu.Page.MASTERS))
            complaints.add("the walk does not see K11: without the lent row MASTERS should be out of reach ("
                    + allUnlocked + ")");
        // With nothing unlocked, the card rule that always opens SIDE_QUESTS must show up as a
        // leak of SIDE_QUESTS.
        Case noneUnlocked = new Case(true, true, false, EnumSet.noneOf(SparkingMenu.Unlock.class), true);
        if (!walkBeforeSideQuestGate(noneUnlocked).leaked().contains(SparkingMenu.Page.SIDE_QUESTS))
            complaints.add("the walk does not see B1: with the card rule of d1357f57 SIDE_QUESTS"
                    + " should open while the story is paused (" + noneUnlocked + ")");
        // With the story paused in a dynamic world and everything unlocked, none of these three
        // pages may be openable by any route.
        Case paused = new Case(true, true, false, EnumSet.allOf(SparkingMenu.Unlock.class), true);
        for (SparkingMenu.Page page : List.of(SparkingMenu.Page.EPISODES,
                SparkingMenu.Page.SIDE_QUESTS, SparkingMenu.Page.MOVIES))
            if (walk(paused).opened().contains(page))
                complaints.add(page + " opens while the story is paused");
        return complaints;
    }
}
