package com.nornelio.dmzsparking.fighter;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.story.Era;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

/**
 * Lehre: ein stärkerer Kämpfer nimmt einen schwächeren als Schüler. Reine Regeln zuerst
 * (Passung, Stärke-Abstand, Ränge, Lehrzeitende, Lehrtempo), dann die Verwaltung:
 * Freigabe/Verbot des Spielers, Paarung, Trennung.
 */
public final class Mentors {

    /**
     * Flag in the companion block. mayJoin and allowedWord read it; allow writes it.
     */
    public static final String ALLOWED = "lehre_erlaubt";

    private Mentors() {}

    /** Der Tag des letzten Laufs; gepaart wird einmal pro Ingame-Tag. */
    private static long lookedDay = Long.MIN_VALUE;

    // === reine Regeln ===

    /**
     * Passung zwischen zwei Kämpfern: Rivalen 3, gleiches Volk 2, gleicher Stil 1.
     * Punktesumme; 0 heißt: kein Meister-Schüler-Paar.
     */
    static int fit(String raceA, FighterRules.Style styleA,
                   String raceB, FighterRules.Style styleB, boolean feud) {
        // A null race or style never matches, so it adds nothing. Example: a feud, the same race
        // and the same style give 3 + 2 + 1 = 6, the highest score.
        return (feud ? 3 : 0) + (raceA != null && raceA.equals(raceB) ? 2 : 0)
                + (styleA != null && styleA == styleB ? 1 : 0);
    }

    /**
     * Zumutbarkeit: der Meister hat mindestens {@code percent} Prozent (wenigstens 110)
     * der Kampfkraft des Schülers – ein gleich Starker lehrt nicht.
     */
    static boolean mayTeach(long masterPower, long studentPower, int percent) {
        // Power below 1 counts as 1, and the share is never below 110. Example: 1100 against 1000
        // with percent 50 still uses 110, so 110000 >= 110000 and he may teach, while 1099 may
        // not.
        return Math.max(1, masterPower) * 100L
                >= Math.max(1, studentPower) * Math.max(110, percent);
    }

    /** Meisterwürdig: ab Veteran, ohne Schüler und ohne eigenen Lehrer. */
    static boolean freeMaster(FighterRules.Rank rank, FighterRecord r) {
        // A fighter who is still someone's student cannot take one, whatever the rank.
        return rank.ordinal() >= FighterRules.Rank.VETERAN.ordinal()
                && r.student == null && r.mentor == null;
    }

    /** Schülerfähig: alles außer Meister, ohne Lehrer, ohne Schüler, ohne Spieler als Meister. */
    static boolean freeStudent(FighterRules.Rank rank, FighterRecord r) {
        // A set master field means a player is the master, which keeps this fighter out of NPC
        // pairings.
        return rank != FighterRules.Rank.MASTER
                && r.mentor == null && r.student == null && r.master == null;
    }

    /**
     * Endet das Paar? „fallen": einer ist tot, „broken": der Partner nennt ihn nicht
     * zurück, „player": der Schüler hat einen Spieler als Meister, „gone": sie sind
     * nicht mehr frei in derselben Welt, „equal": der Schüler ist so stark wie der
     * Meister. Sonst null.
     */
    static String ends(boolean bothAlive, boolean namedBack, boolean playerMaster, boolean together,
                       long masterPower, long studentPower) {
        // The checks run in this order and the first hit names the end, so a dead partner reports
        // "fallen" even when the link is also broken.
        if (!bothAlive) {
            return "fallen";
        }
        if (!namedBack) {
            return "broken";
        }
        if (playerMaster) {
            return "player";
        }
        if (!together) {
            return "gone";
        }
        // Equal power already ends the training.
        return studentPower >= masterPower ? "equal" : null;
    }

    /** Die Geschichtenzeile für ein Lehrzeitende; {@code lehrerLeft}: aus Sicht des Schülers. */
    static String story(String why, boolean lehrerLeft) {
        // why must not be null, since a switch on a null String throws. Only "equal" and "fallen"
        // have their own lines; every other reason reads "lehre_ende".
        return switch (why) {
            case "equal" -> "lehre_gleich";
            case "fallen" -> lehrerLeft ? "lehrer_tot" : "schueler_tot";
            default -> "lehre_ende";
        };
    }

