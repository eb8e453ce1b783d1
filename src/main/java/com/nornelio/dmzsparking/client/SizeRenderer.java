/*
 * Draws saga mobs at a fixed uniform size ratio by wrapping the inherited renderer in a scaled
 * pose. The untyped entry point casts and forwards to the typed one, so both routes get the same
 * scaling.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

/** Renders a saga mob uniformly scaled by a fixed ratio. */
public class SizeRenderer extends DBSagasRenderer<DBSagasEntity> {

    private final float ratio;

    public SizeRenderer(EntityRendererProvider.Context ctx, float ratio) {
        super(ctx);
        this.ratio = ratio;
    }

    @Override
    public void render(DBSagasEntity subject, float yawAngle, float subImage,
                       PoseStack stack, MultiBufferSource scratch, int lightEngine) {
        // Saving the pose first and restoring it afterwards keeps the scale from leaking into
        // whatever is drawn next with the same stack.
        stack.m_85836_();
        stack.m_85841_(ratio, ratio, ratio);
        super.render(subject, yawAngle, subImage, stack, scratch, lightEngine);
        stack.m_85849_();
    }

    @Override
    public void m_7392_(Entity entity, float yawAngle, float subImage,
                        PoseStack stack, MultiBufferSource scratch, int lightEngine) {
        render((DBSagasEntity) entity, yawAngle, subImage, stack, scratch, lightEngine);
    }
}
