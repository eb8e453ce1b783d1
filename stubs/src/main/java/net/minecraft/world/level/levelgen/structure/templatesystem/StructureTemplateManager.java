// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/**
 * Templates by id. A template is looked up in memory, then in the generated folder (when one is
 * set), then in the class path resources {@code data/<namespace>/structures/<path>.nbt}.
 */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> structureRepository = new ConcurrentHashMap<>();
    private final Path generatedDir;

    public StructureTemplateManager() {
        this(null);
    }

    public StructureTemplateManager(Path generatedDir) {
        this.generatedDir = generatedDir;
    }

    /** A template by id, made empty (and kept) when none exists. */
    public StructureTemplate getOrCreate(ResourceLocation id) {
        Optional<StructureTemplate> t = get(id);
        if (t.isPresent()) return t.get();
        StructureTemplate made = new StructureTemplate();
        structureRepository.put(id, Optional.of(made));
        return made;
    }
    public StructureTemplate m_230359_(ResourceLocation id) { return getOrCreate(id); }

    public Optional<StructureTemplate> get(ResourceLocation id) {
        // The stub looks in memory, then the generated folder, then the class path; the game reads
        // data pack resources through its resource manager instead of the class path, and logs
        // failed reads that this stub turns into a silent empty result.
        return structureRepository.computeIfAbsent(id, this::tryLoad);
    }
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) { return get(id); }

    private Optional<StructureTemplate> tryLoad(ResourceLocation id) {
        if (generatedDir != null) {
            // Unlike the game, the id's path is not checked for being normalized and portable
            // before it is resolved here or in save.
            Path p = generatedDir.resolve(id.m_135827_()).resolve("structures").resolve(id.m_135815_() + ".nbt");
            if (Files.isRegularFile(p)) {
                try (InputStream in = Files.newInputStream(p)) {
                    return Optional.of(read(NbtIo.m_128939_(in)));
                } catch (IOException e) {
                    return Optional.empty();
                }
            }
        }
        String res = "/data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        try (InputStream in = StructureTemplateManager.class.getResourceAsStream(res)) {
            if (in == null) return Optional.empty();
            return Optional.of(read(NbtIo.m_128939_(in)));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    public StructureTemplate readStructure(CompoundTag tag) { return read(tag); }

    private static StructureTemplate read(CompoundTag tag) {
        StructureTemplate t = new StructureTemplate();
        // The tag is loaded as it is, whereas the game first upgrades it by its data version
        // through the data fixer and loads it against a block lookup.
        t.load(tag);
        return t;
    }

    /** Writes the template to the generated folder; false when there is none or writing fails. */
    public boolean save(ResourceLocation id) {
        Optional<StructureTemplate> t = structureRepository.getOrDefault(id, Optional.empty());
        if (t.isEmpty() || generatedDir == null) return false;
        Path p = generatedDir.resolve(id.m_135827_()).resolve("structures").resolve(id.m_135815_() + ".nbt");
        try {
            Files.createDirectories(p.getParent());
            try (OutputStream out = Files.newOutputStream(p)) {
                NbtIo.m_128947_(t.get().save(new CompoundTag()), out);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void remove(ResourceLocation id) { structureRepository.remove(id); }
}
