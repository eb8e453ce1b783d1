package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.entity.VegetaFigure;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.living.StandingFigure;
import com.nornelio.dmzsparking.story.QuestMark;
import com.nornelio.dmzsparking.story.StoryTracker;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Points the prologue trackers at where the story sends the player.
 *
 * <p>{@link StoryTracker} names the place or figure, {@link QuestMark} marks the
 * figure when there is one, and {@link PrologueGuide} lights a beam over a place.
 * Everything is derived from the player's prologue record on each refresh.
 */
final class SaiyanGuide {

    /** Place names - also the tail of the place-name key. */
    static final String TRAINING = "training";
    /**
     * Each name is also the tail of "prologue.dmzsparking.vegeta.place." + name, which probe
     * checks against the known keys.
     */
    static final String VILLAGE = "village";
    static final String THRONE = "throne";
    static final String EARTH = "earth";
    static final String CRATER = "crater";
    static final String POD = "pod";
    static final String TARGET = "target";
    /** The quest's marked spot. */
    static final String MARK = "mark";
    /** The sparring partner. */
    static final String PARTNER = "partner";

    /**
     * One step's compass.
     *
     * @param mark put the quest mark on the figure
     * @param beam light a beam over the place
     */
    record Guide(String task, String key,
                 String figure, String place,
                 boolean mark, boolean beam) {
    }

    private SaiyanGuide() {
    }

    /**
     * Where a native step sends her, or null where there is nothing to go to.
     *
     * @param done     whether the step's lesson is done
     * @param fighting the spar runs: the partner is the one to face, not the instructor
     */
    static Guide of(SaiyanPrologue.Step step, boolean done, boolean fighting) {
        if (step == null) {
            return null;
        }
        // Figure ids feed both StandingFigure.find and the "figure.dmzsparking." + id name key.
        String instructor = "ausbilder";
        // The switch has no default, so a new Step will not compile until it gets a case here.
        return switch (step) {
            case ERWACHEN, SCHWIERIGKEIT -> null;
            case AUSBILDER -> new Guide("talk", null, instructor, null, true, false);
            // The lesson is the task; the compass leaves her alone while it works.
            case FREISETZEN, AUFLADEN -> new Guide("lesson", null, instructor, null, false, false);
            // probe only accepts a null guide from ERWACHEN, SCHWIERIGKEIT or retired steps. These
            // steps must therefore report retired(), or probe lists them as "shows nothing".
            case MISSION, KI, FLUG, SPARRING -> null;
            case KISCHUSS, TREFFER, BLOCKEN, AUSWEICHEN, DISTANZ, UEBUNGSKAMPF ->
                    fighting
                            ? new Guide("partner", null, "partner", null, true, false)
                            : new Guide("face", null, instructor, null, true, false);
            case BARDOCK -> new Guide("bardock", null, null, VILLAGE, false, true);
            case FORTSCHRITT -> new Guide("talk", null, instructor, null, true, false);
            case AUDIENZ -> new Guide("audience", null, null, THRONE, false, true);
            // The key becomes an argument of the task text. probe's spot check requires this guide
            // to point at MARK and light no beam.
            case LANDUNG -> new Guide("mark", "key.dragonminez.fly_key", null, MARK, false, false);
            case ABREISE -> new Guide("depart", null, "offizier", null, true, false);
        };
    }

    /** The scout pod's guide on the journey: points at Earth. */
    static final Guide VOYAGE = new Guide("voyage", null, null, EARTH, false, false);

    /** The escape pod's compass on Earth, or null where there is nothing to go to. */
    static Guide of(EscapePod.Step step, boolean fighting) {
        if (step == null) {
            return null;
        }
        return switch (step) {
            case ABSTURZ, SCHWIERIGKEIT -> null;
            case KAPSEL -> new Guide("pod", null, null, POD, false, true);
            case KI -> new Guide("ki", "key.dragonminez.ki_charge", null, CRATER, false, false);
            case FLUG -> new Guide("fly", "key.dragonminez.fly_key", null, CRATER, false, true);
            // While the hunt runs she is at the crater already; no beam then.
            case JAGD -> fighting
                    ? new Guide("hunt", null, null, CRATER, false, false)
                    : new Guide("crater", null, null, CRATER, false, true);
        };
    }

    /** Whether she runs one of the two prologues. */
    static boolean owns(ServerPlayer player) {
        return SaiyanPrologue.step(player) != null || EscapePod.step(player) != null;
    }

