// Stand-in for GeckoLib 4's software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer (it can't be had here).
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Worn armour items on a GeckoLib body: each armour model part is drawn on its bone. Draws nothing. */
public class ItemArmorGeoLayer<T extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<T> {
    public ItemArmorGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /** Readies the armour part for its bone: the part takes the bone's rotation. */
    protected void prepModelPartForRender(PoseStack poseStack, GeoBone bone, ModelPart sourcePart) {
        sourcePart.f_104203_ = bone.getRotX();
        sourcePart.f_104204_ = bone.getRotY();
        sourcePart.f_104205_ = bone.getRotZ();
    }
}
