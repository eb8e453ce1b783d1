/*
 * Decides, for each form in TARGETS, whether the running config entry should receive the look
 * shipped in the jar, and applies it. apply() reads the config entry, today's shipped form and
 * every old shipped version, then asks verdict() to classify the entry. For an untouched old
 * version it backs the file up and copies every non-balance field through relook(). Balance
 * fields, meaning the profile fields and the unlock level, are skipped by both look() and
 * relook(). Entries matching no version are only reported, and check() runs the same path on
 * copies of every old version.
 */
package com.nornelio.dmzsparking.form;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every look we ever shipped, measured against its inventory entry. The entry wears the look the
 * installed jar carries - unless the running pack still shows an older version of ours, untouched,
 * in which case it is updated. Balance fields do not count as look: numbers the pack moved
 * stay moved. Anything that resembles none of our versions is left alone - it is somebody's own.
 */
public final class OwnLooks {
    /** Where our own old shipped versions lie in the jar. */
    private static final String OLD_ROOT = "/data/dmzsparking/altfassungen/vorab/";

    /**
     * config is the path inside the workspace, shipped the classpath resource holding today's
     * forms, and versions the file names under OLD_ROOT without .json; group plus form name keys
     * the profiles and the report ids.
     */
    record Target(String config, String shipped, String group, List<String> forms, List<String> versions) {
    }

    /**
     * check() reads TARGETS.get(0) as the majincells target and get(1) as the oozaru target, so
     * reordering this list changes what those checks test.
     */
    static final List<Target> TARGETS = List.of(
            new Target("races/human/forms/majincells.json",
                    "/dmzsparking/dmzconfig/races/human/forms/majincells.json",
                    "majincells", List.of("trueform", "ravenous", "connoisseur", "soullink", "perfectfeast"),
                    List.of("majincells.19475710", "majincells.154b5d31", "majincells.2c4e3d42")),
            new Target("races/saiyan/forms/oozaru.json",
                    "/dmzsparking/formadds/saiyan/oozaru.json",
                    "oozaru", List.of("supersaiyan4fp", "supersaiyan4lb"),
                    List.of("oozaru.1f7640a9", "oozaru.adc4c7b0", "oozaru.1a5786c6",
                            "oozaru.72bfabff", "oozaru.c5ff057a", "oozaru.4687d7ab")));

    enum Verdict {ABSENT, CURRENT, OURS, FOREIGN}

    private OwnLooks() {
    }

    /** Absent, already today's look, an untouched version of ours, or somebody's own. */
    static Verdict verdict(JsonObject standing, JsonObject now, List<JsonObject> before,
                           List<JsonObject> profiles) {
        // A missing entry is decided before anything else.
        if (standing == null) return Verdict.ABSENT;
        // The entry already wears today's look.
        if (now != null && OwnShape.same(look(standing, now), look(now, now))) return Verdict.CURRENT;
        // Versions are tried in list order, and null ones, from resources that could not be read,
        // are skipped.
        for (JsonObject old : before)
            if (old != null && OwnShape.untouched(standing, old, profiles, false)) return Verdict.OURS;
        return Verdict.FOREIGN;
    }

