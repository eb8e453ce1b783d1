package com.nornelio.dmzsparking.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.compat.OverhaulForms;
import com.nornelio.dmzsparking.compat.OverhaulGate;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Prepares this instance's DragonMineZ config for the forms mod and reports what it
 * changed.
 */
public final class FormSetup {
    /**
     * profileKept holds the keys of hand-edited forms that the profile left alone. Both profile
     * fields stay 0 and empty whenever Overhaul is present.
     */
    public record Report(List<String> changes, int profileMoved, List<String> profileKept) {
        /**
         * A pass that only left edited forms alone does not count as changed.
         */
        public boolean changed() {
            return !changes.isEmpty() || profileMoved > 0;
        }
    }

    private FormSetup() {
    }

    /** The pass without a directory for the mod's own records and backups. */
    public static Report run(Path dmzRoot, ClassLoader loader, boolean bundleChanged,
                             Set<String> recorded, String profile) throws IOException {
        return run(dmzRoot, null, loader, bundleChanged, recorded, profile);
    }

    /**
     * The whole pass. {@code configRoot} holds the mod's own files - the judged record
     * and the backups - and may be null, in which case no backups are kept and Overhaul
     * is treated as absent.
     *
     * @param profile the balance profile to apply when Overhaul is absent
     */
    public static Report run(Path dmzRoot, Path configRoot, ClassLoader loader,
                             boolean bundleChanged, Set<String> recorded,
                             String profile) throws IOException {
        ConfigWorkspace work = new ConfigWorkspace(dmzRoot);
        JsonObject judged = configRoot == null ? null : OwnShape.readJudged(configRoot);
        // judged is written back only when its entry count differs afterwards. A step that
        // replaces a value but keeps the count does not get it saved.
        int judgedBefore = judged == null ? 0 : judged.size();
        // Without configRoot, Overhaul counts as absent even when it is installed.
        boolean overhaul = configRoot != null && OverhaulGate.present();
        PricelessMigration.apply(work, configRoot == null ? null : configRoot.resolve("dmzsparking").resolve("backup"), overhaul);
        BlueOrder.apply(work, configRoot == null ? null : configRoot.resolve("dmzsparking").resolve("backup"));
        // FormRules is the only step that receives judged and may add to it. The check at the end
        // depends on that.
        FormRules.apply(work, loader, bundleChanged, recorded, judged, overhaul);
        DivineRemoval.apply(work, configRoot == null ? null : configRoot.resolve("dmzsparking").resolve("backup"));
        GiantStack.apply(work, configRoot == null ? null : configRoot.resolve("dmzsparking").resolve("backup"), overhaul);
        MajinOrder.apply(work, configRoot == null ? null : configRoot.resolve("dmzsparking").resolve("backup"));
        AndroidLines.apply(work, configRoot == null ? null : configRoot.resolve("dmzsparking").resolve("backup"));
        OwnLooks.apply(work, configRoot == null ? null : configRoot.resolve("dmzsparking").resolve("backup"));
        InstinctEgoStack.apply(work, loader, configRoot == null ? null : configRoot.resolve("dmzsparking").resolve("backup"));
        SkillEntries.apply(work);
        // The profile migration below runs after commit because it reads and writes files on disk
        // directly, not through work. Before commit, it would not see the staged changes.
        work.commit();
        if (judged != null && judged.size() != judgedBefore) {
            OwnShape.writeJudged(configRoot, judged);
        }
        // A copy, so the lines added below stay out of the workspace journal.
        List<String> changes = new ArrayList<>(work.journal());
        if (!overhaul) {
            // Without Overhaul the chosen balance profile decides the numbers.
            FormProfileMigration.Result profiled = FormProfileMigration.apply(dmzRoot, loader, profile);
            return new Report(changes, profiled.updated(), profiled.editedNames());
        }
        // With Overhaul, our forms move onto its scale only when the applyFormProfile
        // switch is on.
        if (overhaulStep(true, SparkingServerConfig.overhaulApplyFormProfile(),
                true) == OverhaulStep.APPLY) {
            Map<String, byte[]> current = new LinkedHashMap<>();
            Map<String, byte[]> planned = new LinkedHashMap<>();
            // planForced overlays Overhaul's numbers onto every form the profile names, including
            // forms edited by hand.
            FormProfileMigration.planForced(dmzRoot, loader, FormProfileMigration.OVERHAUL)
                    .forEach((file, both) -> {
                        current.put(file, both[0]);
                        planned.put(file, both[1]);
                    });
            // configRoot is non-null here, since overhaul requires it.
            Path backups = configRoot.resolve("dmzsparking").resolve("backup");
            for (OverhaulForms.Change change : OverhaulForms.commit(dmzRoot, backups, current, planned, "our forms on Overhaul's scale")) {
                changes.add(change.file()
                                + ": our forms set to profile " + FormProfileMigration.OVERHAUL
                                + " ([overhaul] applyFormProfile)");
            }
            for (OverhaulForms.Change change : OverhaulForms.applyToExisting(dmzRoot, backups)) {
                changes.add(change.file() + ": DragonMineZ' forms set to Overhaul's defaults ([overhaul] applyFormProfile)");
            }
        }
        // Forced writes show up only as lines in changes; profileMoved stays 0.
        return new Report(changes, 0, List.of());
    }

