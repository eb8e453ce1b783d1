package com.nornelio.dmzsparking.vegeta;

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
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The palace and the ways of Vegeta as slices: one structure template a chunk, listed in
 * {@code /data/dmzsparking/vegeta/palast.json} (sets "palast" and "weg"). Reads the index,
 * places a slice whole and keeps what stands in the world's {@link Progress}; each placed
 * slice's chunk carries a mark of its own, saved with the chunk. The stepped placing of large
 * runs is {@link VegetaSliceSteps}; whether the whole facility is ready is
 * {@link VegetaReadiness}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VegetaPalaceBuilder {

    /** The slice index in the jar. */
    static final String INDEX = "/data/dmzsparking/vegeta/palast.json";

    /** The two sets of slices, in the order they are read. */
    static final List<String> SETS = List.of("palast", "weg");

    /** A slice that failed this often in a run is not tried again until the next start. */
    static final int ATTEMPTS = 3;

    /** The key of the slice mark in a chunk's saved data. */
    static final String MARK = "dmzsparking_vegeta_slice";

    /** Name of the progress in the level's data. */
    static final String DATA = "dmzsparking_vegeta_palast";

    /** "c_p15_m15": chunk x +15, chunk z -15. */
    private static final Pattern CHUNK_NAME = Pattern.compile("c_([pm])(\\d+)_([pm])(\\d+)");

    /** Read once; {@link #NO_INDEX} when there is none in the jar. */
    private static volatile Object index;
    private static final Object NO_INDEX = new Object();

    /** Failed attempts by slice key, for this run only. */
    private static final Map<String, Integer> FAILURES = new ConcurrentHashMap<>();

    /** The slice keys marked in loaded or placed chunks of Vegeta, by packed chunk position. */
    private static final Map<Long, String> MARKS = new ConcurrentHashMap<>();

    /** Set when a slice chunk came from disk without a mark before the first check: the old land. */
    private static volatile boolean unmarkedFromDisk;

    private VegetaPalaceBuilder() {
    }

    /** One slice: the template {@code vegeta_<set>/<name>} placed at {@code at} on its own chunk. */
    public record Slice(String set, String name, int chunkX, int chunkZ, BlockPos at, Rotation rotation) {
        /** Set and name, e.g. "weg/c_p15_m15" - the name the progress keeps. */
        public String key() {
            return set + "/" + name;
        }
    }

    /** The slices of the palace and its ways, and the plaza in front of the palace. */
    public record Index(List<Slice> slices, BlockPos plaza) {
        /** The slice on a chunk, or null. */
        Slice on(int chunkX, int chunkZ) {
            for (Slice s : slices) {
                if (s.chunkX() == chunkX && s.chunkZ() == chunkZ) return s;
            }
            return null;
        }
    }

    /** What {@link #ensure} found for the asked chunks. */
    public enum Ready {
        /** Every slice on the chunks stands. */
        READY,
        /** Some slices could not be placed (refused ground, missing template, out of attempts). */
        PARTIAL,
        /** No slice on any of the chunks. */
        NONE,
        /** This world's Vegeta is the old land: nothing is built. */
        OLD_LAND,
        /** No index in this build. */
        NO_INDEX
    }

    /** What stands of the palace in one world, kept by slice key. */
    public static final class Progress extends SavedData {
        /** The keys of the slices placed. */
        public final Set<String> done = new LinkedHashSet<>();
        /** Whether the world was judged (ours or old land). */
        public boolean checked;
        /** Whether the world was judged the old land: nothing is built there. */
        public boolean refused;

        public Progress() {
        }

        public static Progress of(ServerLevel level) {
            return level.m_8895_().m_164861_(Progress::load, Progress::new, DATA);
        }

        public static Progress load(CompoundTag tag) {
            Progress p = new Progress();
            ListTag list = tag.m_128437_("fertig", 8);
            for (int i = 0; i < list.size(); i++) p.done.add(list.m_128778_(i));
            p.checked = tag.m_128471_("geprueft");
            p.refused = tag.m_128471_("abgelehnt");
            return p;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (String key : done) list.add(StringTag.m_129297_(key));
            tag.m_128365_("fertig", list);
            tag.m_128379_("geprueft", checked);
            tag.m_128379_("abgelehnt", refused);
            return tag;
        }
    }

    // ----- the index -----

    /** The slice index, or null when the jar has none or it cannot be read. */
    public static Index index() {
        Object known = index;
        if (known == null) {
            synchronized (VegetaPalaceBuilder.class) {
                known = index;
                if (known == null) {
                    Index read = read();
                    known = read == null ? NO_INDEX : read;
                    index = known;
                }
            }
        }
        return known instanceof Index i ? i : null;
    }

    private static Index read() {
        try (InputStream in = VegetaPalaceBuilder.class.getResourceAsStream(INDEX)) {
            if (in == null) {
                DMZSparking.LOGGER.warn("[Vegeta] no palace index {} in this build.", INDEX);
                return null;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            int baseY = root.has("y") ? root.get("y").getAsInt() : 0;
            List<Slice> slices = new ArrayList<>();
            for (String set : SETS) {
                if (!root.has(set)) continue;
                for (JsonElement e : root.getAsJsonArray(set)) {
                    Slice s = slice(set, e.getAsJsonObject(), baseY);
                    if (s != null) slices.add(s);
                }
            }
            BlockPos plaza = pos(root, "plaza");
            if (plaza == null) plaza = pos(root, "platz");
            if (plaza == null) plaza = middle(slices, baseY);
            return new Index(List.copyOf(slices), plaza);
        } catch (Exception broken) {
            DMZSparking.LOGGER.error("[Vegeta] palace index {} unreadable.", INDEX, broken);
            return null;
        }
    }

    /** One entry: name, and where it lies - given, or read from a name like "c_p15_m15". */
    private static Slice slice(String set, JsonObject o, int baseY) {
        String name = o.get("name").getAsString();
        BlockPos at = pos(o, "at");
        if (at == null && o.has("x") && o.has("z"))
            at = new BlockPos(o.get("x").getAsInt(), o.has("y") ? o.get("y").getAsInt() : baseY, o.get("z").getAsInt());
        Integer cx = o.has("cx") ? o.get("cx").getAsInt() : null;
        Integer cz = o.has("cz") ? o.get("cz").getAsInt() : null;
        if (o.has("chunk") && o.get("chunk").isJsonArray()) {
            JsonArray c = o.getAsJsonArray("chunk");
            cx = c.get(0).getAsInt();
            cz = c.get(1).getAsInt();
        }
        Matcher m = CHUNK_NAME.matcher(name);
        if (cx == null && m.matches()) {
            cx = (m.group(1).equals("m") ? -1 : 1) * Integer.parseInt(m.group(2));
            cz = (m.group(3).equals("m") ? -1 : 1) * Integer.parseInt(m.group(4));
        }
        if (cx == null && at != null) {
            cx = at.m_123341_() >> 4;
            cz = at.m_123343_() >> 4;
        }
        if (cx == null || cz == null) {
            DMZSparking.LOGGER.warn("[Vegeta] palace index: slice {}/{} has no place - left out.", set, name);
            return null;
        }
        if (at == null) at = new BlockPos(cx * 16, o.has("y") ? o.get("y").getAsInt() : baseY, cz * 16);
        Rotation rotation = Rotation.NONE;
        if (o.has("rotation")) {
            try {
                rotation = Rotation.valueOf(o.get("rotation").getAsString().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                DMZSparking.LOGGER.warn("[Vegeta] palace index: slice {}/{} has an unknown rotation {}.",
                        set, name, o.get("rotation"));
            }
        }
        return new Slice(set, name, cx, cz, at, rotation);
    }

    private static BlockPos pos(JsonObject o, String key) {
        if (!o.has(key)) return null;
        JsonElement e = o.get(key);
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
        }
        if (e.isJsonObject()) {
            JsonObject p = e.getAsJsonObject();
            return new BlockPos(p.get("x").getAsInt(), p.get("y").getAsInt(), p.get("z").getAsInt());
        }
        return null;
    }

    /** Without a plaza in the index: the middle of the palace slices. */
    private static BlockPos middle(List<Slice> slices, int baseY) {
        long x = 0;
        long z = 0;
        int n = 0;
        for (Slice s : slices) {
            if (!"palast".equals(s.set())) continue;
            x += s.chunkX() * 16L + 8;
            z += s.chunkZ() * 16L + 8;
            n++;
        }
        return n == 0 ? new BlockPos(0, baseY, 0) : new BlockPos((int) (x / n), baseY, (int) (z / n));
    }

    /** Whether a slice of the index lies on this chunk. */
    public static boolean sliceOn(ChunkPos chunk) {
        Index i = index();
        return i != null && i.on(chunk.f_45578_, chunk.f_45579_) != null;
    }

    /**
     * Up to {@code count} chunks without a slice within {@code reach} chunks of {@code at}, the
     * nearest first (ring by ring).
     */
    public static List<ChunkPos> freeChunks(BlockPos at, int reach, int count) {
        List<ChunkPos> out = new ArrayList<>();
        int cx = at.m_123341_() >> 4;
        int cz = at.m_123343_() >> 4;
        for (int ring = 0; ring <= reach && out.size() < count; ring++) {
            List<ChunkPos> inRing = new ArrayList<>();
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    ChunkPos c = new ChunkPos(cx + dx, cz + dz);
                    if (!sliceOn(c)) inRing.add(c);
                }
            }
            // Within a ring the nearer by straight distance first.
            inRing.sort((a, b) -> Integer.compare(
                    (a.f_45578_ - cx) * (a.f_45578_ - cx) + (a.f_45579_ - cz) * (a.f_45579_ - cz),
                    (b.f_45578_ - cx) * (b.f_45578_ - cx) + (b.f_45579_ - cz) * (b.f_45579_ - cz)));
            for (ChunkPos c : inRing) {
                if (out.size() >= count) break;
                out.add(c);
            }
        }
        return out;
    }

    // ----- placing -----

    /** The template of a slice: {@code dmzsparking:vegeta_<set>/<name>}. */
    public static ResourceLocation templateName(Slice s) {
        return ResourceLocation.fromNamespaceAndPath("dmzsparking", "vegeta_" + s.set() + "/" + s.name());
    }

    /** How a slice is placed: its rotation, no entities (the fixtures bring their own). */
    public static StructurePlaceSettings settings(Slice s) {
        return new StructurePlaceSettings().m_74379_(s.rotation()).m_74392_(true);
    }

    /**
     * Whether this world's Vegeta is built with the palace (false = the old land, where
     * nothing is built). A world with a slice on record is ours for good; one where a finished
     * slice chunk came from disk without a mark before anything was placed is the old land, and
     * stays so. Until either is known the world counts as ours but is not yet judged.
     */
    public static boolean ours(ServerLevel level, Index index, Progress progress) {
        if (index == null || progress == null) return false;
        if (progress.refused) return false;
        if (!progress.checked) {
            if (!progress.done.isEmpty()) {
                progress.checked = true;
                progress.m_77762_();
                DMZSparking.LOGGER.info("[Vegeta] this world's Vegeta carries the palace ({} of {} slices stand).",
                        progress.done.size(), index.slices().size());
            } else if (unmarkedFromDisk) {
                progress.checked = true;
                progress.refused = true;
                progress.m_77762_();
                DMZSparking.LOGGER.warn("[Vegeta] this world's Vegeta was generated before the palace - the old land stays, nothing is built.");
                return false;
            }
        }
        return true;
    }

    /**
     * Places a slice whole and puts it on record; true when it stands (placed now or before).
     * A failure counts towards {@link #exhausted}.
     */
    public static boolean placeRecorded(ServerLevel level, Slice s, Progress progress, LevelChunk chunk) {
        if (progress.done.contains(s.key())) return true;
        if (exhausted(s)) return false;
        try {
            Optional<StructureTemplate> template = level.m_215082_().m_230407_(templateName(s));
            if (template.isEmpty()) {
                DMZSparking.LOGGER.warn("[Vegeta] slice {}: template {} missing.", s.key(), templateName(s));
                recordFailure(s);
                return false;
            }
            boolean ok = template.get().m_230328_(level, s.at(), s.at(), settings(s), level.m_213780_(), 2);
            if (!ok) {
                DMZSparking.LOGGER.warn("[Vegeta] slice {} was not placed (placeInWorld's false).", s.key());
                recordFailure(s);
                return false;
            }
            recordPlaced(s, progress, chunk);
            return true;
        } catch (RuntimeException fault) {
            DMZSparking.LOGGER.error("[Vegeta] slice {} failed while placing - not on record.", s.key(), fault);
            recordFailure(s);
            return false;
        }
    }

    /** A slice placed: on record, and its chunk marked (saved with the chunk). */
    public static void recordPlaced(Slice s, Progress progress, LevelChunk chunk) {
        if (progress.done.add(s.key())) progress.m_77762_();
        FAILURES.remove(s.key());
        MARKS.put(ChunkPos.m_45589_(s.chunkX(), s.chunkZ()), s.key());
        if (chunk != null) chunk.m_8092_(true);
    }

    /** One failed attempt at a slice. */
    public static void recordFailure(Slice s) {
        int n = FAILURES.merge(s.key(), 1, Integer::sum);
        if (n == ATTEMPTS) {
            DMZSparking.LOGGER.warn("[Vegeta] slice {} failed {} times - not tried again until the next start.", s.key(), n);
        }
    }

    /** Whether a slice is out of attempts for this run. */
    public static boolean exhausted(Slice s) {
        return FAILURES.getOrDefault(s.key(), 0) >= ATTEMPTS;
    }

    /** Whether the slice's chunk carries the slice's own mark. */
    static boolean marked(Slice s) {
        return s.key().equals(MARKS.get(ChunkPos.m_45589_(s.chunkX(), s.chunkZ())));
    }

    /**
     * Makes the slices on the given chunks stand now (for an arriving pod): each one not yet
     * on record, not refused and not out of attempts is placed whole. {@code placedOut[0]}
     * counts the slices placed by this call.
     */
    public static Ready ensure(ServerLevel level, List<ChunkPos> chunks, int[] placedOut) {
        Index i = index();
        if (i == null) return Ready.NO_INDEX;
        Progress progress = Progress.of(level);
        if (!ours(level, i, progress)) return Ready.OLD_LAND;
        int wanted = 0;
        int standing = 0;
        for (ChunkPos c : chunks) {
            Slice s = i.on(c.f_45578_, c.f_45579_);
            if (s == null) continue;
            wanted++;
            if (progress.done.contains(s.key())) {
                standing++;
                continue;
            }
            if (exhausted(s) || VegetaReadiness.conflicted(level, s)) continue;
            LevelChunk chunk = level.m_6325_(s.chunkX(), s.chunkZ());
            // The chunk may just have come from disk as old land.
            if (!ours(level, i, progress)) return Ready.OLD_LAND;
            if (placeRecorded(level, s, progress, chunk)) {
                standing++;
                if (placedOut != null && placedOut.length > 0) placedOut[0]++;
            }
        }
        if (wanted == 0) return Ready.NONE;
        return standing == wanted ? Ready.READY : Ready.PARTIAL;
    }

    // ----- the world -----

    /** The fixtures of the palace and the harbour, while no measuring run holds the level. */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        if (!VegetaWorldgen.VEGETA.equals(level.m_46472_())) return;
        // A measuring run holds and places chunks on its own clock; the passes wait for it.
        if (VegetaPreparation.holds(level)) return;
        Index i = index();
        if (i == null) return;
        Progress progress = Progress.of(level);
        if (!ours(level, i, progress)) return;
        PalaceFixtures.pass(level, i, progress);
        HarbourShips.pass(level, i, progress);
    }

    /** A slice chunk's mark comes back with the chunk. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkDataEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !VegetaWorldgen.VEGETA.equals(level.m_46472_())) return;
        ChunkPos pos = event.getChunk().m_7697_();
        if (!sliceOn(pos)) return;
        String mark = event.getData().m_128461_(MARK);
        if (!mark.isEmpty()) {
            MARKS.put(pos.m_45588_(), mark);
        } else if (full(event.getData().m_128461_("Status"))) {
            // Only a finished chunk is land; one saved half-way through generation is not.
            unmarkedFromDisk = true;
        }
    }

    private static boolean full(String status) {
        return "full".equals(status) || "minecraft:full".equals(status);
    }

    /** The mark is written with the chunk. */
    @SubscribeEvent
    public static void onChunkSave(ChunkDataEvent.Save event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !VegetaWorldgen.VEGETA.equals(level.m_46472_())) return;
        String mark = MARKS.get(event.getChunk().m_7697_().m_45588_());
        if (mark != null) event.getData().m_128359_(MARK, mark);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        HarbourShips.forget();
        FAILURES.clear();
        MARKS.clear();
        unmarkedFromDisk = false;
    }

    // ----- checks -----

    /** Index and slices in the jar, the plaza on the palace, progress kept by name. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Index i = index();
        if (i == null) {
            wrong.add("no palace index " + INDEX + " in this jar");
            return wrong;
        }
        if (i.slices().isEmpty()) wrong.add("the palace index lists no slice");
        Set<String> keys = new HashSet<>();
        Map<Long, String> chunks = new HashMap<>();
        int palace = 0;
        for (Slice s : i.slices()) {
            if (!keys.add(s.key())) wrong.add("slice " + s.key() + " listed twice");
            String other = chunks.put(ChunkPos.m_45589_(s.chunkX(), s.chunkZ()), s.key());
            if (other != null) wrong.add("slices " + other + " and " + s.key() + " on one chunk");
            if ((s.at().m_123341_() >> 4) != s.chunkX() || (s.at().m_123343_() >> 4) != s.chunkZ())
                wrong.add("slice " + s.key() + " is placed off its own chunk");
            String path = "/data/dmzsparking/structures/vegeta_" + s.set() + "/" + s.name() + ".nbt";
            if (VegetaPalaceBuilder.class.getResource(path) == null) wrong.add("slice " + s.key() + " missing from the jar");
            if ("palast".equals(s.set())) palace++;
        }
        if (palace == 0) wrong.add("no palace slice in the index");
        BlockPos plaza = i.plaza();
        Slice under = i.on(plaza.m_123341_() >> 4, plaza.m_123343_() >> 4);
        if (under == null) wrong.add("the plaza " + plaza.m_123344_() + " lies on no slice");
        // Progress by name over save and load.
        Progress p = new Progress();
        p.checked = true;
        if (!i.slices().isEmpty()) p.done.add(i.slices().get(0).key());
        Progress back = Progress.load(p.m_7176_(new CompoundTag()));
        if (!back.done.equals(p.done) || !back.checked || back.refused)
            wrong.add("the progress is not kept over save and load: " + back.done);
        // Free chunks never carry a slice; a chunk of the index always does.
        if (!i.slices().isEmpty()) {
            Slice first = i.slices().get(0);
            if (!sliceOn(new ChunkPos(first.chunkX(), first.chunkZ()))) wrong.add("sliceOn misses " + first.key());
            for (ChunkPos c : freeChunks(first.at(), 4, 8))
                if (sliceOn(c)) wrong.add("free chunk " + c + " carries a slice");
        }
        return Collections.unmodifiableList(wrong);
    }
}
