/*
 * Assigns a biome to each biome query from VegetaGround, and hands the query to the wrapped inner
 * source when the ground is absent, a valley hint is unmapped, or the column is FAR. A query first
 * checks the valley weight at the column centre. When it is positive, the valley hint picks the
 * biome. Otherwise the cached VegetaRegions column's code picks it, and flat non-sea columns may
 * first become sea or shore from two sampled climate values. Optional biomes are resolved once in
 * the constructor from explicit config, the inner source, or fixed fallbacks.
 */
package com.nornelio.dmzsparking.vegeta;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * 自定义 [BiomeSource]：把〔VegetaGround〕的判定结果换成群系。
 */
public class VegetaBiomeSource extends BiomeSource {

    /**
     * The optional fields write the Optional values as they were configured, not the resolved
     * fallbacks, so an omitted sea or badlands stays omitted when encoded again.
     */
    public static final Codec<VegetaBiomeSource> CODEC = RecordCodecBuilder.create(i -> i.group(
            BiomeSource.f_47888_.fieldOf("inner").forGetter(s -> s.inner),
            Biome.f_47431_.fieldOf("capital").forGetter(s -> s.capital),
            Biome.f_47431_.fieldOf("wall_foot").forGetter(s -> s.wallFoot),
            Biome.f_47431_.fieldOf("green").forGetter(s -> s.green),
            Biome.f_47431_.fieldOf("dry").forGetter(s -> s.dry),
            Biome.f_47431_.fieldOf("rock").forGetter(s -> s.rock),
            Biome.f_47431_.fieldOf("shore").forGetter(s -> s.shore),
            Biome.f_47431_.optionalFieldOf("meadow").forGetter(s -> s.meadow),
            Biome.f_47431_.optionalFieldOf("sea").forGetter(s -> s.seaField),
            Biome.f_47431_.optionalFieldOf("badlands").forGetter(s -> s.badlandsField),
            Biome.f_47431_.optionalFieldOf("east_forest").forGetter(s -> s.eastForestField),
            Biome.f_47431_.optionalFieldOf("violet_forest").forGetter(s -> s.violetForestField)
    ).apply(i, VegetaBiomeSource::new));

    private final BiomeSource inner;
    private final Holder<Biome> capital, wallFoot, green, dry, rock, shore;
    /**
     * Meadow has no resolved copy, so each use falls back to green through orElse.
     */
    private final Optional<Holder<Biome>> meadow;
    /**
     * The raw configured values are kept only for the codec getters, so the config is written back
     * unchanged.
     */
    private final Optional<Holder<Biome>> seaField;
    private final Optional<Holder<Biome>> badlandsField;
    private final Optional<Holder<Biome>> eastForestField;
    private final Optional<Holder<Biome>> violetForestField;
    /**
     * These are the resolved counterparts of the Optionals above, fixed at construction and
     * returned by the lookups.
     */
    private final Holder<Biome> sea, badlands;
    private final Holder<Biome> eastForest;
    private final Holder<Biome> violetForest;

    public VegetaBiomeSource(BiomeSource inner, Holder<Biome> capital, Holder<Biome> wallFoot,
                             Holder<Biome> green, Holder<Biome> dry, Holder<Biome> rock,
                             Holder<Biome> shore, Optional<Holder<Biome>> meadow,
                             Optional<Holder<Biome>> sea, Optional<Holder<Biome>> badlands,
                             Optional<Holder<Biome>> eastForest,
                             Optional<Holder<Biome>> violetForest) {
        this.inner = inner;
        this.capital = capital;
        this.wallFoot = wallFoot;
        this.green = green;
        this.dry = dry;
        this.rock = rock;
        this.shore = shore;
        this.meadow = meadow;
        this.seaField = sea;
        this.badlandsField = badlands;
        this.eastForestField = eastForest;
        // 未显式配置时，从内层群系源里找同名群系，找不到则退回 shore / rock
        this.sea = sea.orElseGet(() -> innerBiome(inner, "vegeta_sea", shore));
        this.badlands = badlands.orElseGet(() -> innerBiome(inner, "vegeta_badlands", rock));
        // This must be assigned before violetForest, which defaults to it. For example, with
        // neither configured, violetForest equals eastForest, which equals green.
        this.eastForest = eastForest.orElse(green);
        this.violetForestField = violetForest;
        // 未配置紫森林时沿用东森林
        this.violetForest = violetForest.orElse(this.eastForest);
    }

