package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.Planets;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.galaxy.Prologues;
import com.nornelio.dmzsparking.galaxy.RaceHook;
import com.nornelio.dmzsparking.story.ClassicSkip;
import com.nornelio.dmzsparking.story.StoryPause;
import com.nornelio.dmzsparking.vegeta.VegetaArrival;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The new character's start question: the race's prologue, the regular start, or (where
 * offered) the start at Z. The answer is written once into the record's {@code start} field;
 * while the question is open the player is held on his spot and takes no damage.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StartChoice {

    /** Record field: 'offen' (question open), 'prolog', 'regulaer'. */
    public static final String FIELD = "start";
    /**
     * These words are stored in player records. Renaming one makes every record already holding
     * the old word read as BROKEN.
     */
    public static final String OPEN = "offen";
    public static final String PROLOGUE = "prolog";
    public static final String REGULAR = "regulaer";
    /** The reason written into the interim of the regular start. */
    public static final String REGULAR_WHY = "a new character chose the regular start (no origin prologue)";
    /** The choice id of the start at Z. */
    static final String Z = "z";
    /** How often (in ticks) the card is re-sent. */
    static final int SEND_EVERY = 40;

    /** What the record's start word currently says. */
    public enum State { NONE, OPEN, PROLOGUE, REGULAR, BROKEN }

    /** The testable core of asksNow(): which premises ask a new character. */
    interface AskRule {
        boolean test(State state, boolean prologue, boolean explainable, boolean skip);
    }

    /**
     * Each player's game time at his last click. A second click in the same tick is refused as
     * "twice".
     */
    private static final Map<UUID, Long> LAST_CLICK = new ConcurrentHashMap<>();
    /**
     * Players whose close packet has gone out. Login and a new question remove the entry so the
     * card can be sent again.
     */
    private static final Set<UUID> CLOSED = ConcurrentHashMap.newKeySet();
    /** Players whose garbled start word has already been reported - once is enough. */
    private static final Set<UUID> BROKEN_REPORTED = ConcurrentHashMap.newKeySet();

    /** The held spot of every player standing on the choice. */
    private static final Map<UUID, Vec3> HELD = new ConcurrentHashMap<>();

    private StartChoice() {
    }

    // ---- pure logic ----

    public static State state(CompoundTag record) {
        // A missing record and a record without the field both count as never asked.
        if (record == null || !record.m_128441_(FIELD)) return State.NONE;
        return switch (record.m_128461_(FIELD)) {
            case OPEN -> State.OPEN;
            case PROLOGUE -> State.PROLOGUE;
            case REGULAR -> State.REGULAR;
            // Any other word is BROKEN. It neither waits nor takes an answer.
            default -> State.BROKEN;
        };
    }

    public static boolean waits(CompoundTag record) {
        return state(record) == State.OPEN;
    }

    /** Offered only where the race has a prologue, it can begin here, and prologues are switched on. */
    static boolean offeredFor(boolean hasPrologue, boolean unavailable, boolean versionExplored) {
        return hasPrologue && !unavailable && versionExplored;
    }

    public static boolean offered(String race, MinecraftServer server) {
        return offeredFor(Prologues.has(race), Prologues.unavailable(race, server),
                StoryPause.prologuesOn());
    }

    /** Whether the card explains why the race's prologue cannot begin here. */
    static boolean explainsFor(boolean notes, boolean hasPrologue,
                               boolean unavailable, boolean versionExplored) {
        return notes && hasPrologue && unavailable && versionExplored;
    }

    static boolean explains(String race, MinecraftServer server) {
        return explainsFor(Prologues.has(race),
                Prologues.has(race), Prologues.unavailable(race, server),
                StoryPause.prologuesOn());
    }

    /** The note naming why the prologue is unavailable: Namek and the school have their own keys,
     *  the other races get theirs from PlacePrologue. */
    private static String unavailableNote(String race, MinecraftServer server) {
        if ("namekian".equalsIgnoreCase(race)) return "gui.dmzsparking.start.unavailable.namek";
        if ("human".equalsIgnoreCase(race)) return "gui.dmzsparking.start.unavailable.school";
        return PlacePrologue.unavailableNote(race, server);
    }

    /** May this answer lead on to the heritage choice? Only a Saiyan who chose the prologue,
     *  where the heritage is offered. */
    static boolean chooseHeritage(String race, boolean accepted, boolean offered) {
        return accepted && "saiyan".equalsIgnoreCase(race) && offered;
    }

    /** Is there anything to choose: a prologue, an explanation or the start at Z. */
    static boolean asksFor(boolean offered, boolean explainsHere, boolean skipOffered) {
        return offered || explainsHere || skipOffered;
    }

    public static boolean asks(String race, MinecraftServer server) {
        return asksFor(offered(race, server), explains(race, server), ClassicSkip.offered());
    }

    /**
     * May the question now stand in front of this record? Only a record no answer has touched
     * ({@link State#NONE}) is asked, and only when there is something to choose.
     */
    static boolean asksNow(State state, boolean offered, boolean explainsHere, boolean skipOffered) {
        return state == State.NONE && asksFor(offered, explainsHere, skipOffered);
    }

    public static boolean asksNow(CompoundTag record, String race, MinecraftServer server) {
        return asksNow(state(record), offered(race, server), explains(race, server),
                                   ClassicSkip.offered());
    }

    /**
     * Checks a question rule against the expected cases; returns one line per failure.
     */
    static List<String> judgeAsk(AskRule rule) {
        var wrong = new ArrayList<String>();
        boolean human = rule.test(State.NONE, false, false, true);
        if (!human) wrong.add("a new character without a prologue (the human) is not asked while the start at Z is offered");
        if (rule.test(State.NONE, false, false, false)) wrong.add("a race without a prologue is asked with nothing to choose (the start at Z switched off)");
        // A race with a prologue is asked, and so is a Glind told why not.
        if (!rule.test(State.NONE, true, false, false) || !rule.test(State.NONE, false, true, false))
            wrong.add("a race with a prologue, or a Glind told why not, is no longer asked");
        for (State answered : new State[]{State.OPEN, State.PROLOGUE, State.REGULAR}) {
            if (rule.test(answered, true, false, true) || rule.test(answered, false, false, true))
                wrong.add("a record whose start word is " + answered + " is asked a second time");
        }
        return wrong;
    }

    /** Card state: 0 = both starts (the prologue can begin), 3 = the regular start alone. */
    static byte questionState(boolean offered) {
        // Byte 1 (prologue waiting card) and byte 2 (close or hide) are sent directly by send,
        // hide and close.
        return offered ? (byte) 0 : (byte) 3;
    }

    /** 4 = a card without a prologue (nothing to offer or explain); otherwise as
     *  {@link #questionState(boolean)}. */
    static byte questionState(boolean offered, boolean explainsHere) {
        // Example: not offered but explained gives 3. Not offered and not explained gives 4.
        // Offered gives 0 either way.
        return !offered && !explainsHere ? (byte) 4 : questionState(offered);
    }

    /** Full card for one race - see {@link #questionState(boolean, boolean)}. */
    private static StartChoiceS2C question(String race, MinecraftServer server, String note) {
        byte state = questionState(offered(race, server), explains(race, server));
        // In state 3 the unavailable note replaces the given note, a refusal note included.
        return new StartChoiceS2C(state, race == null ? "" : race, 0,
                state == 3 ? unavailableNote(race, server) : note,
                ClassicSkip.offered());
    }

    /** Marks the question open and puts the record into the waiting-for-content stage. */
    static void open(CompoundTag record, String race) {
        // The record is put into the waiting-for-content stage before the word is written, so an
        // open question never stands on a record outside that stage.
        PrologueState.waitForContent(record, race, Prologues.originOf(race, Planets.homeOf(race).id()));
        record.m_128359_(FIELD, OPEN);
    }

    /**
     * Records the answer. Only runs on a record whose question is open - otherwise the click
     * has no effect.
     *
     * @return was the answer written.
     */
    static boolean decide(CompoundTag record, boolean prologue) {
        // Answers are written only over OPEN. A second click, an unasked record and a broken word
        // are all left unchanged.
        if (!waits(record)) return false;
        record.m_128359_(FIELD, prologue ? PROLOGUE : REGULAR);
        return true;
    }

    /**
     * The gate of a click: the named reason it is refused, or null when it passes.
     */
    static String refusal(boolean sameTick, boolean waits, boolean canStart, String choice, boolean offered) {
        return refusal(sameTick, waits, canStart, choice, offered, false);
    }

    static String refusal(boolean sameTick, boolean waits, boolean canStart, String choice, boolean offered, boolean skipOffered) {
        // Z is tested first because it passes the same gates but is not one of the two named
        // choices. If it fails a gate it falls through to the same named refusal. If it passes, it
        // never reaches the "unknown" check.
        if (Z.equals(choice) && !sameTick && waits && canStart)
            return skipOffered ? null : "unavailable";
        // Order matters: a double click is reported as "twice" even when the question has also
        // moved on.
        if (sameTick) return "twice";
        if (!waits) return "moved";
        if (!canStart) return "shut";
        // Unknown choices are refused before the prologue availability check, so a garbled choice
        // never reads as "unavailable".
        if (!"prologue".equals(choice) && !"regular".equals(choice)) return "unknown";
        if ("prologue".equals(choice) && !offered) return "unavailable";
        return null;
    }

    // ---- record event hooks ----

    /** Asks a new character his start: opens the question and shows the card. */
    public static void ask(ServerPlayer player, CompoundTag record, String race) {
        open(record, race);
        CLOSED.remove(player.m_20148_());
        prepare(player, race);
        send(player, record);
        DMZSparking.LOGGER.info("[Prologue] {} ({}) is new - asked his start: prologue or regular; the record waits for the answer.",
                name(player), race);
    }

    /** The record waits and nobody decides: re-present the card.
     *
     * <p>Returns {@code false} only when nothing is left to choose here while prologues are on;
     * the start question is then taken back.
     */
    public static boolean remind(ServerPlayer player, CompoundTag record) {
        // The race is read from the record, not passed in, because the question may have opened
        // before a restart.
        String race = PrologueState.race(record);
        if (!asks(race, player.m_20194_())) {
            // Prologues off leaves the question open and sends nothing. It is taken back only when
            // prologues are on and still nothing is left to choose.
            if (StoryPause.prologuesOn()) {
                // This literal is the same key as FIELD. Removing it returns the record to NONE,
                // not to BROKEN.
                record.m_128473_("start");
                close(player);
                DMZSparking.LOGGER.info("[Prologue] {} ({}): the race's prologue cannot begin here any more - the start question is taken back, the record goes its way as at a creation without it.",
                        name(player), race);
                return false;
            }
            return true;
        }
        // The card is sent in the first half of each 40-tick window: tick 85 (85 % 40 = 5) sends,
        // tick 105 (105 % 40 = 25) does not.
        if (player.f_19797_ % SEND_EVERY < SEND_EVERY / 2) {
            prepare(player, race);
            send(player, record);
        }
        return true;
    }

    /** A click on the card: checked, written once, then led on to the heritage choice,
     *  the prologue or the regular start. */
    public static void choose(ServerPlayer player, String choice) {
        long now = player.m_284548_().m_46467_();
        // The timestamp is stored before the gate, so a refused click also counts as the last
        // click.
        Long last = LAST_CLICK.put(player.m_20148_(), now);
        CompoundTag record = PrologueState.record(player);
        String race = record == null ? null : PrologueState.race(record);
        // Without a record, waits is false and the click is refused as "moved", unless it is also
        // a same-tick repeat. Without a race the prologue counts as not offered.
        String why = refusal(last != null && last == now, record != null && waits(record),
                StoryPause.mayTouchPrologue(player), choice, race != null && offered(race, player.m_20194_()),
                ClassicSkip.offered());
        if (why != null) {
            DMZSparking.LOGGER.info("[Prologue] {} chose '{}' for his start - refused: {}.",
                    name(player), choice, why);
            StartChoiceNet.send(player, question(race, player.m_20194_(), "prologue.dmzsparking.start.refused." + why));
            return;
        }
        boolean prologue = "prologue".equals(choice);
        String before = PrologueState.describe(record);
        // Its result is not needed, because the refusal gate already required the record to wait.
        decide(record, prologue);
        // The heritage branch only hides the card and leaves CLOSED unset, so later sends may
        // still reach this player. It also returns before the final send.
        if (chooseHeritage(race, prologue, HalfSaiyan.offered(player.m_20194_()))) {
            hide(player);
            HalfSaiyan.ask(player, record, race);
            return;
        }
        if (prologue) {
            RaceHook.proceed(player, record, race);
        } else {
            RaceHook.startRegular(player, record, race);
            // Z reaches here as a non-prologue answer. The regular start is written first, then
            // the skip is applied on top.
            if (Z.equals(choice)) {
                String refused = ClassicSkip.apply(player, "start screen", null);
                if (refused != null)
                    player.m_213846_(Component.m_237110_("message.dmzsparking.classic_skip.refused." + refused,
                            name(player)));
            }
        }
        DMZSparking.LOGGER.info("[Prologue] {} ({}) chose the {} start. before: {} | after: {} {}={}",
                name(player), race, prologue ? "prologue" : "regular", before,
                PrologueState.describe(record), FIELD, record.m_128461_(FIELD));
        // Re-sync after the answer: PROLOGUE shows the waiting card or closes, REGULAR closes.
        send(player, record);
    }

    /**
     * Keeps every held player on his spot: no movement, no fall distance, and a teleport back
     * when he drifts off. The eye direction stays free.
     */
    @SubscribeEvent
    public static void onHoldTick(TickEvent.PlayerTickEvent event) {
        // The empty check skips the per-player lookup on every tick while nobody is held.
        if (event.phase != TickEvent.Phase.END || HELD.isEmpty()
                || !(event.player instanceof ServerPlayer player)) return;
        Vec3 spot = HELD.get(player.m_20148_());
        if (spot == null) return;
        player.m_20256_(Vec3.f_82478_);
        // Zeroing fall distance keeps the player from taking fall damage when released mid-air.
        player.f_19789_ = 0;
        // 0.01 is compared against a squared distance, so drifting more than 0.1 blocks triggers
        // the teleport. The current yaw and pitch are passed back so the view stays free.
        if (player.m_20182_().m_82557_(spot) > 0.01D)
            player.f_8906_.m_9774_(spot.f_82479_, spot.f_82480_, spot.f_82481_,
                    player.m_146908_(), player.m_146909_());
    }

    /** A held spot does not carry across dimensions. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The next send with an open question takes a new spot in the new dimension.
        HELD.remove(event.getEntity().m_20148_());
    }

    /** A held player takes no damage. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Cheap exit: most attacks happen while nobody is held.
        if (HELD.isEmpty()) return;
        if (event.getEntity() instanceof ServerPlayer player
                && HELD.containsKey(player.m_20148_()))
            event.setCanceled(true);
    }

    /** Every second: reports a broken start word once, and re-sends the card of a prologue
     *  record every two seconds unless the heritage question is open. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // A closed player is skipped completely, including the broken-word report.
        if (player.f_19797_ % 20 != 0 || CLOSED.contains(player.m_20148_())) return;
        CompoundTag record = PrologueState.record(player);
        // A garbled start word is reported once; the record itself is not touched.
        if (state(record) == State.BROKEN) {
            // add is true only on the first report. Neither logout nor server stop clears this
            // set.
            if (BROKEN_REPORTED.add(player.m_20148_()))
                DMZSparking.LOGGER.warn("[Prologue] {} carries the start word '{}' - the record is broken; it counts as never asked.",
                        name(player), record.m_128461_(FIELD));
            return;
        }
        // Within the every-20-ticks pass, this fires only on every second pass (multiples of 40).
        // No card is sent while the heritage question is open, so the two cards never compete.
        if (state(record) == State.PROLOGUE && player.f_19797_ % SEND_EVERY == 0
                && HalfSaiyan.heritage(record) != HalfSaiyan.Heritage.OPEN) send(player, record);
    }

    /** A relogged client may be sent the card again. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        CLOSED.remove(event.getEntity().m_20148_());
    }

    /** Drops the player's click, card and hold state when he logs off. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        LAST_CLICK.remove(id);
        CLOSED.remove(id);
        HELD.remove(id);
    }

    /** Clears the per-player state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST_CLICK.clear();
        CLOSED.clear();
        HELD.clear();
    }

    // ---- network transitions ----

    /** Re-sync of the card for the record's current state; any other state closes card and hold. */
    private static void send(ServerPlayer player, CompoundTag record) {
        String race = PrologueState.race(record);
        switch (state(record)) {
            case OPEN -> {
                hold(player);
                StartChoiceNet.send(player, question(race, player.m_20194_(), ""));
            }
            case PROLOGUE -> {
                // Nothing is being prepared: nothing to wait for.
                int waiting = waitingFor(player, race);
                // Closing, not hiding, marks the player CLOSED and ends the periodic resends in
                // onPlayerTick.
                if (waiting < 0) { close(player); break; }
                // The DMZ is dead for him: the card is hidden.
                if (IslandGuard.dmzDead(player)) { hide(player); break; }
                hold(player);
                StartChoiceNet.send(player, new StartChoiceS2C((byte) 1, race, waiting, ""));
            }
            default -> close(player);
        }
    }

    /** Remembers the spot at the first sight of the question. */
    private static void hold(ServerPlayer player) {
        // putIfAbsent keeps the first spot, so repeated sends never move the hold to where the
        // player drifted.
        HELD.putIfAbsent(player.m_20148_(), player.m_20182_());
    }

    /** The player has been placed: the card closes. */
    public static void placed(ServerPlayer player) {
        close(player);
    }

    /** Releases the hold and hides the card at the client, without marking it closed. */
    private static void hide(ServerPlayer player) {
        // The hide packet goes out only if a hold was actually released, which avoids a packet on
        // every repeated call.
        if (HELD.remove(player.m_20148_()) != null)
            StartChoiceNet.send(player, new StartChoiceS2C((byte) 2, "", 0, ""));
    }

    /**
     * The word the prologue card shows for why it waits: the answer owed, the preparation,
     * a dead DMZ, or else the stage itself.
     */
    static String menuWord(String stage, boolean response, int waiting, boolean demise,
                           boolean noStory) {
        if (response) return "ANSWER";
        // A known preparation percentage gives way to DEAD when the DMZ is dead, even at 100.
        if (waiting >= 0) return demise ? "DEAD" : "PREPARING:" + waiting;
        // A record waiting for content whose prologue exists counts as preparing.
        if ("WAITING_FOR_CONTENT".equals(stage) && !noStory)
            return demise ? "DEAD" : "PREPARING:-1";
        // Only stages not covered above reach here, such as ACTIVE or DONE, and they are shown by
        // name.
        return stage;
    }

    public static String menuWord(ServerPlayer player, CompoundTag record) {
        if (record == null) return "";
        String race = PrologueState.race(record);
        boolean response = waits(record)
                || HalfSaiyan.heritage(record) == HalfSaiyan.Heritage.OPEN;
        // Preparation is looked up only for a prologue record with no answer owed; otherwise -1.
        int waiting = !response && state(record) == State.PROLOGUE
                ? waitingFor(player, race) : -1;
        String row = HalfSaiyan.row(record, race);
        // The row may differ from the race (heritage), so the story check uses the row.
        boolean noStory = !Prologues.has(row) || Prologues.unavailable(row, player.m_20194_());
        return menuWord(PrologueState.stage(record).name(), response, waiting,
                IslandGuard.dmzDead(player), noStory);
    }

    /** Releases the hold and closes the card, sending the close only once. */
    private static void close(ServerPlayer player) {
        HELD.remove(player.m_20148_());
        // The close packet goes out once. Later calls only release the hold.
        if (CLOSED.add(player.m_20148_())) StartChoiceNet.send(player, new StartChoiceS2C((byte) 2, "", 0, ""));
    }

    /** How far the prologue world is prepared (0..100), -1 when nothing is being prepared.
     *  Origin places report through {@code PlacePrologue}; a Saiyan at the awakening step,
     *  not yet on Vegeta, waits for {@code VegetaArrival}. */
    private static int waitingFor(ServerPlayer player, String race) {
        MinecraftServer server = player.m_20194_();
        // Origin-place races report their own preparation, and the Saiyan check below is skipped.
        if (PlacePrologue.Origin.ofRace(race) != null) return PlacePrologue.preparing(player);
        // -1 when there is no server, the race is not Saiyan, the awakening step is not reached,
        // or the player already stands on Vegeta.
        if (server == null || !"saiyan".equalsIgnoreCase(race)
                || SaiyanPrologue.step(player) != SaiyanPrologue.Step.ERWACHEN
                || VegetaArrival.isVegeta(player.m_9236_().m_46472_())) return -1;
        // Clamped to 0..100: 130 shows as 100, -5 as 0.
        return Math.max(0, Math.min(100, VegetaArrival.readiness(server).percent()));
    }

    /** Starts preparing the race's prologue world (see {@link #waitingFor}). */
    private static void prepare(ServerPlayer player, String race) {
        // The boolean result is discarded.
        if (PlacePrologue.Origin.ofRace(race) != null && player.m_20194_() != null)
            PlacePrologue.unavailable(race, player.m_20194_());
        // Vegeta is requested only while not ready, so repeated prepares from remind do not
        // re-request a ready world.
        if ("saiyan".equalsIgnoreCase(race) && player.m_20194_() != null
                && !VegetaArrival.readiness(player.m_20194_()).ready())
            VegetaArrival.request(player.m_20194_(), "a new Saiyan chooses his start (" + name(player) + ")");
    }

    /**
     * Self-check of the rules above; returns one line per failure.
     */
    public static List<String> check() {
        var wrong = new ArrayList<String>();

        // The heritage is chosen only by a Saiyan who chose the prologue, where it is offered.
        if (!chooseHeritage("saiyan", true, true) || chooseHeritage("saiyan", false, true)
                || chooseHeritage("saiyan", true, false) || chooseHeritage("human", true, true)
                || chooseHeritage(null, true, true))
            wrong.add("heritage bypasses the start choice, captures Normal, or applies to a non-Saiyan");

        CompoundTag fresh = new CompoundTag();
        if (state(fresh) != State.NONE || waits(fresh))
            wrong.add("a record without the start word is not 'never asked'");

        CompoundTag r = new CompoundTag();
        open(r, "saiyan");
        if (!waits(r) || PrologueState.stage(r) != PrologueState.Stage.WAITING_FOR_CONTENT || PrologueState.interim(r))
            wrong.add("an open question does not lock the record waiting (no interim, no prologue)");
        if (!decide(r, true) || state(r) != State.PROLOGUE || decide(r, false) || state(r) != State.PROLOGUE)
            wrong.add("the answer is not written once, or a second click changes it");

        // Every race keeps its regular answer through the interim and leaves the main story open.
        for (String race : new String[]{"saiyan", "human", "namekian", "frostdemon", "glind", "bioandroid", "majin"}) {
            CompoundTag normal = new CompoundTag();
            open(normal, race);
            if (!decide(normal, false)
                    || !PrologueState.beginInterim(normal, race, "earth", 1L, "probe", REGULAR_WHY)
                    || PrologueState.mayWake(normal) || !PrologueState.storyOpen(normal) || state(normal.m_6426_()) != State.REGULAR
                            || decide(normal, true))
                wrong.add(race + ": Normal is restarted, loses its saved choice or locks the main story");
        }

        // A garbled word is known neither as an answer nor as a question.
        CompoundTag odd = new CompoundTag();
        odd.m_128359_(FIELD, "vielleicht");
        if (state(odd) != State.BROKEN || waits(odd) || decide(odd, true))
            wrong.add("a broken start word is read as an answer or a question");

        if (offeredFor(false, false, true) || offeredFor(true, true, true) || offeredFor(true, false, false)
                || !offeredFor(true, false, true))
            wrong.add("the prologue is offered where it cannot begin, or not where it can");

        if (!explainsFor(true, true, true, true) || explainsFor(false, true, true, true)
                || explainsFor(true, false, true, true) || explainsFor(true, true, false, true)
                || explainsFor(true, true, true, false))
            wrong.add("a Glind without the Lookout is not told why, or another race or a shut row is asked");

        wrong.addAll(judgeAsk(StartChoice::asksNow));
        // The question check itself must catch deliberately wrong rules.
        AskRule prologueOnly = (s, o, e, k) -> s == State.NONE && (o || e);
        AskRule ignoresWord = (s, o, e, k) -> asksFor(o, e, k);
        AskRule alwaysSkip = (s, o, e, k) -> s == State.NONE;
        if (judgeAsk(prologueOnly).isEmpty() || judgeAsk(ignoresWord).isEmpty()
                || judgeAsk(alwaysSkip).isEmpty())
            wrong.add("the question check does not catch a rule that asks only prologue races, asks twice, or asks with nothing to choose");

        CompoundTag human = new CompoundTag();
        open(human, "human");
        if (!decide(human, false) || asksNow(state(human), false, false, true) || decide(human, true))
            wrong.add("a human who answered the start question is asked again or answers twice");

        if (questionState(false, false) != 4 || questionState(true, false) != 0
                || questionState(false, true) != 3 || questionState(true, true) != 0)
            wrong.add("a race without a prologue is shown a prologue card, or a race with one loses it");

        if (questionState(true) != 0 || questionState(false) != 3)
            wrong.add("an open question does not show both starts where the prologue can begin, and the regular start alone where it cannot");

        // Each gate is tried on its own with the others passing, once for the named choices and
        // once for Z.
        if (!"twice".equals(refusal(true, true, true, "regular", true))
                || !"moved".equals(refusal(false, false, true, "regular", true))
                || !"shut".equals(refusal(false, true, false, "regular", true))
                || !"unknown".equals(refusal(false, true, true, "x", true))
                || !"unavailable".equals(refusal(false, true, true, "prologue", false))
                || refusal(false, true, true, "regular", false) != null
                || refusal(false, true, true, "prologue", true) != null
                // with a skip offer Z passes - without it, it is refused as 'unavailable'.
                || refusal(false, true, true, Z, true, true) != null
                || !"unavailable".equals(refusal(false, true, true, Z, true, false))
                || !"twice".equals(refusal(true, true, true, Z, true, true))
                || !"moved".equals(refusal(false, false, true, Z, true, true))
                || !"shut".equals(refusal(false, true, false, Z, true, true))
                || !"unknown".equals(refusal(false, true, true, "zz", true, true)))
            wrong.add("a click is not checked from the beginning (twice, moved, shut, unknown, unavailable)");

        // The prologue card says why it waits: answer > preparation > dead > stage.
        if (!"ANSWER".equals(menuWord("WAITING_FOR_CONTENT", true, -1, false, false))
                || !"ANSWER".equals(menuWord("ACTIVE", true, 40, true, false))
                || !"PREPARING:40".equals(menuWord("ACTIVE", false, 40, false, false))
                || !"DEAD".equals(menuWord("ACTIVE", false, 100, true, false))
                || !"PREPARING:-1".equals(menuWord("WAITING_FOR_CONTENT", false, -1, false, false))
                // a row without a prologue shows its stage
                || !"WAITING_FOR_CONTENT".equals(menuWord("WAITING_FOR_CONTENT", false, -1, false, true))
                || !"ACTIVE".equals(menuWord("ACTIVE", false, -1, true, false))
                || !"DONE".equals(menuWord("DONE", false, -1, false, false)))
            wrong.add("the prologue card does not say why it waits (answer, preparing, dead, not in this version)");

        return wrong;
    }

    private static String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }
}
