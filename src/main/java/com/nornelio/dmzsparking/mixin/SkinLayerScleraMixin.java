/*
 * Two hooks on the skin layer share one static field: a HEAD hook on renderHumanFace stores the
 * color found for the character being drawn, and an argument modifier on the renderHumanEyes call
 * inside that same method reads it back. Because the field is rewritten at the start of every face
 * pass, the eye pass always sees the value from its own pass. Both hooks use require = 0, so a
 * target that does not match leaves rendering unchanged.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.config.FormConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Tints the sclera with the active form's body color 3. The color is captured
 * at the start of the face pass and replaces the eye color argument of the
 * eye pass; without a form color the original argument is kept.
 */
@Mixin(targets = "com.dragonminez.client.render.layer.DMZSkinLayer", remap = false)
public class SkinLayerScleraMixin {
    @Inject(
            method = "renderHumanFace",
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private void dmzsparking$remember(BakedGeoModel model, PoseStack poseStack, AbstractClientPlayer animatable,
                                      MultiBufferSource bufferSource, com.dragonminez.common.stats.character.Character character,
                                      float[] eye1, float[] eye2,
                                      float[] skin, float[] hair, float partial, int packedLight, int packedOverlay,
                                      float alpha, CallbackInfo ci) {
        // A null character clears the field, so a color from an earlier pass does not carry over.
        dmzsparking$sclera = character == null ? null : dmzsparking$sourceForm(character);
    }

    /** Body color 3 of the active form for the current face pass, or null. */
    private static float[] dmzsparking$sclera;

    /**
     * The stacked form takes priority; the active form is consulted only when the stacked form
     * gives no color 3.
     */
    private static float[] dmzsparking$sourceForm(com.dragonminez.common.stats.character.Character c) {
        float[] stacked = dmzsparking$read(c.getActiveStackFormData());
        return stacked != null ? stacked : dmzsparking$read(c.getActiveFormData());
    }

    private static float[] dmzsparking$read(FormConfig.FormData f) {
        if (f == null) return null;
        String hex = f.getBodyColor3();
        // A null or empty hex string means the form defines no color 3, so the eye argument is
        // left as it was.
        return hex == null || hex.isEmpty() ? null : f.getRgbBodyColor3();
    }

    /**
     * Index 6 is the first float array after the int in renderHumanEyes' descriptor.
     */
    @ModifyArg(
            method = "renderHumanFace",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/client/render/layer/DMZSkinLayer;renderHumanEyes(Lsoftware/bernie/geckolib/cache/object/BakedGeoModel;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/dragonminez/common/stats/character/Character;I[F[F[F[F[FFIIF)V"
            ),
            index = 6,
            require = 0,
            remap = false
    )
    private float[] dmzsparking$tint(float[] white) {
        float[] red = dmzsparking$sclera;
        return red != null ? red : white;
    }
}
