package com.nornelio.dmzsparking.arena;

import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Liest eine Schematic (Width/Height/Length, Palette, BlockData) aus der Jar und
 * liefert die Bloecke zeilenweise ueber {@link Line}.
 */
public final class CityPlan {

    private static final String PATH = "/data/dmzsparking/structures/west_city.schem";

    /** Basishoehe der Vorlage. */
    private static final int BASE_LAYER = 45;

    /** Meeresspiegel der Vorlage. */
    private static final int SEA_BLOCK = 62;

    /** Geladene Plaene je Pfad; {@code null} nach einem gescheiterten Versuch. */
    private static final Map<String, CityPlan> LOADED = new HashMap<>();

    private final int width;  // X
    private final int height; // Y
    private final int length; // Z
    private final BlockState[] palette;
    /** Varint-gepackte Palettenindizes in der Reihenfolge {@code y, z, x} (x laeuft am schnellsten). */
    private final byte[] data;

    /** Byte-Offset in {@link #data}, an dem die Zeile {@code y * length + z} beginnt. */
    private final int[] lineStart;

    private CityPlan(int width, int height, int length, BlockState[] palette, byte[] data) {
        this.width = width;
        this.height = height;
        this.length = length;
        this.palette = palette;
        this.data = data;
        this.lineStart = signpost();
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int length() {
        return length;
    }

    public int baseBlock() {
        return BASE_LAYER;
    }

    public int seaBlock() {
        return SEA_BLOCK;
    }

    /** Die Vorlage liegt mittig um den Ursprung; dies ist ihre kleinste X-Blockkoordinate. */
    public int cornerX() {
        // Integer division: width 101 gives -50 and covers -50 to 50, while width 100 covers -50
        // to 49.
        return -width / 2;
    }

    public int cornerZ() {
        return -length / 2;
    }

    /** Ob der Chunk die Grundflaeche der Vorlage beruehrt. */
    public boolean touched(ChunkPos pos) {
        // Overlap of the chunk's block range with [cornerX, cornerX + width), and the same along
        // Z.
        return pos.m_45608_() >= cornerX() && pos.m_45604_() < cornerX() + width
                && pos.m_45609_() >= cornerZ() && pos.m_45605_() < cornerZ() + length;
    }

    /** Ein Leser entlang einer Zeile der Vorlage, in X-Richtung. */
    public final class Line {
        private int spot;

        private Line(int spot) {
            this.spot = spot;
        }

        /* Naechster Block; {@code null} am Datenende oder bei einem Index ausserhalb der Palette. */
        public BlockState nextOne() {
            if (spot >= data.length) {
                return null;
            }
            int value = 0;
            int shift = 0;
            while (spot < data.length) {
                byte b = data[spot++];
                // Varint: each byte carries seven bits, lowest group first, and a set high bit
                // means another byte follows. Bytes 0x96 0x01 give 0x16 + (1 << 7) = 150.
                value |= (b & 0x7f) << shift;
                if ((b & 0x80) == 0) {
                    break;
                }
                shift += 7;
            }
            // A value beyond the palette yields null, the same as the end of data.
            return value < palette.length ? palette[value] : null;
        }
    }

    /**
     * Leser ab {@code (x, y, z)}; ausserhalb der Vorlage ein leerer Leser.
     */
    public Line line(int y, int z, int x) {
        int row = y * length + z;
        // A row outside the plan gives a reader at the data end, whose first nextOne returns null.
        if (row < 0 || row >= lineStart.length) {
            return new Line(data.length);
        }
        Line line = new Line(lineStart[row]);
        // Each skipped entry costs one decode, and x is not limited to width: values at or past
        // width read on into the next row.
        for (int i = 0; i < x; i++) {
            line.nextOne();
        }
        return line;
    }

    /** Ermittelt einmalig die Startoffsets aller Zeilen. */
    private int[] signpost() {
        long began = System.currentTimeMillis();
        int[] starts = new int[height * length];
        int cells = width * height * length;
        for (int spot = 0, cell = 0; spot < data.length && cell < cells; cell++) {
            // Every width-th cell starts a row; with width 100, cell 200 starts row 2. Rows never
            // reached because data ends early keep offset 0.
            if (cell % width == 0) {
                int row = cell / width;
                if (row < starts.length) {
                    starts[row] = spot;
                }
            }
            // Only continuation bytes are stepped over here; the spot++ that follows passes the
            // varint's last byte.
            while (spot < data.length && (data[spot] & 0x80) != 0) {
                spot++;
            }
            spot++;
        }
        DMZSparking.LOGGER.info("[City] Signposts across {} lines in {} ms.",
                starts.length, System.currentTimeMillis() - began);
        return starts;
    }

    /**
     * synchronized because LOADED is a plain HashMap shared by all callers.
     */
    public static synchronized CityPlan fetchOne() {
        return fetchOne(PATH);
    }

    /** Laedt den Plan unter {@code path} einmalig; {@code null}, wenn er fehlt oder unlesbar ist. */
    public static synchronized CityPlan fetchOne(String path) {
        // containsKey, not get, tells a failed attempt, cached as null, apart from one never made.
        if (LOADED.containsKey(path)) {
            return LOADED.get(path);
        }
        LOADED.put(path, null); // kein erneuter Versuch nach einem Fehlschlag
        try (InputStream in = DMZSparking.class.getResourceAsStream(path)) {
            if (in == null) {
                DMZSparking.LOGGER.warn("[City] {} is missing - the dimension stays empty.", path);
                return null;
            }
            CompoundTag root = NbtIo.m_128939_(in);
            // Dimensions are read as unsigned shorts, so a stored -25536 becomes 40000.
            int width = root.m_128448_("Width") & 0xffff;
            int height = root.m_128448_("Height") & 0xffff;
            int length = root.m_128448_("Length") & 0xffff;
            CompoundTag paletteTag = root.m_128469_("Palette");
            BlockState[] palette = new BlockState[paletteTag.m_128440_()];
            for (String blockString : paletteTag.m_128431_()) {
                // Each entry's int value is its palette index; an index outside [0, size) throws,
                // and the whole plan is then logged as unreadable.
                palette[paletteTag.m_128451_(blockString)] = state(blockString);
            }
            LOADED.put(path, new CityPlan(width, height, length, palette, root.m_128463_("BlockData")));
            DMZSparking.LOGGER.info("[City] {} read: {} x {} x {}, {} states.", path,
                    width, height, length, palette.length);
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[City] {} is unreadable.", path, e);
        }
        return LOADED.get(path);
    }

    /** Parst einen Blockzustand; bei Fehlern Luft. */
    private static BlockState state(String entry) {
        try {
            return BlockStateParser.m_245437_(
                    BuiltInRegistries.f_256975_.m_255303_(), entry, false).f_234748_();
        } catch (Exception e) {
            DMZSparking.LOGGER.warn("[CityPlan] recovering from {}", e.toString());
            // An unparseable entry becomes air, so one bad palette string does not stop the whole
            // plan.
            return Blocks.f_50016_.m_49966_();
        }
    }

    /** Fuellmarker, Chunk-Raster {@code [-128, 128)}. */
    private static final String PROGRESS_KEY = "dmzsparking_stadtabschnitte";
    private static final int RANGE = 256 * 256;

    /** Ob der Abschnitt gefuellt ist; Chunks ausserhalb des Rasters gelten als gefuellt. */
    public static boolean isFilled(ServerLevel level, ChunkPos chunk) {
        int slot = key(chunk);
        return slot < 0 || marker(level).done.get(slot);
    }

    public static void markFilled(ServerLevel level, ChunkPos chunk) {
        int slot = key(chunk);
        if (slot < 0) {
            return;
        }
        Progress progress = marker(level);
        progress.done.set(slot);
        progress.m_77762_();
    }

    /** Nimmt den Fuellvermerk des Abschnitts zurueck. */
    public static void forgetSection(ServerLevel level, ChunkPos chunk) {
        int slot = key(chunk);
        if (slot < 0) {
            return;
        }
        Progress progress = marker(level);
        progress.done.clear(slot);
        progress.m_77762_();
    }

    private static int key(ChunkPos chunk) {
        if (chunk.f_45578_ < -128 || chunk.f_45578_ >= 128
                || chunk.f_45579_ < -128 || chunk.f_45579_ >= 128) {
            return -1;
        }
        // 256 by 256 grid: (-128, -128) gives 0, (0, 0) gives 32896, and (127, 127) gives 65535.
        int slot = (chunk.f_45578_ + 128) * 256 + (chunk.f_45579_ + 128);
        return slot < 0 || slot >= RANGE ? -1 : slot;
    }

    public static Progress marker(ServerLevel level) {
        return level.m_8895_().m_164861_(Progress::load, Progress::new, PROGRESS_KEY);
    }

    public static final class Progress extends SavedData {
        final BitSet done = new BitSet();
        public int lineup;

        static Progress load(CompoundTag tag) {
            Progress progress = new Progress();
            progress.done.or(BitSet.valueOf(tag.m_128467_("fertig")));
            progress.lineup = tag.m_128451_("aufstellung");
            return progress;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128388_("fertig", done.toLongArray());
            tag.m_128405_("aufstellung", lineup);
            return tag;
        }
    }

}
