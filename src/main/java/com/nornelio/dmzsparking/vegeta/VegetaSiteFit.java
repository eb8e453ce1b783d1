/*
 * Prepares the terrain fitting used by Vegeta template structures. samples picks the footprint
 * points that stand on ground, terrain builds a piece that reshapes the ground under a site using
 * the shared fit limits, and placed creates the template piece itself at the same origin and
 * rotation.
 */
package com.nornelio.dmzsparking.vegeta;

import com.dragonminez.server.world.structure.fitted.FittedTemplatePiece;
import com.dragonminez.server.world.structure.fitted.TemplateShape;
import com.dragonminez.server.world.structure.fitted.TerrainFit;
import com.dragonminez.server.world.structure.fitted.TerrainFitPiece;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Shared Vegeta terrain-fit construction for template structures. */
final class VegetaSiteFit {
    static final int SAMPLE_STEP = 4;
    static final int FOUNDATION = 32;
    static final int CARVE = 24;
    static final float SLOPE = 1.0F;

    private VegetaSiteFit() {}

    static StructureTemplate template(StructureTemplateManager templates, ResourceLocation id) {
        return templates.m_230359_(id);
    }

    static List<int[]> samples(StructureTemplate template, int ground) {
        TemplateShape shape = TemplateShape.of(template);
        List<int[]> points = new ArrayList<>();
        // The sparse pass starts two cells in and tests every fourth cell on each axis, so a 10x10
        // footprint tests x and z at 2 and 6, four points in all.
        for (int z = 2; z < shape.sizeZ(); z += SAMPLE_STEP)
            for (int x = 2; x < shape.sizeX(); x += SAMPLE_STEP)
                if (shape.isGrounded(x, z, ground)) points.add(new int[]{x, z});
        // The full scan runs only when the sparse grid found no grounded cell, so small or thin
        // footprints still yield samples.
        if (points.isEmpty())
            for (int z = 0; z < shape.sizeZ(); z++)
                for (int x = 0; x < shape.sizeX(); x++)
                    if (shape.isGrounded(x, z, ground)) points.add(new int[]{x, z});
        // When no cell is grounded, the footprint centre is used, so the returned list is never
        // empty.
        if (points.isEmpty()) points.add(new int[]{shape.sizeX() / 2, shape.sizeZ() / 2});
        return points;
    }

    static boolean grounded(StructureTemplate template, int x, int z, int ground) {
        return TemplateShape.of(template).isGrounded(x, z, ground);
    }

    static StructurePiece terrain(ResourceLocation id, BlockPos origin, Rotation rotation, BoundingBox box, int ground,
            int skirt) {
        // Only rotation, origin, box, ground and skirt come from the caller; the remaining site
        // settings are zero or empty arrays.
        com.dragonminez.server.world.structure.fitted.SitePlan site =
                new com.dragonminez.server.world.structure.fitted.SitePlan(rotation, origin, origin.m_6630_(ground), box,
                        ground, skirt, 0.0D, 0.0F, new int[0], new int[0], new int[0]);
        // The fit uses the caller's ground and skirt with the shared SLOPE, FOUNDATION and CARVE
        // limits.
        return new TerrainFitPiece(id, site, new TerrainFit(ground, 0, skirt, SLOPE, FOUNDATION, CARVE, false));
    }

    static StructurePiece placed(StructureTemplateManager templates, ResourceLocation id, BlockPos origin,
            Rotation rotation) {
        return new FittedTemplatePiece(templates, id, origin, rotation);
    }
}
