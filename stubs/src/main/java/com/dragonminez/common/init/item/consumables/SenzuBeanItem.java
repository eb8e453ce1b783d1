// Stand-in for DragonMineZ's com.dragonminez.common.init.item.consumables.SenzuBeanItem (DragonMineZ can't be had here).
package com.dragonminez.common.init.item.consumables;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A senzu bean (or one of its kin): eaten as food is (over its use time, whenever), it restores
 * what its type says, health and energy to their full, and is used up (not by one who builds freely).
 */
public class SenzuBeanItem extends Item {
    public enum SenzuType {
        SENZU(true, true), HEART_MEDICINE(true, false), KI_BEAN(false, true);

        private final boolean health;
        private final boolean energy;

        SenzuType(boolean health, boolean energy) {
            this.health = health;
            this.energy = energy;
        }

        public boolean restoresHealth() { return health; }
        public boolean restoresEnergy() { return energy; }
    }

    private final SenzuType senzuType;

    public SenzuBeanItem(Properties properties, SenzuType type) {
        super(properties);
        this.senzuType = type;
    }

    public SenzuType getSenzuType() { return senzuType; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity eater) {
        if (level.m_5776_()) return stack;
        if (senzuType.restoresHealth()) eater.m_21153_(eater.m_21233_());
        if (senzuType.restoresEnergy()) StatsProvider.get(StatsCapability.INSTANCE, eater)
                .ifPresent(data -> data.getResources().setCurrentEnergy(data.getMaxEnergy()));
        if (!(eater instanceof Player p && p.m_150110_().f_35937_)) stack.m_41774_(1);
        return stack;
    }
}
