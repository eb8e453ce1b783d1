// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Projectile (Minecraft can't be had here).
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

/** Something shot or thrown, remembering its owner. */
public abstract class Projectile extends Entity implements TraceableEntity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.m_20148_();
    }

    public void setOwner(Entity owner) {
        m_5602_(owner);
    }

    @Override
    public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) {
            return cachedOwner;
        }
        if (ownerUUID != null && m_9236_() != null) {
            // Only players are found by UUID here; Minecraft looks up an owner of any entity type.
            cachedOwner = m_9236_().m_46003_(ownerUUID);
        }
        return cachedOwner;
    }

    public Entity getOwner() {
        return m_19749_();
    }

    /** Sets the motion toward a direction with speed and random spread. */
    public void m_6686_(double x, double y, double z, float speed, float inaccuracy) {
        // Inaccuracy is ignored and rotation is left unchanged here; Minecraft adds a random
        // spread scaled by inaccuracy and turns the projectile toward its motion.
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len < 1.0e-7) {
            return;
        }
        m_20334_(x / len * speed, y / len * speed, z / len * speed);
    }

    public void shoot(double x, double y, double z, float speed, float inaccuracy) {
        m_6686_(x, y, z, speed, inaccuracy);
    }

    /** Shoots in the direction of a rotation, adding the shooter's motion. */
    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float speed, float inaccuracy) {
        double rad = Math.PI / 180.0;
        double x = -Math.sin(yRot * rad) * Math.cos(xRot * rad);
        double y = -Math.sin((xRot + roll) * rad);
        double z = Math.cos(yRot * rad) * Math.cos(xRot * rad);
        m_6686_(x, y, z, speed, inaccuracy);
        net.minecraft.world.phys.Vec3 motion = shooter.m_20184_();
        net.minecraft.world.phys.Vec3 now = m_20184_();
        m_20334_(now.f_82479_ + motion.f_82479_, now.f_82480_ + (shooter.m_20096_() ? 0.0 : motion.f_82480_),
                now.f_82481_ + motion.f_82481_);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerUUID != null) {
            tag.m_128362_("Owner", ownerUUID);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) {
            ownerUUID = tag.m_128342_("Owner");
            cachedOwner = null;
        }
    }
}