    /**
     * Searches the inner source's biome holders for the first one whose key matches
     * dmzsparking:name and otherwise returns the fallback. For example, with no vegeta_sea in the
     * inner set, sea becomes shore.
     */
    private static Holder<Biome> innerBiome(BiomeSource inner, String name, Holder<Biome> fallback) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dmzsparking", name);
        return inner.m_207840_().stream().filter(h -> h.m_203373_(id)).findFirst().orElse(fallback);
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return CODEC;
    }

    // 列出本群系源可能返回的全部群系（内层群系源的加上本类自己的）
    @Override
    protected java.util.stream.Stream<Holder<Biome>> m_274359_() {
        // The stream holds the inner biomes, then the ten resolved holders, then meadow if
        // configured. distinct() drops repeats, such as when sea resolved to an inner biome or
        // violetForest equals eastForest.
        return java.util.stream.Stream.concat(
                java.util.stream.Stream.concat(inner.m_207840_().stream(),
                        java.util.stream.Stream.of(capital, wallFoot, green, dry, rock, shore,
                                sea, badlands, eastForest, violetForest)),
                meadow.stream()).distinct();
    }

    @Override
    public Holder<Biome> m_203407_(int qx, int qy, int qz, Climate.Sampler sampler) {
        VegetaGround ground = VegetaGround.get();
        if (ground == null) return inner.m_203407_(qx, qy, qz, sampler);
        // quart 坐标换成方块坐标，取格中心（+2 方块）
        int x = QuartPos.m_175402_(qx) + 2;
        int z = QuartPos.m_175402_(qz) + 2;
        // Valley results skip the FAR and climate checks. Pick code 0 sends the query to the inner
        // source, not to the region map.
        if (valleyDecides(ground, x, z)) {
            return switch (pick(ground, x, z)) {
                case 1 -> capital;
                case 2 -> wallFoot;
                case 3 -> green;
                case 4 -> dry;
                case 5 -> rock;
                case 6 -> shore;
                case 7 -> meadow.orElse(green);
                default -> inner.m_203407_(qx, qy, qz, sampler);
            };
        }
        VegetaRegions.Column ridge = ground.regions().cached(x, z);
        int rc = ridge.code();
        if (rc == VegetaRegions.FAR) return inner.m_203407_(qx, qy, qz, sampler);
        // 平坦的非海区域按气候采样放出海洋与海岸
        if (rc != VegetaRegions.SEA && ridge.sea() < 0.05
                && ridge.mountain() < 0.1 && !ridge.violetRaised()) {
            // The climate is sampled only for flat non-sea columns without violet raising. One
            // sampled value below -0.19 gives sea before shore is tested, and shore needs another
            // value within 0.05 of zero.
            Climate.TargetPoint tp = sampler.m_183445_(qx, qy, qz);
            if (Climate.m_186796_(tp.f_187005_()) < -0.19f) return sea;
            if (Math.abs(Climate.m_186796_(tp.f_187008_())) <= 0.05f) return shore;
        }
        return region(rc);
    }

    /** 区域码 → 群系。 */
    private Holder<Biome> region(int code) {
        // FAR is returned earlier, so it never gets here. Any code not listed maps to dry.
        return switch (code) {
            case VegetaRegions.GREEN -> green;
            case VegetaRegions.CRAGS -> rock;
            case VegetaRegions.MEADOW -> meadow.orElse(green);
            case VegetaRegions.SEA -> sea;
            case VegetaRegions.BADLANDS -> badlands;
            case VegetaRegions.EAST_FOREST -> eastForest;
            case VegetaRegions.VIOLET_FOREST -> violetForest;
            default -> dry;
        };
    }

    /** 谷内权重大于 0 时由谷内判定决定群系。 */
    public static boolean valleyDecides(VegetaGround ground, int x, int z) {
        // A weight of zero or below leaves the column to the region map.
        return ground.weight(x, z) > 0;
    }

    /** 谷内提示码 → 群系编号（0 交给内层群系源）。 */
    public static int pick(VegetaGround ground, int x, int z) {
        // The returned numbers must match the switch in the biome lookup. For example, HINT_SHORE
        // gives 6, which gives shore. Any other hint gives 0, which defers to the inner source.
        return switch (ground.hint(x, z)) {
            case VegetaGround.HINT_GREEN -> 3;
            case VegetaGround.HINT_DRY -> 4;
            case VegetaGround.HINT_ROCK -> 5;
            case VegetaGround.HINT_SHORE -> 6;
            case VegetaGround.HINT_CAPITAL -> 1;
            case VegetaGround.HINT_MEADOW -> 7;
            default -> 0;
        };
    }
}
