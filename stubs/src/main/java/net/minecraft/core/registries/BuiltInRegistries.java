// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries (Minecraft can't be had here).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The registries filled by code (blocks, items, entity types, sounds, effects); entries are added as they register. */
public final class BuiltInRegistries {
    private BuiltInRegistries() {
    }

    private static <T> Registry<T> make(String name) {
        ResourceKey<Registry<T>> key = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", name));
        // Shared with Forge's registries (ForgeRegistries, DeferredRegister) for the same key.
        return net.minecraftforge.registries.RegistryManager.registry(key);
    }

    // Blocks and items are defaulted registries: an unknown id gives air.
    public static final Registry<Block> f_256975_ = ((MappedRegistry<Block>) BuiltInRegistries.<Block>make("block"))
            .defaultTo(new ResourceLocation("minecraft", "air"));
    public static final Registry<Item> f_257033_ = ((MappedRegistry<Item>) BuiltInRegistries.<Item>make("item"))
            .defaultTo(new ResourceLocation("minecraft", "air"));
    public static final Registry<EntityType<?>> f_256780_ = make("entity_type");
    public static final Registry<SoundEvent> f_256894_ = make("sound_event");
    public static final Registry<MobEffect> f_256974_ = make("mob_effect");

    // Vanilla's own entries are there from bootstrap on, before anything looks them up: the classes
    // holding them register as they load.
    static {
        for (String holder : new String[] {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.sounds.SoundEvents"}) {
            try {
                Class.forName(holder, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }
}
