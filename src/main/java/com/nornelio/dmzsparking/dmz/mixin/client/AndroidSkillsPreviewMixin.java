/*
 * Widens the equals check in renderPlayerModel in the same way, so paired android groups draw the
 * matching form on the skills screen's player model.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.nornelio.dmzsparking.form.AndroidLines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The same group matching as {@link AndroidPreviewMixin}, applied to the player model drawn in
 * {@code SkillsMenuScreen}.
 */
@Mixin(
		targets = {
				"com.dragonminez.client.gui.character.SkillsMenuScreen"
		},
		remap = false
)
public abstract class AndroidSkillsPreviewMixin {
	@Redirect(method = "renderPlayerModel", remap = false, require = 0, at = @At(value = "INVOKE", target = "Ljava/lang/String;equals(Ljava/lang/Object;)Z", remap = false))
	private boolean dmzsparking$androidLines(String self, Object other) {
		// Plain equality is tried first; the instanceof pattern keeps non-String or null arguments
		// from reaching AndroidLines.
		return self.equals(other) || (other instanceof String group && AndroidLines.dmzAndroidGroup(self, group));
	}
}
