/*
 * Pouch item that stores up to CAPACITY senzu beans as an integer in the stack's tag. Use on the
 * server splits on sneaking: transfer moves beans between the inventory and the pouch, and eat
 * spends one bean to refill health, energy and stamina. Every read goes through beansIn and every
 * write through setBeans, and both clamp to 0..CAPACITY, so a missing or out-of-range tag value
 * still yields a valid count. The tooltip and the fill indicator read the same count.
 */
package com.nornelio.dmzsparking.item;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.passives.PassiveEventHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class SenzuPouchItem extends Item {

    /** Most beans the pouch can hold. */
    public static final int CAPACITY = 10;

    /**
     * Tag key for the bean count. Reads and writes must use the same key, or the pouch will always
     * read as empty.
     */
    private static final String BEANS = "dmzsparking_beans";

    public SenzuPouchItem() {
        // Not stackable: the count is part of the stack's identity.
        super(new Properties().m_41487_(1));
    }

    /**
     * Returns the clamped count. No tag gives 0, a stored -3 gives 0, and a stored 14 gives 10.
     */
    public static int beansIn(ItemStack pouch) {
        CompoundTag tag = pouch.m_41783_();
        return tag == null ? 0 : Math.min(CAPACITY, Math.max(0, tag.m_128451_(BEANS)));
    }

    /**
     * Creates the tag if it is absent and clamps before storing, so callers can pass
     * beansIn(pouch) - 1 or a sum without checking the range.
     */
    private static void setBeans(ItemStack pouch, int beans) {
        pouch.m_41784_().m_128405_(BEANS, Math.min(CAPACITY, Math.max(0, beans)));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                      InteractionHand hand) {
        ItemStack pouch = player.m_21120_(hand);
        // Client calls return at once, so inventory and tag changes happen only on the server.
        if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19090_(pouch);
        }
        if (player.m_6144_()) {
            return this.transfer(serverPlayer, pouch);
        }
        return this.eat(serverPlayer, pouch);
    }

    /**
     * Shift-right-click: fill the pouch from the inventory, or take one bean out when there is
     * nothing to store.
     */
    private InteractionResultHolder<ItemStack> transfer(ServerPlayer player, ItemStack pouch) {
        // room is how many beans still fit. The loop stops as soon as that many have been taken,
        // and it does not run at all when the pouch is full.
        int room = CAPACITY - beansIn(pouch);
        int moved = 0;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_() && moved < room; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_150930_(MainItems.SENZU_BEAN.get())) {
                // Takes from each matching stack no more than what is left of room. With 7 beans
                // stored (room 3) and slots holding 2 and 5 beans, it takes 2 and then 1, leaving
                // 4 in the second slot.
                int take = Math.min(stack.m_41613_(), room - moved);
                stack.m_41774_(take);
                moved += take;
            }
        }
        if (moved > 0) {
            setBeans(pouch, beansIn(pouch) + moved);
            say(player, "gui.dmzsparking.senzu_pouch.stored", moved, beansIn(pouch));
            return InteractionResultHolder.m_19090_(pouch);
        }
        // Reaching here means nothing moved, either because the inventory had no beans or because
        // the pouch was full. An empty pouch reports that and fails.
        if (beansIn(pouch) == 0) {
            say(player, "gui.dmzsparking.senzu_pouch.empty");
            return InteractionResultHolder.m_19100_(pouch);
        }
        // With nothing to store, one bean is taken out and added to the inventory. A full pouch
        // therefore hands out one bean per shift-use, even while loose beans are in the inventory.
        setBeans(pouch, beansIn(pouch) - 1);
        player.m_150109_().m_150079_(new ItemStack(MainItems.SENZU_BEAN.get(), 1));
        say(player, "gui.dmzsparking.senzu_pouch.taken", beansIn(pouch));
        return InteractionResultHolder.m_19090_(pouch);
    }

    /** Right-click: eat a bean from the pouch. */
    private InteractionResultHolder<ItemStack> eat(ServerPlayer player, ItemStack pouch) {
        if (beansIn(pouch) == 0) {
            say(player, "gui.dmzsparking.senzu_pouch.empty");
            return InteractionResultHolder.m_19100_(pouch);
        }
        // Refuses without a message while the bean cooldown is active or the player has the STUN
        // effect, so the bean stays in the pouch.
        if (player.m_36335_().m_41519_(MainItems.SENZU_BEAN.get())
                || player.m_21023_(MainEffects.STUN.get())) {
            return InteractionResultHolder.m_19100_(pouch);
        }

        // Full heal without the passive healing bonus.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            // Heals exactly the missing health: 20 max and 6 current heals 14. The static flag is
            // raised only around this call and cleared right after it, so other healing still gets
            // the passive bonus.
            PassiveEventHandler.suppressHealingBonus = true;
            player.m_5634_(player.m_21233_() - player.m_21223_());
            PassiveEventHandler.suppressHealingBonus = false;
            stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
            stats.getResources().setCurrentStamina(stats.getMaxStamina());
        });

        setBeans(pouch, beansIn(pouch) - 1);
        // The cooldown length in ticks comes from the server config and is set on the bean item
        // first.
        int cooldown = ConfigManager.getServerConfig().getGameplay().getSenzuCooldownTicks();
        player.m_36335_().m_41524_(MainItems.SENZU_BEAN.get(), cooldown);
        // The pouch shares the bean cooldown so it cannot be used to skip it.
        player.m_36335_().m_41524_(this, cooldown);
        player.m_9236_().m_5594_(null, player.m_20183_(), MainSounds.SENZU_BEAN.get(),
                SoundSource.PLAYERS, 1.0f, 1.0f);
        return InteractionResultHolder.m_19090_(pouch);
    }

    /**
     * Builds a translatable message with the given arguments and sends it to the player.
     */
    private static void say(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_(key, args), true);
    }

    @Override
    public void m_7373_(ItemStack pouch, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("gui.dmzsparking.senzu_pouch.count", beansIn(pouch),
                CAPACITY).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("gui.dmzsparking.senzu_pouch.hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean m_142522_(ItemStack pouch) {
        return beansIn(pouch) > 0;
    }

    @Override
    public int m_142158_(ItemStack pouch) {
        // Scales the count to the range 0..13 with rounding. 5 beans give round(6.5) = 7, 3 beans
        // give round(3.9) = 4, and a full pouch gives 13.
        return Math.round(13.0f * beansIn(pouch) / CAPACITY);
    }

    @Override
    public int m_142159_(ItemStack pouch) {
        // Fixed RGB color for the indicator, the same at every fill level.
        return 0x6EBE3E;
    }
}
