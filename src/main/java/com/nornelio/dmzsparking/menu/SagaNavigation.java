package com.nornelio.dmzsparking.menu;

import com.nornelio.dmzsparking.story.SagaOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The story page's saga list: which original sagas are hidden behind the
 * sagas that replace them, and the order the rows are shown in.
 */
public final class SagaNavigation {

    /** Original saga -> the saga that replaces it. */
    private static final Map<String, String> REPLACEMENTS = Map.of(
            "dball_saga", "classic_saga",
            "beerus_saga", "dmzsparking_s1_beerus",
            "rof_saga", "dmzsparking_s2_rof",
            "u7vsu6_saga", "dmzsparking_s3_u7vsu6",
            "black_saga", "dmzsparking_s4_black",
            "top_saga", "dmzsparking_s5_top");

    private SagaNavigation() {}

    /**
     * An original is hidden once its replacement is playable, unless the
     * original is playable itself; dball_saga is hidden regardless.
     */
    public static boolean hidden(String id, Set<String> playable) {
        // Ids without a replacement are never hidden.
        String replacement = REPLACEMENTS.get(id);
        // beerus_saga stays visible when it and its replacement are both playable. dball_saga is
        // hidden in that case.
        return replacement != null && playable.contains(replacement)
                && ("dball_saga".equals(id) || !playable.contains(id));
    }

    /**
     * Story order: the Cell saga takes the android saga's slot, sagas in
     * {@link SagaOrder#MANDATORY} keep their index, and the rest follow.
     */
    public static int rank(String id) {
        // Cell and android sagas share one rank, so they tie in the order.
        if ("cell_saga".equals(id)) id = "android_saga";
        int ours = SagaOrder.MANDATORY.indexOf(id);
        // These indices stay ahead of the fixed ranks only while MANDATORY holds fewer than 100
        // entries.
        if (ours >= 0) return ours;
        return switch (id) {
            case "movies_saga" -> 100;
            case "dmzsparking_s6_broly" -> 101;
            case "dmzsparking_s7_superhero" -> 102;
            // Every unlisted saga ranks 200, tying with the rest.
            default -> 200;
        };
    }

    public static List<String> selfTest() {
        List<String> wrong = new ArrayList<>();
        Set<String> installed = Set.of("classic_saga", "dmzsparking_s1_beerus",
                "dmzsparking_s2_rof", "dmzsparking_s3_u7vsu6");
        for (String id : List.of("dball_saga", "beerus_saga", "rof_saga", "u7vsu6_saga")) {
            if (!hidden(id, installed) || hidden(id, Set.of()))
                wrong.add("saga navigation: replacement hides the wrong row: " + id);
        }
        // A playable original and unrelated sagas stay visible.
        if (hidden("beerus_saga", Set.of("beerus_saga", "dmzsparking_s1_beerus"))
                || hidden("daima_saga", installed)
                || hidden("gt_saga", installed)
                || hidden("custom_saga", installed))
            wrong.add("saga navigation: playable legacy or unrelated content is hidden");
        List<String> route = List.of("buu_saga", "daima_saga", "gt_saga",
                "dmzsparking_s1_beerus", "dmzsparking_s2_rof", "dmzsparking_s3_u7vsu6",
                "dmzsparking_s4_black", "dmzsparking_s5_top",
                "movies_saga", "dmzsparking_s6_broly", "dmzsparking_s7_superhero");
        // Ranks along the route must strictly increase; a tie counts as broken order.
        for (int i = 1; i < route.size(); i++)
            if (rank(route.get(i - 1)) >= rank(route.get(i)))
                wrong.add("saga navigation: story order breaks at " + route.get(i));
        return wrong;
    }
}
