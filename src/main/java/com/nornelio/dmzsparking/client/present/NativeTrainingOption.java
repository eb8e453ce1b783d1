/*
 * Builds replacement dialogue menus for DragonMineZ NPCs by reading and creating that mod's
 * DialogueOption objects through reflection. Each public method first checks the NPC name and its
 * flags. It then returns either a new list without the "train" entry, or a copy of the original
 * with one option appended, or null when there is no replacement. The passed list is never
 * modified. Reflection failures are caught, logged once through the shared reportedFailure flag,
 * and turned into null.
 */
package com.nornelio.dmzsparking.client.present;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.FormPathRules;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Builds DMZ-native options without touching DragonMineZ' Dialogue GUI. */
public final class NativeTrainingOption {
    /**
     * Shared by withoutTrain, append and make, so only the first failure across all three is
     * logged. It is never reset, so every later failure returns null silently.
     */
    private static boolean reportedFailure;

    private NativeTrainingOption() {
    }

    /** Returns a replacement menu without DMZ' own Train entry. */
    public static List<Object> withoutTrain(List<?> original, String npc) {
        // Only the Whis and Beerus menus are filtered; any other npc returns null before any
        // reflection runs.
        if (!"whis".equals(npc) && !"beerus".equals(npc)) return null;
        try {
            Field idField = Class.forName("com.dragonminez.client.gui.dialogue.DialogueOption")
                    .getDeclaredField("id");
            idField.setAccessible(true);
            List<Object> filtered = new ArrayList<>();
            for (Object option : original) {
                // Using "train".equals keeps options whose id is null or not a string. An element
                // that is not a DialogueOption makes get throw IllegalArgumentException, which the
                // RuntimeException catch handles.
                if (!"train".equals(idField.get(option))) filtered.add(option);
            }
            // Null means nothing was removed. For example, five options with no "train" entry give
            // a filtered size of 5, which is not less than 5, so the method returns null. An empty
            // original also returns null.
            return filtered.size() < original.size() ? filtered : null;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            if (!reportedFailure) {
                reportedFailure = true;
                DMZSparking.LOGGER.error(
                        "[GodKi] DragonMineZ' Train entry could not be read; keeping it.", failure);
            }
            return null;
        }
    }

    /** Returns a replacement menu containing DMZSparking's native Whis action. */
    @SuppressWarnings("unchecked")
    public static List<Object> append(List<?> original, String npc, boolean whisAvailable,
                                      boolean refused, Runnable request) {
        // All three conditions must hold; refused blocks the option even when Whis is available.
        if (!"whis".equals(npc) || !whisAvailable || refused) return null;
        try {
            Class<?> dialogueOption = Class.forName("com.dragonminez.client.gui.dialogue.DialogueOption");
            Method factory = dialogueOption.getDeclaredMethod("of", String.class, Component.class, Runnable.class);
            factory.setAccessible(true);
            // The factory is static, so it is invoked with a null receiver, and the label is a
            // translatable component built from the key.
            Object option = factory.invoke(null, "dmzsparking_godki",
                    Component.m_237115_("godki.dmzsparking.menu"), request);

            // Copying leaves the caller's list untouched and always places the new option last.
            List<Object> replacement = new ArrayList<>(original);
            replacement.add(option);
            return replacement;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            if (!reportedFailure) {
                reportedFailure = true;
                DMZSparking.LOGGER.error(
                        "[GodKi] Native dialogue option could not be created; keeping Whis' original menu.", failure);
            }
            return null;
        }
    }

    /** Adds Beerus' destroyer training option. */
    public static List<Object> destroyer(List<?> original, String npc, boolean certified,
                                         boolean refused, Runnable request) {
        return "beerus".equals(npc) && certified && !refused
                ? make(original, "dmzsparking_destroyer", "destroyer.training.menu", request) : null;
    }

    /** Adds the divine chat option for Whis or Beerus. */
    public static List<Object> chat(List<?> original, String npc, boolean available,
                                    boolean refused, Runnable request) {
        return (("whis".equals(npc) || "beerus".equals(npc)) && available && !refused)
                ? make(original, "dmzsparking_divine_chat", "dmzsparking.divinechat.talk", request) : null;
    }

    /** Adds Whis' staff service option. */
    public static List<Object> staff(List<?> original, String npc, boolean available,
                                     boolean refused, Runnable request) {
        return "whis".equals(npc) && available && !refused
                ? make(original, "dmzsparking_whis_staff", "whisstaff.dmzsparking.menu", request) : null;
    }

