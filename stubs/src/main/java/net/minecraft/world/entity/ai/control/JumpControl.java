// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.JumpControl (Minecraft can't be had here).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Makes a mob jump on its next tick when asked. */
public class JumpControl {
    private final Mob mob;
    protected boolean f_24897_;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24901_() {
        this.f_24897_ = true;
    }

    public void jump() {
        m_24901_();
    }

    public void m_8124_() {
        mob.m_6862_(f_24897_);
        f_24897_ = false;
    }

    public void tick() {
        m_8124_();
    }
}
