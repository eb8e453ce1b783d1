package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;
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
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Putting Buu' transformations in order.
 *
 * DragonMineZ files the pure forms Kid -> Evil -> Super -> Ultra. When enabled, the group is rewritten to
 * Evil -> Super -> Ultra -> Kid: each level keeps its numbers, while name, look and requisite follow the
 * new order.
 *
 * Anything that does not follow the DMZ layout is left untouched.
 */
public final class MajinOrder {

    static final String FILE = "races/majin/forms/pureforms.json";
    static final String GROUP = "pureforms";

    /**
     * Index i is the form at level i+1: before moving, level 1 is kid; after moving, it is evil.
     * Both lists must hold the same four names.
     */
    static final List<String> DMZ = List.of("kid", "evil", "super", "ultra");
    static final List<String> OURS = List.of("evil", "super", "ultra", "kid");

    /** Appearance keys - these follow the form's name, not its level. */
    static final Set<String> LOOK = Set.of(
        "customModel", "keepBaseFormHeadBones", "hideTail", "transformationAnimation",
        "bodyColor1", "bodyColor2", "bodyColor3", "extraFormLayer", "extraFormColor",
        "hairType", "forcedHairCode", "hairColor", "furUsesHairColor",
        "eye1Color", "eye2Color",
        "auraType", "auraType3D", "auraLayer", "auraColor",
        "extraAuraLayer", "extraAuraColor", "extraAuraType", "extraAuraType3D",
        "aura3DStyle", "extraAura3DStyle",
        "hasLightnings", "lightningColor", "tintColor", "tintIntensity",
        "modelScaling", "outlineShader", "formCombo");

    private MajinOrder() {
    }

    /**
     * A missing or non-numeric level gives -1, which never matches a ladder level, since ladder
     * levels start at 1.
     */
    private static int level(JsonObject form) {
        return form == null || !(form.get("unlockOnSkillLevel") instanceof JsonPrimitive prim)
            || !prim.isNumber() ? -1 : prim.getAsInt();
    }

    /**
     * A missing or non-string field reads as "", so an absent requisite counts as the first rung's
     * empty one.
     */
    private static String text(JsonObject form, String field) {
        return form == null || !(form.get(field) instanceof JsonPrimitive prim)
            || !prim.isString() ? "" : prim.getAsString();
    }

    /** Does this group follow the given ladder: levels 1..n in order, each requiring the one before. */
    static boolean chain(JsonObject forms, List<String> order) {
        for (int i = 0; i < order.size(); i++) {
            JsonObject f = JsonEdits.objectIn(forms, order.get(i));
            if (level(f) != i + 1
                || !text(f, "formRequisite").equals(i == 0 ? "" : GROUP + "." + order.get(i - 1))) {
                return false;
            }
        }

        // Any other form at one of the ladder's levels breaks the ladder.
        for (Map.Entry<String, JsonElement> e : forms.entrySet()) {
            if (order.contains(e.getKey())) continue;
            // Entries that are not objects count as level -1 and never block the ladder.
            int l = e.getValue().isJsonObject() ? level(e.getValue().getAsJsonObject()) : -1;
            if (l >= 1 && l <= order.size()) return false;
        }
        return true;
    }

    /** What to do with this group. */
    public static Plan plan(JsonObject forms) {
        if (forms == null) return Plan.ABSENT;
        // A moved group matches OURS and no longer matches DMZ, so it reports DONE and is never
        // rewritten a second time.
        if (chain(forms, OURS)) return Plan.DONE;
        return chain(forms, DMZ) ? Plan.MOVE : Plan.FOREIGN;
    }

    public enum Plan { MOVE, DONE, FOREIGN, ABSENT }

