// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.PathNavigation (Minecraft can't be had here).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Steers a mob to a destination. This stand-in has no path finding: the mob is steered straight
 * at the destination through its move control until it is close.
 */
public class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    private double targetX;
    private double targetY;
    private double targetZ;
    private Entity targetEntity;
    private double speedModifier;
    private boolean active;
    private float maxDistance = 1.0f;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.targetEntity = null;
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.speedModifier = speed;
        this.active = true;
        // Always true, where the game's moveTo answers false when it finds no path.
        return true;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return m_26519_(x, y, z, speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        this.targetEntity = entity;
        this.speedModifier = speed;
        this.active = entity != null;
        // Likewise true for any non-null entity, reachable or not.
        return active;
    }

    public boolean moveTo(Entity entity, double speed) {
        return m_5624_(entity, speed);
    }

    public void m_26573_() {
        this.active = false;
        this.targetEntity = null;
    }

    public void stop() {
        m_26573_();
    }

    public boolean m_26571_() {
        return !active;
    }

    public boolean isDone() {
        return m_26571_();
    }

    public boolean m_26572_() {
        return active;
    }

    public net.minecraft.world.level.pathfinder.NodeEvaluator m_26575_() {
        // A fresh WalkNodeEvaluator on each call, whatever the mob; the game returns the
        // navigation's own evaluator.
        return new net.minecraft.world.level.pathfinder.WalkNodeEvaluator();
    }

    private double targetX() {
        return targetEntity != null ? targetEntity.m_20185_() : targetX;
    }

    private double targetY() {
        return targetEntity != null ? targetEntity.m_20186_() : targetY;
    }

    private double targetZ() {
        return targetEntity != null ? targetEntity.m_20189_() : targetZ;
    }

    /** Steers one step; arrives when within reach of the destination. */
    public void m_7638_() {
        if (!active) {
            return;
        }
        if (targetEntity != null && targetEntity.m_213877_()) {
            m_26573_();
            return;
        }
        double dx = targetX() - f_26494_.m_20185_();
        double dy = targetY() - f_26494_.m_20186_();
        double dz = targetZ() - f_26494_.m_20189_();
        if (dx * dx + dy * dy + dz * dz <= maxDistance * maxDistance) {
            m_26573_();
            return;
        }
        f_26494_.m_21566_().m_6849_(targetX(), targetY(), targetZ(), speedModifier);
    }

    public void tick() {
        m_7638_();
    }
}
