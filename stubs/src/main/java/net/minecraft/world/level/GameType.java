// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameType (Minecraft can't be had here).
package net.minecraft.world.level;

import net.minecraft.util.StringRepresentable;

/** A game mode, with its id and name. */
public enum GameType implements StringRepresentable {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }

    public String getName() { return name; }
    public String m_46405_() { return getName(); }

    public boolean isCreative() { return this == CREATIVE; }

    public boolean isSurvival() { return this == SURVIVAL || this == ADVENTURE; }

    public boolean isBlockPlacingRestricted() { return this == ADVENTURE || this == SPECTATOR; }

    public static GameType byId(int id) {
        for (GameType t : values()) if (t.id == id) return t;
        return SURVIVAL;
    }

    /** The mode by name, or {@code fallback} when no mode has it. */
    public static GameType byName(String name, GameType fallback) {
        for (GameType t : values()) if (t.name.equals(name)) return t;
        return fallback;
    }
    public static GameType m_46402_(String name, GameType fallback) { return byName(name, fallback); }

    public static GameType byName(String name) { return byName(name, SURVIVAL); }

    @Override
    public String m_7912_() { return name; }
}
