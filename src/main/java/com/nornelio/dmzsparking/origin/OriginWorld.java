/*
 * Describes fixed worlds whose map data ships inside the mod as a JSON file and is read lazily on
 * first use. Every query method goes through map(), which reads the file once under double-checked
 * locking and caches the result. Missing or unreadable data is cached as the EMPTY sentinel, so a
 * failed read is never retried and every accessor then answers null, 0 or an empty array. slice()
 * builds the resource path of one per-chunk, per-band piece under the world's folder.
 */
package com.nornelio.dmzsparking.origin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Eine fest eingebaute Welt, deren Oberflaeche als Datenpaket im Mod liegt
 * ({@code data/dmzsparking/structures/<folder>/}) und deren Karte in {@code _karte.json} steht.
 */
public final class OriginWorld {

    public static final OriginWorld NAMEK = new OriginWorld("namek_origin", "namek_origin", "namek");
    public static final OriginWorld FROST = new OriginWorld("frost_origin", "frost_origin", "frieza_ship");

    public static final List<OriginWorld> ALL = List.of(NAMEK, FROST);

    /** Welten, die aus ihren mitgelieferten Kartendaten gebaut werden. */
    public static final List<OriginWorld> MAPS = List.of(NAMEK, FROST);

    /** Die gelesenen Kartendaten einer Welt. */
    record Map(
        int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ,
        int[] bands,
        java.util.Map<String, BlockPos> spots,
        /** {@code null}, wenn die Karte keine Vorlage nennt. */
        ResourceLocation template,
        BlockPos templateOrigin,
        Fill fill
    ) {
    }

    /** Fuellung: ein Block mit halber Breite je Hoehe, von {@code fromY} bis unter {@code toY}. */
    public record Fill(BlockState block, int fromY, int toY, int[] half) {

        /** Halbe Breite auf Hoehe {@code y}, oder -1 ausserhalb. */
        public int halfAt(int y) {
            // With fromY 60 and three half sizes, toY is 63, so y 61 yields half[1], while y 59 or
            // y 63 yields -1.
            return y < fromY || y >= toY ? -1 : half[y - fromY];
        }
    }

    /**
     * Null both when the world has no data and when its map has no filling.
     */
    Fill fill() {
        Map m = map();
        return m == null ? null : m.fill();
    }

    private final String id;
    private final String folder;
    private final String planet;
    /** Der Schluessel der Dimension, gebildet aus der id der Welt. */
    private final ResourceKey<Level> dimension;

    private OriginWorld(String id, String folder, String planet) {
        this.id = id;
        this.folder = folder;
        this.planet = planet;
        // Built once here from the id, e.g. dmzsparking:namek_origin for NAMEK.
        this.dimension = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dmzsparking", id));
    }

    public String id() {
        return id;
    }

