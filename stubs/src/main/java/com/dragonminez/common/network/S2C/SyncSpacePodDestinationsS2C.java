// Stand-in for DragonMineZ's com.dragonminez.common.network.S2C.SyncSpacePodDestinationsS2C (DragonMineZ can't be had here).
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import java.util.List;

/** The space pod destinations a player sees. */
public class SyncSpacePodDestinationsS2C implements com.dragonminez.common.network.ClientboundSync {
    private final List<SpacePodDestinationDefinition> destinations;

    public SyncSpacePodDestinationsS2C(List<SpacePodDestinationDefinition> destinations) {
        this.destinations = destinations;
    }

    public List<SpacePodDestinationDefinition> destinations() { return destinations; }

    /** The client's list becomes the one sent. */
    @Override
    public void applyOnClient() { com.dragonminez.common.spacepod.SpacePodDestinationRegistry.setClientDestinations(destinations); }

    @Override
    public boolean forThisClientOnly() { return true; }
}
