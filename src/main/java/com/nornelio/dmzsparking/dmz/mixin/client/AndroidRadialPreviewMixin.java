/*
 * Widens the string check inside applyPreview so that a group paired by
 * AndroidLines.dmzAndroidGroup also counts as a match, with plain equality tried first.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.nornelio.dmzsparking.form.AndroidLines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The same group matching as {@link AndroidPreviewMixin}, applied to the radial menu's form preview.
 */
@Mixin(targets = {"com.dragonminez.client.gui.radial.ModelFormPreview"}, remap = false)
public abstract class AndroidRadialPreviewMixin {
	@Redirect(method = "applyPreview", remap = false, require = 0, at = @At(value = "INVOKE", target = "Ljava/lang/String;equals(Ljava/lang/Object;)Z", remap = false))
	private static boolean dmzsparking$androidLines(String self, Object other) {
		// Because equals takes an Object, the pairing check runs only when the other value is a
		// String; a null other fails both tests.
		return self.equals(other) || (other instanceof String group && AndroidLines.dmzAndroidGroup(self, group));
	}
}
