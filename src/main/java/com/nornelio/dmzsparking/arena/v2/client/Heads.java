/*
 * Helpers used by the arena screens: faces come from the skin of a player in the connection's
 * player list, falling back to a drawn silhouette. Form labels are built from translation keys,
 * using translated text when a key is known and the last dotted segment of the key otherwise.
 * Stack names may be prefixed by their translated group name and passed through
 * StackFormNames.dedupe.
 */
package com.nornelio.dmzsparking.arena.v2.client;

import com.nornelio.dmzsparking.client.StackFormGroups;
import com.nornelio.dmzsparking.client.StackFormNames;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/** Avatars and form names for the arena screens. */
final class Heads {
    private Heads() {}

    /** Null when there is no connection or the player is not in the tab list. */
    static ResourceLocation skinOf(UUID id) {
        // With no connection or no id there is nothing to look up, so the result is null rather
        // than a lookup.
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        if (connection == null || id == null) {
            return null;
        }
        PlayerInfo info = connection.m_104949_(id);
        return info == null ? null : info.m_105337_();
    }

    /**
     * Anyone without a resolvable skin gets the silhouette at the same position and size, so
     * callers never handle the missing case.
     */
    static void draw(GuiGraphics g, UUID id, int x, int y, int size) {
        ResourceLocation skin = skinOf(id);
        if (skin != null) {
            PlayerFaceRenderer.m_280354_(g, skin, x, y, size);
        } else {
            silhouette(g, x, y, size);
        }
    }

    /** A plain head block, for when there is no one to show. */
    static void silhouette(GuiGraphics g, int x, int y, int size) {
        g.m_280509_(x, y, x + size, y + size, 0xFF141828);
        // Shape scales with size: at 32 the head is 12 wide from y+4 to y+20, and the body fills
        // x+2 to x+30 from y+22 to y+30.
        int c = x + size / 2;
        g.m_280509_(c - size / 5, y + size / 8, c + size / 5, y + size / 8 + size / 2, 0xFF384664);
        g.m_280509_(x + 2, y + size / 8 + size / 2 + 2, x + size - 2, y + size - 2, 0xFF384664);
    }

    /** Form name plus stack name, without repeating the stack group. */
    static String form(String formKey, String stackKey) {
        // An empty form key reads as "Base".
        String form = formKey.isEmpty() ? "Base" : word(formKey);
        if (stackKey.isEmpty()) {
            return form;
        }
        String stack = word(stackKey);
        String prefix = "race.dragonminez.stack.form.";
        // The search starts after the prefix, so dot ends the group segment:
        // "race.dragonminez.stack.form.g.x" gives group key "race.dragonminez.stack.group.g".
        int dot = stackKey.indexOf('.', prefix.length());
        if (stackKey.startsWith(prefix) && dot > 0) {
            String groupKey = "race.dragonminez.stack.group." + stackKey.substring(prefix.length(), dot);
            // The group name is added only when its key is translated; otherwise the stack word
            // stands alone.
            if (I18n.m_118936_(groupKey)) {
                stack = StackFormNames.dedupe(I18n.m_118938_(groupKey) + " " + stack, StackFormGroups.names());
            }
        }
        return form + " + " + stack;
    }

    /**
     * Falls back to the text after the last dot, so "a.b.kaio" gives "kaio" and a key with no dot
     * is returned whole.
     */
    private static String word(String key) {
        if (I18n.m_118936_(key)) {
            return I18n.m_118938_(key);
        }
        int dot = key.lastIndexOf('.');
        return dot < 0 ? key : key.substring(dot + 1);
    }
}
