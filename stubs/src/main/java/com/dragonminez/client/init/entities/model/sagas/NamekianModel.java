// Stand-in for DragonMineZ's com.dragonminez.client.init.entities.model.sagas.NamekianModel (DragonMineZ can't be had here).
package com.dragonminez.client.init.entities.model.sagas;

import com.dragonminez.common.init.entities.namek.NamekWarriorEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** The model of Namekian warriors. */
public class NamekianModel<T extends NamekWarriorEntity> extends GeoModel<T> {
    public ResourceLocation getModelResource(T animatable) {
        return new ResourceLocation("dragonminez", "geo/entity/races/namekian.geo.json");
    }

    public ResourceLocation getTextureResource(T animatable) {
        return new ResourceLocation("dragonminez", "textures/entity/namek/namekian_warrior.png");
    }

    public ResourceLocation getAnimationResource(T animatable) {
        return new ResourceLocation("dragonminez", "animations/entity/races/namekian.animation.json");
    }

    /** Further animation files looked up when the main one lacks an animation. */
    public ResourceLocation[] getAnimationResourceFallbacks(T animatable) {
        return new ResourceLocation[0];
    }
}
