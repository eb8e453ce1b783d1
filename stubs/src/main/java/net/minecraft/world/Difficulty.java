// Stand-in for Minecraft 1.20.1's net.minecraft.world.Difficulty (Minecraft can't be had here).
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL("peaceful"),
    EASY("easy"),
    NORMAL("normal"),
    HARD("hard");

    private final String key;

    Difficulty(String key) {
        this.key = key;
    }

    public int m_19028_() {
        return getId();
    }

    public int getId() {
        return ordinal();
    }

    public String getKey() {
        return key;
    }

    public static Difficulty byId(int id) {
        Difficulty[] all = values();
        return all[Math.floorMod(id, all.length)];
    }

    public static Difficulty byName(String key) {
        for (Difficulty d : values()) {
            if (d.key.equals(key)) {
                return d;
            }
        }
        return null;
    }
}
