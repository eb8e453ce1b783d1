// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTab (Minecraft can't be had here).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A tab of the creative inventory: a title, an icon and a generator of its items. */
public class CreativeModeTab {
    /** Where a tab's items are written to. */
    public interface Output {
        void m_246267_(ItemStack stack, TabVisibility visibility);

        default void m_246342_(ItemStack stack) {
            m_246267_(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void accept(ItemStack stack) {
            m_246342_(stack);
        }

        default void m_246326_(ItemLike item) {
            m_246342_(new ItemStack(item));
        }

        default void accept(ItemLike item) {
            m_246326_(item);
        }

        default void m_246601_(Collection<ItemStack> stacks) {
            stacks.forEach(this::m_246342_);
        }
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    /** What a display generator is told about the game when the tab is built. */
    public record ItemDisplayParameters(boolean f_268429_) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ItemStack> displayItems = new ArrayList<>();

    CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator, DisplayItemsGenerator generator) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = generator;
    }

    /** Forge's builder of a tab placed in the usual row. */
    public static Builder builder() {
        return new Builder();
    }

    public Component m_40786_() {
        return displayName;
    }

    public Component getDisplayName() {
        return m_40786_();
    }

    /**
     * Runs the generator and keeps what it writes; then, as Forge does, the mods add theirs to the tab
     * (its BuildCreativeModeTabContentsEvent on their buses, for the tab's key).
     */
    public void m_269498_(ItemDisplayParameters parameters) {
        displayItems.clear();
        if (displayItemsGenerator != null) {
            displayItemsGenerator.m_257865_(parameters, (stack, visibility) -> displayItems.add(stack));
        }
        var tabs = net.minecraftforge.registries.RegistryManager.registry(net.minecraft.core.registries.Registries.f_279569_);
        if (tabs.m_7981_(this) == null) return;
        var build = new net.minecraftforge.event.BuildCreativeModeTabContentsEvent(this,
                net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_279569_, tabs.m_7981_(this)));
        net.minecraftforge.fml.javafmlmod.ModLoader.postEvent(build);
        displayItems.addAll(build.getEntries());
    }

    public Collection<ItemStack> m_260957_() {
        return displayItems;
    }

    public Collection<ItemStack> getDisplayItems() {
        return m_260957_();
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> { };

        public Builder m_257941_(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder title(Component title) {
            return m_257941_(title);
        }

        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            return m_257737_(icon);
        }

        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            return m_257501_(generator);
        }

        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(displayName, iconGenerator, displayItemsGenerator);
        }

        public CreativeModeTab build() {
            return m_257652_();
        }
    }
}
