// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Zombie (Minecraft can't be had here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A zombie: the monster the stand-in's natural spawning sets down in the game's own biomes (see ServerLevel). */
public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }
}
