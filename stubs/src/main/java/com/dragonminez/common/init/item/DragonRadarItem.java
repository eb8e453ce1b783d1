// Stand-in for DragonMineZ's com.dragonminez.common.init.item.DragonRadarItem (DragonMineZ can't be had here).
package com.dragonminez.common.init.item;

import net.minecraft.world.item.Item;

/** A dragon radar for one radar definition. */
public class DragonRadarItem extends Item {
    private final String radarId;

    public DragonRadarItem(Properties properties, String radarId) {
        super(properties);
        this.radarId = radarId;
    }

    public String getRadarId() { return radarId; }
}
