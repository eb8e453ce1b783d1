package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;

/**
 * What someone's power is a step towards, and when the step has been taken.
 *
 * <p>In order: a teacher to reach (or, once as strong, being ready), a stronger rival, the next rank
 * within the group's strength, and at the cap the peak.
 */
public final class Goals {
    /** The number of ranks a person can be on. */
    static final int RANKS = 4;

    /** What a person is a step towards. */
    enum Aim { TEACHER, READY, RIVAL, RANK, PEAK }

    /**
     * target is the power aimed at; who is null for RANK and PEAK.
     */
    record Goal(Aim aim, String who, long target) {}

    private Goals() {}

    /**
     * The rank of {@code power} within the group's {@code strength}: 0 below its range, 1 in the lower half
     * of the range, 2 in the upper half, 3 from the cap on.
     */
    static int rank(long power, PlanetProfiles.Strength strength) {
        // The cap is tested first, so power at the cap is rank 3 even if the cap does not lie
        // above to.
        if (power >= strength.cap()) return RANKS - 1;
        if (power < strength.to()) return 0;
        // Midpoint with integer division. For to 1500 and cap 3000 it is 2250: 2249 is rank 1 and
        // 2250 is rank 2.
        return power < (strength.to() + strength.cap()) / 2 ? 1 : 2;
    }

    /** The power the next rank begins at; the cap for the last ranks. */
    static long nextRank(long power, PlanetProfiles.Strength strength) {
        // Ranks 2 and 3 both aim at the cap, so at or past the cap the target is not above the
        // power.
        return switch (rank(power, strength)) {
            case 0 -> strength.to();
            case 1 -> (strength.to() + strength.cap()) / 2;
            default -> strength.cap();
        };
    }

    /**
     * What {@code power} is a step towards. Always something: the teacher when there is one of known power,
     * else a stronger rival, else the next rank or the peak.
     *
     * <p>{@code teacherPower} is {@code 0} when the teacher's power is unknown; such a teacher does not count.
     */
    static Goal choose(long power, PlanetProfiles.Strength strength, String teacher, long teacherPower,
                       String rival, long rivalPower) {
        // A teacher of known power wins over any rival, even a stronger one.
        if (teacher != null && teacherPower > 0) {
            // Equal power is Rollenwechsel: from then on the student is ready.
            return power < teacherPower
                    ? new Goal(Aim.TEACHER, teacher, teacherPower)
                    : new Goal(Aim.READY, teacher, teacherPower);
        }
        // The rival must be strictly stronger; an equal or weaker rival falls through to the rank.
        if (rival != null && rivalPower > power) return new Goal(Aim.RIVAL, rival, rivalPower);
        return power < strength.cap()
                ? new Goal(Aim.RANK, null, nextRank(power, strength))
                : new Goal(Aim.PEAK, null, strength.cap());
    }

    /**
     * Which goals growing from {@code before} to {@code after} reached, each named once:
     * {@code rang a->b}, {@code rivale}, {@code lehrer}.
     */
    static List<String> reached(long before, long after, PlanetProfiles.Strength strength,
                                long rivalPower, long teacherPower) {
        List<String> out = new ArrayList<>();
        // No growth reaches nothing. Every goal below needs before under its target and after at
        // or above it, so it is named only on the crossing.
        if (after <= before) return out;
        // Skipping ranks gives one entry, e.g. 1400 -> 2300 with to 1500 and cap 3000 is "rang
        // 0->2".
        if (rank(after, strength) > rank(before, strength)) {
            out.add("rang " + rank(before, strength) + "->" + rank(after, strength));
        }
        if (rivalPower > 0 && before < rivalPower && after >= rivalPower) out.add("rivale");
        if (teacherPower > 0 && before < teacherPower && after >= teacherPower) out.add("lehrer");
        return out;
    }

    /** The stored power of a living person, 0 for nobody, the dead, or when none is stored. */
    static long powerOf(People.Person person) {
        if (person == null || person.dead()) return 0;
        CompoundTag values = Growth.values(person);
        // 4: a long tag.
        return values.m_128425_("kampfkraft", 4) ? values.m_128454_("kampfkraft") : 0;
    }

