package com.nornelio.dmzsparking.city;

import com.nornelio.dmzsparking.origin.StructureSite;
import com.nornelio.dmzsparking.story.Encounters;
import com.nornelio.dmzsparking.story.StageSite;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The four towns: their structure key, folder and castle flag, in one place. */
public final class Cities {

    /**
     * One town. {@code dir} is the town's folder under
     * {@code data/dmzsparking/structures/}.
     */
    public record Town(ResourceKey<Structure> key, String dir, boolean castle) {
        /** The datapack path to a file inside the town's folder. */
        public String file(String name) {
            // Name is appended as given after a slash; for WEST_CITY, file("a.nbt") gives
            // /data/dmzsparking/structures/west_city_tiles/a.nbt.
            return "/data/dmzsparking/structures/" + dir + "/" + name;
        }
    }

    public static final Town CENTRAL_CITY = new Town(Encounters.CENTRAL_CITY, "central_city", true);
    /**
     * The dir is also the key under which CityBuildout saves a town's progress, so renaming a
     * folder here starts that town's build-out over.
     */
    public static final Town WEST_CITY = new Town(Encounters.WEST_CITY, "west_city_tiles", false);
    public static final Town EAST_CITY = new Town(StageSite.EAST_CITY, "east_city", false);
    public static final Town SATAN_CITY = new Town(Encounters.SATAN_CITY, "satan_city", false);

    /** The four, for the passes that handle every town alike. */
    public static final List<Town> ALL = List.of(CENTRAL_CITY, WEST_CITY, EAST_CITY, SATAN_CITY);

    /**
     * The town's corner: the origin of its fitted piece if there is one, otherwise the
     * minimum corner of the structure start's box.
     */
    public static BlockPos corner(Town town, StructureStart start) {
        StructureSite.Piece fitted = StructureSite.piece(start, town.key().m_135782_().toString());
        // A fitted piece wins, so the corner can differ from the box minimum.
        if (fitted != null) return fitted.origin();
            BoundingBox bb = start.m_73601_();
        return new BlockPos(bb.m_162395_(), bb.m_162396_(), bb.m_162398_());
    }

    private Cities() {}
}
