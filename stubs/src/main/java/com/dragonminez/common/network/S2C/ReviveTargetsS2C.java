// Stand-in for DragonMineZ's com.dragonminez.common.network.S2C.ReviveTargetsS2C (DragonMineZ can't be had here).
package com.dragonminez.common.network.S2C;

import java.util.List;
import java.util.UUID;

/** Players and persons a revive wish may target. */
public class ReviveTargetsS2C {
    private final List<Entry> entries;

    public ReviveTargetsS2C(List<Entry> entries) {
        this.entries = entries;
    }

    public List<Entry> entries() { return entries; }

    /** One target: id and shown name. */
    public record Entry(UUID id, String name) {
    }
}
