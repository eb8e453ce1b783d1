package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.server.events.players.TickHandler;

import java.util.Locale;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * DMZ's form drain checks whether a Saiyan has a tail. This redirect answers that check as
 * "has a tail" while one of this mod's tailless SSJ4 forms is active; every other case is decided
 * as before.
 */
@Mixin(value = TickHandler.class, remap = false)
public abstract class Ssj4TailGateMixin {

	/** Active forms that pass the tail check without a tail. */
	private static final java.util.Set<String> DMZSPARKING$TAILLESS = Set.of(
			"supersaiyan4fp", "supersaiyan4lb");

	@Redirect(
			method = "handleActiveFormDrains",
			at = @At(value = "INVOKE",
					target = "Lcom/dragonminez/common/stats/character/Character;isHasSaiyanTail()Z"),
			remap = false,
			require = 1)
	private static boolean dmzsparking$ourSsj4NeedsNoTail(com.dragonminez.common.stats.character.Character character) {
		// A real tail always passes; the override only widens the check.
		if (character.isHasSaiyanTail()) {
			return true;
		}
		String active = character.getActiveForm();
		// Form names are lowercased before lookup, and a null active form does not pass.
		return active != null && DMZSPARKING$TAILLESS.contains(active.toLowerCase(java.util.Locale.ROOT));
	}
}
