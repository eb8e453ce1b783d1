// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.GameProfileCache (Minecraft can't be had here).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Profiles of players seen on this server, by name (case ignored) and by id. */
public class GameProfileCache {
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

    public synchronized void m_10991_(GameProfile profile) {
        if (profile == null) return;
        if (profile.getName() != null) byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        if (profile.getId() != null) byId.put(profile.getId(), profile);
    }

    public synchronized Optional<GameProfile> m_10996_(String name) {
        return name == null ? Optional.empty() : Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    public synchronized Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }
}
