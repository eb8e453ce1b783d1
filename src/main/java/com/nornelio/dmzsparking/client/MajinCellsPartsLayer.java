/*
 * Adds one layer to each accepted player renderer. For the body and head bones of a player in an
 * active form, the layer asks which frost demon bone to copy, gathers that race's skin textures
 * coloured with the player's body colours, and passes both to DonorBoneRenderer.
 * AndroidLines.partBone takes an android flag, the form group and the bone name, and a null answer
 * means nothing is drawn for that bone. The texture layers are built fresh on every call through
 * an anonymous sink, so no state carries between frames.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.firstperson.DMZPOVPlayerRenderer;
import com.dragonminez.client.render.util.DonorBoneRenderer;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.form.AndroidLines;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** While a form is active, draws frost demon body parts on the player's body and head bones, skinned with the player's own body colours.
 *  Which part goes where is decided by AndroidLines.partBone. */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class MajinCellsPartsLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {

    /** The frost demon model the parts are taken from. */
    static final ResourceLocation FROST_MODEL = new ResourceLocation("dragonminez", "geo/entity/races/frostdemon.geo.json");

    /**
     * Only onCompileLayers creates layers, one per renderer it accepts.
     */
    private MajinCellsPartsLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @SubscribeEvent
    public static void onCompileLayers(GeoRenderEvent.Entity.CompileRenderLayers event) {
        GeoRenderer renderer = event.getRenderer();
        // Only DMZPlayerRenderer instances get the layer, and never a DMZPOVPlayerRenderer, so
        // first-person drawing shows none of these parts.
        if (!(renderer instanceof DMZPlayerRenderer) || renderer instanceof DMZPOVPlayerRenderer) return;
        event.addLayer(new MajinCellsPartsLayer<>(renderer));
    }

    @Override
    public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                              MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                              int packedLight, int packedOverlay) {
        // renderForBone runs for every bone, so this cheap name test comes first and limits the
        // rest of the work to two bones.
        if (!"body".equals(bone.getName()) && !"head".equals(bone.getName())) return;
        if (!(animatable instanceof AbstractClientPlayer player)) return;
        // No parts are drawn for a player for whom m_20145_ or m_5833_ is true.
        if (player.m_20145_() || player.m_5833_()) return;

        // A missing stats capability becomes null and is treated the same as having no active
        // form.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null || !stats.getCharacter().hasActiveForm()) return;

        // The android flag is true only for the human race with the android upgrade, so an
        // upgraded player of another race passes false.
        String part = AndroidLines.partBone(
                "human".equals(stats.getCharacter().getRaceName()) && stats.getStatus().isAndroidUpgraded(),
                stats.getCharacter().getActiveFormGroup(), bone.getName());
        if (part == null) return;

        List<DonorBoneRenderer.Layer> layers = new ArrayList<>();
        SkinGathererProvider.BodyLayerSink sink = new SkinGathererProvider.BodyLayerSink() {
            @Override public void base(ResourceLocation texture, float[] color) {
                // Base layers use m_110458_ and every other kind uses m_110473_; only the first
                // three entries of color are read, as red, green and blue, and alpha is fixed at
                // 1.
                layers.add(new DonorBoneRenderer.Layer(RenderType.m_110458_(texture), color[0], color[1], color[2], 1f));
            }
            @Override public void overlay(ResourceLocation texture, float[] color) {
                layers.add(new DonorBoneRenderer.Layer(RenderType.m_110473_(texture), color[0], color[1], color[2], 1f));
            }
            @Override public void translucent(ResourceLocation texture, float[] color) {
                // Translucent layers are drawn exactly like overlays.
                overlay(texture, color);
            }
            @Override public void fading(String layerId, ResourceLocation texture, float[] color, float targetAlpha) {
                // A fading layer whose target alpha is 0.001 or less is dropped rather than added
                // to the list.
                if (targetAlpha > 0.001f) {
                    layers.add(new DonorBoneRenderer.Layer(RenderType.m_110473_(texture), color[0], color[1], color[2], targetAlpha));
                }
            }
        };
        // The two nulls are passed as they stand; the body type, gender and colours all come from
        // the player's own stats.
        SkinGathererProvider.INSTANCE.gatherDonorLayers("frostdemon", stats.getCharacter().getBodyType(),
                stats.getCharacter().getGender(), null, null, SkinGathererProvider.resolveBodyColors(stats), sink);

        // The intersection cast gives the player both bounds that draw needs, and the model passed
        // is the renderer's default baked model for this animatable.
        draw(getRenderer(), (AbstractClientPlayer & GeoAnimatable) player, getDefaultBakedModel(animatable), part, layers, poseStack,
                bufferSource, partialTick, packedLight, packedOverlay);
    }

    private static <P extends AbstractClientPlayer & GeoAnimatable> void draw(GeoRenderer renderer, P player,
                                                                              BakedGeoModel model, String part, List<DonorBoneRenderer.Layer> layers,
                                                                              PoseStack poseStack, MultiBufferSource bufferSource, float partialTick,
                                                                              int packedLight, int packedOverlay) {
        // The boolean is true only for the part tail1; every other part passes false.
        DonorBoneRenderer.render(renderer, player, model, FROST_MODEL, part, "tail1".equals(part),
                layers, poseStack, bufferSource, partialTick, packedLight, packedOverlay);
    }
}
