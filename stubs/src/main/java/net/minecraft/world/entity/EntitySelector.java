// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntitySelector (Minecraft can't be had here).
package net.minecraft.world.entity;

import java.util.function.Predicate;

/** Common entity filters. */
public final class EntitySelector {
    public static final Predicate<Entity> f_20402_ = Entity::m_6084_;
    public static final Predicate<Entity> f_20403_ = e -> e.m_6084_() && e instanceof LivingEntity;
    public static final Predicate<Entity> f_20408_ = e -> !e.m_5833_();
    public static final Predicate<Entity> f_20406_ = e -> !(e instanceof net.minecraft.world.entity.player.Player p)
            || !p.m_5833_() && !p.m_7500_();

    private EntitySelector() {
    }
}
