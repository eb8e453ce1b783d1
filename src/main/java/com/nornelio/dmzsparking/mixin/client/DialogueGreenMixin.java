/*
 * While DialogueLook is active, swaps two fixed greens of the dialogue screen for blue tones and
 * otherwise keeps the original constants.
 */
package com.nornelio.dmzsparking.mixin.client;

import com.dragonminez.client.gui.dialogue.NpcDialogueScreen;
import com.nornelio.dmzsparking.client.DialogueLook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = NpcDialogueScreen.class, remap = false)
public abstract class DialogueGreenMixin {

    /**
     * The check runs on each portrait render, so a look change shows at once.
     */
    @ModifyConstant(method = "renderPortrait", constant = @Constant(intValue = 0x050B06), require = 1)
    private int dmzsparking$fade(int green) {
        return DialogueLook.active() ? 0x0C0F1C : green;
    }

    /** the track color set up in the constructor */
    @ModifyConstant(method = "<init>", constant = @Constant(intValue = 0xFF16241A), require = 1)
    private int dmzsparking$track(int green) {
        // The opaque alpha byte is kept, and this is decided once per screen built.
        return DialogueLook.active() ? 0xFF1C2238 : green;
    }
}
