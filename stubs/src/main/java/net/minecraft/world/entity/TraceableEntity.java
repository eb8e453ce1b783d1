// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.TraceableEntity (Minecraft can't be had here).
package net.minecraft.world.entity;

/** An entity that knows who made or threw it. */
public interface TraceableEntity {
    Entity m_19749_();
}
