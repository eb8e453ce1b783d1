/*
 * Applies the same fallback as the chest hook to DMZPlayerArmorLayer's per-bone lookup. The bone
 * name is mapped to an equipment slot through OutfitStacks.slotForBone. The outfit stack for that
 * slot and the player's m_19879_ value is returned only when the layer found nothing and the
 * player's own slot reports m_41619_.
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

import software.bernie.geckolib.cache.object.GeoBone;

@Mixin(targets = "com.dragonminez.client.render.layer.DMZPlayerArmorLayer", remap = false)
public class AbsorbedPlayerArmorMixin {

    /* Acts per bone: bones whose slot holds real armor fall through untouched, empty slots
     * take the matching outfit piece. */
    @Inject(method = "getArmorItemForBone",
            at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void dmzsparking$absorbedOutfit(GeoBone bone, AbstractClientPlayer animatable,
                                            CallbackInfoReturnable<ItemStack> callback) {
        ItemStack existing = callback.getReturnValue();
        if (existing != null && !existing.m_41619_()) {
            return;
        }
        if (animatable == null || bone == null) {
            return;
        }
        // A bone name that maps to no slot gives null here and keeps the layer's result, so bones
        // unrelated to armor never get an outfit piece.
        EquipmentSlot slot = OutfitStacks.slotForBone(bone.getName());
        if (slot == null) {
            return;
        }
        if (!animatable.m_6844_(slot).m_41619_()) {
            return;
        }
        ItemStack outfit = OutfitStacks.forPlayer(animatable.m_19879_(), slot);
        if (outfit.m_41619_()) {
            return;
        }
        callback.setReturnValue(outfit);
    }
}
