// Stand-in for DragonMineZ's com.dragonminez.common.wish.Wish (DragonMineZ can't be had here).
package com.dragonminez.common.wish;

import java.util.ArrayList;
import java.util.List;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A wish on a dragon's list: name and description keys, type, and what granting it does. */
public abstract class Wish {
    private final String name;
    private final String description;
    private final String type;

    protected Wish(String type, String name, String description) {
        this.type = type;
        this.name = name;
        this.description = description;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getType() { return type; }

    /** Whether the wish may be picked more than once in one summoning. */
    public boolean isRepeatable() { return false; }

    /** How many players the wish needs picked (revive wishes); 0 for none. */
    public int getMaxTargets() { return 0; }

    /** Extra tooltip lines for the player looking at the wish. */
    public List<Component> getTooltipExtras(StatsData data) { return new ArrayList<>(); }

    /** Grants the wish to the wisher. */
    public abstract void grant(ServerPlayer player);

    /** Grants the wish with picked targets; wishes without targets ignore them. */
    public void grant(ServerPlayer player, List<ServerPlayer> targets) {
        grant(player);
    }

    protected static StatsData stats(ServerPlayer player) {
        return player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    protected static void tell(ServerPlayer player, Component message) {
        if (player != null) player.m_213846_(message);
    }
}
