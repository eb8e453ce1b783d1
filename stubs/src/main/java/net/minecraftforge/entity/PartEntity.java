// Stand-in for Forge's net.minecraftforge.entity.PartEntity (Forge can't be had here).
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

/** A piece of a multi-part entity; it lives in its parent's level and answers for it. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.m_6095_(), parent.m_9236_());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
