// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSources (Minecraft can't be had here).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes the damage sources of a level. */
public class DamageSources {
    /**
     * Takes no registry and makes a new source per call; Minecraft's takes a registry access and
     * reuses one source per plain type.
     */
    public DamageSources() {
    }

    public DamageSource m_269264_() {
        return generic();
    }

    public DamageSource generic() {
        return new DamageSource(DamageTypes.f_268433_);
    }

    public DamageSource m_287172_() {
        return genericKill();
    }

    public DamageSource genericKill() {
        return new DamageSource(DamageTypes.f_286979_);
    }

    public DamageSource magic() {
        return new DamageSource(DamageTypes.f_268731_);
    }

    public DamageSource fall() {
        return new DamageSource(DamageTypes.f_268671_);
    }

    public DamageSource m_269333_(LivingEntity attacker) {
        return mobAttack(attacker);
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource(DamageTypes.f_268464_, attacker);
    }

    public DamageSource m_269075_(Player attacker) {
        return playerAttack(attacker);
    }

    public DamageSource playerAttack(Player attacker) {
        return new DamageSource(DamageTypes.f_268566_, attacker);
    }

}
