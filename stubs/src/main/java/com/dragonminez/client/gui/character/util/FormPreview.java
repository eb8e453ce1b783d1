// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.util.FormPreview (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character.util;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

/** Cycles a player's client copy through the forms of a race for menu previews, and puts the real form back. */
public class FormPreview {
    /** One form to preview (the base form has empty group and form). */
    public record Option(String group, String form) {
        public boolean isBase() {
            return group.isEmpty() && form.isEmpty();
        }
    }

    /** The player's real form and android upgrade, taken before a preview is applied. */
    public record Snapshot(String group, String form, boolean androidUpgraded) {
    }

    private final String race;
    private final List<Option> options = new ArrayList<>();
    private int selected;

    public FormPreview(String race) {
        this.race = race;
        options.add(new Option("", ""));
        Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(race);
        if (groups != null) {
            for (Map.Entry<String, FormConfig> g : groups.entrySet())
                for (String form : g.getValue().getForms().keySet()) options.add(new Option(g.getKey(), form));
        }
    }

    public String race() { return race; }

    public int size() { return options.size(); }

    public void select(int index) {
        if (index >= 0 && index < options.size()) selected = index;
    }

    public Option current() { return options.get(selected); }

    private static StatsData stats(Player player) {
        return player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    /**
     * Puts the selected form on the player's client copy; returns the real form to restore. Android
     * forms show only on an upgraded android, so their preview upgrades the copy too.
     */
    public Snapshot apply(Player player) {
        if (player == null) return null;
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> {
            Snapshot real = new Snapshot(data.getCharacter().getActiveFormGroup(), data.getCharacter().getActiveForm(),
                    data.getStatus().isAndroidUpgraded());
            Option o = current();
            data.getCharacter().setActiveForm(o.group(), o.form());
            if ("androidforms".equalsIgnoreCase(o.group())) data.getStatus().setAndroidUpgraded(true);
            return real;
        }).orElse(null);
    }

    public void restore(Player player, Snapshot snapshot) {
        StatsData data = stats(player);
        if (data == null || snapshot == null) return;
        data.getCharacter().setActiveForm(snapshot.group(), snapshot.form());
        data.getStatus().setAndroidUpgraded(snapshot.androidUpgraded());
    }
}
