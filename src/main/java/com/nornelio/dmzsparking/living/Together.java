package com.nornelio.dmzsparking.living;

import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;

/**
 * Two residents doing something together for a stretch of time: sparring, practising kata side by side,
 * resting, talking, watching a player's spar, or one visiting the other.
 *
 * <p>They walk to their stances first and only begin once both are there, or, when time runs out, once both
 * are close to them.
 *
 * <p>A spar is a flurry of blows from one side, a reset to the stances, a pause, and sometimes a circling
 * step; then the other side attacks.
 */
final class Together implements Acts.Act {

    enum Kind { SPAR, KATA, REST, TALK, WATCH, VISIT }

    /** Distance from the centre to each stance in a spar. */
    static final double SPAR_HALF = 1.2;
    /** Strength of the attacker's lunge at the start of a flurry. */
    static final double LUNGE = 0.3;
    /** Gap to the defender that the attacker closes to while pressing. */
    static final double CLOSE = 1.75;
    /** Ticks from the start of a flurry to the first swing. */
    static final int FIRST = 6;
    /** Ticks between swings. */
    static final int STRIKE = 12;
    /** Lag between a swing and the blow landing. */
    static final int IMPACT = 3;
    /** How hard the defender is pushed by a blow that got through. */
    static final double RECOIL = 0.10;
    /** How far the centre may drift from the place's centre. */
    static final double DRIFT = 0.5;
    /** Height above the feet at which a blow lands. */
    static final double EDGE = 1.3;
    /** Ticks a circling step takes. */
    static final int CIRCLE_TICKS = 40;
    /** Distance from the centre to each stance when talking or visiting. */
    static final double TALK_HALF = 1.0;
    /** Distance from the centre to each stance for the other kinds. */
    static final double SIDE_HALF = 0.9;

    /** An act not ticked for this long no longer holds. */
    private static final long HOLD = 40L;
    /** Ticks allowed for both to reach their stances. */
    private static final long GATHER = 1_200L;

    @SuppressWarnings("unchecked")
    private static final RegistryObject<SoundEvent>[] PUNCH = new RegistryObject[]{MainSounds.GOLPE1,
            MainSounds.GOLPE2, MainSounds.GOLPE3, MainSounds.GOLPE4, MainSounds.GOLPE5, MainSounds.GOLPE6};
    @SuppressWarnings("unchecked")
    private static final RegistryObject<SoundEvent>[] BLOCK = new RegistryObject[]{MainSounds.BLOCK1,
            MainSounds.BLOCK2, MainSounds.BLOCK3};

    final Kind kind;
    final Life lead;
    final Life other;
    private final long ticks;

    /** Where the act happens; null for a visit. */
    private final LivingData.Place place;
    private final Acts.Stride leadStride = new Acts.Stride();
    private final Acts.Stride otherStride = new Acts.Stride();
    private Vec3 home;
    private Vec3 centre;
    /** Unit vector from the lead's stance to the other's. */
    private Vec3 axis;
    /** Where the pair look when they are not facing each other. */
    private Vec3 view;
    private ServerPlayer watched;
    private boolean performing;
    private boolean ended;
    private boolean leadThere;
    private boolean otherThere;
    private long gatherUntil;

    private enum SparPhase { FLURRY, RESET, PAUSE, CIRCLE }

    private long until;
    private long lastTick;

    private long begun;
    private SparPhase phase;
    private long phaseAt;
    private int attacker;
    private int strikes;
    private int pauseFor;
    private double circleFrom;
    private double circleTo;

    private long kataLag;
    private long nextWord;
    private int speaker;
    private int lines;
    private long finale = -1;
    private boolean quarrel;

    private Together(Kind kind, Life lead, Life other, LivingData.Place place, long ticks) {
        this.kind = kind;
        this.lead = lead;
        this.other = other;
        this.place = place;
        this.ticks = ticks;
        // Starting the hold clock at creation keeps holds() true for the first 40 ticks, before
        // the act has ever been ticked; gathering then has 1,200 ticks (one minute).
        this.lastTick = lead.level().m_46467_();
        this.gatherUntil = lastTick + GATHER;
    }

