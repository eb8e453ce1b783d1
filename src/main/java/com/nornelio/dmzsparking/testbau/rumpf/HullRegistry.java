package com.nornelio.dmzsparking.testbau.rumpf;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.Level;

/**
 * Registry of the measuring hulls loaded, one set for client levels and one
 * for server levels. Removed hulls are also dropped at access time.
 */
final class HullRegistry {

    /**
     * Insertion-ordered, so in() lists hulls in registration order and index 0 is the earliest
     * registered.
     */
    private static final Set<TestHull> CLIENT = new LinkedHashSet<>();
    private static final Set<TestHull> SERVER = new LinkedHashSet<>();

    private HullRegistry() {
    }

    static void add(TestHull hull) {
        // A hull already removed is not registered, so the set holds no
        // reference to it or its level.
        if (!hull.m_213877_()) side(hull.m_9236_()).add(hull);
    }

    static void remove(TestHull hull) {
        // Removes from the set chosen by the hull's own level.
        side(hull.m_9236_()).remove(hull);
    }

    /**
     * The hulls of the given level. Removed hulls, and on the client hulls of
     * other levels, are cleaned from the set, not just filtered from the
     * answer, so no lingering reference pins a level.
     */
    static List<TestHull> in(Level level) {
        Set<TestHull> set = side(level);
        if (set.isEmpty()) return List.of();
        List<TestHull> out = new ArrayList<>(set.size());
        // Server-side hulls of other levels stay in the set and are only left out of the answer.
        set.removeIf(h -> h.m_213877_()
                || (level.f_46443_ && h.m_9236_() != level));
        for (TestHull h : set) if (h.m_9236_() == level) out.add(h);
        return out;
    }

    /**
     * Drops all server-side hulls, so a next world started in the same JVM
     * begins with none.
     */
    static void clearServer() {
        SERVER.clear();
    }

    /**
     * The level's client flag alone picks CLIENT or SERVER.
     */
    private static Set<TestHull> side(Level level) {
        return level.f_46443_ ? CLIENT : SERVER;
    }
}
