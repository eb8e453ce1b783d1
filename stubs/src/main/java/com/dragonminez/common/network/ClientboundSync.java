// Helper of the DragonMineZ stand-ins: a server-to-client sync message (DragonMineZ can't be had here).
package com.dragonminez.common.network;

/** A message that, on arrival at the client, updates the client's copy of the data it names. */
public interface ClientboundSync {
    void applyOnClient();

    /** Whether only the player this run's client plays takes it (it opens a screen or answers him alone). */
    default boolean forThisClientOnly() { return false; }
}
