// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome (Minecraft can't be had here).
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * A biome, known here by its id, a temperature, the placed features of each decoration step and
 * the monsters that spawn in it (climate, effects, other spawns and carvers are not modelled). Outside a data load, biomes read from
 * codecs are kept one per id; within one (registry ops) they are the registry's.
 */
public class Biome {
    private static final Map<String, Holder<Biome>> BY_ID = new ConcurrentHashMap<>();

    /** A biome by id ("namespace:path"), as a holder; the same holder for the same id. */
    public static final Codec<Holder<Biome>> CODEC = new Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<Holder<Biome>, T>> decode(
                com.mojang.serialization.DynamicOps<T> ops, T input) {
            if (ops instanceof net.minecraft.resources.RegistryOps)
                return net.minecraft.resources.RegistryOps.<Biome>holder(net.minecraft.core.registries.Registries.f_256952_, null).decode(ops, input);
            return Codec.STRING.decode(ops, input).map(p -> p.mapFirst(Biome::byId));
        }

        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(Holder<Biome> input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return Codec.STRING.encode(input.m_203334_().id(), ops, prefix);
        }
    };
    public static final Codec<Holder<Biome>> f_47431_ = CODEC;

    private final String id;
    private final float temperature;
    /** The ids of the monsters that may spawn here at night. */
    private final List<String> monsters = new ArrayList<>();
    /** The placed features of each decoration step, in step order (a mod may add more). */
    private final List<List<HolderSet<PlacedFeature>>> features = new ArrayList<>();

    public Biome() {
        this("minecraft:plains", 0.8F);
    }

    public Biome(String id, float temperature) {
        this.id = id;
        this.temperature = temperature;
        // The game's own biomes (not read from data here) spawn its plainest monster at night.
        if (id.startsWith("minecraft:")) monsters.add("minecraft:zombie");
    }

    private static Holder<Biome> byId(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        String key = rl == null ? id : rl.toString();
        return BY_ID.computeIfAbsent(key, k -> Holder.direct(new Biome(k, 0.8F)));
    }

    public String id() { return id; }

    /** A biome as its data file gives it: "temperature", the placed features of each step and the monsters its spawners name. */
    public static Biome read(ResourceLocation id, com.google.gson.JsonElement json, net.minecraft.resources.RegistryOps ops) {
        com.google.gson.JsonObject o = json.getAsJsonObject();
        Biome b = new Biome(id.toString(), o.has("temperature") ? o.get("temperature").getAsFloat() : 0.8F);
        b.monsters.clear();
        if (o.has("spawners") && o.getAsJsonObject("spawners").has("monster")) {
            for (com.google.gson.JsonElement m : o.getAsJsonObject("spawners").getAsJsonArray("monster")) {
                b.monsters.add(m.getAsJsonObject().get("type").getAsString());
            }
        }
        if (o.has("features")) {
            Codec<HolderSet<PlacedFeature>> set = net.minecraft.resources.RegistryOps.holderSet(PlacedFeature.REGISTRY, null);
            for (com.google.gson.JsonElement step : o.getAsJsonArray("features")) {
                List<HolderSet<PlacedFeature>> list = new ArrayList<>();
                for (com.google.gson.JsonElement f : step.getAsJsonArray()) list.add(set.parse(ops, f).getOrThrow());
                b.features.add(list);
            }
        }
        return b;
    }

    /** The placed features of the decoration step (ordinal), a list that may be added to. */
    public List<HolderSet<PlacedFeature>> features(int step) {
        while (features.size() <= step) features.add(new ArrayList<>());
        return features.get(step);
    }

    /** The ids of the monsters that may spawn here at night (its spawners' monster list). */
    public List<String> monsters() { return monsters; }

    public float getBaseTemperature() { return temperature; }
    public float m_47554_() { return getBaseTemperature(); }

    /** Cold enough for snow at the position: base temperature, less 0.05 per 30 blocks above y 80, below 0.15. */
    public boolean coldEnoughToSnow(net.minecraft.core.BlockPos pos) {
        float t = temperature;
        if (pos.m_123342_() > 80) t -= (pos.m_123342_() - 80) * 0.05F / 30.0F;
        return t < 0.15F;
    }
    public boolean m_198904_(net.minecraft.core.BlockPos pos) { return coldEnoughToSnow(pos); }

    public boolean warmEnoughToRain(net.minecraft.core.BlockPos pos) { return !coldEnoughToSnow(pos); }

    @Override
    public String toString() { return "Biome[" + id + "]"; }
}
