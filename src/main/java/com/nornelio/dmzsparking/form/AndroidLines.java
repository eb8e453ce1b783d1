package com.nornelio.dmzsparking.form;

import com.dragonminez.common.alignment.AlignmentBand;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.ReportOnce;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The two android lines, Hell Fusion and Majin Cells, and the old artificialforms group they
 *  replace: how each line advances, what the model shows in it, and how old characters and the
 *  old file are moved over. */
public final class AndroidLines {
    private AndroidLines() {}

    public static final String HELL = "hellfusion";
    public static final String MAJIN = "majincells";
    /**
     * The group and its first form share the same string, "hellfusion".
     */
    public static final String HELL_FUSION = "hellfusion";
    public static final String FURTHER = "furtherevolution";
    public static final String ULTIMATE = "ultimateandroid";
    public static final String TRUE_FORM = "trueform";
    public static final String RAVENOUS = "ravenous";
    public static final String CONNOISSEUR = "connoisseur";
    public static final String SOUL_LINK = "soullink";
    public static final String PERFECT_FEAST = "perfectfeast";

    public static boolean isLine(String group) {
        return HELL.equals(group) || MAJIN.equals(group);
    }

    /** Whether DragonMineZ' "androidforms" group also answers for {@code other}: only our two lines
     *  are added to it, matched case-insensitively. */
    public static boolean dmzAndroidGroup(String self, String other) {
        // self is matched ignoring case. other is lowercased with Locale.ROOT so the match does
        // not depend on the system locale. A null other is never matched.
        return "androidforms".equalsIgnoreCase(self) && other != null && isLine(other.toLowerCase(Locale.ROOT));
    }

    // Hell Fusion ---------------------------------------------------------------------------

    static final String A19 = "saga_a19";
    static final String PERFECT_CELL = "saga_cell_perfect";

    public static int hellStage(int level) {
        // Level 0 or below opens stage 1, level 1 stage 2, level 2 stage 3. Level 3 or more gives
        // 0: no stage is left.
        return level <= 0 ? 1 : level >= 3 ? 0 : level + 1;
    }

    /** The saga boss fought for the given stage; A17 for the first and any unknown stage. */
    public static String hellOpponent(int stage) {
        return switch (stage) {
            case 2 -> A19;
            case 3 -> PERFECT_CELL;
            default -> "saga_a17";
        };
    }

    static String hellForm(int stage) {
        return switch (stage) {
            case 2 -> FURTHER;
            case 3 -> ULTIMATE;
            default -> HELL_FUSION;
        };
    }

    // Majin Cells ---------------------------------------------------------------------------

    static final double NEXT_MASTERY = 50.;

    static final String BLACK_END = "dmzsparking_s4_black:12";
    static final String TOP_END = "dmzsparking_s5_top:35";
    static final String U6_END = "dmzsparking_s3_u7vsu6:8";
    static final String GT_END = "gt_saga:46";
    static final String BUU_END = "buu_saga:35";
    static final int KINDS_SECOND = 10;
    static final int KINDS_THIRD = 25;

    /** The next Majin Cells level to grant, or 0. Only for an android whose mastery before is finite
     *  and at least {@link #NEXT_MASTERY}: level 0 needs the Buu and GT sagas, level 1 the U6 saga and
     *  {@link #KINDS_SECOND} kinds of foe, level 2 the top saga and {@link #KINDS_THIRD} kinds. */
    public static int majinNext(boolean android, int level, double before,
                                boolean buu, boolean gt, boolean u6,
                                boolean top, int kinds) {
        // A NaN or infinite mastery fails the finite check, so it never unlocks a level, however
        // large.
        if (!android || !Double.isFinite(before) || before < NEXT_MASTERY) return 0;
        return switch (level) {
            case 0  -> buu && gt ? 1 : 0;
            case 1  -> u6 && kinds >= KINDS_SECOND ? 2 : 0;
            case 2  -> top && kinds >= KINDS_THIRD ? 3 : 0;
            // Level 3 or more, or a negative level, grants nothing further.
            default -> 0;
        };
    }

    // Foes of every kind --------------------------------------------------------------------

