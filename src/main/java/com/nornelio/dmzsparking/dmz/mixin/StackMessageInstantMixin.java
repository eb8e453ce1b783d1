package com.nornelio.dmzsparking.dmz.mixin;

import com.nornelio.dmzsparking.form.StackFailure;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * An instant stack transformation (the action key) that DragonMineZ refuses with its generic
 * "not stackable" line: the player is told the actual reason instead, through
 * {@link StackFailure#explain}. Every other message passes unchanged.
 */
@Mixin(targets = "com.dragonminez.common.network.C2S.ExecuteActionC2S", remap = false)
public abstract class StackMessageInstantMixin {

    /**
     * Every message the handler shows goes through here; explain swaps only the generic refusal
     * and hands anything else back as it was.
     */
    @Redirect(method = "*",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/server/level/ServerPlayer;m_5661_(Lnet/minecraft/network/chat/Component;Z)V"),
            require = 0)
    private static void dmzsparking$explainStackFailure(ServerPlayer player, Component message, boolean actionBar) {
        player.m_5661_(StackFailure.explain(player, message), actionBar);
    }
}
