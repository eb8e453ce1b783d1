package com.nornelio.dmzsparking.form;

import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.extras.FormMasteries;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Takes the retired Divine stacks out of DragonMineZ' configs and out of players' data. Only
 * files and skill entries that still match what was shipped are removed, each after a verified
 * backup; anything an operator changed is left standing and the reason is logged.
 */
public final class DivineRemoval {

    /** Our own stack ids. */
    static final List<String> STACKS = List.of("divinekaioken", "divinelegendary");

    private static final String REF = "/data/dmzsparking/altfassungen/divine_weg/";

    /**
     * Every shipped version of each stack's form file: a file that matches none of them is
     * somebody's work and is not deleted.
     */
    private static final Map<String, List<String>> VERSIONS = Map.of(
            "divinekaioken", List.of("divinekaioken.json"),
            "divinelegendary", List.of("divinelegendary.json", "divinelegendary.75fd32bc.json"));

    /** What we shipped in skills.json - left untouched, it all goes with the stack. */
    private static final Map<String, String> PRICES = Map.of(
            "divinekaioken", "{\"costs\":[-1,-1,-1,-1,-1],\"allowedRaces\":[]}",
            "divinelegendary", "{\"costs\":[-1],\"allowedRaces\":[\"saiyan\"]}");

    /** The record compound and the keys the Divine combinations leave in a player's record. */
    private static final String TRIAL_RECORD = "formwege";
    private static final List<String> TRIAL_KEYS =
            List.of("sperre_v1", "sperre_v2", "weg_v1", "weg_v2");

    private DivineRemoval() {}

