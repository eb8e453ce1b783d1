// Stand-in for DragonMineZ's com.dragonminez.common.init.MainItems (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.world.item.Item;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** DragonMineZ's entries of this registry, by name; each is found once DragonMineZ has registered it. */
public final class MainItems {
    public static final RegistryObject<Item> GETE_BLUE_CAPSULE = RegistryObject.create(new ResourceLocation("dragonminez", "gete_blue_capsule"), ForgeRegistries.ITEMS);
    public static final RegistryObject<Item> MERUS_LASER = RegistryObject.create(new ResourceLocation("dragonminez", "merus_laser"), ForgeRegistries.ITEMS);
    public static final RegistryObject<Item> MIGHT_TREE_FRUIT = RegistryObject.create(new ResourceLocation("dragonminez", "might_tree_fruit"), ForgeRegistries.ITEMS);
    public static final RegistryObject<Item> NAVE_SAIYAN_ITEM = RegistryObject.create(new ResourceLocation("dragonminez", "nave_saiyan_item"), ForgeRegistries.ITEMS);
    public static final RegistryObject<Item> RED_CAPSULE = RegistryObject.create(new ResourceLocation("dragonminez", "red_capsule"), ForgeRegistries.ITEMS);
    public static final RegistryObject<Item> SENZU_BEAN = RegistryObject.create(new ResourceLocation("dragonminez", "senzu_bean"), ForgeRegistries.ITEMS);

    private MainItems() {
    }
}