    static Together at(Kind kind, Life lead, Life other, LivingData.Place place, long ticks) {
        Together t = new Together(kind, lead, other, place, ticks);
        // A place is required here; only visit() passes a null place.
        t.home = Vec3.m_82539_(place.centre());
        t.centre = t.home;

        Vec3 p0 = Vec3.m_82539_(place.stance(0));
        Vec3 p1 = Vec3.m_82539_(place.stance(1));
        t.axis = p1.m_82546_(p0).m_82541_();
        // The axis turned a quarter turn in the horizontal plane, (x, z) to (-z, x); the default
        // view lies 10 blocks to that side of the centre.
        Vec3 across = new Vec3(-t.axis.f_82481_, 0.0D, t.axis.f_82479_);
        t.view = place.view() != null ? place.view() : t.centre.m_82549_(across.m_82490_(10.0D));

        // If the other will not be led, the new act is dropped before either of them is sent
        // walking.
        if (!other.ledBy(t)) return null;

        t.leadStride.to(lead, place.stance(0), 1.0D);
        t.otherStride.to(other, place.stance(1), 1.0D);
        return t;
    }

    static Together watch(Life lead, Life other, LivingData.Place place, ServerPlayer player) {
        // The watch runs 12,000 ticks, but tick() returns before checking that time, so a watch
        // ends only through watching().
        Together t = at(Kind.WATCH, lead, other, place, 12_000L);
        if (t != null) t.watched = player;
        return t;
    }

    /**
     * One resident walking over to another, wherever the host is; no place is involved. Whether it turns
     * into a quarrel depends on their factions.
     */
    static Together visit(Life visitor, Life host, long ticks) {
        Together t = new Together(Kind.VISIT, visitor, host, null, ticks);
        t.quarrel = Factions.quarrel(visitor, host);
        t.leadStride.to(visitor, host.self.m_20183_(), 1.1D);
        // The host stays where they are.
        t.otherThere = true;
        return t;
    }

    /**
     * The resident passed in is ignored; every resident in the act gets the same answer.
     */
    boolean holds(Life life, long now) {
        return !ended && now - lastTick <= HOLD;
    }

    /** Resting, talking and visiting are calm acts. */
    @Override
    public boolean calm() {
        return kind == Kind.REST || kind == Kind.TALK || kind == Kind.VISIT;
    }

    @Override
    public boolean tick(Life life, long now) {
        if (ended) return false;
        lastTick = now;

        // The act ends as soon as the other is no longer alive, has been removed, or is in another
        // level.
        if (!other.self.m_6084_() || other.self.m_9236_() != lead.self.m_9236_() || other.self.m_213877_()) {
            return false;
        }
        // The host of a visit is only claimed on arrival, so until then a visit goes on without
        // being shared.
        boolean shared = other.led == this
                || (kind == Kind.VISIT && !performing);
        if (!shared) {
            return false;
        }

        if (!performing) {
            return gather(now);
        }

        switch (kind) {
            case SPAR -> spar(now);
            case KATA -> {
                long t = now - phaseAt;
                Acts.Kata.form(lead, t, stance(0), view);
                // The other runs the same form kataLag ticks ahead, and its view is shifted by the
                // stance offset so the two face along parallel lines.
                Acts.Kata.form(other, t + kataLag, stance(1), view.m_82549_(stance(1).m_82546_(stance(0))));
            }
            case REST -> {
                side(lead.self, stance(0));
                side(other.self, stance(1));
                words(now, "rest", 160, 120);
            }
            case TALK, VISIT -> {
                facing(lead.self, other.self, stance(0));
                facing(other.self, lead.self, stance(1));
                // A quarrel colours every line; otherwise a visit opens with a visit line.
                words(now, quarrel ? "quarrel" : kind == Kind.VISIT && lines == 0 ? "visit" : "talk",
                        100, 60);
            }
            case WATCH -> { return watching(now); }
        }

        // A spar only ends during a pause, so a flurry, reset or circle is never cut short.
        if (now >= until && (kind != Kind.SPAR || phase == SparPhase.PAUSE)) {
            return finish();
        }
        return true;
    }

