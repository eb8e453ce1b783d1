// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.MerchantMenu (Minecraft can't be had here).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** The trading menu: two payment slots, a result slot (taking its result makes the trade) and the player's inventory. */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    /** The two payments and the result, which is what the offer they pay for gives (nothing when it is sold out). */
    private final SimpleContainer tradeContainer = new SimpleContainer(3) {
        @Override
        public void m_6596_() {
            MerchantOffer offer = activeOffer();
            f_19147_.set(2, offer == null ? ItemStack.f_41583_ : offer.m_45368_().m_41777_());
        }
    };
    private final Inventory inventory;
    private int selectionHint;

    /** The client's side, trading with a stand-in of the merchant that holds the offers the server sends. */
    public MerchantMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new net.minecraft.world.entity.npc.ClientSideMerchant(inventory.f_35978_));
    }

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(MenuType.f_39969_, containerId);
        this.trader = trader;
        this.inventory = inventory;
        m_38897_(new Slot(tradeContainer, 0, 136, 37));
        m_38897_(new Slot(tradeContainer, 1, 162, 37));
        m_38897_(new Slot(tradeContainer, 2, 220, 37) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            /** The result taken is the trade: the payments pay the offer's costs and the merchant is told of it. */
            @Override
            public void onTake(Player player, ItemStack stack) {
                MerchantOffer offer = activeOffer();
                ItemStack a = tradeContainer.m_8020_(0);
                ItemStack b = tradeContainer.m_8020_(1);
                if (offer != null && offer.take(a, b)) {
                    trader.m_6996_(offer);
                    tradeContainer.m_6836_(0, a.m_41619_() ? ItemStack.f_41583_ : a);
                    tradeContainer.m_6836_(1, b.m_41619_() ? ItemStack.f_41583_ : b);
                }
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, 108 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 108 + col * 18, 142));
        }
    }

    public MerchantOffers m_40075_() {
        return trader.m_6616_();
    }

    /** The offers the server sent (the client's side). */
    public void setOffers(MerchantOffers offers) {
        trader.m_6255_(offers);
    }

    /** Remembers the offer the client chose. */
    public void m_40063_(int index) {
        this.selectionHint = index;
    }

    /** The offer the payments pay for, the chosen one first; none when it is sold out. */
    private MerchantOffer activeOffer() {
        MerchantOffer offer = trader.m_6616_().getRecipeFor(tradeContainer.m_8020_(0), tradeContainer.m_8020_(1), selectionHint);
        return offer == null || offer.m_45380_() ? null : offer;
    }

    /**
     * Puts the chosen offer's payment into the two payment slots: what lies there goes back to
     * the player's inventory, then matching items are taken from the inventory up to each cost.
     */
    public void m_40072_(int index) {
        MerchantOffers offers = trader.m_6616_();
        if (index < 0 || index >= offers.size()) {
            return;
        }
        for (int slot = 0; slot < 2; slot++) {
            ItemStack left = tradeContainer.m_8020_(slot);
            if (!left.m_41619_()) {
                inventory.m_36054_(left);
                tradeContainer.m_6836_(slot, left.m_41619_() ? ItemStack.f_41583_ : left);
            }
        }
        MerchantOffer offer = offers.get(index);
        fill(0, offer.m_45358_());
        fill(1, offer.m_45364_());
    }

    private void fill(int slot, ItemStack cost) {
        if (cost.m_41619_() || !tradeContainer.m_8020_(slot).m_41619_()) {
            return;
        }
        int wanted = cost.m_41613_();
        ItemStack gathered = ItemStack.f_41583_;
        for (int i = 0; i < inventory.f_35974_.size() && wanted > 0; i++) {
            ItemStack here = inventory.f_35974_.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, cost)) {
                int take = Math.min(wanted, here.m_41613_());
                ItemStack taken = here.m_41620_(take);
                if (gathered.m_41619_()) {
                    gathered = taken;
                } else {
                    gathered.m_41769_(taken.m_41613_());
                }
                wanted -= take;
            }
        }
        if (!gathered.m_41619_()) {
            tradeContainer.m_6836_(slot, gathered);
        }
    }

    public int selectionHint() {
        return selectionHint;
    }

    @Override
    public boolean m_6875_(Player player) {
        return trader.m_7962_() == player;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        trader.m_7189_(null);
        for (int i = 0; i < 2; i++) {
            ItemStack left = tradeContainer.m_8016_(i);
            if (!left.m_41619_()) {
                player.m_150109_().m_36054_(left);
            }
        }
    }
}
