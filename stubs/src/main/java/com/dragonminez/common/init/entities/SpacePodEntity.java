// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.SpacePodEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities;

import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.vehicle.VehicleEntity;
import com.dragonminez.common.init.entities.vehicle.VehicleProperties;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** The Saiyan space pod: one seat, its hatch open or shut. */
public class SpacePodEntity extends VehicleEntity {
    private static final VehicleProperties PROPERTIES = VehicleProperties.builder(VehicleProperties.Mobility.AIR).seat(0.0, 0.5, 0.0).build();

    private boolean openNave;

    public SpacePodEntity(EntityType<? extends SpacePodEntity> type, Level level) {
        super(type, level, PROPERTIES);
    }

    public boolean isOpenNave() { return openNave; }
    public void setOpenNave(boolean open) { openNave = open; }

    @Override
    protected Item getVehicleItem() { return MainItems.NAVE_SAIYAN_ITEM.get(); }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("OpenNave", openNave);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        openNave = tag.m_128471_("OpenNave");
    }
}
