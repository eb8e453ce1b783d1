// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelPart (Minecraft can't be had here).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import net.minecraft.core.Direction;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** A model part: cubes, named children, pivot (x, y, z), rotation in radians, visibility. */
public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1.0F;
    public float f_233554_ = 1.0F;
    public float f_233555_ = 1.0F;
    public boolean f_104207_ = true;
    public boolean f_233556_;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = this.children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public ModelPart m_171324_(String name) {
        return getChild(name);
    }

    public void setPos(float x, float y, float z) {
        this.f_104200_ = x;
        this.f_104201_ = y;
        this.f_104202_ = z;
    }

    public void m_104227_(float x, float y, float z) {
        setPos(x, y, z);
    }

    /** Moves the pose to this part's pivot, rotation and scale. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.m_252880_(this.f_104200_ / 16.0F, this.f_104201_ / 16.0F, this.f_104202_ / 16.0F);
        if (this.f_104203_ != 0.0F || this.f_104204_ != 0.0F || this.f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(this.f_104205_, this.f_104204_, this.f_104203_));
        }
        if (this.f_233553_ != 1.0F || this.f_233554_ != 1.0F || this.f_233555_ != 1.0F) {
            poseStack.m_85841_(this.f_233553_, this.f_233554_, this.f_233555_);
        }
    }

    /** Calls the visitor for every cube of this part and its children, with the pose at that part. */
    public void visit(PoseStack poseStack, Visitor visitor) {
        visit(poseStack, visitor, "");
    }

    public void m_171309_(PoseStack poseStack, Visitor visitor) {
        visit(poseStack, visitor);
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (this.cubes.isEmpty() && this.children.isEmpty()) return;
        poseStack.m_85836_();
        translateAndRotate(poseStack);
        PoseStack.Pose pose = poseStack.m_85850_();
        for (int i = 0; i < this.cubes.size(); i++) visitor.visit(pose, path, i, this.cubes.get(i));
        String prefix = path + "/";
        this.children.forEach((name, child) -> child.visit(poseStack, visitor, prefix + name));
        poseStack.m_85849_();
    }

    /** Sends the visible cubes' faces to the consumer. */
    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green,
            float blue, float alpha) {
        if (!this.f_104207_ || (this.cubes.isEmpty() && this.children.isEmpty())) return;
        poseStack.m_85836_();
        translateAndRotate(poseStack);
        if (!this.f_233556_) {
            for (Cube cube : this.cubes) cube.m_171332_(poseStack.m_85850_(), consumer, light, overlay, red, green, blue, alpha);
        }
        for (ModelPart child : this.children.values()) child.render(poseStack, consumer, light, overlay, red, green, blue, alpha);
        poseStack.m_85849_();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box: its corners in model units (pixels), grown by the given amounts, and the faces it has. */
    public static class Cube {
        public final float f_104335_;
        public final float f_104336_;
        public final float f_104337_;
        public final float f_104338_;
        public final float f_104339_;
        public final float f_104340_;
        private final float growX;
        private final float growY;
        private final float growZ;
        private final Set<Direction> visibleFaces;

        /**
         * texU, texV, mirror, texWidth and texHeight are ignored in this stub; Minecraft's Cube
         * uses them to build each face's texture coordinates, and mirror also flips those faces.
         */
        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight,
                Set<Direction> visibleFaces) {
            this.f_104335_ = x;
            this.f_104336_ = y;
            this.f_104337_ = z;
            this.f_104338_ = x + width;
            this.f_104339_ = y + height;
            this.f_104340_ = z + depth;
            this.growX = growX;
            this.growY = growY;
            this.growZ = growZ;
            this.visibleFaces = visibleFaces;
        }

        /** Sends the faces (four vertices each) of the grown box to the consumer. */
        public void m_171332_(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float red,
                float green, float blue, float alpha) {
            float x0 = (this.f_104335_ - this.growX) / 16.0F, x1 = (this.f_104338_ + this.growX) / 16.0F;
            float y0 = (this.f_104336_ - this.growY) / 16.0F, y1 = (this.f_104339_ + this.growY) / 16.0F;
            float z0 = (this.f_104337_ - this.growZ) / 16.0F, z1 = (this.f_104340_ + this.growZ) / 16.0F;
            face(pose, consumer, Direction.DOWN, 0, -1, 0, new float[][] {{x1, y0, z1}, {x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}}, light, overlay, red, green, blue, alpha);
            face(pose, consumer, Direction.UP, 0, 1, 0, new float[][] {{x1, y1, z0}, {x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}}, light, overlay, red, green, blue, alpha);
            face(pose, consumer, Direction.NORTH, 0, 0, -1, new float[][] {{x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}}, light, overlay, red, green, blue, alpha);
            face(pose, consumer, Direction.SOUTH, 0, 0, 1, new float[][] {{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}}, light, overlay, red, green, blue, alpha);
            face(pose, consumer, Direction.WEST, -1, 0, 0, new float[][] {{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}}, light, overlay, red, green, blue, alpha);
            face(pose, consumer, Direction.EAST, 1, 0, 0, new float[][] {{x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}}, light, overlay, red, green, blue, alpha);
        }

        private void face(PoseStack.Pose pose, VertexConsumer consumer, Direction side, float nx, float ny, float nz,
                float[][] corners, int light, int overlay, float red, float green, float blue, float alpha) {
            if (!this.visibleFaces.contains(side)) return;
            Matrix4f matrix = pose.m_252922_();
            Matrix3f normalMatrix = pose.m_252943_();
            Vector3f normal = normalMatrix.transform(new Vector3f(nx, ny, nz));
            // Every face gets the same fixed texture coordinates, spanning the whole texture from
            // 0 to 1, unlike Minecraft, which maps each face to its own region of a texture of
            // texWidth by texHeight.
            float[][] uv = {{1, 0}, {0, 0}, {0, 1}, {1, 1}};
            for (int i = 0; i < 4; i++) {
                Vector4f p = matrix.transform(new Vector4f(corners[i][0], corners[i][1], corners[i][2], 1.0F));
                consumer.m_5954_(p.x(), p.y(), p.z(), red, green, blue, alpha, uv[i][0], uv[i][1], overlay, light,
                        normal.x(), normal.y(), normal.z());
            }
        }
    }
}
