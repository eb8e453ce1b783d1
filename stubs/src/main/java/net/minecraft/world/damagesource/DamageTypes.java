// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageTypes (Minecraft can't be had here).
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the built-in damage types. */
public interface DamageTypes {
    ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("damage_type"));

    ResourceKey<DamageType> f_268631_ = key("in_fire");
    ResourceKey<DamageType> f_268450_ = key("lightning_bolt");
    ResourceKey<DamageType> f_268468_ = key("on_fire");
    ResourceKey<DamageType> f_268546_ = key("lava");
    ResourceKey<DamageType> f_268526_ = key("hot_floor");
    ResourceKey<DamageType> f_268612_ = key("in_wall");
    ResourceKey<DamageType> f_268722_ = key("cramming");
    ResourceKey<DamageType> f_268669_ = key("drown");
    ResourceKey<DamageType> f_268441_ = key("starve");
    ResourceKey<DamageType> f_268515_ = key("cactus");
    ResourceKey<DamageType> f_268671_ = key("fall");
    ResourceKey<DamageType> f_268482_ = key("fly_into_wall");
    ResourceKey<DamageType> f_268724_ = key("out_of_world");
    ResourceKey<DamageType> f_268433_ = key("generic");
    ResourceKey<DamageType> f_268493_ = key("wither");
    ResourceKey<DamageType> f_268641_ = key("dragon_breath");
    ResourceKey<DamageType> f_268650_ = key("dry_out");
    ResourceKey<DamageType> f_268530_ = key("sweet_berry_bush");
    ResourceKey<DamageType> f_268566_ = key("player_attack");
    ResourceKey<DamageType> f_268464_ = key("mob_attack");
    ResourceKey<DamageType> f_268511_ = key("mob_attack_no_aggro");
    ResourceKey<DamageType> f_268731_ = key("magic");
    ResourceKey<DamageType> f_268565_ = key("explosion");
    ResourceKey<DamageType> f_286973_ = key("outside_border");
    ResourceKey<DamageType> f_286979_ = key("generic_kill");

    private static ResourceKey<DamageType> key(String name) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(REGISTRY, new ResourceLocation(name));
        // Every type gets the key's path as message id and exhaustion 0.1; Minecraft's ids are
        // often camel case (in_fire has inFire) and fall has exhaustion 0.
        Known.TYPES.put(key, new DamageType(name, 0.1f));
        return key;
    }

    /** The damage type of each built-in key. */
    final class Known {
        static final Map<ResourceKey<DamageType>, DamageType> TYPES = new LinkedHashMap<>();

        private Known() {
        }

        public static DamageType get(ResourceKey<DamageType> key) {
            // An unlisted key gets such a type too, made and stored on first lookup.
            return TYPES.computeIfAbsent(key, k -> new DamageType(k.m_135782_().m_135815_(), 0.1f));
        }

        /** Whether the type is one the stand-in holds (a command names only those). */
        public static boolean has(ResourceKey<DamageType> key) {
            return TYPES.containsKey(key);
        }
    }
}