    /** Wachstumstempo in Prozent: beim Schüler mal dem Lehrtempo (wenigstens 100), sonst unverändert. */
    static int tempo(int base, boolean taught, int tempoPercent) {
        if (!taught) {
            return base;
        }
        // The product is widened to long so it cannot overflow int, then capped at
        // Integer.MAX_VALUE. Example: base 100 with 150 gives 150; with 50 the floor of 100 leaves
        // it at 100.
        return (int) Math.min(Integer.MAX_VALUE, (long) base * Math.max(100, tempoPercent) / 100);
    }

    /** Das Wachstumstempo eines Kämpfers nach der Einstellung. */
    static int tempo(FighterRecord r) {
        // Only a fighter with a mentor counts as taught, and only while mentoring is switched on.
        return tempo(FighterConfig.get(FighterConfig.GROWTH), r.mentor != null && FighterConfig.mentors(),
                FighterConfig.mentorTempo());
    }

    /** Der stärkste Wert des Lehrers, den ein Schüler lernt; -1 ohne bekannten Lehrer. */
    static int taughtStat(net.minecraft.server.MinecraftServer server, FighterRecord r) {
        if (r.mentor == null || !FighterConfig.mentors()) {
            return -1;
        }
        FighterRecord m = Fighters.record(server, r.mentor);
        // This is also -1 when the mentor has no record or no stats.
        return m != null && m.stats != null ? Fighters.strongest(m.stats) : -1;
    }

    /**
     * Das Trainingspensum eines Kämpfers: das des Lehrers, wenn er Schüler ist und der
     * Lehrer bekannt ist, sonst sein eigenes.
     */
    static FighterRules.Slice[] plan(net.minecraft.server.MinecraftServer server,
                                     String key, FighterRecord r, long worldDay) {
        String owner = key;
        FighterRecord source = r;
        // If the mentor's record is missing, the student keeps its own key and record.
        if (r.mentor != null && FighterConfig.mentors()) {
            FighterRecord m = Fighters.record(server, r.mentor);
            if (m != null) {
                owner = r.mentor;
                source = m;
            }
        }
        // Seeding with the owner's key gives a student the same plan as its mentor on the same
        // day. Without trainingWhileAway the focus is always BALANCED.
        return FighterRules.plan(owner.hashCode(), worldDay, source.style,
                FighterConfig.trainingWhileAway() ? source.focus : FighterRules.Focus.BALANCED,
                FighterConfig.explore());
    }

    // === Verwaltung ===

    /** Darf der Kämpfer in die Lehre? Nicht beim Spieler; ein Begleiter mit Besitzer nur mit Freigabe. */
    static boolean mayJoin(net.minecraft.server.MinecraftServer server, String key) {
        if (FighterPeople.withPlayer(server, key)) {
            return false;
        }
        CompoundTag s = CompanionPeople.block(server, key);
        // With no block or no "besitzer" entry the fighter may join. A companion with an owner
        // needs the ALLOWED flag.
        return s == null || !s.m_128441_("besitzer") || s.m_128471_(ALLOWED);
    }

    /** Löst das Paar von beiden Seiten und schreibt die Geschichte – in beiden Leben. */
    static void release(net.minecraft.server.MinecraftServer server, String key, FighterRecord r, String why) {
        String other = r.mentor != null ? r.mentor : r.student;
        if (other == null) {
            return;
        }
        // A set mentor field means this fighter is the student.
        boolean student = r.mentor != null;
        r.mentor = null;
        r.student = null;
        long realNow = Fighters.now(server);
        FighterRecord o = Fighters.record(server, other);
        // The partner changes only while it still names this fighter back. A partner linked to
        // someone else keeps that link and gets no story line.
        if (o != null && key.equals(student ? o.student : o.mentor)) {
            // Only the field pointing back is cleared; the partner's other link stays.
            o.student = student ? null : o.student;
            o.mentor = student ? o.mentor : null;
            Fighters.write(server, other, o);
            FighterPeople.happened(server, other, realNow,
                    story(why, !student), Fighters.name(server, key));
        }
        // This record is cleared but not written here, so the caller must write r.
        FighterPeople.happened(server, key, realNow,
                story(why, student), Fighters.name(server, other));
        DMZSparking.LOGGER.info("[Mentors] {} and {} part ({}): {} was the student.",
                key, other, why, student ? key : other);
    }

