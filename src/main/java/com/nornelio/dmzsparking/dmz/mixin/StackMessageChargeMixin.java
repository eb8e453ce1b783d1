package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.server.events.players.actionmode.StackFormModeHandler;
import com.nornelio.dmzsparking.form.StackFailure;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * A charged stack transformation (action mode) that DragonMineZ refuses with its generic
 * "not stackable" line: the player is told the actual reason instead, through
 * {@link StackFailure#explain}. Every other message passes unchanged.
 */
@Mixin(value = StackFormModeHandler.class, remap = false)
public abstract class StackMessageChargeMixin {

    @Redirect(method = "attemptTransform",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/server/level/ServerPlayer;m_5661_(Lnet/minecraft/network/chat/Component;Z)V"),
            require = 0)
    private static void dmzsparking$explainStackFailure(ServerPlayer player, Component message, boolean actionBar) {
        player.m_5661_(StackFailure.explain(player, message), actionBar);
    }
}