    /** The kinds still missing at level {@code level} (1 or 2), or -1 when that level needs no
     *  count. */
    public static int kindsMissing(int level, int kinds) {
        int need = level == 1 ? KINDS_SECOND : level == 2 ? KINDS_THIRD : -1;
        // Example: level 1 with 7 kinds gives 3. The result never drops below 0, and every level
        // but 1 and 2 gives -1.
        return need < 0 ? -1 : Math.max(0, need - kinds);
    }

    /** How many kinds of foe have been beaten at least once. */
    public static int kinds(CompoundTag combat) {
        int kinds = 0;
        // Only entries whose value is above zero count; an entry at 0 or below is a kind not yet
        // beaten.
        for (var key : combat.m_128431_()) if (combat.m_128451_(key) > 0) kinds++;
        return kinds;
    }

    // The part - shown, never worn ----------------------------------------------------------

    public static final String TAIL = "tail1", EARS = "orejas";

    public static String partBone(boolean human, String form, String socket) {
        if (!human || !MAJIN.equals(form)) return null;
        // Only the body and head sockets carry a part; any other socket, a non-human or a form
        // other than Majin Cells gives null.
        return "body".equals(socket) ? TAIL : "head".equals(socket) ? EARS : null;
    }

    // What the model is allowed to show ----------------------------------------------------

    /** DragonMineZ' android plating is hidden in our two lines and nowhere else. */
    public static boolean hidesPlating(String activeGroup) { return isLine(activeGroup); }

    /** In Majin Cells a Majin face is drawn as the human one. */
    public static boolean humanFace(String activeGroup, String faceFamily) {
        return MAJIN.equals(activeGroup) && "majin".equals(faceFamily);
    }

    /** Only the hungry Majin Cells forms, Ravenous and Perfect Feast, get the black eye white. */
    public static boolean blackSclera(String activeGroup, String activeForm) {
        return MAJIN.equals(activeGroup) && (RAVENOUS.equals(activeForm) || PERFECT_FEAST.equals(activeForm));
    }

    /** Whether a form is shown to the given heart: in Majin Cells, True Form and Soul Link only to the
     *  good, Ravenous and Perfect Feast only to the evil; every other form is always shown. */
    public static boolean shown(boolean preferenceEvil, String group, String form) {
        // A null form, or any group but Majin Cells, is always shown.
        if (!MAJIN.equals(group) || form == null) return true;
        return switch (form) {
            case TRUE_FORM, SOUL_LINK     -> !preferenceEvil;
            case RAVENOUS, PERFECT_FEAST  -> preferenceEvil;
            default -> true;
        };
    }

    /** The wearer's own heart; without stats or resources it is not evil. */
    public static boolean evil(StatsData stats) {
        // A wearer with no stats or no resources counts as not evil, so the good forms are shown.
        return stats != null && stats.getResources() != null
                && AlignmentBand.fromValue(stats.getResources().getAlignment()) == AlignmentBand.EVIL;
    }

    /** {@link #shown(boolean, String, String)} by the wearer's own stats. */
    public static boolean shown(StatsData stats, String group, String form) {
        return shown(evil(stats), group, form);
    }

    /** The form to land on from {@code current}: itself when it is not in the list, else the first
     *  shown form from it onward, or {@code null} when none is left. */
    public static String nextShown(boolean preferenceEvil, List<String> forms, String current) {
        // A form not in the list is returned unchanged. The scan starts at current itself, so a
        // shown current lands on itself.
        if (!forms.contains(current)) return current;
        for (int i = forms.indexOf(current); i < forms.size(); i++)
            if (shown(preferenceEvil, MAJIN, forms.get(i))) return forms.get(i);
        // null means no shown form remains from current onward.
        return null;
    }

    /** Absorber+'s scale by Hell Fusion level: none below 1, 1 at level 1, 2 from level 2 on. */
    public static double absorberScale(int hellLevel) {
        // Example: level 0 gives 0, level 1 gives 1, levels 2 and 3 both give 2.
        return hellLevel <= 0 ? 0 : hellLevel >= 2 ? 2. : 1.;
    }

