package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.config.SkillsConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Getting back the teachers' DragonMineZ offers that our own offer lists replaced.
 */
public final class OfferRestore {

    private OfferRestore() { }

    /**
     * The DragonMineZ offers of a master that are not in the baseline skills, so DragonMineZ may have appended
     * them to our list. Without an offer or a baseline nothing counts as appended.
     */
    public static Set<String> appendable(List<String> dmz, Set<String> baselineSkills) {
        // LinkedHashSet keeps DragonMineZ' order and drops duplicate ids.
        Set<String> out = new LinkedHashSet<>();
        if (dmz == null || baselineSkills == null) return out;
        for (String id : dmz) {
            if (!baselineSkills.contains(id)) out.add(id);
        }
        return out;
    }

    /**
     * The DragonMineZ techniques missing from the current offer - but only for a master not seen before, whose
     * offer starts with one of ours and holds nothing but ours and DragonMineZ entries that count as appended.
     * Any other offer is left untouched.
     */
    public static List<String> missing(List<String> current, List<String> ours, List<String> dmz,
                                       Set<String> appendable, boolean seenBefore) {
        // Any null or empty input, or a master seen before, restores nothing.
        if (seenBefore || dmz == null || dmz.isEmpty() || current == null || current.isEmpty() || ours == null) {
            return List.of();
        }
        // An offer opening with anything not ours counts as changed by the player, for example one
        // starting with gum_punch (U5).
        if (!ours.contains(current.get(0))) return List.of();
        for (String id : current) {
            // A foreign entry passes only if it is appendable and in DragonMineZ' list. Any other
            // entry, such as "jump", or kicontrol, which is in the baseline, leaves the whole
            // offer untouched.
            boolean dmzAppend = appendable != null && appendable.contains(id) && dmz.contains(id);
            if (!ours.contains(id) && !dmzAppend) return List.of();
        }
        List<String> back = new ArrayList<>();
        for (String id : dmz) {
            // The result keeps DragonMineZ' order and holds no duplicates. If DragonMineZ' offers
            // are already all present, it is empty.
            if (!current.contains(id) && !back.contains(id)) back.add(id);
        }
        return back;
    }

    /** DragonMineZ' offers first, then the current entries not among them. */
    public static List<String> rebuilt(List<String> current, List<String> dmz) {
        // dmz must not be null. Example: current [kamehameha_majin, vanishing_ball, mystic_ball]
        // gives the six Buu offers, then kamehameha_majin and vanishing_ball.
        List<String> out = new ArrayList<>(dmz);
        for (String id : current) {
            if (!out.contains(id)) out.add(id);
        }
        return out;
    }

    /** What one run gave back per master, and whether the record of seen masters changed. */
    public record Outcome(Map<String, List<String>> restored, boolean seenChanged) {
        public int count() {
            int n = 0;
            // This is the total number of restored entries over all masters, not the number of
            // masters.
            for (List<String> entries : restored.values()) n += entries.size();
            return n;
        }
    }

    /**
     * Restores the DragonMineZ offers of every master of ours not yet recorded in {@code seen}, rewriting its
     * entry in {@code offerLists}, and records each master looked at, whether or not anything was restored.
     */
    public static Outcome apply(JsonObject offerLists, Map<String, List<String>> teacher, JsonObject seen,
                                Map<String, List<String>> defaults, Set<String> baselineSkills) {
        Map<String, List<String>> restored = new LinkedHashMap<>();
        boolean changed = false;
        for (Map.Entry<String, List<String>> e : teacher.entrySet()) {
            String master = e.getKey();
            List<String> dmz = defaults == null ? null : defaults.get(master);
            JsonArray entries = offerLists.getAsJsonArray(master);
            // Masters skipped here are not recorded and do not set changed, so a later run looks
            // at them again.
            if (dmz == null || dmz.isEmpty() || entries == null || seen.has(master)) continue;

            List<String> current = new ArrayList<>();
            entries.forEach(entry -> current.add(entry.getAsString()));
            // seenBefore is false because the seen record was already tested above.
            List<String> back = missing(current, e.getValue(), dmz, appendable(dmz, baselineSkills), false);
            if (!back.isEmpty()) {
                JsonArray fresh = new JsonArray();
                rebuilt(current, dmz).forEach(fresh::add);
                offerLists.add(master, fresh);
                restored.put(master, back);
            }
            // The master is recorded even when nothing came back, so a player's later edit is
            // never undone on a following start.
            seen.addProperty(master, String.join(",", dmz));
            changed = true;
        }
        return new Outcome(restored, changed);
    }

