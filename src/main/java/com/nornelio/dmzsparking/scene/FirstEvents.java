/*
 * Watches each server player's count of unlocked form skills and prologue stage, and plays the
 * one-time first_transformation, first_unlock and prologue_complete scenes through FirstScenes
 * when these change. A reading is taken at login as a baseline and compared every 20 ticks against
 * the last stored one. When a scene is declined as BUSY, the old value is kept (or the player
 * stays in TRANSFORMED), so a later tick tries the scene again. Logout clears both per-player
 * maps.
 */
package com.nornelio.dmzsparking.scene;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.galaxy.PrologueState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The scenes that mark what was never yours before - the first change into a form, the
 * first power unlocked, the end of the prologue.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FirstEvents {

    /**
     * Flag in the scenes compound marking that the first-login pass has run for this character, so
     * veterans are judged only once.
     */
    static final String MET = "met";

    /**
     * The form count and prologue stage last taken for a player; a value whose scene was
     * declined as busy is kept so the scene is tried again.
     */
    private record Reading(int forms, PrologueState.Stage stage) {
    }

    /**
     * Set at login, rewritten on each 20-tick check, and removed at logout; a missing entry makes
     * onTick do nothing for that player.
     */
    private static final Map<UUID, Reading> LAST = new ConcurrentHashMap<>();
    /**
     * Players whose first_transformation was declined as BUSY; onTick keeps retrying until play
     * returns anything else.
     */
    private static final Set<UUID> TRANSFORMED = ConcurrentHashMap.newKeySet();

    private FirstEvents() {
    }

    /**
     * LOWEST priority, so this runs after higher-priority handlers of the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFormChange(DMZEvent.FormChangeEvent event) {
        if (event.isTransform()
                && FirstScenes.play(event.getPlayer(), "first_transformation") == FirstScenes.Played.BUSY) {
            // FULL, SHORT and the other results need no retry; play has already marked the scene
            // seen for FULL and SHORT.
            TRANSFORMED.add(event.getPlayer().m_20148_());
        }
    }

    /**
     * On a character's first login, one that already has forms counts the first-form
     * scenes as seen.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // This baseline stops the first tick from counting forms the character already had as new;
        // a player who is fused at login gets none, so onTick skips them until a later login.
        Reading now = read(player);
        if (now == null) {
            return;
        }
        LAST.put(player.m_20148_(), now);
        // The compound is written back at the end, so the MET flag and any marks made here
        // persist.
        CompoundTag root = player.getPersistentData().m_128469_(FirstScenes.ROOT);
        if (root.m_128471_(MET)) {
            return;
        }
        // For example, two forms at the first login mark both scenes seen, so a later play returns
        // SHORT, and with no short line nothing is shown.
        if (veteran(now.forms())) {
            FirstScenes.markSeen(root, "first_unlock");
            FirstScenes.markSeen(root, "first_transformation");
        }
        root.m_128379_(MET, true);
        player.getPersistentData().m_128365_(FirstScenes.ROOT, root);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST.remove(event.getEntity().m_20148_());
        TRANSFORMED.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase, for server players, when f_19797_ is a multiple of 20.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0) {
            return;
        }
        Reading before = LAST.get(player.m_20148_());
        Reading now = read(player);
        // When the player is fused, LAST is left untouched, so once fusion ends the new reading is
        // compared against the one from before it.
        if (before == null || now == null) {
            return;
        }

        if (TRANSFORMED.contains(player.m_20148_())
                && FirstScenes.play(player, "first_transformation") != FirstScenes.Played.BUSY) {
            TRANSFORMED.remove(player.m_20148_());
        }

        // Example: before is 0 and now is 1, and play returns BUSY, so 0 is stored and the next
        // check sees 0 to 1 again; a drop from 2 to 1 is simply stored as 1.
        int forms = before.forms();
        if (unlocked(forms, now.forms())) {
            forms = FirstScenes.play(player, "first_unlock") == FirstScenes.Played.BUSY
                    ? forms : now.forms();
        } else {
            forms = now.forms();
        }

        // Same retry rule as for forms: on BUSY the older stage is kept, so ACTIVE to DONE is seen
        // again next time.
        PrologueState.Stage stage = before.stage();
        if (finished(stage, now.stage())) {
            stage = FirstScenes.play(player, "prologue_complete") == FirstScenes.Played.BUSY
                    ? stage : now.stage();
        } else {
            stage = now.stage();
        }
        LAST.put(player.m_20148_(), new Reading(forms, stage));
    }

    private static Reading read(ServerPlayer player) {
        CompoundTag record = PrologueState.record(player);
        // stage is null when there is no prologue record, and finished never treats null as
        // ACTIVE.
        PrologueState.Stage stage = record == null ? null : PrologueState.stage(record);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) {
            // Without stats the form count is 0, which never counts as an unlock.
            return new Reading(0, stage);
        }

        if (stats.getStatus().isFused() || stats.getStatus().getFusionPartnerUUID() != null) {
            // A fused character, or one with a fusion partner, gives no reading, so neither login
            // nor tick compares it.
            return null;
        }
        int forms = 0;
        // Counts each configured form skill whose level is above zero; a listed skill the player
        // lacks adds nothing.
        for (String skill : ConfigManager.getSkillsConfig().getFormSkills()) {
            if (stats.getSkills().getSkillLevel(skill) > 0) {
                forms++;
            }
        }
        return new Reading(forms, stage);
    }

    static boolean unlocked(int before, int now) {
        return now > before;
    }

    static boolean finished(PrologueState.Stage before, PrologueState.Stage now) {
        // Only the change from ACTIVE to DONE counts; LEGACY, WAITING_FOR_CONTENT or a missing
        // stage never ends a played prologue.
        return before == PrologueState.Stage.ACTIVE && now == PrologueState.Stage.DONE;
    }

    /**
     * A character with any form already unlocked counts as a veteran.
     */
    static boolean veteran(int forms) {
        return forms > 0;
    }

    /**
     * Self-check of the rules in this class.
     */
    static List<String> check() {
        // Each failed rule adds one message; an empty list means every check passed.
        List<String> wrong = new ArrayList<>();
        if (!unlocked(0, 1) || unlocked(1, 1) || unlocked(2, 1)) {
            wrong.add("a first unlock is missed, or one is seen where no form was added");
        }
        PrologueState.Stage active = PrologueState.Stage.ACTIVE;
        PrologueState.Stage done = PrologueState.Stage.DONE;
        if (!finished(active, done) || finished(done, done)
                || finished(null, PrologueState.Stage.LEGACY)
                || finished(null, done)
                || finished(PrologueState.Stage.WAITING_FOR_CONTENT, done)
                || finished(active, active)) {
            wrong.add("a prologue's end scene plays for one that did not just end a played"
                    + " prologue");
        }
        if (veteran(0) || !veteran(1)) {
            wrong.add("an old character is told of a new power, or a new one is never told");
        }

        CompoundTag old = new CompoundTag();
        // The first mark on a fresh record must return true and the second must return false.
        FirstScenes.markSeen(old, "first_unlock");
        if (FirstScenes.markSeen(old, "first_unlock")
                || !FirstScenes.markSeen(new CompoundTag(), "first_unlock")) {
            wrong.add("an unlock scene plays twice for one character, or a missing record"
                    + " counts as seen");
        }

        for (Class<?> c : List.of(FirstEvents.class, FirstScenes.class)) {
            String bytes = classBytes(c);
            if (bytes == null) {
                wrong.add("the class " + c.getSimpleName() + " could not be read for its inventory");
                continue;
            }
            // These classes must not reach other players or change skills and levels. The
            // names are split so they do not appear whole in this class's own bytes.
            for (String[] parts : List.of(
                    new String[]{"Packet", "Distributor"},
                    new String[]{"net/minecraft/server/players/", "PlayerList"},
                    new String[]{"net/minecraft/server/", "MinecraftServer"},
                    new String[]{"set", "SkillLevel"},
                    new String[]{"add", "SkillLevel"},
                    new String[]{"set", "SkillActive"},
                    new String[]{"toggle", "SkillActive"},
                    new String[]{"remove", "Skill"},
                    new String[]{"set", "Level"},
                    new String[]{"add", "Level"})) {
                String banned = String.join("", parts);
                if (bytes.contains(banned)) {
                    wrong.add(c.getSimpleName() + " uses " + banned
                            + " - a first-event scene reaches only its player and grants nothing");
                }
            }
        }
        return wrong;
    }

    private static String classBytes(Class<?> c) {
        // ISO-8859-1 maps each byte to one char, so the ASCII names stored in the class file can
        // be found with contains; the result is null when the resource is absent or cannot be
        // read.
        try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
            return in == null ? null
                    : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return null;
        }
    }
}
