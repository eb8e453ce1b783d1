// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.SynchedEntityData (Minecraft can't be had here).
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

/**
 * An entity's synched values by key. Setting a different value marks it dirty and tells the
 * entity (onSyncedDataUpdated).
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new LinkedHashMap<>();
    private boolean dirty;

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** A new key for the class: ids continue after those of its superclasses. */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        synchronized (LAST_ID) {
            int id;
            if (LAST_ID.containsKey(owner)) {
                id = LAST_ID.get(owner) + 1;
            } else {
                int parent = 0;
                Class<?> c = owner;
                while (c != Entity.class && c != null) {
                    c = c.getSuperclass();
                    if (LAST_ID.containsKey(c)) {
                        parent = LAST_ID.get(c) + 1;
                        break;
                    }
                }
                id = parent;
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            LAST_ID.put(owner, id);
            return serializer.m_135021_(id);
        }
    }

    /** Declares a value with its starting value; each key once. */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        int id = key.m_135015_();
        if (items.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        items.put(id, new DataItem<>(key, value));
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<T> item = (DataItem<T>) items.get(key.m_135015_());
        if (item == null) {
            throw new NullPointerException("Unknown data key " + key + " for " + entity);
        }
        return item;
    }

    public <T> T m_135370_(EntityDataAccessor<T> key) {
        return item(key).value;
    }

    public <T> T get(EntityDataAccessor<T> key) {
        return m_135370_(key);
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        m_276349_(key, value, false);
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        m_135381_(key, value);
    }

    public <T> void m_276349_(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            if (entity != null) entity.m_7350_(key);
        }
    }

    /** Whether a value changed since the last {@link #packDirty}. */
    public boolean isDirty() {
        return dirty;
    }

    /** The changed values (copies), marked clean: what the game sends an entity's trackers. */
    public List<DataValue<?>> packDirty() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) {
            if (item.dirty) out.add(item.value());
            item.dirty = false;
        }
        dirty = false;
        return out;
    }

    /** Every value (copies): what a player who starts tracking the entity is sent. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) out.add(item.value());
        return out;
    }

    /** Takes the values the server sent (on the client's copy of an entity). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            DataItem item = items.get(v.id());
            if (item != null) m_276349_(item.key, v.value(), false);
        }
    }

    /** One value as it travels to a client. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> key;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        DataValue<T> value() {
            return new DataValue<>(key.m_135015_(), key.m_135016_(), key.m_135016_().m_7020_(value));
        }
    }
}
