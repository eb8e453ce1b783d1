package com.nornelio.dmzsparking.farworld;

import com.nornelio.dmzsparking.living.ResidentWarrior;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.story.Present;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Talks: a speaker says lines to a player one after the other, {@link #GAP} ticks apart,
 * then the talk's end runs. A talk stops of its own when the player or the speaker is gone
 * or they are more than {@link #REACH} apart.
 *
 * <p>One conversation per player at a time. A second one begun mid-talk does not start.
 */
final class Talks {
    /** Ticks between lines. */
    static final int GAP = 70;
    /** Walk this far from the speaker and the talk hangs up. */
    static final double REACH = 16.0;

    private static final class Talk {
        /**
         * Kept as an entity id and looked up in the player's current level, so the talk ends once
         * the player changes dimension.
         */
        final int speaker;
        final List<String> lines;
        final Consumer<ServerPlayer> end;
        int next;
        long at;

        Talk(int speaker, List<String> lines, Consumer<ServerPlayer> end, long at) {
            this.speaker = speaker;
            this.lines = lines;
            this.end = end;
            this.at = at;
        }
    }

    private static final Map<UUID, Talk> TALKS = new ConcurrentHashMap<>();

    private Talks() {}

    /** Whether the player is already being talked to -- a greeting does not cut in. */
    static boolean busy(ServerPlayer player) {
        return TALKS.containsKey(player.m_20148_());
    }

    /** The next line, one per {@link #GAP}: -1 = still too soon, {@code lines} = the talk
     *  is over, else that line's index. */
    static int due(int next, long at, long now, int lines) {
        // Once every line has been said, the end is reported straight away, ignoring at. The end
        // runs one tick after the last line, not a GAP later. An empty list ends on the first tick
        // with nothing said.
        if (next >= lines) return lines;
        return now >= at ? next : -1;
    }

    /** Start talking now. False (and nothing happens) when the player is already mid-talk. */
    static boolean begin(ServerPlayer player, Entity speaker, List<String> lines, Consumer<ServerPlayer> end) {
        return TALKS.putIfAbsent(player.m_20148_(),
                new Talk(speaker.m_19879_(), List.copyOf(lines), end, player.m_9236_().m_46467_())) == null;
    }

    static void tick(MinecraftServer server) {
        for (Map.Entry<UUID, Talk> entry : TALKS.entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Talk talk = entry.getValue();
            Entity speaker = player == null ? null : player.m_284548_().m_6815_(talk.speaker);
            if (player == null || !player.m_6084_() || speaker == null || !speaker.m_6084_()
                    || speaker.m_20280_(player) > REACH * REACH) {
                TALKS.remove(entry.getKey());
                // speaker may be null here; speech ignores anything that is not one of its known
                // figures.
                hush(speaker);
                continue;
            }
            long now = player.m_9236_().m_46467_();
            int line = due(talk.next, talk.at, now, talk.lines.size());
            if (line < 0) continue;
            if (line >= talk.lines.size()) {
                // Removed before the end runs, so the end can begin a new talk for the same
                // player.
                TALKS.remove(entry.getKey());
                hush(speaker);
                talk.end.accept(player);
                continue;
            }
            say(player, speaker, talk.lines.get(line));
            talk.next = line + 1;
            talk.at = now + GAP;
        }
    }

    /** One line, presented to the player, and the speaker turns to the player. */
    static void say(ServerPlayer player, Entity speaker, String key) {
        Present.line(player, speaker, speaker.m_5446_(), Component.m_237115_(key));
        speech(speaker, key);
        double dx = player.m_20185_() - speaker.m_20185_();
        double dz = player.m_20189_() - speaker.m_20189_();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        speaker.m_146922_(yaw);
        speaker.m_5616_(yaw);
        if (speaker instanceof LivingEntity living) {
            living.m_5618_(yaw);
        }
    }

    static void hush(Entity speaker) {
        speech(speaker, "");
    }

    /** Only these figures carry a speech line; other speakers get none. */
    private static void speech(Entity speaker, String key) {
        if (speaker instanceof ResidentWarrior warrior) {
            warrior.setSpeech(key);
        } else if (speaker instanceof SaiyanResident saiyan) {
            saiyan.setSpeech(key);
        } else if (speaker instanceof FarFigure figure) {
            figure.setSpeech(key);
        }
    }

    /** Drops the player's talk without running its end. */
    static void forget(UUID player) {
        // The end is not run, so whatever it would record stays unrecorded.
        TALKS.remove(player);
    }

    static void clear() {
        TALKS.clear();
    }
}