    // DragonMineZ' offers of the two teachers
    static final List<String> DMZ_BUU = List.of("assault_rain", "gum_punch", "mystic_ball",
            "sleep_recovery", "candy_beam", "gum_bind");
    static final List<String> DMZ_TIEN = List.of("kicontrol", "taiyoken", "dodonpa", "kikoho", "neo_kikoho");
    // the baseline skills the cases below are run against
    static final Set<String> BASELINE = Set.of("kicontrol", "taiyoken", "kamehameha", "ki_barrage", "jump", "fly", "meditation");

    public static List<String> check() {
        List<String> complaints = new ArrayList<>();
        // the cases below assume these entries of ours
        List<String> buu = SkillsInstaller.oursFor("buu");
        List<String> tien = SkillsInstaller.oursFor("tien");
        // The cases hard-code these lists. On a mismatch they are not run, because their failures
        // would mislead.
        if (!buu.equals(List.of("kamehameha_majin", "vanishing_ball"))
                || !tien.equals(List.of("dodonpa", "taiyoken", "kamehameha", "ki_barrage"))) {
            complaints.add("our own Buu or Tien entries changed - the cases below no longer describe the game: " + buu + ", " + tien);
            return complaints;
        }
        List<String> freshBuu = concat(DMZ_BUU, buu);
        // freshTien is DMZ_TIEN followed by Tien's own entries not already in it: kamehameha and
        // ki_barrage.
        List<String> freshTien = List.of("kicontrol", "taiyoken", "dodonpa", "kikoho", "neo_kikoho",
                "kamehameha", "ki_barrage");

        // U1: our own lists alone get DragonMineZ' offers back in front
        expect(complaints, "U1 Buu, 2.1.3 config", pass("buu", buu, buu, false), freshBuu);
        expect(complaints, "U1 Tien, 2.1.3 config", pass("tien", tien, tien, false), freshTien);

        // U2: our own list with DragonMineZ' appends on top
        List<String> appendedBuu = concat(buu, List.of("mystic_ball", "candy_beam", "gum_bind"));
        expect(complaints, "U2 Buu, pre-ffdda4a0 config", pass("buu", appendedBuu, buu, false), freshBuu);
        // the old rule is expected to restore nothing for this list
        if (!SkillsInstaller.toRestore(appendedBuu, buu, DMZ_BUU, false).isEmpty()) {
            complaints.add("U2 control: the old rule was meant to miss this list, and it no longer does - the case proves nothing");
        }

        // U3: an appended kikoho Tien already has
        expect(complaints, "U3 Tien with kikoho appended", pass("tien", concat(tien, List.of("kikoho")), tien, false), freshTien);

        // U4: a second start leaves the restored offers as they are, with or without the record
        expect(complaints, "U4 Buu second start", pass("buu", freshBuu, buu, true), freshBuu);
        expect(complaints, "U4 Buu second start, record lost", pass("buu", freshBuu, buu, false), freshBuu);
        expect(complaints, "U4 Tien second start", pass("tien", freshTien, tien, true), freshTien);

        // U5: an offer the player changed is not touched
        expect(complaints, "U5 Buu with jump", pass("buu", List.of("kamehameha_majin", "jump"), buu, false), List.of("kamehameha_majin", "jump", "vanishing_ball"));
        expect(complaints, "U5 Buu opening with gum_punch", pass("buu", List.of("gum_punch", "kamehameha_majin"), buu, false), List.of("gum_punch", "kamehameha_majin", "vanishing_ball"));
        expect(complaints, "U5 Tien with kicontrol by hand", pass("tien", concat(tien, List.of("kicontrol")), tien, false), concat(tien, List.of("kicontrol")));
        // a master already recorded is not restored again
        expect(complaints, "U5 Buu recorded, ours alone", pass("buu", buu, buu, true), buu);

        // U6: a complete offer stays as it is
        expect(complaints, "U6 fresh Buu", pass("buu", freshBuu, buu, false), freshBuu);
        List<String> recorded = concat(List.of("assault_rain", "gum_punch", "sleep_recovery"), concat(buu, List.of("mystic_ball", "candy_beam", "gum_bind")));
        // U7: a recorded master's mixed offer stays as it is
        expect(complaints, "U7 1b139bfc Buu recorded", pass("buu", recorded, buu, true), recorded);

        // U8: without a baseline nothing counts as appended
        if (!missing(appendedBuu, buu, DMZ_BUU, appendable(DMZ_BUU, null), false).isEmpty()
                || !missing(buu, buu, DMZ_BUU, appendable(DMZ_BUU, null), false).equals(DMZ_BUU)) {
            complaints.add("U8 without a baseline the rule is not the strict one of before");
        }

        // the baseline itself: only Tien's entries outside it may count as appended
        if (!appendable(DMZ_TIEN, BASELINE).equals(Set.of("dodonpa", "kikoho", "neo_kikoho"))) {
            complaints.add("only dodonpa, kikoho and neo_kikoho may count as appended to Tien, not " + appendable(DMZ_TIEN, BASELINE));
        }
        return complaints;
    }

