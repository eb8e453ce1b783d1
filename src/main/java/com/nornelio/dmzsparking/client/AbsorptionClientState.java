package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.majin.AbsorptionState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;

/**
 * The local client's copy of each entity's absorption state, as last synced, keyed by entity id.
 */
public final class AbsorptionClientState {

    /**
     * A concurrent map, so reads and sync updates may come from different threads. It rejects null
     * values, so read() must return an object.
     */
    private static final Map<Integer, AbsorptionState> BY_ENTITY = new ConcurrentHashMap<>();

    private AbsorptionClientState() { }

    /** Called from the sync packet. A null tag drops the entity's state. */
    public static void apply(int entityId, CompoundTag state) {
        if (state == null) {
            BY_ENTITY.remove(entityId);
        } else {
            BY_ENTITY.put(entityId, AbsorptionState.read(state));
        }
    }

    /** The active entry, or null. */
    public static AbsorptionState.Entry active(int entityId) {
        AbsorptionState state = BY_ENTITY.get(entityId);
        // Null both when the entity was never synced and when its state was dropped.
        return state == null ? null : state.activeEntry();
    }

    public static AbsorptionState of(int entityId) {
        return BY_ENTITY.get(entityId);
    }

    public static void clear() {
        BY_ENTITY.clear();
    }
}