    /**
     * The group after moving. Each level keeps its numbers where the file put it and takes the name and
     * look of the form that now sits at that level.
     */
    static JsonObject moved(JsonObject forms) {
        JsonObject out = new JsonObject();

        // Numbers from the old form at this level, look from the new one; name and requisite follow the
        // new order.
        for (int i = 0; i < DMZ.size(); i++) {
            // The copy keeps the input group unchanged; check() relies on this.
            JsonObject numbers = JsonEdits.objectIn(forms, DMZ.get(i)).deepCopy();
            JsonObject look = JsonEdits.objectIn(forms, OURS.get(i));
            // The old key is removed before the new one is copied, so a look key the new form
            // lacks does not stay behind from the old level. For example, Kid's modelScaling is
            // dropped from level 1 because Evil has none.
            for (String field : LOOK) {
                numbers.remove(field);
                if (look.has(field)) numbers.add(field, look.get(field).deepCopy());
            }
            // Only the name, the requisite and the LOOK keys move with the form. Multipliers,
            // sagaRequisite and incompatibleWith stay with the level.
            numbers.addProperty("name", OURS.get(i));
            numbers.addProperty("formRequisite", i == 0 ? "" : GROUP + "." + OURS.get(i - 1));
            out.add(OURS.get(i), numbers);
        }

        // Any other form is copied as is; a requisite on one of the moved forms is pointed at the form
        // now at that level.
        for (Map.Entry<String, JsonElement> e : forms.entrySet()) {
            if (DMZ.contains(e.getKey())) continue;
            JsonElement copy = e.getValue().deepCopy();
            if (copy.isJsonObject()) {
                int at = DMZ.indexOf(text(copy.getAsJsonObject(), "formRequisite").replace(GROUP + ".", ""));
                // The prefix check keeps a bare "kid" or another group's requisite unchanged. With
                // the prefix, "pureforms.ultra" has index 3 and becomes "pureforms.kid", so a form
                // hung on the top stays on the top.
                if (text(copy.getAsJsonObject(), "formRequisite").startsWith(GROUP + ".") && at >= 0) {
                    copy.getAsJsonObject().addProperty("formRequisite", GROUP + "." + OURS.get(at));
                }
            }
            out.add(e.getKey(), copy);
        }
        return out;
    }

