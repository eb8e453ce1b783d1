/*
 * Finds where a town's residents sleep, as world-space bed-head positions. heads uses the "beds"
 * list in the town's plan.json when it exists; otherwise it reads index.json, which maps chunk
 * tiles to template names, loads the .nbt template of every tile a building touches, and pulls the
 * bed heads out of each with headsOf. Either way, only beds that CityRoster.owner assigns to
 * someone are returned. Resources are read from the classpath on every call, with nothing cached.
 * check is a self-test of headsOf.
 */
package com.nornelio.dmzsparking.city.people;

import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.city.Cities;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/**
 * Where the city's people sleep: the bed heads of a town, taken from the bed list in its
 * plan or, without one, read from the tile templates under its buildings.
 */
final class CityBeds {

    private CityBeds() {}

    /**
     * Every owned bed head of the town: the plan's bed list when it has one, otherwise the
     * beds found in the tiles the buildings cover.
     */
    static List<BlockPos> heads(Cities.Town town, CityRoster.Plan plan) {
        List<BlockPos> listed = listed(town);
        // Any non-null list wins, even the empty one returned after a read error; the template
        // scan runs only when the plan or its "beds" key is absent.
        if (listed != null) {
            return listed.stream().filter(candidate -> CityRoster.owner(plan, candidate) != null).toList();
        }
        Map<Long, String> tiles = tiles(town);
        // A linked set keeps first-seen order and visits a tile shared by several buildings only
        // once.
        Set<Long> wanted = new LinkedHashSet<>();
        for (CityRoster.Building b : plan.buildings()) {
            // Covers blocks b.x() to b.x()+15. The shift binds looser than + and -, so this is
            // (b.x()+15)>>4. For example, x=20 touches tiles 1 and 2, while x=32 touches only tile
            // 2.
            for (int x = b.x() >> 4; x <= b.x() + 16 - 1 >> 4; x++) {
                for (int z = b.z() >> 4; z <= b.z() + 16 - 1 >> 4; z++) {
                    wanted.add(key(x, z));
                }
            }
        }
        // A set drops heads that several bed blocks resolve to, keeping their first-seen order.
        Set<BlockPos> heads = new LinkedHashSet<>();
        for (long tile : wanted) {
            String name = tiles.get(tile);
            // A tile the index does not name has no template, so it adds no beds.
            if (name == null) {
                continue;
            }
            try (var in = CityBeds.class.getResourceAsStream(town.file(name + ".nbt"))) {
                if (in != null) {
                    // The tile origin is decoded from the key: the high 32 bits are chunk x, and
                    // the low 32 bits cast to int give the signed chunk z; each is multiplied by
                    // 16 to get block coordinates.
                    heads.addAll(headsOf(
                            NbtIo.m_128939_(in),
                            (int) (tile >> 32) * 16, (int) tile * 16));
                }
            } catch (IOException e) {
                DMZSparking.LOGGER.warn("[City] the tile {} could not be read - its beds are left out: {}",
                        name, e.toString());
            }
        }
        // Only beds with an owner in the plan are kept, in tile order.
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos h : heads) {
            if (CityRoster.owner(plan, h) != null) {
                out.add(h);
            }
        }
        return out;
    }

    /**
     * The bed heads of one structure template, shifted by the tile origin; the palette is
     * {@code palette} or the first of {@code palettes}.
     */
    static List<BlockPos> headsOf(CompoundTag template, int ox, int oz) {
        // Tag type 9 is a list. A template has either one "palette" list of compounds or
        // "palettes", a list of palettes, from which the first is used.
        ListTag palette = template.m_128425_("palette", 9)
                ? template.m_128437_("palette", 10)
                : template.m_128437_("palettes", 9).m_128744_(0);
        List<BlockPos> out = new ArrayList<>();
        for (Tag entry : template.m_128437_("blocks", 10)) {
            CompoundTag block = (CompoundTag) entry;
            // A block's "state" is an index into the palette.
            CompoundTag state = palette.m_128728_(block.m_128451_("state"));
            // Any block id ending in "_bed" counts, so the foot and head halves both pass here.
            if (!state.m_128461_("Name").endsWith("_bed")) {
                continue;
            }
            CompoundTag props = state.m_128469_("Properties");
            Direction facing = Direction.m_122402_(props.m_128461_("facing"));
            ListTag pos = block.m_128437_("pos", 3);
            // An unknown or missing facing makes the Direction lookup return null, and a pos list
            // shorter than three is skipped, so malformed blocks are dropped without failing.
            if (facing != null && pos.size() >= 3) {
                // pos is local to the template; ox and oz move it into town coordinates, and y is
                // unchanged. The part flag tells CityRoster.head whether this block is already the
                // head.
                out.add(CityRoster.head(
                        new BlockPos(ox + pos.m_128763_(0), pos.m_128763_(1), oz + pos.m_128763_(2)),
                        "head".equals(props.m_128461_("part")), facing));
            }
        }
        return out;
    }

    /** The bed list of the town's plan file, or null when the plan or its list is missing. */
    private static List<BlockPos> listed(Cities.Town town) {
        try (var in = CityBeds.class.getResourceAsStream(town.file("plan.json"))) {
            if (in == null) {
                return null;
            }
            com.google.gson.JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Returning null here, as at the missing-plan check, lets heads fall back to the
            // templates.
            if (!root.has("beds")) {
                return null;
            }
            java.util.List<BlockPos> out = new ArrayList<>();
            for (var element : root.getAsJsonArray("beds")) {
                com.google.gson.JsonArray bed = element.getAsJsonArray();
                out.add(new BlockPos(bed.get(0).getAsInt(), bed.get(1).getAsInt(), bed.get(2).getAsInt()));
            }
            return out;
        } catch (IOException | RuntimeException e) {
            DMZSparking.LOGGER.warn("[City] the bed list in {}'s plan could not be read - nobody has a bed: {}",
                    town.dir(), e.toString());
            // Any read or parse error, including a malformed bed entry, gives an empty list rather
            // than null, so the town gets no beds and no template fallback.
            return List.of();
        }
    }

    /** Tile names by chunk key, from the town's {@code index.json}. */
    private static Map<Long, String> tiles(Cities.Town town) {
        Map<Long, String> out = new HashMap<>();
        try (var in = CityBeds.class.getResourceAsStream(town.file("index.json"))) {
            if (in == null) {
                return out;
            }
            for (var element : JsonParser
                    .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("tiles")) {
                com.google.gson.JsonArray entry = element.getAsJsonArray();
                // Entries are [chunkX, chunkZ, name]; shorter ones are skipped, and a later entry
                // with the same coordinates overwrites an earlier one.
                if (entry.size() > 2) {
                    out.put(key(entry.get(0).getAsInt(), entry.get(1).getAsInt()),
                            entry.get(2).getAsString());
                }
            }
        } catch (IOException e) {
            DMZSparking.LOGGER.warn("[City] the city's tile index could not be read - nobody has a bed: {}",
                    e.toString());
        }
        return out;
    }

    private static long key(int x, int z) {
        // The mask stops a negative z from sign-filling the high half: key(1, -2) is
        // 0x00000001_FFFFFFFE, which decodes back to x=1, z=-2.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** Self-test: a tile's beds are read at their head positions, offset by the tile origin. */
    static List<String> check() {
        CompoundTag t = new CompoundTag();
        ListTag palette = new ListTag();
        palette.add(state("minecraft:red_bed", "north", "foot"));
        palette.add(state("minecraft:blue_bed", "east", "head"));
        palette.add(state("minecraft:white_concrete", null, null)); // 2: not a bed
        t.m_128365_("palette", palette);
        ListTag blocks = new ListTag();
        blocks.add(block(2, 3, 10, 0));
        blocks.add(block(5, 8, 5, 1));
        blocks.add(block(1, 3, 1, 2));
        t.m_128365_("blocks", blocks);
        // Trace: the red foot at (2,3,10) facing north, shifted by (32,48), is (34,3,58), and its
        // head is expected one step north at (34,3,57). The blue head at (5,8,5) stays (37,8,53).
        // The concrete is dropped.
        List<BlockPos> heads = headsOf(t, 32, 48);
        if (!heads.equals(List.of(new BlockPos(34, 3, 57), new BlockPos(37, 8, 53)))) {
            return List.of("a tile's bed heads are not read as the city lays the tile: " + heads);
        }
        return List.of();
    }

    private static CompoundTag state(String name, String facing, String part) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", name);
        // A null facing writes no Properties, as for the concrete entry.
        if (facing != null) {
            CompoundTag props = new CompoundTag();
            props.m_128359_("facing", facing);
            props.m_128359_("part", part);
            tag.m_128365_("Properties", props);
        }
        return tag;
    }

    private static CompoundTag block(int x, int y, int z, int state) {
        CompoundTag tag = new CompoundTag();
        ListTag pos = new ListTag();
        pos.add(IntTag.m_128679_(x));
        pos.add(IntTag.m_128679_(y));
        pos.add(IntTag.m_128679_(z));
        tag.m_128365_("pos", pos);
        tag.m_128405_("state", state);
        return tag;
    }
}
