package com.nornelio.dmzsparking.quest;

import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.dragonminez.server.world.structure.helper.StructureLocator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <h1>NpcInstaller</h1>
 *
 * <p>Traegt die eigenen NPCs aus {@code /dmzsparking/npcs.json} beim Serverstart in die
 * {@code dragonminez/npcs/placements.json} der Welt ein. Vorhandene fremde Eintraege
 * bleiben unangetastet; ein Ledger pro Welt haelt fest, was wir zuletzt geschrieben haben.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class NpcInstaller {

    /**
     * HTML escaping is off so characters such as < or = are written as they are, not as unicode
     * escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static final String SOURCE = "/dmzsparking/npcs.json";
    private static final String FOLDER = "dragonminez/npcs";
    private static final String FILE   = "placements.json";

    /** Namensraum fuer unsere Eintraege - saubere Trennung von dem, was andere Addons dort hinterlegen. */
    private static final String PREFIX = "dmzsparking_";

    /** Strukturnamen, die DMZ fuer {@code structure} aufloesen kann. Ein {@code structure}
     *  NICHT in dieser Menge wird uebersprungen. */
    private static final Set<String> DMZ_STRUCTURES = Set.of(
            "elder_guru", "gero_lab", "goku_house", "kamilookout",
            "roshi_house", "timechamber"
    );

    /** {@code dmz_structure} darf auf jedes hier gefuehrte DMZ-Bauwerk zeigen. */
    private static final Map<String, ResourceKey<Structure>> LOCATABLE =
            Map.ofEntries(
                    Map.entry("babidi", DMZStructures.BABIDI),
                    Map.entry("cell_arena", DMZStructures.CELL_ARENA),
                    Map.entry("elder_guru", DMZStructures.ELDER_GURU),
                    Map.entry("frieza_ship", DMZStructures.FRIEZA_SHIP),
                    Map.entry("gero_lab", DMZStructures.GERO_LAB),
                    Map.entry("goku_house", DMZStructures.GOKU_HOUSE),
                    Map.entry("kamilookout", DMZStructures.KAMILOOKOUT),
                    Map.entry("oldkai_pillar", DMZStructures.OLDKAI_PILLAR),
                    Map.entry("piccolo_house", DMZStructures.PICCOLO_HOUSE),
                    Map.entry("roshi_house", DMZStructures.ROSHI_HOUSE),
                    Map.entry("timechamber", DMZStructures.TIMECHAMBER),
                    Map.entry("trunks_ship", DMZStructures.TRUNKS_SHIP),
                    Map.entry("vegeta_pod", DMZStructures.VEGETA_POD),
                    Map.entry("yamcha_house", DMZStructures.YAMCHA_HOUSE)
            );
    /** Steuerfeld am Eintrag; wird vor dem Schreiben aufgeloest und entfernt. */
    private static final String OWN_FIELD = "dmz_structure";

    /** Ankerfeld: ID der Entity, neben der der Eintrag steht. */
    private static final String ANCHOR_FIELD = "near_entity";

    private static final String LEDGER = "npcs_written.json";

    private NpcInstaller() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void deploy(ServerStartedEvent incoming) {
        MinecraftServer server = incoming.getServer();
        Path file = server.m_129843_(LevelResource.f_78182_).resolve(FOLDER).resolve(FILE);

        try {
            List<JsonObject> ourNpcs = read();
            if (ourNpcs.isEmpty()) return;

            // Created up front so the later write succeeds in a world that has no folder yet.
            Files.createDirectories(file.getParent());

            /* Die vorhandene Datei bleibt die Wahrheit aller anderen Eintraege.
             * Sie wird nicht ersetzt. */
            JsonObject root;
            if (Files.exists(file)) {
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    root = GSON.fromJson(r, JsonObject.class);
                }
            } else {
                root = new JsonObject();
                root.addProperty("schema", 1);
                root.add("placements", new JsonArray());
                DMZSparking.LOGGER.warn("[NPC] {} was missing - created.", file);
            }

            // Gson returns null for an empty file; such a file, or one without placements, is
            // never overwritten.
            if (root == null || !root.has("placements")) {
                DMZSparking.LOGGER.error("[NPC] {} has no 'placements' field - our NPCs stay out.", file);
                return;
            }

            // A placements value that is not an array throws here and ends in the catch below
            // without any write.
            JsonArray present = root.getAsJsonArray("placements");

            // Ids of entries already in the file, taken before anything is appended. Entries
            // without an id are ignored.
            Set<String> ids = new HashSet<>();
            for (JsonElement e : present) {
                if (e.isJsonObject() && e.getAsJsonObject().has("id")) {
                    ids.add(e.getAsJsonObject().get("id").getAsString());
                }
            }

            /* Eintraege mit dmz_structure tragen Koordinaten relativ zum Bauwerk. Sie werden
             * hier in echte Koordinaten umgerechnet, und erst die landen in der Datei. */
            resolveOwnStructures(server, ourNpcs);

            /* Pro Welt festgehalten, was wir zuletzt geschrieben haben - so laesst sich
             * eine fremde Aenderung erkennen. */
            Path ledgerFile = server.m_129843_(LevelResource.f_78182_)
                    .resolve("dmzsparking").resolve(LEDGER);
            // An unreadable or missing ledger yields an empty object, so every own entry that
            // differs from the jar falls into the kept branch on this start.
            JsonObject ledger = readLedger(ledgerFile);
            boolean ledgerChanged = false;

            int fresh = 0;
            int renewed = 0;
            int kept = 0;
            for (JsonObject npc : ourNpcs) {
                String id = npc.get("id").getAsString();
                if (ids.contains(id)) {
                    JsonObject current = find(present, id);
                    JsonObject last = ledger.has(id) && ledger.get(id).isJsonObject()
                            ? ledger.getAsJsonObject(id) : null;

                    // Three-way decision per own id. Equal to the jar entry: only the ledger is
                    // refreshed. Equal to what the ledger says we last wrote: the jar changed, so
                    // the entry is replaced. Anything else, including an empty ledger where last
                    // is null, is treated as an operator edit and kept.
                    if (current != null && current.equals(npc)) {
                        /* Auf dem Stand der Jar - nur das Ledger nachziehen. */
                        if (!(last != null && last.equals(npc))) {
                            // Stored as a copy because npc itself may end up inside the placements
                            // array, and the two trees must not share one object.
                            ledger.add(id, npc.deepCopy());
                            ledgerChanged = true;
                        }
                        continue;
                    } else if (current != null && current.equals(last)) {
                        /* Entspricht dem, was WIR zuletzt geschrieben haben - ein Jar-Update.
                         * Aktuell bringen. */
                        if (replace(present, id, npc)) {
                            // find() and replace() both take the first entry with this id, and
                            // equality was ruled out above, so replace() returns true here.
                            renewed++;
                            ledger.add(id, npc.deepCopy());
                            ledgerChanged = true;
                        }
                    } else {
                        /* Weicht von dem ab, was WIR zuletzt geschrieben haben.
                         * Manueller Eingriff hat immer Vorrang. */
                        kept++;
                    }
                } else {
                    present.add(npc);
                    fresh++;
                    ledger.add(id, npc.deepCopy());
                    ledgerChanged = true;
                }
            }

            if (kept > 0) {
                DMZSparking.LOGGER.info("[NPC] {} own NPC entries differ from what we wrote - "
                        + "left as the operator set them.", kept);
            }

            // Nothing new or renewed: the world file is left as it is and not rewritten.
            if (fresh == 0 && renewed == 0) {
                // Written even when placements.json stays untouched, so a ledger-only refresh from
                // the first branch persists.
                if (ledgerChanged) writeLedger(ledgerFile, ledger);
                DMZSparking.LOGGER.info("[NPC] {} own NPCs, all already registered.", ourNpcs.size());
                return;
            }

            // Rewrites the whole file from root. Foreign entries keep their content but get this
            // pretty-printed layout.
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
            }
            // Only after placements.json was written, so the ledger never runs ahead of the file.
            if (ledgerChanged) writeLedger(ledgerFile, ledger);
            DMZSparking.LOGGER.info("[NPC] {} new, {} brought up to the jar version (of {} own). "
                    + "They appear after a restart.", fresh, renewed, ourNpcs.size());

        } catch (Exception e) {
            DMZSparking.LOGGER.error("[NPC] {} could not be extended.", file, e);
        }
    }

    private static void resolveOwnStructures(MinecraftServer server, List<JsonObject> npcs) {
        ServerLevel overworld = server.m_129783_();
        // Iterates over a copy because entries are removed from npcs inside the loop; removing
        // from the list being iterated would throw ConcurrentModificationException.
        for (JsonObject npc : new ArrayList<>(npcs)) {
            if (!npc.has(OWN_FIELD)) continue;

            String name = npc.get(OWN_FIELD).getAsString();
            npc.remove(OWN_FIELD); /* Steuerfeld - DMZ darf es nie sehen */

            // Never null for entries from read(), which skips any dmz_structure name not in
            // LOCATABLE.
            ResourceKey<Structure> key = LOCATABLE.get(name);
            // The search always runs in the one level taken above, whatever the entry's dimension
            // field says.
            BlockPos origin = StructureLocator
                    .locateStructure(overworld, key, overworld.m_220360_());
            if (origin == null) {
                /* Lieber kein Eintrag als einer im Nirgendwo. */
                DMZSparking.LOGGER.warn("[NPC] structure '{}' for {} was not found - the entry stays out "
                        + "so nobody ends up in the middle of nowhere.", name, npc.get("id").getAsString());
                npcs.remove(npc);
                continue;
            }

            /* x/y/z sind relativ zum Bauwerk - in absolute Koordinaten umrechnen. */
            npc.addProperty("x", npc.get("x").getAsDouble() + origin.m_123341_());
            npc.addProperty("y", npc.get("y").getAsDouble() + origin.m_123342_());
            npc.addProperty("z", npc.get("z").getAsDouble() + origin.m_123343_());
            npc.addProperty("relative_to_spawn", false);

            DMZSparking.LOGGER.info("[NPC] {} placed at {} ({} {} {}).", npc.get("id").getAsString(), name,
                    npc.get("x").getAsDouble(), npc.get("y").getAsDouble(), npc.get("z").getAsDouble());
        }
    }

    /**
     * Ob der Eintrag mit dieser ID ein {@link #ANCHOR_FIELD} hat.
     */
    public static boolean nearEntityId(String id) {
        // Reads the jar resource on every call. The enabled flag is not checked here, unlike
        // nearEntity().
        for (JsonObject q : raw()) {
            if (q.has(ANCHOR_FIELD) && q.has("id") && id.equals(q.get("id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    public static List<JsonObject> nearEntity(String anchorId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject q : raw()) {
            // An absent enabled field counts as enabled.
            if (q.has(ANCHOR_FIELD) && anchorId.equals(q.get(ANCHOR_FIELD).getAsString())
                    && (!q.has("enabled") || q.get("enabled").getAsBoolean())) {
                found.add(q);
            }
        }
        return found;
    }

    /**
     * Alle Eintraege aus {@code npcs.json}, ungefiltert und ohne die {@code PREFIX}-Pruefung.
     */
    private static List<JsonObject> raw() {
        List<JsonObject> all = new ArrayList<>();
        try (InputStream in = DMZSparking.class.getResourceAsStream(SOURCE)) {
            // A missing resource yields an empty list without logging. forStructure() and read()
            // log an error instead.
            if (in == null) return all;
            JsonObject root = GSON.fromJson(
                    new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            for (JsonElement e : root.getAsJsonArray("npcs")) all.add(e.getAsJsonObject());
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[NPC] {} is unreadable.", SOURCE, e);
        }
        return all;
    }

    /**
     * Alle aktivierten Eintraege aus {@code npcs.json}, deren {@code sparking_structure}
     * genau {@code structureId} ist. Das globale Sammeln in {@link #read()} laesst sie aus.
     */
    public static List<JsonObject> forStructure(String structureId) {
        List<JsonObject> found = new ArrayList<>();
        // Reads the jar resource on every call. Any parse error returns the matches found so far.
        try (InputStream in = DMZSparking.class.getResourceAsStream(SOURCE)) {
            if (in == null) {
                DMZSparking.LOGGER.error("[NPC] {} is missing from the jar.", SOURCE);
                return found;
            }
            JsonObject root = GSON.fromJson(
                    new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            for (JsonElement e : root.getAsJsonArray("npcs")) {
                JsonObject q = e.getAsJsonObject();
                if (q.has("sparking_structure")
                        && structureId.equals(q.get("sparking_structure").getAsString())
                        && (!q.has("enabled") || q.get("enabled").getAsBoolean())) {
                    found.add(q);
                }
            }
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[NPC] {} is unreadable.", SOURCE, e);
        }
        return found;
    }

    /**
     * Reads the ledger of the NPC entries we last wrote in this world.
     *
     * Tolerant: missing file / damaged JSON / unexpected structure --> an
     * empty ledger (treated as "no prior write"), never a failure that would block boot.
     */
    private static JsonObject readLedger(Path file) {
        // A missing path or a directory counts as no prior write.
        if (!Files.isRegularFile(file)) return new JsonObject();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject o = GSON.fromJson(r, JsonObject.class);
            return o == null ? new JsonObject() : o;
        } catch (Exception e) {
            DMZSparking.LOGGER.warn("[NPC] {} unreadable - own NPC entries are not updated this start.", file);
            return new JsonObject();
        }
    }

    /** Best effort - a failed write is only logged. */
    private static void writeLedger(Path file, JsonObject ledger) {
        try {
            // Creates the dmzsparking folder beside the world data on first write.
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(ledger, w);
            }
        } catch (Exception e) {
            DMZSparking.LOGGER.warn("[NPC] {} could not be written: {}", file, e.toString());
        }
    }

    private static JsonObject find(JsonArray entries, String id) {
        for (JsonElement e : entries) {
            if (e.isJsonObject() && e.getAsJsonObject().has("id")
                    && id.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Replace, if an entry with id {@code id} exists and the state differs. {@code true} on
     * an actual replacement.
     */
    private static boolean replace(JsonArray entries, String id, JsonObject fresh) {
        for (int i = 0; i < entries.size(); i++) {
            JsonElement e = entries.get(i);
            if (e.isJsonObject() && e.getAsJsonObject().has("id")
                    && id.equals(e.getAsJsonObject().get("id").getAsString())) {
                // Identical entries are left in place so that no needless write is reported.
                if (e.getAsJsonObject().equals(fresh)) return false;
                entries.set(i, fresh);
                return true;
            }
        }
        return false;
    }

    /** Reads our own flat NPC entries from the jar and turns them into placement objects. */
    private static List<JsonObject> read() {
        List<JsonObject> found = new ArrayList<>();
        try (InputStream in = DMZSparking.class.getResourceAsStream(SOURCE)) {
            if (in == null) {
                DMZSparking.LOGGER.error("[NPC] {} is missing from the jar.", SOURCE);
                return found;
            }
            JsonObject root = GSON.fromJson(
                    new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);

            for (JsonElement e : root.getAsJsonArray("npcs")) {
                JsonObject q = e.getAsJsonObject();
                // A missing id or other required field throws, which stops reading here. Entries
                // gathered before that are still returned.
                String id = q.get("id").getAsString();

                // Only prefixed ids are written, so our entries cannot collide with another
                // addon's ids in the shared file.
                if (!id.startsWith(PREFIX)) {
                    DMZSparking.LOGGER.error("[NPC] {} does not start with '{}' - skipped.",
                            id, PREFIX);
                    continue;
                }

                /* Bauwerksgebundene Eintraege liefert forStructure(); sie gehoeren nicht
                 * in die flache placements.json. */
                if (q.has("sparking_structure")) continue;

                /* Eintraege mit Anker werden neben ihrer Entity platziert, nicht hier. */
                if (q.has(ANCHOR_FIELD)) continue;

                /* Ohne "entity" gilt der DMZ-eigene Quest-NPC. */
                JsonObject p = new JsonObject();
                p.addProperty("id",     id);
                // Without an entity field, the default quest NPC type is used.
                String variant = q.has("entity")
                        ? q.get("entity").getAsString() : "dragonminez:quest_npc";
                p.addProperty("entity", variant);
                p.addProperty("npc_id", q.get("npc_id").getAsString());
                /* Nur durchreichen. */
                if (q.has("model"))   p.addProperty("model",   q.get("model").getAsString());
                if (q.has("texture")) p.addProperty("texture", q.get("texture").getAsString());
                p.addProperty("dimension",
                        q.get("dimension").getAsString());
                // relative_to_spawn defaults to false, yaw to 0, surface to false. enabled and
                // override default to true.
                p.addProperty("relative_to_spawn", q.has("relative_to_spawn")
                        && q.get("relative_to_spawn").getAsBoolean());
                p.addProperty("x",
                        q.get("x").getAsDouble());
                p.addProperty("y",
                        q.get("y").getAsDouble());
                p.addProperty("z",
                        q.get("z").getAsDouble());
                p.addProperty("yaw",
                        q.has("yaw") ? q.get("yaw").getAsFloat() : 0f);

                p.addProperty("surface", q.has("surface") && q.get("surface").getAsBoolean());
                // Only names in DMZ_STRUCTURES pass. Any other name skips the whole entry, not
                // just the field.
                if (q.has("structure")) {
                    String s = q.get("structure").getAsString();
                    if (!DMZ_STRUCTURES.contains(s)) {
                        /* Kein leiser Unfall. Ein unbekannter String wuerde die Entity an
                         * rohe Koordinaten setzen, mitten ins Nirgendwo. */
                        DMZSparking.LOGGER.error("[NPC] {} names structure '{}', which DMZ cannot resolve "
                                + "(possible: {}). The entry is skipped, otherwise it would stand "
                                + "at raw coordinates in the middle of nowhere.", id, s, DMZ_STRUCTURES);
                        continue;
                    }
                    p.addProperty("structure", s);
                }
                if (q.has(OWN_FIELD)) {
                    String s = q.get(OWN_FIELD).getAsString();
                    if (!LOCATABLE.containsKey(s)) {
                        DMZSparking.LOGGER.error("[NPC] {} names {} '{}', which is not a known DragonMineZ structure "
                                + "(possible: {}). The entry is skipped.", id, OWN_FIELD, s, LOCATABLE.keySet());
                        continue;
                    }
                    /* Transportfeld, keine Angabe fuer DMZ - resolveOwnStructures() loest es
                     * auf und entfernt es. */
                    p.addProperty(OWN_FIELD, s);
                }
                // Disabled entries are still written, with enabled false. Only forStructure() and
                // nearEntity() filter them out.
                p.addProperty("enabled",
                        !q.has("enabled")  || q.get("enabled").getAsBoolean());
                p.addProperty("override",
                        !q.has("override") || q.get("override").getAsBoolean());
                found.add(p);
            }
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[NPC] {} is unreadable.", SOURCE, e);
        }
        return found;
    }
}
