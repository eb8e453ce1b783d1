package com.nornelio.dmzsparking.mixin.client;

import com.dragonminez.common.config.FormConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.client.AfVisualRules;
import com.nornelio.dmzsparking.form.AndroidLines;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Overrides the sclera color passed to {@code renderHumanEyes} for the android forms that need a fixed eye look.
 *
 * <p>The color is chosen at the head of {@code renderHumanFace} and swapped in by {@link #dmzsparking$afEyes};
 * every other form keeps the original color.</p>
 */
@Mixin(targets = "com.dragonminez.client.render.layer.DMZSkinLayer", remap = false)
public abstract class AfScleraMixin {

    /**
     * Set at the head of each renderHumanFace call and read by the ModifyArg later in the same
     * call. Null means the original sclera is kept.
     */
    @Unique
    private float[] dmzsparking$afSclera;

    /** A solid black sclera. */
    @Unique
    private static final float[] dmzsparking$black = {0f, 0f, 0f};

    /**
     * Two eye looks are forced, per active form:
     *
     * <ul>
     *   <li>{@link AndroidLines#blackSclera} gives a black sclera.</li>
     *   <li>{@link AfVisualRules#darkSclera} uses the form's {@code bodyColor3}, when it is set.</li>
     * </ul>
     */
    @Inject(method = "renderHumanFace", at = @At("HEAD"), require = 1)
    private void dmzsparking$rememberAfEyes(BakedGeoModel model, PoseStack poseStack, AbstractClientPlayer player,
                                            MultiBufferSource bufferSource,
                                            com.dragonminez.common.stats.character.Character character,
                                            float[] bodyColor1, float[] eyeSclera, float[] eyePupil,
                                            float[] bodyColor2, float[] bodyColor3, float partialTick,
                                            int packedLight, int packedOverlay, float alpha, CallbackInfo ci) {
        // Reset on every call so that an override from the previous face render never carries into
        // this one.
        dmzsparking$afSclera = null;
        // blackSclera is checked first, so it wins when both rules match the active form.
        if (character != null && AndroidLines.blackSclera(character.getActiveFormGroup(), character.getActiveForm())) {
            dmzsparking$afSclera = dmzsparking$black;
        } else if (character != null && AfVisualRules.darkSclera(character.getActiveFormGroup(), character.getActiveForm())) {
            FormConfig.FormData fd = character.getActiveFormData();
            // A missing or blank bodyColor3 leaves no override, and the default sclera stays.
            if (fd != null && fd.getBodyColor3() != null && !fd.getBodyColor3().isBlank()) {
                dmzsparking$afSclera = fd.getRgbBodyColor3();
            }
        }
    }

    /** Replaces the first color array passed to {@code renderHumanEyes} when a sclera override was chosen. */
    @ModifyArg(method = "renderHumanFace", require = 1,
        at = @At(value = "INVOKE",
            target = "Lcom/dragonminez/client/render/layer/DMZSkinLayer;"
                + "renderHumanEyes(Lsoftware/bernie/geckolib/cache/object/BakedGeoModel;"
                + "Lcom/mojang/blaze3d/vertex/PoseStack;"
                + "Lnet/minecraft/client/player/AbstractClientPlayer;"
                + "Lnet/minecraft/client/renderer/MultiBufferSource;"
                + "Lcom/dragonminez/common/stats/character/Character;"
                + "I[F[F[F[F[FFIIF)V"),
        index = 6)
    private float[] dmzsparking$afEyes(float[] sclera) {
        // Index 6 is the first float[] in the target descriptor, after five object arguments and
        // an int. The shared black array is handed out as is, not copied.
        return dmzsparking$afSclera != null ? dmzsparking$afSclera : sclera;
    }
}