    public String planet() {
        return planet;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** Pfad des Streifens {@code band} im Chunk ({@code chunkX}, {@code chunkZ}) im Paket der Welt. */
    ResourceLocation slice(int chunkX, int chunkZ, int band) {
        // Example: folder namek_origin, chunk (-2, 3), band 1 gives
        // dmzsparking:namek_origin/c_m2_p3_y_1.
        return ResourceLocation.fromNamespaceAndPath("dmzsparking",
            folder + "/c_" + number(chunkX) + "_" + number(chunkZ) + "_y_" + band);
    }

    private static String number(int value) {
        // The sign becomes a letter so the path holds no minus sign: -5 gives "m5", 0 gives "p0".
        return value < 0 ? "m" + (-value) : "p" + value;
    }

    /** Ohne Daten keine Welt: dann wird nichts gebaut, und keiner wird hingeschickt. */
    public boolean ready() {
        // The first call here triggers the file read.
        return map() != null;
    }

    /** Ob der Chunk innerhalb der Karte liegt. */
    boolean covers(int chunkX, int chunkZ) {
        Map m = map();
        // Both bounds are inclusive on each axis.
        return m != null && chunkX >= m.minChunkX() && chunkX <= m.maxChunkX()
            && chunkZ >= m.minChunkZ() && chunkZ <= m.maxChunkZ();
    }

    /** Anzahl der Chunks der Karte, 0 ohne Daten. */
    int chunkCount() {
        Map m = map();
        // Bounds are inclusive, hence the +1: X -2..1 and Z 0..2 give 4 * 3 = 12 chunks.
        return m == null ? 0 : (m.maxChunkX() - m.minChunkX() + 1)
            * (m.maxChunkZ() - m.minChunkZ() + 1);
    }

    int[] bands() {
        Map m = map();
        return m == null ? new int[0] : m.bands();
    }

    /** Die Vorlage der Karte, {@code null}, wenn sie keine nennt. */
    ResourceLocation template() {
        Map m = map();
        return m == null ? null : m.template();
    }

    BlockPos templateOrigin() {
        Map m = map();
        return m == null ? null : m.templateOrigin();
    }

    /** Der Anker namens {@code name}, oder {@code null}, wenn die Karte ihn nicht kennt. */
    public BlockPos spot(String name) {
        Map m = map();
        return m == null ? null : m.spots().get(name);
    }

    /**
     * Die Kartendaten, beim ersten Zugriff gelesen und zwischengespeichert, auch das Sentinel
     * EMPTY fuer die Welten ohne Daten.
     */
    private volatile Map map;
    /**
     * Its max bounds lie one below its min bounds, so its range is empty; map() recognises it by
     * identity only.
     */
    private static final Map EMPTY = new Map(0, -1, 0, -1, new int[0], java.util.Map.of(), null, null, null);

    private Map map() {
        // One volatile read serves the fast path; once the map is set, no lock is taken again.
        Map m = this.map;
        if (m == null) {
            synchronized (this) {
                // Rechecked under the lock so concurrent first callers read the file only once;
                // read() never returns null, so this branch runs at most once per world.
                if (this.map == null) {
                    this.map = read();
                }
                m = this.map;
            }
        }
        // Turning the sentinel into null means callers only ever test for null.
        return m == EMPTY ? null : m;
    }

    private Map read() {
        String where = "/data/dmzsparking/structures/" + folder + "/_karte.json";
        // Absolute classpath lookup in the folder named by the world; the stream is closed by
        // try-with-resources.
        try (InputStream in = OriginWorld.class.getResourceAsStream(where)) {
            if (in == null) {
                DMZSparking.LOGGER.info("[Origin] {}: no map data in this jar ({}) - nothing is built, nobody is sent there.", id, where);
                return EMPTY;
            }
            // A top level that is not an object, or a missing "chunks" or "baender" key, throws
            // here or further down and ends in the catch below.
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject chunks = json.getAsJsonObject("chunks");
            int[] bands = json.getAsJsonArray("baender").asList().stream()
                .mapToInt(e -> e.getAsInt()).toArray();
            java.util.Map<String, BlockPos> spots = new ConcurrentHashMap<>();
            // Anchors are optional; a missing "anker" block leaves the spot map empty.
            JsonObject anchors = json.has("anker") ? json.getAsJsonObject("anker") : new JsonObject();
            for (java.util.Map.Entry<String, JsonElement> anchor : anchors.entrySet()) {
                JsonObject xyz = anchor.getValue().getAsJsonObject();
                spots.put(anchor.getKey(), new BlockPos(
                    xyz.get("x").getAsInt(), xyz.get("y").getAsInt(), xyz.get("z").getAsInt()));
            }
            ResourceLocation template = null;
            BlockPos origin = null;
            if (json.has("vorlage")) {
                // The null check below treats an id that does not parse as unreadable; "ursprung"
                // is then required as well.
                template = ResourceLocation.m_135820_(json.get("vorlage").getAsString());
                JsonObject at = json.getAsJsonObject("ursprung");
                if (template == null || at == null) {
                    throw new IllegalStateException("'vorlage' without a readable id or without 'ursprung'");
                }
                origin = new BlockPos(at.get("x").getAsInt(), at.get("y").getAsInt(), at.get("z").getAsInt());
            }
            Fill fill = null;
            if (json.has("fuellung")) {
                JsonObject filling = json.getAsJsonObject("fuellung");
                ResourceLocation blockId = ResourceLocation.m_135820_(filling.get("block").getAsString());
                // containsKey is checked first, so an unregistered id yields no block and the map
                // is rejected.
                Block block = blockId == null || !ForgeRegistries.BLOCKS.containsKey(blockId)
                    ? null : ForgeRegistries.BLOCKS.getValue(blockId);
                int[] half = filling.getAsJsonArray("halb").asList().stream()
                    .mapToInt(e -> e.getAsInt()).toArray();
                if (block == null || half.length == 0) {
                    throw new IllegalStateException("'fuellung' without a known block or without half sizes");
                }
                int fromY = filling.get("von_y").getAsInt();
                // toY is fromY plus the number of half sizes, so each height in the range has
                // exactly one entry; the block's default state is used.
                fill = new Fill(block.m_49966_(), fromY, fromY + half.length, half);
            }
            Map loaded = new Map(
                chunks.get("minX").getAsInt(), chunks.get("maxX").getAsInt(),
                chunks.get("minZ").getAsInt(), chunks.get("maxZ").getAsInt(),
                bands, java.util.Map.copyOf(spots), template, origin, fill);
            DMZSparking.LOGGER.info("[Origin] {}: map data read - chunks {}..{} x {}..{}, {} bands, spots {}{}.",
                id, loaded.minChunkX(), loaded.maxChunkX(), loaded.minChunkZ(), loaded.maxChunkZ(),
                bands.length, loaded.spots().keySet(),
                template == null ? "" : ", template " + template + " at " + origin.m_123344_());
            return loaded;
        } catch (RuntimeException | IOException scheitert) {
            DMZSparking.LOGGER.error("[Origin] {}: map data {} unreadable - nothing is built, nobody is sent there.", id, where, scheitert);
            return EMPTY;
        }
    }
}
