// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Items (Minecraft can't be had here).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The built-in items the mod names, each registered under its id. */
public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /**
     * Cobblestone, oak sapling and wheat seeds are plain items here and place no block, unlike the
     * game's block items.
     */
    public static final Item f_41905_ = register("cobblestone", new Item(new Item.Properties()));
    public static final Item f_41909_ = register("oak_sapling", new Item(new Item.Properties()));
    /**
     * In the game, air, command block, egg, ender pearl, potion, fishing rod, stews and milk have
     * their own item classes that give them their use behaviour; here each is a plain Item.
     */
    public static final Item f_42116_ = register("command_block", new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final Item f_42398_ = register("stick", new Item(new Item.Properties()));
    public static final Item f_42399_ = register("bowl", new Item(new Item.Properties()));
    public static final Item f_42400_ = register("mushroom_stew", new Item(new Item.Properties().m_41487_(1)
            .m_41489_(new net.minecraft.world.food.FoodProperties.Builder().m_38760_(6).m_38758_(0.6f).m_38767_())));
    public static final Item f_42401_ = register("string", new Item(new Item.Properties()));
    public static final Item f_42402_ = register("feather", new Item(new Item.Properties()));
    public static final Item f_42404_ = register("wheat_seeds", new Item(new Item.Properties()));
    public static final Item f_42406_ = register("bread", food(5, 0.6f));
    public static final Item f_42410_ = register("apple", food(4, 0.3f));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42446_ = register("bucket", new BucketItem(() -> net.minecraft.world.level.material.Fluids.f_76191_, new Item.Properties().m_41487_(16)));
    public static final Item f_42447_ = register("water_bucket", new BucketItem(() -> net.minecraft.world.level.material.Fluids.WATER, new Item.Properties().m_41487_(1).m_41495_(f_42446_)));
    public static final Item f_42454_ = register("leather", new Item(new Item.Properties()));
    public static final Item f_42455_ = register("milk_bucket", new Item(new Item.Properties().m_41487_(1).m_41495_(f_42446_)));
    public static final Item f_42485_ = register("egg", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42500_ = register("bone", new Item(new Item.Properties()));
    public static final Item f_42502_ = register("cookie", food(2, 0.1f));
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    public static final Item f_42521_ = register("slime_ball", new Item(new Item.Properties()));
    public static final Item f_42523_ = register("fishing_rod", new Item(new Item.Properties().m_41503_(64)));
    public static final Item f_42526_ = register("cod", food(2, 0.1f));
    public static final Item f_42572_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42579_ = register("beef", food(3, 0.3f));
    public static final Item f_42580_ = register("cooked_beef", food(8, 0.8f));
    public static final Item f_42581_ = register("chicken", food(2, 0.3f));
    public static final Item f_42583_ = register("rotten_flesh", food(4, 0.1f));
    public static final Item f_42589_ = register("potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42590_ = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item f_42649_ = register("poisonous_potato", food(2, 0.3f));
    public static final Item f_42658_ = register("carrot", food(3, 0.6f));
    public static final Item f_42687_ = register("pumpkin_pie", food(8, 0.3f));
    public static final Item f_42697_ = register("rabbit", food(3, 0.3f));
    public static final Item f_42699_ = register("rabbit_stew", new Item(new Item.Properties().m_41487_(1)
            .m_41489_(new net.minecraft.world.food.FoodProperties.Builder().m_38760_(10).m_38758_(0.6f).m_38767_())));

    private Items() {
    }

    /** A hopper to set (its block moves items). */
    private static final Item HOPPER = register("hopper", new BlockItem(net.minecraft.world.level.block.Blocks.HOPPER, new Item.Properties()));

    /** Named by the mod only by id (minecraft:emerald, in its trade data). */
    private static final Item EMERALD = register("emerald", new Item(new Item.Properties()));

    /**
     * Foods made here carry no meat flag and no effects, so chicken, rotten flesh and poisonous
     * potato give none of the hunger or poison they give in the game.
     */
    private static Item food(int nutrition, float saturation) {
        return new Item(new Item.Properties().m_41489_(
                new net.minecraft.world.food.FoodProperties.Builder().m_38760_(nutrition).m_38758_(saturation).m_38767_()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation(name), item);
    }
}
