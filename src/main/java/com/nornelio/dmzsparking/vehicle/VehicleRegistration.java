/*
 * Declares Forge deferred registers for blocks, items, entity types and block entity types in the
 * "dmzsparking" namespace, and holds each vehicle entry as a static RegistryObject handle on them.
 * Each entry is a supplier that runs only when Forge fires that registry's event, so a handle's
 * get() works only after that point. register(bus) attaches all four registers to the bus and adds
 * the ship recipe condition serializer. onAttributes, a mod-bus listener, then gives the round
 * ship entity type its attributes.
 */
package com.nornelio.dmzsparking.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Deferred-registration handles for the vehicle system, wired with a single
 * {@code VehicleRegistration.register(bus)} call.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VehicleRegistration {

    /**
     * All four registers use the same namespace, so every id below ends up as dmzsparking:<name>,
     * and two entries on one register must never share a name.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "dmzsparking");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "dmzsparking");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dmzsparking");
    public static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "dmzsparking");

    /**
     * Shared properties of every ship cell: unbreakable, blast-proof, not pushable by pistons,
     * never a spawn spot, redstone conductor, suffocating or view-blocking block.
     */
    private static BlockBehaviour.Properties shipCell() {
        // Each call runs the whole builder chain again. The four lambdas ignore their arguments
        // and return false, so the answer never depends on the state, level, position or entity.
        return BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283906_)
            .m_60913_(-1.0F, 3_600_000.0F)
            .m_60918_(SoundType.f_56743_)
            .m_60955_()
            .m_222994_()
            .m_278166_(PushReaction.BLOCK)
            .m_60922_((state, level, pos, entity) -> false)
            .m_60924_((state, level, pos) -> false)
            .m_60960_((state, level, pos) -> false)
            .m_60971_((state, level, pos) -> false);
    }

    /**
     * The anchor, hull and heal tank blocks get identical properties: shipCell() plus one more
     * call. They differ only in the block class, which decides how each cell behaves.
     */
    public static final RegistryObject<Block> ANCHOR = BLOCKS.register("vehicle_anchor",
            () -> new VehicleAnchorBlock(shipCell().m_60988_()));

    public static final RegistryObject<Block> HULL = BLOCKS.register("vehicle_hull",
            () -> new VehicleHullBlock(shipCell().m_60988_()));

    public static final RegistryObject<Block> HEAL_TANK = BLOCKS.register("vehicle_heal_tank",
            () -> new VehicleHealBlock(shipCell().m_60988_()));

    /**
     * This supplier calls ANCHOR.get(), so it must run after the block registry has been filled.
     * The VehicleAnchorBlockEntity constructor is bound to the anchor block alone, so the hull and
     * heal tank blocks get no block entity from this type.
     */
    public static final RegistryObject<net.minecraft.world.level.block.entity.BlockEntityType<VehicleAnchorBlockEntity>> ANCHOR_ENTITY =
            BLOCK_ENTITIES.register("vehicle_anchor",
                    () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder
                            .m_155273_(VehicleAnchorBlockEntity::new, ANCHOR.get())
                            .m_58966_(null));

    /**
     * Registered under the id "bardock_ship", and the same string is passed to the last builder
     * call. This is the only entity type that onAttributes gives attributes.
     */
    public static final RegistryObject<EntityType<com.nornelio.dmzsparking.vehicle.RoundShipEntity>> ROUND_SHIP =
            ENTITIES.register("bardock_ship", () -> EntityType.Builder
                    .m_20704_(com.nornelio.dmzsparking.vehicle.RoundShipEntity::new, MobCategory.MISC)
                    .m_20699_(6.3F, 3.9F)
                    .m_20719_().m_20698_()
                    .m_20702_(10).m_20717_(3)
                    .m_20712_("bardock_ship"));

    /**
     * The seat, scenery and hull types follow the same builder pattern in the MISC category. Each
     * ends with its own registry id and varies only in the numeric settings and which flag calls
     * it chains.
     */
    public static final RegistryObject<EntityType<com.nornelio.dmzsparking.vehicle.VehicleSeat>> SEAT =
            ENTITIES.register("vehicle_seat", () -> EntityType.Builder
                    .m_20704_(com.nornelio.dmzsparking.vehicle.VehicleSeat::new, MobCategory.MISC)
                    .m_20699_(0.2F, 0.2F)
                    .m_20698_().m_20716_()
                    .m_20702_(10).m_20717_(20)
                    .m_20712_("vehicle_seat"));

    public static final RegistryObject<EntityType<com.nornelio.dmzsparking.vehicle.SceneryShip>> SCENERY =
            ENTITIES.register("scenery_ship", () -> EntityType.Builder
                    .m_20704_(com.nornelio.dmzsparking.vehicle.SceneryShip::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20719_().m_20698_().m_20716_()
                    .m_20702_(9).m_20717_(20)
                    .m_20712_("scenery_ship"));

    public static final RegistryObject<EntityType<com.nornelio.dmzsparking.vehicle.ShipHull>> SHIP_HULL =
            ENTITIES.register("ship_hull", () -> EntityType.Builder
                    .m_20704_(com.nornelio.dmzsparking.vehicle.ShipHull::new, MobCategory.MISC)
                    .m_20699_(2.0F, 2.0F)
                    .m_20719_().m_20698_().m_20716_()
                    .m_20702_(12).m_20717_(1)
                    .m_20712_("ship_hull"));

    /**
     * The capsule passes 1 to m_41487_, where every kit below passes 16. The rest of its
     * properties chain matches the kits.
     */
    public static final RegistryObject<Item> SHIP_ITEM = ITEMS.register("vehicle_capsule",
            () -> new VehicleItem(new Item.Properties().m_41487_(1).m_41486_()));

    /**
     * Each kit ties one VehicleKind to the VehicleAcquisition.Source it comes from: CC_NAMEK from
     * RECIPE_CC, CUBE from TEST, and the other six from PURCHASE_HARBOUR. A new kind needs its own
     * field here with a unique id.
     */
    public static final RegistryObject<Item> KIT_CC = ITEMS.register("ship_kit_cc_namek",
            () -> new VehicleKitItem(new Item.Properties().m_41487_(16).m_41486_(),
                    VehicleKind.CC_NAMEK, VehicleAcquisition.Source.RECIPE_CC));
    public static final RegistryObject<Item> KIT_BARDOCK = ITEMS.register("ship_kit_bardock_leek",
            () -> new VehicleKitItem(new Item.Properties().m_41487_(16).m_41486_(),
                    VehicleKind.BARDOCK_LEEK, VehicleAcquisition.Source.PURCHASE_HARBOUR));
    public static final RegistryObject<Item> KIT_TRANSPORTER = ITEMS.register("ship_kit_transporter",
            () -> new VehicleKitItem(new Item.Properties().m_41487_(16).m_41486_(),
                    VehicleKind.TRANSPORTER, VehicleAcquisition.Source.PURCHASE_HARBOUR));
    public static final RegistryObject<Item> KIT_KING_COLD = ITEMS.register("ship_kit_king_cold",
            () -> new VehicleKitItem(new Item.Properties().m_41487_(16).m_41486_(),
                    VehicleKind.KING_COLD, VehicleAcquisition.Source.PURCHASE_HARBOUR));
    public static final RegistryObject<Item> KIT_FRIEZA_DBZ = ITEMS.register("ship_kit_frieza_dbz",
            () -> new VehicleKitItem(new Item.Properties().m_41487_(16).m_41486_(),
                    VehicleKind.FRIEZA_DBZ, VehicleAcquisition.Source.PURCHASE_HARBOUR));
    public static final RegistryObject<Item> KIT_FRIEZA_DBS = ITEMS.register("ship_kit_frieza_dbs",
            () -> new VehicleKitItem(new Item.Properties().m_41487_(16).m_41486_(),
                    VehicleKind.FRIEZA_DBS, VehicleAcquisition.Source.PURCHASE_HARBOUR));
    public static final RegistryObject<Item> KIT_GT_SHIP = ITEMS.register("ship_kit_gt_ship",
            () -> new VehicleKitItem(new Item.Properties().m_41487_(16).m_41486_(),
                    VehicleKind.GT_SHIP, VehicleAcquisition.Source.PURCHASE_HARBOUR));
    public static final RegistryObject<Item> KIT_CUBE = ITEMS.register("ship_kit_cube",
            () -> new VehicleKitItem(new Item.Properties().m_41487_(16).m_41486_(),
                    VehicleKind.CUBE, VehicleAcquisition.Source.TEST));

    private VehicleRegistration() {}

    /**
     * Call this once, before the registry events fire, with the bus that Forge's deferred
     * registers listen on. Otherwise no handle above is filled and every get() fails.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        BLOCK_ENTITIES.register(bus);
        // The condition serializer is registered in the same setup call, so recipes that name this
        // condition can be parsed when data loads.
        net.minecraftforge.common.crafting.CraftingHelper.register(
                com.nornelio.dmzsparking.vehicle.ShipRecipeCondition.SERIALIZER);
    }

    @SubscribeEvent
    public static void onAttributes(EntityAttributeCreationEvent event) {
        // ROUND_SHIP.get() resolves here because attribute creation comes after entity types are
        // registered. The attribute set is the one built by VehicleEntity.createAttributes().
        event.put(ROUND_SHIP.get(),
                com.dragonminez.common.init.entities.vehicle.VehicleEntity.createAttributes());
    }
}
