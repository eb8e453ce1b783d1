// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher (Minecraft can't be had here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

/** The renderer of each entity type, and the camera they are drawn for. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private boolean shouldRenderShadow = true;

    /** Makes and keeps the renderer of an entity type. */
    public <T extends Entity> EntityRenderer<T> register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        // Minecraft's dispatcher has no register method; it builds every renderer itself when
        // resources reload.
        EntityRenderer<T> renderer = provider.m_174009_(new EntityRendererProvider.Context(this, Minecraft.getInstance().font));
        this.renderers.put(type, renderer);
        return renderer;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) this.renderers.get(entity.m_6095_());
    }

    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return getRenderer(entity);
    }

    /**
     * Reads the game renderer's main camera on each call, whereas Minecraft's dispatcher uses the
     * camera passed to its prepare method.
     */
    private Camera camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera();
    }

    public Quaternionf cameraOrientation() {
        return camera().rotation();
    }

    public Quaternionf m_253208_() {
        return cameraOrientation();
    }

    /** Squared distance from the camera to the entity. */
    public double distanceToSqr(Entity entity) {
        return camera().getPosition().m_82557_(entity.m_20182_());
    }

    public double m_114471_(Entity entity) {
        return distanceToSqr(entity);
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.m_5523_(entity, frustum, camX, camY, camZ);
    }

    public <E extends Entity> boolean m_114397_(E entity, Frustum frustum, double camX, double camY, double camZ) {
        return shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** Has the entity's renderer draw it at the offset. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        // This only translates before drawing; Minecraft's render also adds the renderer's offset
        // and draws fire, shadow and hitbox.
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        render(entity, x, y, z, yaw, partialTick, poseStack, buffers, packedLight);
    }

    public void setRenderShadow(boolean shadow) {
        this.shouldRenderShadow = shadow;
    }

    public void m_114468_(boolean shadow) {
        setRenderShadow(shadow);
    }

    public boolean shouldRenderShadow() {
        return this.shouldRenderShadow;
    }
}
