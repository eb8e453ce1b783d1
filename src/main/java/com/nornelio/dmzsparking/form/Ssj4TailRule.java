package com.nornelio.dmzsparking.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The tail rule for our Super Saiyan 4 forms: without a tail they may neither be started nor
 * selected from the Oozaru group. DragonMineZ' own answer for its forms is passed through.
 */
public final class Ssj4TailRule {

    /**
     * Our forms that require a tail, in lowercase.
     */
    public static final Set<String> TAIL_BOUND = Set.of("supersaiyan4fp", "supersaiyan4lb");

    /**
     * Set while {@link #withoutRule} runs a query past the rule on this thread.
     */
    private static final ThreadLocal<Boolean> SUSPENDED = ThreadLocal.withInitial(() -> false);

    private Ssj4TailRule() {
    }

    /**
     * Whether the form name is one of ours, ignoring case.
     */
    public static boolean isOurs(String form) {
        // Locale.ROOT keeps lowercasing independent of the server's locale. Null never matches.
        return form != null && TAIL_BOUND.contains(form.toLowerCase(Locale.ROOT));
    }

    /**
     * Whether the form needs a tail: DragonMineZ' answer, or one of our forms while the rule is not
     * suspended.
     */
    public static boolean tailBound(String form, boolean dragonMineZ) {
        // DragonMineZ' own answer wins even while the rule is suspended. Suspension only hides our
        // two forms.
        return dragonMineZ || (!SUSPENDED.get() && Ssj4TailRule.isOurs(form));
    }

    /**
     * Whether starting the form is refused because no tail is there.
     */
    public static boolean refusesStart(String form, boolean hasTail, boolean dragonMineZ) {
        // With a tail nothing is refused here, whatever DragonMineZ answers.
        return !hasTail && tailBound(form, dragonMineZ);
    }

    /**
     * Whether selecting one of our forms from the Oozaru group is refused because no tail is there.
     * Only a choice from the selection counts, not a next form that follows from the active one.
     */
    public static boolean refusesSelection(boolean hasTail, boolean fromSelection, String targetGroup, String selected) {
        // Passes false for DragonMineZ' answer, so only our forms are ever refused by this method.
        // DragonMineZ' own Oozaru forms are left to its own checks.
        return !hasTail && fromSelection && "oozaru".equalsIgnoreCase(targetGroup)
                && Ssj4TailRule.tailBound(selected, false);
    }

    /**
     * Runs a query with the rule suspended and returns its result unchanged.
     */
    public static <T> T withoutRule(Supplier<T> query) {
        // The previous value is restored instead of being cleared. A nested withoutRule therefore
        // leaves the outer call still suspended.
        boolean before = SUSPENDED.get();
        SUSPENDED.set(true);
        try {
            return query.get();
        } finally {
            // In finally, so an exception from the query cannot leave this thread suspended.
            SUSPENDED.set(before);
        }
    }

    /**
     * Self test of the rule; returns a description of everything that behaves wrongly.
     */
    public static List<String> check() {
        // An empty list means every case behaved as expected.
        List<String> wrong = new ArrayList<>();
        for (String form : TAIL_BOUND) {
            if (!refusesStart(form, false, false)) {
                wrong.add(form + " starts without a tail");
            }
            if (refusesStart(form, true, false)) {
                wrong.add(form + " is refused with a tail");
            }
            // Runs through withoutRule to prove that suspension actually lifts our rule.
            if (withoutRule(() -> tailBound(form, false))) {
                wrong.add(form + " stays tail-bound while the rule is suspended");
            }
        }
        // DragonMineZ' own SSJ4 is not affected by our rule.
        if (refusesStart("supersaiyan4", false, false)) {
            wrong.add("DragonMineZ' own SSJ4 is refused without a tail");
        }
        // For Oozaru and Golden Oozaru DragonMineZ' answer decides.
        if (!refusesStart("oozaru", false, true) || !refusesStart("goldenoozaru", false, true)
                || refusesStart("oozaru", true, true)) {
            wrong.add("Oozaru or Golden Oozaru no longer follow DragonMineZ' answer");
        }
        for (String form : TAIL_BOUND) {
            if (!refusesSelection(false, true, "oozaru", form)) {
                wrong.add(form + " selected without a tail is not refused");
            }
            if (refusesSelection(true, true, "oozaru", form)) {
                wrong.add(form + " selected with a tail is refused");
            }
            // A next form that follows from the active form is not a selection.
            if (refusesSelection(false, false, "oozaru", form)) {
                wrong.add(form + " refused although the next form comes from the active form, not the selection");
            }
            if (withoutRule(() -> refusesSelection(false, true, "oozaru", form))) {
                wrong.add(form + " selection refused while the rule is suspended - the message could not name it");
            }
        }
        // These forms must pass the selection rule untouched, because selection only reasons about
        // our forms.
        for (String form : new String[]{"supersaiyan4", "oozaru", "goldenoozaru"}) {
            if (refusesSelection(false, true, "oozaru", form)) {
                wrong.add(form + " selected without a tail is refused - DragonMineZ' own rule changed");
            }
        }
        if (refusesSelection(false, true, "supersaiyan", "supersaiyan4fp")) {
            wrong.add("the selection rule reaches outside the oozaru group");
        }
        // Names match regardless of case; null and empty never match.
        if (!isOurs("SuperSaiyan4FP") || isOurs(null) || isOurs("")) {
            wrong.add("form names are not matched as DragonMineZ stores them");
        }
        // The suspension must be lifted once every query is done.
        if (SUSPENDED.get()) {
            wrong.add("the suspension leaked");
        }
        return wrong;
    }
}