    /** The entry's look: every non-balance field that the shape has. */
    static JsonObject look(JsonObject entry, JsonObject shape) {
        // Fields absent from the entry are left out rather than set, so an entry lacking a field
        // differs from one that holds it.
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> field : shape.entrySet()) {
            if (balance(field.getKey())) continue;
            JsonElement there = entry.get(field.getKey());
            if (there != null) out.add(field.getKey(), there.deepCopy());
        }
        return out;
    }

    /**
     * Writes each non-balance field of now that differs into standing and returns how many
     * changed; fields only in standing stay, and balance fields are never touched.
     */
    static int relook(JsonObject standing, JsonObject now) {
        int changed = 0;
        for (Map.Entry<String, JsonElement> field : now.entrySet()) {
            if (balance(field.getKey()) || OwnShape.same(standing.get(field.getKey()), field.getValue()))
                continue;
            standing.add(field.getKey(), field.getValue().deepCopy());
            changed++;
        }
        return changed;
    }

    /** Balance fields: the profile fields and the unlock level. */
    private static boolean balance(String field) {
        for (String f : FormProfileMigration.FIELDS) if (f.equals(field)) return true;
        return field.equals("unlockOnSkillLevel");
    }

    /**
     * Returns null when the resource is missing, unreadable or not JSON, or has no forms object; a
     * member that is not an object throws, and the catch turns that into null too.
     */
    static JsonObject form(String resource, String form) {
        try (java.io.InputStream in = OwnLooks.class.getResourceAsStream(resource)) {
            if (in == null) return null;
            JsonObject forms = com.google.gson.JsonParser
                    .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("forms");
            return forms == null ? null : forms.getAsJsonObject(form);
        } catch (Exception unreadable) {
            return null;
        }
    }

    static void apply(ConfigWorkspace work, java.nio.file.Path backups) {
        // Without a backup directory nothing is changed.
        if (backups == null) return;
        java.nio.file.Path backup = backups.resolve("own-looks-"
                + java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter
                .ofPattern("yyyyMMdd-HHmmss")));
        // saved is passed to every backup call of this run, across all targets.
        java.util.Set<String> saved = new java.util.HashSet<>();
        for (Target t : TARGETS) {
            JsonObject root = work.present(t.config()) ? work.read(t.config()) : null;
            JsonObject forms = root != null && root.has("forms") && root.get("forms").isJsonObject()
                    ? root.getAsJsonObject("forms") : null;
            if (forms == null) continue;
            List<String> moved = new ArrayList<>();
            for (String name : t.forms()) {
                JsonObject standing = forms.has(name) && forms.get(name).isJsonObject()
                        ? forms.getAsJsonObject(name) : null;
                JsonObject now = form(t.shipped(), name);
                List<JsonObject> before = t.versions().stream()
                        .map(v -> form(OLD_ROOT + v + ".json", name)).toList();
                // Profiles are looked up by group and form name joined with a dot.
                switch (verdict(standing, now, before, OwnShape.profiles(t.group() + "." + name))) {
                    case OURS -> {
                        // If the backup fails, the method returns at once, leaving this and every
                        // later target untouched, with no edit recorded for this config.
                        if (!DivineRemoval.backup(work.root(), backup, t.config(), saved,
                                "the new look of our forms")) return;
                        // A form counts as moved only if at least one field changed.
                        if (relook(standing, now) > 0) moved.add(name);
                    }
                    case FOREIGN -> {
                        // The warning is keyed by group and form for ReportOnce, and quiet
                        // suppresses it.
                        if (com.nornelio.dmzsparking.ReportOnce.first("own-look-foreign-" + t.group() + "." + name)
                                && !ConfigWorkspace.quiet)
                            com.nornelio.dmzsparking.DMZSparking.LOGGER.warn(
                                    "[Forms] {}.{} differs from every version DMZSparking shipped - its look is left as it is. Remove the entry to get the new look.",
                                    t.group(), name);
                    }
                    case ABSENT, CURRENT -> {
                    }
                }
            }
            // One edit record per config names every moved form, joined by commas.
            if (!moved.isEmpty()) work.edited(t.config(), "new look of our " + String.join(", ", moved)
                    + " (an earlier version of ours, numbers kept), backup in " + backup);
        }
    }

    /** The self-test: every old version of ours is recognised and relooked, an edited entry is left alone. */
    public static java.util.List<String> check() {
        java.util.List<String> wrong = new java.util.ArrayList<>();
        for (Target t : TARGETS) for (String name : t.forms()) {
            JsonObject now = form(t.shipped(), name);
            if (now == null) {
                wrong.add(t.group() + "." + name + " is not in the jar");
                continue;
            }
            List<JsonObject> before = t.versions().stream().map(v -> form(OLD_ROOT + v + ".json", name)).toList();
            // A missing old version is reported, and the loop below skips it.
            if (before.stream().anyMatch(o -> o == null))
                wrong.add(t.group() + "." + name + ": an old version is missing from the jar");
            java.util.List<JsonObject> profiles = OwnShape.profiles(t.group() + "." + name);
            for (JsonObject old : before) {
                if (old == null) continue;
                // Working on a deep copy leaves old unchanged as the reference for the field
                // comparison below.
                JsonObject standing = old.deepCopy();
                Verdict v = verdict(standing, now, before, profiles);
                // CURRENT is also accepted, since an old version may already equal today's look.
                if (v == Verdict.FOREIGN || v == Verdict.ABSENT) {
                    wrong.add(t.group() + "." + name + ": an untouched old version of ours is not recognised");
                    continue;
                }
                relook(standing, now);
                if (verdict(standing, now, before, profiles) != Verdict.CURRENT)
                    wrong.add(t.group() + "." + name + ": relooked, still not today's look");
                // Every profile field must still equal the old version's after relooking.
                for (String f : FormProfileMigration.FIELDS)
                    if (!OwnShape.same(standing.get(f), old.get(f)))
                        wrong.add(t.group() + "." + name + ": relooking moved " + f);
            }
            // an entry whose look was edited must be left alone
            if (before.get(before.size() - 1) == null) continue;
            // The newest version gets a changed eye1Color, and the test counts only when that
            // color differs from today's, since otherwise the edit would be today's look.
            JsonObject edited = before.get(before.size() - 1).deepCopy();
            edited.addProperty("eye1Color", "#123456");
            if (!OwnShape.same(now.get("eye1Color"), edited.get("eye1Color"))
                    && verdict(edited, now, before, profiles) != Verdict.FOREIGN)
                wrong.add(t.group() + "." + name + ": an edited entry would be relooked");
        }
        // These two spot checks read specific fields of today's shipped forms directly.
        JsonObject feast = form(TARGETS.get(0).shipped(), "perfectfeast");
        JsonObject lb = form(TARGETS.get(1).shipped(), "supersaiyan4lb");
        if (feast == null || !"#C8A2D8".equals(feast.get("bodyColor1").getAsString())
                || !"#F5F5F5".equals(feast.get("hairColor").getAsString()))
            wrong.add("majincells: Perfect Feast is not lilac with white hair");
        if (lb == null || !"ssj4".equals(lb.get("hairType").getAsString())
                || !lb.get("forcedHairCode").getAsString().isEmpty()
                || !"#1A1A1A".equals(lb.get("hairColor").getAsString()))
            wrong.add("oozaru: Limit Breaker forces a hair or is not black on DragonMineZ' SSJ4 hair");
        return wrong;
    }
}