    /** The outcomes of the Overhaul gate, named once so the gate and its test read one table. */
    enum OverhaulStep {
        /** No Overhaul: the balance profile decides. */
        PROFILE,
        /** Overhaul's values stay, nothing is forced. */
        KEEP,
        /** Our forms step into Overhaul's scale, forced. */
        APPLY
    }

    /**
     * Which way the forms go, given Overhaul's presence, the applyFormProfile switch and
     * whether a real config is in reach.
     */
    static OverhaulStep overhaulStep(boolean overhaul, boolean applySwitch, boolean realConfig) {
        // Without Overhaul the result is PROFILE, whatever the other two flags say. APPLY needs
        // both the switch and a real config.
        return !overhaul ? OverhaulStep.PROFILE
                : applySwitch && realConfig ? OverhaulStep.APPLY : OverhaulStep.KEEP;
    }

    /**
     * Self-checks of the setup's write paths. Empty when every check passes.
     */
    public static List<String> writePathCheck() {
        // Every check adds its failure messages; an empty list means all of them passed.
        List<String> wrong = new ArrayList<>(FormRules.writePathCheck());
        wrong.addAll(PricelessMigration.check());
        return wrong;
    }

    public static List<String> overhaulCheck() {
        // The gate table: without Overhaul the profile decides; with it, only the
        // switch together with a real config forces Overhaul's scale.
        List<String> wrong = new ArrayList<>();
        if (overhaulStep(false, true, true) != OverhaulStep.PROFILE
                || overhaulStep(false, false, true) != OverhaulStep.PROFILE) {
            wrong.add("without Overhaul the balance profile no longer decides");
        }
        if (overhaulStep(true, false, true) != OverhaulStep.KEEP
                || overhaulStep(true, true, false) != OverhaulStep.KEEP
                || overhaulStep(true, true, true) != OverhaulStep.APPLY) {
            wrong.add("Overhaul's scale reaches existing forms without the switch, or the switch does nothing");
        }
        ClassLoader loader = FormSetup.class.getClassLoader();
        try {
            Map<String, JsonObject> oh = FormProfileMigration.profile(loader, FormProfileMigration.OVERHAUL);
            Map<String, JsonObject> sp = FormProfileMigration.profile(loader, "sparking");
            if (oh == null || sp == null) {
                // This returns the one message alone and drops any gate failures already gathered.
                return List.of("the overhaul or sparking profile is missing from the jar");
            }
            for (Map.Entry<String, JsonObject> e : oh.entrySet()) {
                JsonObject entry = e.getValue();
                for (String field : FormProfileMigration.FIELDS) {
                    // A value that is not a number throws here. The catch below then reports it as
                    // "profiles unreadable".
                    if (!entry.has(field) || !Double.isFinite(entry.get(field).getAsDouble())) {
                        wrong.add("overhaul profile " + e.getKey() + " lacks " + field);
                    }
                }
                if (!entry.has("_datei") || !entry.has("_bezug")) {
                    wrong.add("overhaul profile " + e.getKey() + " names no file or no reference form");
                }
                // Where a factor is recorded, the first four scalars must be the sparking
                // value times that factor, capped by _deckel where one is given.
                if (entry.has("_faktor") && sp.containsKey(e.getKey())) {
                    JsonArray factor = entry.getAsJsonArray("_faktor");
                    // Index i in _faktor pairs with FIELDS[i], the first four scalars; energyDrain
                    // and maxStatsMultiplier are not checked. For example, a sparking value of 2.0
                    // with factor 1.5 expects 3.0, or 2.8 with a _deckel of 2.8. The 0.006 slack
                    // allows values rounded to two decimals.
                    for (int i = 0; i < 4; i++) {
                        String field = FormProfileMigration.FIELDS[i];
                        double expected = sp.get(e.getKey()).get(field).getAsDouble() * factor.get(i).getAsDouble();
                        if (entry.has("_deckel")) {
                            expected = Math.min(expected, entry.get("_deckel").getAsDouble());
                        }
                        if (Math.abs(expected - entry.get(field).getAsDouble()) > 0.006) {
                            wrong.add("overhaul profile " + e.getKey() + " " + field + " is not ours scaled by its reference");
                        }
                    }
                }
            }
            for (String key : FormBundle.ownForms(loader)) {
                if (!oh.containsKey(key)) {
                    wrong.add("our form " + key + " has no Overhaul scale");
                }
            }
            double lb = oh.get("oozaru.supersaiyan4lb").get("strMultiplier").getAsDouble();
            double ssj5 = oh.get("dmzsparking_af.ssj5").get("strMultiplier").getAsDouble();
            // Written as !(a > b) so that a NaN also fails.
            if (!(ssj5 > lb) || !(sp.get("dmzsparking_af.ssj5").get("strMultiplier").getAsDouble()
                    > sp.get("oozaru.supersaiyan4lb").get("strMultiplier").getAsDouble())) {
                wrong.add("Super Saiyan 5 is not above Limit Breaker on both scales");
            }
            // The overlay on a customized form: the named value set once, a field the
            // entry does not name kept, and the book-keeping never carried into a file.
            JsonObject form = new JsonObject();
            // The form holds one named scalar and one field the entry never names. The first
            // overlay must change something and the second nothing.
            form.addProperty("strMultiplier", 5.09);
            form.addProperty("hairColor", "#450815");
            JsonObject entry = oh.get("oozaru.supersaiyan4lb");
            int first = FormProfileMigration.overlay(form, entry);
            if (first == 0
                    || FormProfileMigration.overlay(form, entry) != 0
                    || form.get("strMultiplier").getAsDouble() != lb
                    || !"#450815".equals(form.get("hairColor").getAsString())
                    || form.has("_datei")) {
                wrong.add("the Overhaul profile multiplies, reaches a field it does not name, or writes its bookkeeping");
            }
            // Overhaul's seven prices extend by two -1 rungs; a list that is not
            // Overhaul's is left untouched.
            if (!FormRules.overhaulExtended("saiyan", "superforms",
                            prices(13000, 21000, 31000, 52000, 65000, 78000, 104000),
                            FormRules.RACE_PRICES.stream()
                                    .filter(r -> r.race().equals("saiyan") && r.skill().equals("superforms"))
                                    .findFirst().orElseThrow().prices(),
                            List.of(13000, 21000, 31000, 52000, 65000, 78000, 104000))
                            .equals(List.of(13000, 21000, 31000, 52000, 65000, 78000, 104000, -1, -1))
                    || FormRules.overhaulExtended("saiyan", "superforms",
                            prices(1, 2, 3), List.of(13000), List.of(1, 2, 3)) != null
                    || FormRules.overhaulExtended("saiyan", "superforms",
                            prices(13000, 21000, 31000, 52000, 65000, 78000, 104000),
                            List.of(13000, 21000, 31000, 42000, 52000, 65000, 78000, 104000, 150000, 250000), null) != null) {
                wrong.add("with Overhaul our SSJ4 FP/LB prices do not follow Overhaul's seven, or reach a list that is not Overhaul's");
            }
            // The Overhaul profile must unlock these two forms at skill levels 8 and 9.
            if (oh.get("oozaru.supersaiyan4fp").get("unlockOnSkillLevel").getAsInt() != 8
                    || oh.get("oozaru.supersaiyan4lb").get("unlockOnSkillLevel").getAsInt() != 9) {
                wrong.add("with Overhaul SSJ4 FP/LB do not follow Overhaul's SSJ4 at level 7");
            }
        } catch (Exception unreadable) {
            // Any throw inside the try, such as a missing key or a non-number, becomes this one
            // line after the messages gathered so far.
            wrong.add("profiles unreadable: " + unreadable);
        }
        return wrong;
    }

    /** The given prices as a JSON array. */
    private static JsonArray prices(int... values) {
        JsonArray out = new JsonArray();
        for (int v : values) {
            out.add(v);
        }
        return out;
    }

    /**
     * Sends the setup's log lines to debug instead of info.
     */
    public static void quiet(boolean quiet) {
        // This is a static flag, so it holds for every later run until it is set again.
        // FormProfileMigration.apply reads it to choose between debug and info.
        ConfigWorkspace.quiet = quiet;
    }

    /**
     * The follow-up gate, in seconds.
     */
    public static double followUpGate() {
        return 25.0;
    }
}
