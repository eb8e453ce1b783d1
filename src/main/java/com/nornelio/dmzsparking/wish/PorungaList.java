package com.nornelio.dmzsparking.wish;

import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.ItemWish;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Porungas Liste: meldet beim Weltstart tote Einträge unserer Mod in porunga.json, ohne sie
 * anzurühren, und filtert das Cell-Max-Token aus den Wunschlisten.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PorungaList {

    /**
     * Filtering by name or by this item both count as the token, so a renamed token wish is still
     * caught by its item.
     */
    static final String TOKEN_ITEM = "dmzsparking:cell_max_wish";
    static final String TOKEN_NAME = "wish.porunga.cellmax.name";
    static final String LIST = "porunga";

    /** Items unserer Mod, deren Wünsche es nicht mehr gibt – werden {@em gemeldet,} nicht angerührt. */
    private static final Set<String> DEAD_ITEMS = Set.of(
            TOKEN_ITEM,
            "dmzsparking:gamma_completion_wish",
            "dmzsparking:super_dragon_ball_radar");

    private PorungaList() {}

    /**
     * Bei Weltstart: nichts wird {@em weggenommen.} Jeder tote Eintrag von uns in porunga.json wird
     * nur <b>gemeldet</b>; was dort steht, entscheidet der Operator.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // The list is looked up under this relative path; any other file name or folder is not
        // examined.
        Path path = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez/wishes/porunga.json");
        if (!Files.isRegularFile(path)) {
            return; // keine Liste in dieser Welt – nichts zu verbuchen
        }
        try {
            // The file is only read and parsed here and never written back, so its content stays
            // as the operator left it.
            JsonElement doc = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            if (!doc.isJsonArray()) {
                DMZSparking.LOGGER.warn("[Wishes] {} is not a JSON array - left alone.", path);
                return;
            }
            List<String> gemeldet = new ArrayList<>();
            report(doc.getAsJsonArray(), gemeldet);
            if (!gemeldet.isEmpty()) {
                DMZSparking.LOGGER.warn(
                        "[Wishes] Porunga's list in this world holds dead entries of ours - reported only, left in place (the operator decides): {}",
                        gemeldet);
            }
        } catch (IOException | RuntimeException kaputt) { // kaputte Datei lassen wir in Ruhe
            DMZSparking.LOGGER.error("[Wishes] Porunga's list could not be read ({}) - left alone: {}",
                    path, kaputt.toString());
        }
    }

    /**
     * Sammelt die itemIds aller toten Einträge von uns – rein, ohne Welt, nachprüfbar.
     * Alles andere <b>läuft stumm durch</b>.
     */
    public static void report(JsonArray porunga, List<String> gemeldet) {
        for (JsonElement stelle : porunga) {
            if (stelle.isJsonObject() && dead(stelle.getAsJsonObject())) {
                // dead() has already proved itemId is a non-null string, so String.valueOf never
                // yields "null" here.
                gemeldet.add(String.valueOf(string(stelle.getAsJsonObject(), "itemId")));
            }
        }
    }

    static boolean dead(JsonObject stelle) {
        String item = string(stelle, "itemId");
        return item != null && DEAD_ITEMS.contains(item);
    }

    private static String string(JsonObject stelle, String feld) {
        JsonElement el = stelle.get(feld);
        // Any primitive counts, so a numeric or boolean itemId becomes its string form; objects,
        // arrays and JSON null give null.
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    /**
     * Pure Logik: nimmt das Token – per Name <b>oder</b> per Item – aus Porungas Liste und liefert
     * die neue Map. Steht kein Token drin, kommt dieselbe Map unverändert zurück.
     */
    public static Map<String, List<Wish>> withoutToken(Map<String, List<Wish>> all) {
        List<Wish> poruLista = all.get(LIST);
        // Callers may test the result by identity: the same map means nothing was removed.
        if (poruLista == null || poruLista.stream().noneMatch(PorungaList::isToken)) {
            return all; // nichts drin – kein neues, anderes Objekt bauen
        }
        Map<String, List<Wish>> now = new LinkedHashMap<>(all);
        // Every token wish is dropped, not just the first; other lists keep their entries from the
        // input map.
        now.put(LIST, poruLista.stream().filter(w -> !isToken(w)).toList());
        return now;
    }

    /**
     * Der Test pur, ohne Welt: Name <b>oder</b> Item reicht.
     */
    public static boolean isToken(Wish w) {
        if (w == null) return false;
        if (TOKEN_NAME.equals(w.getName())) return true;
        // itemId ist nicht öffentlich erreichbar, daher per Reflection; schlägt das fehl, kommt null.
        return w instanceof ItemWish && TOKEN_ITEM.equals(itemOf((ItemWish) w));
    }

    private static String itemOf(ItemWish w) {
        try {
            // The field is looked up again on each call; the ItemWish check must come first so
            // only ItemWish instances reach here.
            Field f = ItemWish.class.getDeclaredField("itemId");
            f.setAccessible(true);
            Object v = f.get(w);
            return v instanceof String s ? s : null;
        } catch (ReflectiveOperationException | RuntimeException kein) { // Feld fehlt oder ist kein String → null
            return null;
        }
    }
}
