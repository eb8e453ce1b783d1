package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * One resident's day: a loop through duties, answering Frieza's soldiers, sometimes
 * staying still.
 */
final class Life extends Goal {
    final PathfinderMob self;
    final ResidentBody body;

    private LivingData.World world;
    private LivingData.Person person;
    private LivingData.Role role;
    /**
     * -1 makes the first pick land on step 0, since (-1 + 1) % size is 0.
     */
    private int index = -1;

    private Acts.Act act;
    /** When he next looks round for something to answer. */
    private long reactAt;
    /** True while his act answers something: a soldier, a monster or a player's spar. */
    private boolean answering;
    /** The last place he worked at, scored down so he moves on. */
    private String lastPlace;
    /** The stall he works at on the market, once he started. */
    private String stall;
    /** Who he last visited, so the two of them do not turn it into a habit. */
    private String lastVisited;
    /** Duties he has been turned away from, and until when he will not try them. */
    private final Map<String, Long> blockedUntil = new HashMap<>();
    long speechUntil;
    String lastLine;
    long glanceUntil;
    long glanceRest;
    ServerPlayer near;
    boolean patrolTold;
    long bedBlockedUntil;
    /**
     * Half of Long.MIN_VALUE reads as long ago, yet now minus it still fits in a long without
     * overflowing; the same holds for foughtAt.
     */
    long techniqueAt = Long.MIN_VALUE / 2;
    long foughtAt = Long.MIN_VALUE / 2;
    long threatRest;
    int tripStep;

    /** Set by the {@link Together} that leads him; cleared when it frees him. */
    Together led;

    /** Held still by a script, until this tick. */
    private long heldUntil;
    /** Each kind of hold and the tick it runs until. */
    private final Map<String, Long> holds = new HashMap<>();

