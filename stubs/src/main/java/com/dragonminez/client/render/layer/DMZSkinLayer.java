// Stand-in for DragonMineZ's com.dragonminez.client.render.layer.DMZSkinLayer (DragonMineZ can't be had here).
package com.dragonminez.client.render.layer;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/** Skin, face and eyes of DragonMineZ bodies. Draws nothing; keeps which face was asked for last. */
public class DMZSkinLayer {
    /** True while a menu preview draws the body (no world effects). */
    public static boolean PREVIEW_MODE = false;

    private String lastFaceKey;
    private float[] lastSclera;

    public String lastFaceKey() { return lastFaceKey; }

    public float[] lastSclera() { return lastSclera; }

    private void dispatchFaceRender(BakedGeoModel model, PoseStack poseStack, AbstractClientPlayer animatable, MultiBufferSource bufferSource,
                                    StatsData stats, Character character, String faceKey, boolean isModelEmpty, String race,
                                    float partialTick, int packedLight, int packedOverlay, float alpha) {
        lastFaceKey = faceKey;
        if ("human".equals(faceKey)) {
            float[] white = {1f, 1f, 1f};
            renderHumanFace(model, poseStack, animatable, bufferSource, character, white, white, white, white, white,
                    partialTick, packedLight, packedOverlay, alpha);
        }
    }

    private void renderHumanFace(BakedGeoModel model, PoseStack poseStack, AbstractClientPlayer animatable, MultiBufferSource bufferSource,
                                 Character character, float[] bodyColor1, float[] eyeSclera, float[] eyePupil, float[] bodyColor2,
                                 float[] bodyColor3, float partialTick, int packedLight, int packedOverlay, float alpha) {
        renderHumanEyes(model, poseStack, animatable, bufferSource, character, 0, eyeSclera, eyePupil, bodyColor1, bodyColor2, bodyColor3,
                partialTick, packedLight, packedOverlay, alpha);
    }

    private void renderHumanEyes(BakedGeoModel model, PoseStack poseStack, AbstractClientPlayer animatable, MultiBufferSource bufferSource,
                                 Character character, int eyeType, float[] sclera, float[] pupil, float[] skin, float[] color2,
                                 float[] color3, float partialTick, int packedLight, int packedOverlay, float alpha) {
        lastSclera = sclera;
    }
}