    /** Takes the stacks out of the configs; every file is backed up before it is touched. */
    static void apply(ConfigWorkspace work, Path backups) {
        // Without a backup location nothing is removed at all.
        if (backups == null) return;
        JsonObject skills = work.read("skills.json");
        // One directory per run, named by local time to the second.
        Path backup = backups.resolve("divine-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        Set<String> saved = new HashSet<>();

        for (String stack : STACKS) {
            String file = "forms/" + stack + ".json";
            boolean present = work.present(file);
            // prices and listed are the same objects on every pass, so the second stack sees the
            // first stack's removals.
            JsonObject prices = JsonEdits.objectIn(skills, "skills");
            JsonElement price = prices == null ? null : prices.get(stack);
            JsonArray listed = JsonEdits.arrayIn(skills, "stackSkills");
            boolean inList = listed != null && JsonEdits.holds(listed, stack);
            if (!present && price == null && !inList) continue; // nothing of this stack here

            // Only the first reason is reported: a changed form file is named before a changed
            // price. A stack listed in stackSkills alone never counts as the operator's work. When
            // either check fails, neither the file nor the skills.json entries of that stack are
            // touched.
            String foreign = present && !shipped(work.read(file), stack)
                    ? file + " differs from every version we shipped"
                    : price != null && !OwnShape.same(price, JsonParser.parseString(PRICES.get(stack)))
                            ? "its price in skills.json was changed" : null;
            if (foreign != null) {
                // Different from what we shipped means it is the operator's work: left alone.
                say(true, "[Forms] {} left in place: {}. DMZSparking no longer has this stack "
                        + "(Robin 28.10.2026); remove it yourself if it is not wanted.", stack, foreign);
                continue;
            }
            // Both backups must succeed before anything of this stack goes. Because of the
            // once-per-run set, skills.json is copied for the first stack only, so the backup
            // holds it as it was before this run's first edit.
            if (present && !backup(work.root(), backup, file, saved, "the Divine removal")) continue;
            if ((price != null || inList) && !backup(work.root(), backup, "skills.json", saved,
                    "the Divine removal")) continue;

            if (present) work.delete(file,
                    "removed with the stack " + stack
                    + " (taken out of DMZSparking 28.10.2026), backup in " + backup);
            // Only the form file existed, so skills.json is not marked edited.
            if (price == null && !inList) continue;
            // Both places are cleared whichever one held the stack; either may be absent.
            if (prices != null) prices.remove(stack);
            if (listed != null) JsonEdits.remove(listed, stack);
            work.edited("skills.json", "stack skill " + stack
                    + " removed (taken out of DMZSparking 28.10.2026), backup in " + backup);
        }
    }

    /** Backs a file up once per run; false means the copy failed and the file must stay. */
    static boolean backup(Path root, Path backup, String file, Set<String> saved, String before) {
        // A second request for the same file keeps the first copy, which has the bytes from before
        // any edit in this run.
        if (saved.contains(file)) return true;
        // Nothing on disk means nothing to lose, which counts as backed up.
        if (!Files.isRegularFile(root.resolve(file))) return true;
        try {
            byte[] source = Files.readAllBytes(root.resolve(file));
            Path copy = backup.resolve(file);
            // Files such as forms/x.json need their subdirectory inside the backup.
            Files.createDirectories(copy.getParent());
            Files.write(copy, source);
            // the original goes next: same bytes back, or nothing is taken
            if (!Arrays.equals(Files.readAllBytes(copy), source))
                throw new IOException("the copy does not match its source");
            // Marked as saved only after the copy has been read back and matched.
            saved.add(file);
            say(false, "[Forms] {} backed up to {} before {}.", file, copy, before);
        } catch (IOException failed) {
            DMZSparking.LOGGER.error("[Forms] {} could not be backed up ({}) - nothing of it "
                    + "removed.", file, failed.toString());
            // The caller then skips the whole stack.
            return false;
        }
        return true;
    }

    private static void say(boolean warn, String line, Object... args) {
        // While quiet, even warnings go to debug; the scratch run relies on this.
        if (ConfigWorkspace.quiet) DMZSparking.LOGGER.debug(line, args);
        else if (warn) DMZSparking.LOGGER.warn(line, args);
        else DMZSparking.LOGGER.info(line, args);
    }

    /** True when the standing file matches one of the shipped versions of the stack. */
    static boolean shipped(JsonObject standing, String stack) {
        JsonObject profile = reference("overhaul.json");
        // The stack must be a key of VERSIONS; only ids from STACKS are passed.
        for (String version : VERSIONS.get(stack)) {
            JsonObject ref = reference("forms/" + version);
            // A missing reference is skipped. If every reference is missing, nothing counts as
            // shipped and nothing is deleted.
            if (ref != null && sameFile(standing, ref, stack, profile)) return true;
        }
        return false;
    }

    /**
     * Top-level fields other than forms and configVersion equal the reference, the same forms
     * exist, and every form is untouched on the stack's known scale.
     */
    static boolean sameFile(JsonObject standing, JsonObject ref, String stack,
                            JsonObject profile) {
        if (standing == null) return false;
        // Only the reference's own fields are compared, so a top-level field added to the standing
        // file does not block removal. configVersion is skipped so a version bump alone still
        // matches.
        for (var field : ref.entrySet()) {
            if (field.getKey().equals("forms") || field.getKey().equals("configVersion")) continue;
            if (!OwnShape.same(standing.get(field.getKey()), field.getValue())) return false;
        }
        JsonObject forms = JsonEdits.objectIn(standing, "forms");
        JsonObject shippedForms = JsonEdits.objectIn(ref, "forms");
        // The set of forms must be identical: one added or dropped form makes it the operator's
        // file.
        if (forms == null || shippedForms == null || !forms.keySet().equals(shippedForms.keySet()))
            return false;
        for (String form : shippedForms.keySet()) {
            // The scale is looked up under a key such as "divinekaioken.x2". Without one, the form
            // is compared with no scale.
            JsonObject scale = JsonEdits.objectIn(profile, stack + "." + form);
            // check() expects a value on Overhaul's scale and a newly added field to pass here,
            // and a changed auraColor to fail.
            if (!OwnShape.untouched(JsonEdits.objectIn(forms, form),
                    shippedForms.getAsJsonObject(form),
                    scale == null ? List.of() : List.of(scale), false)) return false;
        }
        return true;
    }

    private static JsonObject reference(String file) {
        try (var in = DivineRemoval.class.getResourceAsStream(REF + file)) {
            return in == null ? null
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
        } catch (Exception unreadable) {
            return null; // unreadable counts as missing
        }
    }

    /**
     * Takes the removed stacks off a player: active, selected and previous stack, skills,
     * masteries and trial records. True when something actually had to go.
     */
    static boolean player(ServerPlayer p, StatsData d) {
        // Without character or skills nothing is touched, and the result is false.
        if (d == null || d.getCharacter() == null || d.getSkills() == null) return false;
        com.dragonminez.common.stats.character.Character c = d.getCharacter();
        boolean changed = false;
        if (ours(c.getActiveStackFormGroup())) {
            // The stack's effect goes with it.
            c.clearActiveStackForm(p);
            p.m_21195_(MainEffects.STACK_TRANSFORMED.get());
            changed = true;
        }
        if (ours(c.getSelectedStackFormGroup())) {
            c.setSelectedStackFormGroup("");
            c.setSelectedStackForm("");
            changed = true;
        }
        if (ours(c.getPreviousStackFormGroup())) {
            c.clearPreviousStackFormRecord();
            changed = true;
        }
        for (String stack : STACKS) {
            if (d.getSkills().hasSkill(stack)) {
                d.getSkills().removeSkill(stack);
                changed = true;
            }
        }
        // |= does not short-circuit, so both mastery stores are cleaned.
        changed |= forget(c.getStackFormMasteries());
        changed |= forget(c.getBaseStackFormMasteries());

        // And the trial records the combinations left behind.
        CompoundTag trials = GodKiTraining.record(p).m_128469_(TRIAL_RECORD);
        for (String key : TRIAL_KEYS) {
            if (trials.m_128441_(key)) {
                trials.m_128473_(key);
                changed = true;
            }
        }
        if (trials.m_128456_()) GodKiTraining.record(p).m_128473_(TRIAL_RECORD); // drop the empty compound

        // Players without Divine data get no message and no log line.
        if (changed) {
            p.m_213846_(Component.m_237115_("godki.dmzsparking.combinations_removed"));
            DMZSparking.LOGGER.info("[Forms] {}: the removed Divine stacks taken off "
                    + "(skill, stack, masteries).", p.m_36316_().getName());
        }
        return changed;
    }

    static boolean ours(String group) {
        // Case is ignored, and Locale.ROOT keeps the lowering independent of the server's locale.
        // A null group is never ours.
        return group != null && STACKS.contains(group.toLowerCase(Locale.ROOT));
    }

    /**
     * Mastery keys start with the stack group before ':'. The store can only be cleared as a
     * whole, so everything that is not ours is put back.
     */
    private static boolean forget(FormMasteries m) {
        if (m == null) return false;
        // The restore relies on this map still holding every entry after m.clear().
        Map<String, Double> all = m.entries();
        // "divinekaioken:x2" gives the prefix "divinekaioken". A key without ':' gives "", which
        // is never ours and is kept.
        if (all.keySet().stream().noneMatch(key -> ours(key.substring(0, Math.max(0, key.indexOf(':'))))))
            return false;
        // Only reached when at least one key is ours, so a store with nothing of ours is never
        // cleared.
        m.clear();
        all.forEach((key, value) -> {
            if (!ours(key.substring(0, Math.max(0, key.indexOf(':'))))) m.putMax(key, value);
        });
        return true;
    }

    /**
     * Self-check: shipped files recognised against edited variants, the ids the player clean-up
     * reaches, and a scratch run on disk with the backup byte for byte the files as found.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        JsonObject profile = reference("overhaul.json");
        JsonObject kaioken = reference("forms/divinekaioken.json");
        JsonObject legendary = reference("forms/divinelegendary.json");
        // All four references are needed, including the second Legendary version.
        if (profile == null || kaioken == null || legendary == null
                || reference("forms/divinelegendary.75fd32bc.json") == null)
            return List.of("the shipped Divine files to compare against are missing from the jar");

        // A multiplier moved to the Overhaul scale, a new configVersion and a new DragonMineZ
        // field must still count as shipped.
        JsonObject scaled = kaioken.deepCopy(); // scale out of our profile, and a new field on top
        scaled.getAsJsonObject("forms").getAsJsonObject("x20").addProperty("strMultiplier", 3.98);
        scaled.addProperty("configVersion", "2.3.0");
        scaled.getAsJsonObject("forms").getAsJsonObject("x2").addProperty("someNewDmzField", 1);
        // A recoloured form, an extra form and a null file must each count as the operator's work.
        JsonObject recoloured = kaioken.deepCopy();
        recoloured.getAsJsonObject("forms").getAsJsonObject("x2").addProperty("auraColor", "#000000");
        JsonObject extra = legendary.deepCopy();
        extra.getAsJsonObject("forms").add("mine", new JsonObject());
        if (!sameFile(kaioken, kaioken, "divinekaioken", profile)
                || !sameFile(scaled, kaioken, "divinekaioken", profile))
            wrong.add("our untouched Divine file (also on Overhaul's scale or with DragonMineZ' "
                    + "new fields) is not recognised");
        if (sameFile(recoloured, kaioken, "divinekaioken", profile)
                || sameFile(extra, legendary, "divinelegendary", profile)
                || sameFile(null, kaioken, "divinekaioken", profile))
            wrong.add("an operator's Divine file would be deleted");

        // What the player clean-up touches: our stacks, and nothing that merely borrowed a name.
        if (!ours("DivineKaioken") || ours("kaioken") || ours("godkienhancement") || ours(null))
            wrong.add("the player clean-up reaches Kaioken or the enhancement, or misses a Divine stack");

        // The disk run itself, in a temporary directory with logging quieted.
        wrong.addAll(scratch(kaioken, legendary));
        return wrong;
    }

    private static List<String> scratch(JsonObject kaioken, JsonObject legendary) {
        List<String> wrong = new ArrayList<>();
        Path tmp = null;
        boolean wasQuiet = ConfigWorkspace.quiet;
        // Restored in finally, even when the run throws.
        ConfigWorkspace.quiet = true;
        try {
            tmp = Files.createTempDirectory("dmzsparking-divine");
            Path dmz = tmp.resolve("dragonminez");
            Files.createDirectories(dmz.resolve("forms"));
            Files.writeString(dmz.resolve("forms/divinekaioken.json"), kaioken.toString());
            JsonObject edited = legendary.deepCopy();          // the operator turned the knob there -
            edited.getAsJsonObject("forms").getAsJsonObject("divinelegendary") // their work stays
                    .addProperty("strMultiplier", 1.5);
            Files.writeString(dmz.resolve("forms/divinelegendary.json"), edited.toString());
            // "kaioken" belongs to DragonMineZ and must survive next to the two Divine ids.
            String skills = "{\"stackSkills\":[\"kaioken\",\"divinekaioken\",\"divinelegendary\"],"
                    + "\"skills\":{\"divinekaioken\":" + PRICES.get("divinekaioken")
                    + ",\"divinelegendary\":" + PRICES.get("divinelegendary") + "}}";
            Files.writeString(dmz.resolve("skills.json"), skills);

            ConfigWorkspace work = new ConfigWorkspace(dmz);
            apply(work, tmp.resolve("backup"));
            // The assertions read the disk, so the workspace's changes are committed first.
            work.commit();

            JsonObject after = JsonParser.parseString(
                    Files.readString(dmz.resolve("skills.json"))).getAsJsonObject();
            if (Files.exists(dmz.resolve("forms/divinekaioken.json"))
                    || after.getAsJsonObject("skills").has("divinekaioken")
                    || JsonEdits.holds(after.getAsJsonArray("stackSkills"), "divinekaioken"))
                wrong.add("our untouched Divine Kaioken file or its skills.json entries survived "
                        + "the removal");
            if (!Files.exists(dmz.resolve("forms/divinelegendary.json"))
                    || !after.getAsJsonObject("skills").has("divinelegendary")
                    || !JsonEdits.holds(after.getAsJsonArray("stackSkills"), "divinelegendary")
                    || !JsonEdits.holds(after.getAsJsonArray("stackSkills"), "kaioken"))
                wrong.add("the operator's edited Divine Legendary or DragonMineZ' own Kaioken "
                        + "entry was removed");
            try (var dirs = Files.list(tmp.resolve("backup"))) {
                // A single run creates exactly one backup directory.
                Path backup = dirs.findFirst().orElseThrow();
                // skills.json must match the string as written, which depends on it being backed
                // up only once.
                if (!Files.readString(backup.resolve("forms/divinekaioken.json"))
                        .equals(kaioken.toString())
                        || !Files.readString(backup.resolve("skills.json")).equals(skills))
                    wrong.add("the backup does not hold the files as they were before the removal");
            }
        } catch (Exception failed) {
            wrong.add("scratch removal failed: " + failed);
        } finally {
            ConfigWorkspace.quiet = wasQuiet;
            if (tmp != null) {
                // Reverse order deletes children before their directories.
                try (var all = Files.walk(tmp)) {
                    all.sorted(Comparator.reverseOrder())
                            .forEach(path -> path.toFile().delete());
                } catch (IOException removeFailed) { /* best effort */ }
            }
        }
        return wrong;
    }
}
