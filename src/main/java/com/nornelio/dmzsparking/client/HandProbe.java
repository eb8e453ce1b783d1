/*
 * Lets model rendering code switch on matrix tracking for arm bones, read each tracked bone's
 * world-space translation as a hand position, and store both hands per player together with a body
 * centre. A bone has to go through follow before a later frame can read it with handFrom, which
 * returns null while tracking is off. Code outside the renderer then looks up the latest
 * measurement by player. The measurements sit in a concurrent map that is emptied when the client
 * logs out.
 */
package com.nornelio.dmzsparking.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Records where the arm bones were drawn, so code outside the model renderer
 * can aim at the hands.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class HandProbe {

    /** Last recorded hand positions and body centre of a player. */
    public record Measurement(Vec3 right, Vec3 left, Vec3 bodyCenter) {
    }

    /**
     * Holds only the newest measurement per player, since each store replaces the previous entry.
     */
    private static final Map<UUID, Measurement> MEASURED = new ConcurrentHashMap<>();

    private HandProbe() {
    }

    public static void follow(GeoBone bone) {
        // Null bones are ignored, and the setter is skipped when tracking is already on, so
        // calling this every frame costs little.
        if (bone != null && !bone.isTrackingMatrices()) {
            bone.setTrackingMatrices(true);
        }
    }

    public static Vec3 handFrom(GeoBone arm) {
        if (arm == null || !arm.isTrackingMatrices()) {
            return null;
        }
        // The matrix's last column (m30, m31, m32) is its translation, so this gives the bone
        // origin in world space and drops rotation and scale.
        Matrix4f m = arm.getWorldSpaceMatrix();
        return new Vec3(m.m30(), m.m31(), m.m32());
    }

    /** Keyed by the player's UUID. */
    public static void store(Player player, Vec3 right, Vec3 left) {
        if (player == null) {
            return;
        }
        // The centre is the entity position raised by half of m_20206_; for example, y 64 with a
        // value of 1.8 gives y 64.9.
        Vec3 center = new Vec3(player.m_20185_(), player.m_20186_() + player.m_20206_() / 2.0, player.m_20189_());
        MEASURED.put(player.m_20148_(), new Measurement(right, left, center));
    }

    public static Measurement measurement(Player player) {
        // Null comes back for a null player, for one never stored, and for any player after a
        // logout clear.
        return player == null ? null : MEASURED.get(player.m_20148_());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        MEASURED.clear();
    }
}
