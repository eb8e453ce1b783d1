// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.vertex.VertexMultiConsumer (it can't be had here).
package com.mojang.blaze3d.vertex;

/** Sends each vertex element to two consumers. */
public class VertexMultiConsumer {
    private VertexMultiConsumer() {
    }

    public static VertexConsumer create(VertexConsumer first, VertexConsumer second) {
        return new Pair(first, second);
    }

    public static VertexConsumer m_86168_(VertexConsumer first, VertexConsumer second) {
        return create(first, second);
    }

    static final class Pair implements VertexConsumer {
        private final VertexConsumer first;
        private final VertexConsumer second;

        /**
         * Accepts the same consumer as both delegates, unlike Blaze3D, whose pair constructor
         * throws an IllegalArgumentException when the two are the same object.
         */
        Pair(VertexConsumer first, VertexConsumer second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.first.m_5483_(x, y, z);
            this.second.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            this.first.m_6122_(red, green, blue, alpha);
            this.second.m_6122_(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.first.m_7421_(u, v);
            this.second.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            this.first.m_7122_(u, v);
            this.second.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            this.first.m_7120_(u, v);
            this.second.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            this.first.m_5601_(x, y, z);
            this.second.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            this.first.m_5752_();
            this.second.m_5752_();
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            this.first.m_7404_(red, green, blue, alpha);
            this.second.m_7404_(red, green, blue, alpha);
        }

        @Override
        public void m_141991_() {
            this.first.m_141991_();
            this.second.m_141991_();
        }
    }
}
