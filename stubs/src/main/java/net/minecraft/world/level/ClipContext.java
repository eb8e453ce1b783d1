// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ClipContext (Minecraft can't be had here).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A ray from one point to another, with what kind of blocks and fluids stop it. */
public class ClipContext {
    /** Which block shape stops the ray. */
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }

    /** Which fluids stop the ray. */
    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        public boolean canPick(net.minecraft.world.level.material.FluidState state) {
            switch (this) {
                case NONE: return false;
                case SOURCE_ONLY: return state.isSource();
                case WATER: return state.getType() == net.minecraft.world.level.material.Fluids.WATER
                        || state.getType() == net.minecraft.world.level.material.Fluids.FLOWING_WATER;
                default: return !state.isEmpty();
            }
        }
    }

    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public Block block() { return block; }
    public Fluid fluid() { return fluid; }
    public Entity entity() { return entity; }
}
