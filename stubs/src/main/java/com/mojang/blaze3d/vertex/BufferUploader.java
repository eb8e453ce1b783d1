// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.vertex.BufferUploader (it can't be had here).
package com.mojang.blaze3d.vertex;

/** Takes finished batches; nothing is drawn. */
public class BufferUploader {
    private BufferUploader() {
    }

    public static void drawWithShader(BufferBuilder.RenderedBuffer buffer) {
        if (buffer != null) buffer.release();
    }

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        drawWithShader(buffer);
    }

    public static void draw(BufferBuilder.RenderedBuffer buffer) {
        if (buffer != null) buffer.release();
    }

    public static void m_231209_(BufferBuilder.RenderedBuffer buffer) {
        draw(buffer);
    }
}
