// Stand-in for DragonMineZ's com.dragonminez.client.init.blocks.model.DragonBallBlockModel (DragonMineZ can't be had here).
package com.dragonminez.client.init.blocks.model;

import com.dragonminez.common.init.block.entity.DragonBallBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** The model of a placed dragon ball. */
public class DragonBallBlockModel extends GeoModel<DragonBallBlockEntity> {
    public ResourceLocation getModelResource(DragonBallBlockEntity ball) {
        return new ResourceLocation("dragonminez", "geo/block/dragonball.geo.json");
    }

    public ResourceLocation getTextureResource(DragonBallBlockEntity ball) {
        return new ResourceLocation("dragonminez", "textures/block/dragonball/" + ball.getBallSetId() + ".png");
    }

    public ResourceLocation getAnimationResource(DragonBallBlockEntity ball) {
        return new ResourceLocation("dragonminez", "animations/block/dragonball.animation.json");
    }
}
