package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scene music, played privately to each player in a scene's audience and
 * stopped once the scene is over, the player dies, changes world or walks
 * out of range.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SceneMusic {

    /** How far from the scene a player may go before his music stops. */
    static final double REACH = 96.0;

    /** What a player hears, in which world, from where, and until which tick. */
    private record Playing(ResourceLocation sound, ResourceKey<Level> world, Vec3 at, long until) {}

    /** Whose music is playing, by player id. */
    private static final Map<UUID, Playing> PLAYING = new ConcurrentHashMap<>();

    /**
     * Static holder only; all state lives in PLAYING.
     */
    private SceneMusic() {
    }

    /**
     * Plays {@code sound} as music for every player in the scene's audience,
     * until the game time {@code until}.
     */
    static void play(ServerLevel level, Vec3 at, ServerPlayer owner, SoundEvent sound,
                     long until) {
        if (sound == null) {
            return;
        }
        List<String> who = new ArrayList<>();
        for (ServerPlayer p : ClassicScenes.audience(level, at, owner)) {
            stop(p); // one track per player, never two stacked
            // The sound is tied to the player entity, so it follows him as he moves; range is
            // enforced by the tick check, not by the sound itself.
            p.f_8906_.m_9829_(new ClientboundSoundEntityPacket(BuiltInRegistries.f_256894_.m_263177_(sound),
                    SoundSource.MUSIC, p, 1f, 1f, level.m_213780_().m_188505_()));
            // put replaces any earlier entry for this player; stop() above has already silenced
            // that track.
            PLAYING.put(p.m_20148_(), new Playing(sound.m_11660_(), level.m_46472_(), at, until));
            who.add(p.m_36316_().getName());
        }
        DMZSparking.LOGGER.info("[Story] scene music {} for {} until {}.", sound.m_11660_(),
                who, until);
    }

    /**
     * Whether a player's music may keep playing: the scene is not over, he is
     * alive, in the scene's world and within {@link #REACH} of it.
     */
    static boolean goesOn(long now, long until, boolean alive, boolean sameWorld, double distance) {
        // until is exclusive and REACH inclusive: at now 20 with until 20 the music stops, while
        // at exactly 96 blocks it plays on.
        return now < until && alive && sameWorld && distance <= REACH;
    }

    /** Silences a player's music, if he has any. */
    static void stop(ServerPlayer p) {
        // Removing first makes a repeated stop a no-op, with no second stop packet. The stop names
        // the sound id, so only that MUSIC track is cut.
        Playing was = PLAYING.remove(p.m_20148_());
        if (was != null) {
            p.f_8906_.m_9829_(new ClientboundStopSoundPacket(was.sound(), SoundSource.MUSIC));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase, so the check runs once per tick.
        if (event.phase != TickEvent.Phase.END || PLAYING.isEmpty() || event.getServer() == null) {
            return;
        }
        long now = event.getServer().m_129783_().m_46467_();
        // Checked every 10 ticks, so music may outlast its end, a death or a step out of range by
        // up to 9 ticks.
        if (now % 10 != 0) {
            return;
        }
        // Iterates a snapshot, because stop() removes entries from PLAYING during the loop.
        for (Map.Entry<UUID, Playing> e : List.copyOf(PLAYING.entrySet())) {
            ServerPlayer p = event.getServer().m_6846_().m_11259_(e.getKey());
            if (p == null) {
                PLAYING.remove(e.getKey()); // logged out
                continue;
            }
            Playing m = e.getValue();
            boolean same = p.m_9236_().m_46472_() == m.world();
            if (!goesOn(now, m.until(), p.m_6084_(), same,
                    same ? p.m_20182_().m_82554_(m.at()) : Double.MAX_VALUE)) {
                stop(p);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PLAYING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The static map outlives a stopped server, so it is emptied to keep entries from carrying
        // into the next one.
        PLAYING.clear();
    }

    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        // Each case probes one condition of goesOn; an empty result means all held.
        if (!goesOn(10, 20, true, true, 5) || goesOn(20, 20, true, true, 5)
                || goesOn(10, 20, false, true, 5) || goesOn(10, 20, true, false, 5)
                || goesOn(10, 20, true, true, REACH + 1)) {
            out.add("scene music: plays on past its scene, after a death, in another world or far away - or stops too early");
        }
        return out;
    }
}
