package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.Planets;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.galaxy.Prologues;
import com.nornelio.dmzsparking.galaxy.RaceHook;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.StoryPause;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Saiyan's origin question: Vegeta, the race's own way, or Earth as a half-Saiyan
 * who walks the humans' school while the DragonMineZ race stays Saiyan (tail and forms
 * by DragonMineZ' own rules). The player picks a way in a dialog, sees a preview of it
 * and confirms it before it counts.
 * <p>
 * The question is currently not offered in any world ({@link #offered}); a record that
 * already carries a heritage keeps reading it.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class HalfSaiyan {

    /** The record's key for the heritage word. */
    public static final String FIELD = "erbe";
    /** The question is open: the answer is still due. */
    public static final String OPEN = "offen";
    /** The Earth way was chosen. The race stays {@code Saiyan} - the tail is the body's. */
    public static final String HALF = "halbsaiyajin";
    /** DragonMineZ' own way. */
    public static final String VEGETA = "vegeta";

    static final String SAIYAN = "saiyan";
    /**
     * The enrollment row of the half-Saiyan: the humans' school, while the race stays
     * Saiyan.
     */
    static final String ROW = "human";

    /** Kept as a marker; whether the question is offered is decided by {@link #offered}. */
    public static final boolean SWITCHED_ON = true;

    private HalfSaiyan() {}

    public enum Heritage {
        /** No mark: the record was never asked. */
        NONE,
        /** The field is in the world: the question is open and a decision is due. */
        OPEN,
        /** DragonMineZ' solid forms run their own rules; the school is entered as a human. */
        HALF,
        /** Plain DragonMineZ. */
        VEGETA,
        /** A field word outside the table, or a Saiyan word on another race: counts as none. */
        BROKEN
    }

    public static Heritage heritage(CompoundTag record) {
        if (record == null || !record.m_128441_(FIELD)) return Heritage.NONE;
        String word = record.m_128461_(FIELD);
        // The race is compared without regard to case, so "Saiyan" and "SAIYAN" both count.
        boolean saiyan = SAIYAN.equalsIgnoreCase(PrologueState.race(record));
        return switch (word) {
            // OPEN and HALF are valid only on a Saiyan record. On any other race, the same word
            // reads as BROKEN.
            case OPEN -> saiyan ? Heritage.OPEN : Heritage.BROKEN;
            case HALF -> saiyan ? Heritage.HALF : Heritage.BROKEN;
            // Vegeta is read whatever the race.
            case VEGETA -> Heritage.VEGETA;
            default -> Heritage.BROKEN;
        };
    }

    /** Earth was chosen: the enrollment switches to {@link #ROW}. */
    public static boolean half(CompoundTag record) {
        return heritage(record) == Heritage.HALF;
    }

    /** The question is open and the record waits for content. */
    public static boolean waitsForChoice(CompoundTag record) {
        // Both conditions must hold: the OPEN mark alone is not enough while the prologue stage is
        // anything but WAITING_FOR_CONTENT.
        return heritage(record) == Heritage.OPEN
                && PrologueState.stage(record) == PrologueState.Stage.WAITING_FOR_CONTENT;
    }

    /** The enrollment row: the humans' for a half-Saiyan, otherwise the race's own. */
    public static String row(CompoundTag record, String race) {
        return half(record) ? ROW : race;
    }

    /** Earth for a half-Saiyan, otherwise the race's home planet. */
    public static Planets.Planet home(CompoundTag record, String race) {
        return half(record) ? Planets.EARTH : Planets.homeOf(race);
    }

    /**
     * Whether this record may be asked its origin: a Saiyan whose prologue may still
     * wake and who carries no heritage yet.
     */
    public static boolean askable(CompoundTag record) {
        return record != null
                && SAIYAN.equalsIgnoreCase(PrologueState.race(record))
                && PrologueState.mayWake(record)
                && heritage(record) == Heritage.NONE;
    }

    /**
     * Opens the question: the record waits on its race's home planet
     * ({@link PrologueState#waitForContent}) until it is answered.
     */
    static void open(CompoundTag record, String race) {
        // Once the field says OPEN, askable() turns false, so one record is never asked twice.
        PrologueState.waitForContent(record, race, Planets.homeOf(race).id());
        record.m_128359_(FIELD, OPEN);
    }

    /**
     * Writes a chosen way ONCE. Two marks can never stand: the guard lives here, a
     * second call answers nothing. Only a waiting record is written.
     */
    static boolean decide(CompoundTag record, boolean earth) {
        // Any heritage but OPEN refuses. After the first decide the word is HALF or VEGETA, so
        // every later call returns false whichever way it asks.
        if (!waitsForChoice(record)) return false;
        // The race and the prologue stage are left as they were: a half-Saiyan stays Saiyan and
        // keeps waiting for content.
        record.m_128359_(FIELD, earth ? HALF : VEGETA);
        // Earth also moves the record's origin.
        if (earth) record.m_128359_("origin", Planets.EARTH.id());
        return true;
    }

    /**
     * The question is taken back - only out of a WAITING record (OPEN). A record that
     * has answered keeps its way.
     */
    static boolean withdraw(CompoundTag record) {
        if (heritage(record) != Heritage.OPEN) return false;
        // With the field gone, heritage reads NONE again. The record then takes its race's own row
        // and home.
        record.m_128473_(FIELD);
        return true;
    }

    /** Whether the origin question is offered in this world; currently it never is. */
    public static boolean offered(MinecraftServer server) {
        // Because this is false, remind() never shows the list, and a fitting click in choose() is
        // refused with "off".
        return false;
    }

    // --- The talk: list - answer - preview - confirm. ---

    /** What the next click means: the field list, or the preview of a way. */
    private enum Stage { LIST, EARTH, VEGETA }

    /** A live dialogue: where it stands and the game time it was shown. */
    private record Offer(Stage stage, long at) {}

    /** The question is repeated after a minute. */
    static final int REMIND_TICKS = 1200;
    /** The words this dialogue answers to. */
    static final List<String> CHOICES = List.of("earth", "vegeta", "confirm", "back");

    /** The open dialogues per player. */
    private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();
    /** The last click's game time, so a click never counts twice in one tick. */
    private static final Map<UUID, Long> LAST_CLICK = new ConcurrentHashMap<>();
    /** The player tick the question was last asked at. */
    private static final Map<UUID, Integer> LAST_ASKED = new ConcurrentHashMap<>();
    /** The broken heritage is logged once per player per server run, not every tick. */
    private static final Set<UUID> BROKEN_REPORTED = ConcurrentHashMap.newKeySet();

    /**
     * Asks the question: the record waits ({@link #open}) and the choice list is shown.
     */
    public static void ask(ServerPlayer player, CompoundTag record, String race) {
        open(record, race);
        DMZSparking.LOGGER.info("[Prologue] {} ({}) is asked his origin - Vegeta or Earth "
                + "(half-Saiyan); the record waits for the answer.", name(player), race);
        list(player);
    }

    /**
     * Holds the school behind the origin question and repeats it after a minute.
     * False when the question was just taken back because it is not offered.
     */
    public static boolean remind(ServerPlayer player, CompoundTag record) {
        if (!offered(player.m_20194_())) {
            // Prologues are on but the question is not offered: take it back from a
            // waiting record, which then goes the race's own way.
            if (StoryPause.prologuesOn() && withdraw(record)) {
                OFFERS.remove(player.m_20148_());
                Present.line(player, null, Component.m_237115_("prologue.dmzsparking.half.withdrawn"));
                DMZSparking.LOGGER.info("[Prologue] {}: the school found no place in this world "
                        + "- the origin question is taken back, the record goes the race's own way.",
                        name(player));
                return false;
            }
            return true;
        }
        // A reminder is due on the first ask, 1200 or more player ticks after the last, or when
        // the stored tick is above the current one, so a counter that started over does not
        // silence it. Nothing is shown while Present.holding is true.
        Integer last = LAST_ASKED.get(player.m_20148_());
        if (!Present.holding(player.m_20148_())
                && (last == null || player.f_19797_ - last >= REMIND_TICKS || player.f_19797_ < last)) {
            list(player);
        }
        return true;
    }

    /**
     * Logs a broken heritage ONCE per server run, so the admin can fix the word instead
     * of a race being guessed. The record itself is left untouched.
     */
    public static void reportBroken(ServerPlayer player, CompoundTag record) {
        // add() is false for a player already reported, so each player is warned at most once
        // until the server stops; logout does not clear this set.
        if (heritage(record) == Heritage.BROKEN && BROKEN_REPORTED.add(player.m_20148_())) {
            DMZSparking.LOGGER.warn("[Prologue] {} carries the heritage '{}' with race '{}' "
                    + "- the record is broken; it counts as no heritage and is not guessed.",
                    name(player), record.m_128461_(FIELD), PrologueState.race(record));
        }
    }

    private static void list(ServerPlayer player) {
        LAST_ASKED.put(player.m_20148_(), player.f_19797_);
        // Resetting the offer to LIST means only "earth" and "vegeta" fit afterwards. This is how
        // "back" returns from a preview.
        OFFERS.put(player.m_20148_(), new Offer(Stage.LIST, player.m_284548_().m_46467_()));
        ask(player, Component.m_237115_("prologue.dmzsparking.half.ask.title"),
                List.of(Component.m_237115_("prologue.dmzsparking.half.ask")),
                List.of("earth", "vegeta"));
    }

    /**
     * A preview of what the way brings with it: one page per part, then a final page,
     * answered with confirm or back.
     */
    private static void preview(ServerPlayer player, Stage which) {
        OFFERS.put(player.m_20148_(), new Offer(which, player.m_284548_().m_46467_()));
        // Locale.ROOT keeps the key independent of the server's locale. EARTH gives
        // "prologue.dmzsparking.half.preview.earth".
        String base = "prologue.dmzsparking.half.preview." + which.name().toLowerCase(Locale.ROOT);
        List<Component> pages = new java.util.ArrayList<>();
        // Always four parts plus the final page. EARTH with the school built gives what, strength,
        // keeps, now, final: five pages.
        for (String part : previewParts(which, player.m_20194_())) {
            pages.add(Component.m_237115_(base + "." + part));
        }
        pages.add(Component.m_237115_("prologue.dmzsparking.half.preview.final"));
        ask(player, Component.m_237115_(base + ".name"), pages, List.of("confirm", "back"));
    }

    /** Shows the framework's dialog; a button click is routed to {@link #choose}. */
    private static void ask(ServerPlayer player, Component title, List<Component> pages, List<String> choices) {
        List<Component> labels = new java.util.ArrayList<>();
        choices.forEach(c -> labels.add(Component.m_237115_("prologue.dmzsparking.half.answer." + c)));
        Present.dialog(player, null, title, pages, labels, (p, i) -> {
            // An index outside the choice list is ignored and reaches choose() as no click at all.
            if (i >= 0 && i < choices.size()) choose(p, choices.get(i));
        });
    }

    /** The part keys of the preview: what, strength, keeps, then one block on the present. */
    private static List<String> previewParts(Stage which, MinecraftServer server) {
        List<String> parts = new java.util.ArrayList<>(List.of("what", "strength", "keeps"));
        if (which == Stage.EARTH) {
            // Whether the school is built decides the last part.
            parts.add(School.built(server) ? "now" : "preparing");
        } else {
            // The Vegeta preview's last page depends on whether a Saiyan prologue exists, not on
            // the school.
            parts.add(Prologues.has("saiyan") ? "now" : "interim");
        }
        return parts;
    }

    /** Chat buttons that run the school command; {@link Present#dialog} replaced them. */
    @Deprecated
    private static MutableComponent buttons(List<String> choices) {
        MutableComponent line = Component.m_237113_("  ");
        for (String c : choices) {
            // Each button runs "/dmzsparking school " plus its word, e.g. "/dmzsparking school
            // earth".
            line.m_7220_(Component.m_237115_("prologue.dmzsparking.half.answer." + c).m_130938_(s -> s
                    .m_131140_(ChatFormatting.GOLD)
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/dmzsparking school " + c))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                            Component.m_237115_("prologue.dmzsparking.half.answer." + c + ".hover")))));
            line.m_7220_(Component.m_237113_("   "));
        }
        return line;
    }

    /** Whether a choice word belongs to this dialogue. */
    public static boolean ours(String choice) {
        return CHOICES.contains(choice);
    }

    /**
     * The pure refusal logic: null = accepted, otherwise the key suffix of the
     * refusal. A second click in the same tick is always refused.
     */
    static String refusal(boolean sameTick, boolean offered, boolean fits, boolean gateOpen,
            boolean waits, boolean saiyanNow) {
        // The order decides which refusal is shown. A same-tick click reads "twice" even when
        // everything else also fails, and "stale" wins over a shut gate.
        if (sameTick) return "twice";
        if (!offered || !fits) return "stale";
        if (!gateOpen) return "off";
        if (!waits) return "decided";
        return saiyanNow ? null : "notsaiyan";
    }

    /** Whether the word belongs to the dialogue's current stage. */
    static boolean fits(String stage, String choice) {
        return switch (choice) {
            // The stage is compared by enum name, so renaming a Stage constant silently makes
            // every word unfit.
            case "earth", "vegeta" -> "LIST".equals(stage);
            case "confirm", "back" -> "EARTH".equals(stage) || "VEGETA".equals(stage);
            default -> false;
        };
    }

    /**
     * Takes one click. Returns 1 when the click was taken, 0 when it was refused.
     */
    public static int choose(ServerPlayer player, String choice) {
        long now = player.m_284548_().m_46467_();
        // The click time is stored before the refusal test. A refused click therefore also blocks
        // a second click in the same tick.
        Long last = LAST_CLICK.put(player.m_20148_(), now);
        Offer offer = OFFERS.get(player.m_20148_());
        CompoundTag record = PrologueState.record(player);
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        boolean saiyanNow = data != null && data.getCharacter() != null
                && SAIYAN.equalsIgnoreCase(data.getCharacter().getRaceName());
        // A missing offer is "stale". Past this test, offer is never null, which the confirm
        // branch relies on.
        String why = refusal(last != null && last == now, offer != null,
                offer != null && fits(offer.stage().name(), choice),
                StoryPause.mayTouchPrologue(player) && offered(player.m_20194_()),
                record != null && waitsForChoice(record), saiyanNow);
        if (why != null) {
            Present.line(player, null, Component.m_237115_("prologue.dmzsparking.half.refused." + why));
            DMZSparking.LOGGER.info("[Prologue] {} answered '{}' to the origin question "
                    + "- refused: {}.", name(player), choice, why);
            // A stale click on a record that still waits gets a fresh list, so the player is not
            // left with a dialog that no longer fits.
            if ("stale".equals(why) && record != null && waitsForChoice(record)) list(player);
            return 0;
        }
        switch (choice) {
            case "earth" -> preview(player, Stage.EARTH);
            case "vegeta" -> preview(player, Stage.VEGETA);
            case "back" -> list(player);
            // Reaching here needs saiyanNow, which requires data and its character to be non-null.
            // confirm() reads both without a check.
            case "confirm" -> confirm(player, record, offer.stage() == Stage.EARTH, data);
            default -> {
            }
        }
        return 1;
    }

    /** The final "yes": the way is written once, then the race hook takes the record on. */
    private static void confirm(ServerPlayer player, CompoundTag record, boolean earth, StatsData data) {
        // The offer is dropped before decide, so even a refused write closes the dialog.
        OFFERS.remove(player.m_20148_());
        String before = PrologueState.describe(record);
        // A record that no longer waits is left as it is, with no message and no log.
        if (!decide(record, earth)) return;
        DMZSparking.LOGGER.info("[Prologue] {} chose {}: DragonMineZ race {}, tail {}, forms by "
                        + "DragonMineZ' {} rules (untouched). before: {} | after: {} {}={}",
                name(player), earth ? "Earth (half-Saiyan)" : "Vegeta", data.getCharacter().getRaceName(),
                data.getCharacter().isHasSaiyanTail(),
                SAIYAN, before, PrologueState.describe(record), FIELD, record.m_128461_(FIELD));
        Present.line(player, null, Component.m_237115_("prologue.dmzsparking.half.chosen."
                + (earth ? "earth" : "vegeta")));
        // The race passed on is the record's own, Saiyan in both ways. Only the row and home
        // change for Earth.
        RaceHook.proceed(player, record, PrologueState.race(record));
    }

    /** The origin line for a status output: null for a record without heritage. */
    public static String statusLine(CompoundTag record) {
        return switch (heritage(record)) {
            case NONE -> null;
            case OPEN -> "  origin: not chosen yet - Vegeta or Earth (half-Saiyan), the question opens again within a minute";
            case HALF -> "  origin: half-Saiyan, born on Earth (DragonMineZ race: Saiyan - forms and tail by its rules)";
            case VEGETA -> "  origin: Saiyan of Vegeta (chosen)";
            case BROKEN -> "  origin: the record's heritage '" + record.m_128461_(FIELD) + "' is broken - counts as none (logged)";
        };
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Clearing the last ask makes the next remind() show the list at once after login.
        LAST_ASKED.remove(event.getEntity().m_20148_());  // a fresh reminder chance after a new login
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        // Logout clears the dialog, click and ask state, but not BROKEN_REPORTED, so a relog does
        // not warn again.
        OFFERS.remove(id);
        LAST_CLICK.remove(id);
        LAST_ASKED.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        OFFERS.clear();
        LAST_CLICK.clear();
        LAST_ASKED.clear();
        // With the set empty, the next server run warns once more for each broken record.
        BROKEN_REPORTED.clear();   // the next server start logs a broken heritage anew
    }

    /**
     * Self-check of the heritage rules: returns what is wrong, empty when all holds.
     */
    public static List<String> check() {
        List<String> wrong = new java.util.ArrayList<>();
        // What exists keeps his own way: no heritage, no question, no row change.
        CompoundTag legacy = new CompoundTag();
        PrologueState.beginLegacy(legacy, "saiyan");
        CompoundTag interim = new CompoundTag();
        PrologueState.beginInterim(interim, "saiyan", "vegeta", 1L, "1.5.0");
        CompoundTag running = new CompoundTag();
        PrologueState.begin(running, "saiyan", "vegeta", PrologueState.Variant.NATIVE, "vegeta.x");
        CompoundTag finished = new CompoundTag();
        PrologueState.begin(finished, "saiyan", "vegeta", PrologueState.Variant.NATIVE, "vegeta.x");
        PrologueState.finish(finished);
        CompoundTag human = new CompoundTag();
        PrologueState.waitForContent(human, "human", "earth");
        // None of these records was ever asked, so each must read NONE, not be askable, and keep
        // its own race as its row.
        for (CompoundTag old : List.of(legacy, interim, running, finished, human)) {
            if (heritage(old) != Heritage.NONE || half(old) || askable(old)
                    || !row(old, PrologueState.race(old)).equals(PrologueState.race(old))) {
                wrong.add("an existing record (" + PrologueState.describe(old)
                        + ") reads a heritage, is asked, or changes its row");
            }
        }
        if (statusLine(legacy) != null) wrong.add("an existing record shows an origin line");

        // The way: written once, valid exactly once.
        CompoundTag fresh = new CompoundTag();
        PrologueState.waitForContent(fresh, "saiyan", "vegeta");
        if (!askable(fresh)) wrong.add("a waiting Saiyan is not asked his origin");
        // fresh is askable first, then opened. Every later case starts from this waiting, OPEN
        // record.
        open(fresh, "saiyan");
        if (!waitsForChoice(fresh) || PrologueState.storyOpen(fresh) || PrologueState.interim(fresh)
                || askable(fresh) || !"vegeta".equals(PrologueState.origin(fresh))) {
            wrong.add("an asked Saiyan does not wait with his story locked, or is asked twice");
        }

        CompoundTag earth = fresh.m_6426_();
        // The first decide must succeed, and the next two, Earth or Vegeta, must fail. The race
        // stays Saiyan and the stage stays waiting.
        if (!decide(earth, true) || decide(earth, true) || decide(earth, false)
                || !half(earth) || !ROW.equals(row(earth, SAIYAN)) || home(earth, SAIYAN) != Planets.EARTH
                || !"earth".equals(PrologueState.origin(earth)) || !SAIYAN.equals(PrologueState.race(earth))
                || PrologueState.stage(earth) != PrologueState.Stage.WAITING_FOR_CONTENT) {
            wrong.add("Earth is not written once as a half-Saiyan of the school with the race kept Saiyan");
        }
        // The row "human" must lead Prologues.firstStep to "mensch.erwachen", the school's first
        // step.
        if (!"mensch.erwachen".equals(Prologues.firstStep(row(earth, SAIYAN)))) {
            wrong.add("a half-Saiyan does not begin at the school's first step");
        }

        CompoundTag vegeta = fresh.m_6426_();
        if (!decide(vegeta, false) || half(vegeta) || !SAIYAN.equals(row(vegeta, SAIYAN))
                || home(vegeta, SAIYAN) != Planets.VEGETA || heritage(vegeta) != Heritage.VEGETA
                || askable(vegeta)) {
            wrong.add("Vegeta is not written as the race's own way, or is asked again");
        }

        // The question is taken back from a WAITING record only.
        CompoundTag taken = fresh.m_6426_();
        // Withdrawing works once on the waiting copy. On the decided Earth record it must fail and
        // leave HALF in place.
        if (!withdraw(taken) || taken.m_128441_(FIELD) || withdraw(earth) || !half(earth)) {
            wrong.add("the question is not taken back from a waiting record only");
        }

        // The school reads a half-Saiyan as its pupil, but not for the humans' origin chapter.
        CompoundTag pupil = earth.m_6426_();
        PrologueState.activate(pupil, PrologueState.Variant.NATIVE, "mensch.erwachen");
        if (HumanPrologue.where(pupil) == null
                || HumanPrologue.where(pupil).step() != HumanPrologue.Step.ERWACHEN) {
            wrong.add("a half-Saiyan's running record does not stand at the school's first step");
        }
        CompoundTag halfInterim = earth.m_6426_();
        halfInterim.m_128365_("interim", new CompoundTag());
        if (HumanPrologue.chapterEligible(halfInterim)) {
            wrong.add("the humans' origin chapter is offered to a half-Saiyan");
        }

        // A field word outside the table, or on the wrong race, counts as broken.
        CompoundTag odd = fresh.m_6426_();
        // "viertel" is outside the word table. The record still waits, but it must read BROKEN and
        // refuse decide.
        odd.m_128359_(FIELD, "viertel");
        CompoundTag wrongRace = new CompoundTag();
        // A human record carrying HALF must read BROKEN, because HALF is valid only on a Saiyan.
        PrologueState.waitForContent(wrongRace, ROW, "earth");
        wrongRace.m_128359_(FIELD, HALF);
        if (heritage(odd) != Heritage.BROKEN || half(odd) || waitsForChoice(odd) || askable(odd)
                || heritage(wrongRace) != Heritage.BROKEN || half(wrongRace) || decide(odd, true)) {
            wrong.add("a broken heritage word is read as one, or answered");
        }

        // The click rules: twice, stale, gate shut, already decided, wrong race.
        if (refusal(false, true, true, true, true, true) != null
                || !"twice".equals(refusal(true, true, true, true, true, true))
                || !"stale".equals(refusal(false, false, true, true, true, true))
                || !"stale".equals(refusal(false, true, false, true, true, true))
                || !"off".equals(refusal(false, true, true, false, true, true))
                || !"decided".equals(refusal(false, true, true, true, false, true))
                || !"notsaiyan".equals(refusal(false, true, true, true, true, false))) {
            wrong.add("a click is taken twice in a tick, without the offer, with the gate shut, after the answer, or for a non-Saiyan");
        }
        // A word only lives in its stage: a choice while a preview is open and confirm
        // without a preview must not land.
        if (!fits("LIST", "earth") || fits("LIST", "confirm") || !fits("EARTH", "confirm")
                || fits("EARTH", "vegeta") || fits("LIST", "ready")) {
            wrong.add("confirm is taken without a preview, or a choice while a preview is open");
        }
        // The words must not overlap with the school's.
        for (String c : CHOICES) {
            if (HumanPrologue.CHOICES.contains(c)) {
                wrong.add("the word '" + c + "' answers both the origin question and the school");
            }
        }
        return wrong;
    }

    private static String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }
}
