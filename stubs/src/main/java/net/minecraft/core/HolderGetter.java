// Stand-in for Minecraft 1.20.1's net.minecraft.core.HolderGetter (Minecraft can't be had here).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** Looks entries up by key. */
public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key);
}
