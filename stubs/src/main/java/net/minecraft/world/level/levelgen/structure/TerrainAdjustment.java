// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.TerrainAdjustment (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure;

import java.util.Locale;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/** How the terrain is shaped around a structure. */
public enum TerrainAdjustment implements StringRepresentable {
    NONE, BURY, BEARD_THIN, BEARD_BOX;

    public static final Codec<TerrainAdjustment> CODEC = Codec.STRING.xmap(
            s -> TerrainAdjustment.valueOf(s.toUpperCase(Locale.ROOT)), t -> t.m_7912_());

    @Override
    public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
}
