// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.vertex.VertexBuffer (it can't be had here).
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** A stored mesh: keeps the last uploaded batch's size; drawing does nothing. */
public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;
    private final Usage usage;
    private int vertexCount;
    private boolean closed;

    public enum Usage {
        STATIC, DYNAMIC
    }

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void upload(BufferBuilder.RenderedBuffer buffer) {
        if (this.closed) return;
        this.vertexCount = buffer == null ? 0 : buffer.vertexCount();
        if (buffer != null) buffer.release();
    }

    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        upload(buffer);
    }

    public int vertexCount() {
        return this.vertexCount;
    }

    public void bind() {
        bound = this;
    }

    public void m_85921_() {
        bind();
    }

    public static void unbind() {
        bound = null;
    }

    public static void m_85931_() {
        unbind();
    }

    /**
     * Draws nothing in this stub, unlike Blaze3D, where this call sets up the given shader with
     * the two matrices and issues the draw for the uploaded vertices.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        drawWithShader(modelView, projection, shader);
    }

    public boolean isInvalid() {
        return this.closed;
    }

    @Override
    public void close() {
        this.closed = true;
        if (bound == this) bound = null;
    }
}
