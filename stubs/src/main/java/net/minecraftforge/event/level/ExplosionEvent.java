// Stand-in for Forge's net.minecraftforge.event.level.ExplosionEvent (Forge can't be had here).
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

import java.util.List;

/** Events about an explosion in a level. */
public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    /** Posted before an explosion happens; cancelling stops it. */
    @Cancelable
    public static class Start extends ExplosionEvent {
        public Start(Level level, Explosion explosion) {
            super(level, explosion);
        }
    }

    /** Posted with the blocks and entities an explosion will hit; the lists can be changed. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;
        private final List<Entity> entityList;

        public Detonate(Level level, Explosion explosion, List<BlockPos> affectedBlocks, List<Entity> entityList) {
            super(level, explosion);
            this.affectedBlocks = affectedBlocks;
            this.entityList = entityList;
        }

        public List<BlockPos> getAffectedBlocks() {
            return affectedBlocks;
        }

        public List<Entity> getAffectedEntities() {
            return entityList;
        }
    }
}