    /**
     * Die Freigabe der Lehre für einen Begleiter. Beim Verbot löst sich ein bestehendes
     * Paar sofort.
     */
    public static void allow(net.minecraft.server.MinecraftServer server, String companionKey, boolean yes) {
        CompoundTag s = CompanionPeople.block(server, companionKey);
        if (s == null) {
            return;
        }
        // The flag is stored before any release, so the block holds the new setting even when no
        // pair exists.
        s.m_128379_(ALLOWED, yes);
        CompanionPeople.putBlock(server, companionKey, s);
        // On allow nothing is loaded or released; only a deny ends a pair.
        FighterRecord r = yes ? null : Fighters.record(server, companionKey);
        if (r != null && (r.mentor != null || r.student != null)) {
            release(server, companionKey, r, "gone");
            // release writes only the partner, so the companion's cleared record is written here.
            Fighters.write(server, companionKey, r);
        }
    }

    /** Das Wort zur Freigabe: ALLOW oder DENY, "" für Nicht-Kämpfer. */
    public static String allowedWord(net.minecraft.server.MinecraftServer server, String key) {
        if (!FighterPeople.isFighter(server, key)) {
            return "";
        }
        CompoundTag s = CompanionPeople.block(server, key);
        // A missing block reads as DENY.
        return s != null && s.m_128471_(ALLOWED) ? "ALLOW" : "DENY";
    }

    // === Der Lauf ===

