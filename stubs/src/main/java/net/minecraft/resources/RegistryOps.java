// Stand-in for Minecraft 1.20.1's net.minecraft.resources.RegistryOps (Minecraft can't be had here).
package net.minecraft.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.tags.TagKey;

/**
 * JSON ops that know the registries being read, so that data files name each other's entries by
 * id ("namespace:path") or a tag of them ("#namespace:path"), as the game's data packs do.
 */
public class RegistryOps extends JsonOps {
    private final RegistryAccess registries;

    public RegistryOps(RegistryAccess registries) {
        super(false);
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <E> MappedRegistry<E> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return (MappedRegistry<E>) registries.<E>m_175515_(key);
    }

    /**
     * An entry of a registry: an id names the registry's holder (bound once its file is read), any
     * other value is the entry written out in place (when a direct codec is given).
     */
    public static <E> Codec<Holder<E>> holder(ResourceKey<? extends Registry<E>> key, Supplier<Codec<E>> direct) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
                Optional<String> id = ops.getStringValue(input).result();
                if (id.isPresent()) {
                    ResourceLocation rl = ResourceLocation.m_135820_(id.get());
                    if (rl == null) return DataResult.error(() -> "not an id: " + id.get());
                    // Without the registries at hand the entry is a reference by key (its value is not looked up).
                    if (!(ops instanceof RegistryOps r)) return DataResult.success(Pair.of(new Holder.Reference<>(ResourceKey.create(key, rl), null), input));
                    return DataResult.success(Pair.of(r.<E>registry(key).holder(rl), input));
                }
                if (direct == null) return DataResult.error(() -> "not an id of " + key.m_135782_() + ": " + input);
                return direct.get().decode(ops, input).map(p -> p.mapFirst(Holder::direct));
            }

            @Override
            public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
                Optional<ResourceKey<E>> k = input.m_203543_();
                if (k.isPresent()) return DataResult.success(ops.createString(k.get().m_135782_().toString()));
                return direct == null ? DataResult.error(() -> "an entry without id: " + input)
                        : direct.get().encode(input.m_203334_(), ops, prefix);
            }
        };
    }

    /** Entries of a registry: "#tag", one id, or a list of ids (or entries written out). */
    public static <E> Codec<HolderSet<E>> holderSet(ResourceKey<? extends Registry<E>> key, Supplier<Codec<E>> direct) {
        Codec<Holder<E>> one = holder(key, direct);
        Codec<List<Holder<E>>> many = one.listOf();
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                Optional<String> id = ops.getStringValue(input).result();
                if (id.isPresent() && id.get().startsWith("#")) {
                    ResourceLocation rl = ResourceLocation.m_135820_(id.get().substring(1));
                    if (rl == null || !(ops instanceof RegistryOps r)) return DataResult.error(() -> "no tag " + id.get());
                    return DataResult.success(Pair.of(new HolderSet.Named<>(r.<E>registry(key), TagKey.m_203882_(key, rl)), input));
                }
                if (id.isPresent()) return one.decode(ops, input).map(p -> p.mapFirst(h -> new HolderSet.Direct<>(List.of(h))));
                return many.decode(ops, input).map(p -> p.mapFirst(l -> new HolderSet.Direct<>(new ArrayList<>(l))));
            }

            @Override
            public <T> DataResult<T> encode(HolderSet<E> input, DynamicOps<T> ops, T prefix) {
                if (input instanceof HolderSet.Named<E> named) return DataResult.success(ops.createString("#" + named.key().location()));
                List<Holder<E>> all = new ArrayList<>();
                input.forEach(all::add);
                return many.encode(all, ops, prefix);
            }
        };
    }

    /**
     * A value whose codec is chosen by its "type" id in a registry of kinds; an unknown kind fails
     * with its id.
     */
    public static <K, E> Codec<E> dispatch(ResourceKey<? extends Registry<K>> kinds, Function<? super E, ? extends K> kindOf,
                                           Function<? super K, ? extends Codec<? extends E>> codecOf) {
        return ResourceLocation.f_135803_.<E>dispatch("type", e -> {
            ResourceLocation id = net.minecraftforge.registries.RegistryManager.registry(kinds).m_7981_(kindOf.apply(e));
            return id == null ? new ResourceLocation("minecraft", "unknown") : id;
        }, id -> {
            K kind = net.minecraftforge.registries.RegistryManager.registry(kinds).m_6612_(id).orElse(null);
            Codec<? extends E> codec = kind == null ? null : codecOf.apply(kind);
            return codec != null ? codec : Codec.<E>unit(() -> null).flatXmap(
                    v -> DataResult.error(() -> "unknown " + kinds.m_135782_().m_135815_() + " " + id),
                    v -> DataResult.error(() -> "unknown kind"));
        });
    }
}
