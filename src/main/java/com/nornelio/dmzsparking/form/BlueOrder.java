package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.util.TransformationsHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.ReportOnce;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reorders the Saiyan god forms from God -> Blue -> Evolved -> Perfected to
 * God -> Blue -> Perfected -> Evolved. The numbers stay with their levels; names
 * and looks move. Players who owned Evolved on level 3 keep it on level 4.
 */
public final class BlueOrder {

    static final String FILE = "races/saiyan/forms/godforms.json";
    /** The form group; the skill carries the same name. */
    static final String GROUP = "godforms";
    static final String SKILL = GROUP;

    static final String EVOLVED = "supersaiyanblueevolved";
    static final String PERFECTED = "supersaiyanblueperfected";

    /** The old order, level 1 to 4. */
    static final List<String> OLD = List.of(
            "supersaiyangod", "supersaiyanblue", EVOLVED, PERFECTED);
    /** The new order, level 1 to 4. */
    static final List<String> NEW = List.of(
            "supersaiyangod", "supersaiyanblue", PERFECTED, EVOLVED);

    /** Persisted flag: the player's god-form level has already been adjusted. */
    static final String SEEN = "dmzsparking_blaureihenfolge";

    /** Evolved's body in the old layout; only while it is still exactly this is it replaced by BULK. */
    static final JsonObject OLD_BODY = JsonParser.parseString(
            "{\"customModel\":\"\",\"modelScaling\":[0.9375,0.9375,0.9375],"
                    + "\"keepBaseFormHeadBones\":true}").getAsJsonObject();
    /** The body Evolved takes at the top. */
    static final JsonObject BULK = JsonParser.parseString(
            "{\"customModel\":\"buffed\",\"modelScaling\":[1.0,1.0,1.0],"
                    + "\"keepBaseFormHeadBones\":false}").getAsJsonObject();

    private BlueOrder() { }

    /**
     * Null, missing or non-number levels give -1, which never equals a level in 1..n.
     */
    private static int level(final JsonObject form) {
        return form != null && form.get("unlockOnSkillLevel") instanceof final JsonPrimitive p
                && p.isNumber() ? p.getAsInt() : -1;
    }

    /**
     * Missing or non-string fields read as "", which chain takes as no requisite.
     */
    private static String text(final JsonObject form, final String field) {
        return form != null && form.get(field) instanceof final JsonPrimitive p && p.isString()
                ? p.getAsString() : "";
    }

    /** Do the forms stand on levels 1..n in that order, each requiring the previous
        one - and does no other form of the group use these levels. */
    static boolean chain(final JsonObject forms, final List<String> order) {
        for (int i = 0; i < order.size(); i++) {
            final JsonObject f = JsonEdits.objectIn(forms, order.get(i));
            // Example for NEW: level 3 must be supersaiyanblueperfected requiring
            // "godforms.supersaiyanblue"; the first form must have an empty requisite.
            if (level(f) != i + 1 || !text(f, "formRequisite")
                    .equals(i == 0 ? "" : GROUP + "." + order.get(i - 1))) return false;
        }
        // A form outside the order standing on one of its levels, e.g. "mine" moved to level 3,
        // makes the group FOREIGN; forms above n, like "mine" on 5, are allowed.
        for (final Map.Entry<String, JsonElement> e : forms.entrySet()) {
            if (order.contains(e.getKey())) continue;
            // Entries that are not objects count as level -1 and never block.
            final int l = e.getValue().isJsonObject()
                    ? level(e.getValue().getAsJsonObject()) : -1;
            if (l >= 1 && l <= order.size()) return false;
        }
        return true;
    }

    /** Where the group stands: missing, already ordered, the old layout to move,
        or a foreign layout that is left alone. */
    public static MajinOrder.Plan plan(final JsonObject forms) {
        if (forms == null) return MajinOrder.Plan.ABSENT;
        // NEW is tested before OLD, so an already moved group is DONE and is never moved a second
        // time. The two orders differ on levels 3 and 4, so no group matches both.
        if (chain(forms, NEW)) return MajinOrder.Plan.DONE;
        return chain(forms, OLD) ? MajinOrder.Plan.MOVE : MajinOrder.Plan.FOREIGN;
    }

