/*
 * Declares the mod's items on one deferred register under the "dmzsparking" namespace: seven dev
 * items, a wish, a crystal, two personal dragon balls, armour sets for nine figures, two clothing
 * pieces and two meals. Static initialisers run top to bottom, so the fields and the armour block
 * register in the order written. Each helper returns the RegistryObject it registers, but the
 * figure armour is kept in no field, so only the register reaches it.
 */
package com.nornelio.dmzsparking;

import com.dragonminez.common.init.armor.DbzArmorItem;
import com.dragonminez.common.init.armor.ModArmorMaterials;
import com.nornelio.dmzsparking.dragonballs.PersonalBallItem;
import com.nornelio.dmzsparking.dragonballs.PersonalBalls;
import com.nornelio.dmzsparking.item.PotentialWishItem;
import com.nornelio.dmzsparking.openworld.MealItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** All Sparking items. */
public final class SparkingItems {
    /**
     * Each supplier passed to this register runs only when Forge fires the registration event, not
     * when this class loads.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "dmzsparking");

    /**
     * This must stay above the dev fields, because a later declaration would still be null when
     * dev() first adds to it.
     */
    private static final List<RegistryObject<Item>> DEV_TOOLS = new ArrayList<>();

    private static RegistryObject<Item> dev(String name) {
        RegistryObject<Item> item = ITEMS.register(name, () -> new Item(new Item.Properties().m_41487_(1)));
        DEV_TOOLS.add(item);
        return item;
    }

    /**
     * SparkingTab.group uses the "dev_" prefix to sort these last, and DEV_EVERYTHING also
     * supplies the tab's icon.
     */
    public static final RegistryObject<Item> DEV_ALIGNMENT = dev("dev_alignment");
    public static final RegistryObject<Item> DEV_EVERYTHING = dev("dev_everything");
    public static final RegistryObject<Item> DEV_MASTERY = dev("dev_mastery");
    public static final RegistryObject<Item> DEV_POWER = dev("dev_power");
    public static final RegistryObject<Item> DEV_RESTORE = dev("dev_restore");
    public static final RegistryObject<Item> DEV_SKILLS = dev("dev_skills");
    public static final RegistryObject<Item> DEV_TECHNIQUES = dev("dev_techniques");

    /**
     * Ids ending in "_wish" sort into the tab's first group.
     */
    public static final RegistryObject<Item> POTENTIAL_WISH =
            ITEMS.register("potential_wish", PotentialWishItem::new);

    /** Used up by RoseCrystal: Rosé alignment and four God-form levels. */
    public static final RegistryObject<Item> ROSE_CRYSTAL =
            ITEMS.register("rose_crystal", () -> new Item(new Item.Properties().m_41487_(16)));

    /**
     * SparkingTab.HIDDEN names this id and the corrupted one, so both stay registered for old
     * saves but are left out of the tab.
     */
    public static final RegistryObject<Item> BLACK_STAR_DRAGON_BALL =
            ITEMS.register("black_star_dragon_ball", () -> new PersonalBallItem(PersonalBalls.Kind.BLACK_STAR));

    public static final RegistryObject<Item> CORRUPTED_DRAGON_BALL =
            ITEMS.register("corrupted_dragon_ball", () -> new PersonalBallItem(PersonalBalls.Kind.CORRUPTED));

    /** Figures that each get a chestplate, leggings and boots armour set. */
    public static final List<String> FIGURE_ARMOR =
            List.of("fasha", "bardock", "tora", "borgos", "taro", "shito", "moroko", "leek", "beets");

    private static RegistryObject<Item> figureArmor(String figure, ArmorItem.Type slot) {
        return ITEMS.register(figure + "_" + slot.m_266355_(), () -> new DbzArmorItem(
                ModArmorMaterials.KIKONO, slot, new Item.Properties().m_41486_().m_41487_(1),
                "dmzsparking", figure));
    }

    static {
        for (String figure : FIGURE_ARMOR) {
            for (ArmorItem.Type slot : new ArmorItem.Type[]{
                    ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS}) {
                // Nine figures times three slots gives 27 items. For example, "fasha" becomes
                // "fasha_armor", figureArmor appends "_" and the slot's m_266355_() string to form
                // the id, and the armour item also receives "fasha_armor".
                figureArmor(figure + "_armor", slot);
            }
        }
    }

    /**
     * Citizen clothes come as a chestplate and leggings only, and both pass "citizen_clothes"
     * where the figure armour passes its figure string.
     */
    public static final RegistryObject<Item> CITIZEN_CLOTHES_CHESTPLATE =
            ITEMS.register("citizen_clothes_chestplate", () -> new DbzArmorItem(
                    ModArmorMaterials.KIKONO, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().m_41487_(1), "dmzsparking", "citizen_clothes"));

    public static final RegistryObject<Item> CITIZEN_CLOTHES_LEGGINGS =
            ITEMS.register("citizen_clothes_leggings", () -> new DbzArmorItem(
                    ModArmorMaterials.KIKONO, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().m_41487_(1), "dmzsparking", "citizen_clothes"));

    public static final RegistryObject<Item> HEARTY_MEAL =
            ITEMS.register("hearty_meal", () -> new MealItem(8, 0.8f, 0));

    public static final RegistryObject<Item> SAIYAN_FEAST =
            ITEMS.register("saiyan_feast", () -> new MealItem(14, 1.0f, 1));

    private SparkingItems() {
    }
}
