// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.border.WorldBorder (Minecraft can't be had here).
package net.minecraft.world.level.border;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** The square border of a level: centre, size (a moving size ends at once here), warnings, damage. */
public class WorldBorder {
    public static final double MAX_SIZE = 59_999_968.0;

    private final List<BorderChangeListener> listeners = new ArrayList<>();
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;
    private double damagePerBlock = 0.2;
    private double damageSafeZone = 5.0;
    private int warningTime = 15;
    private int warningBlocks = 5;

    public WorldBorder() {
    }

    public double getCenterX() { return centerX; }
    public double m_6347_() { return getCenterX(); }

    public double getCenterZ() { return centerZ; }
    public double m_6345_() { return getCenterZ(); }

    public double getSize() { return size; }
    public double m_61959_() { return getSize(); }

    public double getMinX() { return Math.max(centerX - size / 2, -MAX_SIZE / 2); }
    public double getMinZ() { return Math.max(centerZ - size / 2, -MAX_SIZE / 2); }
    public double getMaxX() { return Math.min(centerX + size / 2, MAX_SIZE / 2); }
    public double getMaxZ() { return Math.min(centerZ + size / 2, MAX_SIZE / 2); }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
        for (BorderChangeListener l : new ArrayList<>(listeners)) l.m_7721_(this, x, z);
    }
    public void m_61949_(double x, double z) { setCenter(x, z); }

    public void setSize(double size) {
        this.size = size;
        for (BorderChangeListener l : new ArrayList<>(listeners)) l.m_6312_(this, size);
    }
    public void m_61917_(double size) { setSize(size); }

    /** Moves the size over time; here the new size holds at once once listeners heard of the move. */
    public void lerpSizeBetween(double from, double to, long ms) {
        for (BorderChangeListener l : new ArrayList<>(listeners)) l.m_6689_(this, from, to, ms);
        // The from value is ignored, so getSize and the edges jump straight to the target. In
        // Minecraft the size starts at from and moves toward to over ms milliseconds.
        this.size = to;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.m_123341_() + 1 > getMinX() && pos.m_123341_() < getMaxX()
                && pos.m_123343_() + 1 > getMinZ() && pos.m_123343_() < getMaxZ();
    }
    public boolean m_61937_(BlockPos pos) { return isWithinBounds(pos); }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }
    public boolean m_61935_(AABB box) { return isWithinBounds(box); }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    /** Distance from the point to the nearest edge (negative outside). */
    public double getDistanceToBorder(double x, double z) {
        return Math.min(Math.min(x - getMinX(), getMaxX() - x), Math.min(z - getMinZ(), getMaxZ() - z));
    }

    public void addListener(BorderChangeListener l) { listeners.add(l); }
    public void m_61929_(BorderChangeListener l) { addListener(l); }

    public void removeListener(BorderChangeListener l) { listeners.remove(l); }

    public double getDamagePerBlock() { return damagePerBlock; }
    public void setDamagePerBlock(double d) {
        this.damagePerBlock = d;
        for (BorderChangeListener l : new ArrayList<>(listeners)) l.m_6315_(this, d);
    }

    public double getDamageSafeZone() { return damageSafeZone; }
    public void setDamageSafeZone(double d) {
        this.damageSafeZone = d;
        for (BorderChangeListener l : new ArrayList<>(listeners)) l.m_6313_(this, d);
    }

    public int getWarningTime() { return warningTime; }
    public void setWarningTime(int t) {
        this.warningTime = t;
        for (BorderChangeListener l : new ArrayList<>(listeners)) l.m_5904_(this, t);
    }

    public int getWarningBlocks() { return warningBlocks; }
    public void setWarningBlocks(int b) {
        this.warningBlocks = b;
        for (BorderChangeListener l : new ArrayList<>(listeners)) l.m_5903_(this, b);
    }
}
