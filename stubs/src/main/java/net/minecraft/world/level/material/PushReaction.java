// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.PushReaction (Minecraft can't be had here).
package net.minecraft.world.level.material;

/** What a piston does to a block. */
public enum PushReaction {
    NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY;
}
