package com.nornelio.dmzsparking.battlepower;

import com.nornelio.dmzsparking.arena.v2.TenkaichiRoster;
import com.nornelio.dmzsparking.sparring.SparringRoster;
import com.nornelio.dmzsparking.tournament.TournamentRoster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Values without a roster: fighters with a fixed DragonMineZ value that deliberately stand on no roster.
 *
 * <p>If someone adds one of them to a roster, {@link #check()} complains instead of him quietly joining the fight.</p>
 */
public final class ValueOnly {

    /** fighter id -> fixed value. */
    static final java.util.Map<String, Long> ENTRIES = java.util.Map.of(
        "dragonminez:saga_bioman", 1_100L
    );

    /**
     * Holds only static members; never instantiated.
     */
    private ValueOnly() {}

    /** Everything that stands on a roster although it is meant to be alone, plus a check that the value behind him holds. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Each entry is checked twice: that its value holds, and that it stands on no roster.
        for (var e : ENTRIES.entrySet()) {
            // Both spellings - the bare path and the full id
            ResourceLocation rl = ResourceLocation.tryParse(e.getKey());
            // An unparseable key is used as it stands for the roster lookups.
            String path = rl == null ? e.getKey() : rl.getPath();

            // The value must equal the table's, come from DragonMineZ itself, and not be one that
            // is set at runtime.
            if (BattlePower.of(rl) != e.getValue() || !BattlePower.dragonMineZOwn(rl)
                    || BattlePower.dragonMineZRuntime(rl))
                wrong.add(e.getKey() + " reads " + BattlePower.of(rl) + ", not DragonMineZ' fixed " + e.getValue());
            // And on no roster - not in the Tenkaichi, not in the tournament, not in sparring.
            if (TenkaichiRoster.contains(path) || TenkaichiRoster.contains(e.getKey())
                    || TournamentRoster.has(path) || TournamentRoster.has(e.getKey())
                    || SparringRoster.everyFighter().contains(path)
                    || SparringRoster.everyFighter().contains(e.getKey()))
                wrong.add(e.getKey() + " is on a roster - offering him is a decision of its own, not part of his value");
        }
        // An empty list means every entry passed.
        return wrong;
    }
}
