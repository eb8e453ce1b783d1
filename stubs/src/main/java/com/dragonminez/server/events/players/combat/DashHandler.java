// Stand-in for DragonMineZ's com.dragonminez.server.events.players.combat.DashHandler (DragonMineZ can't be had here).
package com.dragonminez.server.events.players.combat;

public class DashHandler {
    private static int flyDashKiCost = 20;

    public static int getFlyDashKiCost() {
        return flyDashKiCost;
    }

    public static void setFlyDashKiCost(int cost) {
        flyDashKiCost = cost;
    }
}
