// Stand-in for DragonMineZ's com.dragonminez.common.combat.clash.BeamClashManager (DragonMineZ can't be had here).
package com.dragonminez.common.combat.clash;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Beam clashes under way, by the entities in them. */
public final class BeamClashManager {
    private static final Set<UUID> CLASHING = new HashSet<>();

    private BeamClashManager() {
    }

    public static synchronized boolean isClashing(UUID entity) { return CLASHING.contains(entity); }
    public static synchronized void startClash(UUID a, UUID b) { CLASHING.add(a); CLASHING.add(b); }
    public static synchronized void endClash(UUID a, UUID b) { CLASHING.remove(a); CLASHING.remove(b); }
}
