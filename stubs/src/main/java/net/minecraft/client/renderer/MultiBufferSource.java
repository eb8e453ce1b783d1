// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.MultiBufferSource (Minecraft can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Gives a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    default VertexConsumer getBuffer(RenderType type) {
        return m_6299_(type);
    }

    static BufferSource immediate(BufferBuilder builder) {
        return immediateWithBuffers(new HashMap<>(), builder);
    }

    static BufferSource m_109898_(BufferBuilder builder) {
        return immediate(builder);
    }

    static BufferSource immediateWithBuffers(Map<RenderType, BufferBuilder> fixed, BufferBuilder builder) {
        return new BufferSource(builder, fixed);
    }

    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixed, BufferBuilder builder) {
        return immediateWithBuffers(fixed, builder);
    }

    /**
     * Batches by render type: the shared builder serves one type at a time (asking for another type
     * ends the last batch); types with their own builder keep theirs until endBatch.
     */
    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;
        protected final Map<RenderType, BufferBuilder> fixedBuffers;
        protected Optional<RenderType> lastState = Optional.empty();
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixed) {
            this.builder = builder;
            this.fixedBuffers = fixed;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder target = this.fixedBuffers.getOrDefault(type, this.builder);
            if (target == this.builder && this.lastState.isPresent() && !this.lastState.get().equals(type)) {
                m_109912_(this.lastState.get());
            }
            if (!target.building()) {
                target.begin(type.mode(), type.format());
                this.open.put(type, target);
            }
            // Only types drawn into the shared builder become the last state here, whereas the
            // game also records a type with its own fixed buffer.
            if (target == this.builder) this.lastState = Optional.of(type);
            return target;
        }

        public void endLastBatch() {
            this.lastState.ifPresent(this::m_109912_);
            this.lastState = Optional.empty();
        }

        public void m_173043_() {
            endLastBatch();
        }

        public void endBatch() {
            for (RenderType type : new java.util.ArrayList<>(this.open.keySet())) m_109912_(type);
        }

        public void m_109911_() {
            endBatch();
        }

        public void endBatch(RenderType type) {
            BufferBuilder target = this.open.remove(type);
            // This draws straight with whatever shader is current, whereas the game passes the
            // buffer to the render type's end, which first sets up that type's texture, blending
            // and depth state.
            if (target != null && target.building()) BufferUploader.drawWithShader(target.end());
            if (this.lastState.isPresent() && this.lastState.get().equals(type)) this.lastState = Optional.empty();
        }

        public void m_109912_(RenderType type) {
            endBatch(type);
        }
    }
}
