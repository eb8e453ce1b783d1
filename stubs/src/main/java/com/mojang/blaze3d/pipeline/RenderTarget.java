// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.pipeline.RenderTarget (it can't be had here).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.TextureUtil;

/**
 * A framebuffer: size, ids, depth/stencil, clear colour, filter and binding state are kept; no
 * pixels are drawn.
 */
public abstract class RenderTarget {
    private static RenderTarget boundWrite;
    private static RenderTarget boundRead;

    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    public final boolean f_83919_;
    public int f_83920_ = -1;
    protected int f_83921_ = -1;
    protected int f_83922_ = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    public int f_83923_;
    private boolean stencilEnabled;

    protected RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
    }

    /** Sets the size and makes new buffer ids. */
    public void resize(int width, int height, boolean onOsx) {
        destroyBuffers();
        this.f_83915_ = width;
        this.f_83916_ = height;
        this.f_83917_ = width;
        this.f_83918_ = height;
        // Here the framebuffer id is drawn from the texture id counter; in Minecraft it is a GL
        // framebuffer object.
        this.f_83920_ = TextureUtil.generateTextureId();
        this.f_83921_ = TextureUtil.generateTextureId();
        this.f_83922_ = this.f_83919_ ? TextureUtil.generateTextureId() : -1;
        clear(onOsx);
    }

    public void m_83941_(int width, int height, boolean onOsx) {
        resize(width, height, onOsx);
    }

    public void destroyBuffers() {
        if (boundWrite == this) boundWrite = null;
        if (boundRead == this) boundRead = null;
        this.f_83920_ = -1;
        this.f_83921_ = -1;
        this.f_83922_ = -1;
    }

    public void m_83930_() {
        destroyBuffers();
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        this.clearChannels[0] = red;
        this.clearChannels[1] = green;
        this.clearChannels[2] = blue;
        this.clearChannels[3] = alpha;
    }

    public void m_83931_(float red, float green, float blue, float alpha) {
        setClearColor(red, green, blue, alpha);
    }

    public float[] clearColor() {
        return this.clearChannels.clone();
    }

    /**
     * This is empty in this stub, so nothing is cleared; Minecraft binds the target and clears it
     * with the clear colour.
     */
    public void clear(boolean onOsx) {
    }

    public void m_83954_(boolean onOsx) {
        clear(onOsx);
    }

    public void setFilterMode(int mode) {
        this.f_83923_ = mode;
    }

    public void m_83936_(int mode) {
        setFilterMode(mode);
    }

    public void bindWrite(boolean setViewport) {
        // This only records the target; Minecraft binds its GL framebuffer and can set the
        // viewport.
        boundWrite = this;
    }

    public void m_83947_(boolean setViewport) {
        bindWrite(setViewport);
    }

    public void unbindWrite() {
        if (boundWrite == this) boundWrite = null;
    }

    public void bindRead() {
        boundRead = this;
    }

    public void m_83956_() {
        bindRead();
    }

    public void unbindRead() {
        if (boundRead == this) boundRead = null;
    }

    public void m_83963_() {
        unbindRead();
    }

    public int getColorTextureId() {
        return this.f_83921_;
    }

    public int m_83975_() {
        return getColorTextureId();
    }

    public int getDepthTextureId() {
        return this.f_83922_;
    }

    public int m_83980_() {
        return getDepthTextureId();
    }

    public void enableStencil() {
        this.stencilEnabled = true;
    }

    public boolean isStencilEnabled() {
        return this.stencilEnabled;
    }
}
