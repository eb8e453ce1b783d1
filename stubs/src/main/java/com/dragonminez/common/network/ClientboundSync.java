// Helper of the DragonMineZ stand-ins: a server-to-client sync message (DragonMineZ can't be had here).
package com.dragonminez.common.network;

/** A message that, on arrival at the client, updates the client's copy of the data it names. */
public interface ClientboundSync {
    void applyOnClient();
}