    /** The living person towards whom {@code who} holds the most rivalry among their bonds, or {@code null}. */
    static String rival(MinecraftServer server, People.Person who) {
        // most starts at 0, so a rivalry of 0 or less never picks anyone. On equal rivalry the
        // first key stays.
        String best = null;
        int most = 0;
        CompoundTag all = who.saved.m_128469_("beziehungen");
        for (String k : all.m_128431_()) {
            Bonds.Bond b = Bonds.bond(who.saved, k);
            People.Person other = People.of(server).get(k);
            // Only rival bonds count, and only towards a living, known person.
            if (b == null || Bonds.kind(b) != Bonds.Kind.RIVAL || other == null || other.dead()) continue;
            if (b.rivalry() <= most) continue;
            most = b.rivalry();
            best = k;
        }
        return best;
    }

    /**
     * What {@code life}'s person is a step towards right now, or {@code null} when there is nothing to say:
     * no strength band, a named or dead person, or no power.
     */
    static Goal of(Life life) {
        PlanetProfiles.Profile profile = PlanetProfiles.active(life.level().m_46472_());
        People.Person who = Growth.personOf(life);
        PlanetProfiles.Strength strength = strength(life, profile);
        if (strength == null || who == null || who.dead()) return null;
        MinecraftServer server = life.level().m_7654_();
        Growth.Worth w = Growth.worth(server, who, life.person(), life.world(), profile);
        // Named people and those without power have no goal.
        if (w.named() || w.power() <= 0) return null;
        List<String> teachers = Bonds.teaching(server, life.world(), profile, life.person(),
                People.source(life.level().m_46472_().m_135782_()), true);
        // Only the first teacher listed is aimed at.
        String teacher = teachers.isEmpty() ? null : teachers.get(0);
        String rival = rival(server, who);
        return choose(w.power(), strength,
                teacher, teacher == null ? 0 : powerOf(People.of(server).get(teacher)),
                rival, rival == null ? 0 : powerOf(People.of(server).get(rival)));
    }

    /** The person's strength band on {@code profile}, or {@code null} when there is none. */
    static PlanetProfiles.Strength strength(Life life, PlanetProfiles.Profile profile) {
        // No profile, no person, or a named person means no band.
        if (profile == null || life.person() == null || Growth.named(life.person())) return null;
        // A role that is not found means no band.
        LivingData.Role role = life.world().roles().get(life.person().role());
        return role == null ? null : profile.strengthOf(role.voice());
    }

    /** After growing from {@code before} to {@code after}: remembers each goal reached and says so. */
    static void grew(Life life, People.Person who, long before, long after) {
        PlanetProfiles.Strength strength = strength(life, PlanetProfiles.active(life.level().m_46472_()));
        // The teacher and rival here are picked the same way as in of(), so the goal reached
        // matches the goal shown.
        if (strength == null || after <= before) return;
        MinecraftServer server = life.level().m_7654_();
        String rival = rival(server, who);
        List<String> teachers = Bonds.teaching(server, life.world(),
                PlanetProfiles.active(life.level().m_46472_()), life.person(),
                People.source(life.level().m_46472_().m_135782_()), true);
        List<String> hit = reached(before, after, strength,
                rival == null ? 0 : powerOf(People.of(server).get(rival)),
                teachers.isEmpty() ? 0 : powerOf(People.of(server).get(teachers.get(0))));
        // Speech and log happen only when something was reached; each goal reached is recorded as
        // its own event.
        if (hit.isEmpty()) return;
        long now = life.level().m_46467_();
        for (String h : hit)
            People.of(server).happened(who, now, "ziel", h.equals("rivale") ? "rivale " + rival
                    : h.equals("lehrer") ? "lehrer " + teachers.get(0) : h);
        Speech.say(life, "rank.up");
        DMZSparking.LOGGER.info("[Living] {} grew {} -> {}: {}.",
                who.key, before, after, String.join(", ", hit));
    }

