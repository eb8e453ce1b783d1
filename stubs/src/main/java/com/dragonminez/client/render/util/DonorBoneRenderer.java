// Stand-in for DragonMineZ's com.dragonminez.client.render.util.DonorBoneRenderer (DragonMineZ can't be had here).
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Draws a bone of another race's model on a player (frost demon tail and the like). Draws nothing. */
public class DonorBoneRenderer {
    /** One texture layer of the donor bone, with its tint. */
    public record Layer(RenderType type, float red, float green, float blue, float alpha) {
    }

    /** The part and layer count of the last request, kept for reading back. */
    private static String lastPart;
    private static int lastLayers;

    public static <P extends AbstractClientPlayer & GeoAnimatable> void render(GeoRenderer<?> renderer, P player, BakedGeoModel model,
            ResourceLocation donorModel, String part, boolean tail, List<Layer> layers, PoseStack poseStack,
            MultiBufferSource bufferSource, float partialTick, int packedLight, int packedOverlay) {
        lastPart = part;
        lastLayers = layers == null ? 0 : layers.size();
    }

    public static String lastPart() { return lastPart; }

    public static int lastLayers() { return lastLayers; }
}
