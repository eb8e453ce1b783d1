// Stand-in for DragonMineZ's com.dragonminez.client.init.entities.renderer.PunchMachineRenderer (DragonMineZ can't be had here).
package com.dragonminez.client.init.entities.renderer;

import com.dragonminez.common.init.entities.PunchMachineEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** The renderer of the punch machine. */
public class PunchMachineRenderer extends GeoEntityRenderer<PunchMachineEntity> {
    /** The punch machine's model. */
    public static class Model extends GeoModel<PunchMachineEntity> {
        public ResourceLocation getModelResource(PunchMachineEntity animatable) {
            return new ResourceLocation("dragonminez", "geo/entity/punch_machine.geo.json");
        }

        public ResourceLocation getTextureResource(PunchMachineEntity animatable) {
            return new ResourceLocation("dragonminez", "textures/entity/punch_machine.png");
        }

        public ResourceLocation getAnimationResource(PunchMachineEntity animatable) {
            return new ResourceLocation("dragonminez", "animations/entity/punch_machine.animation.json");
        }
    }

    public PunchMachineRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
    }
}
