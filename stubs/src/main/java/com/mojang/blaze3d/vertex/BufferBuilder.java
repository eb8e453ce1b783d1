// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.vertex.BufferBuilder (it can't be had here).
package com.mojang.blaze3d.vertex;

/**
 * Builds a batch of vertices: begin(mode, format), vertices, end(). Only the mode, format and the
 * number of finished vertices are kept (nothing goes to a GPU).
 */
public class BufferBuilder implements VertexConsumer {
    private final int capacity;
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;

    /**
     * The capacity is only kept and no memory is allocated, where Minecraft sizes its native
     * vertex buffer from it.
     */
    public BufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public void begin(VertexFormat.Mode mode, VertexFormat format) {
        if (this.building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        begin(mode, format);
    }

    public boolean building() {
        return this.building;
    }

    public boolean m_85732_() {
        return building();
    }

    public int vertexCount() {
        return this.vertices;
    }

    public RenderedBuffer end() {
        if (!this.building) throw new IllegalStateException("Not building!");
        this.building = false;
        return new RenderedBuffer(this.mode, this.format, this.vertices);
    }

    public RenderedBuffer m_231175_() {
        return end();
    }

    /** Ends the batch; null when it holds no vertex. */
    public RenderedBuffer endOrDiscardIfEmpty() {
        RenderedBuffer done = end();
        return done.vertexCount() == 0 ? null : done;
    }

    public RenderedBuffer m_231168_() {
        return endOrDiscardIfEmpty();
    }

    public void discard() {
        this.building = false;
        this.vertices = 0;
    }

    public void m_85730_() {
        discard();
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        if (!this.building) throw new IllegalStateException("Not building!");
        this.vertices++;
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
    }

    @Override
    public void m_141991_() {
    }

    /** A finished batch. */
    public static class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final int vertexCount;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.vertexCount = vertexCount;
        }

        public VertexFormat.Mode mode() {
            return this.mode;
        }

        public VertexFormat format() {
            return this.format;
        }

        public int vertexCount() {
            return this.vertexCount;
        }

        public boolean isEmpty() {
            return this.vertexCount == 0;
        }

        public void release() {
        }
    }
}
