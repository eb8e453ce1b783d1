// Stand-in for Forge's net.minecraftforge.common.util.FakePlayerFactory (Forge can't be had here).
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out one fake player per level and profile, made on first request. */
public final class FakePlayerFactory {
    private record Key(ServerLevel level, GameProfile username) {
    }

    private static final Map<Key, FakePlayer> FAKE_PLAYERS = new ConcurrentHashMap<>();

    private FakePlayerFactory() {
    }

    public static FakePlayer get(ServerLevel level, GameProfile username) {
        return FAKE_PLAYERS.computeIfAbsent(new Key(level, username), k -> new FakePlayer(k.level(), k.username()));
    }

    /** Forgets the fake players of a level (when it unloads). */
    public static void unloadLevel(ServerLevel level) {
        FAKE_PLAYERS.keySet().removeIf(k -> k.level() == level);
    }
}
