package com.nornelio.dmzsparking.companion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.player.Player;

/**
 * A player's companions, kept in the player's Forge data: the main companion
 * under "person", further keys as a list under "weitere".
 */
public final class CompanionLink {
    /**
     * These keys are stored in player save data. Renaming any of them makes existing companions
     * unreadable.
     */
    public static final String ROOT = "dmzsparking_begleiter";
    static final String PERSON = "person";
    static final String MORE = "weitere";

    private CompanionLink() {}

    /** The main companion or null. */
    public static String person(Player player) {
        List<String> all = persons(player);
        return all.isEmpty() ? null : all.get(0);
    }

    /** All companions, main companion first. */
    public static List<String> persons(Player player) {
        var forge = player.getPersistentData();
        List<String> out = new ArrayList<>();
        // 10 is the NBT compound type. If the root is missing or of another type, the player has
        // no companions.
        if (!forge.m_128425_(ROOT, 10)) return out;
        CompoundTag root = forge.m_128469_(ROOT);
        // A missing "person" entry reads as an empty string and is skipped.
        String first = root.m_128461_(PERSON);
        if (!first.isEmpty()) out.add(first);
        // 8 is the NBT string type. Empty and repeated keys are dropped, and the first occurrence
        // keeps its place.
        ListTag more = root.m_128437_(MORE, 8);
        for (int i = 0; i < more.size(); i++) {
            String key = more.m_128778_(i);
            if (!key.isEmpty() && !out.contains(key)) out.add(key);
        }
        return out;
    }

    /** Adds a companion; the first one becomes the main companion. */
    static void add(Player player, String key) {
        List<String> all = persons(player);
        // Adding a key that is already present changes nothing.
        if (!all.contains(key)) {
            all.add(key);
            write(player, all);
        }
    }

    /** Removes a companion; with the last one the whole tag goes. */
    static void remove(Player player, String key) {
        List<String> all = persons(player);
        // Nothing is written unless the key was present. Removing the main companion makes the
        // next one in the list the main companion.
        if (all.remove(key)) write(player, all);
    }

    /** Makes this the only companion. */
    static void set(Player player, String key) {
        write(player, List.of(key));
    }

    static void clear(Player player) {
        player.getPersistentData().m_128473_(ROOT);
    }

    private static void write(Player player, List<String> all) {
        // An empty list removes the whole root tag rather than leaving an empty one.
        if (all.isEmpty()) {
            clear(player);
            return;
        }
        // A fresh tag replaces everything under the root, so entries written there by other code
        // do not survive a write.
        CompoundTag root = new CompoundTag();
        root.m_128359_(PERSON, all.get(0));
        // The list is written only when there is more than one companion.
        if (all.size() > 1) {
            ListTag more = new ListTag();
            for (String key : all.subList(1, all.size())) more.add(StringTag.m_129297_(key));
            root.m_128365_(MORE, more);
        }
        player.getPersistentData().m_128365_(ROOT, root);
    }
}
