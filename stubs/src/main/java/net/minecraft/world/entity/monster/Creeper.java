// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Creeper (Minecraft can't be had here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }


}
