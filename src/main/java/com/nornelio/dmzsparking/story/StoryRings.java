package com.nornelio.dmzsparking.story;

import com.dragonminez.server.world.tournament.Tournament;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.cup.CupRules;
import com.nornelio.dmzsparking.tournament.TournamentSavedData;
import com.nornelio.dmzsparking.tournament.TournamentState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Reservation and lifecycle of the story rings: one party's bout per ring, kept in an
 * in-memory {@link #BOOK} keyed by the ring's dimension.
 *
 * <p>A hold has three states ({@link Kind}). CLAIM: a quest start window of 600 ticks in
 * which no other party is admitted; the owner may take his own ring again. FIGHT: a bout
 * runs, held without limit, joined enemy by enemy. FOLLOW: the bout was won and the ring
 * stays the party's for 600 ticks for its next quest. {@link #onServerTick} judges every
 * running bout every ten ticks: a win keeps the ring for the party, no enemy left without
 * a win frees it, and an absent owner or a tournament on the ring stops the bout.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StoryRings {

    /** Length of a start window and of a follow-on window, in ticks. */
    static final long CLAIM_TICKS = 600L;
    static final long FOLLOW_TICKS = 600L;

    /** Distance from the ring beyond which the owner counts as away. */
    static final double AWAY = 96.0;

    /** Persistent-data key that marks an enemy as booked on a story ring. */
    static final String RING_TAG = "dmzsparking.storyRing";

    /**
     * A ring resolved to a live place: the dimension, the feet {@code spot}, the block row
     * under the feet ({@code floorY}) and a display {@code name}.
     */
    public record Ring(ResourceKey<Level> dimension, Vec3 spot, int floorY, String name) {
    }

    /**
     * A ring's lifecycle. CLAIM: a quest start window, other parties are not admitted until
     * {@code until}. FIGHT: a bout runs, held without limit. FOLLOW: the party's bout was won
     * and their next quest may run on the ring until {@code until}. {@code enemies} is the
     * running bout's set, grown only while FIGHT.
     */
    enum Kind {
        CLAIM, FIGHT, FOLLOW
    }

    /**
     * One reservation. owner and quest are fixed; kind and until change in place only through
     * Book. A new window or bout replaces the Hold object, so its enemies set starts empty.
     */
    static final class Hold {
        final UUID owner;
        final String quest;
        Kind kind;
        long until;
        final Set<UUID> enemies = new LinkedHashSet<>();

        Hold(UUID owner, String quest, Kind kind, long until) {
            this.owner = owner;
            this.quest = quest;
            this.kind = kind;
            this.until = until;
        }
    }

    /**
     * What a tick means for a held ring. GOES_ON: the bout keeps running. FREE: the ring
     * opens again, no credit. FOLLOW: the bout was won, the ring stays the party's for their
     * next quest. STOP: the owner is gone or a tournament is staged on the ring; our enemies
     * are removed and the ring opens.
     */
    enum Verdict { GOES_ON, FREE, FOLLOW, STOP }

    /**
     * One book shared by every server run in this process. onStopping and onStopped empty it so no
     * hold outlives the server.
     */
    static final Book BOOK = new Book();

    private StoryRings() {
    }

    /**
     * The pure verdict for one ring. {@code ownerGone} = the owner is offline, in another
     * world, or away; {@code enemies} = our enemies still alive; {@code inTournament} = a
     * tournament is staged there; {@code completed} = the owner has completed the quest.
     */
    static Verdict judge(boolean inTournament, boolean ownerGone, int enemies, boolean completed) {
        // Checked first, so an emptied ring is never STOPped. A tournament or an absent owner does
        // not matter once no enemy is left.
        if (enemies <= 0) {
            // Empty ring: a won bout keeps it for the party (FOLLOW); otherwise it frees at once (FREE, no credit).
            return completed ? Verdict.FOLLOW : Verdict.FREE;
        }
        // A tournament or an absent owner ends a bout only while at least one enemy is alive.
        return !inTournament && !ownerGone ? Verdict.GOES_ON : Verdict.STOP;
    }

    /**
     * An entity loaded from disk is a leftover of an earlier bout when it carries our ring
     * tag, is not down, and is not booked in the current book.
     */
    static boolean leftover(boolean ringTag, boolean down, boolean booked) {
        return ringTag && !down && !booked;
    }

    /** Whether a body at {@code feetY} is still on the ring, judged on the row above the floor. */
    static boolean onRing(double feetY, int floorY) {
        // The self-check fixes the bounds. With floorY 129 the judged row is 130. Feet at 122 are
        // still on the ring and feet at 121 are off. The log in joined prints that bound as floorY
        // + 1 - 8 = 122.
        return !SuperScenes.playerOut(feetY, floorY + 1);
    }

    static String key(Ring ring) {
        // Both RINGS and BOOK are keyed by this string, and held builds the same string by hand.
        // Registering a second ring in a dimension replaces the first.
        return ring.dimension().m_135782_().toString();
    }

    static long now(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /**
     * Whether a tournament occupies the dimension: either an active run of one of our cups
     * there, or a saved tournament state whose arena is that dimension.
     */
    static boolean tournament(MinecraftServer server, ResourceKey<Level> dimension) {
        for (Tournament.Run run : Tournament.Progress.get(server.m_129783_()).activeRuns()) {
            if (CupRules.ours(run.getTournamentId()) && dimension.equals(run.getDimension())) {
                return true;
            }
        }
        TournamentSavedData saved = TournamentSavedData.of(server.m_129783_());
        // With no saved data, only our active cup runs can claim the dimension.
        if (saved == null) {
            return false;
        }
        for (TournamentState state : saved.all()) {
            if (dimension.equals(state.arenaLevel())) {
                return true;
            }
        }
        return false;
    }

    /** The ring's spot if its chunk is loaded and the block under it is solid, else null. */
    static Vec3 standing(ServerLevel level, Ring ring) {
        // A shift by 4 turns a block coordinate into a chunk coordinate, flooring negatives: x =
        // -1 gives chunk -1, and x = 17 gives chunk 1.
        BlockPos under = BlockPos.m_274446_(ring.spot()).m_7495_();
        if (level.m_7726_().m_7131_(under.m_123341_() >> 4, under.m_123343_() >> 4) == null
                || level.m_8055_(under).m_60795_()) {
            return null;
        }
        return ring.spot();
    }

    /** Whether the book holds a ring in this dimension. */
    public static boolean held(MinecraftServer server, ResourceKey<Level> dimension) {
        // hold drops a lapsed CLAIM or FOLLOW window as a side effect, so this query can also
        // shrink the book.
        return BOOK.hold(dimension.m_135782_().toString(), now(server)) != null;
    }

    /** Whether {@code owner} may use the ring now. */
    static boolean free(MinecraftServer server, Ring ring, UUID owner) {
        return BOOK.free(key(ring), owner, now(server), tournament(server, ring.dimension()));
    }

    /**
     * Opens the quest window on the ring for {@code owner}. Null = taken; otherwise the
     * reason it was refused.
     */
    static String take(MinecraftServer server, Ring ring, UUID owner, String quest) {
        String no = BOOK.take(key(ring), owner, quest, now(server), tournament(server, ring.dimension()));
        DMZSparking.LOGGER.info("[Story] {} for {} ({}): {}.",
                ring.name(), owner, quest, no == null ? "held" : no);
        return no;
    }

    /**
     * DragonMineZ started a fight with {@code enemy}: the bout is booked and the enemy tagged
     * as ours. A start while another party holds the ring is not booked and the enemy stays
     * untagged.
     */
    static void joined(ServerLevel level, Ring ring, Entity enemy, UUID owner, String quest) {
        // The tag stores the owner's UUID. onJoin only checks that the tag is present, not what it
        // holds.
        if (BOOK.joined(key(ring), owner, quest, enemy.m_20148_(), now(level.m_7654_()))) {
            enemy.getPersistentData().m_128359_(RING_TAG, owner.toString());
            // diagnostic: where the enemy stands relative to the ring floor
            BlockPos feet = enemy.m_20183_();
            DMZSparking.LOGGER.info(
                    "[Story] Tor-3 {} booked for {} ({}): enemy at {} - below {}, at feet {}, above head {}; floor {}, out below {}; rule on ring = {}.",
                    ring.name(), owner, quest, feet.m_123344_(), level.m_8055_(feet.m_7495_()).m_60734_(),
                    level.m_8055_(feet).m_60734_(), level.m_8055_(feet.m_6630_(2)).m_60734_(),
                    ring.floorY(), ring.floorY() + 1 - 8, onRing(enemy.m_20186_(), ring.floorY()));
        } else {
            DMZSparking.LOGGER.info(
                    "[Story] {}: {} started {} past the booking while another party holds the ring - DragonMineZ' enemy stays, unbooked.",
                    ring.name(), owner, quest);
        }
    }

    // ── lifecycle ────────────────────────────────────────────────────────────────────────────

    /** Every registered ring, by dimension key. */
    private static final Map<String, Ring> RINGS = new HashMap<>();

    /** A ring to watch. */
    static void register(Ring ring) {
        RINGS.put(key(ring), ring);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so a tick is judged once. An empty book skips the server
        // lookup entirely.
        if (event.phase != TickEvent.Phase.END || BOOK.holds.isEmpty()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Bouts are judged only on ticks divisible by 10, so a verdict can lag by up to 9 ticks.
        if (server == null || server.m_129921_() % 10 != 0) {
            return;
        }
        long now = now(server);
        // The keys are copied first. watch can remove or replace holds through follow, release and
        // stop, and hold drops lapsed windows. Iterating the live key set during those changes
        // would throw ConcurrentModificationException.
        for (String k : List.copyOf(BOOK.holds.keySet())) {
            Hold h = BOOK.hold(k, now);
            Ring ring = RINGS.get(k);
            // Only FIGHT holds are judged. CLAIM and FOLLOW holds just lapse through hold. A hold
            // whose key has no registered ring is never judged.
            if (h != null && h.kind == Kind.FIGHT && ring != null) {
                watch(server, ring, h);
            }
        }
    }

    /** Our enemies of the hold that are alive in {@code level}. */
    private static List<LivingEntity> living(ServerLevel level, Hold h) {
        List<LivingEntity> out = new ArrayList<>();
        for (UUID id : h.enemies) {
            // If the dimension is not loaded, the level is null and no enemy counts as alive.
            Entity entity = level == null ? null : level.m_8791_(id);
            // Dead or unloaded enemies are skipped but stay in the set. The set never shrinks, so
            // the count is recomputed every time.
            if (entity instanceof LivingEntity alive && alive.m_6084_()) {
                out.add(alive);
            }
        }
        return out;
    }

    /** Judges one running bout and applies the verdict. */
    private static void watch(MinecraftServer server, Ring ring, Hold h) {
        ServerLevel level = server.m_129880_(ring.dimension());
        List<LivingEntity> living = living(level, h);
        ServerPlayer owner = server.m_6846_().m_11259_(h.owner);
        boolean ownerGone = true;
        // The owner counts as present only if a player in the ring's level, whose controller has
        // the owner's UUID, stands within AWAY of the spot. Exactly 96.0 still counts as near.
        for (ServerPlayer player : level == null ? List.<ServerPlayer>of() : level.m_6907_()) {
            if (Stages.controllerOf(player).m_20148_().equals(h.owner)
                    && player.m_20182_().m_82554_(ring.spot()) <= AWAY) {
                ownerGone = false;
                break;
            }
        }
        boolean inTournament = tournament(server, ring.dimension());
        // An offline owner never counts as having completed the quest. An emptied ring then frees
        // with no follow window.
        boolean completed = owner != null && Encounters.completed(owner, h.quest);
        Verdict v = judge(inTournament, ownerGone, living.size(), completed);
        switch (v) {
            case FOLLOW -> {
                BOOK.follow(key(ring), h.owner, h.quest, now(server));
                DMZSparking.LOGGER.info("[Story] {} bout {} won - the ring stays the party's for its next quest.",
                        ring.name(), h.quest);
            }
            case FREE -> {
                BOOK.release(key(ring));
                DMZSparking.LOGGER.info("[Story] {} free: no enemy of {} left ({}), quest open.",
                        ring.name(), h.quest, owner == null ? h.owner : owner.m_36316_().getName());
            }
            // The reason is chosen in order: tournament, then logout, then another world, else
            // away. STOP is only reached while enemies remain.
            case STOP -> stop(level, ring, h, living,
                    inTournament ? "a tournament"
                            : owner == null ? "logout"
                            : owner.m_9236_() != level ? "another world" : "the side away");
            default -> {
            }
        }
    }

    /** Stops the bout: our enemies are removed, the ring is released and the owner told. */
    private static void stop(ServerLevel level, Ring ring, Hold h,
                             List<LivingEntity> living, String why) {
        for (LivingEntity e : living) {
            // Enemies that ClassicEnds reports as down are left in place. Only the others are
            // discarded.
            if (!ClassicEnds.isDown(e)) {
                e.m_146870_();
            }
        }
        BOOK.release(key(ring));
        DMZSparking.LOGGER.info("[Story] {} bout {} stopped ({}) - {} enemies gone, quest open.",
                ring.name(), h.quest, why, living.size());
        // The owner is looked up again by UUID. An offline owner gets no message.
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(h.owner);
        if (owner != null) {
            owner.m_5661_(Component.m_264568_("message.dmzsparking.story.ring_stopped",
                    "The bout on the ring is stopped - start it again when you are back.")
                    .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
        }
    }

    /**
     * An entity loaded from disk that still carries our ring tag but is not booked (the book
     * lives in memory only) is a leftover of a bout before the restart and is removed.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk are considered. Freshly spawned enemies are booked
        // through joined instead.
        if (!event.loadedFromDisk() || event.getLevel().m_5776_()) {
            return;
        }
        Entity entity = event.getEntity();
        if (leftover(entity.getPersistentData().m_128441_(RING_TAG), ClassicEnds.isDown(entity),
                BOOK.booked(entity.m_20148_()))) {
            DMZSparking.LOGGER.info(
                    "[Story] {} from a story ring bout before the restart removed at {} - the quest stays open for SUMMON AGAIN.",
                    entity.m_6095_().m_20675_(), entity.m_20183_().m_123344_());
            // Cancelling keeps the leftover out of the level. The discard marks the entity itself
            // as removed.
            event.setCanceled(true);
            entity.m_146870_();
        }
    }

    /** The server stops with bouts running: the book is memory only, so their enemies go. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // The book is held only in memory, so after a restart no bout can be resumed. Its living
        // enemies are removed now, and onJoin removes any that were saved anyway.
        for (Map.Entry<String, Hold> e : BOOK.holds.entrySet()) {
            Ring ring = RINGS.get(e.getKey());
            ServerLevel level = ring == null ? null : event.getServer().m_129880_(ring.dimension());
            for (LivingEntity enemy : living(level, e.getValue())) {
                if (!ClassicEnds.isDown(enemy)) {
                    enemy.m_146870_();
                }
            }
        }
        BOOK.holds.clear();
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The book is emptied again once stopped, because the static book outlives the server.
        // RINGS is kept.
        BOOK.holds.clear();
    }

    /** Self-check of the booking and verdict rules; returns the failures found. */
    static List<String> check() {
        List<String> out = new ArrayList<>(bookRule(Book::new));
        // Sensitivity: the two reservation bugs a passing check must catch.
        Supplier<Book> greedy = () -> new Book() {
            @Override
            String take(String ring, UUID owner, String quest, long now, boolean tournament) {
                holds.put(ring, new Hold(owner, quest, Kind.CLAIM, now + CLAIM_TICKS)); // no owner check
                return null;
            }
        };
        Supplier<Book> sticky = () -> new Book() {
            @Override
            Hold hold(String ring, long now) {
                return holds.get(ring); // no expiry
            }
        };
        if (bookRule(greedy).isEmpty() || bookRule(sticky).isEmpty()) {
            out.add("story rings: the booking check does not catch two starts in one tick or a hold that never expires");
        }
        out.addAll(judgeRule(StoryRings::judge));
        // Sensitivity: a rule that keeps the ring after a lost bout must be caught.
        Judge lossFirst = (t, g, n, won) -> n <= 0 ? Verdict.FOLLOW
                : !t && !g ? Verdict.GOES_ON : Verdict.STOP;
        if (judgeRule(lossFirst).isEmpty()) {
            out.add("story rings: the bout check does not catch a lost bout keeping the ring");
        }
        if (!leftover(true, false, false) || leftover(true, true, false) || leftover(true, false, true)
                || leftover(false, false, false)) {
            out.add("story rings: an enemy from a save stays on the ring, an owed credit is lost, or a stranger's entity is removed");
        }
        if (!onRing(130, 129) || !onRing(122, 129) || onRing(121, 129)) {
            out.add("story rings: a body on the floor is out, or one fallen below the rule is in");
        }
        return out;
    }

    static List<String> judgeRule(Judge rule) {
        List<String> out = new ArrayList<>();
        if (rule.judge(false, false, 1, false) != Verdict.GOES_ON) {
            out.add("story rings: a running bout is not left to run (start)");
        }
        // A won bout keeps the ring for the party's next quest, also when the owner is already gone.
        if (rule.judge(false, false, 0, true) != Verdict.FOLLOW
                || rule.judge(false, true, 0, true) != Verdict.FOLLOW) {
            out.add("story rings: a won bout does not keep the ring for the party's next quest (normal end)");
        }
        // No enemy left without a win frees the ring.
        if (rule.judge(false, false, 0, false) != Verdict.FREE
                || rule.judge(true, true, 0, false) != Verdict.FREE) {
            out.add("story rings: a ring whose enemy vanished or was lost stays held (enemy gone)");
        }
        if (rule.judge(false, true, 1, false) != Verdict.STOP) {
            out.add("story rings: the owner gone - logout, another world, away - does not stop the bout");
        }
        if (rule.judge(true, false, 2, false) != Verdict.STOP) {
            out.add("story rings: a tournament staged on the ring does not stop the story bout");
        }
        return out;
    }

    /** The book rule: exclusion, own re-summon, follow-on, expiry, tournament, restart. */
    static List<String> bookRule(Supplier<Book> make) {
        List<String> out = new ArrayList<>();
        UUID ownerA = new UUID(0, 1), ownerB = new UUID(0, 2);
        UUID enemyOne = new UUID(9, 1), enemyTwo = new UUID(9, 2);
        String quest = "dmzsparking_s5_top:7";
        Book book = make.get();
        // A takes at tick 100. B's take in the same tick must be refused, and the ring must not be
        // free to B.
        if (book.take("r", ownerA, quest, 100, false) != null
                || book.take("r", ownerB, quest, 100, false) == null || book.free("r", ownerB, 100, false)) {
            out.add("story rings: two starts in the same tick both get the ring");
            return out;
        }
        // A FIGHT hold never lapses: at tick 6_100 it is still held, although 100 + 600 = 700 has
        // long passed.
        if (!book.joined("r", ownerA, quest, enemyOne, 110) || !book.joined("r", ownerA, quest, enemyTwo, 111)
                || book.hold("r", 6_100) == null || !book.booked(enemyTwo)
                || book.joined("r", ownerB, quest, new UUID(9, 3), 120)
                || book.take("r", ownerB, quest, 130, false) == null) {
            out.add("story rings: a started bout is not held, loses an enemy, or is given to another party");
        }
        // A takes the same quest again during his FIGHT. The bout must stay a FIGHT and keep its
        // enemies.
        if (book.take("r", ownerA, quest, 140, false) != null || book.hold("r", 140) == null
                || book.hold("r", 140).kind != Kind.FIGHT) {
            out.add("story rings: the owner's own SUMMON AGAIN loses his running bout");
        }
        // A won bout keeps the ring for its owner only, and only until the follow window runs out.
        book.follow("r", ownerA, quest, 200);
        // The follow window opens at 200 and runs to 200 + 600 = 800. At 801 it has lapsed, so B
        // may take the ring at 802.
        if (book.take("r", ownerB, quest, 201, false) == null || !book.free("r", ownerA, 201, false)
                || book.hold("r", 801) != null
                || book.take("r", ownerB, "dmzsparking_s5_top:8", 802, false) != null) {
            out.add("story rings: the follow-on goes to another party, or never runs out");
        }
        book.release("r");
        book.take("r", ownerA, quest, 5_000, false);
        // A window taken at 5_000 lasts to 5_600 inclusive. It is still held at 5_600 and free at
        // 5_601.
        if (book.free("r", ownerB, 5_000 + CLAIM_TICKS, false) || !book.free("r", ownerB, 5_000 + CLAIM_TICKS + 1, false)) {
            out.add("story rings: an unused start window ends early or keeps the ring");
        }
        book.release("r");
        if (book.take("r", ownerB, quest, 9_000, false) != null) {
            out.add("story rings: a released ring stays held");
        }
        if (book.take("r", ownerB, quest, 9_001, true) == null || book.free("r", ownerB, 9_001, true)) {
            out.add("story rings: a story bout gets the ring while a tournament runs there");
        }
        // A fresh Book stands for a restart. Nothing taken before it may still hold the ring.
        if (make.get().take("r", ownerA, quest, 0, false) != null || !make.get().free("r", ownerB, 0, false)) {
            out.add("story rings: after a restart the ring is still held");
        }
        return out;
    }

    @FunctionalInterface
    interface Judge {
        Verdict judge(boolean tournament, boolean ownerGone, int enemies, boolean completed);
    }

    /**
     * The reservation book: one hold per ring key, kept in memory only. The owner may always
     * take his own ring again; CLAIM and FOLLOW holds expire, FIGHT holds do not.
     */
    static class Book {

        final Map<String, Hold> holds = new HashMap<>();

        Hold hold(String ring, long now) {
            Hold h = holds.get(ring);
            // Expiry is strict (until < now), so the window still holds on tick until itself.
            if (h != null && h.kind != Kind.FIGHT && h.until < now) {
                holds.remove(ring); // the window's time has run out
                return null;
            }
            return h;
        }

        /** Whether the ring is open to {@code owner}: no tournament, and no hold of another party. */
        boolean free(String ring, UUID owner, long now, boolean inTournament) {
            Hold h = hold(ring, now);
            return !inTournament && (h == null || h.owner.equals(owner));
        }

        /** Opens a start window for {@code owner}. Null = taken, otherwise the refusal. */
        String take(String ring, UUID owner, String quest, long now, boolean inTournament) {
            if (inTournament) {
                return "The ring is taken by a tournament - wait until it is over.";
            }
            Hold h = hold(ring, now);
            if (h != null && !h.owner.equals(owner)) {
                return "Not yet - another party fights on this ring. Wait until that bout is over.";
            }
            // the owner's running bout of the same quest stays; anything else becomes a fresh window.
            if (h == null || h.kind != Kind.FIGHT || !h.quest.equals(quest)) {
                holds.put(ring, new Hold(owner, quest, Kind.CLAIM, now + CLAIM_TICKS));
            }
            return null;
        }

        /**
         * Books {@code enemy} into the owner's bout, turning the hold into a FIGHT if needed.
         * Refused while another party holds the ring.
         */
        boolean joined(String ring, UUID owner, String quest, UUID enemy, long now) {
            Hold h = hold(ring, now);
            if (h != null && !h.owner.equals(owner)) {
                return false;
            }
            // Joining a different quest starts a new FIGHT with an empty set. The earlier quest's
            // enemies fall out of the book.
            if (h == null || h.kind != Kind.FIGHT || !h.quest.equals(quest)) {
                // Long.MAX_VALUE is never added to, so it cannot overflow. hold skips FIGHT holds
                // anyway.
                h = new Hold(owner, quest, Kind.FIGHT, Long.MAX_VALUE);
                holds.put(ring, h);
            }
            h.enemies.add(enemy);
            return true;
        }

        /** Whether the enemy belongs to a running bout. */
        boolean booked(UUID enemy) {
            // This scans every FIGHT hold, so an enemy counts as booked no matter which ring it is
            // in.
            for (Hold h : holds.values()) {
                if (h.kind == Kind.FIGHT && h.enemies.contains(enemy)) {
                    return true;
                }
            }
            return false;
        }

        /** The bout was won: the ring stays the owner's for the follow window. */
        void follow(String ring, UUID owner, String quest, long now) {
            // This overwrites the hold unconditionally. The caller has already checked that the
            // bout is the owner's FIGHT.
            holds.put(ring, new Hold(owner, quest, Kind.FOLLOW, now + FOLLOW_TICKS));
        }

        /** The ring opens again. */
        void release(String ring) {
            holds.remove(ring);
        }
    }

}
