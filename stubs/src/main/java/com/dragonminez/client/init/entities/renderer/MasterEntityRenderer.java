// Stand-in for DragonMineZ's com.dragonminez.client.init.entities.renderer.MasterEntityRenderer (DragonMineZ can't be had here).
package com.dragonminez.client.init.entities.renderer;

import com.dragonminez.client.init.entities.model.MasterGlobalModel;
import com.dragonminez.common.init.entities.MastersEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** The renderer of the masters. */
public class MasterEntityRenderer extends GeoEntityRenderer<MastersEntity> {
    public MasterEntityRenderer(EntityRendererProvider.Context context) {
        super(context, new MasterGlobalModel());
    }
}
