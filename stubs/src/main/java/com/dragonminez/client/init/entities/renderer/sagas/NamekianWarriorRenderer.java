// Stand-in for DragonMineZ's com.dragonminez.client.init.entities.renderer.sagas.NamekianWarriorRenderer (DragonMineZ can't be had here).
package com.dragonminez.client.init.entities.renderer.sagas;

import com.dragonminez.client.init.entities.model.sagas.NamekianModel;
import com.dragonminez.common.init.entities.namek.NamekWarriorEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * The renderer of Namekian warriors. Its GeckoLib base is used raw, so that subclasses can take the
 * entity both as a Namekian warrior and as a plain Entity (m_7392_).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class NamekianWarriorRenderer extends GeoEntityRenderer {
    public NamekianWarriorRenderer(EntityRendererProvider.Context context) {
        super(context, new NamekianModel<>());
    }

    @Override
    public GeoModel<NamekWarriorEntity> getGeoModel() {
        return (GeoModel<NamekWarriorEntity>) super.getGeoModel();
    }

    /** The entity being drawn, as the Namekian type. */
    @Override
    public NamekWarriorEntity getAnimatable() {
        return (NamekWarriorEntity) super.getAnimatable();
    }

    public void render(NamekWarriorEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    public Color getRenderColor(NamekWarriorEntity entity, float partialTick, int packedLight) {
        return super.getRenderColor(entity, partialTick, packedLight);
    }

    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack, NamekWarriorEntity entity,
                                    BakedGeoModel model, boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
        super.scaleModelForRender(widthScale, heightScale, poseStack, entity, model, isReRender, partialTick, packedLight, packedOverlay);
    }
}
