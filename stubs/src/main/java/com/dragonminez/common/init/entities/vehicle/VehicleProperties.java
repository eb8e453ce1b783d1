// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.vehicle.VehicleProperties (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.vehicle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** How a vehicle moves and where its seats are. */
public final class VehicleProperties {
    public enum Mobility { GROUND, AIR, WATER }

    private final Mobility mobility;
    private final double speed;
    private final double acceleration;
    private final boolean strafe;
    private final List<Vec3> seats;

    private VehicleProperties(Builder b) {
        this.mobility = b.mobility;
        this.speed = b.speed;
        this.acceleration = b.acceleration;
        this.strafe = b.strafe;
        this.seats = List.copyOf(b.seats);
    }

    public static Builder builder(Mobility mobility) { return new Builder(mobility); }

    public Mobility getMobility() { return mobility; }
    public double getSpeed() { return speed; }
    public double speed() { return speed; }
    public double acceleration() { return acceleration; }
    public boolean canStrafe() { return strafe; }
    public List<Vec3> getSeats() { return seats; }
    public int getSeatCount() { return seats.size(); }
    public int seatCount() { return seats.size(); }

    /** Builds properties step by step. */
    public static final class Builder {
        private final Mobility mobility;
        private double speed = 0.3;
        private double acceleration = 0.1;
        private boolean strafe = true;
        private final List<Vec3> seats = new ArrayList<>();

        private Builder(Mobility mobility) { this.mobility = mobility; }

        public Builder speed(double v) { speed = v; return this; }
        public Builder acceleration(double v) { acceleration = v; return this; }
        public Builder noStrafe() { strafe = false; return this; }
        public Builder seat(double x, double y, double z) { seats.add(new Vec3(x, y, z)); return this; }
        public VehicleProperties build() { return new VehicleProperties(this); }
    }
}
