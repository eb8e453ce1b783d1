// Stand-in for Minecraft 1.20.1's net.minecraft.resources.RegistryDataLoader (Minecraft can't be had here).
package net.minecraft.resources;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

/**
 * Reads the world generation data of the packs (data/&lt;namespace&gt;/worldgen/&lt;kind&gt;/*.json,
 * their tags under tags/worldgen and Forge's add_features biome modifiers) into a server's
 * registries, the entity type and item tags (tags/entity_types, tags/items) into the entries they
 * name, the dimension types (data/&lt;namespace&gt;/dimension_type/*.json), and the dimension
 * files (data/&lt;namespace&gt;/dimension/*.json). Files name each
 * other by id; what is named and never read stays a vanilla entry this stand-in does not hold: a
 * biome with no features, a configured feature that places nothing. A file that cannot be read is
 * reported and left out.
 */
public final class RegistryDataLoader {
    private RegistryDataLoader() {
    }

    static {
        net.minecraft.world.level.biome.BiomeSource.bootstrap();
        net.minecraft.world.level.chunk.ChunkGenerator.bootstrap();
        net.minecraft.world.level.levelgen.DensityFunctions.bootstrap();
        net.minecraft.world.level.levelgen.placement.PlacementModifierType.bootstrap();
        net.minecraft.world.level.levelgen.structure.StructureType.bootstrap();
        net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType.bootstrap();
    }

    /** Loads the data into the registries; gives back the dimensions read, by id. */
    public static Map<ResourceLocation, LevelStem> load(ResourceManager resources, RegistryAccess registries) {
        // Minecraft's load takes a list of registry descriptions and returns frozen registries;
        // this one fills the registries it is given and returns only the dimensions it read.
        RegistryOps ops = new RegistryOps(registries);
        Map<ResourceLocation, Resource> worldgen = resources.m_214159_("worldgen", id -> id.m_135815_().endsWith(".json"));
        read(worldgen, "processor_list", ops, Registries.f_257011_, StructureProcessorList.DIRECT_CODEC);
        read(worldgen, "template_pool", ops, StructureTemplatePool.REGISTRY, StructureTemplatePool.DIRECT_CODEC);
        read(worldgen, "noise_settings", ops, NoiseGeneratorSettings.REGISTRY, NoiseGeneratorSettings.DIRECT_CODEC);
        read(worldgen, "configured_feature", ops, ConfiguredFeature.REGISTRY, ConfiguredFeature.DIRECT_CODEC);
        read(worldgen, "placed_feature", ops, PlacedFeature.REGISTRY, PlacedFeature.DIRECT_CODEC);
        MappedRegistry<Biome> biomes = ops.registry(Registries.f_256952_);
        files(worldgen, "worldgen/biome/").forEach((id, json) -> {
            try {
                biomes.bind(id, Biome.read(id, json, ops));
            } catch (RuntimeException e) {
                System.out.println("[worldgen] biome " + id + " could not be read: " + e.getMessage());
            }
        });
        read(worldgen, "structure", ops, Registries.f_256944_, Structure.DIRECT_CODEC);
        read(worldgen, "structure_set", ops, Registries.f_256998_, StructureSet.DIRECT_CODEC);
        Map<ResourceLocation, Resource> tags = resources.m_214159_("tags/worldgen", id -> id.m_135815_().endsWith(".json"));
        tags(files(tags, "tags/worldgen/biome/"), biomes, Registries.f_256952_);
        tags(files(tags, "tags/worldgen/structure/"), ops.<Structure>registry(Registries.f_256944_), Registries.f_256944_);
        // Minecraft loads tags apart from this loader, through its tag manager; here entity type
        // and item tags are read along with the worldgen ones.
        Map<ResourceLocation, Resource> entryTags = resources.m_214159_("tags", id -> id.m_135815_().endsWith(".json"));
        tags(files(entryTags, "tags/entity_types/"),
                (MappedRegistry<net.minecraft.world.entity.EntityType<?>>) net.minecraft.core.registries.BuiltInRegistries.f_256780_,
                Registries.f_256939_);
        tags(files(entryTags, "tags/items/"),
                (MappedRegistry<net.minecraft.world.item.Item>) net.minecraft.core.registries.BuiltInRegistries.f_257033_, Registries.ITEM);
        read(resources.m_214159_("dimension_type", id -> id.m_135815_().endsWith(".json")), "", "dimension_type", ops,
                Registries.f_256787_, net.minecraft.world.level.dimension.DimensionType.DIRECT_CODEC);
        Map<ResourceLocation, LevelStem> stems = new LinkedHashMap<>();
        files(resources.m_214159_("dimension", id -> id.m_135815_().endsWith(".json")), "dimension/").forEach((id, json) ->
                LevelStem.CODEC.parse(ops, json).resultOrPartial(e -> System.out.println("[worldgen] dimension " + id + " could not be read: " + e))
                        .ifPresent(stem -> stems.put(id, stem)));
        // Named but never read: vanilla's own entries, which are not held here (plains is the
        // biome of the levels that have no dimension file).
        biomes.holder(new ResourceLocation("minecraft", "plains"));
        // Minecraft reads vanilla entries from its own pack and fails to freeze a registry that
        // still has unbound ids; here each unbound biome instead becomes a placeholder with no
        // features.
        for (ResourceLocation id : biomes.unbound()) biomes.bind(id, new Biome(id.toString(), 0.8F));
        MappedRegistry<ConfiguredFeature<?, ?>> configured = ops.registry(ConfiguredFeature.REGISTRY);
        // Likewise, each configured feature that is named but never read becomes a no-op here,
        // where Minecraft would fail on the unbound id.
        for (ResourceLocation id : configured.unbound()) configured.bind(id, new ConfiguredFeature<>(Feature.NO_OP, NoneFeatureConfiguration.INSTANCE));
        Codec<HolderSet<Biome>> biomeSet = RegistryOps.holderSet(Registries.f_256952_, null);
        Codec<HolderSet<PlacedFeature>> featureSet = RegistryOps.holderSet(PlacedFeature.REGISTRY, null);
        files(resources.m_214159_("forge/biome_modifier", id -> id.m_135815_().endsWith(".json")), "forge/biome_modifier/").forEach((id, json) -> {
            // Forge's add_features: the features join the biomes' list of that step.
            var o = json.getAsJsonObject();
            // Only forge:add_features is applied; other Forge modifier types, such as
            // forge:remove_features and forge:add_spawns, are skipped.
            if (!"forge:add_features".equals(o.get("type").getAsString())) return;
            int step = GenerationStep.Decoration.CODEC.parse(ops, o.get("step")).getOrThrow().ordinal();
            HolderSet<PlacedFeature> features = featureSet.parse(ops, o.get("features")).getOrThrow();
            for (Holder<Biome> b : biomeSet.parse(ops, o.get("biomes")).getOrThrow())
                if (b.m_203334_() != null) b.m_203334_().features(step).add(features);
        });
        return stems;
    }

