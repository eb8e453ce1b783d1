// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** How a template is placed: mirror, rotation, pivot, box, and flags. */
public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = BlockPos.f_121853_;
    private boolean ignoreEntities;
    private BoundingBox boundingBox;
    private boolean keepLiquids = true;
    private boolean knownShape;
    private boolean finalizeEntities;
    private RandomSource random;

    public StructurePlaceSettings() {
    }

    public StructurePlaceSettings setMirror(Mirror m) { this.mirror = m; return this; }

    public StructurePlaceSettings setRotation(Rotation r) { this.rotation = r; return this; }
    public StructurePlaceSettings m_74379_(Rotation r) { return setRotation(r); }

    public StructurePlaceSettings setRotationPivot(BlockPos p) { this.rotationPivot = p; return this; }

    public StructurePlaceSettings setIgnoreEntities(boolean b) { this.ignoreEntities = b; return this; }
    public StructurePlaceSettings m_74392_(boolean b) { return setIgnoreEntities(b); }

    public StructurePlaceSettings setBoundingBox(BoundingBox b) { this.boundingBox = b; return this; }

    public StructurePlaceSettings setKeepLiquids(boolean b) { this.keepLiquids = b; return this; }

    public StructurePlaceSettings setKnownShape(boolean b) { this.knownShape = b; return this; }

    public StructurePlaceSettings setFinalizeEntities(boolean b) { this.finalizeEntities = b; return this; }

    public StructurePlaceSettings setRandom(RandomSource r) { this.random = r; return this; }

    public Mirror getMirror() { return mirror; }
    public Mirror m_74401_() { return getMirror(); }

    public Rotation getRotation() { return rotation; }
    public Rotation m_74404_() { return getRotation(); }

    public BlockPos getRotationPivot() { return rotationPivot; }

    public boolean isIgnoreEntities() { return ignoreEntities; }
    public boolean m_74408_() { return isIgnoreEntities(); }

    public BoundingBox getBoundingBox() { return boundingBox; }
    public BoundingBox m_74409_() { return getBoundingBox(); }

    public boolean getKnownShape() { return knownShape; }
    public boolean m_74410_() { return getKnownShape(); }

    public boolean shouldKeepLiquids() { return keepLiquids; }
    public boolean m_74413_() { return shouldKeepLiquids(); }

    public boolean shouldFinalizeEntities() { return finalizeEntities; }

    public RandomSource getRandom(BlockPos pos) {
        if (random != null) return random;
        // A position seeds the random with its packed long here, whereas Minecraft seeds it with
        // Mth.getSeed of the position. Palette picks therefore differ from the game's for the same
        // spot.
        return pos == null ? RandomSource.m_216327_() : RandomSource.m_216335_(pos.m_121878_());
    }

    /** One of the palettes, picked by the position's random. */
    public StructureTemplate.Palette getRandomPalette(List<StructureTemplate.Palette> palettes, BlockPos pos) {
        int n = palettes.size();
        if (n == 0) throw new IllegalStateException("No palettes");
        return palettes.get(n == 1 ? 0 : getRandom(pos).m_188503_(n));
    }
    public StructureTemplate.Palette m_74387_(List<StructureTemplate.Palette> palettes, BlockPos pos) {
        return getRandomPalette(palettes, pos);
    }

    public StructurePlaceSettings copy() {
        StructurePlaceSettings s = new StructurePlaceSettings();
        s.mirror = mirror;
        s.rotation = rotation;
        s.rotationPivot = rotationPivot;
        s.ignoreEntities = ignoreEntities;
        s.boundingBox = boundingBox;
        s.keepLiquids = keepLiquids;
        s.knownShape = knownShape;
        s.finalizeEntities = finalizeEntities;
        s.random = random;
        return s;
    }
}
