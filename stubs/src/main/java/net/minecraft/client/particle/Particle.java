// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.Particle (Minecraft can't be had here).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/** A particle: position, speed, age and lifetime; tick() moves it and ages it. */
public class Particle {
    protected final ClientLevel f_107208_;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    protected int f_107224_;
    protected int f_107225_;
    protected boolean f_107220_ = true;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
        // The lifetime is fixed at 20 ticks here, while Minecraft's constructor picks a random
        // one.
        this.f_107225_ = 20;
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        // The speed is kept exactly as given; Minecraft's constructor adds random spread to it.
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
    }

    public void setLifetime(int lifetime) {
        this.f_107225_ = lifetime;
    }

    public void m_107257_(int lifetime) {
        setLifetime(lifetime);
    }

    public int getLifetime() {
        return this.f_107225_;
    }

    public void setParticleSpeed(double xd, double yd, double zd) {
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
    }

    public void m_172260_(double xd, double yd, double zd) {
        setParticleSpeed(xd, yd, zd);
    }

    public void remove() {
        this.f_107220_ = false;
    }

    public boolean isAlive() {
        return this.f_107220_;
    }

    public boolean m_107276_() {
        return isAlive();
    }

    /** Moves by the speed and ages; at the end of the lifetime the particle is removed. */
    public void tick() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (this.f_107224_++ >= this.f_107225_) {
            remove();
            return;
        }
        // No gravity, friction or collision is applied here, unlike Minecraft's tick.
        this.f_107212_ += this.f_107215_;
        this.f_107213_ += this.f_107216_;
        this.f_107214_ += this.f_107217_;
    }
}
