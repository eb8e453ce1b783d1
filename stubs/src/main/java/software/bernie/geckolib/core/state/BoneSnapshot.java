// Stand-in for GeckoLib 4's software.bernie.geckolib.core.state.BoneSnapshot (it can't be had here).
package software.bernie.geckolib.core.state;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** A bone's position offset, rotation and scale at one moment. */
public class BoneSnapshot {
    private final CoreGeoBone bone;
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;
    private final float rotX;
    private final float rotY;
    private final float rotZ;
    private final float scaleX;
    private final float scaleY;
    private final float scaleZ;

    /**
     * Each value is copied once and never changes in this stub, whereas GeckoLib's snapshots can
     * be updated later and also record when position, rotation and scale animations started.
     */
    public BoneSnapshot(CoreGeoBone bone) {
        this.bone = bone;
        this.offsetX = bone.getPosX();
        this.offsetY = bone.getPosY();
        this.offsetZ = bone.getPosZ();
        this.rotX = bone.getRotX();
        this.rotY = bone.getRotY();
        this.rotZ = bone.getRotZ();
        this.scaleX = bone.getScaleX();
        this.scaleY = bone.getScaleY();
        this.scaleZ = bone.getScaleZ();
    }

    public CoreGeoBone getBone() {
        return this.bone;
    }

    public float getOffsetX() {
        return this.offsetX;
    }

    public float getOffsetY() {
        return this.offsetY;
    }

    public float getOffsetZ() {
        return this.offsetZ;
    }

    public float getRotX() {
        return this.rotX;
    }

    public float getRotY() {
        return this.rotY;
    }

    public float getRotZ() {
        return this.rotZ;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public float getScaleZ() {
        return this.scaleZ;
    }
}