    /** Reorders the group when enabled and still in DragonMineZ' layout, after taking a backup. */
    static void apply(ConfigWorkspace work, Path backups) {
        // Without a backup directory nothing is rewritten.
        if (backups == null || !SparkingServerConfig.majinOrder()) return;

        JsonObject root = work.read(FILE);
        JsonObject forms = JsonEdits.objectIn(root, "forms");

        Plan plan = plan(forms);
        if (plan == Plan.FOREIGN) {
            // A layout arranged by hand is left alone.
            if (ReportOnce.first("majin-order-foreign")) {
                DMZSparking.LOGGER.warn("[Forms] {} is not DragonMineZ' own Kid/Evil/Super/Ultra layout - left as it is "
                    + "([forms] majinOrder).", FILE);
            }
            return;
        }
        // DONE and ABSENT need no work.
        if (plan != Plan.MOVE) return;

        Path backup = backups.resolve("majinorder-"
            + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        if (!DivineRemoval.backup(work.root(), backup, FILE, new HashSet<>(), "the Majin order")) {
            return; // no pre-change copy, no rewrite
        }

        // The group is replaced only after the backup succeeded.
        root.add("forms", moved(forms));
        work.edited(FILE, "Majin order Evil -> Super -> Powered-up -> Kid (Kestrel 15.11.2026); numbers stay per level,"
            + " backup in " + backup);
    }

    /** Is a form's unlock level above the player's skill level. */
    static boolean above(Integer formLevel, int skillLevel) {
        // A form with no unlock level is never above. A form at exactly the player's level stays
        // allowed.
        return formLevel != null && formLevel > skillLevel;
    }

    /**
     * Drops an active or selected Majin pure form whose unlock level is above the player's superforms
     * level, then syncs and tells the player.
     */
    static void player(ServerPlayer player, StatsData stats) {
        // After the reorder, a name the player holds can sit at a higher level. Kid moves from
        // level 1 to level 4.
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        FormConfig group = ConfigManager.getFormGroup("majin", GROUP);
        if (group == null) return;

        int skill = stats.getSkills().getSkillLevel("superforms");
        boolean changed = false;

        // Only forms of this group are checked. Active and selected forms in other groups stay.
        FormConfig.FormData active = GROUP.equals(character.getActiveFormGroup())
            ? group.getForm(character.getActiveForm()) : null;
        if (active != null && above(active.getUnlockOnSkillLevel(), skill)) {
            character.clearActiveForm(player);
            changed = true;
        }

        // A selected form above his level is cleared and the default selection restored.
        FormConfig.FormData selected = GROUP.equals(character.getSelectedFormGroup())
            ? group.getForm(character.getSelectedForm()) : null;
        if (selected != null && above(selected.getUnlockOnSkillLevel(), skill)) {
            character.setSelectedForm("");
            TransformationsHelper.ensureSelectedFormDefault(stats);
            changed = true;
        }
        // The player is synced and told only when something was dropped.
        if (!changed) return;

        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        player.m_213846_(Component.m_237115_("majinorder.dmzsparking.reset").m_130940_(ChatFormatting.AQUA));
        DMZSparking.LOGGER.info("[Forms] {}: a Majin form above superforms level {} was left (Majin order).",
            player.m_36316_().getName(), skill);
    }

    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        // This is DragonMineZ' ladder plus "mine" at level 5, which requires the top form.
        JsonObject dmz = JsonParser.parseString("{"
            + "\"kid\":{\"name\":\"kid\",\"unlockOnSkillLevel\":1,\"formRequisite\":\"\","
            + "\"strMultiplier\":1.85,\"customModel\":\"majin_kid\",\"modelScaling\":[0.7,0.7,0.7],\"sagaRequisite\":\"classic_saga:46\"},"
            + "\"evil\":{\"name\":\"evil\",\"unlockOnSkillLevel\":2,\"formRequisite\":\"pureforms.kid\","
            + "\"strMultiplier\":2.45,\"customModel\":\"majin_evil\",\"sagaRequisite\":\"frieza_saga:5\"},"
            + "\"super\":{\"name\":\"super\",\"unlockOnSkillLevel\":3,\"formRequisite\":\"pureforms.evil\","
            + "\"strMultiplier\":3.3,\"customModel\":\"majin_super\"},"
            + "\"ultra\":{\"name\":\"ultra\",\"unlockOnSkillLevel\":4,\"formRequisite\":\"pureforms.super\","
            + "\"strMultiplier\":4.75,\"customModel\":\"majin_ultra\",\"incompatibleWith\":[\"ultimate.ultimate\"]},"
            + "\"mine\":{\"unlockOnSkillLevel\":5,\"formRequisite\":\"pureforms.ultra\"}}").getAsJsonObject();

        if (plan(dmz) != Plan.MOVE) wrong.add("majin order: DragonMineZ' own pure-form layout is not recognised");

        JsonObject after = moved(dmz);
        JsonObject l1 = JsonEdits.objectIn(after, "evil");   // Evil front-loads at level 1
        JsonObject l4 = JsonEdits.objectIn(after, "kid");    // Kid tops the climb
        // Level 1 keeps Kid's 1.85 and saga gate, takes Evil's model, and loses Kid's
        // modelScaling.
        if (level(l1) != 1 || l1.get("strMultiplier").getAsDouble() != 1.85
            || !"majin_evil".equals(text(l1, "customModel"))
            || !"classic_saga:46".equals(text(l1, "sagaRequisite"))
            || l1.has("modelScaling") || !text(l1, "formRequisite").isEmpty()) {
            wrong.add("majin order: level 1 does not keep its numbers and saga gate with Evil's name and look");
        }
        // Level 4 keeps Ultra's 4.75 and incompatibleWith, has no saga gate, and takes Kid's model
        // and 0.7 scaling.
        if (level(l4) != 4 || l4.get("strMultiplier").getAsDouble() != 4.75
            || !"majin_kid".equals(text(l4, "customModel"))
            || !"pureforms.ultra".equals(text(l4, "formRequisite"))
            || !l4.has("incompatibleWith") || l4.has("sagaRequisite")
            || l4.getAsJsonArray("modelScaling").get(0).getAsDouble() != 0.7) {
            wrong.add("majin order: Kid at the top does not carry level 4's numbers and his own look");
        }
        if (!"pureforms.kid".equals(text(JsonEdits.objectIn(after, "mine"), "formRequisite"))
            || !dmz.getAsJsonObject("kid").has("modelScaling")) { // input untouched
            wrong.add("majin order: a form after the top does not follow the new top, or the input was changed");
        }
        // A group already in the new order, or a missing group, is not moved again.
        if (plan(after) != Plan.DONE || plan(null) != Plan.ABSENT) {
            wrong.add("majin order: an ordered group would be ordered again");
        }

        // Any change to the DragonMineZ chain - level or requisite - makes the layout foreign.
        for (String mutant : List.of(
            "kid:unlockOnSkillLevel:2", "evil:formRequisite:", "ultra:formRequisite:pureforms.evil",
            "mine:unlockOnSkillLevel:3", "super:unlockOnSkillLevel:5")) {
            // Each entry reads as "form:field:value". The limit of 3 keeps an empty trailing
            // value, so "evil:formRequisite:" sets an empty requisite.
            String[] parts = mutant.split(":", 3);
            JsonObject edited = dmz.deepCopy();
            if (parts[1].equals("unlockOnSkillLevel")) {
                edited.getAsJsonObject(parts[0]).addProperty(parts[1], Integer.parseInt(parts[2]));
            } else {
                edited.getAsJsonObject(parts[0]).addProperty(parts[1], parts[2]);
            }
            if (plan(edited) != Plan.FOREIGN) wrong.add("majin order: an operator's layout (" + mutant + ") would be moved");
        }

        // A group missing one of its forms is foreign.
        JsonObject noKid = dmz.deepCopy();
        noKid.remove("kid");
        if (plan(noKid) != Plan.FOREIGN) wrong.add("majin order: a group without Kid counts as DragonMineZ' own");

        // A form at exactly the player's level is allowed, and a missing level is never above.
        if (!above(4, 1) || above(4, 4) || above(1, 1) || above(null, 0)) {
            wrong.add("majin order: the reset after the reorder misjudges a level");
        }
        return wrong;
    }
}
