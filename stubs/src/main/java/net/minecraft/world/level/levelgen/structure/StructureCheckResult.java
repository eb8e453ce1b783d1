// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureCheckResult (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure;

public enum StructureCheckResult {
    START_PRESENT, START_NOT_PRESENT, CHUNK_LOAD_NEEDED;
}
