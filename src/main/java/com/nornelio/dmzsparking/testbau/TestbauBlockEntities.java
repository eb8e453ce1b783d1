/*
 * Registers three block-entity types under the dmzsparking namespace through one deferred
 * register, which takes effect only once it is attached to the mod event bus. Each supplier runs
 * at registration time and reads TestbauBlocks then, so those blocks must be registered first.
 */
package com.nornelio.dmzsparking.testbau;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Die Block-Entities des Testbaus.
 */
public final class TestbauBlockEntities {

    /**
     * Entries of this register can only be fetched with get after registration has run.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            ForgeRegistries.BLOCK_ENTITY_TYPES, "dmzsparking");

    /**
     * Shared by the incubator capsule and the home incubator.
     */
    public static final RegistryObject<BlockEntityType<IncubatorBlockEntity>> INCUBATOR = BLOCK_ENTITIES.register(
            "incubator_capsule",
            () -> BlockEntityType.Builder.m_155273_(IncubatorBlockEntity::new,
                    TestbauBlocks.INCUBATOR_CAPSULE.get(), TestbauBlocks.HOME_INCUBATOR.get()).m_58966_(null));

    /**
     * The pod and transporter types each accept a single block.
     */
    public static final RegistryObject<BlockEntityType<ParkedPodBlockEntity>> PARKED_POD = BLOCK_ENTITIES.register(
            "parked_pod",
            () -> BlockEntityType.Builder.m_155273_(ParkedPodBlockEntity::new,
                    TestbauBlocks.PARKED_POD.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<ParkedTransporterBlockEntity>> PARKED_TRANSPORTER = BLOCK_ENTITIES.register(
            "parked_transporter",
            () -> BlockEntityType.Builder.m_155273_(ParkedTransporterBlockEntity::new,
                    TestbauBlocks.PARKED_TRANSPORTER.get()).m_58966_(null));

    private TestbauBlockEntities() {
    }
}
