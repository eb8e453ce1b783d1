// Stand-in for DragonMineZ's com.dragonminez.client.render.shader.TransformationMaskBufferSource (DragonMineZ can't be had here).
package com.dragonminez.client.render.shader;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** A buffer source that also captures what is drawn into the transformation mask, unless capture is blocked. */
public class TransformationMaskBufferSource implements MultiBufferSource {
    private final MultiBufferSource delegate;
    private boolean maskCaptureBlocked;
    private int captured;

    public TransformationMaskBufferSource(MultiBufferSource delegate) {
        this.delegate = delegate;
    }

    public void setMaskCaptureBlocked(boolean blocked) {
        this.maskCaptureBlocked = blocked;
    }

    public boolean isMaskCaptureBlocked() {
        return maskCaptureBlocked;
    }

    public int captured() {
        return captured;
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        if (!maskCaptureBlocked) captured++;
        return delegate.m_6299_(type);
    }
}
