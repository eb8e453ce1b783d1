// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Inventory (Minecraft can't be had here).
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 item slots, 4 armour slots and off hand. */
public class Inventory implements Container {
    public static final int f_150066_ = 36;

    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(f_150066_, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public net.minecraft.network.chat.Component m_7755_() {
        return net.minecraft.network.chat.Component.m_237115_("container.inventory");
    }

    public net.minecraft.network.chat.Component m_5446_() {
        return m_7755_();
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    public ItemStack getSelected() {
        return m_36056_();
    }

    /** The first empty item slot, or -1. */
    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans the item slots from 0 only; the game's search first tries the selected hotbar slot,
     * then the off hand.
     */
    private int slotWithRoomFor(ItemStack stack) {
        for (int i = 0; i < f_35974_.size(); i++) {
            ItemStack here = f_35974_.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, stack) && here.m_41753_()
                    && here.m_41613_() < Math.min(here.m_41741_(), m_6893_())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts as much of the stack into the item slots as fits, taking it from the stack; true when
     * all of it went in.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        if (stack.m_41768_()) {
            int slot = m_36062_();
            if (slot < 0) {
                return false;
            }
            // Unlike the game, sets no pop time on the placed stack.
            f_35974_.set(slot, stack.m_41777_());
            stack.m_41764_(0);
            m_6596_();
            return true;
        }
        while (!stack.m_41619_()) {
            int slot = slotWithRoomFor(stack);
            if (slot >= 0) {
                ItemStack here = f_35974_.get(slot);
                int room = Math.min(here.m_41741_(), m_6893_()) - here.m_41613_();
                int moved = Math.min(room, stack.m_41613_());
                here.m_41769_(moved);
                stack.m_41774_(moved);
                continue;
            }
            slot = m_36062_();
            if (slot < 0) {
                break;
            }
            int moved = Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_()));
            f_35974_.set(slot, stack.m_255036_(moved));
            stack.m_41774_(moved);
        }
        m_6596_();
        // True only when all of it went in; the game's add answers true once any of it went in,
        // and in creative mode it empties the stack and answers true even without room.
        return stack.m_41619_();
    }

    public boolean add(ItemStack stack) {
        return m_36054_(stack);
    }

    /** Whether any slot holds a stack of the same item and tag. */
    public boolean m_36063_(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack here : list) {
                if (!here.m_41619_() && ItemStack.m_150942_(here, stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Puts the stack back into the slots; what finds no room is dropped at the player's feet. */
    public void m_150079_(ItemStack stack) {
        // The game's version also sends each slot it fills to a server player's client; this one
        // sends nothing.
        if (!m_36054_(stack) && !stack.m_41619_()) {
            f_35978_.m_36176_(stack, false);
        }
    }

    public boolean m_216874_(Predicate<ItemStack> test) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack here : list) {
                if (test.test(here)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes up to max matching items (max 0 only counts, negative removes all); also from the
     * crafting container. Returns how many matched.
     */
    public int m_36022_(Predicate<ItemStack> test, int max, Container crafting) {
        int done = 0;
        boolean countOnly = max == 0;
        for (NonNullList<ItemStack> list : compartments) {
            done += take(list::get, list::set, list.size(), test, max - done, countOnly, max < 0);
        }
        if (crafting != null) {
            done += take(crafting::m_8020_, crafting::m_6836_, crafting.m_6643_(), test, max - done, countOnly, max < 0);
        }
        // The game's version also counts and clears the stack carried on the cursor of the open
        // menu; this one leaves it.
        if (!countOnly && done > 0) {
            m_6596_();
        }
        return done;
    }

    private static int take(java.util.function.IntFunction<ItemStack> get,
                            java.util.function.BiConsumer<Integer, ItemStack> set, int size,
                            Predicate<ItemStack> test, int left, boolean countOnly, boolean all) {
        int done = 0;
        for (int i = 0; i < size; i++) {
            ItemStack here = get.apply(i);
            if (here.m_41619_() || !test.test(here)) {
                continue;
            }
            int n = all || countOnly ? here.m_41613_() : Math.min(left, here.m_41613_());
            if (n <= 0) {
                break;
            }
            done += n;
            left -= n;
            if (!countOnly) {
                here.m_41774_(n);
                if (here.m_41619_()) {
                    set.accept(i, ItemStack.f_41583_);
                }
            }
        }
        return done;
    }

    /** Each stack held is told of the tick (its item's inventoryTick), as the player's tick does in the game. */
    public void m_36068_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).m_41619_()) {
                    list.get(i).m_41666_(f_35978_.m_9236_(), f_35978_, i, f_35977_ == i);
                }
            }
        }
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public boolean m_7983_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack here : list) {
                if (!here.m_41619_()) {
                    return false;
                }
            }
        }
        return true;
    }

    private NonNullList<ItemStack> listOf(int[] slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot[0] < list.size()) {
                return list;
            }
            slot[0] -= list.size();
        }
        return null;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        int[] s = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : listOf(s);
        return list == null ? ItemStack.f_41583_ : list.get(s[0]);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        int[] s = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : listOf(s);
        if (list == null || list.get(s[0]).m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = list.get(s[0]).m_41620_(count);
        if (list.get(s[0]).m_41619_()) {
            list.set(s[0], ItemStack.f_41583_);
        }
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        int[] s = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : listOf(s);
        if (list == null) {
            return ItemStack.f_41583_;
        }
        ItemStack old = list.get(s[0]);
        list.set(s[0], ItemStack.f_41583_);
        return old;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        int[] s = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : listOf(s);
        if (list != null) {
            list.set(s[0], stack);
        }
    }

    @Override
    public void m_6596_() {
        timesChanged++;
    }

    @Override
    public boolean m_6542_(Player player) {
        return !f_35978_.m_213877_() && player.m_20280_(f_35978_) <= 64.0;
    }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) {
            list.replaceAll(s -> ItemStack.f_41583_);
        }
    }

    /** Writes all non-empty stacks with their slot numbers (armour from 100, off hand 150). */
    public ListTag m_36026_(ListTag out) {
        write(out, f_35974_, 0);
        write(out, f_35975_, 100);
        write(out, f_35976_, 150);
        return out;
    }

    private static void write(ListTag out, NonNullList<ItemStack> list, int base) {
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).m_41619_()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128344_("Slot", (byte) (base + i));
                list.get(i).m_41739_(tag);
                out.add(tag);
            }
        }
    }

    public void m_36035_(ListTag in) {
        m_6211_();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag tag = in.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) {
                continue;
            }
            if (slot < f_35974_.size()) {
                f_35974_.set(slot, stack);
            } else if (slot >= 100 && slot < 100 + f_35975_.size()) {
                f_35975_.set(slot - 100, stack);
            } else if (slot >= 150 && slot < 150 + f_35976_.size()) {
                f_35976_.set(slot - 150, stack);
            }
        }
    }
}
