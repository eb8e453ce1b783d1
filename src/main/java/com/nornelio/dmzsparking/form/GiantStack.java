package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.util.FormRequisites;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.ReportOnce;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.story.Present;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Moves the Namekian Giant form out of the superforms group into its own
 * stack skill 'giant'. The config move is decided from the data: only
 * DragonMineZ' own Giant/Full Power/Super Namekian layout is moved, anything
 * else is left alone. Players carrying the old superforms level have it moved
 * onto the stack skill. */
public final class GiantStack {

    public static final String SKILL = "giant";
    public static final String GROUP = "giant";
    public static final String FORM = "giant";

    static final String STACK_FILE = "forms/giant.json";
    static final String SUPER_FILE = "races/namekian/forms/superforms.json";

    static final String OLD_GIANT = "giant";
    static final String FULL = "fullpower";
    static final String SUPER = "supernamekian";
    static final String OLD_REQUISITE = "superforms.giant";
    static final String NEW_REQUISITE = "giant.giant";

    /** The price entry for the stack skill: never sold, Namekians only. */
    static final String PRICE = "{\"costs\":[-1],\"allowedRaces\":[\"namekian\"]}";

    private GiantStack() {}

    public enum Plan { MOVE, DONE, FOREIGN, ABSENT }

    /** The layout of the superforms group. MOVE is DragonMineZ' own layout:
     * Giant level 1 with no requisite, Full Power level 2 on superforms.giant,
     * Super Namekian level 3 on superforms.fullpower, and no other form on a
     * level 1-3. DONE is a group without Giant and Full Power at level 1.
     * ABSENT is no group at all. Anything else is FOREIGN. */
    public static Plan plan(JsonObject forms) {
        // A missing group is ABSENT, and apply then changes nothing.
        if (forms == null) return Plan.ABSENT;
        JsonObject giant = JsonEdits.objectIn(forms, OLD_GIANT);
        JsonObject full = JsonEdits.objectIn(forms, FULL);
        JsonObject sn = JsonEdits.objectIn(forms, SUPER);
        // has() also catches a giant entry that is not an object; level() reads it as -1, so the
        // plan is FOREIGN.
        if (giant != null || forms.has(OLD_GIANT)) {
            if (level(giant) != 1 || !text(giant, "formRequisite").isEmpty()) return Plan.FOREIGN;
            if (level(full) != 2 || !OLD_REQUISITE.equals(text(full, "formRequisite"))) return Plan.FOREIGN;
            if (level(sn) != 3 || !"superforms.fullpower".equals(text(sn, "formRequisite"))) return Plan.FOREIGN;
            for (Map.Entry<String, JsonElement> e : forms.entrySet()) {
                if (List.of(OLD_GIANT, FULL, SUPER).contains(e.getKey())) continue;
                int l = e.getValue().isJsonObject() ? level(e.getValue().getAsJsonObject()) : -1;
                // After the move, Full Power and Super Namekian sit on levels 1 and 2. Another
                // form on levels 1-3 would share a level with them, so the layout is left alone.
                // Forms on level 4 or higher are only shifted down.
                if (l >= 1 && l <= 3) return Plan.FOREIGN;
            }
            return Plan.MOVE;
        }
        // Full Power on level 1 marks a finished move. A missing Full Power, or one still on level
        // 2, is FOREIGN, so a half-finished group is never moved again.
        return level(full) == 1 ? Plan.DONE : Plan.FOREIGN;
    }

    /** The layout with the move done. Pure. */
    static JsonObject moved(JsonObject forms) {
        // The copy leaves the caller's object untouched; check() relies on its input still holding
        // giant.
        JsonObject out = forms.deepCopy();
        out.remove(OLD_GIANT);
        for (Map.Entry<String, JsonElement> e : out.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject form = e.getValue().getAsJsonObject();
            int l = level(form);
            // Level 1 and unreadable levels (-1) stay as they are. For example, Full Power goes
            // from 2 to 1, Super Namekian from 3 to 2, and a form on 5 goes to 4.
            if (l >= 2) form.addProperty("unlockOnSkillLevel", l - 1);
            // Only the exact old requisite is rewritten; superforms.fullpower stays, since Full
            // Power remains in this group.
            if (OLD_REQUISITE.equals(text(form, "formRequisite"))) {
                form.addProperty("formRequisite", NEW_REQUISITE);
            }
        }
        return out;
    }

