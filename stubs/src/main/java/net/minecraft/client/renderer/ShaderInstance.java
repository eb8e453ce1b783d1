// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ShaderInstance (Minecraft can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A shader program: its name, vertex format, uniforms and samplers (kept; nothing is compiled). */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();
    private boolean applied;

    /**
     * The provider is ignored and no shader file is read, so this never throws, whereas the game
     * reads the shader definition and compiles it, failing with IOException when it is missing.
     */
    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
        this(name.toString(), format);
    }

    public ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.vertexFormat = format;
    }

    public String getName() {
        return this.name;
    }

    public VertexFormat getVertexFormat() {
        return this.vertexFormat;
    }

    /** The uniform of that name (made on first use). */
    public Uniform safeGetUniform(String uniformName) {
        // The game gives a shared dummy uniform for names the program lacks; here any name gets a
        // new uniform that is stored and kept.
        return this.uniforms.computeIfAbsent(uniformName, Uniform::new);
    }

    public Uniform m_173356_(String uniformName) {
        return safeGetUniform(uniformName);
    }

    public void setSampler(String samplerName, Object texture) {
        this.samplers.put(samplerName, texture);
    }

    public void m_173350_(String samplerName, Object texture) {
        setSampler(samplerName, texture);
    }

    public Object getSampler(String samplerName) {
        return this.samplers.get(samplerName);
    }

    /**
     * This only sets the flag, while the game binds the program and uploads its uniforms and
     * samplers.
     */
    public void apply() {
        this.applied = true;
    }

    public void m_173363_() {
        apply();
    }

    public void clear() {
        this.applied = false;
    }

    public void m_173362_() {
        clear();
    }

    public boolean isApplied() {
        return this.applied;
    }

    @Override
    public void close() {
        this.uniforms.clear();
        this.samplers.clear();
    }
}