    Life(PathfinderMob self, ResidentBody body) {
        this.self = self;
        this.body = body;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override public boolean m_8036_() { return !self.m_9236_().f_46443_; }
    @Override public boolean m_8045_() { return m_8036_(); }
    @Override public boolean m_6767_() { return false; }
    @Override public boolean m_183429_() { return true; }

    ServerLevel level() { return (ServerLevel) self.m_9236_(); }
    String id() { return person != null ? person.id() : self.getPersistentData().m_128461_("dmzsparking_resident"); }
    LivingData.World world() { return world; }
    LivingData.Person person() { return person; }

    /** A random number below {@code bound}, zero when there is nothing to roll. */
    int random(int bound) {
        return bound <= 1 ? 0 : self.m_217043_().m_188503_(bound);
    }

    @Override
    public void m_8037_() {
        if (!resolve()) {
            return;
        }
        long now = level().m_46467_();
        // A scene hold comes before speech, leaders and reactions; he only turns toward the
        // talker.
        if (Residents.held(heldUntil, now)) {
            // Held for a scene: standing still, facing whoever talks to him.
            var talker = talker(now);
            if (talker != null) {
                self.m_21563_().m_24960_(talker, 30.0F, 30.0F);
            }
            return;
        }
        Speech.tick(this, now);
        Village.seen(this, now);
        // While the leader holds him his own act is skipped; once it no longer does, the link is
        // dropped and his own life resumes.
        if (led != null) {
            if (led.holds(this, now)) {
                Speech.glance(this, now, led.calm());
                return;
            }
            led = null;
        }
        // Life reacts every second or so; the path underneath ticks every tick.
        if (now >= reactAt) {
            // Reactions are checked once every 20 ticks.
            reactAt = now + 20L;
            if (react()) {
                return;
            }
        }
        if (self.m_5803_() && !(act instanceof Homes.Sleep)) {
            self.m_5796_();
        }
        // A finished or missing act is replaced on the same tick, and an act whose tick returns
        // false is ended.
        if (act == null) {
            act = next(now);
        }
        if (act != null && !act.tick(this, now)) {
            end();
        }
        Speech.glance(this, now, act == null || act.calm());
    }

    @Override
    public void m_8041_() {
        end();
    }

    /** Finds his person and role from the tag he carries; false until both are known. */
    private boolean resolve() {
        if (person != null) {
            return true;
        }
        world = LivingData.of(self.m_9236_().m_46472_()).orElse(null);
        person = world == null ? null : world.person(self.getPersistentData().m_128461_("dmzsparking_resident"));
        role = person == null ? null : world.roles().get(person.role());
        // Clearing person when the role is missing keeps the check at the top from passing before
        // both are known; the lookup repeats every tick until it succeeds.
        if (role == null) {
            person = null;
            return false;
        }
        // Runs once per successful resolve, after reidentify as well.
        Growth.dress(this);
        return true;
    }

    /** Forgets who he is, so the next tick looks him up again. */
    void reidentify() {
        // The act is stopped while its handles are still set; index goes back to -1 so the loop
        // restarts at the first step.
        end();
        person = null;
        role = null;
        world = null;
        index = -1;
        lastPlace = null;
        stall = null;
    }

    /**
     * Re-reads this resident's own entry from the data already loaded. When the
     * entry or its role cannot be found, every handle stays as it is.
     */
    void reread() {
        if (person == null) {
            return;
        }
        var now = LivingData.of(self.m_9236_().m_46472_()).orElse(null);
        var again = now == null ? null : now.person(person.id());
        var againRole = again == null ? null : now.roles().get(again.role());
        // Handles change only when both entry and role are found; index is kept and the modulo at
        // the next pick wraps it into the new step list.
        if (again != null && againRole != null) {
            world = now;
            person = again;
            role = againRole;
        }
    }

    private void end() {
        if (act != null) {
            act.stop(this);
            act = null;
        }
        answering = false;
    }

    /** What to do when the act is over: travel, sleep, follow the partner, or take the next duty. */
    private Acts.Act next(long now) {
        // Journeys come before everything; the trip step counter is only reset once no journey is
        // pending.
        var journey = Journeys.next(this, now);
        if (journey != null) {
            if (LivingCommand.steps()) {
                DMZSparking.LOGGER.info("[Living] {}: {}.", id(), journey.describe());
            }
            return journey;
        }
        tripStep = 0;

        if (Homes.bedtime(this, level().m_46468_())) {
            var sleep = Homes.tonight(this, now);
            if (sleep != null) {
                if (LivingCommand.steps()) {
                    DMZSparking.LOGGER.info("[Living] {}: {}.", id(), sleep.describe());
                }
                return sleep;
            }
        }

        // Only the partner who does not lead follows.
        if (person.partner() != null && !person.leads()) {
            Life lead = partnerNear();
            // Never follow a partner who is out travelling.
            if (lead != null && !Journeys.travelling(lead)) {
                return new Acts.Follow(this, lead);
            }
        }
        List<LivingData.Step> steps = role.steps();
        // Each step is tried at most once, starting after the last one used: with three steps and
        // index 1 the order is 2, 0, 1.
        for (int tried = 0; tried < steps.size(); tried++) {
            index = (index + 1) % steps.size();
            Acts.Act next = start(steps.get(index));
            if (next != null) {
                if (LivingCommand.steps()) {
                    DMZSparking.LOGGER.info("[Living] {}: {}.", id(), next.describe());
                }
                return next;
            }
        }
        // If no step could start, he waits 200 to 399 ticks before trying again.
        return Acts.pause(this, 200L + random(200));
    }

    private Acts.Act start(LivingData.Step step) {
        // Duration is a whole number of seconds from minSeconds to maxSeconds inclusive, in ticks;
        // min 30 and max 60 give 600 to 1200. When max is not above min, random returns 0 and min
        // is used.
        long ticks = 20L * (step.minSeconds() + random(step.maxSeconds() - step.minSeconds() + 1));
        switch (step.act()) {
            case "besuch" -> {
                Life host = host();
                if (host == null) {
                    return null;
                }
                lastVisited = host.id();
                return Together.visit(this, host, ticks);
            }
            case "wache" -> {
                List<LivingData.Place> round = world.resolve(step.place());
                return round.isEmpty() ? null
                        : new Acts.Patrol(this, round, step.minSeconds(), step.maxSeconds(), step.pendulum());
            }
            case "treffen" -> {
                Life with = Village.lifeOf(level(), step.with());
                // Same 64-block reach as for visits; a resident never meets himself.
                if (with == null || with == this || !with.calmNow() || with.self.m_20270_(self) > 64) {
                    return null;
                }
                LivingData.Place place = choose(step.place(), with.self.m_20182_(), null);
                // A meeting place must be claimed whether it is open or not.
                if (place == null || !Village.claim(level(), place.id(), id())) {
                    return null;
                }
                // Let the claim go if the talk cannot start.
                Together talk = Together.at(Together.Kind.TALK, this, with, place, ticks);
                if (talk == null) {
                    Village.release(level(), place.id(), id());
                }
                return talk;
            }
            default -> {
                // A market worker keeps to the stall he had.
                boolean market = "arbeit".equals(step.act()) && "markt".equals(step.work());
                LivingData.Place place = choose(step.place(), null, market ? stall : null);
                // Open places need no claim; any other place must be claimed before use.
                if (place == null || !(place.open() || Village.claim(level(), place.id(), id()))) {
                    return null;
                }
                if (market) {
                    stall = place.id();
                }
                boolean pair = place.kind() == LivingData.Kind.PAIR;
                // Joint sparring, kata or rest only at a PAIR place with the partner within 48
                // blocks; otherwise the solo form below is used.
                Life partner = pair && person.partner() != null ? partnerNear() : null;
                Acts.Act act = partner == null ? null : switch (step.act()) {
                    case "sparring" -> Together.at(Together.Kind.SPAR, this, partner, place, ticks);
                    case "kata" -> Together.at(Together.Kind.KATA, this, partner, place, ticks);
                    case "rast" -> Together.at(Together.Kind.REST, this, partner, place, ticks);
                    default -> null;
                };
                if (act == null) {
                    act = switch (step.act()) {
                        case "rast" -> new Acts.Stay(this, place, spot(place), view(place), "alone", ticks);
                        case "sparring", "kata" -> new Acts.Kata(this, place, spot(place), view(place), ticks);
                        case "arbeit" -> new Acts.Work(this, place, step.work(), ticks);
                        case "zuschauen" -> new Acts.Stay(this, place, spot(place), view(place), "watch.students", ticks);
                        default -> null;
                    };
                }
                if (act == null) {
                    // Nothing to do there: give the place back.
                    Village.release(level(), place.id(), id());
                    return null;
                }
                // Remembered so the next choice scores this place down.
                lastPlace = place.id();
                return act;
            }
        }
    }

    private LivingData.Place choose(String what, Vec3 alsoNear, String keep) {
        long now = level().m_46467_();
        LivingData.Place best = null;
        // The most negative double; Double.MIN_VALUE would be positive and reject every negative
        // score.
        double bestScore = -Double.MAX_VALUE;
        // For a meeting, distance is measured from the midpoint between him and the other
        // resident.
        Vec3 from = alsoNear == null ? self.m_20182_() : self.m_20182_().m_82549_(alsoNear).m_82490_(0.5);
        for (LivingData.Place p : world.resolve(what)) {
            if (now < blockedUntil.getOrDefault(p.id(), 0L)) {
                continue;
            }
            if (!p.open() && !Village.isFree(level(), p.id(), id())) {
                continue;
            }
            // Score: a jitter below 1 breaks ties, keeping the market stall (+10) outweighs
            // everything else, the last place costs 5, each resident within 10 blocks costs 3, and
            // every 40 blocks of distance costs 1. A place 80 blocks off with one resident near
            // scores about -5.
            double score = random(100) / 100.0;
            if (p.id().equals(keep)) {
                score += 10.0;
            } else if (p.id().equals(lastPlace)) {
                score -= 5.0;
            }
            score -= 3.0 * Village.crowd(level(), Vec3.m_82539_(p.where()), 10.0, this);
            score -= from.m_82554_(Vec3.m_82539_(p.where())) / 40.0;
            if (score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    private Life host() {
        List<Life> free = new ArrayList<>();
        for (Life other : Village.lives(level())) {
            if (other != this && other.calmNow()
                    && other.self.m_20270_(self) < 64
                    && !other.id().equals(lastVisited)
                    && !other.id().equals(person.partner())) {
                free.add(other);
            }
        }
        // Picked at random among calm residents within 64 blocks, skipping his partner and whoever
        // he visited last.
        return free.isEmpty() ? null : free.get(random(free.size()));
    }

    static BlockPos spot(LivingData.Place place) {
        // A PAIR place uses its centre, any other its first stand, so such a place needs at least
        // one stand.
        return place.kind() == LivingData.Kind.PAIR ? place.centre() : place.stands().get(0);
    }

    /** Where to face: the place's own view when given, else its first target, else along its axis. */
    static Vec3 view(LivingData.Place place) {
        if (place.view() != null) {
            return place.view();
        }
        if (!place.targets().isEmpty()) {
            return Acts.lookPoint(place.targets().get(0), false);
        }
        Vec3 c = Vec3.m_82539_(place.centre());
        // With no view or target he faces a point 10 blocks along the place's axis, 1.5 up.
        return place.alongX() ? c.m_82520_(0, 1.5, 10.0) : c.m_82520_(10.0, 1.5, 0);
    }

    /** Answers what needs him now: Frieza's soldiers for a guard, a monster in the
     * settlement, a player sparring at the leader's place. Returns true if it gave
     * the resident a new act. */
    private boolean react() {
        // Soldiers are checked even while he is answering a monster, so a guard drops a Repel for
        // a Defend but nothing else interrupts an answer.
        if (!answering || act instanceof Threats.Repel) {
            if (PlanetFolk.defends(this) && PlanetFolk.guard(role)) {
                Acts.Defend fight = Acts.Defend.near(this);
                if (fight != null) {
                    end();
                    act = fight;
                    answering = true;
                    DMZSparking.LOGGER.info("[Living] {}: a guard meets Frieza's soldiers - {}.", id(), fight.describe());
                    return true;
                }
            }
        }
        // Monsters are only answered when nothing else is being answered and he is not in a spar.
        if (!answering && !Spar.taken(self)) {
            // A monster walks into the settlement.
            Threats.Repel repel = Threats.near(this);
            if (repel != null) {
                end();
                act = repel;
                answering = true;
                DMZSparking.LOGGER.info("[Living] {}: a monster in the settlement - {}.", id(), repel.describe());
                return true;
            }
        }
        String where = role.reactions().get("spieler_sparring");
        if (where == null || !person.leads() || answering) {
            return false;
        }
        List<LivingData.Place> places = world.resolve(where);
        if (places.isEmpty()) {
            return false;
        }
        // Only the first place named by the reaction is watched, within 48 blocks.
        LivingData.Place place = places.get(0);
        ServerPlayer player = Speech.sparringNear(level(), place.where(), 48.0);
        if (player == null || !Village.isFree(level(), place.id(), id())) {
            return false;
        }
        end();
        // The place was found free just above, so the claim's result is not checked.
        Village.claim(level(), place.id(), id());
        Life partner = partnerNear();
        Acts.Act watch = partner == null ? null : Together.watch(this, partner, place, player);
        act = watch != null ? watch
                : new Acts.Stay(this, place, place.stance(0), place.view(), "watch.cheer", 20L * 60);
        answering = true;
        DMZSparking.LOGGER.info("[Living] {}: a player spars with Limaks - {}.", id(), act.describe());
        return true;
    }

    /** Lets a {@link Together} lead him if he is not held and his act is calm;
     * true when it took him. */
    boolean ledBy(Together together) {
        if (Residents.held(heldUntil, level().m_46467_())) {
            return false;
        }
        // A second leader is refused; the same one may take him again.
        if (led != null && led != together) {
            return false;
        }
        // Joint acts and acts that are not calm are not interrupted by a leader.
        if (act instanceof Together || (act != null && !act.calm())) {
            return false;
        }
        end();
        self.m_21573_().m_26573_();
        led = together;
        return true;
    }

    /** Held there until a tick, whatever else is wanting him. */
    void hold(long until) {
        hold("scene", until);
    }

    /**
     * Held for one named kind of thing. Each kind keeps its own hold and the
     * longest one is in force.
     */
    void hold(String by, long until) {
        long now = level().m_46467_();
        heldUntil = Residents.holdOf(holds, by, until, now);
        // He is stopped only if the hold as a whole and this new hold are both still in force; an
        // expired hold passed in changes nothing.
        if (Residents.held(heldUntil, now) && Residents.held(until, now)) {
            end();
            led = null;
            self.m_21573_().m_26573_();
        }
    }

    /** The player he is talking to, from a talk hold still in force, if any. */
    private Player talker(long now) {
        // The first talk hold still in force is used; HashMap order decides which when there are
        // several.
        for (var h : holds.entrySet()) {
            if (h.getKey().startsWith("talk:") && Residents.held(h.getValue(), now)) {
                try {
                    return level().m_46003_(UUID.fromString(h.getKey().substring("talk:".length())));
                } catch (IllegalArgumentException notAPlayer) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Lets go of the given leader; his own act runs on. */
    void free(Together together) {
        if (led == together) {
            led = null;
        }
    }

    Acts.Act act() { return act; }

    /** Whether a script has him in hand right now. */
    boolean held() { return Residents.held(heldUntil, level().m_46467_()); }

    /** Nothing to finish running: not led, not in a practice, not in an act that is not calm. */
    boolean calmNow() {
        return led == null && !(act instanceof Together)
                && (act == null || act.calm());
    }

    private Life partnerNear() {
        if (person == null || person.partner() == null) {
            return null;
        }
        Life partner = Village.lifeOf(level(), person.partner());
        return partner != null && partner.self.m_20270_(self) < 48 ? partner : null;
    }

    /** Logs his arrival at one of the Ajissa people's places when step logging is on. */
    void reached(LivingData.Place place) {
        if (place != null && AjissaPeople.ours(place.id()) && LivingCommand.steps()) {
            DMZSparking.LOGGER.info("[Living] {}: reached {} at {}.", id(), place.id(), self.m_20183_().m_123344_());
        }
    }

    /** Marks a duty he cannot walk to so the next pick tries elsewhere. */
    void blocked(LivingData.Place place) {
        blocked(place, "");
    }

    /**
     * Marks a duty he cannot walk to so the next pick tries elsewhere, logging
     * the place, where he stood, whether he was on the ground and why.
     */
    void blocked(LivingData.Place place, String why) {
        if (place != null) {
            // Two minutes at 20 ticks a second before choose offers this place again.
            blockedUntil.put(place.id(), level().m_46467_() + 2400L);
            DMZSparking.LOGGER.info("[Living] {}: could not reach {} from {} {} {} - on to the next.",
                    id(), place.id(),
                    Math.round(self.m_20185_()), Math.round(self.m_20186_()), Math.round(self.m_20189_()));
            // The detailed line is only logged when a reason is given.
            if (!why.isEmpty()) {
                DMZSparking.LOGGER.info("[Living] {}: ({}; at {} {} {}, block {}, on the ground {}, spot {})",
                        id(), why,
                        String.format(Locale.ROOT, "%.1f", self.m_20185_()),
                        String.format(Locale.ROOT, "%.1f", self.m_20186_()),
                        String.format(Locale.ROOT, "%.1f", self.m_20189_()),
                        self.m_20183_().m_123344_(), self.m_20096_(), place.where().m_123344_());
            }
        }
    }

    /** Drops his act and whoever led him, and takes the given act. */
    void take(Acts.Act next) {
        end();
        led = null;
        act = next;
    }

    /** What he is in the middle of, in words. */
    String doing() {
        if (led != null) {
            return "led by " + led.lead.id() + ": " + led.describe();
        }
        return act == null ? "between two things" : act.describe();
    }
}
