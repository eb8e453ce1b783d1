/*
 * Registers the two seat entity types under dmzsparking; they exist only once the deferred
 * register is attached to the mod event bus. The types are read by TestbauClient for renderers and
 * by StoolSeat.sit when it spawns a seat.
 */
package com.nornelio.dmzsparking.testbau;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Die Entitaeten des Testbaus.
 */
public final class TestbauEntities {

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(
            ForgeRegistries.ENTITY_TYPES, "dmzsparking");

    public static final RegistryObject<EntityType<ThroneSeat>> THRONE_SEAT = ENTITIES.register("throne_seat",
            () -> EntityType.Builder.m_20704_(ThroneSeat::new, MobCategory.MISC)
                    .m_20699_(0.2f, 0.2f)
                    .m_20698_()
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20712_("throne_seat"));

    /**
     * Apart from its name, the stool seat's builder differs from the throne seat's only by the
     * extra call chained on the next line.
     */
    public static final RegistryObject<EntityType<StoolSeat>> STOOL_SEAT = ENTITIES.register("stool_seat",
            () -> EntityType.Builder.m_20704_(StoolSeat::new, MobCategory.MISC)
                    .m_20699_(0.2f, 0.2f)
                    .m_20698_().m_20716_()
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20712_("stool_seat"));

    private TestbauEntities() {
    }
}
