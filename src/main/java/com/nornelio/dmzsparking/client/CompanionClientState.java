/*
 * Holds the latest list of companion entries from the server in one static field. apply replaces
 * the list, entries and mine read it, and logging out clears it to empty.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.companion.CompanionView;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Last companion snapshot received from the server. */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class CompanionClientState {

    /**
     * The list is swapped whole and never edited here. Volatile makes a list set on one thread
     * visible to readers on another.
     */
    private static volatile List<CompanionView.Entry> entries = List.of();

    private CompanionClientState() {
    }

    public static void apply(CompanionView.Packet packet) {
        entries = packet == null ? List.of() : packet.entries();
    }

    public static List<CompanionView.Entry> entries() {
        return entries;
    }

    /** The entry marked as the local player's own, or null. */
    public static CompanionView.Entry mine() {
        // Returns the first match if several entries are marked mine, and null when the list is
        // empty.
        for (CompanionView.Entry one : entries) {
            if (one.mine()) {
                return one;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        entries = List.of();
    }
}
