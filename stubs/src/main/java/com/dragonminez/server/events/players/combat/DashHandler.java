// Stand-in for DragonMineZ's com.dragonminez.server.events.players.combat.DashHandler (DragonMineZ can't be had here).
package com.dragonminez.server.events.players.combat;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

public class DashHandler {
    /** How far a dash carries the player, in blocks. */
    static final double DASH_DISTANCE = 6.0;

    private static int flyDashKiCost = 20;

    public static int getFlyDashKiCost() {
        return flyDashKiCost;
    }

    public static void setFlyDashKiCost(int cost) {
        flyDashKiCost = cost;
    }

    /**
     * A dash: the player is carried {@link #DASH_DISTANCE} blocks the way he faces (level on the
     * ground; in flight along his look, which costs the fly dash's ki), then PlayerDashEvent is
     * posted. False when he lacks the ki.
     */
    public static boolean dash(ServerPlayer player, StatsData data) {
        boolean flying = player.m_150110_().f_35935_;
        if (flying && data.getResources().getCurrentEnergy() < flyDashKiCost) return false;
        if (flying) data.getResources().removeEnergy(flyDashKiCost);
        Vec3 look = flying ? player.m_20154_() : Vec3.m_82498_(0, player.m_146908_());
        player.m_6478_(MoverType.SELF, look.m_82490_(DASH_DISTANCE));
        MinecraftForge.EVENT_BUS.post(new DMZEvent.PlayerDashEvent(player));
        return true;
    }
}
