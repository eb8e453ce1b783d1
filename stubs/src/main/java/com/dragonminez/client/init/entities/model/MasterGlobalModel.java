// Stand-in for DragonMineZ's com.dragonminez.client.init.entities.model.MasterGlobalModel (DragonMineZ can't be had here).
package com.dragonminez.client.init.entities.model;

import com.dragonminez.common.init.entities.MastersEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/** The shared model of the masters, named after the entity type's path. */
public class MasterGlobalModel extends GeoModel<MastersEntity> {
    private static String path(MastersEntity entity) {
        ResourceLocation id = net.minecraft.world.entity.EntityType.m_20613_(entity.m_6095_());
        return id == null ? "unknown" : id.m_135815_();
    }

    public ResourceLocation getModelResource(MastersEntity animatable) {
        return new ResourceLocation("dragonminez", "geo/entity/masters/" + path(animatable) + ".geo.json");
    }

    public ResourceLocation getTextureResource(MastersEntity animatable) {
        return new ResourceLocation("dragonminez", "textures/entity/masters/" + path(animatable) + ".png");
    }

    public ResourceLocation getAnimationResource(MastersEntity animatable) {
        return new ResourceLocation("dragonminez", "animations/entity/masters/master.animation.json");
    }

    public void setCustomAnimations(MastersEntity animatable, long instanceId, AnimationState<MastersEntity> animationState) {
    }
}
