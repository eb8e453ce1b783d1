// Stand-in for Forge's net.minecraftforge.registries.RegisterEvent (Forge can't be had here).
package net.minecraftforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Posted on mod buses once per registry: the time to add entries to it. */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> MappedRegistry<T> getVanillaRegistry() {
        return (MappedRegistry<T>) RegistryManager.registry((ResourceKey) registryKey);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> IForgeRegistry<T> getForgeRegistry() {
        // Unlike Forge, which gives null for a registry that has no Forge registry, this stub
        // always builds a new wrapper, and that wrapper has no default key.
        return new ForgeRegistry<>((ResourceKey) registryKey);
    }

    /** Runs the consumer when this event is for the given registry. */
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (key.equals(registryKey)) {
            consumer.accept((name, value) -> add(key, name, value));
        }
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (key.equals(registryKey)) add(key, name, valueSupplier.get());
    }

    private static <T> void add(ResourceKey<? extends Registry<T>> key, ResourceLocation name, T value) {
        MappedRegistry<T> registry = RegistryManager.registry(key);
        if (registry.m_7804_(name)) {
            throw new IllegalStateException("Duplicate registration " + name + " in " + key.m_135782_());
        }
        registry.add(name, value);
    }

    /** Adds entries to the registry the event is for. */
    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);

        default void register(String name, T value) {
            register(new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), name), value);
        }

        default void register(ResourceKey<T> key, T value) {
            register(key.m_135782_(), value);
        }
    }
}
