package com.nornelio.dmzsparking.openworld;

import com.dragonminez.common.init.MainEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * A dish that gives the eater DragonMineZ's TP gain effect when eaten,
 * and leaves a bowl behind.
 */
public class MealItem extends Item {

    private final int amplifier;

    /**
     * A dish. Nutrition is hunger points, saturation the saturation modifier.
     * A meal stacks up to sixteen.
     * Amplifier 0 is the TP gain level 1.
     */
    public MealItem(int nutrition, float saturation, int amplifier) {
        super(new Properties()
                .m_41487_(16)
                .m_41489_(new FoodProperties.Builder()
                        .m_38760_(nutrition)
                        .m_38758_(saturation)
                        .m_38767_()));
        this.amplifier = amplifier;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity eater) {
        // super runs first, so the dish is eaten and the stack shrunk before the bowl is handled.
        ItemStack rest = super.m_5922_(stack, level, eater);
        if (!level.m_5776_() && OpenWorldConfig.get(OpenWorldConfig.MEALS)) {
            // Seconds times 20 are ticks: the default 600 seconds last 12000 ticks.
            eater.m_7292_(new MobEffectInstance(MainEffects.TP_GAIN.get(),
                    OpenWorldConfig.get(OpenWorldConfig.MEAL_SECONDS) * 20, amplifier));
        }
        // With nothing left of the stack, the bowl takes the stack's place; otherwise it goes into
        // the inventory below.
        if (rest.m_41619_()) {
            return new ItemStack(Items.f_42399_);
        }
        // Other eaters get no bowl while dishes remain, and neither does a player whose f_35937_
        // ability flag is set.
        if (eater instanceof Player p && !p.m_150110_().f_35937_) {
            ItemStack bowl = new ItemStack(Items.f_42399_);
            if (!p.m_150109_().m_36054_(bowl)) {
                p.m_36176_(bowl, false);
            }
        }
        return rest;
    }
}
