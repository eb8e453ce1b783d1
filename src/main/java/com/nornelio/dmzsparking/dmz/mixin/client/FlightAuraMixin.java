package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.client.FlightAura;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * DMZ translates the aura to the player's render position, without the offset
 * of the flight model. The translation is redirected here and shifted by that
 * offset, so the aura follows the body.
 */
@Mixin(value = AuraRenderer.class, remap = false)
public abstract class FlightAuraMixin {

    /**
     * Replaces every PoseStack.translate(double, double, double) call in renderShaderAura. The
     * parameters after tx, ty, tz are the target method's own arguments, which Mixin passes
     * through to this handler.
     */
    @Redirect(
            method = "renderShaderAura",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(DDD)V", remap = true),
            remap = false)
    private static void dmzsparking$followTheBody(PoseStack stack, double tx, double ty, double tz,
            PlayerEffectQueue.AuraRenderEntry entry, PoseStack ignored, Minecraft mc, Matrix4f unusedMatrix) {
        Vec3 offset = FlightAura.offset(entry.player());
        // DMZ's translation is kept and the offset is added per axis. A zero offset gives the same
        // call DMZ made.
        stack.m_85837_(tx + offset.f_82479_, ty + offset.f_82480_, tz + offset.f_82481_);
    }
}
