package com.nornelio.dmzsparking.scene;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The scenes that run in full at most once per character, as paced shot sequences.
 *
 * Seen-once is remembered in the player's persistent data.
 *
 * A caller that finds a scene already running gets {@link Played#BUSY} back and changes
 * nothing. Every shot lasts one to six seconds, and a scene totals at most twenty.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FirstScenes {

    public static final boolean ACTIVATED = false;

    /**
     * The Saiyan prologue scenes; the self-check requires them all to be live.
     */
    static final Set<String> SAIYAN_PROLOGUE = Set.of("vegeta_arrival", "vegeta_departure", "escape_crash");

    /**
     * The scenes a caller may show; any other id is {@link Played#LOCKED}.
     */
    static final Set<String> LIVE = Set.of(
            "first_transformation",
            "first_unlock",
            "prologue_complete",
            "vegeta_arrival", "vegeta_departure", "escape_crash");

    /**
     * This root also holds FirstEvents' MET flag. Renaming it makes every existing character look
     * new.
     */
    public static final String ROOT = "dmzsparking_scenes";
    /**
     * The list of scene ids already asked for.
     */
    static final String SEEN = "seen";

    /**
     * Shot bounds in ticks: 20 to 120 is one to six seconds at 20 ticks a second. Only check
     * enforces them.
     */
    static final int SHOT_MIN = 20;
    static final int SHOT_MAX = 120;

    /**
     * The longest a whole scene may run, in ticks.
     */
    static final int SCENE_MAX = 400;

    /**
     * Title, subtitle and bar are translation keys, or null for none.
     */
    public record Shot(int ticks, String title, String subtitle, String bar) {
    }

    /**
     * {@code shortLine} - what the bar says when the scene was already seen, or null for
     * nothing.
     */
    public record Scene(String id, List<Shot> shots, String shortLine) {
        /**
         * For example, vegeta_arrival lasts 60 + 60 = 120 ticks, which is six seconds.
         */
        int length() {
            return shots.stream().mapToInt(Shot::ticks).sum();
        }
    }

    /**
     * Filled only by the static block below and read afterwards. Insertion order sets the order in
     * which check reports.
     */
    private static final Map<String, Scene> SCENES = new LinkedHashMap<>();
    /**
     * At most one running scene per player. An entry here is what makes play answer BUSY.
     */
    private static final Map<UUID, Running> RUNNING = new ConcurrentHashMap<>();

    private static void add(Scene scene) {
        SCENES.put(scene.id(), scene);
    }

    static {
        add(new Scene("vegeta_arrival", List.of(
                new Shot(60, "scene.dmzsparking.vegeta_arrival.1.title",
                        "scene.dmzsparking.vegeta_arrival.1.sub", null),
                new Shot(60, null, null, "scene.dmzsparking.vegeta_arrival.2.bar")),
                "scene.dmzsparking.vegeta_arrival.short"));
        add(new Scene("vegeta_departure", List.of(
                new Shot(50, "scene.dmzsparking.vegeta_departure.1.title",
                        "scene.dmzsparking.vegeta_departure.1.sub", null),
                new Shot(50, null, null, "scene.dmzsparking.vegeta_departure.2.bar")),
                "scene.dmzsparking.vegeta_departure.short"));
        add(new Scene("escape_crash", List.of(
                new Shot(60, "scene.dmzsparking.escape_crash.1.title",
                        "scene.dmzsparking.escape_crash.1.sub", null),
                new Shot(60, null, null, "scene.dmzsparking.escape_crash.2.bar")),
                "scene.dmzsparking.escape_crash.short"));

        // This scene has no short line, so a repeat returns SHORT and shows nothing.
        add(new Scene("first_transformation", List.of(
                new Shot(70, "scene.dmzsparking.first_transformation.1.title",
                        "scene.dmzsparking.first_transformation.1.sub", null)),
                null));

        add(new Scene("first_unlock", List.of(
                new Shot(60, "scene.dmzsparking.first_unlock.1.title",
                        "scene.dmzsparking.first_unlock.1.sub", null),
                new Shot(60, null, null, "scene.dmzsparking.first_unlock.2.bar")),
                null));

        add(new Scene("prologue_complete", List.of(
                new Shot(60, "scene.dmzsparking.prologue_complete.1.title",
                        "scene.dmzsparking.prologue_complete.1.sub", null),
                new Shot(60, null, null, "scene.dmzsparking.prologue_complete.2.bar")),
                null));
    }

    /**
     * shotStart is the level time at which the current shot began.
     */
    private record Running(Scene scene, int shot, long shotStart) {
    }

    private FirstScenes() {
    }

    public enum Played {
        /**
         * Not a live scene, or no player.
         */
        LOCKED,
        /**
         * Live, but no scene has that id.
         */
        UNKNOWN,
        /**
         * Seen for the first time; the full scene is playing.
         */
        FULL,
        /**
         * Seen before; the short line, if any, went out instead.
         */
        SHORT,
        /**
         * A scene is already playing; the event is declined and changes nothing.
         */
        BUSY
    }

    /**
     * Plays the scene in full the first time a character meets it, the short line after
     * that, and returns what it showed.
     */
    public static Played play(ServerPlayer player, String id) {
        // The LIVE test comes first, so a scene that exists but is not live reads as LOCKED, not
        // UNKNOWN.
        if (!LIVE.contains(id) || player == null) {
            return Played.LOCKED;
        }
        Scene scene = SCENES.get(id);
        if (scene == null) {
            return Played.UNKNOWN;
        }
        // This check runs before markSeen, so a declined scene stays unseen and can still play in
        // full on a retry.
        if (RUNNING.containsKey(player.m_20148_())) {
            DMZSparking.LOGGER.info("[Scene] {}: {} not shown - another scene runs.",
                    player.m_36316_().getName(), id);
            return Played.BUSY;
        }
        CompoundTag root = player.getPersistentData().m_128469_(ROOT);
        boolean first = markSeen(root, id);
        player.getPersistentData().m_128365_(ROOT, root);

        // SHORT is returned even when no short line exists and nothing was shown.
        if (!first) {
            if (scene.shortLine() != null) {
                Present.line(player, null,
                        Component.m_237115_(scene.shortLine()));
            }
            return Played.SHORT;
        }
        // shotStart uses the same level time that onTick reads, so the first shot lasts its full
        // ticks from now.
        RUNNING.put(player.m_20148_(), new Running(scene, 0, player.m_284548_().m_46467_()));
        show(player, scene.shots().get(0));
        DMZSparking.LOGGER.info("[Scene] {}: {} begins.", player.m_36316_().getName(), id);
        return Played.FULL;
    }

    /**
     * Ends the running scene now and clears its titles - the player skipped it. The scene
     * stays marked seen. Reports whether anything was running.
     */
    public static boolean skip(ServerPlayer player) {
        Running running = end(player.m_20148_());
        if (running == null) {
            return false;
        }
        player.f_8906_.m_9829_(new ClientboundClearTitlesPacket(true));
        DMZSparking.LOGGER.info("[Scene] {}: {} skipped.", player.m_36316_().getName(),
                running.scene().id());
        return true;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || RUNNING.isEmpty()
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        Running running = RUNNING.get(player.m_20148_());
        if (running == null) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        Shot shot = running.scene().shots().get(running.shot());
        // A shot that began at 1000 and lasts 60 ticks moves on at the first tick end with a time
        // of 1060 or more.
        if (now - running.shotStart() < shot.ticks()) {
            return;
        }
        int next = running.shot() + 1;
        if (next >= running.scene().shots().size()) {
            // Nothing is sent after the last shot. Its titles fade out on their own timing from
            // show.
            RUNNING.remove(player.m_20148_());
            return;
        }
        // The next shot is timed from the tick that ended the previous one, not from when it was
        // due.
        RUNNING.put(player.m_20148_(), new Running(running.scene(), next, now));
        show(player, running.scene().shots().get(next));
    }

    /**
     * Ends whatever is running for the player and returns it, or null.
     */
    static Running end(UUID player) {
        return RUNNING.remove(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        end(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The rest of the scene is dropped without clearing titles. The scene stays marked seen,
        // so it never plays in full again.
        RUNNING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        RUNNING.remove(event.getEntity().m_20148_());
    }

    private static void show(ServerPlayer player, Shot shot) {
        if (shot.title() != null || shot.subtitle() != null) {
            // Fade in 10, stay ticks - 20, fade out 10. A 60-tick shot gives 10 + 40 + 10 = 60. A
            // 20-tick shot still stays 1 tick, so it totals 21.
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10,
                    Math.max(1, shot.ticks() - 20), 10));
            if (shot.subtitle() != null) {
                player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                        Component.m_237115_(shot.subtitle())));
            }
            // The title goes last - sending it shows the title together with the subtitle.
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(shot.title() == null
                    ? Component.m_237119_() : Component.m_237115_(shot.title())));
        }
        if (shot.bar() != null) {
            Present.line(player, null,
                    Component.m_237115_(shot.bar()));
        }
    }

    /**
     * Marks {@code id} seen in the record. A record this code did not write - the key is
     * there but is not a list - is left alone and reads as seen.
     *
     * @return whether this is the first time the {@code id} scene was asked for.
     */
    static boolean markSeen(CompoundTag root, String id) {
        // Tag type 9 is a list, 8 a string.
        if (root.m_128441_(SEEN) && !root.m_128425_(SEEN, 9)) {
            // Nothing is written for a broken record, so play stores the root back unchanged.
            return false;
        }
        ListTag seen = root.m_128437_(SEEN, 8);
        for (Tag entry : seen) {
            if (entry.m_7916_().equals(id)) {
                return false;
            }
        }
        seen.add(StringTag.m_129297_(id));
        // Stored back so that a list made here for a record with no SEEN key is kept.
        root.m_128365_(SEEN, seen);
        return true;
    }

    /**
     * Whether a scene is running for the player.
     */
    public static boolean running(ServerPlayer player) {
        return RUNNING.containsKey(player.m_20148_());
    }

    /**
     * Self-check of the scenes; {@code translated} tells whether a key has text.
     */
    public static List<String> check(Predicate<String> translated) {
        List<String> complaints = new ArrayList<>();
        if (!SCENES.keySet().containsAll(LIVE)) {
            complaints.add("an E1 scene that should play has no shots");
        }
        // Exactly six live ids, so adding a live scene means changing this count too.
        if (!LIVE.containsAll(SAIYAN_PROLOGUE) || LIVE.size() != 6) {
            complaints.add("the Saiyan prologue's arrival, departure and crash do not play (E-1), "
                    + "or another locked scene was let through");
        }
        // The departure's first shot must stay under 80 ticks, four seconds.
        if (SCENES.get("vegeta_departure").shots().get(0).ticks() >= 80) {
            complaints.add("the departure's second shot comes after the pod has left Vegeta");
        }
        for (Scene scene : SCENES.values()) {
            if (scene.shots().isEmpty() || scene.length() > SCENE_MAX) {
                // SCENE_MAX / 20 reports 400 ticks as 20 s.
                complaints.add("scene " + scene.id() + " is empty or longer than "
                        + (SCENE_MAX / 20) + " s");
            }
            for (Shot shot : scene.shots()) {
                if (shot.ticks() < SHOT_MIN || shot.ticks() > SHOT_MAX) {
                    complaints.add("a shot of " + scene.id() + " lasts " + shot.ticks()
                            + " ticks");
                }
                for (String key : new String[]{shot.title(), shot.subtitle(), shot.bar()}) {
                    if (key != null && !translated.test(key)) {
                        complaints.add("scene key " + key + " has no text");
                    }
                }
            }
            if (scene.shortLine() != null && !translated.test(scene.shortLine())) {
                complaints.add("scene " + scene.id() + " has a short form without text");
            }
        }

        // The seen record: each scene is full once per character, and a broken record is
        // left alone.
        CompoundTag root = new CompoundTag();
        if (!markSeen(root, "a") || markSeen(root, "a") || !markSeen(root, "b")) {
            complaints.add("a scene is not full exactly once per character");
        }
        CompoundTag broken = new CompoundTag();
        broken.m_128359_(SEEN, "a");
        // A copy taken before markSeen, to prove the broken record was not rewritten.
        CompoundTag before = broken.m_6426_();
        if (markSeen(broken, "a") || !before.equals(broken)) {
            complaints.add("a broken seen record plays the full scene again or is rewritten");
        }
        // Skipping takes one scene and nobody else's, and ends it entirely.
        UUID one = new UUID(9, 1);
        UUID other = new UUID(9, 2);
        Scene probe = SCENES.get("first_transformation");
        // The probes go into the live RUNNING map. Both are removed again before check returns,
        // whether the test passes or fails.
        RUNNING.put(one, new Running(probe, 0, 0));
        RUNNING.put(other, new Running(probe, 0, 0));
        boolean skipped = end(one) != null && !RUNNING.containsKey(one)
                && RUNNING.containsKey(other) && end(one) == null;
        end(other);
        if (!skipped) {
            complaints.add("a scene cannot be skipped, or a skip ends somebody else's");
        }
        complaints.addAll(FirstEvents.check());
        return complaints;
    }
}
