package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.server.util.GravityLogic;
import com.nornelio.dmzsparking.vegeta.VegetaGravity;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Hooks DMZ's gravity computation.
 *
 * The world gravity lookup inside {@code computeGravity}, a single call to
 * {@link GeneralServerConfig.GravityConfig#getWorldGravity(String)}, is routed through
 * {@link VegetaGravity#worldGravity}, which also receives the player.
 */
@Mixin(value = GravityLogic.class, remap = false)
public abstract class VegetaGravityMixin {

	/** Marker showing that this mixin was applied. */
	@Unique
	private static boolean dmzsparking$vegetaGravityApplied() {
		return true;
	}

	/**
	 * Replaces the config's world gravity lookup with {@link VegetaGravity#worldGravity}.
	 */
	@Redirect(
		method = "computeGravity",
		at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/config/GeneralServerConfig$GravityConfig;getWorldGravity(Ljava/lang/String;)Ljava/lang/Double;"),
		remap = false,
		require = 0, // Optional: a missing target does not stop the game from starting.
		allow = 1
	)
	private static Double dmzsparking$vegetaWorldGravity(GeneralServerConfig.GravityConfig config, String dimension, Player player, boolean includeDimension) {
		// The Player argument is one of computeGravity's own parameters, which a redirect handler
		// receives after the redirected call's receiver and argument. With require = 0 and allow =
		// 1, at most one call is redirected and none has to be found.
		return VegetaGravity.worldGravity(config, dimension, player);
	}
}
