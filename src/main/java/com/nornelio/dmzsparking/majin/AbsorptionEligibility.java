package com.nornelio.dmzsparking.majin;

import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Which entities count as FIGHTERS, and so which may be absorbed.
 *
 * <p>The filter is by namespace first and by path second: only entities of the fighter namespaces
 * qualify, and among them the paths listed in {@link #NOT_A_FIGHTER} or carrying one of the excluded
 * prefixes are left out. Players are always fighters.
 */
public final class AbsorptionEligibility {

    /** The namespaces whose entities may be fighters worth absorbing. */
    private static final Set<String> FIGHTER_NAMESPACES = Set.of("dragonminez", "dmzlivingworld");

    /** Paths in a fighter namespace that are nevertheless never absorbed. */
    private static final Set<String> NOT_A_FIGHTER = Set.of(
            "dino1", "dino2", "dino3", "dinokid", "sabertooth",
            "namek_frog", "namek_frog_ginyu",
            "black_nimbus", "flying_nimbus", "spacepod", "punch_machine", "shadow_dummy",
            "quest_npc",
            "shenron", "porunga");

    private AbsorptionEligibility() {}

    /** Whether {@code target} is a fighter, judged by its entity type. Players always are. */
    public static boolean isFighter(LivingEntity target) {
        // Players are accepted before any registry lookup, so the namespace and path rules never
        // apply to them.
        if (target instanceof Player) return true;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // An entity type with no registry key is never a fighter.
        if (key == null) return false;
        if (!FIGHTER_NAMESPACES.contains(key.m_135827_())) return false;
        return isFighterPath(key.m_135815_());
    }

    /** The same decision by path alone, for callers that hold a path rather than an entity. */
    public static boolean isFighterPath(String entityPath) {
        // A null path counts as empty. Locale.ROOT keeps lowercasing the same on every server.
        // This check ignores the namespace, so it is looser than isFighter.
        String path = (entityPath == null ? "" : entityPath).toLowerCase(Locale.ROOT);
        if (NOT_A_FIGHTER.contains(path)) return false;
        // paths with these prefixes are never fighters
        return !path.startsWith("master_") && !path.startsWith("ki_") && !path.startsWith("sp_");
    }
}