    /** Sets the wearer's heart against the Majin Cells form worn or selected: a form of the other
     *  heart is ended when worn, and its counterpart is selected instead. Connoisseur and other
     *  groups are left alone. */
    public static Heart heart(boolean evil, String selGroup, String sel, String actGroup, String act) {
        for (String[] pair : PAIRS) {
            // Each pair is {good form, evil form}, so an evil wearer's wrong form is pair[0] and a
            // good wearer's is pair[1].
            String wrong = evil ? pair[0] : pair[1], right = evil ? pair[1] : pair[0];
            boolean activeWrong = MAJIN.equals(actGroup) && wrong.equals(act);
            boolean selectedWrong = MAJIN.equals(selGroup) && wrong.equals(sel);
            // The first pair with a wrong worn or selected form decides; later pairs are not
            // looked at.
            if (!activeWrong && !selectedWrong) continue;
            // a worn wrong form ends; either way the counterpart becomes the selection
            return new Heart(activeWrong, right);
        }
        // An empty selection with nothing ended means no change; acts() is false for it.
        return new Heart(false, "");
    }
    /**
     * Each entry is {good form, its evil counterpart}. Connoisseur is in no pair, so heart() never
     * touches it.
     */
    private static final List<String[]> PAIRS = List.of(new String[]{TRUE_FORM, RAVENOUS}, new String[]{SOUL_LINK, PERFECT_FEAST});

    public record Heart(boolean endActive, String select) {
        /**
         * Acts when the worn form must end or a new selection is named.
         */
        public boolean acts() { return endActive || !select.isEmpty(); }
    }

    // Their place in the book, and what stood there before ----------------------------------

    static final String OLD_GROUP = "artificialforms", OLD_SKILL = "god",
            OLD_SUPER17 = "super17", OLD_GOOD = "android21", OLD_EVIL = "evil21";
    static final String OLD_FILE = "races/human/forms/artificialforms.json";
    /**
     * Classpath resource holding the old file as shipped; verdict() compares the standing file
     * against it.
     */
    private static final String OLD_REF = "/data/dmzsparking/altfassungen/android_weg/artificialforms.json";
    /**
     * Key in the player's persistent data. A value of 1 or more marks the migration as done.
     */
    public static final String MARK = "dmzsparking_androidlinien";

    /** {old form -> {group, form}}, or {@code null} for any other form. */
    static String[] moved(String oldForm) {
        // A null old form is treated as the empty string, so it falls to the default and yields
        // null.
        return switch (oldForm == null ? "" : oldForm) {
            case OLD_SUPER17 -> new String[]{HELL, HELL_FUSION};
            case OLD_GOOD    -> new String[]{MAJIN, TRUE_FORM};
            case OLD_EVIL    -> new String[]{MAJIN, RAVENOUS};
            default          -> null;
        };
    }

    /** The new levels for a saved {@code god} level: 1 or more gives Hell Fusion at least 1, 2 or
     *  more gives Majin Cells at least 1. Levels only ever rise, so re-running the migration gives
     *  nothing twice. */
    static int[] levels(int saved, int hellNow, int majinNow) {
        // Example: saved 2 with Hell Fusion 3 and Majin Cells 0 gives {3, 1}. Saved 0 gives
        // {hellNow, majinNow} unchanged.
        return new int[]{Math.max(hellNow, saved >= 1 ? 1 : 0), Math.max(majinNow, saved >= 2 ? 1 : 0)};
    }

