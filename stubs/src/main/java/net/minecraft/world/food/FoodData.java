// Stand-in for Minecraft 1.20.1's net.minecraft.world.food.FoodData (Minecraft can't be had here).
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A player's hunger: food level, saturation and exhaustion. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;
    /**
     * Never changes in this stub; in the game, exhaustion builds up from actions, and past 4 the
     * tick drains saturation or else food.
     */
    private float exhaustionLevel;

    public void m_38707_(int nutrition, float saturationModifier) {
        this.foodLevel = Math.min(nutrition + foodLevel, 20);
        this.saturationLevel = Math.min(saturationLevel + nutrition * saturationModifier * 2.0f, foodLevel);
    }

    public void m_38717_(float saturation) {
        this.saturationLevel = saturation;
    }

    public void setSaturation(float saturation) {
        m_38717_(saturation);
    }

    public void eat(int nutrition, float saturationModifier) {
        m_38707_(nutrition, saturationModifier);
    }

    /** Eats the item's food, when it has any. */
    public void m_38712_(Item item, ItemStack stack) {
        if (item.m_41472_()) {
            FoodProperties food = item.m_41473_();
            m_38707_(food.m_38744_(), food.m_38745_());
        }
    }

    public int m_38702_() {
        return foodLevel;
    }

    public void m_38705_(int level) {
        this.foodLevel = level;
    }

    public void setFoodLevel(int level) {
        m_38705_(level);
    }

}
