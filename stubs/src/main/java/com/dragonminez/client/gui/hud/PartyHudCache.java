// Stand-in for DragonMineZ's com.dragonminez.client.gui.hud.PartyHudCache (DragonMineZ can't be had here).
package com.dragonminez.client.gui.hud;

import com.dragonminez.common.network.PartyPackets;

import java.util.ArrayList;
import java.util.List;

/** The party members the HUD shows, as the server last sent them. */
public class PartyHudCache {
    private static List<PartyPackets.HudMember> members = new ArrayList<>();

    public static void set(List<PartyPackets.HudMember> update) {
        members = update == null ? new ArrayList<>() : new ArrayList<>(update);
    }

    public static List<PartyPackets.HudMember> current() {
        return members;
    }
}
