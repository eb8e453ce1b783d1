/*
 * Loads a map of the cells where the slices over Vegeta lie and answers whether a block or a box
 * touches one. The map is read once from a gzip resource on first use and cached in a shared
 * volatile field. The file must pass its header, version, per-chunk, checksum and count checks, or
 * the map stays empty. Each chunk keeps a 256-bit column mask, start offsets per column and
 * inclusive height runs as lo/hi pairs.
 */
package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.DMZSparking;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Die Zellen, in denen die Scheiben ueber Vegeta liegen. Baeume und Buesche werden von diesen
 * Zellen ferngehalten; die Karte wird einmal aus {@link #FILE} gelesen und dann pro Block
 * abgefragt.
 */
public final class SliceCells {
    private SliceCells() {
    }

    static final String FILE = "/data/dmzsparking/vegeta/scheiben_zellen.bin";

    /**
     * Must equal the version int right after the magic bytes, or reading fails.
     */
    private static final int VERSION = 1;

    /**
     * Zellen eines Chunks: Maske der belegten Saeulen, Anfang ihrer Laeufe und die Laeufe als
     * Paare unten/oben. Die Saeule im Inneren des Chunks ist: (z << 4) | x.
     */
    record Chunk(long[] mask, int[] start, short[] runs) {
        /**
         * i >> 6 picks the long and i & 63 the bit; for example column 70 is bit 6 of mask[1].
         */
        boolean has(int i) {
            return (mask[i >> 6] >>> (i & 63) & 1) != 0;
        }
    }

    /**
     * Volatile so that a map built by one thread is seen fully built by others.
     */
    private static volatile Map<Long, Chunk> cells;

    static Map<Long, Chunk> cells() {
        Map<Long, Chunk> c = cells;
        if (c == null) {
            synchronized (SliceCells.class) {
                // Checked again under the lock so that two threads racing past the first check
                // load the file only once.
                if ((c = cells) == null) {
                    cells = c = load();
                }
            }
        }
        return c;
    }

    static long pack(int cx, int cz) {
        // cz is masked to 32 bits so a negative value does not sign-extend over cx; cx = 1, cz =
        // -1 gives 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /** Liegt an diesem Block eine Zelle? */
    static boolean has(Map<Long, Chunk> map, int x, int y, int z) {
        // The arithmetic shift rounds negatives down, so x = -1 falls in chunk -1 at local x 15.
        Chunk c = map.get(pack(x >> 4, z >> 4));
        if (c == null) {
            return false;
        }
        int i = ((z & 15) << 4) | (x & 15);
        if (!c.has(i)) {
            return false;
        }
        // Column i owns runs[start[i]] up to runs[start[i+1]] exclusive, read two at a time as
        // inclusive bottom and top.
        for (int k = c.start[i]; k < c.start[i + 1]; k += 2) {
            if (c.runs[k] <= y && y <= c.runs[k + 1]) {
                return true;
            }
        }
        return false;
    }

    /** Liegt mindestens eine Zelle im Kasten (Grenzen eingeschlossen)? */
    public static boolean anyIn(int x0, int x1, int y0, int y1, int z0, int z1) {
        return any(cells(), x0, x1, y0, y1, z0, z1);
    }

    static boolean any(Map<Long, Chunk> map, int x0, int x1, int y0, int y1, int z0, int z1) {
        if (map.isEmpty()) {
            return false;
        }
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                Chunk c = map.get(pack(cx, cz));
                if (c == null) {
                    continue;
                }
                // Clamps the box to this chunk's 16 blocks so only columns inside both are tested.
                for (int x = Math.max(x0, cx << 4); x <= Math.min(x1, (cx << 4) + 15); x++) {
                    for (int z = Math.max(z0, cz << 4); z <= Math.min(z1, (cz << 4) + 15); z++) {
                        int i = ((z & 15) << 4) | (x & 15);
                        if (!c.has(i)) {
                            continue;
                        }
                        for (int k = c.start[i]; k < c.start[i + 1]; k += 2) {
                            // An inclusive run lo..hi meets y0..y1 when lo <= y1 and y0 <= hi; run
                            // 10..20 meets box 20..30 but not 21..30.
                            if (c.runs[k] <= y1 && y0 <= c.runs[k + 1]) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private static Map<Long, Chunk> load() {
        try (InputStream in = SliceCells.class.getResourceAsStream(FILE)) {
            if (in == null) {
                DMZSparking.LOGGER.error(
                        "[Vegeta] {} is missing - trees and bushes are not kept off the slices.", FILE);
                // The empty map is cached like a loaded one, so the error is logged once and every
                // query answers false.
                return Map.of();
            }
            return read(in);
        } catch (Exception ex) {
            DMZSparking.LOGGER.error(
                    "[Vegeta] {} does not read - trees and bushes are not kept off the slices: {}", FILE,
                    ex.toString());
            return Map.of();
        }
    }

    static Map<Long, Chunk> read(InputStream raw) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The hash covers the decompressed bytes, starting with the magic.
        DigestInputStream dig = new DigestInputStream(new GZIPInputStream(raw), md);
        DataInputStream in = new DataInputStream(dig);

        byte[] kind = new byte[4];
        in.readFully(kind);
        if (kind[0] != 'D' || kind[1] != 'M' || kind[2] != 'Z' || kind[3] != 'S') {
            throw new IOException("not a slice cell file");
        }
        int version = in.readInt();
        if (version != VERSION) {
            throw new IOException("version " + version);
        }
        // Zaehler, gegen die der gelesene Inhalt am Ende geprueft wird.
        int chunks = in.readInt();
        int columns = in.readInt();
        int runs = in.readInt();
        int total = in.readInt();

        Map<Long, Chunk> out = new HashMap<>();
        int seenColumns = 0;
        int seenRuns = 0;
        long seenCells = 0;
        for (int n = 0; n < chunks; n++) {
            int cx = in.readInt();
            int cz = in.readInt();
            byte[] m = new byte[32];
            in.readFully(m);
            long[] mask = new long[4];
            for (int b = 0; b < 32; b++) {
                // Mask bytes are little-endian: byte b fills long b / 8 at shift (b % 8) * 8.
                mask[b >> 3] |= (m[b] & 0xFFL) << ((b & 7) * 8);
            }
            // 257 offsets let start[i + 1] work for column 255; a column not in the mask gets
            // equal offsets and so no runs.
            int[] start = new int[257];
            short[] buf = new short[64];
            int len = 0;
            for (int i = 0; i < 256; i++) {
                start[i] = len;
                if ((mask[i >> 6] >>> (i & 63) & 1) == 0) {
                    continue;
                }
                // The run count is one unsigned byte, so a column holds at most 255 runs.
                int r = in.readUnsignedByte();
                // Eine Saeule, die in der Maske steht, muss mindestens einen Lauf haben.
                if (r == 0) {
                    throw new IOException("column without cells in chunk " + cx + "," + cz);
                }
                seenColumns++;
                seenRuns += r;
                for (int k = 0; k < r; k++) {
                    short lo = in.readShort();
                    short hi = in.readShort();
                    if (hi < lo) {
                        throw new IOException("run upside down in chunk " + cx + "," + cz);
                    }
                    if (len + 2 > buf.length) {
                        buf = Arrays.copyOf(buf, buf.length * 2);
                    }
                    buf[len++] = lo;
                    buf[len++] = hi;
                    // Counted as long with +1 because both ends are included; run 5..7 adds 3
                    // cells.
                    seenCells += hi - lo + 1L;
                }
            }
            start[256] = len;
            // A second chunk with the same packed key is rejected instead of replacing the first.
            if (out.put(pack(cx, cz), new Chunk(mask, start, Arrays.copyOf(buf, len))) != null) {
                throw new IOException("chunk " + cx + "," + cz + " comes twice");
            }
        }
        // Die Pruefsumme selbst geht nicht in den Hash ein.
        dig.on(false);
        byte[] sum = new byte[32];
        in.readFully(sum);
        // The sum must be the last byte of the stream.
        if (in.read() != -1) {
            throw new IOException("bytes after the sum");
        }
        // Compared with MessageDigest.isEqual over both 32-byte arrays.
        if (!MessageDigest.isEqual(sum, md.digest())) {
            throw new IOException("SHA-256 does not match");
        }
        // The header totals must match what was actually read.
        if (seenColumns != columns || seenRuns != runs || seenCells != total) {
            throw new IOException("counts do not match");
        }
        return Map.copyOf(out);
    }
}
