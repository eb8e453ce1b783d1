/*
 * Registers the four space suit pieces (helmet, chest, leggings, boots) as DragonMineZ armor items
 * through one deferred item register under the dmzsparking namespace. Each piece comes from the
 * same factory and differs only in its id and armor slot. register must attach ITEMS to the mod
 * event bus for the suppliers to run and the registry objects to resolve.
 */
package com.nornelio.dmzsparking.space.free;

import com.dragonminez.common.init.armor.DbzArmorItem;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The space suit pieces, built as DragonMineZ armor items. */
public final class SpaceFreeRegistration {

    private SpaceFreeRegistration()
    {
    }

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "dmzsparking");

    public static final RegistryObject<Item> SPACE_HELMET = piece("space_suit_helmet", ArmorItem.Type.HELMET);
    public static final RegistryObject<Item> SPACE_SUIT = piece("space_suit", ArmorItem.Type.CHESTPLATE);
    public static final RegistryObject<Item> SPACE_LEGGINGS = piece("space_suit_leggings", ArmorItem.Type.LEGGINGS);
    public static final RegistryObject<Item> SPACE_BOOTS = piece("space_suit_boots", ArmorItem.Type.BOOTS);

    /**
     * Every piece shares the iron material and the final "space_suit" name argument; only the id
     * and the slot differ.
     */
    private static RegistryObject<Item> piece(String id, ArmorItem.Type type) {
        return ITEMS.register(id, () -> new DbzArmorItem(
                ArmorMaterials.IRON, type,
                new Item.Properties().m_41487_(1), "dmzsparking", "space_suit"));
    }

    /**
     * Hands the deferred register to the given bus, after which the four suppliers are run at item
     * registration.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }
}