    /** Maps a reference to an old form to the name now on its level; other
        references are returned unchanged. */
    static String follow(final String ref) {
        // Example: "godforms.supersaiyanblueevolved" (old level 3) becomes
        // "godforms.supersaiyanblueperfected". Levels 1 and 2 map to themselves.
        // "ultimate.ultimate", or a name without the group prefix, is returned as it is.
        final int at = ref.startsWith(GROUP + ".")
                ? OLD.indexOf(ref.substring(GROUP.length() + 1)) : -1;
        return at < 0 ? ref : GROUP + "." + NEW.get(at);
    }

    /**
     * Edits in place; an empty requisite stays empty and non-string list items are kept unchanged.
     */
    private static void followAll(final JsonObject form) {
        if (!text(form, "formRequisite").isEmpty())
            form.addProperty("formRequisite", follow(text(form, "formRequisite")));
        for (final String list : List.of("shareMasteryWith", "incompatibleWith")) {
            if (!(form.get(list) instanceof final JsonArray array)) continue;
            final JsonArray out = new JsonArray();
            array.forEach(e -> out.add(e instanceof final JsonPrimitive p && p.isString()
                    ? new JsonPrimitive(follow(p.getAsString())) : e));
            form.add(list, out);
        }
    }

    /** Builds the reordered group: each level keeps its numbers and takes the name
        and look of the form now placed there; Evolved gets the bulk body while its
        body is still the old default. Other forms are copied with their references
        followed. */
    static JsonObject moved(final JsonObject forms) {
        final JsonObject out = new JsonObject();
        for (int i = 0; i < OLD.size(); i++) {
            // Example, i = 2: numbers come from Evolved (level 3, strMultiplier 5.99), look and
            // name from Perfected (hairType ssj). The deep copy leaves the input untouched.
            final JsonObject numbers = JsonEdits.objectIn(forms, OLD.get(i)).deepCopy();
            final JsonObject look = JsonEdits.objectIn(forms, NEW.get(i));
            for (final String field : MajinOrder.LOOK) {
                // A look field the placed form lacks is removed, not inherited from the level's
                // former owner.
                numbers.remove(field);
                if (look.has(field)) numbers.add(field, look.get(field).deepCopy());
            }
            numbers.addProperty("name", NEW.get(i));
            // Runs after the rename: level 4's requisite "...evolved" becomes "...perfected",
            // which matches NEW.
            followAll(numbers);
            // Checked after the look fields were copied in. Every OLD_BODY field must be equal: a
            // missing field, or modelScaling [1.2,1.2,1.2], keeps the body as it is.
            if (EVOLVED.equals(NEW.get(i)) && OLD_BODY.entrySet().stream()
                    .allMatch(e -> e.getValue().equals(numbers.get(e.getKey())))) {
                // Copies, so the shared BULK constant never ends up inside the output and cannot
                // be changed through it.
                BULK.entrySet().forEach(e -> numbers.add(e.getKey(), e.getValue().deepCopy()));
            }
            out.add(NEW.get(i), numbers);
        }
        // The other forms are added after the four, with references such as mine's requisite
        // following the level they pointed at.
        for (final Map.Entry<String, JsonElement> e : forms.entrySet()) {
            if (OLD.contains(e.getKey())) continue;
            final JsonElement copy = e.getValue().deepCopy();
            if (copy.isJsonObject()) followAll(copy.getAsJsonObject());
            out.add(e.getKey(), copy);
        }
        return out;
    }

