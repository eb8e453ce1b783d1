// Stand-in for DragonMineZ's com.dragonminez.common.spacepod.SpacePodDestinationDefinition (DragonMineZ can't be had here).
package com.dragonminez.common.spacepod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.world.phys.Vec3;

/**
 * A place the space pod flies to: id, name, dimension, optional landing spot, unlock rules, whether it is
 * listed while locked and whether the name is a translation key. Read from an entry of a
 * data/&lt;ns&gt;/spacepod/*.json file: "id", "name", "dimension", "x", "y", "z", "unlock_rules" (see
 * {@link SpacePodUnlockExpression#fromJson}), "show_when_locked", "translate".
 */
public record SpacePodDestinationDefinition(String id, String name, String dimension, Integer x, Integer y, Integer z,
                                            SpacePodUnlockExpression unlockRules, boolean showWhenLocked, boolean translate) {

    public SpacePodDestinationDefinition {
        if (unlockRules == null) unlockRules = SpacePodUnlockExpression.ALWAYS;
    }

    /** The landing spot, or the given spawn where none is set. */
    public Vec3 resolvePosition(Vec3 spawn) {
        if (x == null || z == null) return spawn;
        return new Vec3(x + 0.5, y == null ? spawn.f_82480_ : y, z + 0.5);
    }

    public static SpacePodDestinationDefinition fromJson(JsonObject o) {
        JsonElement rules = o.get("unlock_rules");
        return new SpacePodDestinationDefinition(
                o.get("id").getAsString(),
                o.has("name") ? o.get("name").getAsString() : o.get("id").getAsString(),
                o.has("dimension") ? o.get("dimension").getAsString() : "minecraft:overworld",
                o.has("x") ? o.get("x").getAsInt() : null,
                o.has("y") ? o.get("y").getAsInt() : null,
                o.has("z") ? o.get("z").getAsInt() : null,
                rules == null || rules.isJsonNull() ? SpacePodUnlockExpression.ALWAYS : SpacePodUnlockExpression.fromJson(rules),
                !o.has("show_when_locked") || o.get("show_when_locked").getAsBoolean(),
                !o.has("translate") || o.get("translate").getAsBoolean());
    }

    /** The entry in the file's own shape (fields as {@link #fromJson} reads them). */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("dimension", dimension);
        if (x != null) o.addProperty("x", x);
        if (y != null) o.addProperty("y", y);
        if (z != null) o.addProperty("z", z);
        o.add("unlock_rules", SpacePodUnlockExpression.toJson(unlockRules));
        o.addProperty("show_when_locked", showWhenLocked);
        o.addProperty("translate", translate);
        return o;
    }
}
