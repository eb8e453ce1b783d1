package com.nornelio.dmzsparking.form;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.ReportOnce;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Ultra Instinct and Ultra Ego as stacks instead of transformations: the pure rules of the two
 * stacks, and the move of players, form files and {@code mainforms.toml} away from the removed
 * transformations.
 *
 * <p>Only files that are still what DMZSparking shipped are removed or relooked; an edited file
 * is the operator's and stays. Every changed file leaves a backup first.
 */
public final class InstinctEgoStack {

    /** The stack groups and their forms. */
    public static final String UI = "ultrainstinct";
    public static final String UE = "ultraego";
    public static final String SIGN = "sign";
    public static final String MASTERED = "mastered";

    /** The removed transformation groups. */
    static final String OLD_UI = "ultrainstinctform";

    static final String OLD_UE = "ultraegoform";

    static final List<String> RACES =
            List.of("human", "saiyan", "namekian", "frostdemon", "bioandroid", "majin", "glind");

    /** Resource folder of the reference files the earlier builds shipped. */
    private static final String REF = "/data/dmzsparking/altfassungen/ui_hauptform_weg/";

    private static final List<String> UE_BEFORE =
            List.of("ultraego.json", "ultraego.fb63ddee.json");

    static final String UE_FILE = "forms/ultraego.json";

    /** Only the look moves; every number in the file stays the operator's. */
    static final List<String> LOOK = List.of(
            "hairColor", "bodyColor2", "eye1Color", "eye2Color",
            "auraColor", "extraAuraColor", "hasLightnings", "outlineShader");

    // === Run shape ===

    /** A stack form's stage: 1 for sign, 2 for mastered, 0 for anything else. */
    public static int stage(String form) {
        return MASTERED.equalsIgnoreCase(form) ? 2 : SIGN.equalsIgnoreCase(form) ? 1 : 0;
    }

    /**
     * The UI stack's dodge share: falls linearly from full to {@code fadeFloor} over
     * {@code fadeSeconds}. With the fade off (0) or a floor that is no number, it stays full.
     */
    public static double fade(int seconds, Tune t) {
        // The floor is clamped to [0, 1]; NaN or an infinite floor becomes 1, which means no fade
        // at all.
        double floor = Double.isFinite(t.fadeFloor()) ? Math.max(0D, Math.min(1D, t.fadeFloor())) : 1D;
        // A negative fadeSeconds also turns the fade off, and a negative time reads as full.
        if (t.fadeSeconds() <= 0 || seconds <= 0) {
            return 1D;
        }
        // Example: fadeSeconds 180, floor 0.5. At 90 s this gives 1 - 0.5 * 0.5 = 0.75, at 180 s
        // it gives 0.5, and past that the min(1, ...) holds it at the floor.
        return 1D - (1D - floor) * Math.min(1D, seconds / (double) t.fadeSeconds());
    }

    /** A ki shot that counts as a beam. */
    public static boolean beam(String kiType) {
        return "WAVE".equals(kiType) || "BEAM".equals(kiType) || "LASER".equals(kiType);
    }

    /** The damage left to a mastered UI's holder; other stages keep the full amount. */
    public static float hardened(float amount, int stage, Tune t) {
        // The negated test also passes zero, negative and NaN amounts through unchanged; only
        // stage 2 is reduced.
        if (stage != 2 || !(amount > 0F)) {
            return amount;
        }
        // The harden share is clamped to [0, 1]: 0.25 turns 100 into 75, and 7.0 turns it into 0.
        return (float) (amount * (1D - Math.max(0D, Math.min(1D, t.harden()))));
    }

    // === Ultra Ego ===

    /** A blocked amount reduced by Ultra Ego's counter share. */
    public static float countered(float blocked, Tune t) {
        // Zero, negative and NaN amounts come back unchanged.
        if (!(blocked > 0F)) {
            return blocked;
        }
        // The share is clamped to [0, 1]: with 0.6, a blocked 10 becomes 4.
        return (float) (blocked * (1D - Math.max(0D, Math.min(1D, t.counterReduce()))));
    }

