// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.blending.Blender (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.blending;

/** Blends new terrain into old chunks; only the empty blender exists here. */
public class Blender {
    private static final Blender EMPTY = new Blender();

    protected Blender() {
    }

    public static Blender empty() { return EMPTY; }
    public static Blender m_190153_() { return empty(); }
}
