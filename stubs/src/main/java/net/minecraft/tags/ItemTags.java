// Stand-in for Minecraft 1.20.1's net.minecraft.tags.ItemTags (Minecraft can't be had here).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * The vanilla Item tags the mod asks about. Their real names are not known here, so each is
 * named minecraft:<its field name>; which entries a tag holds is kept with the entries.
 */
public final class ItemTags {
    private ItemTags() {
    }

    private static TagKey<Item> create(String name) {
        return TagKey.m_203882_(Registries.ITEM, new ResourceLocation("minecraft", name));
    }

    public static final TagKey<Item> f_13149_ = create("f_13149_");
    public static final TagKey<Item> f_13167_ = create("f_13167_");
    public static final TagKey<Item> f_13180_ = create("f_13180_");
}
