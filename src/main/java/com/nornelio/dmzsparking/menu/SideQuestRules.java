package com.nornelio.dmzsparking.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * DragonMineZ' side quests, reduced to the rules that decide what a player sees and can do. They
 * live here as plain values so they can be checked without a game or a player.
 */
public final class SideQuestRules {
    /** The number of quest givers shown. */
    public static final int GIVERS_SHOWN = 3;
    /** A tab's side padding around its text, at most. */
    public static final float TAB_SIDE = 8f;
    /** The smallest side padding before the label shrinks. */
    public static final float TAB_SIDE_MIN = 4f;
    /** The gap between a tab's text and its figure. */
    public static final float TAB_INNER = 5f;
    /** The smallest text scale at which a row still counts as fitting. */
    public static final float TAB_TEXT_MIN_SCALE = 0.6f;

    /** Where a quest stands for this player. */
    public enum State { LOCKED, AVAILABLE, FAILED, ACTIVE, CLAIMABLE, DONE }

    /** What a quest's one button may do. */
    public enum Action { NONE, START, RESUMMON, TRACK, CLAIM, CLAIM_AT_NPC, ASK_GIVER }

    private SideQuestRules() {}

    /**
     * Where the quest stands: completion wins over activity, activity over failure, and only an
     * available quest is ever offered.
     */
    public static State state(boolean completed, boolean rewardUnclaimed, boolean active,
            boolean failed, boolean available) {
        // Completion is checked first, so a completed quest that is still flagged active reports
        // CLAIMABLE or DONE.
        if (completed) return rewardUnclaimed ? State.CLAIMABLE : State.DONE;
        if (active) return State.ACTIVE;
        if (failed) return State.FAILED;
        // LOCKED is whatever is neither completed, active, failed nor available.
        return available ? State.AVAILABLE : State.LOCKED;
    }

    /** What the menu shows: never a locked quest, and a secret quest only once it is past available. */
    public static boolean shows(State state, boolean hidden) {
        if (state == State.LOCKED) return false;
        // Hiding only applies to AVAILABLE, so a hidden quest that has failed is still shown.
        return !(hidden && state == State.AVAILABLE);
    }

    /**
     * What the button does for a state. Outside the tree, an available quest with a giver points at
     * the giver, and an active one offers nothing.
     */
    public static Action action(State state, boolean inTree, boolean npcOnlyClaim, boolean hasGiver,
            boolean enemiesMissing, boolean resummonReady, boolean tracked) {
        return switch (state) {
            case CLAIMABLE -> npcOnlyClaim ? Action.CLAIM_AT_NPC : Action.CLAIM;
            // A failed quest is offered exactly like an available one, so START restarts it.
            case AVAILABLE, FAILED -> (!inTree && hasGiver) ? Action.ASK_GIVER : Action.START;
            // RESUMMON needs both the enemies to be missing and the resummon to be ready.
            // Otherwise a tracked quest offers nothing and an untracked one offers TRACK.
            case ACTIVE -> !inTree ? Action.NONE
                    : (enemiesMissing && resummonReady) ? Action.RESUMMON
                    : tracked ? Action.NONE : Action.TRACK;
            case DONE, LOCKED -> Action.NONE;
        };
    }

    /** Which objective types are counted: KILL, ITEM and SKILL. */
    public static boolean counted(String type) {
        return "KILL".equals(type) || "ITEM".equals(type) || "SKILL".equals(type);
    }

    /**
     * The objective the rail foregrounds: the first one short of its target, where a turn-in skips
     * the objectives resolved by talking. {@code -1} when all are met.
     */
    public static int currentObjective(int[] progress, int[] required, boolean[] viaTalk,
            boolean turnIn) {
        for (int i = 0; i < progress.length; i++) {
            // viaTalk is read only on a turn-in, and then it must be at least as long as progress.
            // required must always be at least as long as progress.
            if (turnIn && viaTalk[i]) continue;
            if (progress[i] < required[i]) return i;
        }
        return -1;
    }

    /** Which section a state reports under; LOCKED and FAILED fold into AVAILABLE. */
    public static Section section(State state) {
        return switch (state) {
            case CLAIMABLE -> Section.REWARD;
            // LOCKED still maps to a section here, even though shows() never lets it through.
            case AVAILABLE, FAILED, LOCKED -> Section.AVAILABLE;
            case ACTIVE -> Section.ACTIVE;
            case DONE -> Section.DONE;
        };
    }

    /** A state's sort weight; the tracked active quest rises to the top. */
    public static int rank(State state, boolean tracked) {
        // Lower sorts first: the tracked active quest is 0, other active quests 1, and then
        // claimable, failed, available, done and locked.
        return switch (state) {
            case CLAIMABLE -> 2;
            case FAILED -> 3;
            case ACTIVE -> tracked ? 0 : 1;
            case AVAILABLE -> 4;
            case DONE -> 5;
            case LOCKED -> 6;
        };
    }

