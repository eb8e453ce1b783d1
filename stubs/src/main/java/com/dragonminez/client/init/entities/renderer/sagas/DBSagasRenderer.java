// Stand-in for DragonMineZ's com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer (DragonMineZ can't be had here).
package com.dragonminez.client.init.entities.renderer.sagas;

import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * The renderer of saga characters. Its GeckoLib base is used raw, so that subclasses can take the
 * entity both as the saga type (render, texture, motion threshold) and as a plain Entity (m_7392_).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class DBSagasRenderer<T extends DBSagasEntity> extends GeoEntityRenderer {
    public DBSagasRenderer(EntityRendererProvider.Context context) {
        super(context, new DBSagaModel<>());
    }

    /** The entity being drawn, as the saga type. */
    @Override
    public T getAnimatable() {
        return (T) super.getAnimatable();
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    public ResourceLocation m_5478_(T animatable) {
        return super.m_5478_(animatable);
    }

    public float getMotionAnimThreshold(T animatable) {
        return super.getMotionAnimThreshold(animatable);
    }
}
