// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityDimensions (Minecraft can't be had here).
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Width and height of an entity, and whether they scale with it. */
public class EntityDimensions {
    public final float f_20377_;
    public final float f_20378_;
    public final boolean f_20379_;

    public EntityDimensions(float width, float height, boolean fixed) {
        this.f_20377_ = width;
        this.f_20378_ = height;
        this.f_20379_ = fixed;
    }

    public static EntityDimensions m_20395_(float width, float height) {
        return new EntityDimensions(width, height, false);
    }

    public static EntityDimensions m_20398_(float width, float height) {
        return new EntityDimensions(width, height, true);
    }

    public static EntityDimensions fixed(float width, float height) {
        return m_20398_(width, height);
    }

    public EntityDimensions m_20388_(float factor) {
        return m_20390_(factor, factor);
    }

    public EntityDimensions scale(float factor) {
        return m_20388_(factor);
    }

    public EntityDimensions m_20390_(float widthFactor, float heightFactor) {
        if (f_20379_ || widthFactor == 1.0f && heightFactor == 1.0f) {
            return this;
        }
        return m_20395_(f_20377_ * widthFactor, f_20378_ * heightFactor);
    }

    /** The box of this size standing with its bottom centre at the point. */
    public AABB m_20393_(Vec3 pos) {
        return m_20384_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public AABB m_20393_(double x, double y, double z) {
        return m_20384_(x, y, z);
    }

    public AABB m_20384_(double x, double y, double z) {
        float half = f_20377_ / 2.0f;
        return new AABB(x - half, y, z - half, x + half, y + f_20378_, z + half);
    }

    @Override
    public String toString() {
        return "EntityDimensions w=" + f_20377_ + ", h=" + f_20378_ + ", fixed=" + f_20379_;
    }
}
