/*
 * Keeps per-id flags and a name-based UUID, so equal ids always give equal UUIDs. A new instance
 * starts out waiting, and idle() holds only while it is waiting, outside a session and not gone.
 */
package com.nornelio.dmzsparking;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class Fig {
    final String id;
    final UUID uuid;
    boolean waiting = true;
    boolean session;
    boolean observer;
    boolean questMarked;
    boolean loaded;
    boolean gone;

    Fig(String id) {
        this.id = id;
        // Stable UUID derived from the id.
        this.uuid = UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
    }

    boolean idle() {
        return waiting && !session && !gone;
    }
}
