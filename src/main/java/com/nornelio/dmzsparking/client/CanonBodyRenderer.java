/*
 * Chooses a renderer for each entity on every call: a resident whose canonType() is non-null goes
 * to the saga renderer, and any other goes to the puppet renderer. Drawing, frustum culling and
 * texture lookup all use that same choice, so a resident whose canon type changes switches
 * renderer on the next call.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.living.SagaResident;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Picks the drawing for one resident: a resident with a canon type is drawn by
 * the saga renderer, every other one by the puppet renderer.
 */
public final class CanonBodyRenderer<T extends SagaResident> extends EntityRenderer<T> {

    private final SaiyanResidentRenderer<T> puppet;
    private final DBSagasRenderer<T> saga;

    public CanonBodyRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.puppet = new SaiyanResidentRenderer<>(context);
        this.saga = new DBSagasRenderer<>(context);
        this.f_114477_ = 0.5f;
    }

    /**
     * The choice is checked on every call and not cached, so no state ties an entity to a
     * renderer. Both delegates are built once in the constructor and shared by all entities.
     */
    private EntityRenderer<T> of(T entity) {
        return entity.canonType() != null ? saga : puppet;
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        of(entity).m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public boolean m_5523_(T entity, Frustum frustum, double x, double y, double z) {
        return of(entity).m_5523_(entity, frustum, x, y, z);
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return of(entity).m_5478_(entity);
    }
}
