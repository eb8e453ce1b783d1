// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.FriezaCapsuleEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities;

import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.vehicle.VehicleEntity;
import com.dragonminez.common.init.entities.vehicle.VehicleProperties;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Frieza's hover capsule: one seat, flies. */
public class FriezaCapsuleEntity extends VehicleEntity {
    private static final VehicleProperties PROPERTIES = VehicleProperties.builder(VehicleProperties.Mobility.AIR).seat(0.0, 0.6, 0.0).build();

    public FriezaCapsuleEntity(EntityType<? extends FriezaCapsuleEntity> type, Level level) {
        super(type, level, PROPERTIES);
    }

    @Override
    protected Item getVehicleItem() { return MainItems.RED_CAPSULE.get(); }
}
