// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BucketItem (Minecraft can't be had here).
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.world.level.material.Fluid;

/** A bucket holding a fluid (or none). */
public class BucketItem extends Item {
    private final Supplier<? extends Fluid> fluidSupplier;

    public BucketItem(Fluid content, Properties properties) {
        this(() -> content, properties);
    }

    /** Forge's constructor taking the fluid lazily. */
    public BucketItem(Supplier<? extends Fluid> supplier, Properties properties) {
        super(properties);
        this.fluidSupplier = supplier;
    }

    /** Forge: the fluid in this bucket. */
    public Fluid getFluid() {
        return fluidSupplier.get();
    }
}
