// Stand-in for Forge's net.minecraftforge.common.crafting.conditions.ICondition (Forge can't be had here).
package net.minecraftforge.common.crafting.conditions;

import net.minecraft.resources.ResourceLocation;

/** A condition a recipe (or other data) must meet to be loaded. */
public interface ICondition {
    ResourceLocation getID();

    boolean test(IContext context);

    /** What a condition may look at while data loads. */
    interface IContext {
        IContext EMPTY = new IContext() {
        };
    }
}
