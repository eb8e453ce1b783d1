// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.AbstractTexture (Minecraft can't be had here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;
import java.io.IOException;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture: an id (given on first use), filter settings, and load(). */
public abstract class AbstractTexture implements AutoCloseable {
    protected int f_117950_ = -1;
    protected boolean f_117951_;
    protected boolean f_117952_;

    public void setFilter(boolean blur, boolean mipmap) {
        // This only stores the flags; Minecraft also sets the GL filter parameters.
        this.f_117951_ = blur;
        this.f_117952_ = mipmap;
    }

    public void m_117960_(boolean blur, boolean mipmap) {
        setFilter(blur, mipmap);
    }

    public int getId() {
        if (this.f_117950_ == -1) this.f_117950_ = TextureUtil.generateTextureId();
        return this.f_117950_;
    }

    public int m_117963_() {
        return getId();
    }

    public void releaseId() {
        if (this.f_117950_ != -1) {
            TextureUtil.releaseTextureId(this.f_117950_);
            this.f_117950_ = -1;
        }
    }

    public void m_117964_() {
        releaseId();
    }

    public void bind() {
        // Binds nothing; Minecraft's bind binds the id in OpenGL.
        m_117963_();
    }

    public abstract void m_6704_(ResourceManager manager) throws IOException;

    public void load(ResourceManager manager) throws IOException {
        m_6704_(manager);
    }

    @Override
    public void close() {
    }
}
