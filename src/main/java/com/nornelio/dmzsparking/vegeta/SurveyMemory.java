/*
 * Keeps string-keyed values for one owner object at a time and drops them as soon as a different
 * owner asks or the server stops, so places measured in one world never leak into another. The
 * owner is held weakly and compared by identity. listLine turns measured places into one summary
 * line, and check exercises both parts.
 */
package com.nornelio.dmzsparking.vegeta;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SurveyMemory<V> {

    /**
     * The one live map that of hands out; callers read and write it directly, so clearing it also
     * empties any map a caller still holds.
     */
    private final Map<String, V> values = new HashMap<>();
    /**
     * A weak reference does not keep an old owner alive; once that owner is collected, get()
     * yields null, so the next non-null owner clears the map.
     */
    private WeakReference<Object> owner = new WeakReference<>(null);

    /**
     * Compares by identity: the same object gets the same filled map back, while any other object
     * first clears it, as in check where first's entry is gone after second asked.
     */
    synchronized Map<String, V> of(Object current) {
        if (owner.get() != current) {
            values.clear();
            owner = new WeakReference<>(current);
        }
        return values;
    }

    /** On server stop: places measured in a world must not survive into the next. */
    synchronized void forget() {
        values.clear();
        // Resetting to null means that even the owner from before the stop finds the map empty on
        // its next call.
        owner = new WeakReference<>(null);
    }

    /** "seed <s> | <kind> <x> <z> (<n> elements)", in the order of kinds,
     *  nothing for kinds that were not measured. */
    static String listLine(long seed, String[] kinds, Map<String, int[]> measured) {
        StringBuilder list = new StringBuilder("seed ").append(seed);
        // Output follows the order of kinds, not the map's: check inserts landeplatz before dorf,
        // yet expects dorf listed first.
        for (String kind : kinds) {
            int[] m = measured.get(kind);
            // m holds x, z and the element count, in that order.
            if (m != null) list.append(" | ").append(kind).append(' ').append(m[0]).append(' ')
                    .append(m[1]).append(" (").append(m[2]).append(" elements)");
        }
        return list.toString();
    }

    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        SurveyMemory<String> memory = new SurveyMemory<>();
        Object first = new Object();
        Object second = new Object();

        memory.of(first).put("dorf", "first world's village");
        if (!"first world's village".equals(memory.of(first).get("dorf")))
            wrong.add("the same server lost what it measured");
        if (!memory.of(second).isEmpty())
            wrong.add("a second server sees the first one's places");
        if (!memory.of(first).isEmpty())
            wrong.add("the first server's places came back after the second one looked");
        memory.of(first).put("weiler", "hamlet");
        memory.forget();
        if (!memory.of(first).isEmpty())
            wrong.add("stopping the server did not forget its places");

        Map<String, int[]> run = new LinkedHashMap<>();
        run.put("landeplatz", new int[]{40, -24, 5});
        run.put("dorf", new int[]{-8, 8, 9});
        String line = listLine(42L, SitePlan.KINDS, run);
        if (!line.equals("seed 42 | dorf -8 8 (9 elements) | landeplatz 40 -24 (5 elements)"))
            wrong.add("list line reads '" + line + "'");
        if (!listLine(42L, SitePlan.KINDS, new LinkedHashMap<>()).equals("seed 42"))
            wrong.add("a run that measured nothing lists places");
        return wrong;
    }
}
