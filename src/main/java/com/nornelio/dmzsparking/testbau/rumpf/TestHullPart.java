package com.nornelio.dmzsparking.testbau.rumpf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.entity.PartEntity;

/**
 * One hull part's collision box. The parent runs the program, the part only holds its box.
 */
public class TestHullPart extends PartEntity<TestHull> {

    private final int index;
    private AABB box;

    public TestHullPart(TestHull hull, int index) {
        super(hull);
        this.index = index;
        this.f_19794_ = true;
    }

    /** Part index within the parent's layout. */
    public int index() {
        return index;
    }

    /** Name of this part, as the parent gives it. */
    public String partName() {
        return getParent().partName(index);
    }

    /** Called by the parent each applied tick - moves the part onto its box. */
    void place(AABB worldBox) {
        this.box = worldBox;
        // The part stands at the bottom centre of its box: x from 2 to 4 puts it at x 3, on the
        // box's lowest y.
        m_20343_((worldBox.f_82288_ + worldBox.f_82291_) / 2.0, worldBox.f_82289_, (worldBox.f_82290_ + worldBox.f_82293_) / 2.0);
        // Set after the position so the exact box replaces the one derived from the position.
        m_20011_(worldBox);
    }

    @Override
    protected AABB m_142242_() {
        // Null until the parent's first place call.
        return box != null ? box : super.m_142242_();
    }

    @Override
    public boolean m_5829_() {
        // True only on the client side; the parent returns false on both sides.
        return this.m_9236_().f_46443_;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_7306_(Entity entity) {
        // A part counts as the same entity as itself and as its parent.
        return this == entity || getParent() == entity;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}
}
