// Stand-in for DragonMineZ's com.dragonminez.common.network.S2C.InstantTransmissionVfxS2C (DragonMineZ can't be had here).
package com.dragonminez.common.network.S2C;

/** Plays the instant transmission effect at an entity, leaving or arriving. */
public class InstantTransmissionVfxS2C {
    private final int entityId;
    private final boolean arriving;

    public InstantTransmissionVfxS2C(int entityId, boolean arriving) {
        this.entityId = entityId;
        this.arriving = arriving;
    }

    public int entityId() { return entityId; }
    public boolean arriving() { return arriving; }
}
