// Stand-in for Minecraft 1.20.1's net.minecraft.tags.DamageTypeTags (Minecraft can't be had here).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/** The damage type tags the mod asks about. */
public final class DamageTypeTags {
    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.DAMAGE_TYPE, new ResourceLocation("minecraft", name));
    }

    /** Damage that even invulnerable entities take (/kill, the void). */
    public static final TagKey<DamageType> f_268738_ = create("bypasses_invulnerability");
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = f_268738_;
    /** Fire damage (a fire-resistant item lying in the world takes none). */
    public static final TagKey<DamageType> f_268745_ = create("is_fire");
    public static final TagKey<DamageType> IS_FIRE = f_268745_;
    /** Falling damage. */
    public static final TagKey<DamageType> f_268549_ = create("is_fall");
}