    /** Adds the angel warp option to Whis' menu. */
    public static List<Object> travel(List<?> original, String npc, boolean available,
                                      boolean refused, Runnable request) {
        return "whis".equals(npc) && available && !refused
                ? make(original, "dmzsparking_angel_warp", "dmzsparking.angelwarp.talk.option", request) : null;
    }

    /** Adds the time machine option to Trunks' menu; the label depends on whether the player is in the future. */
    public static List<Object> timeMachine(List<?> original, String npc, boolean future,
                                           boolean available, Runnable request) {
        // There is no refused check here; future only chooses between the "back" and "option"
        // translation keys.
        return "trunks".equals(npc) && available
                ? make(original, "dmzsparking_time_machine",
                future ? "dmzsparking.timemachine.talk.back" : "dmzsparking.timemachine.talk.option", request) : null;
    }

    /** Adds the form trial option for the NPC and race combinations that offer one. */
    public static List<Object> formTrial(List<?> original, String npc, boolean certified,
                                         boolean locked, String race, boolean gtMajuub, Runnable request) {
        // Three branches are checked in order. The first gives race-suffixed keys, the second
        // gives NPC-only keys, and the last covers Gohan, Frieza and Goku.
        if (!certified) return null;
        if (("oldkai".equals(npc) && !locked && "glind".equals(race))
                || ("gero".equals(npc) && "human".equals(race))) {
            // For example, npc "gero" with race "human" gives the key
            // "formtrial.dmzsparking.menu.gero_human".
            return make(original, "dmzsparking_form_trial",
                    "formtrial.dmzsparking.menu." + npc + "_" + race, request);
        }
        // Zamasu matches for any race and ignores locked.
        if (("oldkai".equals(npc) && !locked && "namekian".equals(race))
                || ("cell".equals(npc) && "bioandroid".equals(race))
                || ("broly".equals(npc) && "saiyan".equals(race))
                || "zamasu".equals(npc)) {
            return make(original, "dmzsparking_form_trial",
                    "formtrial.dmzsparking.menu." + npc, request);
        }
        // Each of the first three clauses reads as "if the npc is X, its condition must hold", and
        // the last clause limits the branch to those three NPCs. For example, npc "frieza" with
        // race "saiyan" fails the second clause and falls through to null.
        if ((!"gohan".equals(npc) || (!locked && "saiyan".equals(race)))
                && (!"frieza".equals(npc) || "frostdemon".equals(race))
                && (!"goku".equals(npc) || FormPathRules.majuubOffered(race, locked, gtMajuub)
                || FormPathRules.ssj5Offered(race, locked, gtMajuub))
                && ("gohan".equals(npc) || "frieza".equals(npc) || "goku".equals(npc))) {
            // Goku with a saiyan race uses the section "goku_saiyan". Every other match uses the
            // npc name, so "gohan" gives "formtrial.dmzsparking.menu.gohan".
            String section = "goku".equals(npc) && "saiyan".equals(race) ? "goku_saiyan" : npc;
            return make(original, "dmzsparking_form_trial",
                    "formtrial.dmzsparking.menu." + section, request);
        }
        return null;
    }

    /** Adds Lookout Kami's structured services without removing DragonMineZ's pages. */
    public static List<Object> lookout(List<?> original, Runnable request) {
        // This has no NPC or flag check, so it returns null only when reflection fails.
        return make(original, "dmzsparking_lookout_kami",
                "gui.dmzsparking.lookout.popo.services", request);
    }

    /**
     * Shared helper that creates one DialogueOption with the given id and label key, then returns
     * a copy of original with that option appended. It returns null after any reflective or
     * runtime failure.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> make(List<?> original, String id, String key, Runnable request) {
        try {
            Class<?> dialogueOption = Class.forName("com.dragonminez.client.gui.dialogue.DialogueOption");
            Method factory = dialogueOption.getDeclaredMethod("of", String.class, Component.class, Runnable.class);
            factory.setAccessible(true);
            // The id must stay unique to this menu entry, so each caller passes its own
            // "dmzsparking_" prefixed id.
            Object option = factory.invoke(null, id, Component.m_237115_(key), request);
            List<Object> replacement = new ArrayList<>(original);
            replacement.add(option);
            return replacement;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            if (!reportedFailure) {
                reportedFailure = true;
                DMZSparking.LOGGER.error(
                        "[GodKi] Native dialogue option could not be created; keeping Whis' original menu.", failure);
            }
            return null;
        }
    }
}
