package com.nornelio.dmzsparking.dmz.mixin;

import com.nornelio.dmzsparking.dragonballs.BallGuard;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Backstop for the ball guard: after every click in a container menu,
 * BallGuard gets the chance to take balls back for the server player.
 */
@Mixin(AbstractContainerMenu.class)
public abstract class BallContainerMixin {

    @Unique
    @SuppressWarnings("unused")
    private static boolean dmzsparking$ballContainerApplied() { return true; }

    /**
     * TAIL runs after the click is fully applied, so takeBack sees the menu's final slots. Players
     * that are not ServerPlayer are skipped.
     */
    @Inject(method = "clicked", at = @At("TAIL"))
    private void dmzsparking$noBallsInContainers(int slot, int button, ClickType type, Player player, CallbackInfo ci) {
        if (player instanceof ServerPlayer server)
            BallGuard.takeBack((AbstractContainerMenu) (Object) this, server);
    }
}