    /** The same assumptions checked against the DragonMineZ of this build and its baseline file. */
    public static List<String> checkLive() {
        List<String> complaints = new ArrayList<>();
        Map<String, List<String>> offers = new SkillsConfig().getSkillOfferings();
        // List equality also compares order, so reordered DragonMineZ offers are reported too.
        if (!DMZ_BUU.equals(offers.get("buu")) || !DMZ_TIEN.equals(offers.get("tien"))) {
            complaints.add("DragonMineZ' offers changed: buu " + offers.get("buu")
                    + ", tien " + offers.get("tien"));
        }
        Set<String> baseline = SkillsInstaller.baselineSkills();
        if (baseline == null) {
            complaints.add("DragonMineZ' baseline previousConfigs/skills.json is unreadable - its appends count as nobody's");
        } else if (!appendable(DMZ_BUU, baseline).equals(new java.util.LinkedHashSet<>(DMZ_BUU))
                || !appendable(DMZ_TIEN, baseline).equals(appendable(DMZ_TIEN, BASELINE))) {
            complaints.add("DragonMineZ' baseline lets other entries count as appended: buu "
                    + appendable(DMZ_BUU, baseline) + ", tien " + appendable(DMZ_TIEN, baseline));
        }
        return complaints;
    }

    /** One master run through the guard: the offer afterwards, with markers for a missing record or outcome. */
    private static List<String> pass(String master, List<String> list, List<String> ours, boolean seenBefore) {
        JsonObject offers = new JsonObject();
        JsonArray arr = new JsonArray();
        list.forEach(arr::add);
        offers.add(master, arr);
        JsonObject seen = new JsonObject();
        if (seenBefore) seen.addProperty(master, "recorded");
        Map<String, List<String>> defaults = Map.of("buu", DMZ_BUU, "tien", DMZ_TIEN);
        Outcome done = apply(offers, Map.of(master, ours), seen, defaults, BASELINE);
        // the offer as written, with any of our entries it lacks added after it
        List<String> out = new ArrayList<>();
        offers.getAsJsonArray(master).forEach(e -> out.add(e.getAsString()));
        // Missing ours are appended, so an offer that lost them shows up as a mismatch.
        for (String id : ours) if (!out.contains(id)) out.add(id);
        // The markers turn a missing record or outcome into a list mismatch in expect().
        if (!seen.has(master)) out.add("<not recorded>");
        if (done == null) out.add("<no outcome>");
        return out;
    }

    private static void expect(List<String> complaints, String name, List<String> got, List<String> wanted) {
        if (!got.equals(wanted)) complaints.add(name + ": " + got + ", expected " + wanted);
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }
}