    static boolean migrate(ServerPlayer player, StatsData stats) {
        var own = player.getPersistentData();
        // A mark of 1 or more means this player was already migrated; nothing is read or changed
        // then.
        if (own.m_128451_(MARK) >= 1) return false;

        var sk = stats.getSkills();
        var ch = stats.getCharacter();
        var masteries = ch.getFormMasteries();
        int saved = sk.getSkillLevel(OLD_SKILL);
        boolean was = false;

        // the new lines' levels, raised only
        int[] fitted = levels(saved, sk.getSkillLevel(HELL), sk.getSkillLevel(MAJIN));
        // Grants happen only when the fitted level is above the current one; a level is never
        // lowered.
        if (fitted[0] > sk.getSkillLevel(HELL)) { MasterTrials.grant(player, stats, HELL, fitted[0]); was = true; }
        if (fitted[1] > sk.getSkillLevel(MAJIN)) { MasterTrials.grant(player, stats, MAJIN, fitted[1]); was = true; }

        // mastery of the old forms carries over to their new ones
        for (String oldForm : List.of(OLD_SUPER17, OLD_GOOD, OLD_EVIL)) {
            String[] now = moved(oldForm);
            // moved() is never null for these three old forms, so now[0] and now[1] are always set
            // here.
            double there = masteries.getMastery(OLD_GROUP, oldForm), here = masteries.getMastery(now[0], now[1]);
            // Only a finite, higher old mastery is copied over. A NaN or lower value keeps the new
            // form's own mastery, so a second run changes nothing.
            if (Double.isFinite(there) && there > here) { masteries.setMastery(now[0], now[1], there, 100.); was = true; }
        }

        // the worn and the chosen form of the old group
        if (OLD_GROUP.equals(ch.getActiveFormGroup())) {
            String[] now = moved(ch.getActiveForm());
            // The worn old form is ended before the selection is moved. When it has a new form,
            // that form becomes the selection, so the block below no longer sees the old group.
            // When it has none, the selection is left as it was and may still be handled below.
            ch.clearActiveForm(player);
            if (now != null) { ch.setSelectedFormGroup(now[0]); ch.setSelectedForm(now[1]); }
            was = true;
        }
        if (OLD_GROUP.equals(ch.getSelectedFormGroup())) {
            String[] now = moved(ch.getSelectedForm());
            // With no new form the selection is blanked first, so the default below starts from an
            // empty group and form rather than the old ones.
            ch.setSelectedFormGroup(now == null ? "" : now[0]);
            ch.setSelectedForm(now == null ? "" : now[1]);
            // no new form to move to: fall back to the default selection
            if (now == null) TransformationsHelper.ensureSelectedFormDefault(stats);
            was = true;
        }

        // The mark is written even when nothing moved, so the migration runs once per player; a
        // later run returns false at the check above without touching the stats again.
        own.m_128405_(MARK, 1);
        if (was) {
            // Stats are synced and the player told only when something actually changed.
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            player.m_213846_(Component.m_237115_("androidlines.dmzsparking.moved").m_130940_(ChatFormatting.AQUA));
            DMZSparking.LOGGER.info("[Forms] {}: the old android line moved (god {} -> hellfusion {}, majincells {}).",
                    player.m_36316_().getName(), saved, sk.getSkillLevel(HELL), sk.getSkillLevel(MAJIN));
        }
        return was;
    }

    // The old file's seat - ours exactly while untouched, otherwise the pack's own -------------

    public enum Verdict { ABSENT, OURS, FOREIGN }

    /** Whether the old file is still what we shipped: absent, ours while every field outside the
     *  forms matches and each form is untouched apart from our profile numbers, else the pack's own. */
    static Verdict verdict(JsonObject standing, JsonObject ref, Map<String, List<JsonObject>> shipped) {
        if (standing == null) return Verdict.ABSENT;
        if (ref == null) return Verdict.FOREIGN;
        // everything outside `forms` and `configVersion` must be equal
        for (var e : ref.entrySet()) {
            // forms is compared form by form below, and configVersion may differ without making
            // the file foreign.
            if (e.getKey().equals("forms") || e.getKey().equals("configVersion")) continue;
            if (!OwnShape.same(standing.get(e.getKey()), e.getValue())) return Verdict.FOREIGN;
        }
        var forms = JsonEdits.objectIn(standing, "forms");
        var refForms = JsonEdits.objectIn(ref, "forms");
        // The forms must have exactly the reference's keys; a form added or removed makes the file
        // foreign.
        if (forms == null || refForms == null || !forms.keySet().equals(refForms.keySet())) return Verdict.FOREIGN;
        for (String form : refForms.keySet())
            if (!OwnShape.untouched(JsonEdits.objectIn(forms, form),
                    refForms.getAsJsonObject(form), shipped.getOrDefault(form, List.of()), false))
                return Verdict.FOREIGN;
        return Verdict.OURS;
    }

