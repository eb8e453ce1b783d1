// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffectInstance (Minecraft can't be had here).
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

/** An effect on an entity: which effect, for how long, how strong. Duration -1 means endless. */
public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int f_267414_ = -1;

    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public MobEffect m_19544_() {
        return getEffect();
    }

    public MobEffect getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean m_267577_() {
        return duration == f_267414_;
    }

    /** Takes over a stronger or longer instance of the same effect; true when something changed. */
    public boolean m_19558_(MobEffectInstance other) {
        // Unlike the game's instance, this keeps no weaker but longer instance to fall back on
        // when the stronger one ends, so such an update is dropped.
        if (other.effect != effect) {
            return false;
        }
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && longer(other.duration, duration)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient || other.visible != visible || other.showIcon != showIcon) {
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    private static boolean longer(int a, int b) {
        if (a == f_267414_) {
            return b != f_267414_;
        }
        return b != f_267414_ && a > b;
    }

    /** Counts the effect down by one tick; false once it ran out. */
    public boolean m_19552_(LivingEntity entity, Runnable onUpdate) {
        // An endless effect acts on every tick here, whereas the game checks the effect's cadence
        // against the entity's tick count, so endless regeneration heals each tick.
        if (m_267577_()) {
            effect.m_6742_(entity, amplifier);
            return true;
        }
        if (duration > 0) {
            if (effect.m_6584_(duration, amplifier)) {
                effect.m_6742_(entity, amplifier);
            }
            duration--;
        }
        return duration > 0;
    }

    public String m_19576_() {
        return effect.m_19481_();
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        // Orders by duration alone; the game's order also weighs ambient and effect colour.
        return Integer.compare(duration, other.duration);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MobEffectInstance m && m.effect == effect && m.duration == duration
                && m.amplifier == amplifier && m.ambient == ambient;
    }

    @Override
    public int hashCode() {
        return ((effect.hashCode() * 31 + duration) * 31 + amplifier) * 31 + (ambient ? 1 : 0);
    }

    @Override
    public String toString() {
        return m_19576_() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: " + duration;
    }
}
