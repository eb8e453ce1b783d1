package com.nornelio.dmzsparking.structure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * The marker {@code .json} next to a {@code .schem}: where the fighters stand, where the
 * announcer is. Marker positions are in local structure coordinates (1:1 to the .schem),
 * so they can be added to the {@link StructurePlacer} origin directly.
 */
public final class StructureMarkers {

    /** Logical marker names mapped to their older field names, read as a fallback. */
    private static final Map<String, String> OLD_NAMES = Map.of(
            "ring_center", "ringmitte",
            "announcer", "ansager",
            "fight_position", "kampfposition",
            "stand", "tribuene");

    /**
     * Filled on the first request for an id and only ever added to here, so each marker file is
     * parsed at most once and every caller for that id gets the same instance.
     */
    private static final Map<String, StructureMarkers> CACHE = new HashMap<>();

    private final Map<String, List<BlockPos>> points;

    private StructureMarkers(final Map<String, List<BlockPos>> points) {
        this.points = points;
    }

    /** Loads (and caches) the markers belonging to an entry. Never null — can be empty. */
    public static synchronized StructureMarkers of(final Structures.Entry entry) {
        StructureMarkers cached = CACHE.get(entry.id());
        if (cached != null) {
            return cached;
        }
        StructureMarkers loaded = load(entry);
        CACHE.put(entry.id(), loaded);
        return loaded;
    }

    private static StructureMarkers load(final Structures.Entry entry) {
        String path = entry.markerPath();
        if (path == null) {
            // No marker file is named: this empty result is cached too, so the path is not
            // consulted again.
            return new StructureMarkers(Collections.emptyMap());
        }
        try (InputStream in = DMZSparking.class.getResourceAsStream(path)) {
            if (in == null) {
                DMZSparking.LOGGER.warn("[Markers] {} names {}, but the file is missing.",
                        entry.id(), path);
                return new StructureMarkers(Collections.emptyMap());
            }
            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, List<BlockPos>> out = new HashMap<>();
            // Current field name first, the old field name as a fallback.
            for (Map.Entry<String, String> pair : OLD_NAMES.entrySet()) {
                // Only the four names in OLD_NAMES are read; any other field in the file is
                // ignored.
                List<BlockPos> found = points(json, pair.getKey());
                // The old name is tried whenever the current one yields no point, so a current
                // field that is present but empty or too short also falls back.
                if (found.isEmpty()) {
                    found = points(json, pair.getValue());
                }
                if (!found.isEmpty()) {
                    out.put(pair.getKey(), found);
                }
            }
            DMZSparking.LOGGER.info("[Markers] {}: {}", entry.id(),
                    out.isEmpty() ? "no markers" : out.keySet());
            // Any failure, such as a missing file, malformed JSON or a non-numeric coordinate,
            // ends in an empty result rather than an exception, and that empty result is cached
            // like a good one.
            return new StructureMarkers(Collections.unmodifiableMap(out));
        } catch (Exception ex) {
            DMZSparking.LOGGER.error("[Markers] {} is unreadable.", path, ex);
            return new StructureMarkers(Collections.emptyMap());
        }
    }

    /** Reads a single point or a point list from the marker file. */
    private static List<BlockPos> points(final JsonObject json, final String fieldRef) {
        if (!json.has(fieldRef) || !json.get(fieldRef).isJsonArray()) {
            return List.of();
        }
        JsonArray array = json.getAsJsonArray(fieldRef);
        if (array.isEmpty()) {
            return List.of();
        }
        // List of points: the first element is itself an array.
        if (array.get(0).isJsonArray()) {
            List<BlockPos> out = new ArrayList<>();
            for (JsonElement element : array) {
                BlockPos pos = point(element.getAsJsonArray());
                if (pos != null) {
                    out.add(pos);
                }
            }
            return List.copyOf(out);
        }
        BlockPos pos = point(array);
        return pos == null ? List.of() : List.of(pos);
    }

    private static BlockPos point(final JsonArray array) {
        // Fewer than three numbers give no point, and anything after the third is ignored. For
        // example, [4, 1, -2] becomes (4, 1, -2) and [4, 1] is skipped.
        if (array.size() < 3) {
            return null;
        }
        return new BlockPos(array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt());
    }

    /**
     * The first point of a field as an offset relative to the origin from
     * {@link StructurePlacer#originOf} — {@code null} if the structure has no such marker.
     */
    public BlockPos firstOffset(final String name) {
        List<BlockPos> entries = points.get(name);
        // A missing field gives null here but an empty list from allOffsets.
        return entries == null || entries.isEmpty() ? null : entries.get(0);
    }

    /** All points of a field, e.g. the positions on the stands. */
    public List<BlockPos> allOffsets(final String name) {
        return points.getOrDefault(name, List.of());
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public Set<String> names() {
        return points.keySet();
    }
}
