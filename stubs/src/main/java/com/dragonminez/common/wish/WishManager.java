// Stand-in for DragonMineZ's com.dragonminez.common.wish.WishManager (DragonMineZ can't be had here).
package com.dragonminez.common.wish;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.dragonminez.common.wish.wishes.ItemWish;
import com.dragonminez.common.wish.wishes.ReviveWish;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The wish lists per wish screen, read from the world's dragonminez/wishes/&lt;dragon&gt;.json (arrays of
 * wishes: type, name, description and the type's own fields). Shenron's and Porunga's lists are
 * written on a start that lacks them, each with a revive wish. The client view is the synced server
 * lists (in-process, the same).
 */
public final class WishManager {
    private WishManager() {
    }

    public static Map<String, List<Wish>> getAllWishes() {
        return DragonWishRegistry.getServerWishes();
    }

    public static List<Wish> getClientWishes(String screenId) {
        List<Wish> list = getAllWishes().get(screenId);
        return list == null ? new ArrayList<>() : list;
    }

    /** Writes the missing default lists into {@code folder} and makes its lists the server's. */
    public static void loadWishes(Path folder) {
        Map<String, List<Wish>> lists = new LinkedHashMap<>();
        try {
            Files.createDirectories(folder);
            for (String dragon : List.of("shenron", "porunga")) {
                Path file = folder.resolve(dragon + ".json");
                if (!Files.exists(file)) Files.writeString(file, "[\n  {\"type\": \"revive\", \"name\": \"wish." + dragon
                        + ".revive.name\", \"description\": \"wish." + dragon + ".revive.desc\", \"maxTargets\": 1}\n]\n", StandardCharsets.UTF_8);
            }
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                    String name = file.getFileName().toString();
                    List<Wish> wishes = new ArrayList<>();
                    for (JsonElement e : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                        Wish w = e.isJsonObject() ? wish(e.getAsJsonObject()) : null;
                        if (w != null) wishes.add(w);
                    }
                    lists.put(name.substring(0, name.length() - ".json".length()), wishes);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[DragonMineZ] could not read the wishes in " + folder + ": " + e);
        }
        DragonWishRegistry.setServerWishes(lists);
    }

    private static Wish wish(JsonObject o) {
        String name = o.has("name") ? o.get("name").getAsString() : "";
        String description = o.has("description") ? o.get("description").getAsString() : "";
        return switch (o.has("type") ? o.get("type").getAsString() : "") {
            case "revive" -> new ReviveWish(name, description, o.has("maxTargets") ? o.get("maxTargets").getAsInt() : 1);
            case "item" -> new ItemWish(name, description, o.get("itemId").getAsString(), o.has("count") ? o.get("count").getAsInt() : 1);
            default -> null;
        };
    }
}
