// Stand-in for GeckoLib 4's software.bernie.geckolib.util.RenderUtils (it can't be had here).
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** Pose helpers for bones and cubes (model units are pixels, 1/16 block). */
public final class RenderUtils {
    private RenderUtils() {
    }

    public static void translateToPivotPoint(PoseStack poseStack, CoreGeoBone bone) {
        poseStack.m_252880_(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, CoreGeoBone bone) {
        poseStack.m_252880_(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
    }

    public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
        Vec3 pivot = cube.pivot();
        poseStack.m_85837_(pivot.f_82479_ / 16.0, pivot.f_82480_ / 16.0, pivot.f_82481_ / 16.0);
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
        Vec3 pivot = cube.pivot();
        poseStack.m_85837_(-pivot.f_82479_ / 16.0, -pivot.f_82480_ / 16.0, -pivot.f_82481_ / 16.0);
    }

    public static void translateMatrixToBone(PoseStack poseStack, CoreGeoBone bone) {
        poseStack.m_252880_(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
    }

    public static void rotateMatrixAroundBone(PoseStack poseStack, CoreGeoBone bone) {
        if (bone.getRotZ() != 0) poseStack.m_252781_(new Quaternionf().rotationZ(bone.getRotZ()));
        if (bone.getRotY() != 0) poseStack.m_252781_(new Quaternionf().rotationY(bone.getRotY()));
        if (bone.getRotX() != 0) poseStack.m_252781_(new Quaternionf().rotationX(bone.getRotX()));
    }

    public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
        Vec3 rotation = cube.rotation();
        poseStack.m_252781_(new Quaternionf().rotationXYZ(0, 0, (float) rotation.f_82481_));
        poseStack.m_252781_(new Quaternionf().rotationXYZ(0, (float) rotation.f_82480_, 0));
        poseStack.m_252781_(new Quaternionf().rotationXYZ((float) rotation.f_82479_, 0, 0));
    }

    public static void scaleMatrixForBone(PoseStack poseStack, CoreGeoBone bone) {
        poseStack.m_85841_(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
    }

    /** Position, pivot, rotation and scale of the bone, in GeckoLib's order. */
    public static void prepMatrixForBone(PoseStack poseStack, CoreGeoBone bone) {
        translateMatrixToBone(poseStack, bone);
        translateToPivotPoint(poseStack, bone);
        rotateMatrixAroundBone(poseStack, bone);
        scaleMatrixForBone(poseStack, bone);
        translateAwayFromPivotPoint(poseStack, bone);
    }

    /** A flat cube's normal can point inwards; this flips it to face out along the flat axis. */
    public static void fixInvertedFlatCube(GeoCube cube, Vector3f normal) {
        if (normal.x() < 0 && (cube.size().f_82480_ == 0 || cube.size().f_82481_ == 0)) normal.mul(-1, 1, 1);
        if (normal.y() < 0 && (cube.size().f_82479_ == 0 || cube.size().f_82481_ == 0)) normal.mul(1, -1, 1);
        if (normal.z() < 0 && (cube.size().f_82479_ == 0 || cube.size().f_82480_ == 0)) normal.mul(1, 1, -1);
    }
}
