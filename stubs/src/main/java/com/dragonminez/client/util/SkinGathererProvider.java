// Stand-in for DragonMineZ's com.dragonminez.client.util.SkinGathererProvider (DragonMineZ can't be had here).
package com.dragonminez.client.util;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

import java.util.Locale;
import java.util.function.BiConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Works out which skin texture layers a body is drawn with and hands them to a sink in drawing order. */
public class SkinGathererProvider {
    public static final SkinGathererProvider INSTANCE = new SkinGathererProvider();

    /** Receives the layers of a body, in drawing order. */
    public interface BodyLayerSink {
        void base(ResourceLocation texture, float[] color);

        void overlay(ResourceLocation texture, float[] color);

        void translucent(ResourceLocation texture, float[] color);

        void fading(String layerId, ResourceLocation texture, float[] color, float targetAlpha);
    }

    private static final float[] WHITE = {1f, 1f, 1f};

    /** The model family of a face key: "human_2" and "human" both give "human". */
    public static String modelFamily(String faceKey) {
        if (faceKey == null) return "";
        String key = faceKey.toLowerCase(Locale.ROOT);
        int cut = key.indexOf('_');
        return cut < 0 ? key : key.substring(0, cut);
    }

    /** The body colours of a character: body 1..3, then hair, as RGB 0..1. */
    public static float[][] resolveBodyColors(StatsData stats) {
        Character c = stats == null ? null : stats.getCharacter();
        if (c == null) return new float[][]{WHITE, WHITE, WHITE, WHITE};
        return new float[][]{ColorUtils.hexToRgb(c.getBodyColor()), ColorUtils.hexToRgb(c.getBodyColor2()),
                ColorUtils.hexToRgb(c.getBodyColor3()), ColorUtils.hexToRgb(c.getHairColor())};
    }

    private static ResourceLocation layer(String race, int bodyType, String gender, String part) {
        return new ResourceLocation("dragonminez", "textures/entity/races/" + race + "/bodytype_" + bodyType + "_"
                + (gender == null ? "male" : gender) + "_" + part + ".png");
    }

    /** Hands the body layers of a donor race to the sink: the base skin, then one overlay per further colour. */
    public void gatherDonorLayers(String race, int bodyType, String gender, String formGroup, String form,
                                  float[][] colors, BodyLayerSink sink) {
        float[][] c = colors == null || colors.length == 0 ? new float[][]{WHITE} : colors;
        sink.base(layer(race, bodyType, gender, "layer1"), c[0]);
        for (int i = 1; i < Math.min(3, c.length); i++) sink.overlay(layer(race, bodyType, gender, "layer" + (i + 1)), c[i]);
    }

    /** Hands an android's plating layers to the consumer. */
    public void gatherAndroidLayers(AbstractClientPlayer player, StatsData stats, float partialTick,
                                    BiConsumer<ResourceLocation, float[]> consumer) {
        if (stats == null || !stats.getStatus().isAndroidUpgraded()) return;
        consumer.accept(new ResourceLocation("dragonminez", "textures/entity/races/android_plating.png"), WHITE);
    }
}
