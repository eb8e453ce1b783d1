/*
 * Keeps the latest StatusS2CPacket in a static field, set by accept and read by last; until accept
 * is first called, last returns the placeholder FREE status built here.
 */
package com.nornelio.dmzsparking.arena.v2.client;

import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;

import java.util.List;

/**
 * The client's mirror of the server-authoritative status packet.
 */
public final class V2ClientState {

    private static StatusS2CPacket last = new StatusS2CPacket("FREE", 0, false, 0, 0L,
            List.of(), null, false, "", "", "", "", null);

    private V2ClientState() {}

    public static void accept(StatusS2CPacket status) {
        last = status;
    }

    public static StatusS2CPacket last() {
        return last;
    }
}