    /**
     * Points the tracker, quest mark and beam at what this player should go to,
     * or clears them.
     */
    static void refresh(ServerPlayer player) {
        Guide guide = null;
        ResourceKey<Level> world = null;
        SaiyanPrologue.Step nativeStep = SaiyanPrologue.step(player);
        EscapePod.Step escape = EscapePod.step(player);
        CompoundTag record = PrologueState.record(player);
        // The voyage branch comes first because ABREISE is also a native step. Branches are tried
        // in order, and a guide that is shut falls through to the next one.
        if (nativeStep == SaiyanPrologue.Step.ABREISE && record.m_128471_("voyage")
                && SaiyanPrologue.onJourney(player) && !SaiyanPrologue.shut(player, "the scout pod's guide")) {
            guide = VOYAGE;
            world = Level.f_46428_;
        } else if (nativeStep != null && SaiyanPrologue.onVegeta(player)
                && !SaiyanPrologue.shut(player, "the Saiyan prologue's guide")) {
            boolean fighting = DojoSpar.inSpar(player);
            guide = of(nativeStep, SaiyanPrologue.lessonDone(record, nativeStep), fighting);
            world = VegetaWorldgen.VEGETA;
        } else if (escape != null && EscapePod.onEarth(player) && EscapePod.crash(player) != null
                && !SaiyanPrologue.shut(player, "the escape pod's guide")) {
            guide = of(escape, SaiyanPrologue.questRuns(player, "escape_pod_hunt"));
            world = Level.f_46428_;
        }
        // No guide, no server, or an unloaded world all end in clear(), so stale markers never
        // stay behind.
        ServerLevel level = guide == null || player.m_20194_() == null
                ? null : player.m_20194_().m_129880_(world);
        if (level == null) {
            clear(player);
            return;
        }
        // The partner is the player's live spar body and may be null. Other figures are searched
        // for near their fixed spot.
        Entity figure = guide.figure() == null ? null
                : PARTNER.equals(guide.figure()) ? DojoSpar.bodyOf(player)
                : StandingFigure.find(level, figureSpot(guide.figure()), "dmzsparking.saiyan_prologue", guide.figure());
        // A missing named figure falls back to its fixed spot. A missing partner falls to placeOf
        // with a null place, so at becomes null and everything is cleared.
        Vec3 at = figure != null ? figure.m_20182_()
                : guide.figure() != null && !PARTNER.equals(guide.figure()) ? figureSpot(guide.figure()) : placeOf(player, level, guide.place(), record);
        // Person tasks point at the living figure near the place, not at the place itself.
        boolean person = guide.figure() == null && PERSONS.contains(guide.task());
        Entity found = person && at != null ? person(level, guide.task(), at) : null;
        // A found person replaces the place both as the tracker target and as the figure to mark.
        if (found != null) {
            figure = found;
            at = found.m_20182_();
        }
        if (at == null) {
            clear(player);
            return;
        }
        Component task = guide.key() == null
                ? Component.m_237115_("prologue.dmzsparking.vegeta.track." + guide.task())
                : Component.m_237110_("prologue.dmzsparking.vegeta.track." + guide.task(),
                Component.m_237117_(guide.key()));
        // The partner's own name is used only when it has one; otherwise the figure-key or
        // place-key name is used.
        Component who = PARTNER.equals(guide.figure()) && figure != null && figure.m_7770_() != null
                ? figure.m_7770_()
                : "offizier".equals(guide.figure()) ? Component.m_237115_("prologue.dmzsparking.vegeta.officer.name")
                : guide.figure() != null ? Component.m_237115_("figure.dmzsparking." + guide.figure())
                : Component.m_237115_("prologue.dmzsparking.vegeta.place." + guide.place());
        StoryTracker.guide(player, new StoryTracker.Target(world.m_135782_(), at, task, who, 0D));
        // Parsed as (!mark && found == null) || figure == null. Bardock's guide has mark=false,
        // but a found resident is still marked.
        QuestMark.guide(player, true, !guide.mark() && found == null || figure == null ? null : figure.m_20148_());
        // A person task lights its beam only over a person that was actually found, never over an
        // empty place.
        PrologueGuide.beam(player, guide.beam() && (!person || found != null) ? at : null);
    }

    private static void clear(ServerPlayer player) {
        StoryTracker.guide(player, null);
        QuestMark.guide(player, false, null);
        PrologueGuide.beam(player, null);
    }

    /** Tasks whose place is a person to find near it. */
    static final Set<String> PERSONS = Set.of("bardock", "audience");

    /** The living Bardock resident or King Vegeta figure near the place, or null. */
    private static Entity person(ServerLevel level, String task, Vec3 place) {
        // The search box reaches 160 blocks each way horizontally and 64 vertically around the
        // place. The first match in the returned list wins.
        AABB around = new AABB(place, place).m_82377_(160D, 64D, 160D);
        if ("bardock".equals(task)) {
            for (SaiyanResident resident : level.m_45976_(SaiyanResident.class, around)) {
                // A resident needs the dmzsparking.resident entry and the bardock look. Being
                // alive alone is not enough.
                if (resident.m_6084_() && resident.m_19880_().contains("dmzsparking.resident")
                        && resident.look() != null && "bardock".equals(resident.look().figure())) {
                    return resident;
                }
            }
            return null;
        }
        // Every other person task (only audience in PERSONS) looks for the figure whose persistent
        // data names koenig_vegeta.
        for (VegetaFigure figure : level.m_45976_(VegetaFigure.class, around)) {
            if (figure.m_6084_() && "koenig_vegeta".equals(figure.getPersistentData().m_128461_("dmzsparking_figur"))) {
                return figure;
            }
        }
        return null;
    }

