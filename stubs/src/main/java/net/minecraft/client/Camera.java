// Stand-in for Minecraft 1.20.1's net.minecraft.client.Camera (Minecraft can't be had here).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view: position, rotation (pitch/yaw in degrees), the entity it follows, detached or not. */
public class Camera {
    private boolean initialized;
    private Entity entity;
    private boolean detached;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private FogType fluidInCamera = FogType.NONE;

    /** Places the camera: followed entity, detached (third person), position and rotation. */
    public void setup(Entity entity, boolean detached, Vec3 position, float xRot, float yRot) {
        this.initialized = true;
        this.entity = entity;
        this.detached = detached;
        // Uses the given position as it is, unlike the game's setup, which works the position out
        // from the followed entity, the level and the partial tick.
        m_90581_(position);
        setRotation(yRot, xRot);
    }

    /** setPosition(Vec3), protected as in the game (the runtime's name). */
    protected void m_90581_(Vec3 position) {
        this.position = position;
    }

    public void setFluidInCamera(FogType type) {
        // The fluid is whatever was last set here (NONE at first), whereas the game's camera works
        // it out from the fluid in the level at the camera's position.
        this.fluidInCamera = type;
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
        this.forwards.set(0.0F, 0.0F, 1.0F).rotate(this.rotation);
        this.up.set(0.0F, 1.0F, 0.0F).rotate(this.rotation);
        this.left.set(1.0F, 0.0F, 0.0F).rotate(this.rotation);
    }

    public Vec3 getPosition() {
        return this.position;
    }

    public Vec3 m_90583_() {
        return getPosition();
    }

    public float getXRot() {
        return this.xRot;
    }

    public float m_90589_() {
        return getXRot();
    }

    public float getYRot() {
        return this.yRot;
    }

    public float m_90590_() {
        return getYRot();
    }

    public Quaternionf rotation() {
        return this.rotation;
    }

    public Quaternionf m_253121_() {
        return rotation();
    }

    public Vector3f getLookVector() {
        return this.forwards;
    }

    public Vector3f m_253058_() {
        return getLookVector();
    }

    public Vector3f getUpVector() {
        return this.up;
    }

    public Vector3f m_253028_() {
        return getUpVector();
    }

    public Vector3f getLeftVector() {
        return this.left;
    }

    public Vector3f m_252775_() {
        return getLeftVector();
    }

    public Entity getEntity() {
        return this.entity;
    }

    public Entity m_90592_() {
        return getEntity();
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean m_90593_() {
        return isInitialized();
    }

    public boolean isDetached() {
        return this.detached;
    }

    public boolean m_90594_() {
        return isDetached();
    }

    public FogType getFluidInCamera() {
        return this.fluidInCamera;
    }

    public FogType m_167685_() {
        return getFluidInCamera();
    }
}
