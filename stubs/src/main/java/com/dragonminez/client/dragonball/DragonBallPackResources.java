// Stand-in for DragonMineZ's com.dragonminez.client.dragonball.DragonBallPackResources (DragonMineZ can't be had here).
package com.dragonminez.client.dragonball;

import com.dragonminez.common.dragonball.DragonBallSetDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The generated client resources of dragon ball sets: display names and item model json per path. */
public class DragonBallPackResources {
    private final Map<String, String> generated = new ConcurrentHashMap<>();

    /** "Earth Dragon Ball (3 Stars)" style name of one ball of a set. */
    public String getBallDisplay(DragonBallSetDefinition set, int star) {
        String id = set == null ? "unknown" : set.getId();
        String readable = id.isEmpty() ? id : java.lang.Character.toUpperCase(id.charAt(0)) + id.substring(1).replace('_', ' ');
        return readable + " Dragon Ball (" + star + (star == 1 ? " Star)" : " Stars)");
    }

    /** The item model json generated for a resource path (made once per path). */
    public String getGeneratedJson(String path) {
        return generated.computeIfAbsent(path, p -> {
            String name = p.substring(p.lastIndexOf('/') + 1).replace(".json", "");
            return "{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"dragonminez:item/" + name + "\"}}";
        });
    }
}
