/*
 * Puts back, inside a JSON object of per-teacher offer lists, the default moves that the 1.4
 * teacher table had struck from every teacher other than their owner. apply walks the concerned
 * teachers in name order and skips any that the record object already names. For each remaining
 * teacher it builds a target list, which is the defaults plus the intended extras the list already
 * carries. It rewrites the list only when shape recognises it as the baseline or default list with
 * its struck moves all cut, or as one that holds the teacher's own entries, and it writes a
 * verdict for every teacher it judges into the record, so later runs skip them. check replays
 * built-in scenarios through the same apply call, checkLive compares the built-in tables with the
 * live DragonMineZ configuration, and both return complaint strings instead of throwing.
 */
package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.config.SkillsConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Puts back the moves that the old 1.4 teacher table struck from other teachers' offer
 * lists, but only where a list still has a shape that can be recognised. {@link #check()}
 * and {@link #checkLive} test this against built-in cases and the installed configuration.
 */
public final class StruckReturn {

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private StruckReturn() {}

    /** The moves each teacher had in the 1.4 table; the old rule took them off every other teacher's list. */
    static final Map<String, List<String>> TEACHER_1_4 = Map.ofEntries(
        Map.entry("goku", List.of("kamehameha_true", "kamehameha_super", "kamehameha_angry", "kamehameha_10x", "big_bang_kamehameha")),
        Map.entry("buu", List.of("kamehameha_majin", "vanishing_ball")),
        Map.entry("kingkai", List.of("spiritbomb_super")),
        Map.entry("beerus", List.of("beerus_ball")),
        Map.entry("vegeta", List.of("final_burst_cannon", "super_galick_gun", "final_shine_attack")),
        Map.entry("trunks", List.of("buster_cannon", "finish_buster")),
        Map.entry("gohan", List.of("super_masenko", "ultimate_masenko")),
        Map.entry("piccolo", List.of("full_power_special_beam_cannon", "light_grenade", "explosive_demon_wave")),
        Map.entry("frieza", List.of("death_ball", "supercharged_death_ball", "golden_death_ball", "death_cannon")),
        Map.entry("cell", List.of("big_bang_crash", "photon_flash", "power_blitz", "perfect_barrier", "android_barrier")),
        Map.entry("tien", List.of("dodonpa", "taiyoken", "kamehameha", "ki_barrage")));

    /** The form entries these teachers offer. */
    static final Map<String, List<String>> FORM_OFFERS = Map.of(
        "beerus", List.of("ultraego"),
        "cell", List.of("friezabiodata", "piccolobiodata"),
        "frieza", List.of("frostgodforms"),
        "gohan", List.of("beastforms"),
        "whis", List.of("ultrainstinct"));

    /** Teachers whose lists are never judged here. */
    static final Set<String> SHARED = Set.of("tien", "buu");

    /** Record value: the list was left as it was. */
    static final String KEPT = "kept";

    /** Record value: the list already was what it should be. */
    static final String CURRENT = "current";

    /** Every move the 1.4 table gave to another teacher, except this teacher's own. */
    public static Set<String> struckFrom(String master) {
        // For goku, every other owner's moves go in, including tien's plain kamehameha, and goku's
        // own five variants are taken out afterwards. So kamehameha counts as struck from goku and
        // kamehameha_true does not. A teacher missing from the table has nothing removed, so it
        // gets every move in the table.
        Set<String> out = new TreeSet<>();
        TEACHER_1_4.forEach((owner, ids) -> { if (!owner.equals(master)) out.addAll(ids); });
        // Removing after the union means that a move listed under both this teacher and another
        // owner is never struck from this teacher.
        TEACHER_1_4.getOrDefault(master, List.of()).forEach(out::remove);
        return out;
    }

    /** The teacher's own 1.4 moves plus everything intended for it. */
    static Set<String> oursOn(String master, Map<String, List<String>> teacher) {
        // A HashSet is enough because callers only test membership.
        Set<String> out = new HashSet<>(TEACHER_1_4.getOrDefault(master, List.of()));
        out.addAll(intendedFor(master, teacher));
        return out;
    }

    /** What this teacher should offer besides the defaults: its course and its form offers. */
    static Set<String> intendedFor(String master, Map<String, List<String>> teacher) {
        Set<String> out = new HashSet<>();
        // With a null teacher map, only the form offers count as intended.
        if (teacher != null) out.addAll(teacher.getOrDefault(master, List.of()));
        out.addAll(FORM_OFFERS.getOrDefault(master, List.of()));
        return out;
    }

    /**
     * The teachers this decides on: those that have an entry of their own, or whose
     * baseline or default list holds a struck move, except the shared ones.
     */
    static Set<String> concerned(Map<String, List<String>> baselineOffers, Map<String, List<String>> defaults,
            Map<String, List<String>> teacher) {
        Set<String> dmz = new TreeSet<>(); // TreeSet: stable, reports reproducible
        if (baselineOffers != null) dmz.addAll(baselineOffers.keySet());
        if (defaults != null) dmz.addAll(defaults.keySet());
        Set<String> out = new TreeSet<>();
        for (String master : dmz) {
            // A teacher qualifies either by being named in one of the three ledgers or by carrying
            // a struck move. Yamcha, for example, is in neither built-in table but qualifies
            // because both of its lists hold kamehameha, which only tien owns.
            boolean ledger = TEACHER_1_4.containsKey(master)
                || FORM_OFFERS.containsKey(master)
                || teacher != null && teacher.containsKey(master);
            boolean afterStruck = touches(baselineOffers == null ? null : baselineOffers.get(master), struckFrom(master))
                || touches(defaults == null ? null : defaults.get(master), struckFrom(master));
            // The SHARED exclusion wins over both tests, so tien and buu never get in even though
            // TEACHER_1_4 names them.
            if ((ledger || afterStruck) && !SHARED.contains(master)) out.add(master);
        }
        return out;
    }

    /**
     * Whether {@code current} is {@code reference} with its struck moves either all kept
     * or all taken off, its appendable entries anywhere, and only our own or appendable
     * entries after the last core entry.
     *
     * @return null if the list does not have that shape, otherwise whether the struck
     *     moves are gone from it.
     */
    public static Boolean shape(List<String> current, List<String> reference,
            Set<String> struck, Set<String> ours, Set<String> appendable) {
        // A null result means the list is unrecognised, and apply then tries the other reference
        // or leaves the list alone. Duplicates are refused because the order check below uses
        // indexOf, which only sees the first copy.
        if (current == null || reference == null || current.isEmpty()) return null;
        if (new HashSet<>(current).size() != current.size()) return null;

        // The struck moves the reference has: either all of them are present or none.
        List<String> cutIds = new ArrayList<>();
        // The struck moves of the reference are collected once each, in the reference's order.
        for (String move : reference) {
            if (struck.contains(move) && !cutIds.contains(move)) cutIds.add(move);
        }
        int present = 0;
        for (String move : cutIds) if (current.contains(move)) present++;
        // A partial cut is unrecognised. For example, a krillin list that still has taiyoken but
        // has lost ki_barrage returns null.
        if (present != 0 && present != cutIds.size()) return null;
        // cut is false when the reference holds no struck move at all, even though nothing had to
        // be removed.
        boolean cut = !cutIds.isEmpty() && present == 0;

        // The core has to appear in the reference's order.
        List<String> core = new ArrayList<>();
        for (String move : reference) {
            // This reads as (cut and struck) or appendable. Appendable entries always leave the
            // core, while struck moves leave it only when the list was cut.
            if (cut && cutIds.contains(move) || appendable.contains(move)) continue;
            core.add(move);
        }
        // A reference made up only of appendable or cut entries has an empty core and is
        // unrecognised.
        if (core.isEmpty() || !current.containsAll(core)) return null;
        int lastCore = -1;
        // lastCore is the position in current of whichever core entry appears last there.
        for (String move : core) lastCore = Math.max(lastCore, current.indexOf(move));
        int previous = -1;
        // Every entry up to lastCore must come from the reference at a strictly rising reference
        // index. With reference [a, b, x, c] and current [a, b, c, o], the indexes are 0, 1, 3,
        // which passes. With current [b, a, c] the index falls from 1 to 0, so the result is null.
        // An entry not in the reference gives -1 and also fails.
        for (int index = 0; index <= lastCore; index++) {
            int at = reference.indexOf(current.get(index));
            if (at < 0 || at <= previous) return null;
            previous = at;
        }

        // Everything after the core must be ours or appendable.
        for (String move : current.subList(lastCore + 1, current.size())) {
            if (!ours.contains(move) && !appendable.contains(move)) return null;
        }
        // Worked through with struck {x}: [a, b, c, o], where o is ours, returns true. [a, b, x,
        // c] returns false because every struck move is still present.
        return cut;
    }

    /** The defaults, followed by the intended entries of the current list that they lack. */
    public static List<String> target(List<String> current, List<String> now, Set<String> intended) {
        // With defaults [k, f], current [f, c1, k] and intended {c1}, the result is [k, f, c1].
        // The defaults come first in their own order, then the intended extras in the order
        // current has them.
        List<String> out = new ArrayList<>(now);
        for (String move : current) {
            if (intended.contains(move) && !out.contains(move)) out.add(move);
        }
        return out;
    }

    /**
     * added and removed are keyed by rewritten teacher in processing order. left names the
     * teachers that were judged but kept. recordChanged is true when apply wrote at least one
     * verdict. count is the number of rewritten lists, including reorder-only rewrites whose added
     * list is empty.
     */
    public record Outcome(Map<String, List<String>> added, Map<String, List<String>> removed, List<String> left,
            boolean recordChanged) {
        public int count() {
            return added.size();
        }
    }

    /**
     * Rewrites every concerned, not yet recorded list that has a recognised shape to its
     * target, leaves the others, and records the verdict per teacher.
     */
    public static Outcome apply(JsonObject offerLists, JsonObject record, Map<String, List<String>> baselineOffers,
            Map<String, List<String>> defaults, Set<String> baselineSkills, Map<String, List<String>> teacher) {
        Map<String, List<String>> added = new LinkedHashMap<>();
        Map<String, List<String>> removed = new LinkedHashMap<>();
        List<String> left = new ArrayList<>();
        boolean changed = false;
        // concerned returns a TreeSet, so teachers are processed in name order.
        for (String master : concerned(baselineOffers, defaults, teacher)) {
            List<String> now = defaults == null ? null : defaults.get(master);
            // A teacher the record already names was judged in an earlier run and is never judged
            // again. Teachers with no default list have nothing to compare against and are skipped
            // without a verdict.
            if (now == null || now.isEmpty() || record.has(master)) continue;
            // A missing key or a non-array value is skipped without writing a record entry, so a
            // later run looks at it again.
            if (!(offerLists.get(master) instanceof JsonArray entries)) continue;
            // Every path from here on writes a verdict into the record, which is why recordChanged
            // can be set at this point.
            changed = true;
            List<String> current = strings(entries);
            // A list holding any non-string entry is kept and recorded as KEPT.
            if (current == null) {
                left.add(master);
                record.addProperty(master, KEPT);
                continue;
            }
            List<String> old = baselineOffers == null ? null : baselineOffers.get(master);
            Set<String> struck = struckFrom(master);
            Set<String> ours = oursOn(master, teacher);
            Set<String> appendable = OfferRestore.appendable(now, baselineSkills);
            List<String> goal = target(current, now, intendedFor(master, teacher));
            // A list that already equals its target is recorded as CURRENT and not rewritten. The
            // second-start cases depend on this.
            if (goal.equals(current)) {
                record.addProperty(master, CURRENT);
                continue;
            }
            // Try the baseline first, then the current defaults.
            Boolean cut = shape(current, old, struck, ours, appendable);
            // A null baseline makes the first shape call return null, so only the defaults are
            // tried.
            if (cut == null) cut = shape(current, now, struck, ours, appendable);
            boolean marked = false;
            // marked is true when the list holds at least one of the teacher's own 1.4 moves or
            // intended entries.
            for (String move : current) marked |= ours.contains(move);
            // The list is kept when neither reference recognises it. It is also kept when it still
            // has its struck moves, or never had any, and carries no entry of the teacher's own,
            // as with a bare baseline list.
            if (cut == null || !(cut || marked)) {
                left.add(master);
                record.addProperty(master, KEPT);
                continue;
            }
            List<String> in = new ArrayList<>();
            List<String> out = new ArrayList<>();
            // Both diffs are empty when the list differs from its target only in order, and the
            // note then says reordered.
            for (String move : goal) if (!current.contains(move)) in.add(move);
            for (String move : current) if (!goal.contains(move)) out.add(move);
            JsonArray fresh = new JsonArray();
            goal.forEach(fresh::add);
            // The caller's offerLists object is changed in place, and the new array replaces the
            // old one under the same key.
            offerLists.add(master, fresh);
            added.put(master, in);
            removed.put(master, out);
            List<String> note = new ArrayList<>();
            for (String move : in) note.add("+" + move);
            for (String move : out) note.add("-" + move);
            // A verdict reads like "+kamehameha,-instant_transmission": the additions first, then
            // the removals, in target order and current order.
            record.addProperty(master, note.isEmpty() ? "reordered" : String.join(",", note));
        }
        return new Outcome(added, removed, left, changed);
    }

    /** Runs the built-in cases and returns what failed. */
    public static List<String> check() {
        List<String> complaints = new ArrayList<>();
        // The tails in every scenario come from this teacher map, so the expected lists follow
        // whatever courses it returns.
        Map<String, List<String>> teacher = SkillsInstaller.teachers();

        // The scenarios cover exactly the DMZ teachers, so concerned has to match that key set and
        // nothing more.
        if (!concerned(BASE, DMZ, teacher).equals(DMZ.keySet())) {
            complaints.add("the teachers concerned are " + concerned(BASE, DMZ, teacher)
                + ", the cases know " + DMZ.keySet());
        }

        // The old rule's cut on the defaults has to match the table.
        for (String master : DMZ.keySet()) {
            List<String> struck = new ArrayList<>();
            // Roshi's defaults hold kamehameha, which is struck from roshi because only tien owns
            // it, and BACK lists exactly that.
            for (String move : DMZ.get(master)) if (struckFrom(master).contains(move)) struck.add(move);
            if (!new TreeSet<>(struck).equals(new TreeSet<>(BACK.getOrDefault(master, List.of())))) {
                complaints.add("the old rule's cut for " + master + " is " + struck
                    + ", the table says " + BACK.get(master));
            }
        }

        Map<String, List<String>> fresh = new LinkedHashMap<>();
        Map<String, List<String>> freshFirst = new LinkedHashMap<>();
        Map<String, List<String>> cut213 = new LinkedHashMap<>();
        Map<String, List<String>> whole213 = new LinkedHashMap<>();
        Map<String, List<String>> cutAlpha = new LinkedHashMap<>();
        Map<String, List<String>> cutLate = new LinkedHashMap<>();
        // Every scenario map uses the same teacher keys. For roshi, with BACK [kamehameha], cut213
        // is jump, meditation, kicontrol followed by roshi's tail.
        for (String master : DMZ.keySet()) {
            List<String> tail = tail(master, teacher);
            List<String> back = BACK.getOrDefault(master, List.of());
            fresh.put(master, concat(DMZ.get(master), tail));
            freshFirst.put(master, DMZ.get(master));
            cut213.put(master, concat(without(BASE.get(master), back), tail));
            // With an empty tail this case is just the defaults, which is the same as fresh for
            // that teacher.
            whole213.put(master, tail.isEmpty() ? DMZ.get(master) : concat(BASE.get(master), tail));
            List<String> late = late(master);
            List<String> alpha = without(DMZ.get(master), late);
            // cutAlpha takes the defaults, removes the late entries and the struck moves, adds the
            // tail, and puts the late entries at the very end.
            cutAlpha.put(master, concat(concat(without(alpha, back), tail), late));
            cutLate.put(master, concat(cut213.get(master), late));
        }

        // R1: lists cut by the old rule.
        Map<String, List<String>> all = new LinkedHashMap<>(fresh);
        // Every cut list has to become its fresh list, every teacher has to count as changed, and
        // none may be left.
        expectAll(complaints, "R1 2.1.3 config", cut213, all, DMZ.keySet(),
            List.of(), teacher, Set.of());

        Map<String, List<String>> one = run(cut213, new JsonObject(), BASE, DMZ, BASE_SKILLS, teacher);
        // Frieza's baseline has instant_transmission and its defaults do not, so the rewrite must
        // drop it and put kicontrol first. Goku's first ten entries must equal its defaults, and
        // its own kamehameha_true must survive in the tail.
        if (one.get("frieza").contains("instant_transmission")
            || !one.get("frieza").get(0).equals("kicontrol")
            || !one.get("roshi").equals(List.of("jump", "meditation", "kicontrol",
                "kamehameha", "afterimage", "evil_containment_wave"))
            || !one.get("goku").subList(0, 10).equals(DMZ.get("goku"))
            || !one.get("goku").contains("kamehameha_true")) {
            complaints.add("R1 by hand: frieza " + one.get("frieza") + ", roshi "
                + one.get("roshi") + ", goku " + one.get("goku"));
        }

        // R2: a second start changes nothing, with or without the record.
        expectAll(complaints, "R2 second start, recorded", fresh, fresh,
            Set.of(), List.of(), teacher, DMZ.keySet());
        // When the record is lost, each fresh list already equals its target and is recorded as
        // CURRENT. Nothing is rewritten, but the record still changes.
        expectAll(complaints, "R2 second start, record lost", fresh, fresh,
            Set.of(), List.of(), teacher, Set.of());

        // R3: cut lists with the late entries moved to the end.
        Set<String> alphaChanged = new TreeSet<>(DMZ.keySet());
        // Kingkai has no struck or late entries, so its cutAlpha list already equals its fresh
        // list and is only recorded as CURRENT.
        alphaChanged.remove("kingkai");
        expectAll(complaints, "R3 2.2 alpha config", cutAlpha, all, alphaChanged,
            List.of(), teacher, Set.of());

        // R4: cut lists with the late entries appended.
        expectAll(complaints, "R4 2.1.3 cut, later appends", cutLate, all, DMZ.keySet(),
            List.of(), teacher, Set.of());

        // R5: fresh lists stay as they are.
        expectAll(complaints, "R5 fresh, first start", freshFirst, freshFirst,
            Set.of(), List.of(), teacher, Set.of());
        // Lists that are the defaults plus the tail equal their targets and must not move.
        expectAll(complaints, "R5 fresh", fresh, fresh,
            Set.of(), List.of(), teacher, Set.of());

        // R6: uncut baseline lists with the tail already appended.
        Set<String> wholeChanged = new TreeSet<>(DMZ.keySet());
        // For these teachers whole213 equals the defaults, which equals fresh, so they end up
        // CURRENT rather than changed.
        wholeChanged.removeIf(master -> tail(master, teacher).isEmpty());
        expectAll(complaints, "R6 2.1.3 config before 1.3", whole213, all, wholeChanged,
            List.of(), teacher, Set.of());

        // R7: lists edited by the operator are left alone.
        Map<String, List<String>> edited = new LinkedHashMap<>(cut213);
        // Each edit below adds or moves an entry, or drops one of the cut list's entries, and the
        // case expects all seven edited lists to come out unchanged and be reported as left.
        edited.put("roshi", concat(cut213.get("roshi"), List.of("fly")));
        edited.put("krillin", without(cut213.get("krillin"), List.of("kienzan")));
        edited.put("yamcha", List.of("ki_infusion", "kicontrol", "wolf_fang", "sokidan"));
        edited.put("gohan", concat(cut213.get("gohan"), List.of("kamehameha")));
        edited.put("piccolo", concat(List.of("galick_gun"), cut213.get("piccolo")));
        edited.put("goku", concat(cut213.get("goku").subList(0, 3),
            concat(List.of("kamehameha_true"), cut213.get("goku").subList(3, cut213.get("goku").size()))));
        edited.put("vegeta", concat(cut213.get("vegeta"), List.of("hakai")));
        Map<String, List<String>> editedAfter = new LinkedHashMap<>(all);
        // left is compared as a set in expectAll, so the order of this list does not matter.
        List<String> operator = List.of("goku", "gohan", "krillin", "piccolo", "roshi", "vegeta", "yamcha");
        operator.forEach(master -> editedAfter.put(master, edited.get(master)));
        Set<String> editedChanged = new TreeSet<>(DMZ.keySet());
        editedChanged.removeAll(operator);
        expectAll(complaints, "R7 operator's lists", edited, editedAfter, editedChanged,
            operator, teacher, Set.of());

        // R8: without the baseline only the defaults can be used.
        List<String> blindLeft = new ArrayList<>(new TreeSet<>(DMZ.keySet()));
        // Yamcha's baseline and default lists are identical, so only its cut list fits the
        // defaults' shape once the baseline is gone. Every other teacher is left.
        blindLeft.remove("yamcha");
        JsonObject blindOffers = json(cut213);
        // A null baseline map and a null skill set are passed so that apply relies on the defaults
        // alone.
        Outcome blind = apply(blindOffers, new JsonObject(), null, DMZ, null, teacher);
        // left comes back in name order, and blindLeft is built from a TreeSet, so comparing them
        // as lists is exact.
        if (!blind.added().keySet().equals(Set.of("yamcha")) || !blind.left().equals(blindLeft)) {
            complaints.add("R8 without the baseline: changed " + blind.added().keySet()
                + ", left " + blind.left());
        }

        // R9: Tien and Buu are never judged.
        JsonObject shared = json(Map.of(
            "tien", concat(DMZ_TIEN, List.of("kamehameha", "ki_barrage")),
            "buu", concat(DMZ_BUU, List.of("kamehameha_majin", "vanishing_ball"))));
        JsonObject sharedRecord = new JsonObject();
        // The SHARED exclusion keeps both teachers out of concerned, so the record must stay empty
        // and tien's extra moves must stay in place.
        apply(shared, sharedRecord, BASE, Map.of("tien", DMZ_TIEN, "buu", DMZ_BUU), BASE_SKILLS, teacher);
        if (!sharedRecord.keySet().isEmpty()
            || !list(shared, "tien").equals(concat(DMZ_TIEN, List.of("kamehameha", "ki_barrage")))) {
            complaints.add("R9 Tien or Buu were judged: " + sharedRecord.keySet()
                + ", tien " + list(shared, "tien"));
        }

        // R10: a bare baseline list is left alone.
        Map<String, List<String>> bare = new LinkedHashMap<>(fresh);
        // Roshi's bare baseline still carries the struck kamehameha, so shape returns false. With
        // none of roshi's own entries present, the list has to be left.
        bare.put("roshi", BASE.get("roshi"));
        Map<String, List<String>> bareAfter = new LinkedHashMap<>(fresh);
        bareAfter.put("roshi", BASE.get("roshi")); // intact
        expectAll(complaints, "R10 bare baseline", bare, bareAfter,
            Set.of(), List.of("roshi"), teacher, Set.of());
        return complaints;
    }

    /** Compares the built-in cases with the installed DragonMineZ configuration. */
    public static List<String> checkLive(Map<String, List<String>> liveBaseline,
            Set<String> liveBaselineSkills) {
        List<String> complaints = new ArrayList<>();
        // The offerings of a freshly constructed DragonMineZ SkillsConfig are compared entry by
        // entry with the DMZ table.
        Map<String, List<String>> offers = new SkillsConfig().getSkillOfferings();
        for (Map.Entry<String, List<String>> entry : DMZ.entrySet()) {
            if (!entry.getValue().equals(offers.get(entry.getKey()))) {
                complaints.add("DragonMineZ' offer for " + entry.getKey() + " changed: " + offers.get(entry.getKey()));
            }
            // A null live baseline gives one complaint for every teacher.
            if (liveBaseline == null || !BASE.get(entry.getKey()).equals(liveBaseline.get(entry.getKey()))) {
                complaints.add("DragonMineZ' baseline for " + entry.getKey() + " changed or unreadable: "
                    + (liveBaseline == null ? null : liveBaseline.get(entry.getKey())));
            }
            // The appendable set computed with the live baseline skills must match the one
            // computed with BASE_SKILLS, or the shape decisions of the built-in cases would no
            // longer hold for live data.
            if (!OfferRestore.appendable(DMZ.get(entry.getKey()), liveBaselineSkills)
                    .equals(OfferRestore.appendable(DMZ.get(entry.getKey()), BASE_SKILLS))) {
                complaints.add("DragonMineZ' baseline lets other entries count as appended to " + entry.getKey() + ": "
                    + OfferRestore.appendable(DMZ.get(entry.getKey()), liveBaselineSkills));
            }
            for (String move : DMZ.get(entry.getKey())) {
                // A default entry that TechniqueCatalog claims as ours would count toward marked
                // and ours in apply, so each one is reported.
                if (TechniqueCatalog.isOurs(move)) {
                    complaints.add(move + " counts as ours - onlyTheRightTeacher would take it off "
                        + entry.getKey() + " again");
                }
            }
        }
        // concerned is recomputed from the live baseline, live offerings and installed teachers,
        // and must still name exactly the DMZ teachers.
        Set<String> concerned = concerned(liveBaseline, offers, SkillsInstaller.teachers());
        if (!concerned.equals(DMZ.keySet())) {
            complaints.add("the teachers concerned are now " + concerned + ", the cases know " + DMZ.keySet());
        }
        return complaints;
    }

    // ── machinery ────────────────────────────────────────────────────────────

    private static Map<String, List<String>> run(Map<String, List<String>> before, JsonObject record,
            Map<String, List<String>> base, Map<String, List<String>> dmz,
            Set<String> skills, Map<String, List<String>> teacher) {
        // apply works on a JSON copy, and the record passed in is changed by it.
        JsonObject offers = json(before);
        apply(offers, record, base, dmz, skills, teacher);
        Map<String, List<String>> out = new LinkedHashMap<>();
        before.keySet().forEach(master -> out.put(master, list(offers, master)));
        return out;
    }

    /**
     * One scenario checks the resulting lists, that every teacher ends up recorded, the set of
     * rewritten teachers, the left teachers compared as a set, and the recordChanged flag.
     */
    private static void expectAll(List<String> complaints, String name, Map<String, List<String>> before,
            Map<String, List<String>> after, Set<String> changed, List<String> left,
            Map<String, List<String>> teacher, Set<String> recordedBefore) {
        JsonObject offers = json(before);
        JsonObject record = new JsonObject();
        // Teachers marked as recorded beforehand get KEPT, which makes apply skip them.
        recordedBefore.forEach(master -> record.addProperty(master, KEPT));
        Outcome done = apply(offers, record, BASE, DMZ, BASE_SKILLS, teacher);
        for (String master : before.keySet()) {
            if (!list(offers, master).equals(after.get(master))) {
                complaints.add(name + ", " + master + ": " + list(offers, master)
                    + ", expected " + after.get(master));
            }
            if (!record.has(master)) complaints.add(name + ", " + master + " not recorded");
        }
        if (!done.added().keySet().equals(changed)) {
            complaints.add(name + ": changed " + done.added().keySet()
                + ", expected " + changed);
        }
        if (!new TreeSet<>(done.left()).equals(new TreeSet<>(left))) {
            complaints.add(name + ": left " + done.left() + ", expected " + left);
        }
        // recordChanged is expected to be false exactly when every teacher was already recorded,
        // and true otherwise.
        if (done.recordChanged() == recordedBefore.containsAll(before.keySet())) {
            complaints.add(name + ": record changed " + done.recordChanged());
        }
    }

    private static boolean touches(List<String> list, Set<String> struck) {
        // A missing list touches nothing.
        if (list == null) return false;
        for (String move : list) if (struck.contains(move)) return true;
        return false;
    }

    /** The entries as strings, or null if any of them is not a string. */
    private static List<String> strings(JsonArray entries) {
        List<String> out = new ArrayList<>();
        for (JsonElement entry : entries) {
            // JSON nulls, objects, arrays, numbers and booleans all make the whole list
            // unreadable, not just that entry.
            if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()) return null;
            out.add(entry.getAsString());
        }
        return out;
    }

    /** The teacher's course followed by its form offers, without duplicates. */
    private static List<String> tail(String master, Map<String, List<String>> teacher) {
        // teacher must not be null here. The course comes first, then the form offers it does not
        // already contain.
        List<String> out = new ArrayList<>(teacher.getOrDefault(master, List.of()));
        for (String move : FORM_OFFERS.getOrDefault(master, List.of())) {
            if (!out.contains(move)) out.add(move);
        }
        return out;
    }

    private static List<String> late(String master) {
        List<String> out = new ArrayList<>();
        // Late entries keep the order they have in the defaults.
        for (String move : DMZ.get(master)) if (LATE.contains(move)) out.add(move);
        return out;
    }

    private static JsonObject json(Map<String, List<String>> lists) {
        JsonObject out = new JsonObject();
        lists.forEach((master, list) -> {
            JsonArray arr = new JsonArray();
            list.forEach(arr::add);
            out.add(master, arr);
        });
        return out;
    }

    private static List<String> list(JsonObject offers, String master) {
        List<String> out = new ArrayList<>();
        // Gson returns null for an absent key, and that case yields an empty list.
        JsonArray arr = offers.getAsJsonArray(master);
        if (arr != null) arr.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static List<String> without(List<String> list, List<String> gone) {
        List<String> out = new ArrayList<>(list);
        // removeAll drops every occurrence of each removed move.
        out.removeAll(gone);
        return out;
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    // ── data ─────────────────────────────────────────────────────────────────

    /** DragonMineZ' baseline offer lists. */
    static final Map<String, List<String>> BASE = Map.ofEntries(
        Map.entry("cell", List.of("kicontrol", "kimanipulation", "ki_infusion", "kiprotection", "defense_penetration",
            "healing_reduction", "kiboost", "kamehameha", "kienzan", "galick_gun", "masenko", "death_beam", "ki_barrage",
            "deadly_dance", "meteor")),
        Map.entry("frieza", List.of("fly", "jump", "sprint", "kisense", "meditation", "potentialunlock",
            "instant_transmission", "death_beam", "emperor_death_beam", "supernova", "kienzan_doble", "deadly_dance",
            "meteor")),
        Map.entry("gohan", List.of("kiboost", "kiprotection", "kisense", "masenko", "makkanko", "kamehameha", "ki_barrage")),
        Map.entry("goku", List.of("fly", "instant_transmission", "fusion", "kamehameha", "spiritbomb", "dragon_fist",
            "super_god_fist", "oozaru_fist")),
        Map.entry("kingkai", List.of("kaioken", "potentialunlock", "kimanipulation", "kaioken_attack", "spiritbomb")),
        Map.entry("krillin", List.of("sprint", "kisense", "kienzan", "kienzan_doble", "ki_barrage", "taiyoken",
            "deadly_dance")),
        Map.entry("piccolo", List.of("potentialunlock", "kicontrol", "masenko", "makkanko", "ki_barrage", "kienzan")),
        Map.entry("roshi", List.of("jump", "meditation", "kicontrol", "kamehameha")),
        Map.entry("trunks", List.of("kiboost", "kiprotection", "burning_attack", "galick_gun", "ki_barrage", "meteor")),
        Map.entry("vegeta", List.of("defense_penetration", "potentialunlock", "galick_gun", "big_bang", "final_flash",
            "final_explosion", "fake_moon", "deadly_dance_vegetto")),
        Map.entry("yamcha", List.of("kicontrol", "ki_infusion", "wolf_fang", "sokidan", "kamehameha", "ki_barrage")));

    /** DragonMineZ' default offer lists. */
    static final Map<String, List<String>> DMZ = Map.ofEntries(
        Map.entry("cell", List.of("kicontrol", "instant_transmission", "kimanipulation", "ki_infusion", "kiprotection",
            "defense_penetration", "healing_reduction", "kiboost", "kamehameha", "kienzan", "galick_gun", "masenko",
            "death_beam", "ki_barrage", "afterimage", "deadly_dance", "meteor", "android_combo", "perfect_rush")),
        Map.entry("frieza", List.of("kicontrol", "fly", "jump", "sprint", "kisense", "meditation", "potentialunlock",
            "death_beam", "emperor_death_beam", "supernova", "kienzan_doble", "deadly_dance", "meteor", "death_chaser")),
        Map.entry("gohan", List.of("kicontrol", "kiboost", "kiprotection", "kisense", "masenko", "makkanko", "kamehameha",
            "ki_barrage")),
        Map.entry("goku", List.of("kicontrol", "fly", "instant_transmission", "fusion", "kamehameha", "spiritbomb",
            "dragon_fist", "super_god_fist", "oozaru_fist", "beam_sword_slash")),
        Map.entry("kingkai", List.of("kicontrol", "kaioken", "potentialunlock", "kimanipulation", "kaioken_attack",
            "spiritbomb")),
        Map.entry("krillin", List.of("kicontrol", "sprint", "kisense", "kienzan", "kienzan_doble", "ki_barrage",
            "taiyoken", "afterimage", "deadly_dance")),
        Map.entry("piccolo", List.of("potentialunlock", "kicontrol", "masenko", "makkanko", "ki_barrage", "kienzan",
            "hellzone_grenade", "darkness_eye_beam")),
        Map.entry("roshi", List.of("jump", "meditation", "kicontrol", "kamehameha", "afterimage")),
        Map.entry("trunks", List.of("kicontrol", "kiboost", "kiprotection", "burning_attack", "heat_dome",
            "shining_sword_attack", "galick_gun", "ki_barrage", "meteor")),
        Map.entry("vegeta", List.of("kicontrol", "defense_penetration", "potentialunlock", "galick_gun", "big_bang",
            "final_flash", "final_explosion", "fake_moon", "deadly_dance_vegetto", "spirit_breaker",
            "spirit_breaking_cannon")),
        Map.entry("yamcha", List.of("kicontrol", "ki_infusion", "wolf_fang", "sokidan", "kamehameha", "ki_barrage")));

    /** What the old rule struck from each default list. */
    static final Map<String, List<String>> BACK = Map.of(
        "cell", List.of("kamehameha", "ki_barrage"),
        "gohan", List.of("kamehameha", "ki_barrage"),
        "goku", List.of("kamehameha"),
        "krillin", List.of("ki_barrage", "taiyoken"),
        "piccolo", List.of("ki_barrage"),
        "roshi", List.of("kamehameha"),
        "trunks", List.of("ki_barrage"),
        "yamcha", List.of("kamehameha", "ki_barrage"));

    /** The skill identifiers of DragonMineZ' baseline. */
    static final Set<String> BASE_SKILLS = Set.of("big_bang", "burning_attack", "deadly_dance", "deadly_dance_vegetto",
        "death_beam", "defense_penetration", "dragon_fist", "emperor_death_beam", "fake_moon", "final_explosion",
        "final_flash", "fly", "fusion", "galick_gun", "healing_reduction", "instant_transmission", "jump", "kaioken",
        "kaioken_attack", "kamehameha", "ki_barrage", "ki_infusion", "kiboost", "kicontrol", "kienzan", "kienzan_doble",
        "kimanipulation", "kiprotection", "kisense", "makkanko", "masenko", "meditation", "meteor", "oozaru_fist",
        "potentialunlock", "sokidan", "spiritbomb", "sprint", "super_god_fist", "supernova", "taiyoken", "wolf_fang");

    /** Default entries that the cases treat as added later. */
    static final Set<String> LATE = Set.of("beam_sword_slash", "android_combo", "perfect_rush",
        "darkness_eye_beam", "spirit_breaker", "death_chaser");

    /** Tien's and Buu's default lists for the shared case. */
    static final List<String> DMZ_TIEN = List.of("kicontrol", "taiyoken", "dodonpa", "kikoho", "neo_kikoho");
    /**
     * Buu's defaults hold neither of its 1.4 moves. The shared case appends kamehameha_majin and
     * vanishing_ball to them and expects the list to stay that way.
     */
    static final List<String> DMZ_BUU = List.of("assault_rain", "gum_punch", "mystic_ball", "sleep_recovery",
        "candy_beam", "gum_bind");
}
