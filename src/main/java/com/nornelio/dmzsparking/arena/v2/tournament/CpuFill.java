/*
 * Chooses CPU fighter ids from a pool, ranked by the absolute distance between each id's power and
 * a target power. median offers one way to derive such a target from a list of powers.
 */
package com.nornelio.dmzsparking.arena.v2.tournament;

import com.nornelio.dmzsparking.arena.v2.Fighters;
import com.nornelio.dmzsparking.arena.v2.TenkaichiRoster;
import com.nornelio.dmzsparking.battlepower.BattlePower;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.ToLongFunction;

/**
 * CPU 选手补位。池子是 tenkaichi roster，按与目标战力的距离排序挑人。
 */
public final class CpuFill {
    private CpuFill() {
    }

    public static long median(List<Long> powers) {
        if (powers.isEmpty()) {
            return 0L;
        }
        List<Long> sorted = new ArrayList<>(powers);
        Collections.sort(sorted);
        int mid = sorted.size() / 2;
        // For an even count the two middle values are averaged with integer division, so [3, 4]
        // gives 3.
        return sorted.size() % 2 == 1 ? sorted.get(mid) : (sorted.get(mid - 1) + sorted.get(mid)) / 2L;
    }

    /**
     * 挑 count 个战力最接近 target 的未占用选手。战力取 {@link BattlePower#of}，
     * 未开放或战力不为正的选手不参与。
     */
    public static List<String> pick(long target, int count, Set<String> taken) {
        return pick(target, count, taken, TenkaichiRoster.ids(), CpuFill::tableOf);
    }

    /** 池与战力口径可注入；只保留战力为正的未占用选手。 */
    public static List<String> pick(long target, int count, Set<String> taken, List<String> pool,
                                    ToLongFunction<String> worth) {
        List<String> ranked = new ArrayList<>();
        for (String id : pool) {
            // Ids with non-positive power are dropped here, so a fighter that tableOf scores as 0
            // because it is not offered is never picked.
            if (!taken.contains(id) && worth.applyAsLong(id) > 0L) {
                ranked.add(id);
            }
        }
        // List.sort is stable, so ids at equal distance keep pool order; worth is called again on
        // each comparison rather than cached.
        ranked.sort((x, y) -> Long.compare(Math.abs(worth.applyAsLong(x) - target),
                Math.abs(worth.applyAsLong(y) - target)));
        // Returns fewer than count ids when too few qualify.
        return new ArrayList<>(ranked.subList(0, Math.min(count, ranked.size())));
    }

    private static long tableOf(String id) {
        return Fighters.offered(id) ? Math.max(0L, BattlePower.of(id)) : 0L;
    }
}