    static void apply(final ConfigWorkspace work, final Path backups) {
        // Nothing is done without a backup folder or while the switch is off.
        if (backups == null || !SparkingServerConfig.blueOrder()) return;
        final JsonObject root = work.read(FILE);
        final JsonObject forms = JsonEdits.objectIn(root, "forms");
        final MajinOrder.Plan plan = plan(forms);
        if (plan == MajinOrder.Plan.FOREIGN && ReportOnce.first("blue-order-foreign"))
            DMZSparking.LOGGER.warn("[Forms] {} is not our God/Blue/Evolved/Perfected "
                    + "layout - left as it is ([forms] blueOrder).", FILE);
        // ABSENT and DONE return without a message.
        if (plan != MajinOrder.Plan.MOVE) return;
        // Stamp is to the second; two runs within one second would share the name.
        final Path backup = backups.resolve("blueorder-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        // A false result stops before any change is made.
        if (!DivineRemoval.backup(work.root(), backup, FILE, new HashSet<>(), "the Blue order"))
            return;
        // Replaces only "forms"; the other keys of the file stay as read.
        root.add("forms", moved(forms));
        work.edited(FILE, "Blue order God -> Blue -> Perfected -> Evolved (Robin 16.11.2026); "
                + "numbers stay per level, backup in " + backup);
    }

    /**
     * The god-form level a player should have after the reorder: a player not yet
     * adjusted who stands on level 3 owned Evolved there, which now sits on level 4.
     */
    static int lifted(final int skillLevel, final boolean seenIt) {
        // Only level 3 moves, to NEW.indexOf(EVOLVED) + 1 = 4. A player on 4 already owns both
        // levels and stays; levels 0 to 2 hold neither form and stay.
        return !seenIt && skillLevel == 3 ? NEW.indexOf(EVOLVED) + 1 : skillLevel;
    }

    /** True when the new order is in force: Perfected on level 3, Evolved on level 4. */
    private static boolean live(final FormConfig group) {
        // Reads the loaded config rather than the file, so players are adjusted only once
        // Perfected really sits on 3 and Evolved on 4.
        final FormConfig.FormData perfected = group.getForm(PERFECTED);
        final FormConfig.FormData evolved = group.getForm(EVOLVED);
        return perfected != null && evolved != null
                && Integer.valueOf(3).equals(perfected.getUnlockOnSkillLevel())
                && Integer.valueOf(4).equals(evolved.getUnlockOnSkillLevel());
    }

    /** Adjusts a player once to the new order and drops an active or selected god
        form that lies above their level. */
    static void player(final ServerPlayer player, final StatsData d) {
        final FormConfig group = ConfigManager.getFormGroup("saiyan", GROUP);
        // Returning before SEEN is written means the lift is not used up while the reordered group
        // is not loaded yet; a later call after the config is in force still lifts.
        if (group == null || !live(group)) return;
        final Skills skills = d.getSkills();

        final CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        // SEEN is set even when the level did not change, so a player who reaches level 3 later in
        // the normal way is never lifted.
        if (!persisted.m_128471_(SEEN)) {
            final int before = skills.getSkillLevel(GROUP);
            final int after = lifted(before, false);
            if (after != before) {
                // The maximum is raised first when it is below the new level, so the level is not
                // set above it.
                if (skills.getMaxSkillLevel(GROUP) < after)
                    skills.registerDefaultSkill(GROUP, after);
                skills.setSkillLevel(GROUP, after);
                NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player),
                        player);
                player.m_213846_(Component.m_237115_("blueorder.dmzsparking.kept")
                        .m_130940_(ChatFormatting.AQUA));
                DMZSparking.LOGGER.info("[Forms] {}: owned Blue Evolved on "
                        + "level 3, keeps it on level 4 (Blue order).",
                        player.m_36316_().getName());
            }
            persisted.m_128379_(SEEN, true);
        }

