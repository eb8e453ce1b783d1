/*
 * Exposes NpcDialogueScreen's entityId as dmzsparking$teacherEntity for LookoutPopoOptionMixin.
 */
package com.nornelio.dmzsparking.mixin.client;

import com.dragonminez.client.gui.dialogue.NpcDialogueScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = NpcDialogueScreen.class, remap = false)
public interface WhisDialogueScreenAccess {

    @Accessor("entityId")
    int dmzsparking$teacherEntity();
}
