// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome (Minecraft can't be had here).
package net.minecraft.world.level.biome;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/**
 * A biome, known here by its id and a temperature (climate and effects data are not modelled).
 * Biomes read from codecs are kept one per id.
 */
public class Biome {
    private static final Map<String, Holder<Biome>> BY_ID = new ConcurrentHashMap<>();

    /** A biome by id ("namespace:path"), as a holder; the same holder for the same id. */
    public static final Codec<Holder<Biome>> CODEC = Codec.STRING.xmap(Biome::byId, h -> h.m_203334_().id());
    public static final Codec<Holder<Biome>> f_47431_ = CODEC;

    private final String id;
    private final float temperature;

    public Biome() {
        this("minecraft:plains", 0.8F);
    }

    public Biome(String id, float temperature) {
        this.id = id;
        this.temperature = temperature;
    }

    private static Holder<Biome> byId(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        String key = rl == null ? id : rl.toString();
        return BY_ID.computeIfAbsent(key, k -> Holder.direct(new Biome(k, 0.8F)));
    }

    public String id() { return id; }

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