    /** The sections a state reports under. */
    public enum Section { ACTIVE, REWARD, AVAILABLE, DONE }

    /** The four tabs, in order. */
    public enum Tab { REWARDS, ACTIVE, AVAILABLE, DONE }

    /** Which tab a state belongs to; LOCKED has none. */
    public static Tab tabOf(State state) {
        return switch (state) {
            case CLAIMABLE -> Tab.REWARDS;
            case ACTIVE -> Tab.ACTIVE;
            case AVAILABLE, FAILED -> Tab.AVAILABLE;
            case DONE -> Tab.DONE;
            // Callers must handle null, because LOCKED has no tab.
            case LOCKED -> null;
        };
    }

    /** The tab a player is put on: the first one, in tab order, that has anything in it, else the first. */
    public static Tab defaultTab(int[] countPerTab) {
        for (Tab tab : Tab.values()) {
            // A null or short array counts the missing tabs as empty. When every tab is empty, the
            // first tab, REWARDS, is returned.
            if (countPerTab != null && tab.ordinal() < countPerTab.length && countPerTab[tab.ordinal()] > 0) return tab;
        }
        return Tab.values()[0];
    }

    /** Whether a tab begins folded: only the finished tab, and not while searching. */
    public static boolean startsCollapsed(Tab tab, boolean searching) {
        return tab == Tab.DONE && !searching;
    }

    /** Findable by its title or its giver, case-blind; an empty query finds everything. */
    public static boolean matches(String query, String title, String giver) {
        // A whitespace-only query counts as empty. A null title or giver never matches.
        if (query == null || query.isBlank()) return true;
        String wanted = query.trim().toLowerCase(Locale.ROOT);
        if (title != null && title.toLowerCase(Locale.ROOT).contains(wanted)) return true;
        if (giver != null && giver.toLowerCase(Locale.ROOT).contains(wanted)) return true;
        return false;
    }

    /** The distinct, non-blank givers in list order, at most {@code max} of them. */
    public static List<String> givers(List<String> inListOrder, int max) {
        List<String> out = new ArrayList<>();
        for (String id : inListOrder) {
            // The size is checked before adding, so a max of zero or less returns an empty list.
            if (out.size() >= max) break;
            if (id != null && !id.isBlank() && !out.contains(id)) out.add(id);
        }
        return out;
    }

    /**
     * How a tab row fits one line. Each tab gets its text and figure and spends what is spare on
     * its side padding, up to {@link #TAB_SIDE}; when the row still cannot fit, the padding is held
     * at {@link #TAB_SIDE_MIN} and the text shrinks, never below {@link #TAB_TEXT_MIN_SCALE}.
     *
     * @param side      the padding each tab got
     * @param textScale the text scale (1 when the labels fit at full size)
     * @param fits      whether the row fit without going below the smallest scale
     */
    public record TabFit(float[] widths, float side, float textScale, boolean fits) {}

    /** Fit a row — see {@link TabFit}. */
    public static TabFit tabFit(float[] textWidths, float[] figureWidths, float gap, float row) {
        int n = textWidths.length;
        float text = 0f;
        // Gaps fall only between tabs: for 4 tabs there are 3.
        float fixed = gap * Math.max(0, n - 1);
        for (int i = 0; i < n; i++) {
            text += textWidths[i];
            fixed += figureWidths[i] + TAB_INNER;
        }
        // Math.max(1, n) keeps an empty row from dividing by zero. For example, with a row of 300,
        // 4 tabs, text of 160, figures of 10 and a gap of 4: fixed = 72 and the spare 68 / 8 =
        // 8.5, so the side is capped at 8.
        float side = Math.min(TAB_SIDE, (row - fixed - text) / (2 * Math.max(1, n)));
        float scale = 1f;
        if (side < TAB_SIDE_MIN) {
            side = TAB_SIDE_MIN;
            // With the same tabs in a row of 250, the side would be 2.25, so it is held at 4 and
            // the scale is (250 − 72 − 32) / 160 ≈ 0.91.
            scale = text <= 0f ? 1f
                    : Math.min(1f, (row - fixed - 2f * n * TAB_SIDE_MIN) / text);
        }
        // fits is decided before the clamp below. A row that does not fit is drawn at 0.6 and can
        // run past the row's width.
        boolean fits = scale >= TAB_TEXT_MIN_SCALE;
        scale = Math.max(TAB_TEXT_MIN_SCALE, scale);
        float[] widths = new float[n];
        for (int i = 0; i < n; i++) {
            widths[i] = 2f * side + textWidths[i] * scale + TAB_INNER + figureWidths[i];
        }
        return new TabFit(widths, side, scale, fits);
    }

}
