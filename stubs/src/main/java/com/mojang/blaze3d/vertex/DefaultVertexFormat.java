// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.vertex.DefaultVertexFormat (it can't be had here).
package com.mojang.blaze3d.vertex;

import java.util.List;

/**
 * Each format in this stub is only a list of element names, without the element types, sizes and
 * byte offsets that Minecraft's formats carry.
 */
public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat(List.of("Position", "Color", "UV0", "UV2", "Normal"));
    public static final VertexFormat f_85811_ = BLOCK;
    public static final VertexFormat NEW_ENTITY = new VertexFormat(List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
    public static final VertexFormat f_85812_ = NEW_ENTITY;
    public static final VertexFormat POSITION = new VertexFormat(List.of("Position"));
    public static final VertexFormat f_85814_ = POSITION;
    public static final VertexFormat POSITION_COLOR = new VertexFormat(List.of("Position", "Color"));
    public static final VertexFormat f_85815_ = POSITION_COLOR;
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat(List.of("Position", "Color", "UV2"));
    public static final VertexFormat f_85816_ = POSITION_COLOR_LIGHTMAP;
    public static final VertexFormat POSITION_TEX = new VertexFormat(List.of("Position", "UV0"));
    public static final VertexFormat f_85817_ = POSITION_TEX;
    public static final VertexFormat POSITION_COLOR_TEX = new VertexFormat(List.of("Position", "Color", "UV0"));
    public static final VertexFormat f_85818_ = POSITION_COLOR_TEX;
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(List.of("Position", "UV0", "Color"));
    public static final VertexFormat f_85819_ = POSITION_TEX_COLOR;

    private DefaultVertexFormat() {
    }
}
