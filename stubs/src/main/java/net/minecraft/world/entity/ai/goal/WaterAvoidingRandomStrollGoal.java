// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal (Minecraft can't be had here).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

/** Now and then walks to a random spot nearby. */
public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final PathfinderMob f_25725_;
    protected final double f_25729_;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this.f_25725_ = mob;
        this.f_25729_ = speedModifier;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // The game's goal also halves the 120 chance interval, since it isn't ticked every tick,
        // and skips mobs that have been idle for a long time; this stub does neither.
        if (f_25725_.m_20160_() || f_25725_.m_217043_().m_188503_(120) != 0) {
            return false;
        }
        // Of ten random spots within ten blocks, the one the mob likes best.
        float best = Float.NEGATIVE_INFINITY;
        // Unlike the game, which uses its random-position helpers with varying height, prefers
        // land when the mob is in water, and fails when no spot is found, this stub tries only
        // spots at the mob's own height and always succeeds.
        for (int i = 0; i < 10; i++) {
            double x = f_25725_.m_20185_() + f_25725_.m_217043_().m_188503_(21) - 10;
            double y = f_25725_.m_20186_();
            double z = f_25725_.m_20189_() + f_25725_.m_217043_().m_188503_(21) - 10;
            float value = f_25725_.m_5610_(net.minecraft.core.BlockPos.m_274561_(x, y, z), f_25725_.m_9236_());
            if (value > best) {
                best = value;
                wantedX = x;
                wantedY = y;
                wantedZ = z;
            }
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        return !f_25725_.m_21573_().m_26571_() && !f_25725_.m_20160_();
    }

    @Override
    public void m_8056_() {
        f_25725_.m_21573_().m_26519_(wantedX, wantedY, wantedZ, f_25729_);
    }

    @Override
    public void m_8041_() {
        f_25725_.m_21573_().m_26573_();
    }
}
