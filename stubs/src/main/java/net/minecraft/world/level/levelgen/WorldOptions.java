// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.WorldOptions (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

/** The options a world was made with: seed and whether structures generate. */
public class WorldOptions {
    private final long seed;
    private final boolean generateStructures;

    public WorldOptions(long seed, boolean generateStructures) {
        this.seed = seed;
        this.generateStructures = generateStructures;
    }

    public long m_247394_() {
        return seed;
    }

    public boolean m_247749_() {
        return generateStructures;
    }
}
