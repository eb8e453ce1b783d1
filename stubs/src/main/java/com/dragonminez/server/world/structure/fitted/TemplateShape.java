// Stand-in for DragonMineZ's com.dragonminez.server.world.structure.fitted.TemplateShape (DragonMineZ can't be had here).
package com.dragonminez.server.world.structure.fitted;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** The footprint of a structure template: per column the lowest solid layer. */
public class TemplateShape {
    private final int sizeX;
    private final int sizeZ;
    /** Lowest solid layer per column (x * sizeZ + z); columns start solid at layer 0. */
    private final int[] lowest;

    public TemplateShape(int sizeX, int sizeZ) {
        this.sizeX = Math.max(0, sizeX);
        this.sizeZ = Math.max(0, sizeZ);
        this.lowest = new int[this.sizeX * this.sizeZ];
    }

    public static TemplateShape of(StructureTemplate template) {
        Vec3i size = template.m_163801_();
        return new TemplateShape(size.m_123341_(), size.m_123343_());
    }

    public int sizeX() { return sizeX; }

    public int sizeZ() { return sizeZ; }

    public void setLowest(int x, int z, int layer) {
        lowest[x * sizeZ + z] = layer;
    }

    /** True when the column lies in the footprint and has a solid block at or below the ground layer. */
    public boolean isGrounded(int x, int z, int ground) {
        if (x < 0 || z < 0 || x >= sizeX || z >= sizeZ) return false;
        return lowest[x * sizeZ + z] <= ground;
    }
}
