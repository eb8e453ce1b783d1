// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.Potions (Minecraft can't be had here).
package net.minecraft.world.item.alchemy;

import java.util.LinkedHashMap;
import java.util.Map;

/** The built-in potions, known by id. */
public class Potions {
    private static final Map<String, Potion> BY_ID = new LinkedHashMap<>();

    public static final Potion f_43598_ = register("empty");
    public static final Potion f_43599_ = register("water");
    public static final Potion f_43600_ = register("mundane");
    public static final Potion f_43601_ = register("thick");
    public static final Potion f_43602_ = register("awkward");

    private Potions() {
    }

    private static Potion register(String name) {
        Potion potion = new Potion(name);
        BY_ID.put("minecraft:" + name, potion);
        return potion;
    }

    /** The potion with this id ("minecraft:water" or "water"), or the empty potion. */
    static Potion byId(String id) {
        Potion potion = BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
        return potion == null ? f_43598_ : potion;
    }

    static String idOf(Potion potion) {
        for (Map.Entry<String, Potion> e : BY_ID.entrySet()) {
            if (e.getValue() == potion) {
                return e.getKey();
            }
        }
        return "minecraft:" + potion.name();
    }
}
