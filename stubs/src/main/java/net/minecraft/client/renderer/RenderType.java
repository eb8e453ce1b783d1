// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderType (Minecraft can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** A kind of drawing: name, vertex format, mode, buffer size and texture. One instance per kind and texture. */
public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    /**
     * Only these five values are kept; the game's types also carry render state such as shader,
     * texture binding, transparency, culling, depth test, lightmap and overlay, and none of that
     * exists here, so entityCutoutNoCull differs from entityCutout only by its name.
     */
    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final ResourceLocation texture;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            ResourceLocation texture) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.texture = texture;
    }

    private static RenderType of(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            ResourceLocation texture) {
        String key = texture == null ? name : name + "[" + texture + "]";
        return TYPES.computeIfAbsent(key, k -> new RenderType(name, format, mode, bufferSize, texture));
    }

    public static RenderType solid() {
        return of("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 2097152, null);
    }

    public static RenderType cutout() {
        return of("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 131072, null);
    }

    public static RenderType translucent() {
        return of("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 2097152, null);
    }

    public static RenderType m_110466_() {
        return translucent();
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return of("entity_cutout", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, texture);
    }

    public static RenderType m_110446_(ResourceLocation texture) {
        return entityCutout(texture);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return of("entity_solid", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, texture);
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return entitySolid(texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return of("entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return entityCutoutNoCull(texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return of("entity_translucent", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return entityTranslucent(texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return of("eyes", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, texture);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        return eyes(texture);
    }

    public static RenderType lightning() {
        return of("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 256, null);
    }

    public static RenderType m_110502_() {
        return lightning();
    }

    public static RenderType textBackground() {
        return of("text_background", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.QUADS, 256, null);
    }

    public static RenderType m_269166_() {
        return textBackground();
    }

    public static RenderType gui() {
        return of("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 256, null);
    }

    public static RenderType m_285907_() {
        return gui();
    }

    public String name() {
        return this.name;
    }

    public ResourceLocation texture() {
        return this.texture;
    }

    public VertexFormat format() {
        return this.format;
    }

    public VertexFormat m_110508_() {
        return format();
    }

    public VertexFormat.Mode mode() {
        return this.mode;
    }

    public VertexFormat.Mode m_173186_() {
        return mode();
    }

    public int bufferSize() {
        return this.bufferSize;
    }

    public int m_110507_() {
        return bufferSize();
    }

    @Override
    public String toString() {
        // The game's toString also lists the type's render state; here it shows only the name and
        // the texture.
        return "RenderType[" + this.name + (this.texture == null ? "" : ":" + this.texture) + "]";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType t && t.name.equals(this.name) && Objects.equals(t.texture, this.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.texture);
    }
}
