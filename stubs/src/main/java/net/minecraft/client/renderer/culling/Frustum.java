// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.culling.Frustum (Minecraft can't be had here).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/** The view frustum from a projection and a model-view matrix, tested with JOML. */
public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        this.intersection.set(new Matrix4f(projection).mul(modelView));
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB box) {
        return this.intersection.testAab((float) (box.f_82288_ - this.camX), (float) (box.f_82289_ - this.camY),
                (float) (box.f_82290_ - this.camZ), (float) (box.f_82291_ - this.camX),
                (float) (box.f_82292_ - this.camY), (float) (box.f_82293_ - this.camZ));
    }

    public boolean m_113029_(AABB box) {
        return isVisible(box);
    }
}
