// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.vertex.Tesselator (it can't be had here).
package com.mojang.blaze3d.vertex;

/** The shared builder; end() finishes its batch and "draws" it (nothing is drawn). */
public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(2097152);

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public static Tesselator m_85913_() {
        return getInstance();
    }

    public BufferBuilder getBuilder() {
        return this.builder;
    }

    public BufferBuilder m_85915_() {
        return getBuilder();
    }

    public void end() {
        BufferUploader.drawWithShader(this.builder.end());
    }

    public void m_85914_() {
        end();
    }
}
