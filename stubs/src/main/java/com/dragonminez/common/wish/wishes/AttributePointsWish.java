// Stand-in for DragonMineZ's com.dragonminez.common.wish.wishes.AttributePointsWish (DragonMineZ can't be had here).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Gives attribute points to assign. */
public class AttributePointsWish extends Wish {
    private final int points;

    public AttributePointsWish(String name, String description, int points) {
        super("attributepoints", name, description);
        this.points = points;
    }

    public int getPoints() { return points; }

    @Override
    public void grant(ServerPlayer player) {
        var d = stats(player);
        if (d == null) return;
        d.getResources().setPendingAttributePoints(d.getResources().getPendingAttributePoints() + points);
    }
}
