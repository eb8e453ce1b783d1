// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.BuiltInLootTables (Minecraft can't be had here).
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

/** Ids of built-in loot tables. */
public class BuiltInLootTables {
    /** The table that drops nothing. */
    public static final ResourceLocation EMPTY = new ResourceLocation("minecraft", "empty");
    public static final ResourceLocation f_78712_ = EMPTY;
}
