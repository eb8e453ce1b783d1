// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderer (Minecraft can't be had here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.entity.Entity;

/** Draws an entity type. Nothing is drawn here; shadow settings are kept. */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    protected float f_114477_;
    protected float f_114478_ = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public abstract ResourceLocation m_5478_(T entity);

    public ResourceLocation getTextureLocation(T entity) {
        return m_5478_(entity);
    }

    /** Whether the entity is drawn: it must be in the view. */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return frustum == null || frustum.m_113029_(entity.m_6921_());
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return m_5523_(entity, frustum, camX, camY, camZ);
    }

    /** Block light at the entity: 15 when it burns, else the level's block light there. */
    protected int m_6086_(T entity, BlockPos pos) {
        return entity.m_6060_() ? 15 : entity.m_9236_().m_45517_(LightLayer.BLOCK, pos);
    }

    /** getSkyLightLevel(Entity, BlockPos) (the runtime's name): the level's sky light at the entity. */
    protected int m_114508_(T entity, BlockPos pos) {
        return entity.m_9236_().m_45517_(LightLayer.SKY, pos);
    }

    public void m_7392_(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight) {
    }

    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight) {
        m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    public Font m_114481_() {
        return this.font;
    }

    public Font getFont() {
        return m_114481_();
    }

    public EntityRenderDispatcher getDispatcher() {
        return this.f_114476_;
    }
}
