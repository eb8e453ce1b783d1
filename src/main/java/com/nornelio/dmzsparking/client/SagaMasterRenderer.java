/*
 * Draws master entities with GeckoLib models, picking the model and texture from the entity type's
 * registry path through BODIES. Both bodies share one animation file. The pose and the shadow
 * radius are scaled by the entity's scale on every render call, and the head bone is turned to
 * follow the look angles.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.common.init.entities.MastersEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Draws Broly and Zamasu with DragonMineZ' saga models, textures and master animations,
 * scaled by the entity's own scale.
 */
public final class SagaMasterRenderer extends GeoEntityRenderer<MastersEntity> {

    /** Entity path to the DragonMineZ saga body it is drawn with. */
    public static final Map<String, String> BODIES = Map.of(
            "master_broly", "dmzsparking_broly_base",
            "master_zamasu", "dmzsparking_zamasu");

    /**
     * Shadow radius starts at 0.4 and is replaced on every render.
     */
    public SagaMasterRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        this.f_114477_ = 0.4f;
    }

    /** Scales the body and its shadow by the entity's scale. */
    @Override
    public void m_7392_(MastersEntity masters, float yaw, float partialTick, PoseStack stack, MultiBufferSource buffers, int light) {
        float scale = masters.m_6134_();
        // The renderer is shared by every entity of its type, so the shadow is recomputed each
        // call. For example, scale 2 gives 0.8.
        this.f_114477_ = 0.4f * scale;
        stack.m_85836_();
        // Uniform scale around the GeckoLib render, removed again below so later draws are
        // unaffected.
        stack.m_85841_(scale, scale, scale);
        super.m_7392_(masters, yaw, partialTick, stack, buffers, light);
        stack.m_85849_();
    }

    /**
     * The render type depends only on the texture; buffers and partial tick are ignored.
     */
    @Override
    public RenderType getRenderType(MastersEntity masters, ResourceLocation texture, MultiBufferSource buffers, float partialTick) {
        return RenderType.m_110452_(texture);
    }

    /** Picks model and texture by the entity's registry path; the head follows the look direction. */
    private static final class Model extends GeoModel<MastersEntity> {

        /**
         * Paths missing from BODIES fall back to the Broly base body.
         */
        private static String body(MastersEntity masters) {
            return BODIES.getOrDefault(ForgeRegistries.ENTITY_TYPES
                    .getKey(masters.m_6095_()).m_135815_(), "dmzsparking_broly_base");
        }

        @Override
        public ResourceLocation getModelResource(MastersEntity masters) {
            // For example, "master_zamasu" gives
            // dragonminez:geo/entity/sagas/dmzsparking_zamasu.geo.json.
            return ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "geo/entity/sagas/" + body(masters) + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(MastersEntity masters) {
            // Same body name as the model, so the model and texture always match.
            return ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "textures/entity/sagas/" + body(masters) + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(MastersEntity masters) {
            // One animation file serves every body.
            return ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/master/masters.animation.json");
        }

        @Override
        public void setCustomAnimations(MastersEntity animatable, long instanceId, AnimationState<MastersEntity> state) {
            // A model without a "head" bone is left as animated.
            CoreGeoBone head = getAnimationProcessor().getBone("head");
            if (head != null) {
                EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
                // 0.017453292 is π/180, converting degrees to radians: a 90° pitch becomes about
                // 1.571.
                head.setRotX(data.headPitch() * 0.017453292f);
                head.setRotY(data.netHeadYaw() * 0.017453292f);
            }
        }
    }
}
