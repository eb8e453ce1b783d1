// Stand-in for GeckoLib 4's software.bernie.geckolib.renderer.GeoEntityRenderer (it can't be had here).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renderer of a GeckoLib entity: model, render layers, scale. Drawing does nothing beyond
 * posting the pre-render event (which may cancel) and remembering the entity being drawn.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    private boolean layersCompiled;

    public GeoEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model) {
        super(renderManager);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return this.model;
    }

    @Override
    public T getAnimatable() {
        return this.animatable;
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() {
        return this.renderLayers;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        this.renderLayers.add(renderLayer);
        return this;
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        return withScale(scale, scale);
    }

    public GeoEntityRenderer<T> withScale(float scaleWidth, float scaleHeight) {
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        return this;
    }

    public float getScaleWidth() {
        return this.scaleWidth;
    }

    public float getScaleHeight() {
        return this.scaleHeight;
    }

    @Override
    public ResourceLocation m_5478_(T animatable) {
        return this.model.getTextureResource(animatable);
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return m_5478_(animatable);
    }

    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw,
            float partialTick) {
        // GeckoLib's applyRotations also tips a dying entity over by up to getDeathMaxRotation
        // degrees and handles sleeping poses; this stub only applies the yaw turn.
        poseStack.m_252781_(new org.joml.Quaternionf().rotationY((float) Math.toRadians(180f - rotationYaw)));
    }

    protected float getDeathMaxRotation(T animatable) {
        return 90f;
    }

    /** Posts the pre-render event; nothing is drawn. */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        this.animatable = entity;
        fireCompileRenderLayersEvent();
        // When no listener cancels, GeckoLib would at this point draw the baked model and its
        // render layers and post the post-render event; this stub skips all of that, so only what
        // EntityRenderer itself draws appears.
        if (!firePreRenderEvent(poseStack, bufferSource, partialTick, packedLight)) return;
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void fireCompileRenderLayersEvent() {
        if (this.layersCompiled) return;
        this.layersCompiled = true;
        MinecraftForge.EVENT_BUS.post(new GeoRenderEvent.Entity.CompileRenderLayers(this));
    }

    /** True when no listener cancelled the drawing. */
    public boolean firePreRenderEvent(PoseStack poseStack, MultiBufferSource bufferSource, float partialTick,
            int packedLight) {
        return !MinecraftForge.EVENT_BUS.post(new GeoRenderEvent.Entity.Pre(this, poseStack, bufferSource,
                partialTick, packedLight));
    }
}
