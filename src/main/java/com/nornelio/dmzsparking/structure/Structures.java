package com.nornelio.dmzsparking.structure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The structure index ({@code data/dmzsparking/structures/index.json}): which .schem
 * structures exist — named, with dimensions and markers. It is generated with
 * {@code Tools/strukturen_index.py}.
 */
public final class Structures {

    private static final String PATH = "/data/dmzsparking/structures/index.json";
    private static final String FOLDER = "/data/dmzsparking/structures/";

    /**
     * Null until the first call; after that the index is never reread, even if loading failed.
     */
    private static Map<String, Entry> directory;

    /**
     * One structure: id, file names (relative to the data/…/structures/ folder),
     * size in blocks.
     */
    public record Entry(String id, String file, String name, String marker, int width, int height, int length) {

        /** classpath path of the .schem. */
        public String schematicPath() {
            return FOLDER + file;
        }

        /** classpath path of the {@code .json} with the markers; {@code null} if there is none. */
        public String markerPath() {
            return marker == null ? null : FOLDER + marker;
        }

        /** Number of block cells. */
        public long volume() {
            // long avoids int overflow: 2000 x 2000 x 1000 is 4e9, above the int maximum.
            return (long) width * height * length;
        }

        /** "width x height x length". */
        public String dimensions() {
            return width + "x" + height + "x" + length;
        }
    }

    private Structures() {
    }

    /** Lazily read, cached. */
    public static synchronized Map<String, Entry> everyEntry() {
        if (directory != null) {
            return directory;
        }
        Map<String, Entry> found = new LinkedHashMap<>();
        try (InputStream in = DMZSparking.class.getResourceAsStream(PATH)) {
            if (in == null) {
                DMZSparking.LOGGER.error("[Structures] {} is missing - no structure available. Generate it with Tools/strukturen_index.py", PATH);
                // Cached like a loaded index, so a missing file is reported only once.
                directory = Collections.emptyMap();
                return directory;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A repeated id replaces the earlier entry but keeps its original position in the
            // order.
            for (JsonElement element : root.getAsJsonArray("structures")) {
                JsonObject json = element.getAsJsonObject();
                int[] dims = sizeOf(json);
                Entry entry = new Entry(
                        json.get("id").getAsString(),
                        json.get("file").getAsString(),
                        json.has("name") ? json.get("name").getAsString() : json.get("id").getAsString(),
                        json.has("markers") ? json.get("markers").getAsString() : null,
                        dims[0], dims[1], dims[2]);
                found.put(entry.id(), entry);
            }
            DMZSparking.LOGGER.info("[Structures] {} structures in the index.", found.size());
        } catch (Exception ex) {
            // Entries parsed before the failing element are kept; the rest are dropped.
            DMZSparking.LOGGER.error("[Structures] {} is unreadable.", PATH, ex);
        }
        directory = Collections.unmodifiableMap(found);
        return directory;
    }

    private static int[] sizeOf(final JsonObject json) {
        // Without "size" the entry reports 0x0x0; placement uses the .schem's own dimensions, not
        // these.
        if (!json.has("size")) {
            return new int[]{0, 0, 0};
        }
        JsonArray size = json.getAsJsonArray("size");
        return new int[]{size.get(0).getAsInt(), size.get(1).getAsInt(), size.get(2).getAsInt()};
    }

    /** Looks one up by id; {@code null} if it is not in the index. */
    public static Entry locate(final String id) {
        return everyEntry().get(id);
    }

    /** All ids in index order. */
    public static List<String> ids() {
        // This is a copy in index order that callers cannot change.
        return List.copyOf(everyEntry().keySet());
    }
}
