// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderBuffers (Minecraft can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

/** The client's shared buffer source. */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new BufferBuilder(256));

    public MultiBufferSource.BufferSource bufferSource() {
        return this.bufferSource;
    }

    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource();
    }
}
