/*
 * Reuses DragonMineZ's saga renderer unchanged for DBSagasEntity instances, overriding only the
 * texture lookup so every entity it draws gets the saga Nail skin.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders Limaks as a DragonMineZ saga entity with the saga Nail texture.
 */
public class LimaksRenderer extends DBSagasRenderer<DBSagasEntity> {

    private static final ResourceLocation NAIL =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/sagas/saga_nail.png");

    public LimaksRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Ignores the animatable passed in and returns the same constant every time, so the texture
     * never varies with the entity's state.
     */
    @Override
    public ResourceLocation m_5478_(DBSagasEntity animatable) {
        return NAIL;
    }

}
