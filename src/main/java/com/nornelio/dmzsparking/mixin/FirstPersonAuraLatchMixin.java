package com.nornelio.dmzsparking.mixin;

import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.common.stats.character.Status;
import com.nornelio.dmzsparking.client.FlightAuraLatch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * DMZ renders the aura around the local player separately in first person
 * (processFirstPersonAuras). That pass gets the same {@link FlightAuraLatch}
 * so the aura is held there as well.
 */
@Mixin(value = AuraRenderer.class, remap = false)
public abstract class FirstPersonAuraLatchMixin {

    /**
     * With require = 1, loading fails if the isAuraActive call is not found, instead of first
     * person silently losing the hold.
     */
    @Redirect(
        method = "processFirstPersonAuras(Lnet/minecraft/client/Minecraft;Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;FLjava/util/Set;Z)V",
        at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Status;isAuraActive()Z"
        ),
        require = 1
    )
    private static boolean dmzsparking$holdFirstPersonAura(Status status) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // DMZ's real aura flag is still read and then passed through the latch, which decides the
        // answer. The player is passed as is, even when null.
        return FlightAuraLatch.hold(player, status.isAuraActive());
    }
}
