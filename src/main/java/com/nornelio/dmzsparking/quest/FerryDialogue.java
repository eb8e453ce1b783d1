package com.nornelio.dmzsparking.quest;

import com.dragonminez.common.dialogue.DialogueParser;
import com.dragonminez.common.dialogue.DialogueTree;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides, once DragonMineZ has loaded its dialogues, whether a ferry
 * dialogue of ours is added for the masters - or stands down.
 *
 * <p>In DragonMineZ a dialogue tree for an NPC hides that master's own
 * options (skills, training, quests), so {@link #adds} is wired false and
 * Whis keeps his own screen; the ferry stays on the Sparking menu's routes
 * page.</p>
 */
public final class FerryDialogue {

    /** Masters whose bundled dialogues are read. Whis only. */
    static final List<String> MASTERS = List.of("whis");

    /**
     * Whether the ferry tree is planted beside Whis.
     *
     * <p>It is not: a tree for his NPC id would replace DragonMineZ' own
     * master screen and with it his skill, training and quest options.</p>
     */
    static final boolean TREE_BESIDE_HUB = false;

    /** True when our tree should be planted for this world. */
    public static boolean adds(boolean moduleOn) {
        // Both must hold, and TREE_BESIDE_HUB is false, so this returns false for any moduleOn and
        // no ferry tree is planted.
        return moduleOn && TREE_BESIDE_HUB;
    }

    private FerryDialogue() {}

    /** Our bundled trees, one per master whose file is in the jar and can be parsed. */
    public static List<DialogueTree> ours() {
        List<DialogueTree> out = new ArrayList<>();
        for (String master : MASTERS) {
            String path = "/dmzsparking/dialogues/" + master + ".json";
            // The try-with-resources closes the stream even when parsing throws.
            try (InputStream in = FerryDialogue.class.getResourceAsStream(path)) {
                // A missing file skips only this master; the loop goes on with the rest.
                if (in == null) {
                    DMZSparking.LOGGER.error("[Ferry] our dialogue {} is missing from the jar - {} keeps DragonMineZ' own screen.", path, master);
                    continue;
                }
                // DragonMineZ' own parser on our bundled file.
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // A null result is dropped, so the returned list can be shorter than MASTERS, or
                // empty.
                DialogueTree tree = DialogueParser.parse(json, "dmzsparking" + path);
                if (tree != null) out.add(tree);
            } catch (Exception failure) {
                DMZSparking.LOGGER.error("[Ferry] our dialogue {} could not be read - {} keeps DragonMineZ' own screen: {}", path, master, failure.toString());
            }
        }
        return out;
    }

    /**
     * Removes the trees added last time and, if the module is on, adds ours
     * wherever no tree stands yet. A tree someone else put there stays:
     * putIfAbsent does not replace it, and it is left out of the bookkeeping,
     * so a later call never removes it either.
     *
     * <p>Removal is by object identity, not by NPC id: a tree that replaced one
     * of our ids is not ours and stays, even though the id was in our set.</p>
     *
     * @return the NPC ids that now hold one of our trees.
     */
    public static List<String> apply(Map<String, DialogueTree> loaded, List<DialogueTree> ours,
                                     Set<DialogueTree> addedBefore, boolean moduleOn) {
        // This runs before the moduleOn check, so switching the module off still withdraws trees
        // added earlier. Only map entries whose value is in addedBefore are removed, so another
        // tree under one of our ids stays.
        loaded.values().removeIf(addedBefore::contains);
        // Cleared here so the set only ever holds trees placed by this call.
        addedBefore.clear();
        List<String> added = new ArrayList<>();
        // With the module off, nothing is added and the set stays empty.
        if (!moduleOn) return added;
        for (DialogueTree tree : ours) {
            // putIfAbsent returns non-null when a tree already holds the id; that tree is kept and
            // not tracked.
            if (loaded.putIfAbsent(tree.getNpcId(), tree) == null) {
                added.add(tree.getNpcId());
                addedBefore.add(tree);
            }
        }
        return added;
    }

    /** The trees added by the previous decision, tracked by identity. */
    private static final Set<DialogueTree> ADDED =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    /**
     * Called each time DragonMineZ has loaded its dialogues: takes back what
     * was added before and decides anew whether our trees are added.
     */
    public static void afterDragonMineZLoaded(Map<String, DialogueTree> loaded) {
        boolean moduleOn = true;
        if (!moduleOn) {
            apply(loaded, List.of(), ADDED, false);
            DMZSparking.LOGGER.info("[Ferry] our space module is off - no ferry dialogue added; Whis keeps DragonMineZ' own master screen.");
            return;
        }
        if (!adds(moduleOn)) {
            apply(loaded, List.of(), ADDED, false);
            DMZSparking.LOGGER.info("[Ferry] no ferry dialogue added: in DragonMineZ' dialogue a tree would hide Whis' own options (skills, training, quests). "
                    + "Whis keeps them; the ferry is on the Sparking menu's ROUTES page beside him.");
            return;
        }
        // The files are read afresh on each load, so these are new objects. Their predecessors
        // were already taken out by identity in apply.
        List<DialogueTree> ours = ours();
        List<String> added = apply(loaded, ours, ADDED, true);
        for (DialogueTree tree : ours) {
            // An id missing from added means putIfAbsent found another tree there.
            if (added.contains(tree.getNpcId())) {
                DMZSparking.LOGGER.info("[Ferry] dialogue for {}: ours (no other tree loaded) - Training opens DragonMineZ' master screen.", tree.getNpcId());
            } else {
                DMZSparking.LOGGER.info("[Ferry] dialogue for {}: a tree from the world folder stands - ours is not added.", tree.getNpcId());
            }
        }
    }
}
