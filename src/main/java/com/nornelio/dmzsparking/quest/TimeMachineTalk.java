package com.nornelio.dmzsparking.quest;

import com.dragonminez.server.storage.StorageManager;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.warp.AngelWarp;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Trunks' dialogue about the time machine: offers the trip once the machine is open,
 * otherwise says it is not ready yet.
 */
public final class TimeMachineTalk {

    /** The dialogue node hooked onto Trunks. */
    public static final String NODE = "dmzsparking:time_machine";

    /**
     * Ends with a dot; suffixes are appended directly.
     */
    static final String KEY = "dmzsparking.timemachine.talk.";

    private TimeMachineTalk() {}

    /**
     * Handles the first choice of Trunks' dialogue line and opens the time machine talk.
     */
    public static void fromDialogue(ServerPlayer p, String npcId, int entityId, int choice) {
        if (p == null || choice != 0 || !"trunks".equals(npcId)) return;
        // Player data is still loading: do nothing yet.
        if (StorageManager.isLoadPending(p)) return;

        // speaker() below also rejects a null result here.
        Entity trunks = p.m_284548_().m_6815_(entityId);
        if (!speaker(p, trunks)) return;

        if (!TravelDestinations.machineOpen(p)) {
            Present.line(p, trunks, trunks.m_5446_(), text("not_yet"));
            return;
        }

        // In the future the talk is about going back, otherwise about the future.
        boolean home = p.m_9236_().m_46472_() == TimeMachine.FUTURE;
        Present.dialog(p, trunks, trunks.m_5446_(), List.of(text(home ? "about.back" : "about.future")),
                List.of(text("go"), text("not_now")), (player, picked) -> {
                    // The pick arrives later, so for "go" Trunks is checked again: the player may
                    // have walked away or Trunks may be gone.
                    if (picked == null || picked == 0 && !speaker(player, trunks)) return;
                    if (picked != 0) return;
                    AngelWarp.ask(player, TravelDestinations.MACHINE);
                });
    }

    /**
     * Trunks must be alive, in the player's level, really Trunks and within 6 blocks.
     */
    static boolean speaker(ServerPlayer p, Entity trunks) {
        return trunks != null && trunks.m_6084_()
                && trunks.m_9236_() == p.m_9236_()
                && TravelDestinations.isTrunks(trunks)
                && p.m_20280_(trunks) <= 36.0D;
    }

    private static Component text(String key) {
        return Component.m_237115_(KEY + key);
    }

    /** All translation keys used by this talk. */
    public static List<String> keys() {
        // Every key passed to text() must be listed here.
        return List.of(KEY + "option", KEY + "back",
                KEY + "about.future", KEY + "about.back",
                KEY + "go", KEY + "not_now", KEY + "not_yet");
    }
}
