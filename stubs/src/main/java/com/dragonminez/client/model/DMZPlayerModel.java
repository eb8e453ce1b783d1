// Stand-in for DragonMineZ's com.dragonminez.client.model.DMZPlayerModel (DragonMineZ can't be had here).
package com.dragonminez.client.model;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/** The player body of a race: geometry, skin and animations by race and body variant. */
public class DMZPlayerModel<T extends AbstractClientPlayer & GeoAnimatable> extends GeoModel<T> {
    private final String race;
    private final String variant;
    /** The baked model of the last resource asked for. */
    private BakedGeoModel activeModel;
    private ResourceLocation activeResource;

    public DMZPlayerModel(String race, String variant) {
        this.race = race;
        this.variant = variant;
    }

    public String race() { return race; }

    public String variant() { return variant; }

    public ResourceLocation getModelResource(T player) {
        return new ResourceLocation("dragonminez", "geo/entity/races/" + race + (variant == null || variant.isEmpty() ? "" : "_" + variant) + ".geo.json");
    }

    public ResourceLocation getTextureResource(T player) {
        return new ResourceLocation("dragonminez", "textures/entity/races/" + race + ".png");
    }

    public ResourceLocation getAnimationResource(T player) {
        return new ResourceLocation("dragonminez", "animations/entity/races/base.animation.json");
    }

    /** Further animation files, looked up when the main one lacks an animation. */
    public ResourceLocation[] getAnimationResourceFallbacks(T player) {
        return new ResourceLocation[0];
    }

    /** Head and arm poses per frame; nothing moves in the stand-in. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }

    /** Remembers which model resource is active; no geometry is baked in the stand-in. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        activeResource = location;
        return activeModel;
    }

    public ResourceLocation activeResource() { return activeResource; }
}
