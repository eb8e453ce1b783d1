package com.nornelio.dmzsparking.companion;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Decides whether an owner's companions join a fight against an enemy. The decision is
 * delegated to an exchangeable {@link Rule}; by default nobody joins.
 */
public final class Participation {

    /**
     * The default rule: companions never join.
     */
    public static final Rule NONE = (owner, enemy) -> false;

    /** The rule in use; {@link #NONE} until another one is set. */
    private static volatile Rule rule = NONE;

    private Participation() {}

    /** Sets the rule to use; {@code null} falls back to {@link #NONE}. */
    public static void use(Rule next) {
        // A null argument resets to NONE, so rule is never null when joins reads it.
        Participation.rule = next == null ? NONE : next;
    }

    /** Whether the owner's companions join the fight against {@code enemy}. */
    static boolean joins(ServerPlayer owner, LivingEntity enemy) {
        // A null owner or enemy answers false without consulting the rule.
        return owner != null && enemy != null && rule.joins(owner, enemy);
    }

    /** Decides for an owner and an enemy whether the companions join. */
    @FunctionalInterface
    public interface Rule {
        boolean joins(ServerPlayer player, LivingEntity target);
    }
}
