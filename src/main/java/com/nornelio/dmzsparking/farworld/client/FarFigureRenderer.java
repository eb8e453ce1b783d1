/*
 * Draws far-world figures with a geckolib entity renderer built once per kind. The model path
 * comes from the kind, the texture from the kind's look count and the figure's look, the shadow
 * radius from the kind's width, and the drawn size from the figure's own scale. After the model is
 * drawn, a figure with a non-empty speech key near the camera gets a translated text bubble above
 * its head. A client-side mod-bus subscriber registers one such renderer for each kind's entity
 * type.
 */
package com.nornelio.dmzsparking.farworld.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.farworld.FarFigure;
import com.nornelio.dmzsparking.farworld.FarFigures;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * One renderer for every far-world figure kind: the geckolib model and its
 * texture are picked from the kind.
 */
public class FarFigureRenderer extends GeoEntityRenderer<FarFigure> {

    /**
     * Bubble range in blocks; it is squared before the comparison, so 24 becomes 576, matching a
     * squared distance without a square root.
     */
    private static final double HEARD = 24.0;
    /**
     * Wrap width of the bubble text in font pixels; longer speech is split into several lines.
     */
    private static final int WIDTH = 150;

    /**
     * Each instance is bound to one kind, and the anonymous model captures that kind for its
     * texture choice.
     */
    public FarFigureRenderer(final EntityRendererProvider.Context context, final FarFigure.Kind kind) {
        super(context, new DefaultedEntityGeoModel<FarFigure>(
                new ResourceLocation("dmzsparking", "fernwelt/" + kind.model), true) {
            @Override
            public ResourceLocation getTextureResource(final FarFigure figure) {
                // one look uses the model's default texture; several pick
                // <model>_<look>.png
                return kind.looks == 1
                        ? super.getTextureResource(figure)
                        : new ResourceLocation("dmzsparking",
                        "textures/entity/fernwelt/" + kind.model + "_" + figure.look() + ".png");
            }
        });
        // the shadow follows the kind's width
        this.f_114477_ = kind.width * 0.6F;
    }

    @Override
    public RenderType getRenderType(final FarFigure figure, final ResourceLocation texture,
                                    final MultiBufferSource buffers, final float partialTick) {
        // the oracle fish is drawn with its own render type
        return figure.kind() == FarFigure.Kind.ORACLE_FISH
                ? RenderType.m_110473_(texture)
                : super.getRenderType(figure, texture, buffers, partialTick);
    }

    @Override
    public void scaleModelForRender(final float width, final float height, final PoseStack pose,
                                    final FarFigure figure, final BakedGeoModel model,
                                    final boolean reRender, final float partialTick,
                                    final int light, final int overlay) {
        // the model is drawn at the figure's own scale
        final float scale = figure.drawnScale();
        // The figure's scale multiplies both dimensions before geckolib applies them, so a scale
        // of 2 turns 1 by 1 into 2 by 2.
        super.scaleModelForRender(width * scale, height * scale, pose,
                figure, model, reRender, partialTick, light, overlay);
    }

    @Override
    public void m_7392_(final FarFigure figure, final float yaw, final float partialTick,
                        final PoseStack pose, final MultiBufferSource buffers, final int light) {
        // The model is drawn first, and the bubble follows only when there is speech to show.
        super.m_7392_(figure, yaw, partialTick, pose, buffers, light);
        if (!figure.speech().isEmpty() && this.f_114476_.m_114471_(figure) < HEARD * HEARD) {
            bubble(figure, Component.m_237115_(figure.speech()), pose, buffers, light);
        }
    }

    private void bubble(final FarFigure figure, final Component text, final PoseStack pose,
                        final MultiBufferSource buffers, final int light) {
        final Font font = this.m_114481_();
        final List<FormattedCharSequence> lines = font.m_92923_(text, WIDTH);
        // Every transform below stays between this push and the pop at the end, so later rendering
        // sees the pose unchanged.
        pose.m_85836_();
        // Anchors the bubble 0.75 blocks above the top of the figure's bounding box.
        pose.m_252880_(0.0F, figure.m_20206_() + 0.75F, 0.0F);
        // Turns the text plane toward the camera so the bubble always faces the viewer.
        pose.m_252781_(this.f_114476_.m_253208_());
        // At 0.025 blocks per font pixel, 40 pixels make one block; negating x and y keeps the
        // text upright and unmirrored.
        pose.m_85841_(-0.025F, -0.025F, 0.025F);
        final Matrix4f matrix = pose.m_85850_().m_252922_();
        // The options' background opacity, with 0.35 as the fallback, is scaled to 0–255 and
        // shifted into the alpha byte: 0.35 gives 89, that is 0x59000000.
        final int background = (int) (Minecraft.m_91087_().f_91066_.m_92141_(0.35F) * 255.0F) << 24;
        // Lines stack upward from the anchor: with 3 lines, top is -20 and the lines sit at -20,
        // -10 and 0, so the last line rests on the anchor.
        float top = -10.0F * (lines.size() - 1);
        for (int i = 0; i < lines.size(); i++) {
            final FormattedCharSequence line = lines.get(i);
            // Shifting x by half the line's width centres each line on the figure.
            font.m_272191_(line, -font.m_92724_(line) / 2.0F, top + 10.0F * i, 0xFFFFFFFF,
                    false, matrix, buffers, Font.DisplayMode.NORMAL, background, light);
        }
        pose.m_85849_();
    }

    @Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void onRegisterRenderers(final EntityRenderersEvent.RegisterRenderers event) {
            for (final FarFigure.Kind kind : FarFigure.Kind.values()) {
                // The lambda captures this iteration's kind, so each entity type gets a renderer
                // for its own kind.
                event.registerEntityRenderer(FarFigures.TYPES.get(kind).get(),
                        context -> new FarFigureRenderer(context, kind));
            }
        }
    }
}
