// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.GroundPathNavigation (Minecraft can't be had here).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Navigation of walking mobs. */
public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public boolean canOpenDoors() {
        return canOpenDoors;
    }
}
