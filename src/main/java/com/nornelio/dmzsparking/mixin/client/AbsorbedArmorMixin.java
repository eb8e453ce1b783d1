/*
 * Hooks DMZCustomArmorLayer's chest-armor lookup after it returns and, when that lookup yielded
 * nothing usable, substitutes the outfit chest stack from OutfitStacks, keyed by the player's
 * m_19879_ value. Because require = 0 makes the injection optional, a missing
 * resolveChestArmorStack leaves the layer unchanged instead of failing.
 */
package com.nornelio.dmzsparking.mixin.client;

import com.nornelio.dmzsparking.client.majin.OutfitStacks;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.dragonminez.client.render.layer.DMZCustomArmorLayer", remap = false)
public class AbsorbedArmorMixin {

    /* When nothing was resolved and the chest slot is empty, the player's outfit chest piece
     * is rendered instead. */
    @Inject(method = "resolveChestArmorStack",
            at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void dmzsparking$absorbedOutfit(AbstractClientPlayer animatable,
                                            CallbackInfoReturnable<ItemStack> callback) {
        // Each guard returns without touching the callback, so the layer's own result stands. A
        // non-null stack whose m_41619_ is false always wins.
        ItemStack existing = callback.getReturnValue();
        if (existing != null && !existing.m_41619_()) {
            return;
        }
        if (animatable == null) {
            return;
        }
        if (!animatable.m_6844_(EquipmentSlot.CHEST).m_41619_()) {
            return;
        }
        ItemStack outfit = OutfitStacks.forPlayer(animatable.m_19879_(), EquipmentSlot.CHEST);
        if (outfit.m_41619_()) {
            return;
        }
        callback.setReturnValue(outfit);
    }
}
