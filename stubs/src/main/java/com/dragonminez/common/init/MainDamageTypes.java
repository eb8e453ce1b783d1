// Stand-in for DragonMineZ's com.dragonminez.common.init.MainDamageTypes (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** DragonMineZ's damage types. */
public final class MainDamageTypes {
    public static final ResourceKey<DamageType> KIBLAST = ResourceKey.m_135785_(Registries.DAMAGE_TYPE, new ResourceLocation("dragonminez", "kiblast"));

    private MainDamageTypes() {
    }

    /** Damage by a ki shot ({@code direct}) fired by {@code causing}. */
    public static DamageSource kiblast(Level level, Entity direct, Entity causing) {
        return new DamageSource(KIBLAST, direct, causing);
    }
}
