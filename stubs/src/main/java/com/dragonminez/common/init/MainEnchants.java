// Stand-in for DragonMineZ's com.dragonminez.common.init.MainEnchants (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegistryObject;

/** DragonMineZ's entries of this registry, by name; each is found once DragonMineZ has registered it. */
public final class MainEnchants {
    private static final ResourceKey<Registry<Enchantment>> KEY = ResourceKey.createRegistryKey(new ResourceLocation("enchantment"));

    public static final RegistryObject<Enchantment> DEFENSE_PENETRATION = RegistryObject.create(new ResourceLocation("dragonminez", "defense_penetration"), KEY, "dragonminez");

    private MainEnchants() {
    }
}
