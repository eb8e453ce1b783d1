// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.MobCategory (Minecraft can't be had here).
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER("monster", 70, false, false, 128),
    CREATURE("creature", 10, true, true, 128),
    AMBIENT("ambient", 15, true, false, 128),
    AXOLOTLS("axolotls", 5, true, false, 128),
    UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true, false, 128),
    WATER_CREATURE("water_creature", 5, true, false, 128),
    WATER_AMBIENT("water_ambient", 20, true, false, 64),
    MISC("misc", -1, true, true, 128),
    /** Added at run time by DragonMineZ through Forge's extensible enum (MobCategory.create); listed here as Forge would leave it. */
    DRAGONMINEZ_WILD_ENEMY("dragonminez_wild_enemy", 30, false, false, 128);

    private final String name;
    private final int max;
    private final boolean friendly;
    private final boolean persistent;
    private final int despawnDistance;

    MobCategory(String name, int max, boolean friendly, boolean persistent, int despawnDistance) {
        this.name = name;
        this.max = max;
        this.friendly = friendly;
        this.persistent = persistent;
        this.despawnDistance = despawnDistance;
    }

    public String getName() {
        return name;
    }

}
