// Stand-in for GeckoLib 4's software.bernie.geckolib.model.DefaultedEntityGeoModel (it can't be had here).
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * An entity model whose files follow one path: geo/entity/P.geo.json, textures/entity/P.png and
 * animations/entity/P.animation.json.
 */
public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    /**
     * In this stub the flag is only stored and reported, whereas GeckoLib's class, when it is set,
     * also overrides setCustomAnimations to turn the model's head bone by the entity's head yaw
     * and pitch.
     */
    private final boolean turnsHead;
    private ResourceLocation modelPath;
    private ResourceLocation texturePath;
    private ResourceLocation animationsPath;

    public DefaultedEntityGeoModel(ResourceLocation assetSubpath) {
        this(assetSubpath, false);
    }

    public DefaultedEntityGeoModel(ResourceLocation assetSubpath, boolean turnsHead) {
        this.turnsHead = turnsHead;
        this.modelPath = path(assetSubpath, "geo/entity/", ".geo.json");
        this.texturePath = path(assetSubpath, "textures/entity/", ".png");
        this.animationsPath = path(assetSubpath, "animations/entity/", ".animation.json");
    }

    private static ResourceLocation path(ResourceLocation base, String prefix, String suffix) {
        return new ResourceLocation(base.m_135827_(), prefix + base.m_135815_() + suffix);
    }

    public boolean turnsHead() {
        return this.turnsHead;
    }

    public DefaultedEntityGeoModel<T> withAltTexture(ResourceLocation altPath) {
        this.texturePath = path(altPath, "textures/entity/", ".png");
        return this;
    }

    public DefaultedEntityGeoModel<T> withAltAnimations(ResourceLocation altPath) {
        this.animationsPath = path(altPath, "animations/entity/", ".animation.json");
        return this;
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return this.modelPath;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return this.texturePath;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return this.animationsPath;
    }
}
