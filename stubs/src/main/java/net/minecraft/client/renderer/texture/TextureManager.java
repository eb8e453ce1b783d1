// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureManager (Minecraft can't be had here).
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** The registered textures by name; registering loads the texture. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixCounts = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        try {
            texture.m_6704_(Minecraft.getInstance().getResourceManager());
        } catch (IOException e) {
            // Minecraft logs a failed load and registers its missing texture instead of throwing.
            throw new IllegalStateException("Failed to load texture " + location, e);
        }
        AbstractTexture before = this.byPath.put(location, texture);
        if (before != null && before != texture) before.close();
    }

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        register(location, texture);
    }

    /** Registers under a new name "dynamic/prefix_n" and returns that name. */
    public ResourceLocation register(String prefix, DynamicTexture texture) {
        int n = this.prefixCounts.merge(prefix, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft",
                String.format(Locale.ROOT, "dynamic/%s_%d", prefix, n));
        register(location, texture);
        return location;
    }

    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        return register(prefix, texture);
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        // Gives null for an unknown name, whereas Minecraft creates and registers a SimpleTexture
        // for it.
        return this.byPath.get(location);
    }

    public AbstractTexture m_118506_(ResourceLocation location) {
        return getTexture(location);
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = this.byPath.remove(location);
        if (texture != null) texture.close();
    }

    public void m_118513_(ResourceLocation location) {
        release(location);
    }
}
