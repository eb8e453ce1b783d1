// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.LookControl (Minecraft can't be had here).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns a mob's head toward a point it wants to look at. */
public class LookControl {
    protected final Mob f_24937_;
    protected float f_24938_;
    protected float f_24939_;
    protected int f_186068_;
    protected double f_24941_;
    protected double f_24942_;
    protected double f_24943_;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    /** Looks at an entity's eyes. */
    public void m_148051_(Entity entity) {
        m_24946_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
    }

    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        m_24960_(entity, yMaxRotSpeed, xMaxRotAngle);
    }

    public void m_24946_(double x, double y, double z) {
        // This stub always uses 10 and 40 here, whereas the game's look control asks the mob for
        // its own head turn speed and maximum pitch, which mob subclasses can change.
        m_24950_(x, y, z, 10.0f, 40.0f);
    }

    public void m_24950_(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.f_24941_ = x;
        this.f_24942_ = y;
        this.f_24943_ = z;
        this.f_24938_ = yMaxRotSpeed;
        this.f_24939_ = xMaxRotAngle;
        this.f_186068_ = 2;
    }

    /** Turns the head a step toward the wanted point. */
    public void m_8128_() {
        // Once the two-tick request runs out, this stub leaves the head where it is, while the
        // game's look control turns the head back toward the body every tick and keeps it within
        // reach of the body's rotation.
        if (f_186068_ > 0) {
            f_186068_--;
            double dx = f_24941_ - f_24937_.m_20185_();
            double dy = f_24942_ - f_24937_.m_20188_();
            double dz = f_24943_ - f_24937_.m_20189_();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0e-5 || Math.abs(dz) > 1.0e-5) {
                float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f;
                f_24937_.m_5616_(rotateTowards(f_24937_.m_6080_(), yaw, f_24938_));
            }
            float pitch = (float) (-(Math.atan2(dy, horizontal) * 180.0 / Math.PI));
            f_24937_.m_146926_(rotateTowards(f_24937_.m_146909_(), pitch, f_24939_));
        }
    }

    public void tick() {
        m_8128_();
    }

    protected static float rotateTowards(float from, float to, float maxDelta) {
        float diff = (to - from) % 360.0f;
        if (diff >= 180.0f) {
            diff -= 360.0f;
        }
        if (diff < -180.0f) {
            diff += 360.0f;
        }
        diff = Math.max(-maxDelta, Math.min(maxDelta, diff));
        return from + diff;
    }
}
