/*
 * Watches each server player's quests and, once a listed quest is done, sets a per-player tag that
 * puts a far body on the pod star chart. Every 40 ticks the end-of-tick handler checks three quest
 * ids. opens decides whether a tag is due, and open sets it, pushes pod unlocks, sends the
 * mirrored tags, posts a green chat line and logs. Jaco's hand-over goes through the same open
 * path. selfTest reports any mismatch between these tags, the worlds, StarSystem's visibility
 * rules and the mirrored tag list.
 */
package com.nornelio.dmzsparking.place;

import com.dragonminez.common.quest.QuestUnlocks;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.MirroredTags;
import com.nornelio.dmzsparking.quest.SuperSagas;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.travel.PodTakeover;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The far places - Zuno's planet, New Planet Vegeta and the tournament planet. Each is
 * put on the star chart once, when the quest before it is done.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FarPlaces {
    public static final String ZUNO_TAG = "dmzsparking.zuno_unlocked";
    public static final String VEGETA_TAG = "dmzsparking.new_vegeta_unlocked";

    /**
     * These quest ids are checked in onPlayerTick: Zuno and the tournament planet through
     * SuperSagas.completed, New Planet Vegeta through QuestUnlocks.isCompleted.
     */
    static final String ZUNO_AFTER = "u7vsu6_saga:1";
    static final String VEGETA_AFTER = "movies_saga:22";

    public static final String TOURNAMENT_TAG = "dmzsparking.tournament_planet_unlocked";
    static final String TOURNAMENT_AFTER = "u7vsu6_saga:4";

    /** Ticks between two looks at a player's quests. */
    static final int LOOK_EVERY = 40;

    private FarPlaces() {}

    /** Open when the body's quest is done and the place is not open yet. */
    static boolean opens(boolean questDone, boolean alreadyOpen) {
        // Only a done quest with the tag still unset opens: (true, false) gives true, while (true,
        // true) gives false, so the place is not announced again on each later look.
        return questDone && !alreadyOpen;
    }

    /** Zuno's coordinates, handed over by Jaco. */
    public static void jacoGivesZuno(ServerPlayer player) {
        open(player, ZUNO_TAG,
                "Jaco's coordinates are in - Zuno's planet is now on your star chart.");
    }

    private static void open(ServerPlayer player, String tag, String line) {
        // This early return lets Jaco's hand-over and the tick check both reach open while the
        // chat line and log entry still appear once.
        if (player.m_19880_().contains(tag)) return;
        player.m_20049_(tag);
        // The tag is added before these calls, so the pod unlocks and mirrored tags are sent with
        // it already set.
        PodTakeover.pushUnlocks(player);
        MirroredTags.send(player);
        player.m_213846_(Component.m_237113_(line).m_130940_(ChatFormatting.GREEN));
        DMZSparking.LOGGER.info("[Places] {}: {} set.", player.m_36316_().getName(), tag);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the end phase of a server-side player whose server is present goes on; client-side
        // ticks return here.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)
                || p.m_20194_() == null) {
            return;
        }
        // Adding the entity id to the player's tick counter spreads the looks across players. For
        // example, a player with id 5 is looked at on ticks 35, 75, 115 and so on.
        if ((p.f_19797_ + p.m_19879_()) % LOOK_EVERY != 0) return;
        try {
            if (opens(SuperSagas.completed(p, ZUNO_AFTER), p.m_19880_().contains(ZUNO_TAG))) {
                open(p, ZUNO_TAG, "Jaco has sent coordinates - Zuno's planet is now on your star chart.");
            }
            if (opens(QuestUnlocks.isCompleted(p, VEGETA_AFTER), p.m_19880_().contains(VEGETA_TAG))) {
                open(p, VEGETA_TAG,
                        "A Saiyan ship has left coordinates behind - New Planet Vegeta is now on your star chart.");
            }
            if (opens(SuperSagas.completed(p, TOURNAMENT_AFTER), p.m_19880_().contains(TOURNAMENT_TAG))) {
                open(p, TOURNAMENT_TAG, "The nameless planet of the tournament is now on your star chart.");
            }
        } catch (RuntimeException | LinkageError e) {
            // A failed look is logged in one line, without a stack trace, and the game goes on.
            DMZSparking.LOGGER.error("[Places] the look at {} failed - nothing changed: {}",
                    p.m_36316_().getName(), e.toString());
        }
    }

    /**
     * Returns an empty list when every check passes, or one message for each failed group of
     * checks.
     */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        // Open means open once.
        if (!opens(true, false) || opens(false, false) || opens(true, true)) {
            out.add("far places: a quest does not open its planet once, or something else does");
        }
        if (!ZUNO_TAG.equals(StarSystem.Body.ZUNO.unlockTag)
                || !SuperPlaces.ZUNO.m_135782_().equals(StarSystem.Body.ZUNO.planet.dimension)
                || !VEGETA_TAG.equals(StarSystem.Body.NEW_VEGETA.unlockTag)
                || !SuperPlaces.NEW_VEGETA.m_135782_().equals(StarSystem.Body.NEW_VEGETA.planet.dimension)) {
            out.add("far places: the star chart reads another tag or another world for Zuno or New Planet Vegeta");
        }
        StarSystem.Body t = StarSystem.Body.TOURNAMENT, ball = StarSystem.Body.TOURNAMENT_BALL;
        Set<String> none = Set.of();
        Set<String> rock = Set.of(TOURNAMENT_TAG);
        Set<String> both = Set.of(TOURNAMENT_TAG, SuperDragonBalls.TAG);
        // With the second argument as passed here, the checks expect the following. With no tags,
        // the rock is hidden. With only the rock's tag, the rock shows and the ball is hidden.
        // With both tags, the rock is hidden and the ball shows. Neither can be landed on. Zuno
        // shows with no tags, and New Namek stays hidden.
        if (!TOURNAMENT_TAG.equals(t.unlockTag)
                || !SuperDragonBalls.TAG.equals(ball.unlockTag)
                || t.landable() || ball.landable()
                || !t.hidden(none::contains, true)
                || t.hidden(rock::contains, false)
                || !t.hidden(both::contains, true)
                || !ball.hidden(rock::contains, true)
                || ball.hidden(both::contains, false)
                || StarSystem.Body.ZUNO.hidden(none::contains, false)
                || !StarSystem.Body.NEW_NAMEK.hidden(none::contains, false)) {
            out.add("far places: the tournament planet shows as rock and ball at once, before U4, can be landed on, or another body's showing changed");
        }
        // All three tags must be in MirroredTags.LISTED, since the client's pod list reads them
        // from there.
        if (!MirroredTags.LISTED.containsAll(List.of(ZUNO_TAG, VEGETA_TAG, TOURNAMENT_TAG))) {
            out.add("far places: the client never learns a planet's tag - the pod list stays locked");
        }
        return out;
    }
}
