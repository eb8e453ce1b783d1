package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.nornelio.dmzsparking.client.aura.SilhouetteAura;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Filters the queued spark entries before DMZ processes them, dropping those of players whose aura
 * {@link SilhouetteAura} replaces.
 */
@Mixin(value = AuraRenderer.class, remap = false)
public abstract class SilhouetteQueueMixin {
	/**
	 * require = 1 makes applying the mixin fail if the getAndClearSparks call is not found in
	 * processSparks.
	 */
	@Redirect(
		method = "processSparks",
		at = @At(value = "INVOKE", target = "Lcom/dragonminez/client/render/util/PlayerEffectQueue;getAndClearSparks()Ljava/util/List;", remap = false),
		remap = false,
		require = 1
	)
	private static List<PlayerEffectQueue.SparkRenderEntry> dmzsparking$withoutSilhouetteSparks() {
		// Take DMZ's list out of the queue, drop the silhouetted players' entries, and let the rest render normally.
		List<PlayerEffectQueue.SparkRenderEntry> queued = new ArrayList<>(PlayerEffectQueue.getAndClearSparks());
		// Filtering a copy leaves the list DMZ returned unchanged; dropped entries are not put
		// back in the queue.
		queued.removeIf(entry -> SilhouetteAura.replaces(entry.player(), "sparks"));
		return queued;
	}
}
