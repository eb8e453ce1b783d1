// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.HumanoidModel (Minecraft can't be had here).
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

/** A humanoid body model (the mod only names the type). */
public class HumanoidModel<T extends LivingEntity> {
}
