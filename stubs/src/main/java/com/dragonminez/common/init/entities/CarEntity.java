// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.CarEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.vehicle.VehicleEntity;
import com.dragonminez.common.init.entities.vehicle.VehicleProperties;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** A city car in one of a few colours. */
public class CarEntity extends VehicleEntity {
    public enum Color { RED, YELLOW, BLUE, GREEN, WHITE }

    private static final VehicleProperties PROPERTIES = VehicleProperties.builder(VehicleProperties.Mobility.GROUND)
            .speed(0.35).acceleration(0.05).seat(0.4, 0.3, 0.0).seat(-0.4, 0.3, 0.0).build();

    private Color color = Color.RED;

    public CarEntity(EntityType<? extends CarEntity> type, Level level) {
        super(type, level, PROPERTIES);
    }

    /** A new car of that colour in the level (not yet added to it). */
    public static CarEntity create(Level level, Color color) {
        CarEntity car = new CarEntity(MainEntities.CAR.get(), level);
        car.setColor(color);
        return car;
    }

    public Color getColor() { return color; }
    public void setColor(Color c) { color = c == null ? Color.RED : c; }

    @Override
    protected Item getVehicleItem() { return MainItems.GETE_BLUE_CAPSULE.get(); }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Color", color.name());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        try { color = Color.valueOf(tag.m_128461_("Color")); } catch (IllegalArgumentException e) { color = Color.RED; }
    }
}
