// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.Objective (Minecraft can't be had here).
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

/** A named objective of a scoreboard. */
public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private final Component displayName;

    public Objective(Scoreboard scoreboard, String name, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    public String m_83320_() {
        return name;
    }

}
