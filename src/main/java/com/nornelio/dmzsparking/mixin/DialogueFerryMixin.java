/*
 * Hooks the end of DMZ's dialogue registry load and hands the registry's tree map to
 * FerryDialogue. The shadowed static field passes the registry's own map reference, not a copy.
 * FerryDialogue therefore gets the same map object, after every tree has been loaded.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.dialogue.DialogueRegistry;
import com.dragonminez.common.dialogue.DialogueTree;
import com.nornelio.dmzsparking.quest.FerryDialogue;

import java.util.Map;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands DMZ's loaded dialogue trees to {@link FerryDialogue} once
 * {@link DialogueRegistry#loadAll} has finished.
 */
@Mixin(value = DialogueRegistry.class, remap = false)
public abstract class DialogueFerryMixin {

    /** Always true; marks that this mixin was applied. */
    @Unique
    private static boolean dmzsparking$ferryDialogueGate() { return true; }

    /**
     * This is a shadow of the registry's private static map of dialogue trees, keyed by string.
     */
    @Shadow @Final
    private static Map<String, DialogueTree> TREES;

    /**
     * require = 1 makes mixin application fail if loadAll is not found, instead of skipping the
     * hand-off. Because the injection point is RETURN, the call runs only after loadAll's body has
     * finished.
     */
    @Inject(method = "loadAll", at = @At("RETURN"), require = 1)
    private static void dmzsparking$ourFerry(MinecraftServer server, CallbackInfo callback) {
        FerryDialogue.afterDragonMineZLoaded(TREES);
    }
}
