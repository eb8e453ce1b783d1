// Stand-in for DragonMineZ's com.dragonminez.common.init.MainItems (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.world.item.Item;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** DragonMineZ's items (plain items here); created when {@link #register} has attached them to DragonMineZ's mod bus. */
public final class MainItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, "dragonminez");

    public static final RegistryObject<Item> COOKED_DINO_MEAT = REGISTRY.register("cooked_dino_meat", () -> new Item(new Item.Properties()
            .m_41489_(new net.minecraft.world.food.FoodProperties.Builder().m_38760_(8).m_38758_(0.8F).m_38767_())));
    public static final RegistryObject<Item> GETE_BLUE_CAPSULE = REGISTRY.register("gete_blue_capsule", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MERUS_LASER = REGISTRY.register("merus_laser", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MIGHT_TREE_FRUIT = REGISTRY.register("might_tree_fruit", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> NAVE_SAIYAN_ITEM = REGISTRY.register("nave_saiyan_item", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> RED_CAPSULE = REGISTRY.register("red_capsule", () -> new Item(new Item.Properties()));
    /** The engine part that pays for a vehicle's engine upgrade. */
    public static final RegistryObject<Item> VEHICLE_ENGINE = REGISTRY.register("vehicle_engine", () -> new Item(new Item.Properties()));
    /** The Saiyan space pod as an item. */
    public static final RegistryObject<Item> SAIYAN_SHIP = REGISTRY.register("saiyan_ship", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GREEN_SCOUTER = REGISTRY.register("green_scouter", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SENZU_BEAN = REGISTRY.register("senzu_bean", () -> new com.dragonminez.common.init.item.consumables.SenzuBeanItem(new Item.Properties(), com.dragonminez.common.init.item.consumables.SenzuBeanItem.SenzuType.SENZU));

    /** The outfit the fighters' looks wear (its texture is not shipped here). */
    static {
        for (net.minecraft.world.item.ArmorItem.Type type : net.minecraft.world.item.ArmorItem.Type.values())
            REGISTRY.register("fighter_armor_" + type.m_266355_(), () -> new com.dragonminez.common.init.armor.DbzArmorItem(
                    com.dragonminez.common.init.armor.ModArmorMaterials.KIKONO, type, new Item.Properties().m_41487_(1), "dragonminez", "fighter_armor"));
    }

    private MainItems() {
    }

    public static void register(IEventBus bus) {
        REGISTRY.register(bus);
    }
}
