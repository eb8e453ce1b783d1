/*
 * Extends the radial-menu adapter that wraps an IUtilityMenuSlot, so that slots implementing
 * SparkingRadialSlot can supply their own child nodes and icon. Both paths read the wrapped slot
 * through the shadowed field and pass the caller's StatsData straight to the provider.
 */
package com.nornelio.dmzsparking.mixin.client;

import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.client.majin.SparkingRadialSlot;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.dragonminez.client.gui.radial.IUtilityMenuSlotAdapter", remap = false)
public abstract class RadialSlotChildrenMixin {

    @Shadow
    @Final
    private IUtilityMenuSlot slot;

    /* Slots implementing SparkingRadialSlot supply their own child nodes; every other slot
     * has none. */
    public List<RadialNode> children(StatsData stats) {
        // As a plain public method in a mixin, children is merged into the adapter class. Ordinary
        // slots get an empty immutable list rather than null.
        return slot instanceof SparkingRadialSlot provider ? provider.sparkingChildren(stats) : List.of();
    }

    /* A SparkingRadialSlot that provides its own icon replaces the default one. */
    @Inject(method = "icon", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void dmzsparking$ownIcon(StatsData stats, CallbackInfoReturnable<ResourceLocation> callback) {
        // A null icon from the provider leaves the callback alone, so the adapter's original icon
        // code still runs.
        if (slot instanceof SparkingRadialSlot provider) {
            ResourceLocation own = provider.sparkingIcon(stats);
            if (own != null) {
                callback.setReturnValue(own);
            }
            return;
        }
    }
}
