/*
 * Intercepts ArmorTextureResolver.resolve at its head; only mod id dmzsparking with item
 * citizen_clothes is diverted, and only when CitizenClothes gives a texture.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.util.ArmorTextureResolver;
import com.nornelio.dmzsparking.living.CitizenClothes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Resolves the texture of this mod's citizen clothes through {@link CitizenClothes}; other items keep DMZ's lookup.
 */
@Mixin(value = ArmorTextureResolver.class, remap = false)
public abstract class CitizenClothesTextureMixin {
	/**
	 * require = 1 makes a missing resolve method an error when the mixin is applied, not a silent
	 * skip.
	 */
	@Inject(method = "resolve", at = @At("HEAD"), cancellable = true, require = 1)
	private static void dmzsparking$citizenOutfit(String modId, String itemId, EquipmentSlot slot, ItemStack stack, CallbackInfoReturnable<ResourceLocation> back) {
		if (!"dmzsparking".equals(modId) || !"citizen_clothes".equals(itemId)) return;

		ResourceLocation ours = CitizenClothes.texture(stack);
		// A null texture leaves the callback untouched, so DMZ's own lookup goes on for that
		// stack.
		if (ours != null) back.setReturnValue(ours);
	}
}
