// Stand-in for DragonMineZ's com.dragonminez.client.gui.InstantTransmissionScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui;

import com.dragonminez.common.network.ITTargetEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The Instant Transmission target list (its rows made with the screen): masters and players to travel to, with a filter and a selection (a click on a row). */
public class InstantTransmissionScreen extends Screen {
    /** One row of the list. */
    private static final class MasterEntry {
        private final ITTargetEntry.Type type;
        private final String id;
        private final String name;
        private final String dimension;
        private final boolean reachable;
        private final int kiCost;

        private MasterEntry(ITTargetEntry target) {
            this.type = target.type();
            this.id = target.id();
            this.name = target.name();
            this.dimension = target.dimension();
            this.reachable = target.reachable();
            this.kiCost = target.kiCost();
        }
    }

    private final List<ITTargetEntry> targets;
    private final int skillLevel;
    private List<MasterEntry> destinations = new ArrayList<>();
    private String filter = "";
    private int selectedIndex = -1;
    private MasterEntry chosen;

    public InstantTransmissionScreen(List<ITTargetEntry> targets, int skillLevel) {
        super(Component.m_237115_("gui.dragonminez.instant_transmission.title"));
        this.targets = targets == null ? List.of() : List.copyOf(targets);
        this.skillLevel = skillLevel;
        loadDestinations();
    }

    private void loadDestinations() {
        destinations = new ArrayList<>();
        for (ITTargetEntry t : targets) destinations.add(new MasterEntry(t));
        selectedIndex = destinations.isEmpty() ? -1 : 0;
    }

    public void setFilter(String text) {
        filter = text == null ? "" : text.toLowerCase(Locale.ROOT);
        selectedIndex = visibleDestinations().isEmpty() ? -1 : 0;
    }

    private List<MasterEntry> visibleDestinations() {
        if (filter.isEmpty()) return destinations;
        List<MasterEntry> out = new ArrayList<>();
        for (MasterEntry e : destinations) if (e.name.toLowerCase(Locale.ROOT).contains(filter)) out.add(e);
        return out;
    }

    /** Picks the row at the index of the visible rows. */
    private void selectDestination(int index) {
        List<MasterEntry> visible = visibleDestinations();
        if (index < 0 || index >= visible.size()) return;
        selectedIndex = index;
        chosen = visible.get(index);
    }

    /** A click on a row picks it. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int i = (int) Math.floor((mouseY - 30) / 12);
        if (mouseX >= 20 && mouseY >= 30 && i < visibleDestinations().size()) {
            selectDestination(i);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    public String chosenId() {
        return chosen == null ? null : chosen.id;
    }

    public int skillLevel() {
        return skillLevel;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 10, 0xFFFFFF);
        int y = 30;
        for (MasterEntry e : visibleDestinations()) {
            g.m_280614_(this.f_96547_, Component.m_237113_(e.name + " (" + e.kiCost + " ki)"), 20, y, e.reachable ? 0xFFFFFF : 0x808080, false);
            y += 12;
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
