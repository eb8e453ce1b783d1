// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider (Minecraft can't be had here).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes the renderer of a block entity type. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> m_173570_(Context context);

    /** What a renderer is made with. */
    class Context {
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final EntityRenderDispatcher entityRenderer;
        private final Font font;

        /**
         * Takes three parts only; Minecraft's context also holds the block entity dispatcher, item
         * renderer and model set.
         */
        public Context(BlockRenderDispatcher blockRenderDispatcher, EntityRenderDispatcher entityRenderer, Font font) {
            this.blockRenderDispatcher = blockRenderDispatcher;
            this.entityRenderer = entityRenderer;
            this.font = font;
        }

        public BlockRenderDispatcher getBlockRenderDispatcher() {
            return this.blockRenderDispatcher;
        }

        public EntityRenderDispatcher getEntityRenderer() {
            return this.entityRenderer;
        }

        public Font getFont() {
            return this.font;
        }
    }
}
