// Stand-in for Minecraft 1.20.1's net.minecraft.core.HolderLookup (Minecraft can't be had here).
package net.minecraft.core;

/** A HolderGetter over one registry. */
public interface HolderLookup<T> extends HolderGetter<T> {
}
