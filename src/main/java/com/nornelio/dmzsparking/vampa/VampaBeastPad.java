package com.nornelio.dmzsparking.vampa;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.entity.PartEntity;

/**
 * A collision pad belonging to the beast: while placed it takes the given box and is solid on
 * the client; parked, it stops colliding. It can't be picked, pushed or hurt.
 */
public class VampaBeastPad extends PartEntity<VampaBeast> {

    private AABB box;
    private boolean solid;

    public VampaBeastPad(VampaBeast parent) {
        super(parent);
        this.f_19794_ = true;
    }

    void place(AABB at) {
        this.box = at;
        this.solid = true;
        // The position is the bottom centre of the box, and the box is then set as given.
        m_20343_((at.f_82288_ + at.f_82291_) / 2.0, at.f_82289_, (at.f_82290_ + at.f_82293_) / 2.0);
        m_20011_(at);
    }

    /** Stops the pad from colliding. */
    void park() {
        // The box and position are kept, so the next place() replaces them.
        this.solid = false;
    }

    boolean solid() {
        return solid;
    }

    @Override
    protected AABB m_142242_() {
        // Before the first place(), the pad uses the default box.
        return box != null ? box : super.m_142242_();
    }

    public boolean m_5829_() {
        // The pad reports solid only on the client side, never on the server.
        return solid && m_9236_().f_46443_;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public boolean m_7306_(Entity entity) {
        // The pad and the beast count as the same entity.
        return this == entity || getParent() == entity;
    }

    public boolean m_142391_() {
        return false;
    }

    public boolean m_6072_() {
        return false;
    }

    protected void m_8097_() {}

    protected void m_7378_(CompoundTag tag) {}

    protected void m_7380_(CompoundTag tag) {}
}