    static void look(net.minecraft.server.MinecraftServer server) {
        long realNow = Fighters.now(server);
        // A Minecraft day is 24000 ticks. floorDiv keeps day numbers consistent for negative times
        // too.
        long day = Math.floorDiv(realNow, 24_000L);
        // lookedDay starts at Long.MIN_VALUE, so the first call runs. It is set only after this
        // check, so switching mentoring on later still runs on the same day.
        if (day == lookedDay || !FighterConfig.mentors()) {
            return;
        }
        lookedDay = day;
        // Alle Kämpfer dieses Laufs.
        Map<String, Person> persons = new HashMap<>();
        for (String key : FighterPeople.keys(server)) {
            FighterRecord r = Fighters.record(server, key);
            if (r == null) {
                continue;
            }
            String dim = FighterPeople.dimension(server, key);
            // Without a known dimension, the home world counts. A fighter is free only when alive
            // and allowed to join.
            persons.put(key, new Person(key, r, dim == null ? r.home : dim,
                    Fighters.power(server, key),
                    FighterPeople.alive(server, key) && mayJoin(server, key)));
        }
        // 1. Bestehende Paare prüfen und wenn nötig trennen.
        for (Person p : persons.values()) {
            if (p.r.mentor == null && p.r.student == null) {
                continue;
            }
            // True when p has a mentor, that is, when p is the student.
            boolean lehrerLeft = p.r.mentor != null;
            Person partner = persons.get(lehrerLeft ? p.r.mentor : p.r.student);
            // True only when both p and the partner are alive.
            boolean bothAlive = FighterPeople.alive(server, p.key)
                    && partner != null && FighterPeople.alive(server, partner.key);
            // Nennt der Partner ihn zurück?
            boolean invited = partner != null && p.key.equals(
                    lehrerLeft ? partner.r.student : partner.r.mentor);
            Person studentPerson = lehrerLeft ? p : partner;
            Person masterPerson = lehrerLeft ? partner : p;
            boolean playerStudent = studentPerson != null && studentPerson.r.master != null;
            // A missing partner, a fighter who is not free, or different worlds all count as not
            // together.
            boolean together = partner != null && p.free && partner.free && p.world.equals(partner.world);
            // A missing person counts as power 0.
            String why = ends(bothAlive, invited, playerStudent, together,
                    masterPerson == null ? 0L : masterPerson.power,
                    studentPerson == null ? 0L : studentPerson.power);
            if (why == null) {
                continue;
            }
            // Only a live pair that still names each other is released from both sides. Otherwise
            // only p's links are dropped, and the partner is left to its own check.
            if (bothAlive && invited) {
                release(server, p.key, p.r, why);
                Fighters.write(server, p.key, p.r);
                // Der Partner wurde beim Lösen neu geschrieben – neu laden.
                persons.put(partner.key, new Person(partner.key,
                        Fighters.record(server, partner.key), partner.world, partner.power,
                        partner.free));
            } else {
                String other = lehrerLeft ? p.r.mentor : p.r.student;
                p.r.mentor = null;
                p.r.student = null;
                Fighters.write(server, p.key, p.r);
                // A dead fighter gets no story line.
                if (FighterPeople.alive(server, p.key)) {
                    FighterPeople.happened(server, p.key, realNow,
                            story(why, lehrerLeft), other == null ? "?" : Fighters.name(server, other));
                }
                DMZSparking.LOGGER.info("[Mentors] {} lost the link to {} ({}).", p.key, other, why);
            }
        }
        // 2. Neue Paare, höchstens mentorPairs je Welt.
        int maxPairs = FighterConfig.mentorPairs();
        // Pairs are counted once per master with a student, in the master's world, after the
        // breaks above.
        Map<String, Integer> active = new HashMap<>();
        for (Person p : persons.values()) {
            if (p.r.student != null) {
                active.merge(p.world, 1, Integer::sum);
            }
        }
        List<Person> lehrer = new ArrayList<>();
        for (Person p : persons.values()) {
            if (p.free && freeMaster(p.r.rank, p.r)) {
                lehrer.add(p);
            }
        }
        // Stärkste zuerst, bei Gleichstand nach Schlüssel.
        lehrer.sort((a, b) -> a.power != b.power
                ? Long.compare(b.power, a.power) : a.key.compareTo(b.key));
        Set<String> paired = new HashSet<>();
        for (Person meister : lehrer) {
            // With mentorPairs at 0 or below, no new pair forms. A fighter already paired in this
            // run, as master or student, is skipped.
            if (active.getOrDefault(meister.world, 0) >= maxPairs || paired.contains(meister.key)) {
                continue;
            }
            // Schülersuche in derselben Welt nach der besten Passung.
            Person best = null;
            // Starting at 0 means a fit of 0 never wins, so two fighters with no rivalry, race or
            // style in common are never paired.
            int bestFit = 0;
            for (Person s : persons.values()) {
                if (s == meister || !s.free || paired.contains(s.key)
                        || !s.world.equals(meister.world) || !freeStudent(s.r.rank, s.r)) {
                    continue;
                }
                if (!mayTeach(meister.power, s.power, FighterConfig.mentorStronger())) {
                    continue;
                }
                boolean feud = meister.r.rivals.containsKey(s.key) || s.r.rivals.containsKey(meister.key);
                int fit = fit(meister.r.race, meister.r.style,
                        s.r.race, s.r.style, feud);
                // Größere Passung gewinnt; beim Gleichstand der kleinere Schlüssel.
                if (fit > bestFit || (fit == bestFit && fit > 0 && best != null
                        && s.key.compareTo(best.key) < 0)) {
                    best = s;
                    bestFit = fit;
                }
            }
            if (best == null) {
                continue;
            }
            // paired keeps both out of every later search in this run.
            paired.add(meister.key);
            paired.add(best.key);
            meister.r.student = best.key;
            meister.r.mentorSince = day;
            best.r.mentor = meister.key;
            best.r.mentorSince = day;
            active.merge(meister.world, 1, Integer::sum);
            Fighters.write(server, meister.key, meister.r);
            Fighters.write(server, best.key, best.r);
            FighterPeople.happened(server, meister.key, realNow,
                    "schueler", Fighters.name(server, best.key));
            FighterPeople.happened(server, best.key, realNow,
                    "lehrer", Fighters.name(server, meister.key));
            DMZSparking.LOGGER.info("[Mentors] {} takes {} as a student on {} "
                    + "(powers {} / {}, fit {}).", meister.key, best.key, meister.world,
                    meister.power, best.power, bestFit);
        }
    }

    /**
     * A snapshot per run: power, world and free are not refreshed, but r is the live record that
     * the steps change and write.
     */
    private record Person(String key, FighterRecord r, String world, long power, boolean free) {}

    // === Der Prüfstand der Regeln ===

