// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.entity.LevelEntityGetter (Minecraft can't be had here).
package net.minecraft.world.level.entity;

import java.util.UUID;

/** Looks up the entities of a level. */
public interface LevelEntityGetter<T> {
    /** The entity with this id, or null. */
    T m_142694_(UUID id);

    /** Every entity (a snapshot; changing the level while walking it is safe). */
    Iterable<T> m_142273_();
}
