package com.nornelio.dmzsparking.dmz.mixin.client;

import com.nornelio.dmzsparking.form.AndroidLines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets the form preview of the character screens treat a group as matching when it is equal ignoring case, or when
 * {@link AndroidLines#dmzAndroidGroup} pairs the two.
 */
@Mixin(targets = {"com.dragonminez.client.gui.character.util.FormPreview", "com.dragonminez.client.gui.character.CharacterCustomizationScreen"}, remap = false)
public abstract class AndroidPreviewMixin {
	// Every equalsIgnoreCase call in either lambda, in both target classes, is redirected; require
	// = 0 lets a lambda be absent without failing.
	@Redirect(method = {"lambda$apply$0", "lambda$applyPreviewTransformationToPlayer$24"}, remap = false, require = 0, at = @At(value = "INVOKE", target = "Ljava/lang/String;equalsIgnoreCase(Ljava/lang/String;)Z", remap = false))
	private static boolean dmzsparking$androidLines(String self, String other) {
		// The original comparison runs first, so groups that matched before still match.
		return self.equalsIgnoreCase(other) || AndroidLines.dmzAndroidGroup(self, other);
	}
}
