/*
 * Registers the client-side renderers for the cruise's seat, guest and bowl, and draws the bowl as
 * seven Dragon Ball models. On the mod event bus, onRenderers pairs each registered type with a
 * renderer. The seat gets a renderer that draws nothing, the guest gets ShipGuestRenderer and the
 * bowl gets a new ShipBowlRenderer. ShipBowlRenderer builds its seven GeckoLib ball renderers and
 * their horizontal offsets once, in its constructor. Each frame then only shifts the pose per ball
 * and hands the drawing to that ball's renderer.
 */
package com.nornelio.dmzsparking.cruise.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.cruise.CruiseBlocks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Subscribed on the mod bus and only for the client dist, where renderer registration events are
 * fired.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CruiseClient {
    private CruiseClient() {}

    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // an empty seat draws nothing itself
        event.registerEntityRenderer(CruiseBlocks.SEAT.get(), NoopRenderer::new);
        event.registerEntityRenderer(CruiseBlocks.GUEST.get(), ShipGuestRenderer::new);
        // The lambda does not use the provider context; the bowl renderer builds its own seven
        // ball renderers.
        event.registerBlockEntityRenderer(CruiseBlocks.BOWL.get(), ctx -> new ShipBowlRenderer());
    }

    /**
     * Seven Dragon Ball models stand on the ship's bowl: one at the centre, six
     * in a ring round it.
     */
    static final class ShipBowlRenderer implements BlockEntityRenderer<CruiseBlocks.Bowl> {
        private static final ResourceLocation MODEL =
                new ResourceLocation("dragonminez", "geo/block/dball.geo.json");
        private static final ResourceLocation ANIMATION =
                new ResourceLocation("dragonminez", "animations/block/dball.animation.json");
        /** Height the balls stand at above the block's floor, in pixels. */
        static final double FLOOR_PX = 12.0;
        /** Radius of the ring of six, in pixels. */
        static final double RING_PX = 8.5;

        /**
         * Index i holds the renderer for ball i+1, and spots[i] holds that ball's x and z offset
         * in blocks; the constructor fills both arrays.
         */
        private final GeoBlockRenderer<CruiseBlocks.Bowl>[] balls = new GeoBlockRenderer[7];
        private final double[][] spots = new double[7][];

        @SuppressWarnings("unchecked")
        ShipBowlRenderer() {
            for (int i = 0; i < 7; i++) {
                // Ball i takes texture dballblock(i+1), so the seven balls get textures 1 to 7;
                // texture is a new local on each pass, so each anonymous model keeps its own.
                ResourceLocation texture = new ResourceLocation("dragonminez",
                        "textures/block/custom/dballblock" + (i + 1) + ".png");
                // All seven models share MODEL and ANIMATION; only the texture differs between
                // them.
                balls[i] = new GeoBlockRenderer<>(new GeoModel<CruiseBlocks.Bowl>() {
                    @Override
                    public ResourceLocation getModelResource(CruiseBlocks.Bowl be) {
                        return MODEL;
                    }

                    @Override
                    public ResourceLocation getTextureResource(CruiseBlocks.Bowl be) {
                        return texture;
                    }

                    @Override
                    public ResourceLocation getAnimationResource(CruiseBlocks.Bowl be) {
                        return ANIMATION;
                    }
                });
                double toX;
                double toZ;
                // Ball 0 stays at the pose origin, the centre of the arrangement.
                if (i == 0) {
                    toX = 0.0;
                    toZ = 0.0;
                } else {
                    // Ring balls i=1..6 sit at 30°, 90°, 150°, 210°, 270° and 330°. For i=1 the
                    // angle is 30°, so toX = 8.5·cos30°/16 ≈ 0.460 and toZ = 8.5·0.5/16 ≈ 0.266
                    // block; i=4 mirrors this to about (-0.460, -0.266).
                    double a = Math.toRadians(60 * (i - 1) + 30);
                    toX = RING_PX * Math.cos(a) / 16.0;
                    toZ = RING_PX * Math.sin(a) / 16.0;
                }
                spots[i] = new double[]{toX, toZ};
            }
        }

        @Override
        public void m_6922_(CruiseBlocks.Bowl be, float pt, PoseStack pose, MultiBufferSource buffers,
                           int light, int overlay) {
            for (int i = 0; i < 7; i++) {
                pose.m_85836_();
                // The pixel height is turned into blocks here, so FLOOR_PX 12 becomes 0.75; the x
                // and z offsets were already divided by 16 in the constructor.
                pose.m_85837_(spots[i][0], FLOOR_PX / 16.0, spots[i][1]);
                // Every ball is drawn for the same block entity, with the same partial tick, light
                // and overlay; only texture and offset set them apart.
                balls[i].m_6922_(be, pt, pose, buffers, light, overlay);
                pose.m_85849_();
            }
        }
    }
}
