// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.AbstractFish (Minecraft can't be had here).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractFish extends net.minecraft.world.entity.PathfinderMob {
    private boolean fromBucket;

    public AbstractFish(EntityType<? extends AbstractFish> type, Level level) {
        super(type, level);
    }

    /**
     * Not saved here, unlike the game's FromBucket flag.
     */
    public void m_27497_(boolean fromBucket) {
        this.fromBucket = fromBucket;
    }


}
