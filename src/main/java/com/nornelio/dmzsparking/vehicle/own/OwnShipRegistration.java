/*
 * Registers the own spaceship's content under the "dmzsparking" namespace: four blocks, a block
 * item for each, a capsule item, a block entity type tied to the core block, and the ship body
 * entity type. Every entry is a lazy supplier held in one of four deferred registers. Suppliers
 * that refer to another entry (block items, core block entity) call its get(), so they rely on
 * Forge filling the block registry before items and block entity types. Nothing here can be
 * fetched until register(IEventBus) has attached all four registers to the mod event bus.
 */
package com.nornelio.dmzsparking.vehicle.own;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 自有太空船的注册：核心、船体、舷窗、推进块，它们的物品、胶囊物品、核心方块实体与船身实体。
 *
 * <p>需调用 {@link #register(IEventBus)} 把各注册表挂到事件总线上。
 */
public final class OwnShipRegistration {

    /**
     * Only a holder of static registrations; never instantiated.
     */
    private OwnShipRegistration() {}

    /**
     * Entries below are added to these registers at class load, but the game only sees them after
     * register(bus) hands the registers to the event bus.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "dmzsparking");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "dmzsparking");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dmzsparking");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "dmzsparking");

    /**
     * Shared base settings for the metal blocks; CORE and THRUSTER chain further calls onto the
     * result of their own call to this method.
     */
    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                .m_60913_(3.0F, 6.0F).m_60918_(SoundType.f_56743_);
    }

    // 核心：更硬、不可被推、发光。
    public static final RegistryObject<Block> CORE = BLOCKS.register("ship_core",
            () -> new ShipCoreBlock(metal().m_60913_(5.0F, 6.0F).m_278166_(PushReaction.BLOCK)
                    .m_60953_(s -> 7)));
    /**
     * Plating takes the metal base settings unchanged.
     */
    public static final RegistryObject<Block> PLATING = BLOCKS.register("ship_plating",
            () -> new ShipPlatingBlock(metal()));
    /** 舷窗：玻璃，不透光遮挡、不可生怪、不导红石、不窒息、不挡视线。 */
    public static final RegistryObject<Block> WINDOW = BLOCKS.register("ship_window", () ->
            new net.minecraft.world.level.block.GlassBlock(
                    BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)
                            .m_60918_(SoundType.f_56744_).m_60955_()
                            .m_60922_((s, l, p, e) -> false)
                            .m_60924_(OwnShipRegistration::never)
                            .m_60960_(OwnShipRegistration::never)
                            .m_60971_(OwnShipRegistration::never)));

    /** 推进块：金属方块，发光。 */
    public static final RegistryObject<Block> THRUSTER = BLOCKS.register("ship_thruster",
            () -> new Block(metal().m_60953_(s -> 10)));

    /** 恒 false，供舷窗的方块属性使用。 */
    private static boolean never(net.minecraft.world.level.block.state.BlockState s,
                                 net.minecraft.world.level.BlockGetter l,
                                 net.minecraft.core.BlockPos p) {
        // One method serves all three predicate slots of the window, since they share the (state,
        // getter, pos) shape.
        return false;
    }

    /**
     * Each block item resolves its block through get() inside the supplier, so it only runs once
     * the block registry is filled.
     */
    public static final RegistryObject<Item> CORE_ITEM = ITEMS.register("ship_core",
            () -> new BlockItem(CORE.get(), new Item.Properties()));
    public static final RegistryObject<Item> PLATING_ITEM = ITEMS.register("ship_plating",
            () -> new BlockItem(PLATING.get(), new Item.Properties()));
    public static final RegistryObject<Item> WINDOW_ITEM = ITEMS.register("ship_window",
            () -> new BlockItem(WINDOW.get(), new Item.Properties()));
    public static final RegistryObject<Item> THRUSTER_ITEM = ITEMS.register("ship_thruster",
            () -> new BlockItem(THRUSTER.get(), new Item.Properties()));
    /**
     * The capsule is not a block item; it is a separate item class with its own property chain.
     */
    public static final RegistryObject<Item> CAPSULE = ITEMS.register("own_ship_capsule",
            () -> new OwnShipCapsuleItem(new Item.Properties().m_41487_(1).m_41486_()));

    /**
     * The block entity type is valid only for the CORE block; the null passed to the last builder
     * call is what the suppression annotation covers.
     */
    @SuppressWarnings("DataFlowIssue")
    public static final RegistryObject<BlockEntityType<ShipCoreBlockEntity>> CORE_ENTITY =
            BLOCK_ENTITIES.register("ship_core", () -> BlockEntityType.Builder
                    .m_155273_(ShipCoreBlockEntity::new, CORE.get()).m_58966_(null));

    /**
     * The ship body is a MISC entity built from OwnShipBody's constructor; the same id string is
     * used for the register name and the builder.
     */
    public static final RegistryObject<EntityType<OwnShipBody>> BODY =
            ENTITIES.register("own_ship_body", () -> EntityType.Builder
                    .m_20704_(OwnShipBody::new, MobCategory.MISC)
                    .m_20699_(2.0F, 2.0F).m_20719_().m_20698_().m_20716_()
                    .m_20702_(12).m_20717_(1).m_20712_("own_ship_body"));

    /**
     * Must run once with the mod event bus during setup, before registry events fire; a register
     * left out here leaves its entries unregistered and their get() calls failing.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        BLOCK_ENTITIES.register(bus);
    }

    /** 外壳只有这三种方块（核心不算外壳）。 */
    static boolean hull(net.minecraft.world.level.block.Block b) {
        // Compares against the registered instances by identity, so it needs the registries
        // filled; the core block gives false.
        return b == PLATING.get() || b == WINDOW.get() || b == THRUSTER.get();
    }
}
