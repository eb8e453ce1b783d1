// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** What reading or writing a piece may need. */
public record StructurePieceSerializationContext(ResourceManager f_192761_, RegistryAccess f_192762_,
                                                 StructureTemplateManager f_192763_) {
    public ResourceManager resourceManager() { return f_192761_; }
    public RegistryAccess registryAccess() { return f_192762_; }
    public StructureTemplateManager structureTemplateManager() { return f_192763_; }
}
