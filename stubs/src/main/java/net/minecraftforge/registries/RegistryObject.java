// Stand-in for Forge's net.minecraftforge.registries.RegistryObject (Forge can't be had here).
package net.minecraftforge.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A named entry that exists once its registry has been filled; get() gives the created object. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<?>> registryKey;
    private T value;

    RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
    }

    /** An object naming an entry of the registry; it finds the entry once it exists. */
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return new RegistryObject<>(name, registry.getRegistryKey());
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey, String modid) {
        return new RegistryObject<>(name, registryKey);
    }

    void set(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    private T lookup() {
        if (value == null) {
            Object found = RegistryManager.registry((ResourceKey) registryKey).m_7745_(name);
            if (found != null) value = (T) found;
        }
        return value;
    }

    /** The created object; throws when the registry has not been filled yet. */
    @Override
    public T get() {
        T ret = lookup();
        Objects.requireNonNull(ret, () -> "Registry Object not present: " + name);
        return ret;
    }

    public ResourceLocation getId() {
        return name;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ResourceKey<T> getKey() {
        return ResourceKey.create((ResourceKey) registryKey, name);
    }

    public boolean isPresent() {
        return lookup() != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (isPresent()) consumer.accept(get());
    }

    public RegistryObject<T> filter(Predicate<? super T> predicate) {
        // The predicate is ignored in this stub, unlike Forge, which gives an empty RegistryObject
        // when a present value fails the predicate.
        return this;
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        return isPresent() ? Optional.ofNullable(mapper.apply(get())) : Optional.empty();
    }

    public T orElse(T other) {
        return isPresent() ? get() : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        return isPresent() ? get() : other.get();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Optional<Holder<T>> getHolder() {
        return ((Optional) RegistryManager.registry((ResourceKey) registryKey).m_203636_(getKey()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RegistryObject<?> r && r.name.equals(name) && r.registryKey == registryKey;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