    private static JsonObject reference() {
        // A missing resource or any read or parse failure yields null rather than throwing.
        try (var in = AndroidLines.class.getResourceAsStream(OLD_REF)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Removes the old group's file, after a backup, only while it is still exactly what we shipped;
     *  otherwise it is left in place as the pack's own. */
    static void apply(ConfigWorkspace world, Path szene) {
        // Without a folder for the backup, or with no old file present, nothing is done.
        if (szene == null || !world.present(OLD_FILE)) return;
        // A null reference makes the verdict FOREIGN, so the old file is kept.
        var ref = reference();
        var shipped = new HashMap<String, List<JsonObject>>();
        for (String f : List.of(OLD_SUPER17, OLD_GOOD, OLD_EVIL))
            shipped.put(f, OwnShape.profiles("artificialforms." + f));
        // Anything but OURS leaves the file alone: an absent file, a missing or unreadable
        // reference, or any edit.
        if (verdict(world.read(OLD_FILE), ref, shipped) != Verdict.OURS) {
            if (ReportOnce.first("android-old-foreign"))
                DMZSparking.LOGGER.warn("[Forms] {} differs from what DMZSparking shipped - left in place as the pack's own group. "
                        + "The two android lines ({}, {}) replace it; remove it yourself if it is not wanted.",
                        OLD_FILE, HELL, MAJIN);
            return;
        }
        var backup = szene.resolve("androidlines-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        // If the backup fails, the method returns before the delete, so the file is never removed
        // without a copy.
        if (!DivineRemoval.backup(world.root(), backup, OLD_FILE, new HashSet<>(), "the android lines")) return;
        world.delete(OLD_FILE, "the old android line, replaced by hellfusion and majincells (Corvin 16.11.2026), backup in " + backup);
    }

    // Load-time verification ----------------------------------------------------------------

    public static List<String> check() {
        // Every failed expectation adds one message; an empty list means all checks held.
        var wrong = new ArrayList<String>();

        // DMZ must not pick up more than ours
        if (!dmzAndroidGroup("androidforms", HELL) || !dmzAndroidGroup("AndroidForms", "MajinCells")
                || dmzAndroidGroup("androidforms", "godforms") || dmzAndroidGroup("god", HELL)
                || dmzAndroidGroup("androidforms", null) || dmzAndroidGroup("androidforms", OLD_GROUP))
            wrong.add("android lines: DragonMineZ' android filter is widened by more than our two groups, or misses one");

        // Hell Fusion: each phase opens a fight, in order
        if (hellStage(0) != 1 || hellStage(1) != 2 || hellStage(2) != 3 || hellStage(3) != 0
                || !"saga_a17".equals(hellOpponent(1)) || !A19.equals(hellOpponent(2))
                || !PERFECT_CELL.equals(hellOpponent(3))
                || !FURTHER.equals(hellForm(2)))
            wrong.add("android lines: Gero's three trials come in the wrong order or against the wrong body");

        // Majin Cells: not for the unpractised, not before the stories behind it, not twice
        if (majinNext(true, 0, 50, true, true, false, false, 0) != 1
                || majinNext(false, 0, 100, true, true, true, true, 99) != 0
                || majinNext(true, 0, 49.9, true, true, true, true, 99) != 0
                || majinNext(true, 0, 50, true, false, true, true, 99) != 0
                || majinNext(true, 0, Double.NaN, true, true, true, true, 99) != 0
                || majinNext(true, 1, 50, true, true, true, false, 9) != 0
                || majinNext(true, 1, 50, true, true, true, false, KINDS_SECOND) != 2
                || majinNext(true, 1, 50, true, true, false, true, 30) != 0
                || majinNext(true, 2, 50, true, true, true, true, KINDS_THIRD - 1) != 0
                || majinNext(true, 2, 50, true, true, true, true, KINDS_THIRD) != 3
                || majinNext(true, 3, 100, true, true, true, true, 99) != 0)
            wrong.add("android lines: Majin Cells breaks through to a human not rebuilt, unpractised, before its story or kinds, or twice");
        // the kinds still missing
        if (kindsMissing(1, KINDS_SECOND - 3) != 3 || kindsMissing(2, 30) != 0
                || kindsMissing(0, 0) != -1)
            wrong.add("android lines: the kinds still missing are miscounted");

        // the part: for our body in our line, the bone that fits it, else none
        if (!TAIL.equals(partBone(true, MAJIN, "body")) || !EARS.equals(partBone(true, MAJIN, "head"))
                || partBone(false, MAJIN, "body") != null || partBone(true, HELL, "body") != null
                || partBone(true, MAJIN, "right_arm") != null || partBone(true, null, "head") != null)
            wrong.add("android lines: the tail or ears show outside a Majin Cells form of a rebuilt human, or on the wrong bone");

        // the plating: hidden in our two lines only
        if (!hidesPlating(HELL) || !hidesPlating(MAJIN) || hidesPlating("androidforms")
                || hidesPlating("") || hidesPlating(null))
            wrong.add("android lines: DragonMineZ' android plating is hidden outside our two lines, or drawn in one");

        // the face: the human one, and only in Majin Cells on the Majin face
        if (!humanFace(MAJIN, "majin") || humanFace(MAJIN, "human") || humanFace(HELL, "majin")
                || humanFace("majinforms", "majin") || humanFace(null, "majin"))
            wrong.add("android lines: the human face replaces a face outside a Majin Cells form on the Majin body");

        // the eye: black only in the hungry forms
        if (!blackSclera(MAJIN, RAVENOUS) || !blackSclera(MAJIN, PERFECT_FEAST)
                || blackSclera(MAJIN, TRUE_FORM) || blackSclera(MAJIN, SOUL_LINK)
                || blackSclera(MAJIN, CONNOISSEUR)
                || blackSclera(HELL, RAVENOUS) || blackSclera(null, null))
            wrong.add("android lines: the black eye white shows outside the hungry forms");

        // the two hearts: each sees three forms, Connoisseur among them, and other groups see all
        List<String> order = List.of(TRUE_FORM, RAVENOUS, CONNOISSEUR,
                SOUL_LINK, PERFECT_FEAST);
        // Each heart sees three of the five Majin Cells forms: its own two plus Connoisseur.
        long good = order.stream().filter(f -> shown(false, MAJIN, f)).count();
        long evil = order.stream().filter(f -> shown(true, MAJIN, f)).count();
        if (good != 3 || evil != 3 || shown(false, MAJIN, RAVENOUS) || shown(true, MAJIN, SOUL_LINK)
                || !shown(true, MAJIN, CONNOISSEUR)
                || !shown(false, MAJIN, CONNOISSEUR)
                || !shown(true, HELL, TRUE_FORM) || !shown(true, "godforms", SOUL_LINK)
                || !shown(false, MAJIN, null))
            wrong.add("android lines: a Majin Cells form of the other heart is listed, or a form outside the line is hidden");
        // transforming onward lands on the next form of the wearer's own heart
        if (!CONNOISSEUR.equals(nextShown(false, order, RAVENOUS))
                || !PERFECT_FEAST.equals(nextShown(true, order, SOUL_LINK))
                // no shown form left: refused
                || nextShown(false, order, PERFECT_FEAST) != null
                || !RAVENOUS.equals(nextShown(true, order, TRUE_FORM))
                || !SOUL_LINK.equals(nextShown(false, order, SOUL_LINK))
                || !"x".equals(nextShown(true, order, "x")))
            wrong.add("android lines: transforming onward lands on a form of the other heart, or skips a shown one");

        // Absorber+ grows with Hell Fusion
        if (absorberScale(0) != 0 || absorberScale(1) != 1 || absorberScale(2) != 2 || absorberScale(3) != 2)
            wrong.add("android lines: Absorber+ does not grow with Hell Fusion");

        // foes of every kind: a kind counts only once beaten
        var measured = new CompoundTag();
        // Two of the three entries are above zero, so exactly 2 kinds must be counted.
        measured.m_128405_("a", 3);
        measured.m_128405_("b", 0);
        measured.m_128405_("c", 1);
        if (kinds(measured) != 2)
            wrong.add("android lines: a kind of foe never beaten counts");

        // the heart: a worn form of the other heart ends, and its counterpart is selected
        var lieGood = heart(false, MAJIN, RAVENOUS, MAJIN, RAVENOUS);
        var lieEvil = heart(true, MAJIN, SOUL_LINK, MAJIN, SOUL_LINK);
        var kept = heart(true, MAJIN, PERFECT_FEAST, MAJIN, PERFECT_FEAST);
        // only a selection, nothing worn: the selection is corrected, nothing is ended
        var midPick = heart(false, MAJIN, PERFECT_FEAST, "", "");
        var otherBody = heart(true, MAJIN, CONNOISSEUR, MAJIN, CONNOISSEUR);
        var othersGroup = heart(false, HELL, RAVENOUS, HELL, RAVENOUS);
        if (!lieGood.endActive() || !TRUE_FORM.equals(lieGood.select())
                || !lieEvil.endActive() || !PERFECT_FEAST.equals(lieEvil.select())
                || kept.acts() // a form of the wearer's own heart stands
                 || midPick.endActive()
                  || !SOUL_LINK.equals(midPick.select())
                  // Connoisseur takes no side
                 || otherBody.acts()
                || othersGroup.acts())
            wrong.add("android lines: the heart keeps the wrong form, touches Connoisseur or another group, or ends a selection only");

        // the migration: the right levels, never lowered, nothing more on a second run
        if (levels(0, 0, 0)[0] != 0 || levels(0, 0, 0)[1] != 0 || levels(1, 0, 0)[0] != 1
                || levels(1, 0, 0)[1] != 0 || levels(2, 0, 0)[0] != 1 || levels(2, 0, 0)[1] != 1
                || levels(2, 3, 2)[0] != 3 || levels(2, 3, 2)[1] != 2
                || levels(2, levels(2, 0, 0)[0], levels(2, 0, 0)[1])[0] != 1
                || levels(2, levels(2, 0, 0)[0], levels(2, 0, 0)[1])[1] != 1)
            wrong.add("android lines: the migration gives the wrong levels, lowers one, or gives more on a second run");
        if (!HELL.equals(moved(OLD_SUPER17)[1]) || !RAVENOUS.equals(moved(OLD_EVIL)[1])
                || !MAJIN.equals(moved(OLD_GOOD)[0]) || moved("x") != null || moved(null) != null)
            wrong.add("android lines: an old form does not move to its new one");

        // the old file: ours only while it is what we wrote, up to our profile numbers
        var ref = reference();
        if (ref == null) {
            wrong.add("android lines: the old file's reference is missing from the jar");
        } else {
            var shipped = new HashMap<String, List<JsonObject>>();
            for (String f : List.of(OLD_SUPER17, OLD_GOOD, OLD_EVIL))
                shipped.put(f, OwnShape.profiles("artificialforms." + f));
            // Each case works on a deep copy, so changing it leaves ref and the other cases
            // intact.
            var numbers = ref.deepCopy(); // one of our profile numbers
            numbers.getAsJsonObject("forms").getAsJsonObject(OLD_SUPER17).addProperty("strMultiplier", 5.3);
            var otherHand = ref.deepCopy(); // an edited look
            otherHand.getAsJsonObject("forms").getAsJsonObject(OLD_GOOD).addProperty("hairColor", "#123456");
            var retelling = ref.deepCopy(); // a number we never shipped
            retelling.getAsJsonObject("forms").getAsJsonObject(OLD_EVIL).addProperty("strMultiplier", 9.99);
            var reskin = ref.deepCopy(); // a form of their own next to ours
            reskin.getAsJsonObject("forms").add("mine", new JsonObject());
            // An unchanged copy and a copy differing only by a shipped profile number must be
            // OURS. An edited look, an unshipped number and an extra form must each be FOREIGN.
            if (verdict(ref.deepCopy(), ref, shipped) != Verdict.OURS
                    || verdict(numbers, ref, shipped) != Verdict.OURS
                    || verdict(otherHand, ref, shipped) != Verdict.FOREIGN
                    || verdict(retelling, ref, shipped) != Verdict.FOREIGN
                    || verdict(reskin, ref, shipped) != Verdict.FOREIGN
                    || verdict(null, ref, shipped) != Verdict.ABSENT)
                wrong.add("android lines: the old file is judged ours when edited, or not ours when only our profile numbers differ");
        }

        return wrong;
    }
}
