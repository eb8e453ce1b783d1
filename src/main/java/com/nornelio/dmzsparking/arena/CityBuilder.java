package com.nornelio.dmzsparking.arena;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.Arrival;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Baut die Vorlagen {@code data/dmzsparking/structures/<folder>/c_X_Z_y_L} chunkweise in ihre
 * Ziel-Dimensionen ein. Jeden Tick werden bis zu {@link #PER_PASS} Chunks platziert, ringweise
 * von den Spielern nach aussen; erledigte Chunks werden je Ziel im {@code SavedData} vermerkt.
 * Ohne Spieler in der Dimension ruht der Bau.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CityBuilder {

    /**
     * Eine Ziel-Dimension mit ihrem Vorlagenordner und eigenem Fortschrittsschluessel.
     *
     * @param oldKey    Legacy-Fortschrittsschluessel; dort markierte Chunks werden vor dem Bauen
     *                  geraeumt, siehe {@code clearOld}
     * @param probe     Vorlage, deren Existenz anzeigt, ob der Ordner mitgeliefert ist
     * @param clearFrom untere Grenze des vor dem Platzieren geleerten Bereichs;
     *                  {@code clearFrom > clearTo} heisst: nichts leeren
     */
    public record Site(
            ResourceKey<Level> dimension, String folder,
            String progressKey, String oldKey,
            String probe,
            int clearFrom, int clearTo) {
        public Site(ResourceKey<Level> dimension, String folder,
                    String progressKey, String oldKey) {
            // Four-argument sites probe c_p0_p0_y_64 and clear nothing, since 0 > -1.
            this(dimension, folder, progressKey, oldKey, "c_p0_p0_y_64", 0, -1);
        }
    }

    /**
     * Chunks marked under dmzsparking_west_city are reset by clearOld before this site builds
     * them.
     */
    public static final Site FUTURE  = new Site(
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", "future_earth")),
            "future_city", "dmzsparking_future_city", "dmzsparking_west_city");
    public static final Site IMECKA   = new Site(
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", "imecka")),
            "imecka_city", "dmzsparking_imecka_city", null);
    public static final Site LUUD     = new Site(
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", "luud")),
            "luud_castle", "dmzsparking_luud_castle", null);
    public static final Site BEEHAY   = new Site(
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", "beehay")),
            "beehay_caves", "dmzsparking_beehay_caves", null);
    public static final Site M2       = new Site(
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", "m2")),
            "m2_city", "dmzsparking_m2_city", null);
    public static final Site TUFFLE   = new Site(
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", "tuffle")),
            "tuffle_city", "dmzsparking_tuffle_city", null);

    /** Ziel ohne Leerraeumen, mit Schluessel {@code dmzsparking_<folder>}. */
    private static Site place(String dimension, String folder, String probe) {
        return new Site(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dmzsparking", dimension)),
                folder, "dmzsparking_" + folder, null, probe, 0, -1);
    }

    /**
     * Ziel, dessen Bereich ab {@code clearFrom} bis 255 vor dem Platzieren geleert wird; die
     * {@code generation} im Schluessel erzwingt einen Neubau bereits gebauter Chunks.
     */
    private static Site rebuilt(String folder, String probe, int clearFrom, int generation) {
        // Raising generation yields a new, empty progress key, so every chunk is built again;
        // NULL_REALM, for example, uses dmzsparking_null_realm_6 and clears 32 to 255.
        return new Site(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dmzsparking", folder)),
                folder, "dmzsparking_" + folder + "_" + generation, null,
                probe, clearFrom, 255);
    }

    public static final Site UNIVERSAL_ARENA = rebuilt("universal_arena",
            "c_p0_p0_y_64", 72, 2);

    public static final Site SACRED_U10 = place("sacred_world_u10",
            "sacred_world_u10", "c_p0_p0_y_64");
    public static final Site ZUNO = place("zuno_planet",
            "zuno_planet", "c_p0_p0_y_32");
    public static final Site ZENO_PALACE = rebuilt("zeno_palace",
            "c_p0_p0_y_96", 32, 2);
    public static final Site NULL_REALM = rebuilt("null_realm",
            "c_p0_p0_y_128", 32, 6);
    public static final Site NEW_VEGETA = place("new_planet_vegeta",
            "new_planet_vegeta", "c_p0_p0_y_32");
    /** Teilt sich die Dimension mit {@link #FUTURE}, hat aber eigenen Ordner und Schluessel. */
    public static final Site RESISTANCE = new Site(FUTURE.dimension(),
            "resistance_base", "dmzsparking_resistance_base", null,
            "c_p0_p9_y_64", 0, -1);
    /** Liegt in der Otherworld-Dimension von DragonMineZ; leert vorher die Hoehen 34 bis 95. */
    public static final Site HELL_FIELD = new Site(
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld")),
            "hell_field", "dmzsparking_hell_field", null,
            "c_p40_p25_y_32", 34, 95);

    /** Alle Ziele in Prioritaet: ein Ziel wartet auf alle vor ihm in derselben Dimension. */
    private static final List<Site> SITES = List.of(
            FUTURE, IMECKA, LUUD, BEEHAY, M2, TUFFLE, UNIVERSAL_ARENA,
            SACRED_U10, ZUNO, ZENO_PALACE, NULL_REALM, NEW_VEGETA, RESISTANCE,
            HELL_FIELD);

    /** Die Ziele, die in der Dimension von {@code level} liegen, in Prioritaet. */
    static List<Site> sitesOf(ServerLevel level) {
        List<Site> out = new ArrayList<>(2);
        for (Site site : SITES) {
            if (site.dimension() == level.m_46472_()) {
                out.add(site);
            }
        }
        return out;
    }

    /** Hoehen, fuer die je Chunk eine Vorlage {@code _y_<L>} gesucht wird. */
    static final int[] LEVELS = {32, 64, 96, 128, 160, 192, 224};

    /** Hoechstens so viele erfolgreich platzierte Chunks pro Durchlauf. */
    private static final int PER_PASS = 24;

    /** Abstand der Durchlaeufe in Ticks. */
    private static final int INTERVAL = 1;

    /** Gueltiger Bereich der Schluessel aus {@link #key}. */
    private static final int RANGE = 16384;

    /** Je Vorlagenordner, ob Vorlagen mitgeliefert sind. */
    private static final Map<String, Boolean> PRESENT = new ConcurrentHashMap<>();

    /** Untergrenze des Legacy-Raeumbereichs in {@link #clearOld}. */
    static final int CLEAR_FROM = 59;
    /** Obergrenze des Legacy-Raeumbereichs in {@link #clearOld}. */
    static final int CLEAR_TO = 191;
    /** Bis zu dieser Hoehe fuellt {@link #clearOld} mit Wasser statt Luft. */
    static final int WATER_TOP = 62;

    private CityBuilder() {
    }

    @SubscribeEvent
    public static void interval(TickEvent.LevelTickEvent event) {
        // Runs at the end of each level tick, only on server levels with at least one player; with
        // INTERVAL 1 the modulo test always passes.
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)
                || level.m_6907_().isEmpty()
                || level.m_46467_() % INTERVAL != 0) {
            return;
        }
        // Each site of the dimension runs its own pass with a fresh budget of PER_PASS.
        for (Site site : sitesOf(level)) {
            if (hasTemplates(level, site)) {
                pass(level, site);
            }
        }
    }

    /**
     * One pass of a site over the rings around every player of the level, sharing PER_PASS
     * placements.
     */
    private static void pass(ServerLevel level, Site site) {
        /* Ringweise um jeden Spieler nach aussen; das Budget gilt fuer alle Spieler zusammen. */
        int remaining = PER_PASS;
        int maxRing = level.m_7654_().m_6846_().m_11312_() + 1;
        // Players are served one after another, so an earlier player can use up the shared budget
        // before a later player gets any chunk.
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos center = player.m_146902_();
            for (int ring = 0; ring <= maxRing && remaining > 0; ring++) {
                for (int dx = -ring; dx <= ring && remaining > 0; dx++) {
                    for (int dz = -ring; dz <= ring && remaining > 0; dz++) {
                        // Only the border of the square belongs to this ring, because the inner
                        // cells were visited by smaller rings. Ring 1 yields the 8 chunks around
                        // the centre, and ring 2 the next 16.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                            continue;
                        }
                        ChunkPos pos = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                        // A chunk is skipped without being noted down if it is already done, is
                        // still owed to a higher-priority site, or its lookup returns null. It is
                        // then tried again in a later pass.
                        if (isBuilt(level, site, pos) || waits(level, site, pos)
                                || level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null) {
                            continue;
                        }
                        if (build(level, site, pos)) {
                            // Only successful placements use up the budget. Chunks without
                            // templates cost nothing, so one pass can visit far more than PER_PASS
                            // chunks.
                            remaining--;
                        }
                        /* Auch ohne Vorlage als erledigt vermerken, damit der Chunk nicht erneut gesucht wird. */
                        noteDown(level, site, pos);
                    }
                }
            }
        }
    }

    /* Ein folgender Server in derselben JVM prueft die Vorlagen neu. */
    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        PRESENT.clear();
    }

    /** Baut alle noch offenen Chunks im Umkreis {@code reach} um {@code centre}; liefert die Zahl gebauter Chunks. */
    public static int buildAround(ServerLevel level, BlockPos centre, int reach) {
        int built = 0;
        for (Site site : sitesOf(level)) {
            if (!hasTemplates(level, site)) {
                continue;
            }
            // waits is not consulted here. Priority still holds inside the disc, because sitesOf
            // returns sites in priority order and each site covers the whole disc before the next.
            for (ChunkPos pos : Arrival.discChunks(List.of(centre), reach)) {
                if (isBuilt(level, site, pos)) {
                    continue;
                }
                // The chunk is obtained before building, unlike pass, which skips chunks whose
                // lookup yields null.
                level.m_6325_(pos.f_45578_, pos.f_45579_);
                built += build(level, site, pos) ? 1 : 0;
                noteDown(level, site, pos);
            }
        }
        return built;
    }

    /* true, solange ein hoeher priorisiertes Ziel derselben Dimension diesen Chunk noch nicht gebaut hat. */
    static boolean waits(ServerLevel level, Site site, ChunkPos pos) {
        for (Site before : SITES) {
            if (before == site) {
                // Only sites listed before this one in SITES are checked; for RESISTANCE that is
                // FUTURE, which shares its dimension. A site absent from SITES never waits.
                return false;
            }
            if (before.dimension() == site.dimension() && !isBuilt(level, before, pos)) {
                return true;
            }
        }
        return false;
    }

    /* Raeumt zuerst einen im Legacy-Schluessel gebauten Chunk, dann wird platziert. */
    private static boolean build(ServerLevel level, Site site, ChunkPos pos) {
        // The legacy clear runs first, so the site's own clear and its templates land on top of
        // it.
        if (oldBuilt(level, site, pos))
            clearOld(level, pos);
        return placeChunk(level, site.folder(), pos, pos, site.clearFrom(), site.clearTo());
    }

    /**
     * Platziert alle vorhandenen Hoehen-Vorlagen des Chunks {@code source} aus {@code folder}
     * am Chunk {@code target}. Vor der ersten gefundenen Vorlage wird {@code [clearFrom, clearTo]}
     * geleert. Liefert {@code true}, wenn mindestens eine Vorlage platziert wurde.
     */
    public static boolean placeChunk(ServerLevel level, String folder, ChunkPos source, ChunkPos target,
                                     int clearFrom, int clearTo) {
        return placeChunk(level, folder, source, target, clearFrom, clearTo, 0);
    }

    /* {@code up} verschiebt alle Vorlagen um so viele Bloecke nach oben. */
    public static boolean placeChunk(ServerLevel level, String folder, ChunkPos source, ChunkPos target,
                                     int clearFrom, int clearTo, int up) {
        boolean any = false;
        // A site with clearFrom > clearTo, such as the default (0, -1), starts as already cleared
        // and never clears.
        boolean cleared = clearFrom > clearTo;
        for (int layer : LEVELS) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dmzsparking",
                    folder + "/c_" + coord(source.f_45578_) + "_" + coord(source.f_45579_)
                            + "_y_" + layer);

            Optional<StructureTemplate> tpl = level.m_215082_().m_230407_(id);
            if (tpl.isEmpty()) {
                continue;
            }
            // Clearing waits for the first template found, so a chunk without any templates keeps
            // its terrain.
            if (!cleared) {
                clear(level, target, clearFrom, clearTo);
                cleared = true;
            }
            try {
                // The height is the layer plus up; layer 96 with up 0 places at y 96.
                BlockPos at = new BlockPos(target.m_45604_(), layer + up, target.m_45605_());
                tpl.get().m_230328_(level, at, at,
                        new StructurePlaceSettings()
                                .m_74379_(Rotation.NONE)
                                .m_74392_(true),
                        level.m_213780_(), 2);
                any = true;
            } catch (Throwable t) {
                /* Eine kaputte Vorlage darf den Durchlauf nicht abbrechen. */
                DMZSparking.LOGGER.error("[City] {} failed.", id, t);
            }
        }
        // Relighting and resending happen only after at least one layer was placed.
        if (any) {
            LevelChunk chunk = level.m_7726_().m_7131_(target.f_45578_, target.f_45579_);
            if (chunk != null) {
                supply(level, chunk);
            }
        }
        return any;
    }

    /**
     * Berechnet das Licht des Chunks neu und schickt ihn danach an alle Spieler
     * im Umkreis von 32 Chunks.
     */
    public static void supply(ServerLevel level, LevelChunk chunk) {
        ThreadedLevelLightEngine lights = level.m_7726_().m_7827_();
        // This flag is set to false before relighting and back to true only once the light future
        // has completed.
        chunk.m_8094_(false);
        // The light future may complete on another thread, so the packet is built and sent inside
        // execute on the server's executor.
        lights.m_9353_(chunk, false).thenAccept(lit ->
                level.m_7654_().execute(() -> {
                    try {
                        chunk.m_8094_(true);
                        ClientboundLevelChunkWithLightPacket packet =
                                new ClientboundLevelChunkWithLightPacket(chunk, lights, null, null);
                        for (ServerPlayer follower : level.m_6907_()) {
                            if (follower.m_146902_().m_45594_(chunk.m_7697_()) <= 32) {
                                follower.f_8906_.m_9829_(packet);
                            }
                        }
                    } catch (Throwable t) {
                        DMZSparking.LOGGER.error("[City] Supplying {} failed.", chunk.m_7697_(), t);
                    }
                }));
    }

    /** Negative Koordinaten als {@code m<n>}, sonst {@code p<n>}. */
    private static String coord(int v) {
        // Example: -3 gives m3, while 0 and 5 give p0 and p5, matching template names such as
        // c_m3_p5.
        return v < 0 ? "m" + (-v) : "p" + v;
    }

    /**
     * {@code true}, wenn die {@code probe}-Vorlage des Ordners existiert. Das Ergebnis bleibt
     * je Ordner bis zum Serverstopp zwischengespeichert.
     */
    private static boolean hasTemplates(ServerLevel level, Site site) {
        // The cache key is the folder, not the site, so sites sharing a folder share the result of
        // whichever probe ran first. Negative results are cached too; templates added later are
        // only seen after a server stop clears PRESENT.
        return PRESENT.computeIfAbsent(site.folder(), folder -> {
            boolean present = level.m_215082_().m_230407_(
                    ResourceLocation.fromNamespaceAndPath("dmzsparking",
                            folder + "/" + site.probe())).isPresent();
            DMZSparking.LOGGER.info(present
                    ? "[City] Templates found - building {}."
                    : "[City] No templates of {} in this jar - nothing to build.", folder);
            return present;
        });
    }

    /* true, wenn der Chunk unter dem Legacy-Schluessel {@code oldKey} als gebaut vermerkt ist. */
    private static boolean oldBuilt(ServerLevel level, Site site, ChunkPos pos) {
        int slot = key(pos);
        // Without an oldKey, or outside the grid, a chunk never counts as legacy-built; a null
        // lookup result counts the same.
        Progress old = site.oldKey() == null || slot < 0 || slot >= RANGE
                ? null
                : level.m_8895_().m_164858_(Progress::load, site.oldKey());
        return old != null && old.done.get(slot);
    }

    /**
     * Setzt im Chunk alle Bloecke von {@code fromY} bis {@code toY} (auf die Weltgrenzen beschnitten)
     * auf Luft, entfernt die BlockEntities in diesem Bereich und berechnet die Heightmaps neu.
     */
    public static void clear(ServerLevel level, ChunkPos pos, int fromY, int toY) {
        LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
        BlockState air = Blocks.f_50016_.m_49966_();
        int lo = Math.max(fromY, level.m_141937_());
        // The range is clipped to the world's height bounds, so a range of 32 to 255 is cut short
        // in a lower world.
        int hi = Math.min(toY, level.m_151558_() - 1);
        for (int y = lo; y <= hi; y++) {
            LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // y & 15 is the height inside the 16-block section; for example, y = 70 gives
                    // 6.
                    section.m_62991_(x, y & 15, z, air, false);
                }
            }
        }
        chunk.m_62954_().keySet().stream()
                .filter(p -> p.m_123342_() >= lo && p.m_123342_() <= hi)
                .toList().forEach(chunk::m_8114_);
        Heightmap.m_64256_(chunk, EnumSet.allOf(Heightmap.Types.class));
        chunk.m_8092_(true);
    }

    /* Raeumt einen Legacy-Chunk: bis WATER_TOP Wasser, darueber bis CLEAR_TO Luft. */
    private static void clearOld(ServerLevel level, ChunkPos pos) {
        LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockState water = Blocks.f_49990_.m_49966_();
        // This range is fixed regardless of world height: 59 to 62 becomes water and 63 to 191
        // becomes air.
        for (int y = CLEAR_FROM; y <= CLEAR_TO; y++) {
            LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    section.m_62991_(x, y & 15, z, y <= WATER_TOP ? water : air, false
                    );
                }
            }
        }
        chunk.m_62954_().keySet().stream()
                .filter(p -> p.m_123342_() >= CLEAR_FROM && p.m_123342_() <= CLEAR_TO)
                .toList().forEach(chunk::m_8114_);
        Heightmap.m_64256_(chunk, EnumSet.allOf(Heightmap.Types.class));
        chunk.m_8092_(true);
    }

    /** Linearer Schluessel im Chunk-Raster {@code [-64, 64)}; {@code -1} ausserhalb. */
    private static int key(ChunkPos pos) {
        if (pos.f_45578_ < -64 || pos.f_45578_ >= 64 || pos.f_45579_ < -64 || pos.f_45579_ >= 64) {
            return -1;
        }
        // Row-major slot in a 128 by 128 chunk grid: chunk (-64, -64) gives 0, (0, 0) gives 64 *
        // 128 + 64 = 8256, and (63, 63) gives 16383, one below RANGE.
        return (pos.f_45578_ + 64) * 128 + (pos.f_45579_ + 64);
    }

    /** {@code true}, wenn der Chunk erledigt ist; Chunks ausserhalb des Rasters gelten als erledigt. */
    private static boolean isBuilt(ServerLevel level, Site site, ChunkPos pos) {
        int slot = key(pos);
        // Chunks outside the grid count as built, so neither pass nor buildAround ever places
        // templates there.
        return slot < 0 || slot >= RANGE
                || level.m_8895_().m_164861_(Progress::load, Progress::new, site.progressKey()).done.get(slot);
    }

    private static void noteDown(ServerLevel level, Site site, ChunkPos pos) {
        int slot = key(pos);
        // Nothing is recorded outside the grid, matching isBuilt, which already reports those
        // chunks as done.
        if (slot < 0 || slot >= RANGE) {
            return;
        }
        Progress progress = level.m_8895_().m_164861_(Progress::load, Progress::new, site.progressKey());
        progress.done.set(slot);
        progress.m_77762_();
    }

    public static final class Progress extends SavedData {
        final BitSet done = new BitSet();

        static Progress load(CompoundTag tag) {
            Progress progress = new Progress();
            // Bits are stored as the BitSet's long array under "fertig" and restored by ORing them
            // into the new, empty set.
            progress.done.or(BitSet.valueOf(tag.m_128467_("fertig")));
            return progress;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128388_("fertig", done.toLongArray());
            return tag;
        }
    }

}
