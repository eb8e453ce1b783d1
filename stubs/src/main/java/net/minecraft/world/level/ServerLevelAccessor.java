// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ServerLevelAccessor (Minecraft can't be had here).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** A level accessor on the server side, backed by a server level. */
public interface ServerLevelAccessor extends LevelAccessor {
    /** The server level behind this accessor. */
    default ServerLevel m_6018_() {
        if (this instanceof ServerLevel) return (ServerLevel) this;
        throw new IllegalStateException("not backed by a server level: " + this);
    }
    default ServerLevel getLevel() { return m_6018_(); }

    /** Adds the entity and its passengers. */
    default void m_47205_(net.minecraft.world.entity.Entity entity) {
        m_7967_(entity);
        for (net.minecraft.world.entity.Entity p : entity.m_20197_()) m_47205_(p);
    }
    default void addFreshEntityWithPassengers(net.minecraft.world.entity.Entity entity) { m_47205_(entity); }
}
