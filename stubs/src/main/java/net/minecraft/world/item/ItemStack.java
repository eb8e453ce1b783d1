// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemStack (Minecraft can't be had here).
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

/** A count of one item with an optional tag. */
public final class ItemStack {
    /** The empty stack. */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public ItemStack(ItemLike item, int count, CompoundTag tag) {
        this(item, count);
        // The third argument becomes the stack's tag here; in Forge, this constructor's
        // CompoundTag is capability data, not the stack tag.
        this.tag = tag;
    }

    private Item itemOrAir() {
        return item == null ? Items.f_41852_ : item;
    }

    // ---- item and count ----

    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public boolean isEmpty() {
        return m_41619_();
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public Item getItem() {
        return m_41720_();
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public boolean is(Item other) {
        return m_150930_(other);
    }

    /** The stack is held in an inventory for a tick: its item hears of it. */
    public void m_41666_(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity holder, int slot, boolean selected) {
        if (!m_41619_()) {
            m_41720_().m_6883_(this, level, holder, slot, selected);
        }
    }

    /** Whether the stack's item is in the tag (the data packs' tags/items, read at the server's start). */
    public boolean m_204117_(net.minecraft.tags.TagKey<Item> tagKey) {
        return net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_263177_(m_41720_()).m_203656_(tagKey);
    }

    public boolean is(net.minecraft.tags.TagKey<Item> tagKey) {
        return m_204117_(tagKey);
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public int getCount() {
        return m_41613_();
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void grow(int amount) {
        m_41769_(amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    public void shrink(int amount) {
        m_41774_(amount);
    }

    public int m_41741_() {
        return itemOrAir().m_41459_();
    }

    public boolean m_41753_() {
        return m_41741_() > 1 && !m_41768_();
    }

    /** Takes up to amount items off into a new stack. */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, count);
        ItemStack split = m_255036_(taken);
        m_41774_(taken);
        return split;
    }

    public ItemStack split(int amount) {
        return m_41620_(amount);
    }

    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) {
            copy.tag = tag.m_6426_();
        }
        return copy;
    }

    public ItemStack copy() {
        return m_41777_();
    }

    public ItemStack m_255036_(int count) {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        return m_255036_(count);
    }

    // ---- damage ----

    public boolean m_41763_() {
        // Only the item's durability counts here; Minecraft also treats a stack whose tag has
        // Unbreakable set to true as not damageable.
        return !m_41619_() && itemOrAir().m_41462_() > 0;
    }

    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    // ---- tag ----

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag getTag() {
        return m_41783_();
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    public CompoundTag m_41698_(String key) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_(key, 10)) {
            root.m_128365_(key, new CompoundTag());
        }
        return root.m_128469_(key);
    }

    // ---- names ----

    public String m_41778_() {
        return itemOrAir().m_5671_(this);
    }

    public String getDescriptionId() {
        return m_41778_();
    }

    /** The custom name when set (display.Name), else the item's name. */
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            // The stored Name is shown as literal text; Minecraft parses it as a JSON text
            // component, so a name that Minecraft wrote appears here as raw JSON.
            return Component.m_237113_(display.m_128461_("Name"));
        }
        return itemOrAir().m_7626_(this);
    }

    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41698_("display");
        if (name != null) {
            // Only the plain text is stored, which loses any style; Minecraft stores the component
            // serialized as JSON.
            display.m_128359_("Name", name.getString());
        } else {
            display.m_128473_("Name");
        }
        return this;
    }

    public Component m_41611_() {
        // This gives plain bracketed text; Minecraft's display name also italicises a custom name,
        // colours it by rarity and adds a hover event that shows the item.
        return Component.m_237113_("[" + m_41786_().getString() + "]");
    }

    public Component getDisplayName() {
        return m_41611_();
    }

    public boolean m_41614_() {
        return itemOrAir().m_41472_();
    }

    // ---- use ----

    /** Finishes using the item (eating done); returns what stays. */
    /** How many ticks a use of this stack takes (its item's use time). */
    public int m_41779_() {
        return itemOrAir().m_8105_(this);
    }

    public ItemStack m_41671_(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user) {
        return itemOrAir().m_5922_(this, level, user);
    }

    public ItemStack finishUsingItem(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user) {
        return m_41671_(level, user);
    }

    // ---- saving ----

    /** Writes id, Count and tag into the given tag. */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(itemOrAir());
        out.m_128359_("id", key == null ? "minecraft:air" : key.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    public CompoundTag save(CompoundTag out) {
        return m_41739_(out);
    }

    /** Reads a stack written by {@link #m_41739_}; unknown ids give the empty stack. */
    public static ItemStack m_41712_(CompoundTag in) {
        ResourceLocation id = ResourceLocation.m_135820_(in.m_128461_("id"));
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null || item == Items.f_41852_) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128425_("tag", 10)) {
            stack.tag = in.m_128469_("tag").m_6426_();
        }
        return stack;
    }

    public static ItemStack of(CompoundTag in) {
        return m_41712_(in);
    }

    // ---- comparisons ----

    public static boolean m_41728_(ItemStack a, ItemStack b) {
        return isSameItemSameTags(a, b);
    }

    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) {
            return false;
        }
        if (a.m_41619_() && b.m_41619_()) {
            return true;
        }
        return Objects.equals(a.tag, b.tag);
    }

    /** Same item, same tag (the merge test of inventories). */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return isSameItemSameTags(a, b);
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_());
    }

    @Override
    public String toString() {
        return m_41613_() + " " + itemOrAir();
    }
}
