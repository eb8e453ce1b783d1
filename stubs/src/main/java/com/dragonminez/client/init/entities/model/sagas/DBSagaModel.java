// Stand-in for DragonMineZ's com.dragonminez.client.init.entities.model.sagas.DBSagaModel (DragonMineZ can't be had here).
package com.dragonminez.client.init.entities.model.sagas;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/** The model of saga characters: geometry, texture and animations named after the entity type's path. */
public class DBSagaModel<T extends DBSagasEntity> extends GeoModel<T> {
    private static String path(DBSagasEntity entity) {
        ResourceLocation id = net.minecraft.world.entity.EntityType.m_20613_(entity.m_6095_());
        return id == null ? "unknown" : id.m_135815_();
    }

    public ResourceLocation getModelResource(T animatable) {
        return new ResourceLocation("dragonminez", "geo/entity/sagas/" + path(animatable) + ".geo.json");
    }

    public ResourceLocation getTextureResource(T animatable) {
        return new ResourceLocation("dragonminez", "textures/entity/sagas/" + path(animatable) + ".png");
    }

    public ResourceLocation getAnimationResource(T animatable) {
        return new ResourceLocation("dragonminez", "animations/entity/sagas/" + path(animatable) + ".animation.json");
    }

    /** Head turning and the like per frame; nothing moves in the stand-in. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
