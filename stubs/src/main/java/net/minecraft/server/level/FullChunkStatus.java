// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.FullChunkStatus (Minecraft can't be had here).
package net.minecraft.server.level;

/** How far a loaded chunk is active: not at all, loaded, block-ticking, entity-ticking. */
public enum FullChunkStatus {
    INACCESSIBLE,
    FULL,
    BLOCK_TICKING,
    ENTITY_TICKING

}
