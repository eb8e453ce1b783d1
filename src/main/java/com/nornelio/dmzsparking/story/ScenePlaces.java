package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Which scene holds a place right now.
 *
 * A place is a scene together with the spot it begins at. Only one player's
 * scene plays at one place at a time; a hold lasts while its holder keeps
 * touching it, until he releases it, logs out, or it lapses.
 *
 * Holds live in memory only and are cleared when the server stops.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ScenePlaces {

    /** How many ticks a hold outlives its holder's last touch. */
    static final long LAPSE = 200L;

    /**
     * Static holder only; all state lives in HOLDS and TOLD.
     */
    private ScenePlaces() {
    }

    /** Who holds a place, for which scene, and the tick he last touched it. */
    record Hold(UUID owner, String scene, long touched) {
    }

    /** What is held right now, by place. */
    private static final Map<String, Hold> HOLDS = new ConcurrentHashMap<>();
    /** Who has already been told a place is held by someone else, as "owner|place". */
    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

    static final String WAITING =
            "Someone else's scene is playing here right now. It's yours once theirs is over - "
                    + "come back in a moment.";

    /** The key of a place: the scene, its dimension and its block position. */
    static String place(String scene, ResourceKey<Level> dimension, BlockPos at) {
        // Parts are joined by "@", and a null dimension or position reads "?", so every
        // null-positioned call for one scene shares a key.
        return scene + "@" + (dimension == null ? "?" : dimension.m_135782_())
                + "@" + (at == null ? "?" : at.m_121878_());
    }

    /**
     * Whether {@code owner} may take a place against what is held there: it is
     * free, his own, or its hold has lapsed.
     */
    static boolean mayTake(Hold hold, UUID owner, long now) {
        // A hold lapses strictly after LAPSE: one touched at 100 is still live at 300 and free at
        // 301. Its own holder may always retake it.
        return hold == null || hold.owner().equals(owner) || now - hold.touched() > LAPSE;
    }

    /**
     * Claims the place for {@code scene}, or refuses while another's hold is
     * live. Each successful call also counts as a touch that keeps the hold.
     */
    public static synchronized boolean take(String place, UUID owner, String scene, long now) {
        // The method is synchronized, so the check and the put below cannot interleave; of two
        // takes in one tick only the first succeeds.
        Hold h = HOLDS.get(place);
        if (!mayTake(h, owner, now)) {
            return false;
        }
        // Logs only when the holder changes, not on every refreshing touch.
        if (h == null || !h.owner().equals(owner)) {
            String lapsed = h == null ? "" : " (the hold of " + h.owner()
                    + " lapsed " + (now - h.touched()) + " ticks after its last touch)";
            DMZSparking.LOGGER.info("[Story] scene place {} taken by {} for {}{}.", place,
                    owner, scene, lapsed);
        }
        // Rewriting the hold with now is the touch that restarts the lapse.
        HOLDS.put(place, new Hold(owner, scene, now));
        TOLD.remove(owner + "|" + place); // told anew if it is held by someone else later
        return true;
    }

    /** Whether another player's live hold keeps {@code owner} out of {@code place}. */
    public static boolean heldByOther(String place, UUID owner, long now) {
        // Only reads the hold, so asking never keeps a place held or refreshes it.
        return !mayTake(HOLDS.get(place), owner, now);
    }

    /** True only the first time {@code owner} is to be told he waits at {@code place}. */
    static boolean tellWaiting(String place, UUID owner) {
        // Set.add is false for an entry already present; the entry goes again only through take or
        // releaseAll.
        return TOLD.add(owner + "|" + place);
    }

    /** His scene is over - the place is free again. */
    public static synchronized void release(String place, UUID owner) {
        Hold h = HOLDS.get(place);
        // Only the holder frees a place, so a late release from a former holder leaves the new
        // holder's hold intact.
        if (h != null && h.owner().equals(owner)) {
            HOLDS.remove(place);
            DMZSparking.LOGGER.info("[Story] scene place {} free again ({} done there).",
                    place, owner);
        }
    }

    /** He is gone: nothing of his is held or owed any more. */
    public static synchronized void releaseAll(UUID owner) {
        HOLDS.entrySet().removeIf(e -> e.getValue().owner().equals(owner));
        // The "owner|" prefix matches every place he was told about, and only his.
        TOLD.removeIf(t -> t.startsWith(owner + "|"));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        releaseAll(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        HOLDS.clear();
        TOLD.clear();
    }

    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        UUID a = new UUID(71, 1);
        UUID b = new UUID(71, 2);
        String p = place("selftest.force", null, new BlockPos(10, 64, -20));
        String q = place("selftest.meet", null, new BlockPos(10, 64, -20));
        // Same monitor as the synchronized methods, so live takes and releases wait while the real
        // holds are set aside and later restored.
        synchronized (ScenePlaces.class) {
            Map<String, Hold> before = Map.copyOf(HOLDS);
            HOLDS.clear();
            try {
                // A held place: nobody else takes it, the holder keeps it.
                if (!take(p, a, "s", 100) || take(p, b, "s", 100)
                        || !take(p, a, "s", 150)
                        || !heldByOther(p, b, 150) || heldByOther(p, a, 150)) {
                    out.add("scene places: start - a second scene plays at a held place, "
                            + "or the holder loses his own");
                }
                // Two scenes asking in one tick: exactly one gets the place.
                HOLDS.remove(q);
                // Same tick, same place: b asks first and must win, and a must be refused.
                boolean first = take(q, b, "s", 500);
                boolean second = take(q, a, "s", 500);
                if (first == second) {
                    out.add("scene places: two asks in one tick - " + (first ? "both" : "neither")
                            + " got the place");
                }
                // Normal end frees the place; an untouched hold lapses after LAPSE ticks.
                release(p, a);
                // a released p at 150, so b may take it at 151 even though a touched it within
                // LAPSE.
                if (!take(p, b, "s", 151)) {
                    out.add("scene places: normal end - the place stays held after its scene is over");
                }
                // b touched p at 151: it is still held at 351 (151 + 200) and lapsed at 352.
                if (heldByOther(p, a, 151 + LAPSE + 1) || !heldByOther(p, a, 151 + LAPSE)) {
                    out.add("scene places: leaving / enemy gone / world change - an untouched hold never lapses, or lapses early");
                }
                // Logout frees his holds only.
                take(p, b, "s", 900);
                take(q, a, "s", 900);
                // b holds p and a holds q; only b's hold may go.
                releaseAll(b);
                if (heldByOther(p, a, 900) || !heldByOther(q, b, 900)) {
                    out.add("scene places: logout - his place stays held, or another's is freed with it");
                }
                // Server stop clears every hold.
                take(p, a, "s", 1000);
                HOLDS.clear();
                if (heldByOther(p, b, 1000)) {
                    out.add("scene places: server stop / restart - a hold survives");
                }
                // One key per scene and spot.
                if (place("x", null, new BlockPos(1, 2, 3)).equals(place("y", null, new BlockPos(1, 2, 3)))
                        || !place("x", null, new BlockPos(1, 2, 3)).equals(place("x", null, new BlockPos(1, 2, 3)))) {
                    out.add("scene places: two scenes share one place key, or one place has two");
                }
            } finally {
                HOLDS.clear();
                HOLDS.putAll(before);
            }
        }
        return out;
    }
}
