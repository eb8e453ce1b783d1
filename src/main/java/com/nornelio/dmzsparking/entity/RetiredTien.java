/*
 * Reports, as a list of plain-text complaints, everything that would still break if our Tien were
 * retired. check() runs several independent probes: our bundled NPC list, the entries near Roshi,
 * our master registry, DragonMineZ's skill offers, its Budokai placement file, the travel rules
 * and the arena tile. Each failed probe adds one message. A resource that cannot be read becomes a
 * complaint instead of an exception, so one bad file never hides the others. No state is kept
 * between calls.
 */
package com.nornelio.dmzsparking.entity;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;
import com.nornelio.dmzsparking.quest.NpcInstaller;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Checks what still depends on our own Tien before he can be retired in favour of DragonMineZ's.
 */
public final class RetiredTien {

    private static final String OURS    = "dmzsparking:master_tien";
    private static final String NPCS    = "/dmzsparking/npcs.json";
    private static final String DMZ_PLACEMENT = "/data/dragonminez/structure_npcs/budokai_tenkaichi.json";
    private static final String ARENA_SET = "/data/dragonminez/worldgen/structure_set/tournament_arena.json";
    private static final String ARENA_TILE = "/data/dragonminez/structures/tournament_arena/c_p4_p6.nbt";

    private RetiredTien() {}

    /** What is still missing. An empty list means nothing is left in the way. */
    public static List<String> check() {
        List<String> complaints = new ArrayList<>();
        // If the resource is missing, the null stream makes the reader constructor throw, so a
        // missing npcs.json also ends up in the unreadable complaint below.
        try (InputStream in = DMZSparking.class.getResourceAsStream(NPCS)) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("npcs")) {
                JsonObject npc = e.getAsJsonObject();
                // An entry with no "enabled" key counts as enabled, so only an explicit false
                // exempts it.
                boolean on = !npc.has("enabled") || npc.get("enabled").getAsBoolean();
                if (on && npc.has("entity") && OURS.equals(npc.get("entity").getAsString())) {
                    // An entry without "id" throws here, which abandons the rest of the loop and
                    // reports the whole file as unreadable.
                    complaints.add("npcs.json still places our Tien (" + npc.get("id").getAsString() + ")");
                }
            }
        } catch (Exception unreadable) { complaints.add("npcs.json unreadable: " + unreadable); }

        if (NpcInstaller.nearEntity("dragonminez:master_roshi").stream()
                .anyMatch(npc -> npc.has("entity") && OURS.equals(npc.get("entity").getAsString()))) {
            complaints.add("Roshi still brings our Tien along");
        }

        if (!SparkingMasters.everything().containsKey("master_tien")) {
            complaints.add("master_tien is no longer registered - every saved one would be dropped on load");
        }

        // A null map, a missing "tien" key and an empty list are all reported the same way.
        Map<String, List<String>> offers = new SkillsConfig().getSkillOfferings();
        if (offers == null || offers.get("tien") == null || offers.get("tien").isEmpty()) {
            complaints.add("DragonMineZ brings no Tien offer - with ours retired nobody new teaches under 'tien'");
        }

        try (InputStream in = ConfigManager.class.getResourceAsStream(DMZ_PLACEMENT)) {
            // A missing file becomes empty text, so it is reported as "no longer places" rather
            // than as unreadable.
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // This is a plain text search with the quotes included, so only the exact JSON string
            // matches and the file is never parsed.
            if (!text.contains("\"dragonminez:master_tien\"")) {
                complaints.add("DragonMineZ no longer places its Tien in the Budokai ("
                        + DMZ_PLACEMENT + ")");
            }
        } catch (Exception unreadable) { complaints.add(DMZ_PLACEMENT + " unreadable: " + unreadable); }

        if (AlliesTravelRules.home("tien") != AlliesTravelRules.Home.BUDOKAI) {
            complaints.add("the masters page does not send players to the Budokai for Tien");
        }

        // Only matters while the tournament arena structure set is present at all.
        if (DMZSparking.class.getResource(ARENA_SET) != null && tileCarriesOurs()) {
            complaints.add("the tournament arena is active again and its tile c_p4_p6 still places our Tien"
                    + " - decide first");
        }
        return complaints;
    }

    /** Whether the arena tile still names our Tien; a tile that cannot be read counts as yes. */
    private static boolean tileCarriesOurs() {
        try (InputStream in = DMZSparking.class.getResourceAsStream(ARENA_TILE)) {
            // A tile that is not shipped is not in the way, unlike a tile that fails to read.
            if (in == null) { return false; }
            byte[] raw = new GZIPInputStream(in).readAllBytes();
            // The structure file is gzip-compressed NBT; ISO-8859-1 maps each byte to exactly one
            // char, so the ASCII id can be found as a substring without parsing NBT.
            return new String(raw, StandardCharsets.ISO_8859_1).contains(OURS);
        } catch (Exception unreadable) { return true; }
    }
}
