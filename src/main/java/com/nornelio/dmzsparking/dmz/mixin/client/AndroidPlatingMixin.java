/*
 * Cancels DMZ's gatherAndroidLayers at its head, so none of its plating textures reach the layer
 * consumer; with no stats, no character or no active form, DMZ gathers the layers as usual.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.form.AndroidLines;

import java.util.function.BiConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips DMZ's android plating layers while the character's active form group is one that
 * {@link AndroidLines#hidesPlating} says hides them.
 */
@Mixin(targets = "com.dragonminez.client.util.SkinGathererProvider", remap = false)
public abstract class AndroidPlatingMixin {

	/**
	 * With require = 0 the game still starts if the method is absent; the injection then does
	 * nothing.
	 */
	@Inject(method = "gatherAndroidLayers", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void dmzsparking$noPlatingInLines(AbstractClientPlayer player, StatsData stats, float partialTick, BiConsumer<ResourceLocation, float[]> consumer, CallbackInfo callback) {
		// A null StatsData yields a null character, which the next check treats as no form.
		com.dragonminez.common.stats.character.Character c = stats == null ? null : stats.getCharacter();
		if (c != null && c.hasActiveForm() && AndroidLines.hidesPlating(c.getActiveFormGroup())) callback.cancel();
	}
}
