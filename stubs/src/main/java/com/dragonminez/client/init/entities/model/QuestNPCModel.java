// Stand-in for DragonMineZ's com.dragonminez.client.init.entities.model.QuestNPCModel (DragonMineZ can't be had here).
package com.dragonminez.client.init.entities.model;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/** The model of quest NPCs. */
public class QuestNPCModel extends GeoModel<QuestNPCEntity> {
    public ResourceLocation getModelResource(QuestNPCEntity animatable) {
        return new ResourceLocation("dragonminez", "geo/entity/questnpc.geo.json");
    }

    public ResourceLocation getTextureResource(QuestNPCEntity animatable) {
        return new ResourceLocation("dragonminez", "textures/entity/questnpc/questnpc.png");
    }

    public ResourceLocation getAnimationResource(QuestNPCEntity animatable) {
        return new ResourceLocation("dragonminez", "animations/entity/questnpc.animation.json");
    }

    public void setCustomAnimations(QuestNPCEntity animatable, long instanceId, AnimationState<QuestNPCEntity> animationState) {
    }
}