        // Read after any lift, so a lifted player keeps an Evolved form now on level 4.
        final int skill = skills.getSkillLevel(GROUP);
        final com.dragonminez.common.stats.character.Character c = d.getCharacter();
        boolean changed = false;
        // Only a form of this group is checked; forms of other groups are left.
        final FormConfig.FormData active = GROUP.equals(c.getActiveFormGroup())
                ? group.getForm(c.getActiveForm()) : null;
        if (active != null && MajinOrder.above(active.getUnlockOnSkillLevel(), skill)) {
            c.clearActiveForm(player);
            changed = true;
        }
        final FormConfig.FormData selected = GROUP.equals(c.getSelectedFormGroup())
                ? group.getForm(c.getSelectedForm()) : null;
        if (selected != null && MajinOrder.above(selected.getUnlockOnSkillLevel(), skill)) {
            // Clearing and then asking for the default gives the player a valid selection again.
            c.setSelectedForm("");
            TransformationsHelper.ensureSelectedFormDefault(d);
            changed = true;
        }
        // One stats sync covers both an active and a selected change.
        if (changed) {
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            DMZSparking.LOGGER.info("[Forms] {}: a god form above godforms level {} was "
                    + "left (Blue order).", player.m_36316_().getName(), skill);
        }
    }

    /** Self-test of the reorder on a sample group; returns what went wrong. */
    public static List<String> check() {
        final List<String> wrong = new ArrayList<>();
        // The sample is the old layout plus "mine" on level 5 requiring old Perfected, to test
        // references past the top.
        final JsonObject old = JsonParser.parseString("{"
                + "\"supersaiyangod\":{\"name\":\"supersaiyangod\",\"unlockOnSkillLevel\":1,"
                + "\"formRequisite\":\"\",\"strMultiplier\":4.93,"
                + "\"shareMasteryWith\":[\"godforms.supersaiyanblue\"],\"sagaRequisite\":\"buu_saga:35\"},"
                + "\"supersaiyanblue\":{\"name\":\"supersaiyanblue\",\"unlockOnSkillLevel\":2,"
                + "\"formRequisite\":\"godforms.supersaiyangod\",\"strMultiplier\":5.43,"
                + "\"shareMasteryWith\":[\"godforms.supersaiyanblueevolved\"]},"
                + "\"supersaiyanblueevolved\":{\"name\":\"supersaiyanblueevolved\",\"unlockOnSkillLevel\":3,"
                + "\"formRequisite\":\"godforms.supersaiyanblue\",\"strMultiplier\":5.99,"
                + "\"hairType\":\"ssj2\",\"customModel\":\"\",\"modelScaling\":[0.9375,0.9375,0.9375],"
                + "\"keepBaseFormHeadBones\":true,\"incompatibleWith\":[],"
                + "\"shareMasteryWith\":[\"godforms.supersaiyanblueperfected\"]},"
                + "\"supersaiyanblueperfected\":{\"name\":\"supersaiyanblueperfected\",\"unlockOnSkillLevel\":4,"
                + "\"formRequisite\":\"godforms.supersaiyanblueevolved\",\"strMultiplier\":6.61,"
                + "\"hairType\":\"ssj\",\"customModel\":\"\",\"modelScaling\":[0.9375,0.9375,0.9375],"
                + "\"keepBaseFormHeadBones\":true,\"incompatibleWith\":[\"ultimate.ultimate\"],"
                + "\"shareMasteryWith\":[]},"
                + "\"mine\":{\"unlockOnSkillLevel\":5,"
                + "\"formRequisite\":\"godforms.supersaiyanblueperfected\"}}").getAsJsonObject();
        if (plan(old) != MajinOrder.Plan.MOVE)
            wrong.add("blue order: our old layout is not recognised");

        final JsonObject after = moved(old);
        final JsonObject perfected = JsonEdits.objectIn(after, PERFECTED);
        final JsonObject evolved = JsonEdits.objectIn(after, EVOLVED);
        final JsonObject blue = JsonEdits.objectIn(after, "supersaiyanblue");
        // level 3 keeps its numbers under Perfected's name and look
        if (level(perfected) != 3 || perfected.get("strMultiplier").getAsDouble() != 5.99
                || !"ssj".equals(text(perfected, "hairType"))
                || !("godforms.supersaiyanblue").equals(text(perfected, "formRequisite"))
                || !perfected.getAsJsonArray("incompatibleWith").isEmpty()
                || !"[\"godforms.supersaiyanblueevolved\"]"
                    .equals(perfected.get("shareMasteryWith").toString())
                || !"".equals(text(perfected, "customModel")))
            wrong.add("blue order: level 3 does not keep its numbers with Perfected's name and look");
        // level 4 keeps its numbers under Evolved's name and look, with the bulk body
        if (level(evolved) != 4 || evolved.get("strMultiplier").getAsDouble() != 6.61
                || !"ssj2".equals(text(evolved, "hairType"))
                || !("godforms." + PERFECTED).equals(text(evolved, "formRequisite"))
                || !evolved.get("incompatibleWith").toString().contains("ultimate.ultimate")
                || !"buffed".equals(text(evolved, "customModel"))
                || evolved.getAsJsonArray("modelScaling").get(0).getAsDouble() != 1.0
                || evolved.get("keepBaseFormHeadBones").getAsBoolean())
            wrong.add("blue order: Evolved at the top does not carry level 4's numbers, "
                    + "its own look and the bulk");
        // The top must be stronger: 6.61 above 5.99.
        if (evolved.get("strMultiplier").getAsDouble() <= perfected.get("strMultiplier").getAsDouble())
            wrong.add("blue order: Evolved is not above Perfected");
        // references follow the renamed levels; unrelated fields stay
        if (!"[\"godforms.supersaiyanblueperfected\"]".equals(blue.get("shareMasteryWith").toString())
                || !("godforms." + EVOLVED).equals(
                        text(JsonEdits.objectIn(after, "mine"), "formRequisite"))
                || !"buu_saga:35".equals(
                        text(JsonEdits.objectIn(after, "supersaiyangod"), "sagaRequisite")))
            wrong.add("blue order: a name in a list or after the top does not follow its level");
        // moved must not change its input.
        if (!"".equals(text(old.getAsJsonObject(EVOLVED), "customModel")))
            wrong.add("blue order: the input was changed");
        // A moved group must read as DONE, so a second run leaves it.
        if (plan(after) != MajinOrder.Plan.DONE || plan(null) != MajinOrder.Plan.ABSENT)
            wrong.add("blue order: an ordered group would be ordered again");
        // Evolved takes the bulk only while its body is unchanged
        for (final String[] own : new String[][]{{"customModel", "\"majin\""},
                {"modelScaling", "[1.2,1.2,1.2]"}, {"keepBaseFormHeadBones", "false"}}) {
            // Each body field is changed on its own; any one of them must keep the bulk away.
            final JsonObject edited = old.deepCopy();
            edited.getAsJsonObject(EVOLVED).add(own[0], JsonParser.parseString(own[1]));
            final JsonObject e = JsonEdits.objectIn(moved(edited), EVOLVED);
            if (!JsonParser.parseString(own[1]).equals(e.get(own[0]))
                    || "buffed".equals(text(e, "customModel")))
                wrong.add("blue order: Evolved takes the bulk although its body ("
                        + own[0] + ") is an operator's");
        }
        // an operator's changed layout is not moved
        for (final String mutant : List.of(
                EVOLVED + ":unlockOnSkillLevel:2", PERFECTED + ":formRequisite:",
                PERFECTED + ":formRequisite:godforms.supersaiyanblue",
                "mine:unlockOnSkillLevel:3", "supersaiyangod:unlockOnSkillLevel:5")) {
            // The limit 3 keeps an empty third part, so "formRequisite:" sets an empty requisite.
            final String[] parts = mutant.split(":", 3);
            final JsonObject edited = old.deepCopy();
            if (parts[1].equals("unlockOnSkillLevel"))
                edited.getAsJsonObject(parts[0])
                        .addProperty(parts[1], Integer.parseInt(parts[2]));
            else edited.getAsJsonObject(parts[0]).addProperty(parts[1], parts[2]);
            if (plan(edited) != MajinOrder.Plan.FOREIGN)
                wrong.add("blue order: an operator's layout (" + mutant + ") would be moved");
        }
        // a group missing Perfected is not our layout
        final JsonObject noPerfected = old.deepCopy();
        noPerfected.remove(PERFECTED);
        if (plan(noPerfected) != MajinOrder.Plan.FOREIGN)
            wrong.add("blue order: a group without Perfected counts as ours");
        // only a not yet adjusted player on level 3 is lifted
        if (lifted(3, false) != 4 || lifted(3, true) != 3
                || lifted(4, false) != 4 || lifted(2, false) != 2 || lifted(0, false) != 0)
            wrong.add("blue order: an old player's god-form level is misjudged");
        return wrong;
    }
}
