// Stand-in for Minecraft 1.20.1's net.minecraft.stats.ServerRecipeBook (Minecraft can't be had here).
package net.minecraft.stats;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;

/** The recipes a player knows (kept with the player). */
public class ServerRecipeBook {
    private final ServerPlayer player;

    public ServerRecipeBook(ServerPlayer player) {
        this.player = player;
    }

    public boolean m_12709_(Recipe<?> recipe) {
        return recipe != null && player.knownRecipes().contains(recipe.m_6423_());
    }
}
