// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.Aquifer (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

/** Decides the fluid in the open parts of generated terrain. */
public interface Aquifer {
    /** A fluid up to a level. */
    final class FluidStatus {
        final int fluidLevel;
        final BlockState fluidType;

        public FluidStatus(int fluidLevel, BlockState fluidType) {
            this.fluidLevel = fluidLevel;
            this.fluidType = fluidType;
        }

        /** The fluid below its level, air at and above. */
        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }

        public int fluidLevel() { return fluidLevel; }
        public BlockState fluidType() { return fluidType; }
    }

    /** The fluid status of a position. */
    interface FluidPicker {
        FluidStatus m_183538_(int x, int y, int z);

        default FluidStatus computeFluid(int x, int y, int z) { return m_183538_(x, y, z); }
    }
}
