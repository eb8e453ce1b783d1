// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTabs (Minecraft can't be had here).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the built-in creative tabs. */
public class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY =
            ResourceKey.createRegistryKey(new ResourceLocation("creative_mode_tab"));

    public static final ResourceKey<CreativeModeTab> f_256788_ = key("building_blocks");
    public static final ResourceKey<CreativeModeTab> f_256776_ = key("colored_blocks");
    public static final ResourceKey<CreativeModeTab> f_256725_ = key("natural_blocks");
    public static final ResourceKey<CreativeModeTab> f_256791_ = key("functional_blocks");
    public static final ResourceKey<CreativeModeTab> f_257028_ = key("redstone_blocks");
    public static final ResourceKey<CreativeModeTab> f_256869_ = key("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> f_256797_ = key("combat");
    public static final ResourceKey<CreativeModeTab> f_256839_ = key("food_and_drinks");
    public static final ResourceKey<CreativeModeTab> f_256968_ = key("ingredients");
    public static final ResourceKey<CreativeModeTab> f_256731_ = key("spawn_eggs");

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> key(String name) {
        ResourceKey<CreativeModeTab> key = ResourceKey.m_135785_(REGISTRY, new ResourceLocation(name));
        // The game's tabs stand under their keys (plain: they list none of the game's own items).
        net.minecraft.core.Registry.register(net.minecraftforge.registries.RegistryManager.registry(REGISTRY), key.m_135782_(),
                CreativeModeTab.builder().m_257941_(net.minecraft.network.chat.Component.m_237115_("itemGroup." + name)).m_257652_());
        return key;
    }

    /**
     * Builds every tab's contents, as the client does when it joins a world and when its creative
     * inventory opens (see {@link CreativeModeTab#m_269498_}).
     */
    public static void tryRebuildTabContents(boolean hasPermissions) {
        for (CreativeModeTab tab : net.minecraftforge.registries.RegistryManager.registry(REGISTRY)) {
            tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(hasPermissions));
        }
    }
}
