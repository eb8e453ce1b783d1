// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item (Minecraft can't be had here).
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** A kind of item, with its stack size, durability, rarity and food. */
public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;
    private final boolean fireResistant;
    private final Rarity rarity;
    private final FoodProperties food;
    private final Item craftingRemainingItem;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.fireResistant = properties.isFireResistant;
        this.rarity = properties.rarity;
        this.food = properties.foodProperties;
        // Properties.canRepair is not read here, whereas Forge's Item keeps it, so that an item
        // built with setNoRepair cannot be repaired.
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    // ---- identity ----

    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(this);
            descriptionId = key == null ? "item.unregistered" : "item." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId() {
        return m_5524_();
    }

    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    public String getDescriptionId(ItemStack stack) {
        return m_5671_(stack);
    }

    public Component m_41466_() {
        return Component.m_237115_(m_5524_());
    }

    public Component getDescription() {
        return m_41466_();
    }

    /** The name a stack of this item shows. */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack));
    }

    public Component getName(ItemStack stack) {
        return m_7626_(stack);
    }

    // ---- properties ----

    public int m_41459_() {
        return maxStackSize;
    }

    public int m_41462_() {
        return maxDamage;
    }

    public boolean m_41475_() {
        return fireResistant;
    }

    public boolean isFireResistant() {
        return m_41475_();
    }

    public boolean m_41472_() {
        return food != null;
    }

    public FoodProperties m_41473_() {
        return food;
    }

    // ---- use ----

    /** Right click with the item in the air: food starts being eaten (over its use time). */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Food is started whether or not the player can eat; Minecraft's Item first checks
        // Player.canEat with the food's canAlwaysEat, and returns a failed result when the player
        // cannot eat.
        if (m_41472_()) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    /** How many ticks a use of the stack takes: food 32, else none. */
    public int m_8105_(ItemStack stack) {
        // Every food takes 32 ticks in this stub; Minecraft gives food marked fast to eat 16 ticks
        // and other food 32.
        return m_41472_() ? 32 : 0;
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return m_7203_(level, player, hand);
    }

    /** Right click on a block. */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** When using the item ends (eating done); returns what stays in the hand. */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        return m_41472_() ? user.m_5584_(level, stack) : stack;
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        return m_5922_(stack, level, user);
    }

    /** Called each tick while the stack is in an entity's inventory. */
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
    }

    /** Adds tooltip lines. */
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
    }

    public boolean m_142522_(ItemStack stack) {
        return stack.m_41768_();
    }

    public int m_142158_(ItemStack stack) {
        return maxDamage <= 0 ? 13 : Math.round(13.0f - stack.m_41773_() * 13.0f / maxDamage);
    }

    public int m_142159_(ItemStack stack) {
        // This is a straight red-to-green blend: at half damage f is 0.5, giving 0x7F7F00.
        // Minecraft converts hue f/3 at full saturation and value, giving bright yellow 0xFFFF00
        // at that point.
        float f = maxDamage <= 0 ? 1.0f : Math.max(0.0f, (maxDamage - (float) stack.m_41773_()) / maxDamage);
        int r = (int) (255 * (1.0f - f));
        int g = (int) (255 * f);
        return r << 16 | g << 8;
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(this);
        return key == null ? getClass().getSimpleName() : key.m_135815_();
    }

    /** The settings of a new item. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Item craftingRemainingItem;
        Rarity rarity = Rarity.COMMON;
        FoodProperties foodProperties;
        boolean isFireResistant;
        boolean canRepair = true;

        public Properties() {
        }

        public Properties m_41489_(FoodProperties food) {
            this.foodProperties = food;
            return this;
        }

        public Properties food(FoodProperties food) {
            return m_41489_(food);
        }

        public Properties m_41487_(int size) {
            if (maxDamage > 0) {
                throw new RuntimeException("Unable to have damage AND stack.");
            }
            this.maxStackSize = size;
            return this;
        }

        public Properties m_41499_(int damage) {
            return maxDamage == 0 ? m_41503_(damage) : this;
        }

        public Properties m_41503_(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties durability(int damage) {
            return m_41503_(damage);
        }

        public Properties m_41495_(Item remainder) {
            this.craftingRemainingItem = remainder;
            return this;
        }

        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            return m_41497_(rarity);
        }

        public Properties m_41486_() {
            this.isFireResistant = true;
            return this;
        }

        public Properties fireResistant() {
            return m_41486_();
        }

        /** Forge: the item can't be repaired. */
    }
}
