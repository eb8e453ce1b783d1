// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.vertex.PoseStack (it can't be had here).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of transforms (position matrix and normal matrix), kept with JOML. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        this.poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return this.pose;
        }

        public Matrix4f m_252922_() {
            return pose();
        }

        public Matrix3f normal() {
            return this.normal;
        }

        public Matrix3f m_252943_() {
            return normal();
        }
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void m_85837_(double x, double y, double z) {
        translate(x, y, z);
    }

    public void translate(float x, float y, float z) {
        this.poses.getLast().pose.translate(x, y, z);
    }

    public void m_252880_(float x, float y, float z) {
        translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose top = this.poses.getLast();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) top.normal.scale(-1f);
            return;
        }
        float ix = 1f / x, iy = 1f / y, iz = 1f / z;
        float k = (float) Math.cbrt(ix * iy * iz);
        top.normal.scale(k * ix, k * iy, k * iz);
    }

    public void m_85841_(float x, float y, float z) {
        scale(x, y, z);
    }

    public void mulPose(Quaternionf rotation) {
        Pose top = this.poses.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public void m_252781_(Quaternionf rotation) {
        mulPose(rotation);
    }

    public void pushPose() {
        Pose top = this.poses.getLast();
        this.poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void m_85836_() {
        pushPose();
    }

    public void popPose() {
        // Popping the last pose throws in this stub, where Minecraft removes it without a check,
        // so only a later call on the emptied stack fails there.
        if (this.poses.size() <= 1) throw new IllegalStateException("popPose without pushPose");
        this.poses.removeLast();
    }

    public void m_85849_() {
        popPose();
    }

    public Pose last() {
        return this.poses.getLast();
    }

    public Pose m_85850_() {
        return last();
    }

    public boolean clear() {
        return this.poses.size() == 1;
    }

    public void setIdentity() {
        Pose top = this.poses.getLast();
        top.pose.identity();
        top.normal.identity();
    }

    public void m_166856_() {
        setIdentity();
    }
}
