// Stand-in for Forge's net.minecraftforge.event.entity.EntityJoinLevelEvent (Forge can't be had here).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted when an entity is added to a level; cancelling keeps it out. */
@Cancelable
public class EntityJoinLevelEvent extends EntityEvent {
    private final Level level;
    private final boolean loadedFromDisk;

    public EntityJoinLevelEvent(Entity entity, Level level) {
        this(entity, level, false);
    }

    public EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk) {
        super(entity);
        this.level = level;
        this.loadedFromDisk = loadedFromDisk;
    }

    public Level getLevel() {
        return level;
    }

    /** True when the entity comes from a saved chunk rather than being newly spawned. */
    public boolean loadedFromDisk() {
        return loadedFromDisk;
    }
}
