// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.GeoBone (it can't be had here).
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

/** A baked bone: its cubes, child bones, pivot, position, rotation, scale and flags. */
public class GeoBone implements CoreGeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private final Boolean mirror;
    private final Double inflate;
    private final Boolean dontRender;
    private final Boolean reset;
    private BoneSnapshot initialSnapshot;
    private boolean hidden;
    private boolean childrenHidden;
    private float scaleX = 1;
    private float scaleY = 1;
    private float scaleZ = 1;
    private float positionX;
    private float positionY;
    private float positionZ;
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    private float rotX;
    private float rotY;
    private float rotZ;
    private boolean trackingMatrices;
    /**
     * Only the world-space matrix has a getter and setter in this stub, while GeckoLib also gives
     * access to the model-space and local-space matrices.
     */
    private final Matrix4f modelSpaceMatrix = new Matrix4f();
    private final Matrix4f localSpaceMatrix = new Matrix4f();
    private final Matrix4f worldSpaceMatrix = new Matrix4f();

    public GeoBone(GeoBone parent, String name, Boolean mirror, Double inflate, Boolean dontRender, Boolean reset) {
        this.parent = parent;
        this.name = name;
        this.mirror = mirror;
        this.inflate = inflate;
        this.dontRender = dontRender;
        this.reset = reset;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public GeoBone getParent() {
        return this.parent;
    }

    @Override
    public List<GeoBone> getChildBones() {
        return this.children;
    }

    public List<GeoCube> getCubes() {
        return this.cubes;
    }

    public Boolean getMirror() {
        return this.mirror;
    }

    public Double getInflate() {
        return this.inflate;
    }

    public Boolean shouldNeverRender() {
        return this.dontRender;
    }

    public Boolean getReset() {
        return this.reset;
    }

    @Override
    public float getRotX() {
        return this.rotX;
    }

    @Override
    public float getRotY() {
        return this.rotY;
    }

    @Override
    public float getRotZ() {
        return this.rotZ;
    }

    @Override
    public float getPosX() {
        return this.positionX;
    }

    @Override
    public float getPosY() {
        return this.positionY;
    }

    @Override
    public float getPosZ() {
        return this.positionZ;
    }

    @Override
    public float getScaleX() {
        return this.scaleX;
    }

    @Override
    public float getScaleY() {
        return this.scaleY;
    }

    @Override
    public float getScaleZ() {
        return this.scaleZ;
    }

    @Override
    public float getPivotX() {
        return this.pivotX;
    }

    @Override
    public float getPivotY() {
        return this.pivotY;
    }

    @Override
    public float getPivotZ() {
        return this.pivotZ;
    }

    /**
     * These setters only store the value in this stub, while GeckoLib's setters also mark the
     * rotation, position or scale as changed.
     */
    @Override
    public void setRotX(float value) {
        this.rotX = value;
    }

    @Override
    public void setRotY(float value) {
        this.rotY = value;
    }

    @Override
    public void setRotZ(float value) {
        this.rotZ = value;
    }

    @Override
    public void setPosX(float value) {
        this.positionX = value;
    }

    @Override
    public void setPosY(float value) {
        this.positionY = value;
    }

    @Override
    public void setPosZ(float value) {
        this.positionZ = value;
    }

    @Override
    public void setScaleX(float value) {
        this.scaleX = value;
    }

    @Override
    public void setScaleY(float value) {
        this.scaleY = value;
    }

    @Override
    public void setScaleZ(float value) {
        this.scaleZ = value;
    }

    @Override
    public void setPivotX(float value) {
        this.pivotX = value;
    }

    @Override
    public void setPivotY(float value) {
        this.pivotY = value;
    }

    @Override
    public void setPivotZ(float value) {
        this.pivotZ = value;
    }

    @Override
    public boolean isHidden() {
        return this.hidden;
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        setChildrenHidden(hidden);
    }

    public void setChildrenHidden(boolean hideChildren) {
        this.childrenHidden = hideChildren;
    }

    public boolean isHidingChildren() {
        return this.childrenHidden;
    }

    @Override
    public void saveInitialSnapshot() {
        if (this.initialSnapshot == null) this.initialSnapshot = new BoneSnapshot(this);
    }

    @Override
    public BoneSnapshot getInitialSnapshot() {
        return this.initialSnapshot;
    }

    public boolean isTrackingMatrices() {
        return this.trackingMatrices;
    }

    public void setTrackingMatrices(boolean trackingMatrices) {
        this.trackingMatrices = trackingMatrices;
    }

    public Matrix4f getWorldSpaceMatrix() {
        return this.worldSpaceMatrix;
    }

    public void setWorldSpaceMatrix(Matrix4f matrix) {
        this.worldSpaceMatrix.set(matrix);
    }

    @Override
    public String toString() {
        return "GeoBone[" + this.name + "]";
    }
}