    /** Where the officer or the instructor stands. */
    private static Vec3 figureSpot(String figure) {
        // Any id other than "offizier", including an unknown one, resolves to the instructor's
        // spot.
        return "offizier".equals(figure) ? SaiyanPrologue.OFFICER_AT : SaiyanPrologue.INSTRUCTOR_AT;
    }

    /** A named place's position, or null where it is not known. */
    private static Vec3 placeOf(ServerPlayer player, ServerLevel level, String place, CompoundTag record) {
        if (place == null) {
            return null;
        }
        // Places stored as block positions are handled first. A null here, whether from an unknown
        // place or an unset mark, falls through to the Vec3 places below.
        BlockPos spot = switch (place) {
            case TRAINING -> SaiyanPrologue.Anchor.TRAINING.pos;
            case VILLAGE -> SaiyanPrologue.Anchor.VILLAGE.pos;
            case THRONE -> SaiyanPrologue.Anchor.THRONE.pos;
            case EARTH -> level.m_220360_();
            case MARK -> ClearanceGround.markOf(record);
            default -> null;
        };
        if (spot != null) {
            return Vec3.m_82539_(spot);
        }
        // TARGET, TRAINING by default, and unknown names resolve to null here, and the caller then
        // clears the guide.
        return switch (place) {
            case CRATER -> EscapePod.spot(record, "crash");
            case POD -> EscapePod.pod(player);
            default -> null;
        };
    }

    /**
     * Checks every guide the two prologues can ask for: silent steps stay silent,
     * every guide points at a figure or a place, and every task and place has
     * its text among {@code keys}. Returns what is wrong.
     */
    static List<String> probe(Set<String> keys) {
        List<String> wrong = new ArrayList<>();
        List<Guide> all = new ArrayList<>();
        // Every step is checked under every done and fighting combination, because either flag can
        // change the guide.
        for (SaiyanPrologue.Step step : SaiyanPrologue.Step.values()) {
            for (boolean done : new boolean[]{false, true}) {
                for (boolean fighting : new boolean[]{false, true}) {
                    Guide g = of(step, done, fighting);
                    // Retired steps point nowhere either.
                    boolean silent = step == SaiyanPrologue.Step.ERWACHEN
                            || step == SaiyanPrologue.Step.SCHWIERIGKEIT
                            || step.retired();
                    if (silent != (g == null)) {
                        wrong.add(step.id() + (silent
                                ? " shows a guide it should not" : " shows nothing"));
                    }
                    if (g != null) {
                        all.add(g);
                    }
                }
            }
        }
        all.add(VOYAGE);
        for (EscapePod.Step step : EscapePod.Step.values()) {
            for (boolean fighting : new boolean[]{false, true}) {
                Guide g = of(step, fighting);
                boolean silent = step == EscapePod.Step.ABSTURZ || step == EscapePod.Step.SCHWIERIGKEIT;
                if (silent != (g == null)) {
                    wrong.add(step.id() + (silent
                            ? " shows a guide it should not" : " shows nothing"));
                }
                if (g != null) {
                    all.add(g);
                }
            }
        }
        for (Guide g : all) {
            // Each guide must name exactly one of a figure or a place. Both or neither is
            // reported.
            if ((g.figure() == null) == (g.place() == null)) {
                wrong.add("task " + g.task() + " points at neither a figure nor a place, or at both");
            }
            if (g.mark() && g.figure() == null) {
                wrong.add("task " + g.task() + " marks nobody");
            }
            if (g.beam() && g.place() == null) {
                wrong.add("task " + g.task() + " lights a beam over a figure - figures carry the \"!\"");
            }
            if (!keys.contains("prologue.dmzsparking.vegeta.track." + g.task())) {
                wrong.add("no text for prologue.dmzsparking.vegeta.track." + g.task());
            }
            if (g.place() != null && !keys.contains("prologue.dmzsparking.vegeta.place." + g.place())) {
                wrong.add("no text for prologue.dmzsparking.vegeta.place." + g.place());
            }
        }
        // Spot checks: places to go are lit, figures to talk to are marked, lessons are not.
        if (!of(SaiyanPrologue.Step.AUDIENZ, false, false).beam()
                || !of(SaiyanPrologue.Step.ABREISE, false, false).mark()
                || of(SaiyanPrologue.Step.FREISETZEN, false, false).mark()
                || !of(SaiyanPrologue.Step.TREFFER, false, true).mark()
                || !PARTNER.equals(of(SaiyanPrologue.Step.TREFFER, false, true).figure())
                || !of(SaiyanPrologue.Step.UEBUNGSKAMPF, false, false).mark()
                || of(SaiyanPrologue.Step.LANDUNG, false, false).beam()
                || !MARK.equals(of(SaiyanPrologue.Step.LANDUNG, false, false).place())
                || !of(EscapePod.Step.KAPSEL, false).beam()
                || of(EscapePod.Step.KI, false).beam()) {
            wrong.add("a place to go is not lit, a figure to talk to not marked, or a practised lesson marked");
        }
        return wrong;
    }
}