    /**
     * Whether the counter's opening still stands: at most {@code max(30, counterTicks)} ticks
     * after it began.
     */
    public static boolean opening(long now, long since, Tune t) {
        // A negative start means no opening, and a clock that reads earlier than the start also
        // closes it. The window is never under 30 ticks: with counterTicks 60 and a start at 60,
        // tick 120 is open and tick 121 is not; with counterTicks 0, tick 89 is still open.
        return since >= 0L && now >= since && now - since <= Math.max(30, t.counterTicks());
    }

    // === Whis' techniques, which open from the stacks ===

    /**
     * A stack form counts as mastered when its stage is owned and its mastery reached 100.
     */
    public static boolean stageMastered(int skillLevel, String form, double mastery) {
        int stage = stage(form);
        // The stage must be owned: sign needs skillLevel 1, mastered needs 2. A NaN mastery never
        // counts, and any form that is not a stage gives stage 0 and fails.
        return stage > 0
                && skillLevel >= stage
                && Double.isFinite(mastery)
                && mastery >= 100D;
    }

    // === Persistence, shared by both stacks ===

    /** Counter of the time spent in the instinct stack, kept in the player's persistent data. */
    public static final String SECONDS = "dmzsparking_hauptformdauer";

    public static int seconds(Player p) {
        // A null player or a negative stored value reads as 0.
        return p == null ? 0 : Math.max(0, p.getPersistentData().m_128451_(SECONDS));
    }

    /** Advances the counter while in the instinct stack and removes it otherwise. */
    public static void count(Player p, boolean inInstinct) {
        // Unlike seconds(), this needs a non-null player.
        var tag = p.getPersistentData();
        if (inInstinct) {
            // Each call adds one; the cap of 1,000,000 keeps the stored int bounded, and a
            // negative stored value restarts from 0.
            tag.m_128405_(SECONDS, Math.min(1_000_000, Math.max(0, tag.m_128451_(SECONDS)) + 1));
        } else if (tag.m_128441_(SECONDS)) {
            tag.m_128473_(SECONDS);
        }
    }

    // === The migration ===

    /** Mastery never drops: a removed form's mastery moves only if it is higher than the stack's. */
    static boolean raises(double was, double there) {
        // Strictly higher only, so equal mastery does not move; NaN never moves.
        return Double.isFinite(was) && was > there;
    }

    public static final String MARK = "dmzsparking_ui_nur_stack";

    /**
     * Moves what the two removed forms left on a character, once per player: higher mastery
     * goes to the stack, a worn removed form ends and its stage (or sign) becomes the selected
     * stack form, a selected removed form and the previous-form record are cleared.
     */
    static boolean migrate(ServerPlayer p, StatsData d) {
        var own = p.getPersistentData();
        if (own.m_128451_(MARK) >= 1) {
            return false;
        }
        com.dragonminez.common.stats.character.Character c = d.getCharacter();
        boolean changed = false;
        for (String old : List.of(OLD_UI, OLD_UE)) {
            for (String form : List.of(SIGN, MASTERED)) {
                double was = c.getFormMasteries().getMastery(old, form);
                double there = c.getStackFormMasteries().getMastery(stackOf(old), form);
                if (raises(was, there)) {
                    c.getStackFormMasteries().setMastery(stackOf(old), form, was, 100D);
                    changed = true;
                }
            }
        }
        // stackOf is null for every group but the two removed ones, so a worn stack or ordinary
        // form is left alone.
        String worn = stackOf(c.getActiveFormGroup());
        if (worn != null) {
            // A form that is no stage falls back to sign, so the character always gets a valid
            // stack form.
            String form = stage(c.getActiveForm()) > 0 ? c.getActiveForm() : SIGN;
            c.clearActiveForm(p);
            c.setSelectedStackFormGroup(worn);
            c.setSelectedStackForm(form);
            changed = true;
        }
        if (stackOf(c.getSelectedFormGroup()) != null) {
            c.setSelectedFormGroup("");
            c.setSelectedForm("");
            TransformationsHelper.ensureSelectedFormDefault(d);
            changed = true;
        }
        if (stackOf(c.getPreviousFormGroup()) != null) {
            c.clearPreviousFormRecord();
            changed = true;
        }
        // The mark is written even when nothing changed, so every later login returns at the check
        // above without reading the masteries again.
        own.m_128405_(MARK, 1);
        if (changed) {
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
            p.m_213846_(Component.m_237115_("uistack.dmzsparking.moved").m_130940_(ChatFormatting.AQUA));
            DMZSparking.LOGGER.info("[Forms] {}: the removed UI/UE transformations moved to the stacks (mastery kept, worn one ended).",
                    p.m_36316_().getName());
        }
        return changed;
    }

