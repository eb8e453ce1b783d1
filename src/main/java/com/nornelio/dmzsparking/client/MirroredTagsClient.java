package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.divine.MirroredTags;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Brings the local player's mirrored tags in line with the list the server sent: every listed tag the
 * server admits is added, every other listed tag is removed.
 */
public final class MirroredTagsClient {

    private MirroredTagsClient() {}

    /**
     * Before the player exists, the list is dropped rather than kept. Only LISTED tags change, and
     * a listed tag sent but not admitted is removed.
     */
    public static void apply(List<String> received) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        List<String> carried = MirroredTags.admitted(received);
        for (String tag : MirroredTags.LISTED) {
            if (carried.contains(tag)) player.m_20049_(tag);
            else player.m_20137_(tag);
        }
    }
}
