package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.galaxy.Prologues;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.StoryPause;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The prologues that begin at a place inside one of DragonMineZ' own structures: the Glind on the
 * Sacred World of the Kai (Shin, and Kibito's spar), the Bio-Android in Dr. Gero's lab under the
 * ground, and the Majin in the Demon Realm's village with the seal keeper. Each one wakes the
 * player at its place (set down by {@link DmzArrival}), asks for DragonMineZ' difficulty, ends
 * with the guide's last word and sends him to Earth, where the record is finished.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PlacePrologue {

    /** The record's marks: set down at the place, the start spot, and the way to Earth asked for. */
    static final String GESETZT = "ort_gesetzt";
    static final String START = "ort_start";
    static final String AUFBRUCH_BEGONNEN = "ort_aufbruch";

    /** Ticks between two set-down tries while the place is not reached. */
    static final int ASK_EVERY = 200;
    /** Ticks after a "not yet" before the guide asks again. */
    static final int AGAIN_AFTER = 2400;
    /** Ticks after a failed way to Earth before it is tried again. */
    static final int LEAVE_AGAIN = 600;

    private PlacePrologue() {
    }

    // ===== ORIGINS AND STEPS ==================================================================

    /** The three origins that begin at a DragonMineZ place. */
    public enum Origin {
        GLIND("glind", "glind", "Glind", "kai", DmzArrival.Place.GLIND, "sacred_world"),
        BIO("bio", "bioandroid", "Bio-Android", "bio", DmzArrival.Place.BIO, "gero_lab"),
        MAJIN("majin", "majin", "Majin", "majin", DmzArrival.Place.MAJIN, "demon_realm");

        private final String word;
        /** The race whose prologue this is. */
        final String race;
        /** The name the messages give the prologue: " begins the <title> prologue". */
        public final String title;
        /** The prefix of the step ids and the lang keys. */
        final String prefix;
        /** The place the player wakes at. */
        final DmzArrival.Place place;
        /** The arrival kind written when the prologue ends on Earth. */
        final String arrival;

        Origin(String word, String race, String title, String prefix, DmzArrival.Place place, String arrival) {
            this.word = word;
            this.race = race;
            this.title = title;
            this.prefix = prefix;
            this.place = place;
            this.arrival = arrival;
        }

        /** The command literal. */
        public String word() {
            return word;
        }

        /** The origin of a race; null for any race without a place prologue. */
        public static Origin ofRace(String race) {
            if (race == null) return null;
            for (Origin o : values()) {
                if (o.race.equalsIgnoreCase(race.trim())) return o;
            }
            return null;
        }
    }

    /** The steps, the same for every origin; the id carries the origin's prefix ("kai.erwachen"). */
    public enum Step {
        /** Waking at the place. */
        ERWACHEN,
        /** DragonMineZ' difficulty is chosen. */
        SCHWIERIGKEIT,
        /** The guide's last word: Shin's spar with Kibito, or the plain farewell. */
        ABSCHLUSS,
        /** The way to Earth. */
        AUFBRUCH;

        public String id(Origin origin) {
            return origin.prefix + "." + name().toLowerCase(Locale.ROOT);
        }

        /** The next step, null after the last. */
        public Step next() {
            return ordinal() + 1 < values().length ? values()[ordinal() + 1] : null;
        }
    }

    /** A running place prologue: its origin and the step it stands at. */
    public record Running(Origin origin, Step step) {
        public String id() {
            return step.id(origin);
        }
    }

    /** The step id read back; null for any id that is not one of ours. */
    static Running of(String id) {
        if (id == null || id.isEmpty()) return null;
        for (Origin o : Origin.values()) {
            for (Step s : Step.values()) {
                if (s.id(o).equals(id)) return new Running(o, s);
            }
        }
        return null;
    }

    /** The running place prologue of a record: ACTIVE and at one of our step ids; else null. */
    static Running runningOf(CompoundTag record) {
        return PrologueState.running(record) ? of(PrologueState.step(record)) : null;
    }

    /** The player's running place prologue, or null. */
    public static Running running(ServerPlayer player) {
        return player == null ? null : runningOf(PrologueState.record(player));
    }

    /** A line for the operator's status command; null when no place prologue runs. */
    public static String status(ServerPlayer player) {
        CompoundTag record = PrologueState.record(player);
        Running r = runningOf(record);
        if (r == null) return null;
        return name(player) + " stands at " + r.id() + " (" + r.origin().title + " prologue, "
                + (record.m_128471_(GESETZT) ? "set down at " + r.origin().place.id : "not yet set down")
                + (DmzArrival.busy(player) ? ", a set-down under way" : "") + ").";
    }

    // ===== READINESS ==========================================================================

    /** Whether DragonMineZ' place of the race's prologue has been read and stands. */
    public static boolean ready(String race, MinecraftServer server) {
        Origin o = Origin.ofRace(race);
        if (o == null || server == null) return false;
        DmzArrival.Place p = o.place;
        return StructureSite.state(server, p.dimension, p.structure, p.near(server)) == StructureSite.State.READY;
    }

    /**
     * Whether the race's prologue cannot begin here: no server, the place's world missing, or a
     * reason why its structure is not there. Asking starts the reading of the place.
     */
    public static boolean unavailable(String race, MinecraftServer server) {
        Origin o = Origin.ofRace(race);
        if (o == null || server == null) return false;
        if (server.m_129880_(o.place.dimension) == null) return true;
        return !DmzArrival.unavailable(server, o.place).isEmpty();
    }

    /** The lang key of the note naming why the race's prologue cannot begin here. */
    public static String unavailableNote(String race, MinecraftServer server) {
        Origin o = Origin.ofRace(race);
        if (o == null) return "gui.dmzsparking.start.unavailable";
        // A missing world has its own note; every other reason is the place's.
        return server != null && server.m_129880_(o.place.dimension) == null
                ? "gui.dmzsparking.start.unavailable." + o.word + ".world"
                : "gui.dmzsparking.start.unavailable." + o.word;
    }

    /**
     * How far the player's place is prepared, 0..100: not asked yet 0, being read 50, the
     * set-down under way 90; -1 when nothing is being prepared (ready, none, or no place race).
     */
    public static int preparing(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        Origin o = Origin.ofRace(raceOf(player));
        if (o == null || server == null) return -1;
        DmzArrival.Place p = o.place;
        StructureSite.State state = StructureSite.state(server, p.dimension, p.structure, p.near(server));
        return preparingFor(state, DmzArrival.busy(player));
    }

    static int preparingFor(StructureSite.State state, boolean settingDown) {
        if (state == null) return -1;
        return switch (state) {
            case UNASKED -> 0;
            case RESOLVING -> 50;
            case READY -> settingDown ? 90 : -1;
            case NONE -> -1;
        };
    }

    // ===== SESSION ============================================================================

    /** When a set-down was last asked for, per player. */
    private static final Map<UUID, Long> ASKED = new ConcurrentHashMap<>();
    /** When the guide may ask again after a "not yet". */
    private static final Map<UUID, Long> AGAIN_AT = new ConcurrentHashMap<>();
    /** When the way to Earth may be tried again after it failed. */
    private static final Map<UUID, Long> LEAVE_AT = new ConcurrentHashMap<>();
    /** Players who were told about the step they stand at in this session. */
    private static final Set<UUID> TOLD = ConcurrentHashMap.newKeySet();
    /** The seal keeper of each Majin prologue: player -> keeper. */
    private static final Map<UUID, UUID> KEEPERS = new ConcurrentHashMap<>();

    /** Whether this seal keeper still belongs to a running prologue. */
    public static boolean keeps(UUID keeper) {
        return keeper != null && KEEPERS.containsValue(keeper);
    }

    private static void forget(UUID id) {
        ASKED.remove(id);
        AGAIN_AT.remove(id);
        LEAVE_AT.remove(id);
        TOLD.remove(id);
        KEEPERS.remove(id);
    }

    // ===== THE RUN ============================================================================

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 10 != 0) return;
        CompoundTag record = PrologueState.record(player);
        Running r = runningOf(record);
        if (r == null || !StoryPause.mayTouchPrologue(player) || !player.m_6084_()) return;
        long now = player.m_284548_().m_46467_();
        UUID id = player.m_20148_();
        Origin o = r.origin();
        // Until he stands at the place, every step first brings him there; the way to Earth is
        // the exception, it leaves the place.
        if (r.step() != Step.AUFBRUCH && !atPlace(player, record, o)) {
            if (!DmzArrival.busy(player) && now - ASKED.getOrDefault(id, Long.MIN_VALUE / 2) >= ASK_EVERY
                    && ready(o.race, player.m_20194_())) {
                ASKED.put(id, now);
                DmzArrival.place(player, o.place, r.id(), "the " + o.title + " prologue", false);
            } else if (!ready(o.race, player.m_20194_())) {
                // Asking starts the reading, so the place is ready on a later pass.
                unavailable(o.race, player.m_20194_());
            }
            return;
        }
        if (TOLD.add(id)) enter(player, record, r);
        switch (r.step()) {
            case ERWACHEN -> advance(player, record, r, "woke at " + o.place.id);
            case SCHWIERIGKEIT -> {
                if (SaiyanPrologue.difficultyChosen(player)) {
                    advance(player, record, r, "chose DragonMineZ' difficulty");
                } else if (player.f_19797_ % 40 == 0) {
                    LessonHud.hint(player, "gui.dmzsparking.lesson.difficulty",
                            "gui.dmzsparking.lesson.difficulty.action", "key.dmzsparking.hub", 60);
                }
            }
            case ABSCHLUSS -> {
                if (o == Origin.GLIND) {
                    GlindSpar.watch(player);
                } else {
                    if (o == Origin.MAJIN) keeper(player, record);
                    if (now >= AGAIN_AT.getOrDefault(id, Long.MAX_VALUE)) {
                        AGAIN_AT.remove(id);
                        farewell(player, null);
                    }
                }
            }
            case AUFBRUCH -> {
                if (!record.m_128471_(AUFBRUCH_BEGONNEN) && now >= LEAVE_AT.getOrDefault(id, 0L)
                        && !DmzArrival.busy(player)) {
                    leave(player, record, r);
                }
            }
        }
    }

    /** Whether the player stands in the place's world after being set down there. */
    private static boolean atPlace(ServerPlayer player, CompoundTag record, Origin o) {
        return record.m_128471_(GESETZT) && player.m_9236_().m_46472_().equals(o.place.dimension);
    }

    /** What a step says and does when the player comes to it. */
    private static void enter(ServerPlayer player, CompoundTag record, Running r) {
        Origin o = r.origin();
        switch (r.step()) {
            case ERWACHEN -> Present.line(player, guideName(o), tr(o, "wake"));
            case SCHWIERIGKEIT -> {
                if (!SaiyanPrologue.difficultyChosen(player)) {
                    Present.line(player, guideName(o),
                            tr(o, "difficulty", Component.m_237117_("key.dmzsparking.hub")));
                    SparkingNetwork.sendOpenDifficulty(player);
                }
            }
            case ABSCHLUSS -> {
                if (o == Origin.GLIND) {
                    // Shin offers Kibito's spar when he is spoken to.
                    Present.line(player, guideName(o), tr(o, "spar.ask"));
                } else {
                    if (o == Origin.MAJIN) keeper(player, record);
                    farewell(player, null);
                }
            }
            case AUFBRUCH -> Present.line(player, guideName(o), tr(o, "leave"));
        }
    }

    /** Moves the record from the step on; a second call for the same step moves nothing. */
    static Step stepOn(CompoundTag record, Running from) {
        Running now = runningOf(record);
        if (now == null || !now.equals(from) || from.step().next() == null) return null;
        Step next = from.step().next();
        PrologueState.setStep(record, next.id(from.origin()));
        return next;
    }

    private static void advance(ServerPlayer player, CompoundTag record, Running from, String why) {
        Step next = stepOn(record, from);
        if (next == null) return;
        DMZSparking.LOGGER.info("[Prologue] {} ({}): {} -> {} ({}).", name(player), from.origin().prefix,
                from.id(), next.id(from.origin()), why);
        // The new step is told here, so the next pass does not tell it again.
        TOLD.add(player.m_20148_());
        enter(player, record, new Running(from.origin(), next));
    }

    /** The guide's last word: go to Earth now, or not yet. */
    private static void farewell(ServerPlayer player, Entity speaker) {
        Running r = running(player);
        if (r == null || r.step() != Step.ABSCHLUSS) return;
        Origin o = r.origin();
        Present.dialog(player, speaker, guideName(o), List.of(tr(o, "end.why"), tr(o, "end.ask")),
                List.of(Component.m_237115_("prologue.dmzsparking.place.end.go"),
                        Component.m_237115_("prologue.dmzsparking.place.end.notyet")),
                (p, choice) -> {
                    Running now = running(p);
                    if (now == null || now.step() != Step.ABSCHLUSS) return;
                    // Choice 0 is Go; anything else, a closed exchange included, is Not yet.
                    if (choice != null && choice == 0) {
                        AGAIN_AT.remove(p.m_20148_());
                        advance(p, PrologueState.tag(p), now, "took the guide's farewell");
                    } else {
                        AGAIN_AT.put(p.m_20148_(), p.m_284548_().m_46467_() + AGAIN_AFTER);
                        Present.line(p, guideName(o), tr(o, "end.later"));
                    }
                });
    }

    /** Shin's spar was won: Shin's farewell follows, and the way to Earth. */
    public static void sparWon(ServerPlayer player) {
        Running r = running(player);
        CompoundTag record = PrologueState.record(player);
        if (r == null || r.origin() != Origin.GLIND || r.step() != Step.ABSCHLUSS
                || !StoryPause.mayTouchPrologue(player)) return;
        GlindSpar.markTrained(record);
        Present.line(player, guideName(Origin.GLIND), tr(Origin.GLIND, "spar.won"));
        advance(player, record, r, "won Kibito's spar");
    }

    /** Sends the player to Earth: the set-down ends and the landing is Earth's. */
    private static void leave(ServerPlayer player, CompoundTag record, Running r) {
        record.m_128379_(AUFBRUCH_BEGONNEN, true);
        LEAVE_AT.remove(player.m_20148_());
        GlindSpar.end(player.m_20194_(), player.m_20148_(), "the way to Earth");
        dropKeeper(player);
        boolean marked = DmzArrival.leaveForEarth(player, "the end of the " + r.origin().title + " prologue");
        DMZSparking.LOGGER.info("[Prologue] {} ({}): on the way to Earth{}.", name(player), r.origin().prefix,
                marked ? "" : " - no set-down mark, taken as on Earth");
        // Without a mark of the place he is taken as on Earth at once.
        if (!marked) onEarth(player);
    }

    /** The way out to Earth failed: he stays at the last step and it is tried again later. */
    public static void leaveFailed(ServerPlayer player) {
        CompoundTag record = PrologueState.record(player);
        Running r = runningOf(record);
        if (r == null || r.step() != Step.AUFBRUCH) return;
        record.m_128473_(AUFBRUCH_BEGONNEN);
        LEAVE_AT.put(player.m_20148_(), player.m_284548_().m_46467_() + LEAVE_AGAIN);
        DMZSparking.LOGGER.warn("[Prologue] {} ({}): the way to Earth failed - tried again in {} ticks.",
                name(player), r.origin().prefix, LEAVE_AGAIN);
    }

    /** He is on Earth: a place prologue on its way there ends, its arrival written with the end. */
    public static void onEarth(ServerPlayer player) {
        CompoundTag record = PrologueState.record(player);
        Running r = runningOf(record);
        if (r == null || r.step() != Step.AUFBRUCH || !StoryPause.mayTouchPrologue(player)) return;
        Vec3 at = player.m_20182_();
        finishRecord(record, r.origin(), at, player.m_284548_().m_46467_());
        forget(player.m_20148_());
        SparkingNetwork.sendGuideBeam(player, GuideBeamS2CPacket.OFF);
        Present.chapter(player, tr(r.origin(), "chapter.kicker"), tr(r.origin(), "chapter.title"),
                tr(r.origin(), "chapter.sub"));
        DMZSparking.LOGGER.info("[Prologue] {} ({}): on Earth at {} {} {} - arrival '{}' and the end written together; the story's own rule picks what comes next.",
                name(player), r.origin().prefix, Math.round(at.f_82479_), Math.round(at.f_82480_),
                Math.round(at.f_82481_), r.origin().arrival);
    }

    /** Writes the arrival and the end together and clears the prologue's marks. */
    static void finishRecord(CompoundTag record, Origin origin, Vec3 at, long when) {
        PrologueState.setArrival(record, origin.arrival, Level.f_46428_.m_135782_().toString(),
                at.f_82479_, at.f_82480_, at.f_82481_, when);
        PrologueState.finish(record);
        record.m_128473_(GESETZT);
        record.m_128473_(START);
        record.m_128473_(AUFBRUCH_BEGONNEN);
        record.m_128473_(GlindSpar.KAMPF);
    }

    // ===== SET-DOWN HOOKS =====================================================================

    /** DmzArrival has set the player down at a place: a running place prologue takes it as its start. */
    public static void placed(ServerPlayer player, DmzArrival.Place place) {
        CompoundTag record = PrologueState.record(player);
        Running r = runningOf(record);
        if (r == null || r.origin().place != place || !StoryPause.mayTouchPrologue(player)) return;
        boolean first = !record.m_128471_(GESETZT);
        record.m_128379_(GESETZT, true);
        writeStart(record, player.m_20182_());
        ASKED.remove(player.m_20148_());
        // A new set-down tells the step once more.
        TOLD.remove(player.m_20148_());
        DMZSparking.LOGGER.info("[Prologue] {} ({}): set down at {} for {}{} - the start spot is in the record.",
                name(player), r.origin().prefix, place.id, r.id(), first ? "" : " (set back)");
    }

    static void writeStart(CompoundTag record, Vec3 at) {
        CompoundTag pos = new CompoundTag();
        pos.m_128347_("x", at.f_82479_);
        pos.m_128347_("y", at.f_82480_);
        pos.m_128347_("z", at.f_82481_);
        record.m_128365_(START, pos);
    }

    /** Where the player was set down for the prologue; null when not yet. */
    public static Vec3 startOf(CompoundTag record) {
        if (record == null || !record.m_128425_(START, Tag.TAG_COMPOUND)) return null;
        CompoundTag pos = record.m_128469_(START);
        return new Vec3(pos.m_128459_("x"), pos.m_128459_("y"), pos.m_128459_("z"));
    }

    // ===== FIGURES ============================================================================

    /** The name the guide of an origin speaks with. */
    public static Component guideName(Origin origin) {
        return origin == Origin.MAJIN ? Component.m_237115_("prologue.dmzsparking.majin.keeper")
                : Component.m_237115_("prologue.dmzsparking." + origin.prefix + ".guide");
    }

    /**
     * Where a body can stand near a spot: the first place on rings of two to five blocks round
     * it, a block's step up or down, with ground under its feet and room for its box; the spot
     * itself when there is none.
     */
    public static Vec3 standSpot(ServerLevel level, DBSagasEntity body, Vec3 near) {
        return spotFor(level, body, near);
    }

    private static Vec3 spotFor(ServerLevel level, Entity body, Vec3 near) {
        BlockPos centre = BlockPos.m_274446_(near);
        for (int r = 2; r <= 5; r++) {
            for (int turn = 0; turn < 8; turn++) {
                double a = turn * Math.PI / 4.0;
                int dx = (int) Math.round(Math.cos(a) * r);
                int dz = (int) Math.round(Math.sin(a) * r);
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos feet = centre.m_7918_(dx, dy, dz);
                    BlockPos below = feet.m_7495_();
                    if (level.m_8055_(below).m_60812_(level, below).m_83281_()) continue;
                    Vec3 at = new Vec3(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5);
                    AABB box = body.m_20191_().m_82386_(at.f_82479_ - body.m_20185_(),
                            at.f_82480_ - body.m_20186_(), at.f_82481_ - body.m_20189_());
                    if (level.m_45756_(body, box)) return at;
                }
            }
        }
        return near;
    }

    /** Which figure of ours a DragonMineZ quest figure is ("shin", "kibito"...); null for others. */
    public static String figureOf(Entity entity) {
        if (!(entity instanceof QuestNPCEntity npc)) return null;
        String id = npc.getNpcId();
        if (id == null || id.isEmpty()) id = npc.getNpcTexture();
        if (id == null || id.isEmpty()) return null;
        id = id.toLowerCase(Locale.ROOT);
        int colon = id.indexOf(':');
        if (colon >= 0) id = id.substring(colon + 1);
        return id.startsWith("saga_") ? id.substring("saga_".length()) : id;
    }

    /** Stands the Majin prologue's seal keeper near the start, once per session. */
    private static void keeper(ServerPlayer player, CompoundTag record) {
        UUID id = player.m_20148_();
        UUID kept = KEEPERS.get(id);
        ServerLevel level = player.m_284548_();
        if (kept != null && level.m_8791_(kept) != null) return;
        Vec3 start = startOf(record);
        SealKeeper keeper = SparkingEntities.SEAL_KEEPER.get().m_20615_(level);
        if (keeper == null || start == null) return;
        keeper.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0f, 0f);
        Vec3 at = spotFor(level, keeper, start);
        keeper.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_() + 180f, 0f);
        KEEPERS.put(id, keeper.m_20148_());
        if (!level.m_7967_(keeper)) {
            KEEPERS.remove(id);
            return;
        }
        keeper.speak("prologue.dmzsparking.majin.keeper.greet");
        DMZSparking.LOGGER.info("[Prologue] {} (majin): the seal keeper stands at {} {} {}.", name(player),
                Math.round(at.f_82479_), Math.round(at.f_82480_), Math.round(at.f_82481_));
    }

    private static void dropKeeper(ServerPlayer player) {
        // Once he is no longer kept, the keeper removes himself on his next tick.
        KEEPERS.remove(player.m_20148_());
    }

    /** A player spoke to a seal keeper: his own player hears the farewell, anyone else a word. */
    public static void keeperToOther(ServerPlayer other, SealKeeper keeper) {
        UUID owner = null;
        for (Map.Entry<UUID, UUID> e : KEEPERS.entrySet()) {
            if (e.getValue().equals(keeper.m_20148_())) owner = e.getKey();
        }
        if (other.m_20148_().equals(owner)) {
            Running r = running(other);
            if (r != null && r.step() == Step.ABSCHLUSS) {
                AGAIN_AT.remove(other.m_20148_());
                farewell(other, keeper);
            } else {
                keeper.speak("prologue.dmzsparking.majin.keeper.wait");
            }
            return;
        }
        keeper.speak("prologue.dmzsparking.majin.keeper.other");
    }

    /** Speaking to Shin in the last step of the Glind prologue opens Kibito's spar. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND
                || !"shin".equals(figureOf(event.getTarget()))) return;
        Running r = running(player);
        if (r == null || r.origin() != Origin.GLIND || !StoryPause.mayTouchPrologue(player)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (r.step() == Step.ABSCHLUSS && !GlindSpar.trained(PrologueState.record(player))) {
            GlindSpar.offer(player, event.getTarget());
        } else {
            Present.line(player, event.getTarget(), guideName(Origin.GLIND), tr(Origin.GLIND, "talk." + r.step().name().toLowerCase(Locale.ROOT)));
        }
    }

    // ===== TEST STARTS ========================================================================

    /**
     * Whether an operator's test start may go on: {@code refusal} is null when it may. It also
     * remembers whether the record was an interim one, which the start then drops.
     */
    public record TestGate(String refusal, boolean interim, String origin, String operator) {
    }

    /** The gate of a test start, asked before anything is touched. */
    public static TestGate testGate(ServerPlayer target, String originWord, String operatorName) {
        String refusal = refusalFor(StoryPause.mayTouchPrologue(target),
                target.m_20194_() != null && School.testWorld(target.m_20194_()));
        boolean interim = PrologueState.interim(PrologueState.record(target));
        if (refusal != null) {
            DMZSparking.LOGGER.info("[Prologue] {} test start for {} by {}: refused - {}", originWord,
                    name(target), operatorName, refusal);
        }
        return new TestGate(refusal, interim, originWord, operatorName);
    }

    /** The refusal of a test start: prologues switched off first, then a world not for tests. */
    static String refusalFor(boolean mayTouch, boolean testWorld) {
        if (!mayTouch) {
            return "Origin prologues are switched off in this build - nothing started: no one was moved, "
                    + "and no prologue record, skill or quest was changed.";
        }
        if (!testWorld) return "Only in a test world (its name begins with \"Test\").";
        return null;
    }

    /** Drops the interim mark of a record the gate let through, so the test prologue runs. */
    public static void dropInterim(CompoundTag record, TestGate gate) {
        if (record == null || gate == null || gate.refusal() != null || !PrologueState.interim(record)) return;
        record.m_128473_(PrologueState.INTERIM);
        DMZSparking.LOGGER.info("[Prologue] {} test start by {}: the interim mark is dropped.", gate.origin(),
                gate.operator());
    }

    /** Starts an origin's prologue for a player as a logged test start; returns the result message. */
    public static String startForTest(ServerPlayer target, ServerPlayer by, Origin origin) {
        String who = name(target);
        String operator = by == null ? "the console" : name(by);
        TestGate gate = testGate(target, origin.word, operator);
        if (gate.refusal() != null) return gate.refusal();
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).orElse(null);
        if (data == null || data.getStatus() == null || !data.getStatus().isHasCreatedCharacter()
                || data.getCharacter() == null) {
            return who + " has no character yet - create it first.";
        }
        MinecraftServer server = target.m_20194_();
        String miss = server == null ? StructureSite.NO_LEVEL : DmzArrival.unavailable(server, origin.place);
        if (!miss.isEmpty()) {
            return "This world has no " + origin.place.structure.m_135782_() + " (" + miss + ") - nothing started.";
        }
        CompoundTag record = PrologueState.tag(target);
        String before = PrologueState.describe(record);
        dropInterim(record, gate);
        PrologueState.begin(record, data.getCharacter().getRaceName(), Prologues.originOf(origin.race, "earth"),
                PrologueState.Variant.NATIVE, Step.ERWACHEN.id(origin));
        record.m_128473_(GESETZT);
        record.m_128473_(START);
        record.m_128473_(AUFBRUCH_BEGONNEN);
        record.m_128473_(GlindSpar.KAMPF);
        GlindSpar.end(server, target.m_20148_(), "prologue test start");
        EarthLanding.cancel(target, "prologue test start");
        DmzArrival.forget(target, origin.place);
        forget(target.m_20148_());
        DMZSparking.LOGGER.info("[Prologue] {} test start for {} by {}. before: {} | after: {}", origin.word,
                who, operator, before, PrologueState.describe(record));
        return who + " begins the " + origin.title + " prologue (test start, logged) - set down at "
                + "DragonMineZ' place in a moment.";
    }

    // ===== EVENTS =============================================================================

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The record stays; a new session sets him down or tells the step again.
        forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ASKED.clear();
        AGAIN_AT.clear();
        LEAVE_AT.clear();
        TOLD.clear();
        KEEPERS.clear();
    }

    // ===== THE GATE ===========================================================================

    /** Self-check of the place prologues and of Kibito's spar; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // every origin: its race, its first step in the galaxy's table, its place
        Set<String> ids = new HashSet<>();
        for (Origin o : Origin.values()) {
            if (Origin.ofRace(o.race) != o || Origin.ofRace(o.race.toUpperCase(Locale.ROOT)) != o) {
                wrong.add("the race " + o.race + " does not lead to the " + o.title + " prologue");
            }
            if (!Step.ERWACHEN.id(o).equals(Prologues.firstStep(o.race))) {
                wrong.add("the " + o.title + " prologue does not begin where the galaxy's table says ("
                        + Prologues.firstStep(o.race) + ")");
            }
            for (Step s : Step.values()) {
                if (!ids.add(s.id(o)) || of(s.id(o)) == null || of(s.id(o)).origin() != o || of(s.id(o)).step() != s) {
                    wrong.add("the step " + s.id(o) + " is there twice or not read back");
                }
            }
        }
        if (Origin.ofRace("saiyan") != null || Origin.ofRace(null) != null || of("namek.erwachen") != null
                || of("") != null || Origin.BIO.place == Origin.MAJIN.place) {
            wrong.add("another race or step is taken for a place prologue");
        }
        // a running record: ACTIVE at one of our steps, one step at a time
        CompoundTag rec = new CompoundTag();
        PrologueState.begin(rec, "glind", "earth", PrologueState.Variant.NATIVE, Step.ERWACHEN.id(Origin.GLIND));
        Running first = runningOf(rec);
        if (first == null || first.origin() != Origin.GLIND || first.step() != Step.ERWACHEN
                || stepOn(rec, first) != Step.SCHWIERIGKEIT || stepOn(rec, first) != null) {
            wrong.add("a place prologue's record does not run, or a second request moves the step again");
        }
        CompoundTag last = new CompoundTag();
        PrologueState.begin(last, "majin", "earth", PrologueState.Variant.NATIVE, Step.AUFBRUCH.id(Origin.MAJIN));
        if (stepOn(last, runningOf(last)) != null) wrong.add("the way to Earth has a step after it");
        // the start spot and the end written together
        writeStart(last, new Vec3(1.5, 64, -2.5));
        last.m_128379_(GESETZT, true);
        Vec3 start = startOf(last);
        if (start == null || start.f_82480_ != 64 || startOf(null) != null || startOf(new CompoundTag()) != null) {
            wrong.add("the start spot of a place prologue is not read back, or made up");
        }
        finishRecord(last, Origin.MAJIN, new Vec3(10, 70, 10), 99L);
        if (!PrologueState.done(last) || !Origin.MAJIN.arrival.equals(PrologueState.arrivalKind(last))
                || runningOf(last) != null || startOf(last) != null || last.m_128441_(GESETZT)) {
            wrong.add("the end of a place prologue is not written with its arrival, or leaves its marks behind");
        }
        // preparing and the test gate
        if (preparingFor(StructureSite.State.UNASKED, false) != 0
                || preparingFor(StructureSite.State.RESOLVING, false) != 50
                || preparingFor(StructureSite.State.READY, true) != 90
                || preparingFor(StructureSite.State.READY, false) != -1
                || preparingFor(StructureSite.State.NONE, true) != -1) {
            wrong.add("the preparation of a place is not shown from 0 to 100, or shown when nothing is prepared");
        }
        if (refusalFor(true, true) != null || refusalFor(false, true) == null || refusalFor(true, false) == null
                || !refusalFor(false, false).contains("switched off")) {
            wrong.add("a test start is let through with prologues off or outside a test world, or refused inside one");
        }
        CompoundTag interim = new CompoundTag();
        PrologueState.beginInterim(interim, "bioandroid", "earth", 5L, "test");
        dropInterim(interim, new TestGate("no", true, "bio", "test"));
        boolean keptWhenRefused = PrologueState.interim(interim);
        dropInterim(interim, new TestGate(null, true, "bio", "test"));
        if (!keptWhenRefused || PrologueState.interim(interim)) {
            wrong.add("a refused test start drops the interim mark, or an allowed one keeps it");
        }
        // Kibito's spar has no caller of its own
        wrong.addAll(GlindSpar.check());
        return wrong;
    }

    // ===== HELPERS ============================================================================

    private static Component tr(Origin o, String key, Object... args) {
        return Component.m_237110_("prologue.dmzsparking." + o.prefix + "." + key, args);
    }

    private static String raceOf(ServerPlayer player) {
        CompoundTag record = PrologueState.record(player);
        String race = record == null ? "" : PrologueState.race(record);
        if (race != null && !race.isEmpty()) return race;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data == null || data.getCharacter() == null ? null : data.getCharacter().getRaceName();
    }

    private static String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }
}
