// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.MoveControl (Minecraft can't be had here).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a mob straight toward a wanted position: one step each time it is given one (its
 * navigation gives it one each tick while it has somewhere to go), as the game's move control
 * moves the mob for the tick after a wanted position is set and waits otherwise.
 */
public class MoveControl {
    public enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING
    }

    protected final Mob f_24974_;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double f_24978_;
    protected Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    public double m_24999_() {
        return f_24978_;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        this.f_24975_ = x;
        this.f_24976_ = y;
        this.f_24977_ = z;
        this.f_24978_ = speed;
        if (f_24981_ != Operation.JUMPING) {
            f_24981_ = Operation.MOVE_TO;
        }
    }

    /** Takes one step toward the wanted position, then waits for the next one. */
    public void m_8126_() {
        if (f_24981_ != Operation.MOVE_TO) {
            return;
        }
        f_24981_ = Operation.WAIT;
        double dx = f_24975_ - f_24974_.m_20185_();
        double dy = f_24976_ - f_24974_.m_20186_();
        double dz = f_24977_ - f_24974_.m_20189_();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = f_24978_ * f_24974_.m_21133_(Attributes.f_22279_);
        if (distance < 1.0e-3 || step <= 0) {
            return;
        }
        if (step >= distance) {
            step = distance;
        }
        f_24974_.m_6478_(MoverType.SELF, new Vec3(dx / distance * step, dy / distance * step, dz / distance * step));
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f;
        f_24974_.m_146922_(yaw);
        f_24974_.m_5618_(yaw);
    }

    public void tick() {
        m_8126_();
    }
}
