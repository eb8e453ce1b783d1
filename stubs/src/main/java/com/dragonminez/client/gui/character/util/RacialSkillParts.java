// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.util.RacialSkillParts (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The rows a race's racial skill shows in the skills menu (plus the android upgrade). */
public class RacialSkillParts {
    /** One row: id, name and description. */
    public record Part(String id, Component name, Component description) {
    }

    private static Part part(String id) {
        return new Part(id, Component.m_237115_("skill.dragonminez." + id), Component.m_237115_("skill.dragonminez." + id + ".desc"));
    }

    public static List<Part> forPlayer(String racialSkill, boolean androidUpgraded) {
        List<Part> out = new ArrayList<>();
        if (racialSkill != null && !racialSkill.isEmpty()) out.add(part("racial_" + racialSkill));
        if (androidUpgraded) out.add(part("racial_android_upgrade"));
        return out;
    }

    public static Part find(List<Part> parts, String id) {
        if (parts == null || id == null) return null;
        for (Part p : parts) if (id.equals(p.id())) return p;
        return null;
    }
}
