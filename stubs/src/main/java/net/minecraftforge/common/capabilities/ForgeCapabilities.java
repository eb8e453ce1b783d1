// Stand-in for Forge's net.minecraftforge.common.capabilities.ForgeCapabilities (Forge can't be had here).
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

/** Forge's own capabilities. */
public final class ForgeCapabilities {
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>("IItemHandler");

    private ForgeCapabilities() {
    }
}
