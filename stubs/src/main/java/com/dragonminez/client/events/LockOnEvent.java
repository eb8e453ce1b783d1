// Stand-in for DragonMineZ's com.dragonminez.client.events.LockOnEvent (DragonMineZ can't be had here).
package com.dragonminez.client.events;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** The client's lock-on: which living entity the camera is locked to. */
public class LockOnEvent {
    private static LivingEntity lockedTarget;

    public static LivingEntity getLockedTarget() {
        return lockedTarget;
    }

    /** Locks on to the entity under the crosshair, or lets go of the current lock. */
    public static void toggleLock() {
        if (lockedTarget != null) {
            lockedTarget = null;
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Entity looked = mc == null ? null : mc.f_91076_;
        if (looked instanceof LivingEntity living && living.m_6084_()) lockedTarget = living;
    }
}
