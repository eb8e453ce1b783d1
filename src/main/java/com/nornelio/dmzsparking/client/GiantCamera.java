package com.nornelio.dmzsparking.client;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.vehicle.ShipHull;
import com.nornelio.dmzsparking.vehicle.VehicleSpec;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side camera distance factor for oversized bodies and ships. The body factor is the
 * largest resolved model scale relative to {@code 1.4}; a mounted ship contributes its radius
 * relative to {@code 4.0}. Anything at or below normal yields {@code 1}. Recomputed once per tick
 * so the per-frame work is a field read.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class GiantCamera {
    /** The body scale the factor is measured against. */
    private static final float NORMAL_SCALE = 1.4f;

    /**
     * Written once per tick and read through factor(); volatile so a reader on another thread sees
     * the latest value.
     */
    private static volatile float factor = 1f;

    /** Ship radius that counts as normal size. */
    private static final double SHIP_NORMAL_RADIUS = 4.0;
    /** Upper bound of the ship factor. */
    private static final double SHIP_MAX = 14.0;

    private GiantCamera() {
    }

    /** Current distance factor; {@code 1} for anything at or below normal scale. */
    public static float factor() {
        return factor;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase measures, so the factor is computed once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        factor = measure();
    }

    private static float measure() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // With no player or level loaded, the camera keeps its normal distance.
        if (player == null || minecraft.f_91073_ == null) {
            return 1f;
        }
        // A mounted ship can push the camera back on its own, independent of the body's scale.
        if (player.m_20202_() instanceof ShipHull hull && hull.kind() != null) {
            VehicleSpec spec = VehicleSpec.of(hull.kind());
            // The larger of the two factors wins. For example, a body factor of 2 on a ship of
            // radius 12 (factor 3) gives 3.
            return Math.max(body(player), ship(spec.radius()));
        }
        return body(player);
    }

    /**
     * Maps a ship radius to a camera factor: {@code 1} for non-finite or normal-sized radii,
     * otherwise the radius relative to normal, capped.
     */
    static float ship(double radius) {
        if (!Double.isFinite(radius) || radius <= SHIP_NORMAL_RADIUS) {
            return 1f;
        }
        // For example, radius 12 gives 3, while radius 80 would give 20 and is capped at 14.
        return (float) Math.min(SHIP_MAX, radius / SHIP_NORMAL_RADIUS);
    }

    private static float body(LocalPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
        if (stats == null || stats.getCharacter() == null) {
            return 1f;
        }
        Float[] scaling = stats.getCharacter().getResolvedModelScaling();
        if (scaling == null) {
            return 1f;
        }
        // Largest finite component of the resolved model scaling.
        float largest = 0f;
        // Because largest starts at 0, an empty array or one with only null or non-finite entries
        // yields 1.
        for (Float component : scaling) {
            if (component != null && Float.isFinite(component)) {
                largest = Math.max(largest, component);
            }
        }
        // For example, a largest component of 2.8 gives 2.0; 1.4 or less gives 1.
        return largest <= NORMAL_SCALE ? 1f : largest / NORMAL_SCALE;
    }
}
