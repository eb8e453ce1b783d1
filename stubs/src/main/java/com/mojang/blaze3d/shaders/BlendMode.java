// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.shaders.BlendMode (it can't be had here).
package com.mojang.blaze3d.shaders;

/** A blend setting; apply() makes it the last applied one. */
public class BlendMode {
    private static BlendMode lastApplied;
    private final boolean opaque;
    private final int srcColor;
    private final int dstColor;
    private final int blendFunc;

    public BlendMode() {
        this(true, 1, 0, 32774);
    }

    public BlendMode(int source, int dest, int func) {
        this(false, source, dest, func);
    }

    private BlendMode(boolean opaque, int source, int dest, int func) {
        this.opaque = opaque;
        this.srcColor = source;
        this.dstColor = dest;
        this.blendFunc = func;
    }

    public void apply() {
        lastApplied = this;
    }

    public void m_85526_() {
        apply();
    }

    public boolean isOpaque() {
        return this.opaque;
    }

    @Override
    public String toString() {
        return this.opaque ? "opaque" : this.srcColor + "/" + this.dstColor + "/" + this.blendFunc;
    }
}
