// Stand-in helper for Minecraft 1.20.1's damage type tags (Minecraft can't be had here): which built-in
// damage types each built-in tag holds.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

final class DamageTypeTagsKnown {
    private static final Map<String, Set<ResourceKey<DamageType>>> TAGS = Map.of(
            "bypasses_invulnerability", Set.of(DamageTypes.f_268724_, DamageTypes.f_286979_),
            "bypasses_armor", Set.of(DamageTypes.f_268724_, DamageTypes.f_286979_, DamageTypes.f_268731_,
                    DamageTypes.f_268441_, DamageTypes.f_268669_, DamageTypes.f_268612_, DamageTypes.f_268722_,
                    DamageTypes.f_268671_, DamageTypes.f_268482_, DamageTypes.f_268493_, DamageTypes.f_268468_),
            "is_fire", Set.of(DamageTypes.f_268631_, DamageTypes.f_268468_, DamageTypes.f_268546_, DamageTypes.f_268526_),
            "is_fall", Set.of(DamageTypes.f_268671_),
            "is_explosion", Set.of(DamageTypes.f_268565_),
            "is_drowning", Set.of(DamageTypes.f_268669_),
            "is_lightning", Set.of(DamageTypes.f_268450_));

    private DamageTypeTagsKnown() {
    }

    /**
     * Matches tags by path alone, whatever the namespace; Minecraft reads tag members from loaded
     * data and tells namespaces apart.
     */
    static boolean contains(TagKey<DamageType> tag, ResourceKey<DamageType> key) {
        Set<ResourceKey<DamageType>> members = TAGS.get(tag.location().m_135815_());
        return members != null && members.contains(key);
    }
}
