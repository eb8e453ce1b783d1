package com.nornelio.dmzsparking.compat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.FormProfileMigration;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.story.OverhaulQuestConfig;
import com.nornelio.dmzsparking.story.OverhaulQuests;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Tells the operator when DragonMineZ Overhaul is loaded but form or saga quest files are still on
 * DragonMineZ' scale.
 *
 * <p>This check changes nothing by itself. It counts the form files and the world's saga quest files
 * that are not on Overhaul's numbers. If any are found, one WARN line after server start and the same
 * text to every operator when they join say how many files there are and which two switches change them.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class OverhaulScaleCheck {

    /** Translation key of the operator line. */
    static final String KEY = "message.dmzsparking.overhaul.scale_mixed";

    /** What the last check found, kind -> count. Empty while nothing is mixed. */
    private static volatile Map<String, Integer> found = Map.of();

    private OverhaulScaleCheck() {
    }

    /** Runs the check when the server has started, as a task on the server thread. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Cleared before the gate, so a restart without Overhaul leaves no count from an earlier
        // run for onLogin to report.
        found = Map.of();
        if (!OverhaulGate.loaded()) return;
        MinecraftServer server = event.getServer();
        // Counting runs as a server task after this handler returns. Until it finishes, found
        // stays empty and joining operators get no line.
        server.execute(() -> {
            try {
                found = count(server);
                if (!found.isEmpty()) {
                    DMZSparking.LOGGER.warn("[Overhaul] {}", line(found));
                }
            } catch (RuntimeException broken) {
                DMZSparking.LOGGER.warn("[Overhaul] the scale check failed: {}", broken.toString());
            }
        });
    }

    /** Tells a joining operator if the world's files are off Overhaul's scale. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Read the volatile field once so the empty test and the counts below come from the same
        // map.
        Map<String, Integer> now = found;
        if (now.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.m_20310_(2)) return;
        // Arguments in key order: forms, our forms, quests, then the two config paths. A kind that
        // is absent is sent as 0.
        player.m_213846_(Component.m_237110_(KEY,
                now.getOrDefault("forms", 0), now.getOrDefault("our forms", 0), now.getOrDefault("quests", 0), "dmzsparking/common.toml", "dmzsparking/overhaul.toml").m_130940_(ChatFormatting.GOLD));
    }

    /**
     * Counts what is off Overhaul's scale, per kind. A kind an operator already opted in to is not
     * counted - they know about that one.
     *
     * @param server the running server, whose world folder holds the saga quest files.
     * @return off-scale file counts per kind, empty when nothing is mixed.
     */
    static Map<String, Integer> count(MinecraftServer server) {
        Path dmz = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        Map<String, Integer> out = new LinkedHashMap<>();
        try {
            // Both form counts are skipped once the operator has turned the form switch on. One
            // IOException covers both counts. If only the second read fails, "forms" may already
            // be in the map.
            if (!SparkingServerConfig.overhaulApplyFormProfile()) {
                put(out, "forms", OverhaulForms.offScale(dmz).size());
                put(out, "our forms", FormProfileMigration
                        .planForced(dmz,
                                OverhaulScaleCheck.class.getClassLoader(),
                                "overhaul")
                        .size());
            }
        } catch (IOException unreadable) {
            DMZSparking.LOGGER.debug("[Overhaul] form files not readable for the scale check: {}", unreadable.toString());
        }
        // The quest count runs even when the form files could not be read.
        if (!OverhaulQuestConfig.applyQuestProfile()) {
            List<String> quests = OverhaulQuests.offScale(server.m_129843_(LevelResource.f_78182_)
                    .resolve("dragonminez"));
            put(out, "quests", quests.size());
            if (!quests.isEmpty()) {
                DMZSparking.LOGGER.info("[Overhaul] saga quest files not on Overhaul's numbers: {}", quests);
            }
        }
        // Insertion order is forms, our forms, quests. Kinds with nothing off scale are absent.
        return out;
    }

    private static void put(Map<String, Integer> out, String kind, int n) {
        // Zero counts are left out, so an empty map always means nothing is mixed. check() tests
        // this.
        if (n > 0) out.put(kind, n);
    }

    /** The operator line for the counted kinds. Names every switch and what it changes. */
    static String line(Map<String, Integer> found) {
        return "Overhaul is loaded, but files are still on DragonMineZ' scale: "
                + found.getOrDefault("forms", 0)
                + " DragonMineZ form file(s), "
                + found.getOrDefault("our forms", 0)
                + " of our form file(s), "
                + found.getOrDefault("quests", 0)
                + " saga quest file(s) of this world. Overhaul's enemies then outmatch the forms by about four "
                + "times (one blow can kill). Either set [overhaul] applyFormProfile = true in config/dmzsparking/common.toml "
                + "(forms; every changed file backed up to config/dmzsparking/backup) and applyQuestProfile = true in "
                + "config/dmzsparking/overhaul.toml (saga quests; backed up to <world>/dmzsparking/overhaul_quest_backup) and "
                + "restart, or start with a fresh config/dragonminez and a fresh world. "
                + "Nothing was changed.";
    }

    // ---- release proof ----

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Asserts the scale-check contract: the operator line names every count and both switches, and
     * a file only counts as off scale while it is on DragonMineZ' numbers.
     *
     * @return violations, empty when the check is correct.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // "our forms" is absent here on purpose: the line must still print it as 0.
        String l = line(Map.of("forms", 3, "quests", 7));
        if (!l.contains("3 DragonMineZ form")
                || !l.contains("0 of our form")
                || !l.contains("7 saga quest")
                || !l.contains("applyFormProfile")
                || !l.contains("applyQuestProfile")
                || !l.contains("Nothing was changed")) {
            wrong.add("the scale warning does not name every count, both switches and that it changed nothing");
        }
        // The two reference profiles differ only in strMultiplier for ssj: 5.7 in oh, 1.5 in dmz.
        JsonObject oh = json("{\"forms\":{\"ssj\":{\"strMultiplier\":5.7,\"auraColor\":\"#fff\",\"formStackable\":true}}}");
        JsonObject dmz = json("{\"forms\":{\"ssj\":{\"strMultiplier\":1.5,\"auraColor\":\"#fff\",\"formStackable\":true}}}");
        // Overhaul's 5.7 plus keys that neither reference has must not make a file count as off
        // scale.
        if (OverhaulForms.stillDmz(json("{\"forms\":{\"ssj\":{\"strMultiplier\":5.7,\"bodyGlow\":1},\"ssj4lb\":{}}}"), oh, dmz)) {
            wrong.add("a file with Overhaul's values plus DragonMineZ' extra keys counts as off scale "
                    + "(Alex's fresh config 28.10.)");
        }
        if (!OverhaulForms.stillDmz(json("{\"forms\":{\"ssj\":{\"strMultiplier\":1.5}}}"), oh, dmz)) {
            wrong.add("a file on DragonMineZ' numbers counts as on Overhaul's scale");
        }
        // A colour or stackable changed by the operator, or a multiplier like 3.0 that matches
        // neither 5.7 nor 1.5, must not count as DragonMineZ' scale.
        if (OverhaulForms.stillDmz(json("{\"forms\":{\"ssj\":{\"strMultiplier\":5.7,\"auraColor\":\"#f00\",\"formStackable\":false}}}"), oh, dmz)
                || OverhaulForms.stillDmz(json("{\"forms\":{\"ssj\":{\"strMultiplier\":3.0}}}"), oh, dmz)) {
            wrong.add("an operator's own colour, stackable or multiplier counts as DragonMineZ' scale "
                    + "(Robin 29.10.)");
        }
        Map<String, Integer> none = new LinkedHashMap<>();
        put(none, "forms", 0);
        if (!none.isEmpty()) {
            wrong.add("a kind with nothing off scale is still reported");
        }
        return wrong;
    }

    /** A one-line description of this check for the startup report. */
    public static String describe() {
        // Only reports whether the check is active. It says nothing about what the last count
        // found.
        return OverhaulGate.loaded()
                ? "read-only scale check after start (log WARN + operator line at login when mixed)"
                : "Overhaul not loaded - no scale check";
    }
}
