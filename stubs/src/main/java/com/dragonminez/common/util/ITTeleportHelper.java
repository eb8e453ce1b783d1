// Stand-in for DragonMineZ's com.dragonminez.common.util.ITTeleportHelper (DragonMineZ can't be had here).
package com.dragonminez.common.util;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;

/** Instant transmission: safe landing spots, ki cost, cooldown and the effects at both ends. */
public final class ITTeleportHelper {
    public static final String COOLDOWN = "TeleportCooldown";
    public static final int COOLDOWN_TICKS = 100;

    private ITTeleportHelper() {
    }

    /** Feet and head free, ground below solid. */
    public static boolean isSafe(ServerLevel level, BlockPos feet) {
        if (level == null || feet == null) return false;
        return level.m_8055_(feet).m_60795_() && level.m_8055_(feet.m_7494_()).m_60795_()
                && !level.m_8055_(feet.m_7495_()).m_60795_();
    }

    /** The nearest safe spot in a column around the position (up to 16 blocks up or down), or null. */
    public static BlockPos findSafeTeleportPos(ServerLevel level, BlockPos around) {
        if (isSafe(level, around)) return around;
        for (int dy = 1; dy <= 16; dy++) {
            BlockPos up = around.m_6630_(dy);
            if (isSafe(level, up)) return up;
            BlockPos down = around.m_6625_(dy);
            if (isSafe(level, down)) return down;
        }
        return null;
    }

    /** Ki for a jump: the base, plus distance within a dimension, doubled across dimensions. */
    public static int travelKiCost(int base, double distance, String fromDimension, String toDimension) {
        boolean across = fromDimension != null && !fromDimension.equals(toDimension);
        double cost = base + (across ? base : Math.max(0.0, distance) / 10.0);
        return (int) Math.ceil(cost);
    }

    /** Ki for one instant transmission before distance is added. */
    public static final int BASE_KI_COST = 10;

    /**
     * Instant transmission of a player to a spot in a dimension, for the ki it costs: refused while
     * the cooldown runs or without the ki; otherwise the ki is paid, the cooldown starts and the
     * player lands there. Returns why it was refused, or null.
     */
    public static String transmit(ServerPlayer player, StatsData data, String dimension, BlockPos spot, int cost) {
        if (player == null || data == null || spot == null || player.m_20194_() == null) return "unavailable";
        if (data.getCooldowns().hasCooldown(COOLDOWN)) return "cooldown";
        var key = net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                new net.minecraft.resources.ResourceLocation(dimension));
        ServerLevel level = player.m_20194_().m_129880_(key);
        if (level == null) return "no_world";
        if (data.getResources().getCurrentEnergy() < cost) return "ki";
        BlockPos landing = findSafeTeleportPos(level, spot);
        if (landing == null) landing = spot;
        data.getResources().removeEnergy(cost);
        applyTeleportCooldown(player, data);
        departVfx(player, null);
        player.m_8999_(level, landing.m_123341_() + 0.5, landing.m_123342_(), landing.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
        arriveVfx(player, null);
        return null;
    }

    public static void applyTeleportCooldown(ServerPlayer player, StatsData data) {
        if (data != null) data.getCooldowns().setCooldown(COOLDOWN, COOLDOWN_TICKS);
    }

    public static void departVfx(ServerPlayer player, SoundEvent sound) {
        playAt(player, sound);
    }

    public static void arriveVfx(ServerPlayer player, SoundEvent sound) {
        playAt(player, sound);
    }

    /** The effects shown, newest last (sounds and particles are not played here). */
    public static final java.util.List<String> SHOWN = new java.util.ArrayList<>();

    private static void playAt(ServerPlayer player, SoundEvent sound) {
        if (player == null) return;
        synchronized (SHOWN) {
            SHOWN.add(player.m_6302_() + "@" + player.m_20185_() + "," + player.m_20186_() + "," + player.m_20189_());
            if (SHOWN.size() > 64) SHOWN.remove(0);
        }
    }
}