    // ---- gathering ---------------------------------------------------------------------------

    private boolean gather(long now) {
        if (kind == Kind.VISIT) {
            // The visitor walks up to the host, re-aiming once a second, until time runs out.
            if (lead.self.m_20270_(other.self) > 3.0D) {
                if (now % 20L == 0L) {
                    leadStride.to(lead, other.self.m_20183_(), 1.1D);
                }
                return leadStride.tick(lead, now) != Acts.Stride.State.LOST && now < gatherUntil;
            }

            // The host must be calm and willing to be led.
            if (!other.calmNow() || !other.ledBy(this)) return false;

            // Stops the visitor's pathing so it does not keep walking into the host.
            lead.self.m_21573_().m_26573_();
            // They stand around the midpoint between them, along the line joining them.
            home = lead.self.m_20182_().m_82549_(other.self.m_20182_()).m_82490_(0.5D);
            centre = home;
            // Height is dropped before normalising; if both stand at the same x and z, the axis is
            // zero and both stances fall on the centre.
            axis = other.self.m_20182_().m_82546_(lead.self.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
            return begin(now);
        }

        if (!leadThere) {
            Acts.Stride.State s = leadStride.tick(lead, now);
            leadThere = s == Acts.Stride.State.ARRIVED;
            if (s == Acts.Stride.State.LOST) {
                // Only the lead reports the place as blocked; the other losing its way just ends
                // the act.
                lead.blocked(place, leadStride.why());
                return false;
            }
        } else {
            hold(lead.self, stance(0));
            turnTo(lead.self, other.self);
        }

        if (!otherThere) {
            Acts.Stride.State s = otherStride.tick(other, now);
            otherThere = s == Acts.Stride.State.ARRIVED;
            if (s == Acts.Stride.State.LOST) {
                return false;
            }
        } else {
            hold(other.self, stance(1));
            turnTo(other.self, lead.self);
        }

        if (leadThere && otherThere) return begin(now);

        // Out of time: begin only if both are close to their stances.
        if (now >= gatherUntil) {
            boolean both = lead.self.m_20182_().m_82554_(stance(0)) < 3.0D
                    && other.self.m_20182_().m_82554_(stance(1)) < 3.0D;
            // Too far off when time runs out ends the act.
            return both && begin(now);
        }
        return true;
    }

    private void turnTo(PathfinderMob self, PathfinderMob to) {
        // Sparring and talking pairs look at each other while waiting; the others look at the view.
        if (kind == Kind.SPAR || kind == Kind.TALK) {
            Acts.face(self, Acts.eyes(to), 8.0F);
        } else if (view != null) {
            Acts.face(self, view, 8.0F);
        }
    }

    private boolean begin(long now) {
        performing = true;
        begun = now;
        until = now + ticks;
        phaseAt = now;
        // The attacker is 0 or 1, strikes 2 to 4, the kata lag 6, 18 or 30 ticks, and the first
        // line comes 20 to 59 ticks in.
        attacker = lead.random(2);
        strikes = 2 + lead.random(3);
        kataLag = 6L + STRIKE * lead.random(3);
        // A spar opens with a 30-tick pause, so the first flurry or circle comes from PAUSE.
        phase = SparPhase.PAUSE;
        pauseFor = 30;
        nextWord = now + 20L + lead.random(40);
        if (kind == Kind.SPAR) Speech.say(lead, "spar.start", other);
        if (LivingCommand.steps()) DMZSparking.LOGGER.info(
                "[Living] {} and {}: {} {} begins.", lead.id(), other.id(),
                kind.name().toLowerCase(Locale.ROOT) + (quarrel ? " (a quarrel)" : ""),
                place == null ? "where they met" : "at " + place.id());
        return true;
    }

    // ---- which side, in line ----------------------------------------------------------------

    private Vec3 stance(int side) {
        double half = switch (kind) {
            case SPAR -> SPAR_HALF;
            case TALK, VISIT -> TALK_HALF;
            default -> SIDE_HALF;
        };
        // Side 0 stands at -half along the axis and side 1 at +half; a spar's stances are 2 × 1.2
        // = 2.4 apart.
        return centre.m_82549_(axis.m_82490_(side == 0 ? -half : half));
    }

    // ---- the kinds of act -------------------------------------------------------------------

    private void spar(long now) {
        PathfinderMob at = attacker == 0 ? lead.self : other.self;
        PathfinderMob df = attacker == 0 ? other.self : lead.self;

        // Whatever phase it is in, they watch one another.
        Acts.face(lead.self, Acts.eyes(other.self), 30.0F);
        Acts.face(other.self, Acts.eyes(lead.self), 30.0F);

        long t = now - phaseAt;
        switch (phase) {
            case FLURRY -> {
                // The attacker lunges in and swings a few times; each swing lands or is blocked a few
                // ticks later.
                if (t == 0) {
                    Acts.dash(at, df.m_20182_().m_82546_(at.m_20182_()), LUNGE);
                    if (lead.random(3) == 0) Speech.say(attacker == 0 ? lead : other, "spar.call",
                            attacker == 0 ? other : lead);
                }
                // With 3 strikes, swings fall at t = 6, 18 and 30, and blows land at 9, 21 and 33.
                long fromStrike = t - FIRST;
                if (fromStrike >= 0 && fromStrike % STRIKE == 0 && fromStrike / STRIKE < strikes) {
                    at.m_6674_(InteractionHand.MAIN_HAND);
                }
                long fromLand = fromStrike - IMPACT;
                if (fromLand >= 0 && fromLand % STRIKE == 0 && fromLand / STRIKE < strikes) {
                    land(at, df);
                }
                // After the first swing the attacker keeps closing the gap.
                if (t > FIRST) press(at, df);
                // Once the last blow has landed, re-centre and reset.
                if (t >= FIRST + STRIKE * (strikes - 1) + IMPACT + 8L) {
                    settle();
                    to(SparPhase.RESET, now);
                }
            }
            case RESET -> {
                // They ease back to their stances, and move on after a while even if not yet set.
                Acts.nudge(lead.self, stance(0), 0.07D);
                Acts.nudge(other.self, stance(1), 0.07D);
                boolean set = flat(lead.self.m_20182_(), stance(0)) < 0.15D
                        && flat(other.self.m_20182_(), stance(1)) < 0.15D;
                // A reset lasts at most 25 ticks; the pause that follows is 15 to 35 ticks.
                if (set || t >= 25L) {
                    pauseFor = 15 + lead.random(21);
                    to(SparPhase.PAUSE, now);
                }
            }
            case PAUSE -> {
                hold(lead.self, stance(0));
                hold(other.self, stance(1));
                // The answer gets a single chance, at the eighth tick of the pause.
                if (t == 8L && lead.random(3) == 0) {
                    Speech.say(attacker == 0 ? other : lead, "spar.answer", attacker == 0 ? lead : other);
                }
                if (t >= pauseFor) {
                    // Half the time they circle before the next flurry; otherwise the roles swap at once.
                    if (lead.random(2) == 0) {
                        circleFrom = Math.atan2(axis.f_82481_, axis.f_82479_);
                        circleTo = circleFrom + (lead.random(2) == 0 ? 1 : -1) * Math.toRadians(60 + lead.random(41));
                        to(SparPhase.CIRCLE, now);
                    } else {
                        swap();
                        to(SparPhase.FLURRY, now);
                    }
                }
            }
            case CIRCLE -> {
                double f = Math.min(1.0D, t / (double) CIRCLE_TICKS);
                // Smoothstep, 3f² - 2f³, so the turn starts and ends slowly; f stops at 1, and the
                // pair stand still for 6 ticks before the roles swap.
                double a = circleFrom + (circleTo - circleFrom) * f * f * (3.0D - 2.0D * f);
                axis = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
                Acts.nudge(lead.self, stance(0), 0.12D);
                Acts.nudge(other.self, stance(1), 0.12D);
                if (t >= CIRCLE_TICKS + 6L) {
                    swap();
                    to(SparPhase.FLURRY, now);
                }
            }
        }
    }

    private void to(SparPhase next, long now) {
        phase = next;
        // The phase clock starts on the next tick, so that tick sees t = 0 and the phase's opening
        // work, such as the lunge, runs.
        phaseAt = now + 1L;
    }

    private void swap() {
        attacker = 1 - attacker;
        // Each new attacker draws 2 to 4 strikes afresh.
        strikes = 2 + lead.random(3);
    }

    /**
     * Horizontal distance only; height differences are ignored.
     */
    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Eases the attacker in while the gap is wider than fighting distance. */
    private static void press(PathfinderMob at, PathfinderMob df) {
        Vec3 line = at.m_20182_().m_82546_(df.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        double now = line.m_82553_();
        // Gaps between 1.75 and 1.9 are left alone, so the attacker does not twitch back and forth
        // at fighting distance.
        if (now > 1.9D) {
            Acts.nudge(at, df.m_20182_().m_82549_(line.m_82541_().m_82490_(CLOSE)), 0.08D);
        }
    }

    /** Re-centres the spar on where the two ended up, along their line and within {@link #DRIFT} of home. */
    private void settle() {
        Vec3 a = lead.self.m_20182_();
        Vec3 b = other.self.m_20182_();
        Vec3 line = b.m_82546_(a).m_82542_(1.0D, 0.0D, 1.0D);
        // The axis only follows them when they are more than 0.5 apart (squared, 0.25), so a
        // near-zero line is never normalised.
        if (line.m_82556_() > 0.5D * 0.5D) axis = line.m_82541_();
        Vec3 mid = a.m_82549_(b).m_82490_(0.5D);
        Vec3 off = new Vec3(mid.f_82479_ - home.f_82479_, 0.0D, mid.f_82481_ - home.f_82481_);
        // A midpoint 0.8 from home moves the centre only 0.5 that way; the centre always keeps
        // home's height.
        if (off.m_82553_() > DRIFT) off = off.m_82541_().m_82490_(DRIFT);
        centre = new Vec3(home.f_82479_ + off.f_82479_, home.f_82480_, home.f_82481_ + off.f_82481_);
    }

    private void land(PathfinderMob at, PathfinderMob df) {
        ServerLevel level = lead.level();
        // The blow meets between them, closer to the defender, at chest height.
        Vec3 hit = at.m_20182_().m_82549_(df.m_20182_().m_82546_(at.m_20182_()).m_82490_(0.65D)).m_82520_(0.0D, EDGE, 0.0D);
        // Half the blows are blocked, and all of them once the defender is too far from home.
        if (lead.random(2) == 0 || flat(df.m_20182_(), home) > 1.3D) {
            df.m_6674_(InteractionHand.MAIN_HAND);
            level.m_6263_(null, hit.f_82479_, hit.f_82480_, hit.f_82481_,
                    BLOCK[lead.random(BLOCK.length)].get(), SoundSource.NEUTRAL, 0.7F, 1.0F);
            return;
        }
        level.m_6263_(null, hit.f_82479_, hit.f_82480_, hit.f_82481_,
                PUNCH[lead.random(PUNCH.length)].get(), SoundSource.NEUTRAL, 0.8F, 1.0F);
        // A count of zero makes the three values that follow a motion for a single particle rather
        // than a spread.
        level.m_8767_(MainParticles.PUNCH_PARTICLE.get(),
                hit.f_82479_, hit.f_82480_, hit.f_82481_, 0, 1.0D, 1.0D, 1.0D, 1.0D);
        // A blow that gets through pushes the defender back along the line.
        Acts.dash(df, df.m_20182_().m_82546_(at.m_20182_()), RECOIL);
    }

    /** Holds a stance, looking towards the view shifted by the stance's offset from the centre. */
    private void side(PathfinderMob self, Vec3 home) {
        // The view is shifted by the stance's offset, so the two look along parallel lines rather
        // than at one point.
        Acts.face(self, view.m_82549_(home.m_82546_(centre)), 8.0F);
        hold(self, home);
    }

    /** Holds a stance, facing the other. */
    private void facing(PathfinderMob self, PathfinderMob to, Vec3 home) {
        Acts.face(self, Acts.eyes(to), 10.0F);
        hold(self, home);
    }

    private static void hold(PathfinderMob self, Vec3 home) {
        // Within 0.3 of the stance nothing is nudged, so a standing resident does not jitter.
        if (flat(self.m_20182_(), home) > 0.3D) Acts.nudge(self, home, 0.08D);
    }

    /** The two take turns saying a line on the topic, every gap to gap + spread ticks. */
    private void words(long now, String topic, int gap, int spread) {
        if (now < nextWord) return;
        Speech.say(speaker == 0 ? lead : other, topic, speaker == 0 ? other : lead);
        lines++;
        speaker = 1 - speaker;
        nextWord = now + gap + lead.random(spread);
    }

    // ---- watching ---------------------------------------------------------------------------

    private boolean watching(long now) {
        // The watch holds only while the player is present, in this level, within 64 blocks of the
        // lead and still in a spar.
        boolean on = watched != null && watched.m_6084_() && !watched.m_9232_()
                && watched.m_9236_() == lead.level()
                && watched.m_20270_(lead.self) < 64.0 && Speech.inSpar(watched);
        // They look at the watched player, or at the view without one.
        Vec3 eyes = watched == null ? view
                : new Vec3(watched.m_20185_(), watched.m_20188_(), watched.m_20189_());
        Acts.face(lead.self, eyes, 12.0F);
        Acts.face(other.self, eyes, 12.0F);
        hold(lead.self, stance(0));
        hold(other.self, stance(1));

        if (on) {
            if (now >= nextWord) {
                Speech.say(speaker == 0 ? lead : other, "watch.cheer", speaker == 0 ? other : lead);
                speaker = 1 - speaker;
                nextWord = now + 100L + lead.random(60);
            }
            return true;
        }

        // Once the player's spar is over, say how it went and wind down for a few seconds.
        if (finale < 0) {
            // The verdict is said once; finale then counts down, and the act ends on the 60th tick
            // of winding down.
            finale = 60;
            Speech.say(lead, watched != null && Speech.sparWon(watched) ? "watch.won" : "watch.lost", other);
        }
        return --finale > 0;
    }

    // ---- ending -----------------------------------------------------------------------------

    private boolean finish() {
        if (kind == Kind.SPAR) {
            Speech.say(lead, "spar.end", other);
            ServerLevel level = lead.level();
            // With a player near, the lead may aim a technique at the other, who raises a hand to it.
            if (level.m_45930_(lead.self, 32.0) != null && Techniques.aimAt(lead, other.self,
                    Techniques.Target.RESIDENT, Techniques.Purpose.PAIR, 0.0F, 1_200L) != null) {
                other.self.m_6674_(InteractionHand.OFF_HAND);
            }
        }
        if (kind == Kind.KATA) {
            Techniques.show(lead, view);
            Techniques.show(other, view.m_82549_(stance(1).m_82546_(stance(0))));
        }
        // Finishing always ends the act.
        return false;
    }

    @Override
    public void stop(Life life) {
        // Time spent sparring or at kata counts towards growth, and any time together towards the bond.
        if (performing && !ended) {
            // Counted from begin(), so the walk to the stances earns nothing.
            long d = lead.level().m_46467_() - begun;
            if (kind == Kind.SPAR || kind == Kind.KATA) {
                int weight = kind == Kind.SPAR ? 2 : 1;   // a spar counts double
                Growth.trained(lead, d, weight);
                Growth.trained(other, d, weight);
            }
            // A quarrel goes to the bond as a spar.
            Bonds.together(lead, other, quarrel ? Kind.SPAR : kind, d);
        }
        // Credit is given only on the first stop; later stops just release again.
        ended = true;
        if (place != null) Village.release(lead.level(), place.id(), lead.id());
        other.free(this);
    }

    @Override
    public String describe() {
        return kind.name().toLowerCase(Locale.ROOT) + (quarrel ? " (quarrel)" : "")
                + " with " + other.id()
                + (place == null ? "" : " at " + place.id()) + (performing ? "" : " (on the way)");
    }
}