    /** The rank a person stands on, with its latest known technique, and the goal ahead. */
    static void facts(Life life, List<Component> out) {
        PlanetProfiles.Profile profile = PlanetProfiles.active(life.level().m_46472_());
        PlanetProfiles.Strength strength = strength(life, profile);
        // A null goal adds no lines at all, not even the rank.
        Goal goal = strength == null ? null : of(life);
        if (goal == null) return;
        String base = "gui.dmzsparking.resident.fact.";
        People.Person who = Growth.personOf(life);
        long power = powerOf(who);
        int rank = rank(power, strength);
        Component rankName = Component.m_237115_(base + "rank." + rank);
        List<Techniques.Technique> known = Techniques.known(
                profile.group(life.world().roles().get(life.person().role()).voice()), rank);
        out.add(known.isEmpty()
                ? Component.m_237110_(base + "rank", rankName)
                : Component.m_237110_(base + "rank.technique", rankName,
                        Component.m_237115_("technique.dmzsparking." + known.get(known.size() - 1).key)));
        MinecraftServer server = life.level().m_7654_();
        out.add(switch (goal.aim()) {
            case TEACHER -> Component.m_237110_(base + "goal.teacher",
                    Bonds.nameOf(server, goal.who()), power, goal.target());
            case READY -> Component.m_237110_(base + "goal.ready", Bonds.nameOf(server, goal.who()));
            case RIVAL -> Component.m_237110_(base + "goal.rival",
                    Bonds.nameOf(server, goal.who()), power, goal.target());
            case RANK -> Component.m_237110_(base + "goal.rank",
                    Component.m_237115_(base + "rank." + Math.min(RANKS - 1, rank + 1)),
                    power, goal.target());
            case PEAK -> Component.m_237115_(base + "goal.peak");
        });
    }

    /** Self-test of ranks, goals and what counts as reached; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // to 1500 and cap 3000 give ranks 0 below 1500, 1 up to 2249, 2 up to 2999 and 3 from
        // 3000.
        PlanetProfiles.Strength s = new PlanetProfiles.Strength(800, 1500, 3000);

        // Each rank sits where the group's range and cap put it.
        if (rank(800, s) != 0 || rank(1499, s) != 0 || rank(1500, s) != 1 || rank(2249, s) != 1
                || rank(2250, s) != 2 || rank(2999, s) != 2 || rank(3000, s) != 3 || rank(5000, s) != 3)
            wrong.add("the ranks do not follow the group's range and cap");
        // Steps of 37 across the whole range; the first wrong power stops the loop.
        for (long p = 800; p < 3000; p += 37)
            if (nextRank(p, s) <= p || rank(nextRank(p, s), s) != rank(p, s) + 1) {
                wrong.add("the next rank of " + p + " is not the next rank"); break;
            }

        // A student with a teacher aims at the teacher, and is ready once as strong.
        if (choose(900, s, "namek_origin:patella", 1200, "namek_origin:trochus", 1000).aim() != Aim.TEACHER
                || choose(1300, s, "namek_origin:patella", 1200, null, 0).aim() != Aim.READY)
            wrong.add("a student does not aim at the teacher, or is not ready once as strong (Rollenwechsel)");

        // What does NOT count: a teacher of unknown power, a rival weaker than oneself.
        if (choose(900, s, "x", 0, "vegeta:r", 1000).aim() != Aim.RIVAL
                || choose(1100, s, null, 0, "vegeta:r", 1000).aim() != Aim.RANK)
            wrong.add("a teacher of unknown power counts, or a weaker rival is still a goal");

        // The end has a goal too: at the cap, the peak.
        if (choose(3000, s, null, 0, null, 0).aim() != Aim.PEAK
                || choose(2000, s, null, 0, null, 0).target() != 2250)
            wrong.add("the peak or the next rank is not the goal of someone without teacher or rival");

        // What was reached is named, once, and only what counts.
        if (!reached(1400, 1600, s, 1550, 0).equals(List.of("rang 0->1", "rivale"))
                || !reached(1600, 1600, s, 1550, 1600).isEmpty()
                || !reached(1000, 1100, s, 0, 1100).equals(List.of("lehrer")))
            wrong.add("a rank, a rival or the teacher reached is not told exactly once");

        // Gegenprobe: a rival already passed falls away.
        Goal passed = choose(1200, s, null, 0, "vegeta:r", 1100);
        // A rival at 1100 is weaker than 1200, so the goal must become the next rank, 2250.
        if (passed.aim() == Aim.RIVAL || passed.target() <= 1200)
            wrong.add("Gegenprobe: a rival already passed stays the goal");
        return wrong;
    }
}
