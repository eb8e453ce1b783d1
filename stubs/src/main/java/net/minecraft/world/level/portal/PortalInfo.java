// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.portal.PortalInfo (Minecraft can't be had here).
package net.minecraft.world.level.portal;

import net.minecraft.world.phys.Vec3;

/** Where an entity comes out of a dimension change: position, motion and facing. */
public class PortalInfo {
    public final Vec3 pos;
    public final Vec3 speed;
    public final float yRot;
    public final float xRot;
    public final Vec3 f_77676_;
    public final Vec3 f_77677_;
    public final float f_77678_;
    public final float f_77679_;

    public PortalInfo(Vec3 pos, Vec3 speed, float yRot, float xRot) {
        this.pos = pos;
        this.speed = speed;
        this.yRot = yRot;
        this.xRot = xRot;
        this.f_77676_ = pos;
        this.f_77677_ = speed;
        this.f_77678_ = yRot;
        this.f_77679_ = xRot;
    }
}
