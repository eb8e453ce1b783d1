package com.nornelio.dmzsparking.client;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;

/**
 * Localized names of the stack form groups that have a translation, for
 * matching against form display names on the client.
 */
public final class StackFormGroups {
    private StackFormGroups() {}

    public static List<String> names() {
        List<String> names = new ArrayList<>();
        Map<String, FormConfig> groups = ConfigManager.getAllStackForms();
        // No stack form config gives an empty list.
        if (groups == null) {
            return names;
        }
        for (String key : groups.keySet()) {
            String translationKey = "race.dragonminez.stack.group." + key.toLowerCase(Locale.ROOT);
            // Groups without a translation are skipped. The key uses the lowercased group name
            // with Locale.ROOT.
            if (I18n.m_118936_(translationKey)) {
                names.add(I18n.m_118938_(translationKey));
            }
        }
        return names;
    }
}
