package com.nornelio.dmzsparking.origin;

import com.dragonminez.server.world.structure.fitted.FittedTemplatePiece;
import com.dragonminez.server.world.structure.helper.StructureLocator;
import com.mojang.datafixers.util.Pair;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Where a structure actually stands in this world. A structure is never a number in
 * this pack's config - it is the start found on a chunk of this world, and everything
 * that stands on it reads its box.
 *
 * <p>Finding one is asynchronous: {@code locateStructure} only plans it, and the chunk
 * may not be generated yet. So a ticket is held on the planned chunk so it is not gone
 * before it is read, and the start is read once the chunk stands. A structure that is
 * not found (structures off, not planned, not built) is a "none" with a reason.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StructureSite {

    /** World generation makes no structures; no planner would ever answer. */
    public static final String NO_STRUCTURES = "structures_off";
    /** No locator plans this structure in this dimension near the asked position. */
    public static final String NOT_PLANNED = "not_planned";
    /** Planned, read, and the chunk carried no start of it. This one is asked again
     * after {@link #NOT_BUILT_RETRY_NANOS}. */
    public static final String NOT_BUILT = "not_built";
    /** The level could not be had. */
    public static final String NO_LEVEL = "no_level";

    /** The lookup's state machine. */
    public enum State { UNASKED, RESOLVING, READY, NONE }

    /** Server ticks a resolve may hold its ticket before it is dropped and asked
     * again later (one minute). */
    static final int PATIENCE_TICKS = 20 * 60;
    /** Search radius handed to the chunk generator's nearest-structure search. */
    static final int SPREAD_SEARCH = 8;
    /** How long a {@link #NOT_BUILT} is trusted before being asked again (five minutes);
     * each retry holds a ticket until its chunk stands. */
    static final long NOT_BUILT_RETRY_NANOS = 5L * 60L * 1_000_000_000L;

    /**
     * The label is both the log text and the ticket's value; a ticket is dropped only by passing
     * the same label it was added with.
     */
    private record Key(ResourceKey<Level> dimension, ResourceKey<Structure> structure) {
        String label() { return structure.m_135782_() + " in " + dimension.m_135782_(); }
    }

    /** Mutable on purpose: the verdict is published through the volatile
     * {@link #state} field. */
    private static final class Lookup {
        /**
         * Every transition writes state last, after start, reason and noneAt, so a reader who sees
         * READY or NONE also sees what that verdict carries.
         */
        volatile State state = State.UNASKED;
        volatile String reason = "";
        volatile StructureStart start;
        volatile ChunkPos chunk;
        volatile BlockPos at;
        /** Time of a {@link State#NONE} verdict - the clock a not-built reason retries by. */
        volatile long noneAt;
        /**
         * Not volatile; only ask and the tick handler touch it, and ask resets it before each new
         * hold.
         */
        int waited;
    }

    /**
     * Tickets are told apart by their label, so two structures planned into the same chunk hold
     * separate tickets.
     */
    private static final TicketType<String> TICKET = TicketType.m_9462_(
            "dmzsparking_structure", String::compareTo);

    /**
     * One lookup per dimension and structure, emptied whenever a server starts or stops.
     */
    private static final Map<Key, Lookup> LOOKUPS = new ConcurrentHashMap<>();

    private StructureSite() {}

    /** Where a position given in template coordinates stands once the placement rotates
     * and translates the template. */
    public static Vec3 world(BlockPos origin, Rotation rotation, Vec3 local) {
        // The template is turned about block zero, not its centre, then shifted by origin. With
        // Rotation.NONE, local (1.5, 0, 2.5) at origin (100, 64, 200) stands at (101.5, 64,
        // 202.5).
        return StructureTemplate.m_74578_(local, Mirror.NONE, rotation, BlockPos.f_121853_)
                .m_82549_(Vec3.m_82528_(origin));
    }

    /**
     * Whether the element a structure-pool piece carries builds the named template: the
     * element's string carries the model id in brackets, so the contract is the
     * bracketed id.
     */
    static boolean names(String element, String template) {
        // The brackets keep a prefix from matching: "[dmz:hut_big]" does not name "dmz:hut".
        return element.contains("[" + template + "]");
    }

    /** One piece: where it stands and how it turned. */
    public record Piece(BlockPos origin, Rotation rotation) {
        public Vec3 world(Vec3 local) {
            return StructureSite.world(origin, rotation, local);
        }
    }

    /** The first piece that builds the named template (null: the first piece of either
     * kind) - a {@link FittedTemplatePiece} or a jigsaw {@code PoolElementStructurePiece},
     * both of which carry the transform. */
    public static Piece piece(StructureStart start, String template) {
        if (start == null) return null;
        // Pieces are taken in the start's own order and the first match wins. A fitted piece is
        // matched by its exact id, a jigsaw piece by the bracketed id. A null start or no match
        // gives null.
        for (StructurePiece p : start.m_73602_()) {
            if (p instanceof FittedTemplatePiece f
                    && (template == null || template.equals(String.valueOf(f.templateId())))) {
                return new Piece(f.origin(), f.rotation());
            }
            if (p instanceof PoolElementStructurePiece j && (template == null
                    || names(j.m_209918_().toString(), template))) {
                return new Piece(j.m_72646_(), j.m_6830_());
            }
        }
        return null;
    }

    /** The state of this structure's site, asked once per dimension+structure and
     * remembered. {@code near} is the position the locators search from. */
    public static State state(MinecraftServer server, ResourceKey<Level> dimension,
                              ResourceKey<Structure> structure, BlockPos near) {
        // computeIfAbsent lets concurrent callers share one Lookup, so one key is never asked
        // twice at once.
        Lookup l = LOOKUPS.computeIfAbsent(new Key(dimension, structure), k -> new Lookup());
        // Only a not-built verdict reopens. Every other NONE stands until the map is cleared on
        // server start or stop.
        if (l.state == State.NONE && askAgain(l.reason, l.noneAt, System.nanoTime())) l.state = State.UNASKED;
        // With no server the state is only reported; an UNASKED lookup stays UNASKED.
        if (l.state == State.UNASKED && server != null) ask(server, new Key(dimension, structure), l, near);
        return l.state;
    }

    /** Whether a {@link State#NONE} is re-asked this instant: only a not-built verdict ever
     * is, and only after its retry interval. */
    static boolean askAgain(String reason, long noneAt, long now) {
        // The two nanoTime readings are compared by their difference, not by their order. Five
        // minutes is 300_000_000_000 ns.
        return NOT_BUILT.equals(reason) && now - noneAt >= NOT_BUILT_RETRY_NANOS;
    }

    /** The two halves of {@link #askAgain} - a not-built waits out its interval (both
     * sides of it), and every other verdict waits forever. */
    public static List<String> check() {
        List<String> out = new ArrayList<>();
        // An arbitrary base; only the offsets matter. At exactly the interval it asks again, one
        // nanosecond earlier it does not.
        long t = 1_000_000_000_000L;
        if (!askAgain(NOT_BUILT, t, t + NOT_BUILT_RETRY_NANOS) || askAgain(NOT_BUILT, t, t + NOT_BUILT_RETRY_NANOS - 1))
            out.add("a structure not built is not asked again after its time, or asked again before it");
        if (askAgain(NO_STRUCTURES, t, t + 10 * NOT_BUILT_RETRY_NANOS) || askAgain(NOT_PLANNED, t, t + 10 * NOT_BUILT_RETRY_NANOS)
                || askAgain(NO_LEVEL, t, t + 10 * NOT_BUILT_RETRY_NANOS) || askAgain("", t, t + 10 * NOT_BUILT_RETRY_NANOS))
            out.add("a none that cannot change while the server runs is asked again");
        return out;
    }

    /** The start read for this structure, when it is {@link State#READY}. */
    public static StructureStart start(ResourceKey<Level> dimension, ResourceKey<Structure> structure) {
        Lookup l = LOOKUPS.get(new Key(dimension, structure));
        // A RESOLVING or NONE lookup gives null, even if an older start was once read.
        return l != null && l.state == State.READY ? l.start : null;
    }

    /** The reason a {@link State#NONE} stands on, or "". */
    public static String reason(ResourceKey<Level> dimension, ResourceKey<Structure> structure) {
        Lookup l = LOOKUPS.get(new Key(dimension, structure));
        return l != null && l.state == State.NONE ? l.reason : "";
    }

    /**
     * Synchronized and re-checked, so two callers who both saw UNASKED plan once and add one
     * ticket.
     */
    private static synchronized void ask(MinecraftServer server, Key key, Lookup l, BlockPos near) {
        if (l.state != State.UNASKED) return;
        if (!server.m_129910_().m_246337_().m_247749_()) {
            none(key, l, NO_STRUCTURES, "this world generates no structures");
            return;
        }
        ServerLevel level = server.m_129880_(key.dimension());
        if (level == null) {
            none(key, l, NO_LEVEL, "the level is not loaded");
            return;
        }
        BlockPos planned = null;
        try {
            // The spread search runs only when the locator answers null. If the locator throws,
            // the lookup goes straight to NOT_PLANNED.
            planned = StructureLocator.locateStructure(level, key.structure(), near);
            if (planned == null) planned = spread(level, key.structure(), near);
        } catch (RuntimeException e) {
            DMZSparking.LOGGER.warn("[Structure] the locators did not answer for {}: {}", key.label(), e.toString());
        }
        if (planned == null) {
            none(key, l, NOT_PLANNED, "no locator plans one within reach of " + near.m_123344_());
            return;
        }
        // at and chunk are set, and the ticket added, before the state turns RESOLVING. The tick
        // handler reads them as soon as it sees that state.
        l.at = planned;
        l.chunk = new ChunkPos(planned);
        l.waited = 0;
        level.m_7726_().m_8387_(TICKET, l.chunk, 0, key.label());
        l.state = State.RESOLVING;
        DMZSparking.LOGGER.info("[Structure] {}: planned at {} (chunk {} {}) - held to read its start.",
                key.label(), planned.m_123344_(), l.chunk.f_45578_, l.chunk.f_45579_);
    }

    /** Fallback locator: the chunk generator's own nearest-structure search outward from
     * the asked position, within {@link #SPREAD_SEARCH}. */
    private static BlockPos spread(ServerLevel level, ResourceKey<Structure> key, BlockPos near) {
        // A structure key not in the registry is not planned.
        Holder<Structure> structure = level.m_9598_().m_175515_(Registries.f_256944_)
                .m_203636_(key).orElse(null);
        if (structure == null) return null;
        Pair<BlockPos, Holder<Structure>> spread = level.m_7726_().m_8481_()
                .m_223037_(level, HolderSet.m_205809_(structure), near, SPREAD_SEARCH, false);
        return spread == null ? null : spread.getFirst();
    }

    private static void none(Key key, Lookup l, String reason, String why) {
        // noneAt is stamped before the state flips, so askAgain never measures from an older
        // verdict.
        l.noneAt = System.nanoTime();
        l.reason = reason;
        l.start = null;
        l.state = State.NONE;
        DMZSparking.LOGGER.info("[Structure] {}: none - {} ({}).", key.label(), why, reason);
    }

    /** The patience clock and the read: every resolve holds a ticket; one whose chunk
     * does not stand within {@link #PATIENCE_TICKS} drops it and is asked again later. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Lookups are handled once per tick, at its end; an empty map costs nothing.
        if (event.phase != TickEvent.Phase.END || LOOKUPS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        LOOKUPS.forEach((key, l) -> {
            if (l.state != State.RESOLVING) return;
            ServerLevel level = server.m_129880_(key.dimension());
            // A missing level or an unready chunk both count as waiting.
            LevelChunk chunk = level == null || l.chunk == null ? null
                    : level.m_7726_().m_7131_(l.chunk.f_45578_, l.chunk.f_45579_);
            if (chunk == null) {
                // 1200 ticks is one minute at 20 ticks a second. The ticket is then dropped, and
                // the next state() call plans afresh with waited reset.
                if (++l.waited >= PATIENCE_TICKS) {
                    release(level, key, l);
                    l.state = State.UNASKED;
                    DMZSparking.LOGGER.warn("[Structure] {}: its chunk did not stand after {} ticks - asked again later.",
                            key.label(), PATIENCE_TICKS);
                }
                return;
            }
            // The ticket is held only while RESOLVING; it goes after the read, whether READY or
            // NOT_BUILT.
            read(level, key, l, chunk);
            release(level, key, l);
        });
    }

    private static void read(ServerLevel level, Key key, Lookup l, LevelChunk chunk) {
        // An unregistered structure reads as not built.
        Structure structure = level.m_9598_().m_175515_(Registries.f_256944_).m_6246_(key.structure());
        StructureStart found = structure == null ? null : chunk.m_213652_(structure);
        // The planned chunk may not carry the start itself: then the starts referenced
        // from this chunk are searched, and the valid one whose box centre lies nearest
        // the planned position wins.
        if (structure != null && (found == null || !found.m_73603_())) {
            // An invalid start found on the chunk itself is dropped rather than kept. Nearness is
            // measured from each candidate's box centre to the planned position.
            found = null;
            double best = Double.MAX_VALUE;
            for (StructureStart s : level.m_215010_().m_220477_(
                    chunk.m_7697_(), c -> c == structure)) {
                double d = s.m_73601_().m_162394_().m_123331_(l.at);
                if (s.m_73603_() && d < best) {
                    found = s;
                    best = d;
                }
            }
        }
        // This verdict is asked again after NOT_BUILT_RETRY_NANOS, with a new ticket.
        if (found == null || !found.m_73603_()) {
            none(key, l, NOT_BUILT, "chunk " + chunk.m_7697_()
                    + " neither carries nor references one (a world older than it, or none was built)");
            return;
        }
        // start is written before state, so a READY reader never sees a null start.
        l.start = found;
        l.state = State.READY;
        BoundingBox b = found.m_73601_();
        DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                "[Structure] %s ready: start chunk %s, box %d %d %d .. %d %d %d, %d piece(s), asked at %s",
                key.label(), found.m_163625_(), b.m_162395_(), b.m_162396_(), b.m_162398_(),
                b.m_162399_(), b.m_162400_(), b.m_162401_(), found.m_73602_().size(), l.at.m_123344_()));
    }

    private static void release(ServerLevel level, Key key, Lookup l) {
        if (level != null && l.chunk != null)
            level.m_7726_().m_8438_(TICKET, l.chunk, 0, key.label());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Emptied on start as well as stop, so no verdict carries from one server run into the
        // next.
        LOOKUPS.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LOOKUPS.clear();
    }
}
