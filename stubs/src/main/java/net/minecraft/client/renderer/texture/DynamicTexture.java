// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.DynamicTexture (Minecraft can't be had here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture made from an image in memory. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        TextureUtil.prepareImage(m_117963_(), 0, pixels.m_84982_(), pixels.m_85084_());
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this(new NativeImage(width, height, useCalloc));
    }

    @Override
    public void m_6704_(ResourceManager manager) {
    }

    /**
     * Does nothing; Minecraft's upload sends the pixels to the texture.
     */
    public void upload() {
    }

    public NativeImage getPixels() {
        return this.pixels;
    }

    @Override
    public void close() {
        if (this.pixels != null) {
            this.pixels.close();
            this.pixels = null;
        }
        releaseId();
    }
}
