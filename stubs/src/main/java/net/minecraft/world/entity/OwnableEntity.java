// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.OwnableEntity (Minecraft can't be had here).
package net.minecraft.world.entity;

import java.util.UUID;

/** An entity that can have an owner. */
public interface OwnableEntity {
    UUID m_21805_();

    default UUID getOwnerUUID() {
        return m_21805_();
    }

    /** The owner, when it is a player in the same level. */
    default LivingEntity m_269323_() {
        UUID id = m_21805_();
        return id == null ? null : ((Entity) this).m_9236_().m_46003_(id);
    }

    default LivingEntity getOwner() {
        return m_269323_();
    }
}
