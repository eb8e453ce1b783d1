package com.nornelio.dmzsparking.farworld;

import com.nornelio.dmzsparking.place.SuperPlaces;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps master Zamasu placed next to the U10 table while players are in that level.
 * The placing itself is done by {@link BeerusFigures}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ZamasuPlace {

    static final ResourceLocation ZAMASU =
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "master_zamasu");

    /** Three blocks along +X from the U10 table. */
    static final Vec3 SPOT = SuperPlaces.U10_TABLE.m_82520_(3D, 0D, 0D);

    /** Yaw Zamasu is placed with. */
    static final float YAW = 90F;

    private ZamasuPlace() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // Only the END phase, and only when the tick count modulo 100 is 50, so once every 100
        // ticks (5 s).
        if (event.phase != TickEvent.Phase.END || server.m_129921_() % 100 != 50) {
            return;
        }
        ServerLevel level = server.m_129880_(SuperPlaces.U10);
        // Skipped while the U10 level is not loaded or has no players.
        if (level == null || level.m_6907_().isEmpty()) {
            return;
        }
        BeerusFigures.master(level, SPOT, YAW, ZAMASU, 1.0F);
    }
}