    // === The shipped defaults and the workspace ===

    /** A reference file shipped with the earlier builds, or null if missing or unreadable. */
    static JsonObject reference(String file) {
        // A missing resource and any parse failure, including JSON that is no object, both give
        // null.
        try (var in = InstinctEgoStack.class.getResourceAsStream(REF + file)) {
            return in == null ? null : JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** The profiles of one group, per stage. */
    private static Map<String, List<JsonObject>> profiles(String group) {
        Map<String, List<JsonObject>> out = new HashMap<>();
        for (String form : List.of(SIGN, MASTERED)) {
            out.put(form, OwnShape.profiles(group + "." + form));
        }
        return out;
    }

    static AndroidLines.Verdict verdict(JsonObject standing, List<JsonObject> shipped,
            Map<String, List<JsonObject>> profiles) {
        // ABSENT is decided before any reference is read.
        if (standing == null) {
            return AndroidLines.Verdict.ABSENT;
        }
        // Null references are skipped; one matching reference is enough, and an empty list gives
        // FOREIGN.
        for (JsonObject ref : shipped) {
            if (ref != null && AndroidLines.verdict(standing, ref, profiles) == AndroidLines.Verdict.OURS) {
                return AndroidLines.Verdict.OURS;
            }
        }
        return AndroidLines.Verdict.FOREIGN;
    }

    /** A copy of the standing file with only the LOOK fields taken from the shipped one. */
    static JsonObject relooked(JsonObject standing, JsonObject shipped) {
        // The standing object is deep-copied, so a caller can compare the result against it.
        JsonObject out = standing.deepCopy();
        JsonObject forms = JsonEdits.objectIn(out, "forms");
        JsonObject look = JsonEdits.objectIn(shipped, "forms");
        if (forms == null || look == null) {
            return out;
        }
        // Only forms present in both files are touched, and a look field the shipped file lacks
        // keeps the standing value.
        for (String form : look.keySet()) {
            JsonObject to = JsonEdits.objectIn(forms, form);
            JsonObject from = JsonEdits.objectIn(look, form);
            if (to == null || from == null) {
                continue;
            }
            for (String field : LOOK) {
                if (from.has(field)) {
                    to.add(field, from.get(field).deepCopy());
                }
            }
        }
        return out;
    }

    /**
     * Removes the old transformation files and updates the Ultra Ego look. Only files that are
     * still what DMZSparking shipped are touched, and every file leaves a backup first; an
     * edited one is warned about once and left in place.
     */
    static void apply(ConfigWorkspace work, ClassLoader loader, Path backups) {
        // Without a backup folder nothing is removed or relooked.
        if (backups == null) {
            return;
        }
        // One folder per run; the saved set is shared by every backup this run makes.
        Path backup = backups.resolve("ui-nur-stack-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        Set<String> saved = new HashSet<>();
        for (String race : RACES) {
            for (String group : List.of(OLD_UI, OLD_UE)) {
                String file = "races/" + race + "/forms/" + group + ".json";
                if (!work.present(file)) {
                    continue;
                }
                // A missing reference reads as null, which verdict skips, so the file counts as
                // foreign and is kept: nothing is removed without a reference to match.
                if (verdict(work.read(file), Collections.singletonList(reference(race + "/" + group + ".json")), profiles(group))
                        != AndroidLines.Verdict.OURS) {
                    if (ReportOnce.first("ui-transformation-foreign-" + file)) {
                        DMZSparking.LOGGER.warn("[Forms] {} differs from what DMZSparking shipped - left in place as the pack's own group. UI and UE are stacks only now (Nora 16.11.2026); remove it yourself if it is not wanted.", file);
                    }
                    continue;
                }
                // A failed backup keeps the file in place.
                if (!DivineRemoval.backup(work.root(), backup, file, saved,
                        "removing the UI/UE transformations")) {
                    continue;
                }
                work.delete(file, "the UI/UE transformation, now the stack only (Nora 16.11.2026), backup in " + backup);
            }
        }
        // The look update. A file the operator changed away from the old look is left alone.
        if (!work.present(UE_FILE)) {
            return;
        }
        JsonObject standing = work.read(UE_FILE);
        JsonObject shipped;
        try {
            // An unreadable shipped file skips only the look update; the removals above are
            // already done.
            shipped = FormBundle.json(loader, UE_FILE);
        } catch (IOException unreadable) {
            return;
        }
        if (standing == null) {
            return;
        }
        // If taking the shipped look changes nothing, the new look already stands; this runs
        // before the ownership test, so a file that already wears it is never warned about.
        if (OwnShape.same(standing, relooked(standing, shipped))) {
            return; // the new look already stands
        }
        // Either earlier shipped version counts as untouched.
        List<JsonObject> before = UE_BEFORE.stream().map(InstinctEgoStack::reference).toList();
        if (verdict(standing, before, profiles("ultraego")) != AndroidLines.Verdict.OURS) {
            if (ReportOnce.first("ue-look-foreign")) {
                DMZSparking.LOGGER.warn("[Forms] {} differs from what DMZSparking shipped - its look is left as it is (the new Ultra Ego look: lilac hair, magenta eyes, lilac aura).", UE_FILE);
            }
            return;
        }
        if (!DivineRemoval.backup(work.root(), backup, UE_FILE, saved, "the Ultra Ego look")) {
            return;
        }
        // Only the look fields change; every number stays.
        standing.add("forms", relooked(standing, shipped).get("forms"));
        work.edited(UE_FILE, "Ultra Ego stack: the anime look (lilac hair, magenta eyes), numbers kept, backup in " + backup);
    }

    // === mainforms.toml -> training.toml ===

    public static final String OLD_CONFIG = "dmzsparking/mainforms.toml";

    /** The keys of mainforms.toml that move, and their keys in training.toml. */
    static final Map<String, String> CARRIED = Map.of(
            "mainForms.dodgeFadeSeconds", "ultraInstinct.dodgeFadeSeconds",
            "mainForms.dodgeFadeFloor", "ultraInstinct.dodgeFadeFloor",
            "mainForms.perfectedHarden", "ultraInstinct.masteredHarden",
            "mainForms.glide", "ultraInstinct.glide",
            "mainForms.glideKiCost", "ultraInstinct.glideKiCost",
            "mainForms.egoAuraBreaksBlasts", "ultraEgo.auraBreaksBlasts",
            "mainForms.egoCounterReduce", "ultraEgo.counterReduce",
            "mainForms.egoCounterBonus", "ultraEgo.counterBonus",
            "mainForms.egoCounterSeconds", "ultraEgo.counterSeconds");

    /** Keys that are no longer read, with their defaults: a changed one is warned about once. */
    static final Map<String, Object> DROPPED = Map.of(
            "mainForms.signAttackShare", 85D,
            "mainForms.signDodgeBonus", 15D,
            "mainForms.perfectedDodgeBonus", 5D,
            "mainForms.egoSignBonus", 10,
            "mainForms.egoMasteredBonus", 20,
            "mainForms.combinedKiDrain", true);

    /** Pure: every carried key the new file does not hold yet, by its old value. */
    static Map<String, Object> carried(Map<String, Object> old, Predicate<String> trainingHas) {
        Map<String, Object> out = new LinkedHashMap<>();
        CARRIED.forEach((from, to) -> {
            Object v = old.get(from);
            // A value training.toml already holds always wins; a null old value is never carried.
            if (v != null && !trainingHas.test(to)) {
                out.put(to, v);
            }
        });
        return out;
    }

    /**
     * Carries the values of mainforms.toml into training.toml and leaves a dated backup of an
     * existing training.toml first. A value training.toml already holds always wins.
     */
    public static void carryOver(Path configRoot) {
        Path from = configRoot.resolve("dmzsparking/mainforms.toml");
        Path to = configRoot.resolve("dmzsparking/training.toml");
        // A symbolic link is not followed, so a linked mainforms.toml is not carried.
        if (!Files.isRegularFile(from, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // The training config is opened even when the file does not exist yet; it is loaded only
        // if it does, otherwise it stays empty, contains() is false for every key, and every
        // carried value moves.
        try (var old = CommentedFileConfig.of(from); var training = CommentedFileConfig.of(to)) {
            old.load();
            boolean existed = Files.isRegularFile(to, LinkOption.NOFOLLOW_LINKS);
            if (existed) {
                training.load();
            }
            Map<String, Object> values = new HashMap<>();
            for (String key : CARRIED.keySet()) {
                if (old.contains(key)) {
                    values.put(key, old.get(key));
                }
            }
            // A tuned value that is no longer read must not fail in silence: one warning a key.
            DROPPED.forEach((key, standard) -> {
                Object v = old.get(key);
                // Values are compared as text against the default, and each key warns once.
                if (v != null && !String.valueOf(v).equals(String.valueOf(standard))
                        && ReportOnce.first("mainforms-" + key)) {
                    DMZSparking.LOGGER.warn("[Config] {}: {} = {} is no longer read - UI and UE are stacks only now (Nora 16.11.2026).",
                            "dmzsparking/mainforms.toml", key, v);
                }
            });
            // With nothing to carry there is no backup and no save.
            Map<String, Object> moved = carried(values, training::contains);
            if (moved.isEmpty()) {
                return;
            }
            if (existed) {
                // Checked copy: a failed or partial backup leaves training.toml untouched.
                Path copy = to.resolveSibling(to.getFileName() + ".bak-" + LocalDate.now());
                int n = 1;
                // Files.copy below throws if the target exists, so this finds a free name:
                // training.toml.bak-<day>, then .1, .2 and so on on the same day.
                while (Files.exists(copy, LinkOption.NOFOLLOW_LINKS)) {
                    copy = to.resolveSibling(to.getFileName() + ".bak-" + LocalDate.now() + "." + n++);
                }
                Files.copy(to, copy);
                // Files.mismatch returns -1 only for identical files; any difference throws into
                // the catch below before training.toml is set or saved, so a bad backup never
                // comes with a changed file.
                if (Files.mismatch(to, copy) != -1L) {
                    throw new IOException("the copy differs from " + to);
                }
            }
            moved.forEach(training::set);
            training.save();
            DMZSparking.LOGGER.info("[Config] {}: {} value(s) of {} carried into the Ultra Instinct / Ultra Ego sections ({}); {} is no longer read.",
                    "dmzsparking/training.toml", moved.size(), "dmzsparking/mainforms.toml",
                    moved.keySet(), "dmzsparking/mainforms.toml");
        } catch (Exception failure) {
            // Every failure ends here; the server goes on with training.toml as it was on disk.
            DMZSparking.LOGGER.warn("[Config] {} not carried into {} - training.toml is unchanged, the stacks use its values: {}",
                    "dmzsparking/mainforms.toml", "dmzsparking/training.toml", failure.toString());
        }
    }

    // === Self-check ===

    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Fields in order: fadeSeconds 180, fadeFloor 0.5, harden 0.25, glide, glideKi 0.10,
        // egoAura, counterReduce 0.6, counterBonus 0.15, counterTicks 60.
        Tune t = new Tune(180, 0.5, 0.25, true, 0.10D, true, 0.6, 0.15D, 60);
        if (fade(0, t) != 1D || Math.abs(fade(90, t) - 0.75D) > 1e-9
                || Math.abs(fade(180, t) - 0.5D) > 1e-9 || Math.abs(fade(100_000, t) - 0.5D) > 1e-9
                || fade(-5, t) != 1D || fade(120, t) >= fade(60, t)
                || fade(500, new Tune(0, 0.5, 0.25, true, 0.1, true, 0.6, 0.15, 60)) != 1D
                || fade(500, new Tune(180, 1.0, 0.25, true, 0.1, true, 0.6, 0.15, 60)) != 1D
                || fade(500, new Tune(180, Double.NaN, 0.25, true, 0.1, true, 0.6, 0.15, 60)) != 1D) {
            wrong.add("the UI stack's dodge does not fall with its time, or falls below its floor");
        }
        if (!beam("WAVE") || !beam("LASER") || !beam("BEAM") || beam("SMALL_BALL") || beam("GIANT_BALL") || beam(null)) {
            wrong.add("the glide reads a ball as a beam, or misses a beam");
        }
        if (hardened(100F, 2, t) != 75F || hardened(100F, 1, t) != 100F
                || hardened(-3F, 2, t) != -3F
                || hardened(100F, 2, new Tune(180, 0.5, 7.0, true, 0.1, true, 0.6, 0.15, 60)) != 0F) {
            wrong.add("Mastered UI hardens the wrong stage or by the wrong amount");
        }
        if (countered(10F, t) != 4F || countered(0F, t) != 0F
                || !opening(100L, 60L, t) || opening(121L, 60L, t) || opening(50L, 60L, t)
                || opening(100L, -1L, t)
                || !opening(89L, 60L, new Tune(180, 0.5, 0.25, true, 0.1, true, 0.6, 0.15, 0))) {
            wrong.add("Ultra Ego's counter blocks the wrong amount or its opening is shorter than 1.5 s");
        }
        if (!stageMastered(1, "sign", 100D) || stageMastered(1, "sign", 99.9D)
                || stageMastered(0, "sign", 100D) || stageMastered(1, "mastered", 100D)
                || !stageMastered(2, "mastered", 100D) || stageMastered(2, "perfected", 100D)
                || stageMastered(2, "sign", Double.NaN)) {
            wrong.add("Whis' UI techniques open without the stage owned and mastered to 100");
        }
        if (!UI.equals(stackOf("UltraInstinctForm")) || !UE.equals(stackOf("ultraegoform"))
                || stackOf(UI) != null || stackOf(null) != null
                || stage(SIGN) != 1 || stage(MASTERED) != 2 || stage(null) != 0) {
            wrong.add("a removed transformation moves to the wrong stack, or a stack is read as a transformation");
        }
        Map<String, Object> old = Map.of(
                "mainForms.dodgeFadeSeconds", 240,
                "mainForms.egoCounterBonus", 30D,
                "mainForms.signDodgeBonus", 40D);
        // signDodgeBonus is dropped, not carried, so exactly two keys move.
        Map<String, Object> moved = carried(old, key -> false);
        if (!Integer.valueOf(240).equals(moved.get("ultraInstinct.dodgeFadeSeconds"))
                || !Double.valueOf(30D).equals(moved.get("ultraEgo.counterBonus"))
                || moved.size() != 2 || !carried(old, k -> true).isEmpty()
                || carried(old, "ultraEgo.counterBonus"::equals).containsKey("ultraEgo.counterBonus")) {
            wrong.add("mainforms.toml overwrites a training.toml value, misses an operator's value, or carries a transformation-only key");
        }
        if (!raises(50D, 20D) || raises(20D, 50D) || raises(100D, 100D) || raises(Double.NaN, 0D)) {
            wrong.add("a transformation's mastery lowers the stack's, or moves again on a second run");
        }
        // The defaults while training.toml is not loaded.
        if (!TrainingConfig.SPEC.isLoaded()
                && (!TrainingConfig.stackTune().equals(new Tune(180, 0.5, 0.25, true, 0.10, true, 0.6, 0.15, 60))
                || !TrainingConfig.dodge().equals(new InstinctRules.Dodge(0.2, 0.4, 0.4, 0.65, 0.02, 0.7, 0.75, 0.85, 0.05, 0.025))
                || TrainingConfig.ueBonus(1) != 5 || TrainingConfig.ueBonus(2) != 10)) {
            wrong.add("the stack's defaults are not the transformations' mechanics, or the stack's dodge or meter moved");
        }
        // Every target key must exist in the training spec, or a carried value would land on a key
        // nothing reads.
        for (String to : CARRIED.values()) {
            if (!TrainingConfig.SPEC.getValues().contains(to)) {
                wrong.add("mainforms.toml carries " + to + ", which training.toml does not know");
            }
        }
        wrong.addAll(shippedCheck());
        return wrong;
    }

    /**
     * Checks the shipped files: the jar carries neither transformation any more, an untouched
     * standing file is recognized and an edited one not, and the new Ultra Ego look changes
     * only the look fields.
     */
    static List<String> shippedCheck() {
        List<String> wrong = new ArrayList<>();
        ClassLoader loader = InstinctEgoStack.class.getClassLoader();
        for (String file : FormBundle.FILES) {
            if (file.contains(OLD_UI) || file.contains(OLD_UE)) {
                wrong.add(file + " is shipped again, a transformation of its own");
            }
        }
        try {
            for (String race : RACES) {
                for (String group : List.of(OLD_UI, OLD_UE)) {
                    JsonObject ref = reference(race + "/" + group + ".json");
                    if (ref == null) {
                        wrong.add("the reference of " + race + "/" + group + " is missing: an untouched file could never be removed");
                        continue;
                    }
                    JsonObject edited = ref.deepCopy();
                    // Changing one look field must turn the verdict to FOREIGN.
                    edited.getAsJsonObject("forms").getAsJsonObject("sign").addProperty("eye1Color", "#123456");
                    if (verdict(ref.deepCopy(), List.of(ref), profiles(group)) != AndroidLines.Verdict.OURS
                            || verdict(edited, List.of(ref), profiles(group)) != AndroidLines.Verdict.FOREIGN) {
                        wrong.add(race + "/" + group + ": an untouched file is not removed, or an edited one would be");
                    }
                }
            }
            JsonObject shipped = FormBundle.json(loader, UE_FILE);
            JsonObject before = reference("ultraego.json");
            // Both earlier Ultra Ego versions must ship, or an untouched file could not be
            // recognized.
            if (before == null || reference("ultraego.fb63ddee.json") == null) {
                wrong.add("the UE stack's old versions are missing from the jar");
                return wrong;
            }
            for (String form : List.of(SIGN, MASTERED)) {
                JsonObject f = shipped.getAsJsonObject("forms").getAsJsonObject(form);
                JsonObject o = before.getAsJsonObject("forms").getAsJsonObject(form);
                // The new look has no lightning, a hair colour other than the old one, an empty
                // hairType, and must stay stackable.
                if (f.get("hasLightnings").getAsBoolean()
                        || f.get("hairColor").getAsString().equals(o.get("hairColor").getAsString())
                        || !f.get("hairType").getAsString().isEmpty()
                        || !f.get("formStackable").getAsBoolean()) {
                    wrong.add("the UE stack's " + form + " does not wear the new look, forces a hair style on every race, or is no stack");
                }
                for (String field : f.keySet()) {
                    // Every field outside LOOK must match the first earlier version.
                    if (!LOOK.contains(field) && !OwnShape.same(f.get(field), o.get(field))) {
                        wrong.add("the new UE look changed " + form + " " + field);
                    }
                }
            }
            // the update only takes the look: every number the operator tuned survives it
            JsonObject ours = before.deepCopy();
            // A tuned number must survive relooking.
            ours.getAsJsonObject("forms").getAsJsonObject("sign").addProperty("strMultiplier", 1.234);
            JsonObject looked = relooked(ours, shipped);
            JsonObject recoloured = before.deepCopy();
            recoloured.getAsJsonObject("forms").getAsJsonObject("mastered").addProperty("eye1Color", "#000000");
            if (looked.getAsJsonObject("forms").getAsJsonObject("sign").get("strMultiplier").getAsDouble() != 1.234
                    || !OwnShape.same(looked.getAsJsonObject("forms").getAsJsonObject("sign").get("hairColor"),
                    shipped.getAsJsonObject("forms").getAsJsonObject("sign").get("hairColor"))
                    || verdict(before.deepCopy(), List.of(before), profiles("ultraego")) != AndroidLines.Verdict.OURS
                    || verdict(recoloured, List.of(before), profiles("ultraego")) != AndroidLines.Verdict.FOREIGN) {
                wrong.add("the UE look update loses a profile's number, misses the look, or would reach an edited file");
            }
        } catch (Exception unreadable) {
            wrong.add("the UI/UE stack files or references cannot be read: " + unreadable);
        }
        return wrong;
    }

    /**
     * Maps a removed transformation group to its stack. Null for a stack or anything
     * unrelated, so nothing is ever moved twice.
     */
    static String stackOf(String oldGroup) {
        // Case-insensitive; null, the stack groups themselves and anything else give null, so
        // migrating never acts on a stack.
        return OLD_UI.equalsIgnoreCase(oldGroup)
                ? UI : OLD_UE.equalsIgnoreCase(oldGroup) ? UE : null;
    }

    private InstinctEgoStack() {}

    /** The tuning of the two stacks, as {@code TrainingConfig.stackTune()} reads it. */
    public record Tune(
            int fadeSeconds,
            double fadeFloor,
            double harden,
            boolean glide,
            double glideKi,
            boolean egoAura,
            double counterReduce,
            double counterBonus,
            int counterTicks) {}
}
