package com.nornelio.dmzsparking.vehicle;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.common.crafting.conditions.IConditionSerializer;

/**
 * A recipe condition that keeps a ship order's recipe only while the ship yard config
 * lets that ship be crafted.
 *
 * The recipe files name their own [ship]; this condition answers only whether that
 * ship may be crafted, which is what the name promises and all it tests.
 */
public record ShipRecipeCondition(String ship) implements ICondition {

    /**
     * The condition type id; the condition and its serializer both report this one id, so they
     * must stay the same value.
     */
    static final ResourceLocation ID = new ResourceLocation("dmzsparking", "ship_recipe");

    public static final IConditionSerializer<ShipRecipeCondition> SERIALIZER = new IConditionSerializer<>() {
        @Override
        public void write(JsonObject json, ShipRecipeCondition value) {
            // Written and read under the same "ship" key, so a written condition reads back as the
            // same ship.
            json.addProperty("ship", value.ship());
        }

        @Override
        public ShipRecipeCondition read(JsonObject json) {
            return new ShipRecipeCondition(json.get("ship").getAsString());
        }

        @Override
        public ResourceLocation getID() {
            return ID;
        }
    };

    @Override
    public ResourceLocation getID() {
        return ID;
    }

    @Override
    public boolean test(IContext context) {
        // a name that matches no ship is never crafted
        VehicleKind kind = VehicleKind.byId(ship);
        // The switches are read each time the condition is tested, so a config change reaches the
        // recipes only when they are loaded again.
        return kind != null && ShipYardConfig.crafts(kind);
    }
}
