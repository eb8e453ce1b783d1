package com.nornelio.dmzsparking.vampa;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.entity.PartEntity;

/**
 * A hitbox piece of the beast's body. While active it can be targeted and passes any hit on to
 * the beast; while inactive it can be neither targeted nor hurt.
 */
public class VampaBeastPart extends PartEntity<VampaBeast> {

    private EntityDimensions size;
    /**
     * Parts start active.
     */
    private boolean active = true;

    public VampaBeastPart(VampaBeast parent, float width, float height) {
        super(parent);
        this.size = EntityDimensions.m_20395_(width, height);
        m_6210_();
    }

    void size(float width, float height) {
        // The box is rebuilt only when the size actually changes, so calling this every tick with
        // the same values costs nothing.
        if (size.f_20377_ != width || size.f_20378_ != height) {
            this.size = EntityDimensions.m_20395_(width, height);
            m_6210_();     // Refresh the bounding box to the new size.
        }
    }

    public EntityDimensions m_6972_(Pose pose) {
        return size;
    }

    void active(boolean on) {
        this.active = on;
    }

    /** Only active parts can be targeted. */
    public boolean m_6087_() {
        return active;
    }

    /** Passes the hit on to the parent beast. */
    public boolean m_6469_(DamageSource source, float amount) {
        // An inactive or invulnerable part never reaches the parent, and the parent's result
        // decides whether the hit counted.
        return active && !m_6673_(source) && getParent().m_6469_(source, amount);
    }

    public boolean m_7306_(Entity entity) {
        return this == entity || getParent() == entity;
    }

    public boolean m_142391_() {
        return false;
    }

    protected void m_8097_() {}

    protected void m_7378_(CompoundTag tag) {}

    protected void m_7380_(CompoundTag tag) {}
}
