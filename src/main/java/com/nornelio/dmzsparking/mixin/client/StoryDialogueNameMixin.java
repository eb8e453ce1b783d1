/*
 * Lets PresentClient replace the name an NpcDialogueScreen shows. A non-null speaker skips the
 * original npcName, and null keeps the screen's own name.
 */
package com.nornelio.dmzsparking.mixin.client;

import com.dragonminez.client.gui.dialogue.NpcDialogueScreen;
import com.nornelio.dmzsparking.client.present.PresentClient;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = NpcDialogueScreen.class, remap = false)
public abstract class StoryDialogueNameMixin {

    /** uses the story speaker's name for this screen when there is one */
    @Inject(method = "npcName", at = @At("HEAD"), cancellable = true, require = 1)
    private void dmzsparking$storySpeaker(CallbackInfoReturnable<Component> cir) {
        // The cast goes through Object because the mixin class is not an NpcDialogueScreen at
        // compile time.
        Component speaker = PresentClient.speakerOf((NpcDialogueScreen) (Object) this);
        if (speaker != null) cir.setReturnValue(speaker);
    }
}
