// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.WalkAnimationState (Minecraft can't be had here).
package net.minecraft.world.entity;

/** How fast and how far a living entity's legs have swung. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** Moves the swing speed toward the movement by the factor, and the swing on by the speed. */
    public void m_267566_(float movement, float factor) {
        speedOld = speed;
        speed += (Math.min(movement, 1.0f) - speed) * factor;
        position += speed;
    }

    public void update(float movement, float factor) {
        m_267566_(movement, factor);
    }

    public float m_267731_() {
        return speed;
    }

    public float speed() {
        return m_267731_();
    }

    /** The swing speed between the last two ticks. */
    public float m_267711_(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }

    public float speed(float partialTick) {
        return m_267711_(partialTick);
    }

    public float position() {
        return position;
    }
}
