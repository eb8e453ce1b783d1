// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.CollisionContext (Minecraft can't be had here).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who is asking for a shape (an entity, or nobody). */
public interface CollisionContext {
    static CollisionContext empty() { return () -> null; }

    static CollisionContext of(Entity entity) { return () -> entity; }

    /** The entity asking, or null. */
    Entity entity();
}
