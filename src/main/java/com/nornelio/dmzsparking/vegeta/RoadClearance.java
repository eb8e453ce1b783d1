package com.nornelio.dmzsparking.vegeta;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * Keeps the north road a road.
 *
 * <p>A placement filter that rejects positions closer than {@link #CLEAR}
 * blocks to any column of the north road. The road's columns are read from
 * {@code nordstrasse_spalten.json}, which carries its own count and SHA-256
 * checksum; if the file is missing or does not match, nothing is filtered.
 */
public final class RoadClearance extends PlacementFilter {

    public static final RoadClearance INSTANCE = new RoadClearance();
    /**
     * A unit codec: the filter serializes with no fields and always decodes to INSTANCE.
     */
    public static final Codec<RoadClearance> CODEC = Codec.unit(() -> INSTANCE);

    /** Minimum distance from the road, in blocks. */
    static final int CLEAR = 9;
    private static final String FILE = "/data/dmzsparking/vegeta/nordstrasse_spalten.json";
    private static volatile Set<Long> columns;

    private RoadClearance() {
    }

    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource random, BlockPos pos) {
        // Only x and z are used, so a position is rejected at any height.
        return clear(columns(), pos.m_123341_(), pos.m_123343_());
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return VegetaWorldgen.ROAD_CLEARANCE.get();
    }

    /** Keeps the decision free of the level — testable without block data. */
    static boolean clear(Set<Long> road, int x, int z) {
        // An empty set means the file was missing or did not match. Then every position passes.
        if (road.isEmpty()) {
            return true;
        }
        // The ±8 bounds cover every offset with dx² + dz² < 81 and must change together with
        // CLEAR. The strict < lets a distance of exactly 9 pass: (8,0) gives 64 and is rejected,
        // (6,6) gives 72 and is rejected, (7,6) gives 85 and is kept.
        for (int dx = -8; dx < 9; dx++) {
            for (int dz = -8; dz < 9; dz++) {
                if (dx * dx + dz * dz < CLEAR * CLEAR && road.contains(pack(x + dx, z + dz))) {
                    return false;
                }
            }
        }
        return true;
    }

    static long pack(int x, int z) {
        // z is masked to 32 bits so a negative z cannot sign-extend over x. pack(0,-1) is
        // 0x00000000FFFFFFFF, not -1.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** Loads the column set lazily, once; a file that does not read gives an empty set, i.e. no filtering. */
    static Set<Long> columns() {
        // Double-checked locking on a volatile field. The first result, including an empty set
        // from a failed read, is kept until restart.
        Set<Long> c = columns;
        if (c == null) {
            synchronized (RoadClearance.class) {
                c = columns;
                if (c == null) {
                    c = read();
                    columns = c;
                }
            }
        }
        return c;
    }

    private static Set<Long> read() {
        try (InputStream in = RoadClearance.class.getResourceAsStream(FILE)) {
            if (in == null) {
                DMZSparking.LOGGER.error("[Vegeta] {} is missing - the north road's trees are not filtered.", FILE);
                return Set.of();
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<int[]> list = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("spalten")) {
                JsonArray a = e.getAsJsonArray();
                list.add(new int[]{a.get(0).getAsInt(), a.get(1).getAsInt()});
            }
            String sum = checksum(list);
            // Both the count and the checksum must match. A missing "anzahl" or "pruefsumme"
            // throws and ends in the catch below, which also gives an empty set.
            if (list.size() != root.get("anzahl").getAsInt() || !sum.equals(root.get("pruefsumme").getAsString())) {
                DMZSparking.LOGGER.error("[Vegeta] {} does not match its own count or checksum - the north road's trees are not filtered.", FILE);
                return Set.of();
            }
            Set<Long> out = new HashSet<>();
            for (int[] p : list) {
                out.add(pack(p[0], p[1]));
            }
            // The returned set cannot be modified.
            return Set.copyOf(out);
        } catch (Exception ex) {
            DMZSparking.LOGGER.error("[Vegeta] {} does not read - the north road's trees are not filtered: {}",
                FILE, ex.toString());
            return Set.of();
        }
    }

    /** SHA-256 over the lines "x,z;" in file order, as hex. */
    static String checksum(List<int[]> list) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (int[] p : list) {
            // The checksum depends on file order. Column (-39,-210) hashes as "-39,-210;".
            md.update((p[0] + "," + p[1] + ";").getBytes(StandardCharsets.US_ASCII));
        }
        // HexFormat.of() writes lowercase, and the file's checksum is compared case-sensitively.
        return HexFormat.of().formatHex(md.digest());
    }

    /** Checks that the columns read and that the distance rule holds on a single road column. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Set<Long> road = columns();
        if (road.isEmpty()) {
            wrong.add("the north road's columns did not read");
        }
        // A single road column at the origin, so the distances below are plain offsets.
        Set<Long> one = Set.of(pack(0, 0));
        // Closer than 9 blocks is kept free; 9 and more may grow.
        if (clear(one, 0, 0) || clear(one, 8, 0) || clear(one, 6, 6)
            || !clear(one, 9, 0) || !clear(one, 7, 6) || !clear(one, 100, 100)) {
            wrong.add("the distance rule is not: on the road, 8 and 8.5 off kept out; 9 and 9.2 off may grow");
        }
        return wrong;
    }
}