    private static <T> void read(Map<ResourceLocation, Resource> all, String kind, RegistryOps ops,
                                 net.minecraft.resources.ResourceKey<? extends Registry<? extends T>> key, Codec<T> codec) {
        read(all, "worldgen/", kind, ops, key, codec);
    }

    private static <T> void read(Map<ResourceLocation, Resource> all, String folder, String kind, RegistryOps ops,
                                 net.minecraft.resources.ResourceKey<? extends Registry<? extends T>> key, Codec<T> codec) {
        MappedRegistry<T> registry = ops.registry(key);
        // A file that fails to parse is printed and skipped, where Minecraft's loader collects the
        // errors and throws once every registry is loaded.
        files(all, folder + kind + "/").forEach((id, json) -> codec.parse(ops, json)
                .resultOrPartial(e -> System.out.println("[worldgen] " + kind + " " + id + " could not be read: " + e))
                .ifPresent(value -> registry.bind(id, value)));
    }

    /** The JSON files of one folder, by the id they give their entry. */
    private static Map<ResourceLocation, JsonElement> files(Map<ResourceLocation, Resource> all, String folder) {
        Map<ResourceLocation, JsonElement> out = new LinkedHashMap<>();
        all.forEach((file, resource) -> {
            String path = file.m_135815_();
            if (!path.startsWith(folder)) return;
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(folder.length(), path.length() - ".json".length()));
            try (Reader reader = new java.io.InputStreamReader(resource.m_215507_(), java.nio.charset.StandardCharsets.UTF_8)) {
                out.put(id, JsonParser.parseReader(reader));
            } catch (Exception e) {
                System.out.println("[worldgen] " + file + " could not be read: " + e);
            }
        });
        return out;
    }

    /** Binds the tags of the files (values are ids, "#tags" or {"id": …}) to their entries. */
    private static <T> void tags(Map<ResourceLocation, JsonElement> files, MappedRegistry<T> registry,
                                 net.minecraft.resources.ResourceKey<? extends Registry<T>> keyOf) {
        Map<String, Set<String>> members = new LinkedHashMap<>();
        files.forEach((tag, json) -> {
            Set<String> ids = new HashSet<>();
            for (JsonElement v : json.getAsJsonObject().getAsJsonArray("values"))
                ids.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
            members.put(tag.toString(), ids);
        });
        for (String tag : members.keySet()) {
            List<String> open = new ArrayList<>(members.get(tag));
            Set<String> seen = new HashSet<>();
            TagKey<T> key = TagKey.m_203882_(keyOf, new ResourceLocation(tag));
            while (!open.isEmpty()) {
                String id = open.remove(open.size() - 1);
                if (!seen.add(id)) continue;
                if (id.startsWith("#")) open.addAll(members.getOrDefault(new ResourceLocation(id.substring(1)).toString(), Set.of()));
                else registry.holder(new ResourceLocation(id)).bindTags(List.of(key));
            }
        }
    }
}
