// Stand-in for Mojang's com.mojang.authlib.GameProfile (Mojang's authlib can't be had here).
package com.mojang.authlib;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** A player's account: id and name (and free-form properties). */
public class GameProfile {
    private final UUID id;
    private final String name;
    private final Map<String, String> properties = new LinkedHashMap<>();

    public GameProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Name and ID cannot both be blank");
        }
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * In this stub, properties are a plain map of one string per key, unlike authlib, which gives
     * a PropertyMap multimap of Property values.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public boolean isComplete() {
        return id != null && name != null && !name.isBlank();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile g && Objects.equals(id, g.id) && Objects.equals(name, g.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + "]";
    }
}