    static List<String> check() {
        // Runs the rules against fixed cases and returns one message per failed group; an empty
        // list means all held.
        List<String> wrong = new ArrayList<>();
        var h = FighterRules.Style.HONORABLE;
        var c = FighterRules.Style.COMPETITIVE;
        // Passung: Punktesumme aus Rivalität, Volk und Stil.
        if (fit("namekian", h, "saiyan", c, false) != 0
                || fit("namekian", h, "saiyan", c, true) != 3
                || fit("saiyan", h, "saiyan", c, false) != 2
                || fit("saiyan", h, "human", h, false) != 1
                || fit("saiyan", h, "saiyan", h, true) != 6) {
            wrong.add("a master and student fit is not bond 3, race 2, style 1 - or two without any of these fit");
        }
        // Zumutbarkeit: der Meister ist um den eingestellten Anteil stärker, sonst lehrt er nicht.
        if (!mayTeach(2_000, 1_000, 200) || mayTeach(1_999, 1_000, 200)
                || !mayTeach(1_100, 1_000, 110) || mayTeach(1_000, 1_000, 50)) {
            wrong.add("a master need not be the operator's share stronger, or one as strong as the student may teach");
        }
        // Ränge: ab Veteran meisterwürdig, ein Meister wird kein Schüler.
        var ohne = FighterRecord.born("saiyan", h, Era.PROLOGUE, 0);
        if (freeMaster(FighterRules.Rank.TRAINED, ohne)
                || !freeMaster(FighterRules.Rank.VETERAN, ohne)
                || !freeStudent(FighterRules.Rank.ROOKIE, ohne)
                || freeStudent(FighterRules.Rank.MASTER, ohne)) {
            wrong.add("a rookie may teach, a veteran may not, or a master is taken as a student");
        }
        // Wer einen Spieler als Meister hat, wird kein Schüler eines Kämpfers.
        ohne.master = new UUID(1L, 2L);
        if (freeStudent(FighterRules.Rank.ROOKIE, ohne)) {
            wrong.add("a fighter with a player as master is taken as an NPC's student (the player comes first)");
        }
        // The same record is reused for the next cases, so the master is cleared again.
        ohne.master = null;
        // Wer schon lehrt, nimmt keinen zweiten Schüler und wird kein Schüler.
        ohne.student = "kaempfer:2";
        if (freeMaster(FighterRules.Rank.VETERAN, ohne) || freeStudent(FighterRules.Rank.ROOKIE, ohne)) {
            wrong.add("a master who teaches already takes a second student, or becomes a student");
        }
        // Lehrzeitende: Tod, fehlende Rücknennung, Spieler als Meister, Trennung, gleiche Kraft.
        if (!"fallen".equals(ends(false, false, false, false, 10L, 1L))
                || !"broken".equals(ends(true, false, true, false, 10L, 1L))
                || !"player".equals(ends(true, true, true, false, 10L, 1L))
                || !"gone".equals(ends(true, true, false, false, 10L, 1L))
                || !"equal".equals(ends(true, true, false, true, 10L, 10L))
                || ends(true, true, false, true, 10L, 9L) != null) {
            wrong.add("a training does not end at equal power, a death, a leaving, a broken link or a player master - or ends early");
        }
        // Lehrtempo: nur der Schüler wächst schneller.
        if (tempo(100, true, 150) != 150 || tempo(100, false, 150) != 100
                || tempo(0, true, 500) != 0 || tempo(200, true, 50) != 200) {
            wrong.add("a student's tempo is not their own times the student tempo, or the master's changes");
        }
        // Geschichtenzeilen für das Lehrzeitende.
        if (!"lehrer_tot".equals(story("fallen", true))
                || !"schueler_tot".equals(story("fallen", false))
                || !"lehre_gleich".equals(story("equal", false))
                || !"lehre_ende".equals(story("gone", true))) {
            wrong.add("an end of a training is told with the wrong story line");
        }
        // Gegenprobe: die Rivalität zählt in der Passung.
        if (fit("namekian", h, "saiyan", c, true) == fit("namekian", h, "saiyan", c, false)) {
            wrong.add("Gegenprobe: a spar together does not make two races fit");
        }
        return wrong;
    }
}
