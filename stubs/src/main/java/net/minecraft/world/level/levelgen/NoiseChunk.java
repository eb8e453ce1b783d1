// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.NoiseChunk (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Walks the noise cells of a chunk. The state at the cursor comes from the router's final density
 * there (no interpolation): positive is terrain (null, meaning the default block), otherwise the
 * fluid picker's fluid (or air).
 */
public class NoiseChunk implements DensityFunction.FunctionContext {
    private final int cellCountXZ;
    private final RandomState random;
    private final NoiseSettings noiseSettings;
    private final NoiseGeneratorSettings settings;
    private final Aquifer.FluidPicker fluidPicker;
    private final int firstCellX;
    private final int firstCellZ;
    private int cellX;
    private int cellY;
    private int cellZ;
    private int blockX;
    private int blockY;
    private int blockZ;

    public NoiseChunk(int cellCountXZ, RandomState random, int x0, int z0, NoiseSettings noiseSettings,
                      Beardifier beardifier, NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
        this.cellCountXZ = cellCountXZ;
        this.random = random;
        this.noiseSettings = noiseSettings;
        this.settings = settings;
        this.fluidPicker = fluidPicker;
        this.firstCellX = Math.floorDiv(x0, Math.max(1, noiseSettings.getCellWidth()));
        this.firstCellZ = Math.floorDiv(z0, Math.max(1, noiseSettings.getCellWidth()));
        this.blockX = x0;
        this.blockZ = z0;
    }

    public void initializeForFirstCellX() { cellX = 0; }
    public void m_188791_() { initializeForFirstCellX(); }

    public void advanceCellX(int x) { cellX = x; }
    public void m_188749_(int x) { advanceCellX(x); }

    public void selectCellYZ(int y, int z) { cellY = y; cellZ = z; }
    public void m_188810_(int y, int z) { selectCellYZ(y, z); }

    public void updateForY(int y, double t) { blockY = y; }
    public void m_209191_(int y, double t) { updateForY(y, t); }

    public void updateForX(int x, double t) { blockX = x; }
    public void m_209230_(int x, double t) { updateForX(x, t); }

    public void updateForZ(int z, double t) { blockZ = z; }
    public void m_209241_(int z, double t) { updateForZ(z, t); }

    /** Moves on to the next cell slice (no slices are kept here). */
    public void swapSlices() {
    }
    public void m_188804_() { swapSlices(); }

    /** Ends interpolation (nothing is interpolated here). */
    public void stopInterpolation() {
    }
    public void m_209248_() { stopInterpolation(); }

    /** The state at the cursor; null means the default block. */
    protected BlockState getInterpolatedState() {
        double density = random.router().f_209391_().m_207386_(this);
        if (density > 0.0) return null;
        if (fluidPicker == null) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return fluidPicker.m_183538_(blockX, blockY, blockZ).at(blockY);
    }
    protected BlockState m_209247_() { return getInterpolatedState(); }

    @Override public int m_207115_() { return blockX; }
    @Override public int m_207114_() { return blockY; }
    @Override public int m_207113_() { return blockZ; }

    public int cellCountXZ() { return cellCountXZ; }
    public NoiseSettings noiseSettings() { return noiseSettings; }
    public NoiseGeneratorSettings settings() { return settings; }
}
