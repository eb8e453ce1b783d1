package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.galaxy.Prologues;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.StoryPause;
import com.nornelio.dmzsparking.story.StoryState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The human origin prologue: a school on Earth where the player wakes in the dormitory, meets the
 * master, trains at the posts, learns ki, chooses the difficulty, spars with a student and leaves
 * through the gate. The gate writes the prologue's end and the arrival "born here".
 *
 * An interim human can run the same lessons as an origin chapter (from the master's talk up to the
 * spar) without touching the record's stage, end, arrival or story start; the chapter gives nothing.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class HumanPrologue {

    /**
     * Read only through chapterOn(). While false, chapter paths are shut, no record is eligible
     * and idle() offers nothing.
     */
    public static final boolean SWITCHED_ON = false;

    /** Message shown when origin prologues are switched off. */
    public static final String PROLOGUES_OFF = "Origin prologues are switched off in this build - nothing started: no one was moved, and no prologue record, skill or quest was changed.";

    /** The human steps - the ids are stored in the record; the second value is the school's anchor key. */
    public enum Step {
        /** Wakes in the dormitory. */
        ERWACHEN("mensch.erwachen", "schlafsaal"),
        /** The talk with the master. */
        MEISTER("mensch.meister", "hof"),
        /** Training posts. */
        GRUNDLAGEN("mensch.grundlagen", "pfaehle"),
        /** Start training for ki. */
        KI("mensch.ki", "meditation"),
        /** Choosing DragonMineZ' difficulty. */
        SCHWIERIGKEIT("mensch.schwierigkeit", "hof"),
        /** The spar with a student. */
        SPARRING("mensch.sparring", "kreise"),
        /** The way through the gate. */
        AUFBRUCH("mensch.aufbruch", "tor");

        /**
         * The id is stored in player records. Renaming one makes Step.of return null for saved
         * records, and such players lose their path.
         */
        private final String id;
        private final String checkpoint;

        Step(String id, String checkpoint) {
            this.id = id;
            this.checkpoint = checkpoint;
        }

        public String id() {
            return id;
        }

        /** The school's anchor key where a player who dies at this step wakes again. */
        public String checkpoint() {
            return checkpoint;
        }

        public Step next() {
            Step[] all = values();
            // The last step, AUFBRUCH, has no next and returns null. The enum's order defines the
            // run.
            return ordinal() + 1 < all.length ? all[ordinal() + 1] : null;
        }

        public static Step of(String id) {
            for (Step s : values()) {
                // The match is exact. An unknown or empty id gives null.
                if (s.id.equals(id)) return s;
            }
            return null;
        }
    }

    /** Which run a path belongs to: the prologue itself or an interim chapter. */
    enum Run { PROLOGUE, CHAPTER }

    /** The human path of a record: the run, the step, and the tag that holds it. */
    record Where(Run run, Step step, CompoundTag holder) {}

    // =========================================================================== STEP QUERIES

    static Where where(ServerPlayer player) {
        return where(PrologueState.record(player));
    }

    /**
     * The human path a record stands on: an active prologue from Earth, or a running chapter whose
     * step is readable and neither the waking nor the gate step.
     */
    static Where where(CompoundTag record) {
        if (record == null) return null;
        if (PrologueState.stage(record) == PrologueState.Stage.ACTIVE
                && "earth".equals(PrologueState.origin(record))) {
            // An ACTIVE earth record whose step id is unreadable is not a prologue path. It falls
            // through to the chapter check below.
            Step step = Step.of(PrologueState.step(record));
            if (step != null) return new Where(Run.PROLOGUE, step, record);
        }
        // 10 = compound tag
        if (record.m_128425_(CHAPTER, 10)) {
            CompoundTag chapter = record.m_128469_(CHAPTER);
            Step step = Step.of(chapter.m_128461_("step"));
            if (RUNNING.equals(chapter.m_128461_("state"))
                    && step != null && step != Step.ERWACHEN && step != Step.AUFBRUCH) {
                return new Where(Run.CHAPTER, step, chapter);
            }
        }
        return null;
    }

    /** The current step's lesson is already marked done. */
    static boolean lessonDone(Where where) {
        // The marker holds a step id and counts only when it equals the current step. A marker
        // left from an earlier step (e.g. SPARRING while at AUFBRUCH) reads as not done.
        return where != null && where.step().id().equals(where.holder().m_128461_(LESSON_DONE));
    }

    /** The prologue follows the story's pause rules, the chapter its own switch. */
    static boolean open(ServerPlayer player, Where where) {
        // A chapter path ignores the story's pause rules and depends only on chapterOn().
        return where.run() == Run.PROLOGUE ? StoryPause.mayTouchPrologue(player) : chapterOn();
    }

    static boolean runs(ServerPlayer player) {
        Where where = where(player);
        return where != null && open(player, where);
    }

    /** The origin chapter is switched off. */
    public static boolean chapterOn() {
        return SWITCHED_ON;
    }

    /** True when there is no path or it is switched off; a switched-off path is reported. */
    private static boolean shut(ServerPlayer player, Where where, String path) {
        // No path returns true without a report. Only an existing but closed path is reported as
        // refused.
        if (where == null) return true;
        if (open(player, where)) return false;
        StoryPause.prologueRefused(name(player), path);
        return true;
    }

    /**
     * The step that follows {@code from} within a run - the chapter ends with the spar, the prologue
     * goes on to the gate.
     */
    static Step nextOf(Run run, Step from) {
        // The chapter stops after the spar, while the prologue goes on to the gate.
        if (run == Run.CHAPTER && from == Step.SPARRING) return null;
        return from.next();
    }

    // =========================================================================== TRANSITIONS

    /**
     * Moves a path from {@code from} to the next step, clears the lesson marker and counters and
     * introduces the next step. At the chapter's last step the chapter is finished instead.
     */
    static boolean advance(ServerPlayer player, Step from, String why) {
        Where where = where(player);
        if (where == null || where.step() != from || shut(player, where, "the school's next step")) return false;
        Step next = nextOf(where.run(), from);
        // At the chapter's spar the chapter is finished here, yet false is returned. Callers
        // cannot tell "finished" from "refused".
        if (next == null) {
            if (where.run() == Run.CHAPTER) chapterDone(player, where);
            return false;
        }
        where.holder().m_128359_("step", next.id());
        where.holder().m_128473_(LESSON_DONE);
        HITS.remove(player.m_20148_());
        KI_HOLD.remove(player.m_20148_());
        DMZSparking.LOGGER.info("[Prologue] {} ({}): {} -> {} ({}).", name(player), where.run(), from.id(), next.id(), why);
        // enter() may itself call advance() (a settled difficulty), so one call can move two
        // steps, e.g. KI to SCHWIERIGKEIT to SPARRING.
        enter(player, next);
        HumanGuide.refresh(player);
        return true;
    }

    /** A step begins - the master introduces it. */
    private static void enter(ServerPlayer player, Step step) {
        SchoolFigure master = School.figure(player.m_284548_(), "meister");
        switch (step) {
            case GRUNDLAGEN -> say(player, master, "meister.grundlagen.go", POST_HITS);
            case KI -> say(player, master, "meister.ki.go",
                    Component.m_237117_("key.dragonminez.ki_charge"), POST_HITS);
            case SCHWIERIGKEIT -> {
                if (difficultySettled(player)) {
                    partyDifficulty(player);
                    // This nested advance enters SPARRING at once. The outer advance then returns
                    // true after its own refresh.
                    advance(player, Step.SCHWIERIGKEIT, "DragonMineZ' difficulty was chosen before, or the party's leader chooses it");
                } else {
                    say(player, master, "meister.difficulty",
                            Component.m_237117_("key.dragonminez.stats_menu"));
                    SparkingNetwork.sendOpenDifficulty(player);
                }
            }
            case SPARRING -> sparringGo(player, master);
            case AUFBRUCH -> {
                List<Component> lines = new ArrayList<>(List.of(line("meister.aufbruch.1")));
                if (HalfSaiyan.half(PrologueState.record(player))) lines.add(line("meister.aufbruch.half"));
                lines.addAll(List.of(line("meister.aufbruch.2"), line("meister.aufbruch.3"), line("meister.aufbruch.4")));
                // where() is read again because the step was just written by advance().
                converse(player, master, where(player), lines, List.of(), null);
            }
            default -> {}
        }
    }

    private static void sparringGo(ServerPlayer player, SchoolFigure master) {
        SchoolFigure partner = student(player.m_284548_());
        if (partner != null) {
            say(player, master, "meister.sparring.go", partner.m_5446_());
        } else {
            // no student stands - the master offers the spar himself
            say(player, master, "meister.sparring.self");
        }
    }

    // =========================================================================== THE MASTER

    /** A figure is spoken to - the master or one of the students answers. */
    static void talk(ServerPlayer player, SchoolFigure figure) {
        if (busy(player) || Present.holding(player.m_20148_())) return;
        Where where = where(player);
        // A closed path is treated as none, so the figures answer as to a visitor.
        if (where != null && shut(player, where, "a word at the school")) where = null;
        if ("meister".equals(figure.role())) {
            master(player, figure, where);
        } else {
            student(player, figure, where);
        }
    }

    private static void master(ServerPlayer player, SchoolFigure master, Where where) {
        if (where == null) {
            if (chapterEligible(player)) {
                offerChapter(player, master);
            } else {
                CompoundTag record = PrologueState.record(player);
                boolean trained = record != null && DONE.equals(record.m_128469_(CHAPTER).m_128461_("state"));
                boolean ours = record != null && "earth".equals(PrologueState.origin(record))
                        && PrologueState.stage(record) == PrologueState.Stage.DONE;
                converse(player, master, null, List.of(line(trained
                        || ours ? "meister.after" : "meister.visitor"), line("meister.visitor.2")), List.of(), null);
            }
            return;
        }
        boolean done = lessonDone(where);
        switch (where.step()) {
            case ERWACHEN -> {
                boolean half = HalfSaiyan.half(PrologueState.record(player));
                converse(player, master, where, List.of(line("meister.wake.1"),
                                line(half ? "meister.wake.2.half" : "meister.wake.2"),
                                line("meister.wake.3"), line("meister.ask")),
                        List.of("ready", "more"), (p, c) -> {
                            advance(p, Step.ERWACHEN, "spoke to the master");
                            act(p, master, c);
                        });
            }
            case MEISTER -> answers(player, master, where);
            case GRUNDLAGEN -> report(player, master, where, done, "grundlagen", HITS.getOrDefault(player.m_20148_(), 0), POST_HITS);
            case KI -> report(player, master, where, done, "ki", Component.m_237117_("key.dragonminez.ki_charge"));
            case SCHWIERIGKEIT -> converse(player, master, where, List.of(line("meister.difficulty",
                            Component.m_237117_("key.dragonminez.stats_menu"))), List.of(),
                    (p, c) -> {
                        // the difficulty screen may have been closed - open it again if still unchosen
                        if (!difficultySettled(p)) SparkingNetwork.sendOpenDifficulty(p);
                    });
            case SPARRING -> {
                if (done) {
                    report(player, master, where, true, "sparring");
                } else if (student(player.m_284548_()) == null) {
                    converse(player, master, where, List.of(line("meister.sparring.self"), sparPreview(master)),
                            List.of("bout", "later"), (p, c) -> act(p, master, c));
                } else {
                    converse(player, master, where, List.of(line("meister.sparring.go", student(player.m_284548_()).m_5446_())),
                            List.of(), null);
                }
            }
            case AUFBRUCH -> converse(player, master, where,
                    List.of(line("meister.aufbruch.3"), line("meister.aufbruch.4")), List.of(), null);
            default -> {}
        }
    }

    /** A lesson is reported to the master: done advances the step, otherwise he says what is missing. */
    private static void report(ServerPlayer player, SchoolFigure master, Where where, boolean done, String lesson, Object... notYet) {
        if (done) {
            Step step = where.step();
            // The step is captured now. advance() only moves if the path still stands at that step
            // when the pages end, so a late callback after a change does nothing.
            converse(player, master, where, List.of(line("meister.learned." + lesson)), List.of(),
                    (p, c) -> advance(p, step, "reported the " + lesson + " to the master"));
        } else {
            converse(player, master, where, List.of(line("meister.notyet." + lesson, notYet)), List.of(), null);
        }
    }

    /** The master's question with the answers "ready" and "more". */
    private static void answers(ServerPlayer player, SchoolFigure master, Where where) {
        converse(player, master, where, List.of(line("meister.ask")), List.of("ready", "more"),
                (p, c) -> act(p, master, c));
    }

    // =========================================================================== THE STUDENTS

    private static void student(ServerPlayer player, SchoolFigure figure, Where where) {
        boolean ryo = "schueler".equals(figure.role());
        if (where == null) {
            converse(player, figure, null, List.of(line(ryo ? "ryo.visitor" : "mika.visitor")), List.of(), null);
            return;
        }
        if (where.step() != Step.SPARRING) {
            converse(player, figure, where,
                    List.of(line(ryo ? "ryo.wait" : "mika." + where.step().name().toLowerCase(Locale.ROOT))),
                    List.of(), null);
            return;
        }
        SchoolFigure partner = student(player.m_284548_());
        // Only the current partner takes the challenge. Any other student points to the partner,
        // or to "?" when none stands.
        if (partner != figure) {
            converse(player, figure, where, List.of(line("mika.sparring",
                    partner == null ? Component.m_237113_("?") : partner.m_5446_())), List.of(), null);
            return;
        }
        if (DojoSpar.inSpar(player)) {
            say(player, figure, "ryo.fighting");
        } else if (lessonDone(where)) {
            converse(player, figure, where, List.of(line("ryo.won")), List.of(), null);
        } else {
            converse(player, figure, where, List.of(line("ryo.challenge"), sparPreview(figure)),
                    List.of("bout", "later"), (p, c) -> act(p, figure, c));
        }
    }

    /** The spar's preview line with the partner's name and the bout's values. */
    private static Component sparPreview(SchoolFigure partner) {
        return line("spar.preview",
                partner == null ? Component.m_237115_("entity.dmzsparking.school.schueler") : partner.m_5446_(),
                5, 3, 8);
    }

    /** Which student role is the spar partner - the male student first, then the female one, else the master. */
    static String partnerRole(boolean ryoStands, boolean mikaStands) {
        return ryoStands ? "schueler" : mikaStands ? "schuelerin" : "meister";
    }

    static SchoolFigure student(ServerLevel level) {
        SchoolFigure ryo = School.figure(level, "schueler");
        // The female student is looked up only when the male one is missing, matching
        // partnerRole's order.
        SchoolFigure mika = ryo == null ? School.figure(level, "schuelerin") : null;
        String role = partnerRole(ryo != null, mika != null);
        return "schueler".equals(role) ? ryo : "schuelerin".equals(role) ? mika : null;
    }

    /** The guide's target figure: the standing student for the students' role, the master if none stands. */
    static SchoolFigure guideFigure(ServerLevel level, String role) {
        // Only the "schueler" role is resolved to whoever stands. Every other role is looked up as
        // given.
        if (!"schueler".equals(role)) return School.figure(level, role);
        SchoolFigure partner = student(level);
        return partner != null ? partner : School.figure(level, "meister");
    }

    // =========================================================================== CHOICES

    /**
     * A dialog with answers: in a chapter "leave" is always added. Every answer but "goon" must be a
     * known choice and the figure must stand alive within 8 blocks, otherwise it is refused.
     */
    private static void converse(ServerPlayer player, SchoolFigure figure, Where where, List<Component> pages,
                                 List<String> choices, BiConsumer<ServerPlayer, String> then) {
        List<String> all = new ArrayList<>(choices);
        // "leave" is added only when there are other answers. A page-only dialog in a chapter
        // stays without answers and ends straight into its callback.
        if (!all.isEmpty() && where != null && where.run() == Run.CHAPTER && !all.contains("leave")) all.add("leave");
        List<Component> labels = new ArrayList<>();
        all.forEach(c -> labels.add(Component.m_237115_("prologue.dmzsparking.human.answer." + c)));
        Present.dialog(player, figure, nameOf(figure), pages, labels, (p, i) -> {
            // An index outside the answers, such as -1, gives null. The callback then receives
            // null, so page-only dialogs hand null to their follow-up, and act() ignores it.
            String c = i >= 0 && i < all.size() ? all.get(i) : null;
            if (c != null && !"goon".equals(c)) {
                // In a dialog the offer is implied: offered and inOffer are passed as true and
                // expired as false. Only an unknown answer or an absent or distant figure can
                // refuse here.
                String why = refusal(false, true, CHOICES.contains(c), true, false,
                        figure != null && figure.m_6084_() && !figure.m_213877_(),
                        figure == null ? Double.MAX_VALUE : p.m_20280_(figure));
                if (why != null) {
                    Present.line(p, null, Component.m_237115_("prologue.dmzsparking.human.refused." + why));
                    DMZSparking.LOGGER.info("[Prologue] {} answered '{}' at the school - refused: {}.", name(p), c, why);
                    return;
                }
            }
            // "leave" is handled here and never reaches the callback, so a callback need not cover
            // it.
            if ("leave".equals(c)) leaveChapter(p, figure);
            else if (then != null) then.accept(p, "goon".equals(c) ? null : c);
        });
    }

    private record Offer(Set<String> choices, int figure, long until) {}

    private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_CHOICE = new ConcurrentHashMap<>();
    /** The only answers that may be submitted. */
    static final List<String> CHOICES = List.of("ready", "more", "bout", "later", "begin", "notnow", "leave");

    /** Posts the clickable answers in chat and remembers the offer - a minute to answer. */
    @Deprecated
    private static void offer(ServerPlayer player, SchoolFigure figure, List<String> asked) {
        List<String> choices = new ArrayList<>(asked);
        Where where = where(player);
        if (where != null && where.run() == Run.CHAPTER && !choices.contains("leave")) choices.add("leave");
        if (choices.isEmpty()) return;
        OFFERS.put(player.m_20148_(), new Offer(new HashSet<>(choices), figure.m_19879_(),
                player.m_284548_().m_46467_() + OFFER_TICKS));
        MutableComponent line = Component.m_237113_("  ");
        for (String c : choices) {
            line.m_7220_(Component.m_237115_("prologue.dmzsparking.human.answer." + c)
                    .m_130938_(s -> s.m_131140_(ChatFormatting.GOLD)
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/dmzsparking school " + c))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                    Component.m_237115_("prologue.dmzsparking.human.answer." + c + ".hover")))));
            line.m_7220_(Component.m_237113_("   "));
        }
        player.m_213846_(line);
    }

    /**
     * Why an answer is refused, in order: a second answer in the same tick, an unknown answer, no
     * current offer for it or an expired one, the figure gone or farther than 8 blocks. Null accepts.
     */
    static String refusal(boolean sameTick, boolean offered, boolean known, boolean inOffer, boolean expired,
                          boolean figureThere, double distanceSqr) {
        // The order matters: a same-tick repeat is reported as "twice" even if it is also unknown
        // or stale.
        if (sameTick) return "twice";
        if (!known) return "unknown";
        // No offer, an answer outside it and an expired one all give the same reason, "stale".
        if (!offered || !inOffer || expired) return "stale";
        // The squared distance is compared with 8 * 8 = 64, so a figure at 8 blocks still counts
        // and one at 8.1 does not.
        if (!figureThere || distanceSqr > ANSWER_REACH * ANSWER_REACH) return "far";
        return null;
    }

    /** An answer submitted by command. */
    public static int choose(ServerPlayer player, String choice) {
        long now = player.m_284548_().m_46467_();
        // The tick is stamped before any check, so a refused answer also counts as the last one
        // for the same-tick rule.
        Long last = LAST_CHOICE.put(player.m_20148_(), now);
        Offer offer = OFFERS.get(player.m_20148_());
        Entity e = offer == null ? null : player.m_284548_().m_6815_(offer.figure());
        // The entity found by the stored id counts only if it is a school figure carrying the tag
        // and alive. Anything else refuses the answer as "far".
        SchoolFigure figure = e instanceof SchoolFigure f && f.m_19880_().contains("dmzsparking.schule") && f.m_6084_() ? f : null;
        String why = refusal(last != null && last == now, offer != null, CHOICES.contains(choice),
                offer != null && offer.choices().contains(choice), offer != null && now > offer.until(),
                figure != null, figure == null ? Double.MAX_VALUE : player.m_20280_(figure));
        // A same-tick duplicate leaves the offer in place, so the first answer's offer is not used
        // up by the second. Every other outcome, accepted or refused, removes it, so each offer
        // takes exactly one answer.
        if (!"twice".equals(why)) OFFERS.remove(player.m_20148_());
        if (why != null) {
            player.m_5661_(Component.m_237115_("prologue.dmzsparking.human.refused." + why).m_130940_(ChatFormatting.GOLD), true);
            DMZSparking.LOGGER.info("[Prologue] {} answered '{}' at the school - refused: {}.", name(player), choice, why);
            return 0;
        }
        act(player, figure, choice);
        return 1;
    }

    private static void act(ServerPlayer player, SchoolFigure figure, String choice) {
        // Null comes from page-only dialogs and "goon" and changes nothing.
        if (choice == null) return;
        Where where = where(player);
        switch (choice) {
            case "ready" -> {
                // The step is checked again, so a "ready" from an old dialog cannot advance any
                // other step.
                if (where != null && where.step() == Step.MEISTER && !shut(player, where, "the answer to the master")) {
                    say(player, figure, "meister.ready");
                    advance(player, Step.MEISTER, "answered the master: ready");
                }
            }
            case "more" -> converse(player, figure, where, List.of(line("meister.more.1"), line("meister.more.2"), line("meister.ask")),
                    List.of("ready", "more"), (p, c) -> act(p, figure, c));
            case "bout" -> {
                // A bout starts only while the spar lesson is open. After the win "bout" does
                // nothing.
                if (where != null && where.step() == Step.SPARRING && !lessonDone(where)
                        && !shut(player, where, "the spar's start")) {
                    String refused = DojoSpar.startLesson(player,
                            figure == null ? null : figure.look(),
                            figure == null ? null : figure.m_5446_());
                    if (refused != null) {
                        Present.line(player, null, Component.m_237115_("prologue.dmzsparking.human.spar.refused." + refused));
                    }
                    HumanGuide.refresh(player);
                }
            }
            case "later" -> say(player, figure, "ryo.later");
            case "begin" -> beginChapter(player, figure);
            case "notnow" -> declineChapter(player, figure);
            case "leave" -> leaveChapter(player, figure);
            default -> {}
        }
    }

    // =========================================================================== THE LESSONS

    /** One hit on a training post - counted only during the open posts lesson. */
    static void postHit(ServerPlayer player, TrainingPost post) {
        Where where = where(player);
        // Hits outside the open posts lesson, including after it is marked done, are not counted.
        if (where == null || where.step() != Step.GRUNDLAGEN || lessonDone(where) || shut(player, where, "the posts")) return;
        // The first hit stores 1, and each later one adds 1.
        int hits = HITS.merge(player.m_20148_(), 1, Integer::sum);
        StatusBoard.show(player, StatusBoard.steps(StatusBoard.title("training"),
                Component.m_237110_("prologue.dmzsparking.human.bar.posts", hits, POST_HITS), "", hits, POST_HITS)
                .hold(hits >= POST_HITS ? 60 : 600));
        if (hits >= POST_HITS) {
            // The count is dropped before marking, so it cannot reach POST_HITS again for this
            // lesson.
            HITS.remove(player.m_20148_());
            Present.line(player, null, Component.m_237115_("prologue.dmzsparking.human.posts.done"));
            markDone(player, Step.GRUNDLAGEN, hits + " hits on the posts");
        }
    }

    /** Marks the lesson of {@code step} done, only if the path still stands at that step and it is not marked yet. */
    private static void markDone(ServerPlayer player, Step step, String why) {
        Where where = where(player);
        // A second call for the same step, or one after the path moved on, writes and logs
        // nothing.
        if (where == null || where.step() != step || lessonDone(where)) return;
        where.holder().m_128359_(LESSON_DONE, step.id());
        DMZSparking.LOGGER.info("[Prologue] {} ({}): {} done ({}) - back to the master.", name(player), where.run(), step.id(), why);
        HumanGuide.refresh(player);
    }

    static void struck(SchoolFigure figure, ServerPlayer player) {
        if (busy(player)) return;
        say(player, figure, "struck." + ("meister".equals(figure.role()) ? "meister" : "schueler"));
    }

    /** The ki lesson - runs the start training and marks the lesson done once it is finished. */
    private static void gather(ServerPlayer player, Where where) {
        // gather() is reached every 10th tick while at KI. Once marked, the start training is not
        // run again.
        if (lessonDone(where)) return;
        BlockPos ground = School.spot(player.m_20194_(), "meditation");
        SchoolFigure master = School.figure(player.m_284548_(), "meister");
        Component teacher = master != null ? master.m_5446_() : Component.m_237115_("entity.dmzsparking.school.meister");
        // The lesson is marked only when run() reports true.
        if (StartTraining.run(player, new StartTraining.Host(where.holder(), teacher, "human",
                ground == null ? null : Vec3.m_82539_(ground), master), SaiyanPrologue.Step.UEBUNGSKAMPF)) {
            Present.line(player, null, Component.m_237115_("prologue.dmzsparking.human.ki.done"));
            markDone(player, Step.KI, "the start training is done");
        }
    }

    /** The school's spar was won. */
    static void sparWon(ServerPlayer player) {
        Where where = where(player);
        if (where == null || shut(player, where, "the spar's win")) return;
        markDone(player, Step.SPARRING, "won the spar");
    }

    /** The spar ended without a win - the lesson stays open. */
    static void sparLost(ServerPlayer player) {
        DMZSparking.LOGGER.info("[Prologue] {}: dropped in the school's spar - Ryo offers it again.", name(player));
        HumanGuide.refresh(player);
    }

    /** The spar was stopped - the lesson stays open. */
    static void sparOff(ServerPlayer player) {
        HumanGuide.refresh(player);
    }

    // =========================================================================== DIFFICULTY

    /** The difficulty is settled when it was chosen, or when the player is a party member but not its leader. */
    private static boolean difficultySettled(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
        return pqd != null && difficultySettled(pqd.isDifficultyChosen(), pqd.isInParty(), pqd.isPartyLeader(player.m_20148_()));
    }

    /** Difficulty rule as facts in, a decision out - pure, so it can be tested. */
    static boolean difficultySettled(boolean chosen, boolean inParty, boolean leader) {
        // && binds tighter than ||: chosen || (inParty && !leader). Not chosen, in a party and
        // leader gives false, so the step waits for that player.
        return chosen || inParty && !leader;
    }

    /** A party member who has not chosen is told that the party's leader chooses. */
    private static void partyDifficulty(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data != null && !data.getPlayerQuestData().isDifficultyChosen()) {
            Present.line(player, null, Component.m_237115_("prologue.dmzsparking.human.difficulty.party"));
        }
    }

    // =========================================================================== WORLD TICK

    static final int POST_HITS = 10;

    /** Ticks the ki charge is held. */
    static final int KI_HOLD_TICKS = 200;

    /** Reach around the meditation spot. */
    static final double MEDITATION_REACH = 4.5;

    /** Reach in blocks within which an answer is taken. */
    static final double ANSWER_REACH = 8.0;

    /** An offered choice stands open for a minute. */
    static final long OFFER_TICKS = 1200L;

    /** Margin around the school within which a death restarts at the step's checkpoint. */
    static final int DEATH_AREA = 8;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Server side, end phase only, and only every 10th tick of the player. The further moduli
        // below are multiples of 10.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 10 != 0) return;
        Where where = where(player);
        if (where == null) {
            // Players without a path are checked every 40th tick, 2 seconds.
            if (player.f_19797_ % 40 == 0) {
                welcome(player);
                idle(player);
            }
            return;
        }
        if (shut(player, where, "the school's lessons")) return;
        if (player.f_19797_ % 20 == 0) HumanGuide.refresh(player);
        if (player.m_9236_().m_46472_().equals(Level.f_46428_) && School.built(player.m_20194_())) {
            switch (where.step()) {
                case GRUNDLAGEN -> {} // counted by the post hits only
                case KI -> gather(player, where);
                case SCHWIERIGKEIT -> {
                    if (difficultySettled(player)) {
                        partyDifficulty(player);
                        advance(player, Step.SCHWIERIGKEIT, "chose DragonMineZ' difficulty, or the party's leader chooses it");
                    } else if (player.f_19797_ % 40 == 0 && !Present.holding(player.m_20148_())) {
                        LessonHud.hint(player, "gui.dmzsparking.lesson.difficulty",
                                "gui.dmzsparking.lesson.difficulty.action", "key.dmzsparking.hub", 60);
                    }
                }
                case AUFBRUCH -> {
                    BlockPos local = School.toLocal(player.m_20194_(), player.m_20183_());
                    // Outside the school toLocal gives null, and the gate is not checked.
                    if (local != null && SchoolPlan.throughGate(local)) {
                        // walking through the gate ends the prologue; the gate check's inputs are logged first
                        BlockPos feet = player.m_20183_();
                        DMZSparking.LOGGER.info("[Prologue] {}: gate look at local {} (arch {}) | below {}, feet {}, head {} | y {} onGround {} | rule through -> true",
                                name(player), local.m_123344_(), SchoolPlan.ANCHORS.get("torbogen").m_123344_(),
                                player.m_9236_().m_8055_(feet.m_7495_()).m_60734_(),
                                player.m_9236_().m_8055_(feet).m_60734_(),
                                player.m_9236_().m_8055_(feet.m_7494_()).m_60734_(),
                                player.m_20186_(), player.m_20096_());
                        // finish() writes the end, so where() returns null from the next tick and
                        // the gate cannot finish twice.
                        finish(player, where);
                    }
                }
                // the first tick of the prologue sets the player down in the dormitory, once
                case ERWACHEN -> {
                    // SET_DOWN is written inside setDown() only after the spot and the bed are
                    // found. Until then each tick at waking tries again.
                    if (where.run() == Run.PROLOGUE && !where.holder().m_128471_(SET_DOWN)) setDown(player, where);
                }
                default -> {}
            }
            // a player far from the yard is reminded now and then
            if (where.run() == Run.PROLOGUE && player.f_19797_ % 1200 == 0) {
                BlockPos yard = School.spot(player.m_20194_(), "hof");
                if (yard != null && player.m_20182_().m_82554_(Vec3.m_82512_(yard)) > 64.0) {
                    Present.line(player, null, Component.m_237115_("prologue.dmzsparking.human.away"));
                }
            }
        } else if (!School.built(player.m_20194_()) && player.f_19797_ % 2400 == 0) {
            // waiting for the school to be built
            StatusBoard.show(player, StatusBoard.percent(StatusBoard.title("preparing"),
                    Component.m_237115_("prologue.dmzsparking.human.school.preparing"), -1).hold(200));
            DMZSparking.LOGGER.info("[Prologue] {}: {} waits for the school, which stands {}.", name(player), where.step().id(), School.of(player.m_20194_()).stand());
        }
    }

    /** Players already welcomed at the school this session. */
    private static final Set<UUID> WELCOMED = ConcurrentHashMap.newKeySet();

    private static void welcome(ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_) || !School.built(player.m_20194_())) return;
        // WELCOMED.add is reached only inside the school, so players outside are not marked. It
        // returns false for a repeat, giving one welcome per session.
        if (!School.within(player.m_9236_(), player.m_20183_(), 0) || !WELCOMED.add(player.m_20148_())) return;
        Present.line(player, null, Component.m_237115_("prologue.dmzsparking.human.school.welcome"));
    }

    /**
     * A human without a path at the school: while the school is not built a waiting notice shows;
     * an eligible player near the yard gets the chapter offered once. Only with the chapter switched on.
     */
    private static void idle(ServerPlayer player) {
        CompoundTag record = PrologueState.record(player);
        if (record == null || !"human".equalsIgnoreCase(HalfSaiyan.row(record, PrologueState.race(record)))
                || !chapterOn()) return;
        MinecraftServer server = player.m_20194_();
        if (PrologueState.stage(record) == PrologueState.Stage.WAITING_FOR_CONTENT
                && !PrologueState.interim(record) && !School.built(server)) {
            if (player.f_19797_ % 2400 == 0) {
                StatusBoard.show(player, StatusBoard.percent(StatusBoard.title("preparing"),
                        Component.m_237115_("prologue.dmzsparking.human.school.preparing"), -1).hold(200));
            }
            return;
        }
        // 10 = compound tag
        if (!chapterEligible(player) || record.m_128425_(CHAPTER, 10)
                || !player.m_9236_().m_46472_().equals(Level.f_46428_)) return;
        BlockPos yard = School.spot(server, "hof");
        // Only within 48 blocks of the yard.
        if (yard == null || player.m_20182_().m_82554_(Vec3.m_82512_(yard)) > 48.0) return;
        CompoundTag chapter = new CompoundTag();
        chapter.m_128359_("state", OFFERED);
        // Wall-clock milliseconds, not game time.
        chapter.m_128356_("offeredAt", System.currentTimeMillis());
        record.m_128365_(CHAPTER, chapter);
        Present.line(player, null, Component.m_237115_("prologue.dmzsparking.human.chapter.hint"));
        DMZSparking.LOGGER.info("[Prologue] {}: the school's origin chapter offered once (near the school).", name(player));
    }

    // =========================================================================== DORMITORY

    /**
     * Sets the player down in the dormitory and makes the player's bed the respawn point. Without the
     * dormitory's spot or the bed nothing happens.
     */
    private static void setDown(ServerPlayer player, Where where) {
        MinecraftServer server = player.m_20194_();
        BlockPos spot = School.spot(server, "schlafsaal");
        // each player gets a bed chosen from the player's id
        BlockPos bed = School.toWorld(server, SchoolPlan.BEDS.get(
                Math.floorMod(player.m_20148_().hashCode(), SchoolPlan.BEDS.size())));
        if (spot == null || bed == null) return;
        where.holder().m_128379_(SET_DOWN, true);
        ServerLevel earth = server.m_129783_();
        float yaw = School.of(server).rotation().m_55954_(Direction.SOUTH).m_122435_();
        player.m_8999_(earth, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, yaw, 0);
        player.m_9158_(Level.f_46428_, bed, yaw, false, false); // the bed becomes the respawn point
        // the start card's hold (same world, so no change of dimension drops it) is released
        StartChoice.placed(player);
        // the waking title and subtitle
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("prologue.dmzsparking.human.title")));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_("prologue.dmzsparking.human.title.sub")));
        Present.line(player, null, Component.m_237115_("prologue.dmzsparking.human.wake"));
        DMZSparking.LOGGER.info("[Prologue] {}: set into the school's dormitory at {} (bed {}), the respawn on that bed - never moved again.",
                name(player), spot.m_123344_(), bed.m_123344_());
        // a second later, log where the player actually stands
        later(player, 20, () -> DMZSparking.LOGGER.info("[Prologue] {} in the dormitory: marker {}, below {}, at feet {}, over head {}, target y {}, stands at {}, onGround {}, standable {}.",
                name(player), spot.m_123344_(), earth.m_8055_(spot.m_7495_()).m_60734_(),
                earth.m_8055_(spot).m_60734_(), earth.m_8055_(spot.m_6630_(2)).m_60734_(),
                spot.m_123342_(), player.m_20183_().m_123344_(), player.m_20096_(),
                School.standable(earth, spot)));
        HumanGuide.refresh(player);
    }

    // =========================================================================== FINISHING

    /** The prologue's end on a record, pure: the arrival "born here" at the gate, the end, the marker removed. */
    static void finishRecord(CompoundTag record, Vec3 gate, long when) {
        PrologueState.setArrival(record, "born_here", Level.f_46428_.m_135782_().toString(),
                gate.f_82479_, gate.f_82480_, gate.f_82481_, when);
        PrologueState.finish(record);
        // A finished record keeps no lesson marker. Together with the end written, where() reads
        // it as no path.
        record.m_128473_(LESSON_DONE);
    }

    /** Walking through the gate ends the prologue. */
    private static void finish(ServerPlayer player, Where where) {
        if (where.run() != Run.PROLOGUE || shut(player, where, "the school's gate")) return;
        BlockPos gate = School.spot(player.m_20194_(), "tor");
        // Without the gate's spot the player's own position becomes the arrival.
        Vec3 at = gate == null ? player.m_20182_() : Vec3.m_82539_(gate);
        finishRecord(where.holder(), at, player.m_284548_().m_46467_());
        HumanGuide.refresh(player);
        Present.line(player, null, Component.m_237115_("prologue.dmzsparking.human.done"));
        // without the classic scenes, point to the story book instead
        if (!ClassicScenes.scenesRun()) {
            Present.line(player, null, Component.m_237110_("prologue.dmzsparking.human.story.book",
                    Component.m_237117_("key.dragonminez.stats_menu")));
        }
        DMZSparking.LOGGER.info("[Prologue] {}: walked out through the school's gate - arrival born here at {} {} {} and the end written together; the story's own rule picks what comes next.",
                name(player), Math.round(at.f_82479_), Math.round(at.f_82480_), Math.round(at.f_82481_));
    }

    // =========================================================================== ORIGIN CHAPTER

    static final String CHAPTER = "chapter";
    static final String OFFERED = "OFFERED";
    static final String RUNNING = "RUNNING";
    static final String DONE = "DONE";
    static final String ORIGIN = "earth";
    static final String SET_DOWN = "gesetzt";
    static final String LESSON_DONE = "lessonDone";

    /** The player's record may take the chapter, the chapter is switched on and the school is built. */
    static boolean chapterEligible(ServerPlayer player) {
        CompoundTag record = PrologueState.record(player);
        return record != null && chapterEligible(record) && chapterOn() && School.built(player.m_20194_());
    }

    /** Chapter eligibility as pure record logic: interim, human, not done, and the chapter not finished. */
    static boolean chapterEligible(CompoundTag record) {
        return PrologueState.interim(record) && "human".equalsIgnoreCase(PrologueState.race(record))
                && !PrologueState.done(record) && !DONE.equals(record.m_128469_(CHAPTER).m_128461_("state"));
    }

    private static void offerChapter(ServerPlayer player, SchoolFigure master) {
        List<Component> lines = new ArrayList<>(List.of(line("meister.chapter.offer"),
                Component.m_237115_("prologue.dmzsparking.human.chapter.name")));
        // what to expect from the chapter
        for (String part : List.of("what", "strength", "gives", "keeps", "leave")) {
            lines.add(Component.m_237115_("prologue.dmzsparking.human.chapter.preview." + part));
        }
        converse(player, master, null, lines, List.of("begin", "notnow"),
                (p, c) -> act(p, master, c));
    }

    /** Why the chapter may not begin, as pure facts - one reason, nothing written on refusal. */
    static String chapterRefusal(boolean switchesOn, boolean built, boolean eligible, boolean dead,
                                 boolean sceneQuest, boolean sparring) {
        if (!switchesOn) return "off";
        if (!built) return "school";
        if (!eligible) return "notyours";
        if (dead) return "dead";
        if (sceneQuest) return "scene";
        if (sparring) return "busy";
        return null;
    }

    /**
     * Offered or unset -> running, pure: a running or finished chapter does not begin again; a missing
     * step or the waking or gate step starts at the master's talk. Reports whether anything changed.
     */
    static boolean chapterBegin(CompoundTag record) {
        CompoundTag chapter = record.m_128469_(CHAPTER);
        String state = chapter.m_128461_("state");
        // Only an empty or OFFERED state begins. RUNNING and DONE return false, so a second
        // confirmation changes nothing.
        if (!state.isEmpty() && !OFFERED.equals(state)) return false;
        Step step = Step.of(chapter.m_128461_("step"));
        chapter.m_128359_("state", RUNNING);
        // A kept step other than waking or the gate is resumed. That is how a left chapter goes on
        // where it stopped.
        chapter.m_128359_("step", step == null || step == Step.ERWACHEN || step == Step.AUFBRUCH
                ? Step.MEISTER.id() : step.id());
        // the list of granted things stays empty
        if (!chapter.m_128441_("granted")) chapter.m_128365_("granted", new ListTag());
        // The chapter tag is written back, so the record holds it even when it was not stored
        // before.
        record.m_128365_(CHAPTER, chapter);
        return true;
    }

    private static void beginChapter(ServerPlayer player, SchoolFigure master) {
        CompoundTag record = PrologueState.record(player);
        String why = chapterRefusal(chapterOn(), School.built(player.m_20194_()),
                record != null && chapterEligible(record), IslandGuard.dmzDead(player) || !player.m_6084_(),
                !StoryState.activeQuest(player).isEmpty(), DojoSpar.inSpar(player));
        if (why != null) {
            Present.line(player, null, Component.m_237115_("prologue.dmzsparking.human.chapter.refused." + why));
            DMZSparking.LOGGER.info("[Prologue] {}: the origin chapter refused ({}); nothing written.", name(player), why);
            return;
        }
        // False means already running or done. Nothing is logged or shown then.
        if (!chapterBegin(record)) return;
        Where where = where(record);
        DMZSparking.LOGGER.info("[Prologue] {}: the origin chapter begins at {} (interim start, nothing reset, nothing given).",
                name(player), where == null ? "?" : where.step().id());
        if (where != null && where.step() == Step.MEISTER) {
            answers(player, master, where);
        } else if (where != null) {
            enter(player, where.step()); // a chapter taken up again goes on at its kept step
        }
        HumanGuide.refresh(player);
    }

    private static void declineChapter(ServerPlayer player, SchoolFigure master) {
        CompoundTag record = PrologueState.record(player);
        if (record == null) return;
        CompoundTag chapter = record.m_128469_(CHAPTER);
        // Only an empty state becomes OFFERED. A running or finished chapter keeps its state, and
        // only the decline time is added.
        if (chapter.m_128461_("state").isEmpty()) chapter.m_128359_("state", OFFERED);
        chapter.m_128356_("declinedAt", System.currentTimeMillis());
        record.m_128365_(CHAPTER, chapter);
        say(player, master, "meister.chapter.notnow");
    }

    /** Running -> offered, pure: the open step is kept for the next time. Reports success. */
    static boolean chapterLeave(CompoundTag record) {
        CompoundTag chapter = record.m_128469_(CHAPTER);
        // Only a running chapter can be left. The step stays, so chapterBegin resumes it.
        if (!RUNNING.equals(chapter.m_128461_("state"))) return false;
        chapter.m_128359_("state", OFFERED);
        return true;
    }

    private static void leaveChapter(ServerPlayer player, SchoolFigure master) {
        CompoundTag record = PrologueState.record(player);
        if (record == null || !chapterLeave(record)) return;
        // A spar in progress ends with the chapter.
        DojoSpar.end(player.m_20194_(), player.m_20148_(), "left the chapter");
        HumanGuide.refresh(player);
        say(player, master, "meister.chapter.leave");
        DMZSparking.LOGGER.info("[Prologue] {}: left the origin chapter at {} - its step is kept.",
                name(player), record.m_128469_(CHAPTER).m_128461_("step"));
    }

    /** The chapter's end, pure: done, the step and the marker removed, the time written. */
    static void chapterFinish(CompoundTag chapter) {
        chapter.m_128359_("state", DONE);
        // Without a step, where() no longer finds the chapter.
        chapter.m_128473_("step");
        chapter.m_128473_(LESSON_DONE);
        chapter.m_128356_("doneAt", System.currentTimeMillis());
    }

    /** The end of the origin chapter: no arrival, no end of the prologue, no respawn, nothing given. */
    private static void chapterDone(ServerPlayer player, Where where) {
        chapterFinish(where.holder());
        HumanGuide.refresh(player);
        Present.line(player, null, Component.m_237115_("prologue.dmzsparking.human.chapter.done"));
        DMZSparking.LOGGER.info("[Prologue] {}: the origin chapter is done - no arrival, no end, no respawn, nothing given.",
                name(player));
    }

    // =========================================================================== BOOKKEEPING

    private static final Map<UUID, Integer> HITS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> KI_HOLD = new ConcurrentHashMap<>();

    /** Delayed actions per player. */
    private static final Map<UUID, LinkedList<Pending>> LATER = new ConcurrentHashMap<>();
    /** Until when a figure's speech line stands, by the figure's id. */
    private static final Map<UUID, Long> SPEECH_UNTIL = new ConcurrentHashMap<>();

    private record Pending(long at, Runnable run) {}

    /** A player with delayed actions pending is busy - talking is ignored meanwhile. */
    private static boolean busy(ServerPlayer player) {
        LinkedList<Pending> q = LATER.get(player.m_20148_());
        return q != null && !q.isEmpty();
    }

    private static void later(ServerPlayer player, int ticks, Runnable run) {
        LATER.computeIfAbsent(player.m_20148_(), k -> new LinkedList<>()).add(
                new Pending(player.m_284548_().m_46467_() + ticks, run));
    }

    private static Component nameOf(SchoolFigure figure) {
        return figure == null ? Component.m_237115_("entity.dmzsparking.school.meister") : figure.m_5446_();
    }

    private static Component line(String key, Object... args) {
        return Component.m_237110_("prologue.dmzsparking.human.line." + key, args);
    }

    private static void say(ServerPlayer player, SchoolFigure figure, String key, Object... args) {
        Present.line(player, figure, nameOf(figure), line(key, args));
    }

    /** Runs due delayed actions and clears expired speech lines. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // && binds tighter than ||: return on any phase but END, or when both maps are empty.
        if (event.phase != TickEvent.Phase.END || LATER.isEmpty() && SPEECH_UNTIL.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        for (Map.Entry<UUID, LinkedList<Pending>> e : LATER.entrySet()) {
            LinkedList<Pending> q = e.getValue();
            // Only the head is checked. Entries run in the order they were added, and one not yet
            // due holds back every entry queued after it.
            while (!q.isEmpty() && q.peekFirst().at() <= now) {
                Pending p = q.pollFirst();
                // a failing action must not stop the others
                try {
                    p.run().run();
                } catch (RuntimeException failure) {
                    DMZSparking.LOGGER.warn("[Prologue] a line at the school failed: {}", failure.toString());
                }
            }
        }
        // Empty queues are dropped so busy() turns false again.
        LATER.values().removeIf(List::isEmpty);
        SPEECH_UNTIL.entrySet().removeIf(entry -> {
            if (entry.getValue() > now) return false;
            Entity entity = server.m_129783_().m_8791_(entry.getKey());
            // a figure fighting in a spar keeps its line
            if (entity instanceof SchoolFigure f && !f.sparBody()) f.setSpeech("");
            return true;
        });
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (where(player) != null) HumanGuide.refresh(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        HITS.remove(id); // the post count is per session
        KI_HOLD.remove(id);
        OFFERS.remove(id);
        LAST_CHOICE.remove(id);
        LATER.remove(id); // no delayed action runs into the next session
        WELCOMED.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        HITS.clear();
        KI_HOLD.clear();
        OFFERS.clear();
        LAST_CHOICE.clear();
        LATER.clear();
        SPEECH_UNTIL.clear();
        WELCOMED.clear();
    }

    /** A death at the school restarts at the step's checkpoint instead of dying. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_9236_().m_46472_().equals(Level.f_46428_)) return;
        Where where = where(player);
        // Only deaths within DEATH_AREA blocks around the school, and only in the Overworld, are
        // caught.
        if (where == null || !School.within(player.m_9236_(), player.m_20183_(), DEATH_AREA)) return;
        boolean bypass = event.getSource().m_269533_(DamageTypeTags.f_268738_);
        // The source carrying the checked damage tag is passed as bypass. A shut path passes false
        // for the second argument. What restartsAtStep makes of these decides whether the death is
        // caught at all.
        if (!IslandGuard.restartsAtStep(true, !bypass && !shut(player, where, "the school's death rule"), bypass)) return;
        BlockPos back = School.spot(player.m_20194_(), where.step().checkpoint());
        // The lookup comes before cancelling, so a missing anchor leaves the death and every state
        // untouched.
        if (back == null) return; // no checkpoint - the death goes on as usual
        event.setCanceled(true);
        // Any running spar is ended before the player is moved.
        DojoSpar.end(player.m_20194_(), player.m_20148_(), "died");
        IslandGuard.wake(player, back); // wakes at the checkpoint
        player.m_213846_(Component.m_237115_("prologue.dmzsparking.namek.death.restart")); // reuses the Namek restart line
        DMZSparking.LOGGER.info("[Origin] {} died at the school ({}, {} step {}) - no Otherworld: wakes at {}, nothing lost, nothing paid again.",
                name(player), event.getSource().m_19385_(), where.run(), where.step().id(), back.m_123344_());
    }

    private static String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }

    // =========================================================================== TEST START

    /** Starts the human prologue for a player as a logged test start; returns the result message. */
    public static String startForTest(ServerPlayer target, ServerPlayer by) {
        String who = name(target);
        String operator = by == null ? "the console" : name(by);
        // The test-world rule applies only while prologues are on.
        if (StoryPause.prologuesOn() && !School.testWorld(target.m_20194_())) {
            return "Only in a test world (its name begins with \"Test\").";
        }
        PlacePrologue.TestGate gate = PlacePrologue.testGate(target, "human", operator);
        if (gate.refusal() != null) return gate.refusal();
        if (!School.built(target.m_20194_())) return "The school does not stand in this world yet - nothing started.";
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).orElse(null);
        if (data == null || data.getStatus() == null || !data.getStatus().isHasCreatedCharacter()
                || data.getCharacter() == null) {
            return who + " has no character yet - create it first.";
        }
        CompoundTag record = PrologueState.tag(target);
        String before = PrologueState.describe(record);
        // The interim record is dropped before begin() writes the new prologue at the waking step.
        PlacePrologue.dropInterim(record, gate);
        PrologueState.begin(record, data.getCharacter().getRaceName(), ORIGIN, PrologueState.Variant.NATIVE,
                Step.ERWACHEN.id());
        // Clearing SET_DOWN lets the next tick set the player down in the dormitory again.
        record.m_128473_(SET_DOWN);
        record.m_128473_(LESSON_DONE);
        DMZSparking.LOGGER.info("[Prologue] human test start for {} by {}. before: {} | after: {}",
                who, operator, before, PrologueState.describe(record));
        return who + " begins the human prologue (test start, logged) - set into the school's dormitory in a moment.";
    }

    // =========================================================================== SELF-TEST

    /** Self-check of the human path, its plan, its guide and the spar; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Step step : Step.values()) {
            // Each id must be unique, carry the "mensch." prefix and be found again by Step.of.
            if (!ids.add(step.id()) || !step.id().startsWith("mensch.") || Step.of(step.id()) != step) {
                wrong.add("step " + step.id() + " twice, not a human step, or not found by its id");
            }
            if (!SchoolPlan.ANCHORS.containsKey(step.checkpoint())) {
                wrong.add("step " + step.id() + " wakes at " + step.checkpoint() + ", which is no place of the school");
            }
        }
        if (Step.values().length != 7 || Step.values()[0] != Step.ERWACHEN || Step.AUFBRUCH.next() != null
                || Step.KI.next() != Step.SCHWIERIGKEIT || Step.SCHWIERIGKEIT.next() != Step.SPARRING) {
            wrong.add("the seven steps do not run from waking through the lessons to the gate");
        }
        if (!"mensch.erwachen".equals(Prologues.firstStep("human"))) wrong.add("a new human does not begin at the school's first step");

        // the chapter ends with the spar, the prologue goes on to the gate
        if (nextOf(Run.CHAPTER, Step.SPARRING) != null
                || nextOf(Run.PROLOGUE, Step.SPARRING) != Step.AUFBRUCH
                || nextOf(Run.CHAPTER, Step.MEISTER) != Step.GRUNDLAGEN) {
            wrong.add("the chapter does not end with the spar, or the prologue does not go on to the gate");
        }
        if (Step.of("namek.erwachen") != null || Step.of("") != null) {
            wrong.add("a foreign step reads as human");
        }

        // the gate writes the end and the arrival "born here" together
        CompoundTag t = new CompoundTag();
        PrologueState.begin(t, "human", ORIGIN, PrologueState.Variant.NATIVE, Step.AUFBRUCH.id());
        t.m_128359_(LESSON_DONE, Step.SPARRING.id());
        // Arbitrary gate coordinates and game time. Only the written fields are checked
        // afterwards.
        finishRecord(t, new Vec3(120.5, 72.0, -310.5), 400L);
        CompoundTag arrival = t.m_128469_("arrival");
        if (!PrologueState.done(t) || PrologueState.stage(t) != PrologueState.Stage.DONE
                || !"born_here".equals(PrologueState.arrivalKind(t)) || !arrival.m_128441_("x")
                || !Level.f_46428_.m_135782_().toString().equals(arrival.m_128461_("dimension"))
                || t.m_128441_(LESSON_DONE) || where(t) != null) {
            wrong.add("the gate does not write the end and the arrival born here with its place in one go");
        }
        CompoundTag legacy = new CompoundTag();
        PrologueState.beginLegacy(legacy, "human");
        if (legacy.m_128469_("arrival").m_128441_("x") || where(legacy) != null) {
            wrong.add("a legacy human reads as one of the school, or carries a place");
        }

        // the origin chapter: interim humans only, begins once, changes nothing of the record, gives nothing
        CompoundTag interim = new CompoundTag();
        PrologueState.beginInterim(interim, "human", ORIGIN, 1L, "1.5.0");
        CompoundTag before = interim.m_6426_();
        if (!chapterEligible(interim) || chapterEligible(legacy)) {
            wrong.add("the chapter is not offered to an interim human, or is offered to a legacy one");
        }
        CompoundTag saiyan = new CompoundTag();
        PrologueState.beginInterim(saiyan, "saiyan", "vegeta", 1L, "1.5.0");
        if (chapterEligible(saiyan)) wrong.add("the school's chapter is offered to a Saiyan");
        // The first begin must succeed and the second must be refused.
        if (!chapterBegin(interim) || chapterBegin(interim)) {
            wrong.add("the chapter does not begin once, or a second confirmation begins it again");
        }
        Where w = where(interim);
        if (w == null || w.run() != Run.CHAPTER || w.step() != Step.MEISTER) {
            wrong.add("a begun chapter does not stand at the master's talk");
        }
        if (PrologueState.stage(interim) != PrologueState.stage(before) || PrologueState.done(interim)
                || PrologueState.arrived(interim) || !before.m_128461_("storyStart").equals(interim.m_128461_("storyStart"))
                || !PrologueState.interim(interim) || PrologueState.mayWake(interim)) {
            wrong.add("the chapter touched the record's stage, end, arrival or story start, or woke the prologue");
        }
        interim.m_128469_(CHAPTER).m_128359_("step", Step.KI.id());
        // Leaving makes the path vanish (OFFERED is no path). Beginning again must resume at KI.
        if (!chapterLeave(interim) || where(interim) != null || !chapterBegin(interim) || where(interim).step() != Step.KI) {
            wrong.add("a chapter left and begun again does not go on at its step");
        }
        chapterFinish(interim.m_128469_(CHAPTER));
        // 8 = string tag
        if (where(interim) != null || chapterEligible(interim) || chapterBegin(interim)
                || PrologueState.done(interim) || interim.m_128469_(CHAPTER).m_128437_("granted", 8).size() != 0) {
            wrong.add("a finished chapter can begin again, wrote the prologue's end, or gave something");
        }
        // a running chapter without a readable step is not opened
        CompoundTag brokenChapter = new CompoundTag();
        PrologueState.beginInterim(brokenChapter, "human", ORIGIN, 1L, "");
        CompoundTag bc = new CompoundTag();
        bc.m_128359_("state", RUNNING);
        bc.m_128359_("step", "mensch.x9");
        brokenChapter.m_128365_(CHAPTER, bc);
        if (where(brokenChapter) != null) wrong.add("a running chapter without a readable step is guessed");

        // the chapter's begin refusals
        if (chapterRefusal(true, true, true, false, false, false) != null
                || !"off".equals(chapterRefusal(false, true, true, false, false, false))
                || !"school".equals(chapterRefusal(true, false, true, false, false, false))
                || !"dead".equals(chapterRefusal(true, true, true, true, false, false))
                || !"scene".equals(chapterRefusal(true, true, true, false, true, false))
                || !"notyours".equals(chapterRefusal(true, true, false, false, false, false))) {
            wrong.add("the chapter's refusals (R-5) are not exactly: switches, school, whose, dead, a scene, a spar");
        }
        // the answer refusals
        if (refusal(false, true, true, true, false, true, 4.0) != null
                || !"twice".equals(refusal(true, true, true, true, false, true, 4.0))
                || !"stale".equals(refusal(false, false, true, false, false, true, 4.0))
                || !"stale".equals(refusal(false, true, true, false, false, true, 4.0))
                || !"stale".equals(refusal(false, true, true, true, true, true, 4.0))
                || !"far".equals(refusal(false, true, true, true, false, false, 4.0))
                || !"far".equals(refusal(false, true, true, true, false, true, 100.0))
                || !"unknown".equals(refusal(false, true, false, false, false, true, 4.0))) {
            wrong.add("an answer is taken twice in a tick, without the server's offer, after its time, from afar, or unknown");
        }

        // the spar partner is the student who stands
        if (!"schueler".equals(partnerRole(true, true)) || !"schueler".equals(partnerRole(true, false))
                || !"schuelerin".equals(partnerRole(false, true)) || !"meister".equals(partnerRole(false, false))) {
            wrong.add("the spar's partner is not the student who stands, or the run waits for one who is gone");
        }

        // the difficulty rule: chosen, or a party member who is not the leader
        if (!difficultySettled(true, false, false) || !difficultySettled(true, true, true)
                || difficultySettled(false, false, false) || !difficultySettled(false, true, false)
                || difficultySettled(false, true, true)) {
            wrong.add("the difficulty step waits for a party's member who cannot choose, or passes one who must");
        }

        wrong.addAll(HumanGuide.check());
        wrong.addAll(SchoolPlan.check());
        wrong.addAll(School.check());
        wrong.addAll(DojoSpar.check());
        return wrong;
    }
}
