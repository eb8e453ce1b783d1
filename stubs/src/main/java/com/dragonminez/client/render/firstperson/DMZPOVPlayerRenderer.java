// Stand-in for DragonMineZ's com.dragonminez.client.render.firstperson.DMZPOVPlayerRenderer (DragonMineZ can't be had here).
package com.dragonminez.client.render.firstperson;

import com.dragonminez.client.model.DMZPlayerModel;
import com.dragonminez.client.render.DMZPlayerRenderer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The first-person variant of the player body renderer (arms and body seen from the eyes). */
public class DMZPOVPlayerRenderer<T extends AbstractClientPlayer & GeoAnimatable> extends DMZPlayerRenderer<T> {
    public DMZPOVPlayerRenderer(EntityRendererProvider.Context context, DMZPlayerModel<T> model) {
        super(context, model);
    }
}
