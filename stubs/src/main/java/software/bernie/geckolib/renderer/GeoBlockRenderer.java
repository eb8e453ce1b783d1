// Stand-in for GeckoLib 4's software.bernie.geckolib.renderer.GeoBlockRenderer (it can't be had here).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import org.joml.Quaternionf;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Renderer of a GeckoLib block entity: model and render layers. Drawing does nothing. */
public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements GeoRenderer<T>, BlockEntityRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected T animatable;

    public GeoBlockRenderer(GeoModel<T> model) {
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

    public GeoBlockRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        this.renderLayers.add(renderLayer);
        return this;
    }

    /** Turns the pose to the block's facing. */
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        switch (facing) {
            case SOUTH -> poseStack.m_252781_(new Quaternionf().rotationY((float) Math.PI));
            case WEST -> poseStack.m_252781_(new Quaternionf().rotationY((float) Math.PI / 2));
            case EAST -> poseStack.m_252781_(new Quaternionf().rotationY((float) -Math.PI / 2));
            case UP -> poseStack.m_252781_(new Quaternionf().rotationX((float) Math.PI / 2));
            case DOWN -> poseStack.m_252781_(new Quaternionf().rotationX((float) -Math.PI / 2));
            default -> {
            }
        }
    }

    /**
     * Empty in this stub, whereas GeckoLib posts its block render-layer compile event from here.
     */
    @Override
    public void fireCompileRenderLayersEvent() {
    }

    /** Remembers the block entity being drawn; nothing is drawn. */
    @Override
    public void m_6922_(T animatable, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        // GeckoLib's renderer also draws the model and its render layers at this point, and in
        // this stub getAnimatable gives null until this method has run once.
        this.animatable = animatable;
    }
}
