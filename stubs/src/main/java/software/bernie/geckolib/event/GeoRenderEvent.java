// Stand-in for GeckoLib 4's software.bernie.geckolib.event.GeoRenderEvent (it can't be had here).
package software.bernie.geckolib.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.eventbus.api.Cancelable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Events GeckoLib renderers post on Forge's event bus. */
public interface GeoRenderEvent {
    GeoRenderer<?> getRenderer();

    /** Events of entity renderers. */
    abstract class Entity extends net.minecraftforge.eventbus.api.Event implements GeoRenderEvent {
        private final GeoEntityRenderer<?> renderer;

        public Entity(GeoEntityRenderer<?> renderer) {
            this.renderer = renderer;
        }

        @Override
        public GeoEntityRenderer<?> getRenderer() {
            return this.renderer;
        }

        public net.minecraft.world.entity.Entity getEntity() {
            return this.renderer.getAnimatable();
        }

        /** Before an entity is drawn; cancelling skips the drawing. */
        @Cancelable
        public static class Pre extends Entity {
            private final PoseStack poseStack;
            private final MultiBufferSource bufferSource;
            private final float partialTick;
            private final int packedLight;

            /**
             * Unlike GeckoLib's Pre event, this one carries no baked model and has no accessor for
             * one.
             */
            public Pre(GeoEntityRenderer<?> renderer, PoseStack poseStack, MultiBufferSource bufferSource,
                    float partialTick, int packedLight) {
                super(renderer);
                this.poseStack = poseStack;
                this.bufferSource = bufferSource;
                this.partialTick = partialTick;
                this.packedLight = packedLight;
            }

            public PoseStack getPoseStack() {
                return this.poseStack;
            }

            public MultiBufferSource getBufferSource() {
                return this.bufferSource;
            }

            public float getPartialTick() {
                return this.partialTick;
            }

            public int getPackedLight() {
                return this.packedLight;
            }
        }

        /** Once per renderer, so listeners can add render layers. */
        public static class CompileRenderLayers extends Entity {
            public CompileRenderLayers(GeoEntityRenderer<?> renderer) {
                super(renderer);
            }

            @SuppressWarnings({"unchecked", "rawtypes"})
            public void addLayer(GeoRenderLayer renderLayer) {
                ((GeoEntityRenderer) getRenderer()).addRenderLayer(renderLayer);
            }
        }
    }
}
