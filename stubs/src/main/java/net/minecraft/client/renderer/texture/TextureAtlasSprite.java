// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureAtlasSprite (Minecraft can't be had here).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite in an atlas: its name and its UV rectangle (the whole atlas here, as nothing is stitched). */
public class TextureAtlasSprite {
    private final ResourceLocation atlas;
    private final ResourceLocation name;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(ResourceLocation atlas, ResourceLocation name) {
        this(atlas, name, 0.0F, 1.0F, 0.0F, 1.0F);
    }

    public TextureAtlasSprite(ResourceLocation atlas, ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.atlas = atlas;
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public ResourceLocation atlasLocation() {
        return this.atlas;
    }

    public ResourceLocation name() {
        return this.name;
    }

    public float getU0() {
        return this.u0;
    }

    public float m_118409_() {
        return getU0();
    }

    public float getU1() {
        return this.u1;
    }

    public float m_118410_() {
        return getU1();
    }

    public float getV0() {
        return this.v0;
    }

    public float m_118411_() {
        return getV0();
    }

    public float getV1() {
        return this.v1;
    }

    public float m_118412_() {
        return getV1();
    }
}
