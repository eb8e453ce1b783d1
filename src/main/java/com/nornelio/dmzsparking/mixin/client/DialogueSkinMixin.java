/*
 * Sends DialogueSkin's five static drawing helpers to DialogueLook's versions while DialogueLook
 * is active. Each hook cancels at HEAD, so the original body is skipped and only one style is
 * drawn. When the look is off, each original runs with its arguments unchanged. Input fields and
 * chips share DialogueLook.plain.
 */
package com.nornelio.dmzsparking.mixin.client;

import com.nornelio.dmzsparking.client.DialogueLook;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.dragonminez.client.gui.dialogue.DialogueSkin", remap = false)
public abstract class DialogueSkinMixin {

    /**
     * Cancelling at HEAD skips the whole original band drawing.
     */
    @Inject(method = "band", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$band(GuiGraphics g, float x, float y, float w, float h, float a, CallbackInfo ci) {
        if (DialogueLook.active()) {
            DialogueLook.band(g, x, y, w, h, a);
            ci.cancel();
        }
    }

    @Inject(method = "tab", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$tab(GuiGraphics g, float x, float y, float w, float h, CallbackInfo ci) {
        if (DialogueLook.active()) {
            DialogueLook.tab(g, x, y, w, h);
            ci.cancel();
        }
    }

    @Inject(method = "row", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$row(GuiGraphics g, @Coerce Object role, float x, float y, float w, float h,
                                        float a, CallbackInfo ci) {
        // At alpha 0.004 or below, the original row method runs instead, so nearly invisible rows
        // never reach DialogueLook.
        if (a > 0.004F && DialogueLook.active()) {
            DialogueLook.row(g, ((Enum<?>) role).name(), x, y, w, h, a);
            ci.cancel();
        }
    }

    @Inject(method = "input", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$input(GuiGraphics g, float x, float y, float w, float h, float a, CallbackInfo ci) {
        if (DialogueLook.active()) {
            DialogueLook.plain(g, x, y, w, h, a);
            ci.cancel();
        }
    }

    @Inject(method = "chip", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$chip(GuiGraphics g, float x, float y, float w, float h, float a, CallbackInfo ci) {
        if (DialogueLook.active()) {
            DialogueLook.plain(g, x, y, w, h, a);
            ci.cancel();
        }
    }
}