    static void apply(ConfigWorkspace work, Path backups, boolean overhaul) {
        // With no backup folder or with an overhaul present, no file is touched.
        if (backups == null || overhaul) return;
        if (!SparkingServerConfig.namekGiantStack()) return;

        JsonObject root = work.read(SUPER_FILE);
        JsonObject forms = JsonEdits.objectIn(root, "forms");
        Plan plan = plan(forms);
        if (plan == Plan.ABSENT) return;
        if (plan == Plan.FOREIGN) {
            if (ReportOnce.first("giant-foreign")) {
                DMZSparking.LOGGER.warn("[Forms] {} is not DragonMineZ' own Giant/Full Power/Super Namekian layout"
                        + " - left as it is, Giant stays a race form there and no Giant stack is installed"
                        + " ([forms] namekGiantStack).", SUPER_FILE);
            }
            return;
        }
        if (plan == Plan.MOVE) {
            Path backup = backups.resolve("giant-"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
            // The backup must succeed first; if it fails, neither the group, the stack file nor
            // skills.json is edited.
            if (!DivineRemoval.backup(work.root(), backup, SUPER_FILE, new HashSet<>(),
                    "the Giant move")) return;
            root.add("forms", moved(forms));
            work.edited(SUPER_FILE, "Giant became the stack skill 'giant' (Robin 15.11.2026);"
                    + " Full Power and Super Namekian one level down, backup in " + backup);
        }
        // DONE also reaches this point, so a group moved earlier gets a missing stack file and
        // skill entries back. An existing file is left as it is.
        if (!work.present(STACK_FILE)) {
            try {
                work.create(STACK_FILE, FormBundle.bytes(GiantStack.class.getClassLoader(), STACK_FILE),
                    "the Giant stack, placed as shipped");
            } catch (IOException missing) {
                DMZSparking.LOGGER.error("[Forms] {} is missing from the jar - no Giant stack: {}",
                        STACK_FILE, missing.toString());
                // Without the stack file, skills.json is not edited, so giant is never registered
                // for a group that does not exist.
                return;
            }
        }
        skillEntries(work);
    }

    /** Registers giant as a stack skill and adds its price entry in
     * skills.json. Existing entries are kept. */
    private static void skillEntries(ConfigWorkspace work) {
        JsonObject skills = work.read("skills.json");
        if (skills == null) return;
        List<String> notes = new ArrayList<>();
        // A note is added only when something was actually added, so a rerun with everything in
        // place records no edit.
        if (JsonEdits.add(JsonEdits.arrayAt(skills, "stackSkills"), SKILL)) notes.add("stack skill giant");
        JsonObject prices = JsonEdits.objectAt(skills, "skills");
        // An existing price entry is kept as it is, including one an operator changed.
        if (!prices.has(SKILL)) {
            prices.add(SKILL, JsonParser.parseString(PRICE));
            notes.add("giant never sold, Namekians only");
        }
        if (!notes.isEmpty()) work.edited("skills.json", String.join("; ", notes));
    }

    /** Whether the move is in effect: the option is on, no overhaul is
     * present, the loaded Namekian superforms have Full Power at level 1 and
     * no Giant, and a giant stack group is loaded. */
    static boolean live() {
        if (!SparkingServerConfig.namekGiantStack()) return false;
        if (OverhaulGate.present()) return false;
        // This reads the loaded config, not the files, so players are shifted only once the moved
        // layout is in effect.
        var sup = com.dragonminez.common.config.ConfigManager.getFormGroup("namekian", "superforms");
        var full = sup == null ? null : sup.getForm(FULL);
        return full != null
                && sup.getForm(OLD_GIANT) == null
                && full.getUnlockOnSkillLevel() != null && full.getUnlockOnSkillLevel() == 1
                && ConfigManager.getStackFormGroup(GROUP) != null;
    }

    /** What to do with a player: NONE once marked, SHIFT to move an old
     * superforms level onto the stack, MARK when there is nothing to move. */
    public static enum Step { NONE, MARK, SHIFT }

    public static Step step(boolean marked, int superLevel) {
        // Holding the giant skill is the mark, so a player is shifted at most once.
        if (marked) return Step.NONE;
        return superLevel >= 1 ? Step.SHIFT : Step.MARK;
    }

    /** Whether a marked player without Giant gets it, once its requisites
     * are met. */
    public static boolean grant(boolean marked, int giantLevel, boolean storyOpen) {
        return marked && giantLevel < 1 && storyOpen;
    }

    /** Whether Giant is the active stack form. */
    public static boolean worn(StatsData d) {
        return GROUP.equals(d.getCharacter().getActiveStackFormGroup())
                && FORM.equals(d.getCharacter().getActiveStackForm());
    }

    /** The highest Giant mastery the player has, from the old race form, the
     * giant form group or the stack. */
    public static double mastery(StatsData d) {
        var c = d.getCharacter();
        // Whichever of the three places holds the highest mastery wins, so moving mastery never
        // loses progress.
        return Math.max(Math.max(
                c.getFormMasteries().getMastery("superforms", FORM),
                c.getFormMasteries().getMastery(GROUP, FORM)),
                c.getStackFormMasteries().getMastery(GROUP, FORM));
    }

    /** Moves a player's old Giant level onto the stack or marks the player,
     * then grants Giant once its requisites are met. Syncs the player when
     * anything changed. */
    static void player(ServerPlayer p, StatsData d) {
        // When the move is not in effect, players are left alone, so superforms levels are never
        // lowered against an unmoved group.
        if (!live()) return;
        Skills s = d.getSkills();
        var c = d.getCharacter();
        boolean changed = false;

        switch (step(s.hasSkill(SKILL), s.getSkillLevel("superforms"))) {
            case SHIFT -> {
                // For example, superforms 3 becomes 2 and giant becomes 1.
                int was = s.getSkillLevel("superforms");
                double old = c.getFormMasteries().getMastery("superforms", FORM);
                // One superforms level becomes the giant stack level; the
                // old mastery is carried over if it is higher.
                s.setSkillLevel("superforms", was - 1);
                give(s, 1);
                // Existing stack mastery is only raised, never lowered.
                if (old > c.getStackFormMasteries().getMastery(GROUP, FORM)) {
                    c.getStackFormMasteries().setMastery(GROUP, FORM, old, Double.MAX_VALUE);
                }
                // Drop Giant where it is still active or selected as a superform.
                if ("superforms".equals(c.getActiveFormGroup())
                        && FORM.equals(c.getActiveForm())) {
                    c.clearActiveForm(p);
                }
                if ("superforms".equals(c.getSelectedFormGroup())
                        && FORM.equals(c.getSelectedForm())) {
                    c.setSelectedForm("");
                }
                p.m_213846_(Component.m_237110_("giant.dmzsparking.moved",
                        String.format(Locale.ROOT, "%.1f", old), was, was - 1)
                        .m_130940_(ChatFormatting.AQUA));
                DMZSparking.LOGGER.info("[Forms] {}: Giant moved to the stack (mastery {}), superforms {} -> {}.",
                        p.m_36316_().getName(), old, was, was - 1);
                changed = true;
            }
            case MARK -> {
                // Nothing to move: only mark the player as handled.
                s.registerDefaultSkill(SKILL, 1);
                changed = true;
            }
            default -> { }
        }

        FormConfig group = ConfigManager.getStackFormGroup(FORM);
        FormConfig.FormData form = group == null ? null : group.getForm(FORM);
        // This runs after the switch. A player marked just now can be granted Giant on the same
        // login; a shifted player already holds level 1 and is skipped.
        if (form != null && grant(s.hasSkill(SKILL),
                s.getSkillLevel("giant"),
                !FormRequisites.check(d, form, false).isLocked())) {
            give(s, 1);
            Present.chapter(p, Component.m_237115_("formtrial.dmzsparking.kicker_breakthrough"),
                    Component.m_237115_("race.dragonminez.stack.form.giant.giant"),
                    Component.m_237115_("giant.dmzsparking.learned"));
            MasterTrials.where(p, d, FORM);
            changed = true;
        }

        // A single sync covers the shift, the mark and the grant together.
        if (changed) {
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        }
    }

    /** Sets the giant skill to the given level, raising its maximum first if
     * needed. */
    private static void give(Skills s, int level) {
        if (s.getMaxSkillLevel(SKILL) < level) s.registerDefaultSkill(SKILL, level);
        s.setSkillLevel(SKILL, level);
    }

    /** Self-checks of the move logic; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        JsonObject dmz = JsonParser.parseString("{\"giant\":{\"unlockOnSkillLevel\":1,\"formRequisite\":\"\"},"
                + "\"fullpower\":{\"unlockOnSkillLevel\":2,\"formRequisite\":\"superforms.giant\",\"unlockOnMastery\":25.0},"
                + "\"supernamekian\":{\"unlockOnSkillLevel\":3,\"formRequisite\":\"superforms.fullpower\"},"
                + "\"mine\":{\"unlockOnSkillLevel\":5,\"formRequisite\":\"superforms.giant\"}}").getAsJsonObject();
        if (plan(dmz) != Plan.MOVE) {
            wrong.add("giant: DragonMineZ' own superforms layout is not recognised");
        }
        JsonObject after = moved(dmz);
        if (after.has("giant") || level(JsonEdits.objectIn(after, "fullpower")) != 1
                || level(JsonEdits.objectIn(after, "supernamekian")) != 2
                || level(JsonEdits.objectIn(after, "mine")) != 4
                || !NEW_REQUISITE.equals(text(JsonEdits.objectIn(after, "fullpower"), "formRequisite"))
                || !NEW_REQUISITE.equals(text(JsonEdits.objectIn(after, "mine"), "formRequisite"))
                || !"superforms.fullpower".equals(text(JsonEdits.objectIn(after, "supernamekian"), "formRequisite"))
                || !dmz.has("giant")) {
            wrong.add("giant: the move leaves Giant, misses a level or a requisite, or changes its input");
        }
        if (plan(after) != Plan.DONE || plan(moved(after)) != Plan.DONE || plan(null) != Plan.ABSENT) {
            wrong.add("giant: a moved group would be moved again");
        }
        // Each case is "form:field:value". Splitting into at most 3 parts keeps an empty value, so
        // "fullpower:formRequisite:" sets the requisite to "".
        for (String mutant : List.of("giant:unlockOnSkillLevel:2", "fullpower:formRequisite:",
                "supernamekian:unlockOnSkillLevel:4", "giant:formRequisite:superforms.fullpower",
                "mine:unlockOnSkillLevel:2")) {
            String[] m = mutant.split(":", 3);
            JsonObject edited = dmz.deepCopy();
            // Levels are written as numbers, because level() ignores string levels.
            if (m[1].equals("unlockOnSkillLevel")) {
                edited.getAsJsonObject(m[0]).addProperty(m[1], Integer.parseInt(m[2]));
            } else {
                edited.getAsJsonObject(m[0]).addProperty(m[1], m[2]);
            }
            if (plan(edited) != Plan.FOREIGN) {
                wrong.add("giant: an operator's layout (" + mutant + ") would be moved");
            }
        }
        // Giant removed but Full Power still on level 2 is not a finished move.
        JsonObject noFull = dmz.deepCopy();
        noFull.remove("giant");
        if (plan(noFull) != Plan.FOREIGN) {
            wrong.add("giant: a group without Giant but Full Power still on 2 counts as moved");
        }
        if (step(true, 3) != Step.NONE || step(false, 0) != Step.MARK
                || step(false, 1) != Step.SHIFT || step(false, 3) != Step.SHIFT
                || step(true, 0) != Step.NONE) {
            wrong.add("giant: a marked player is shifted again, or an unmarked one is not");
        }
        if (!grant(true, 0, true)
                || grant(false, 0, true) || grant(true, 1, true) || grant(true, 0, false)) {
            wrong.add("giant: the stack is granted twice, before the story moment, or to an unmarked player");
        }
        return wrong;
    }

    private static int level(JsonObject form) {
        // Gives -1 when the level is missing, not a primitive, or not a number, so such forms
        // never match a required level.
        return form != null && form.get("unlockOnSkillLevel") instanceof JsonPrimitive p && p.isNumber()
                ? p.getAsInt() : -1;
    }

    private static String text(JsonObject form, String field) {
        // A missing requisite and an empty one both read as "", which counts as no requisite.
        return form != null && form.get(field) instanceof JsonPrimitive p && p.isString()
                ? p.getAsString() : "";
    }
}
