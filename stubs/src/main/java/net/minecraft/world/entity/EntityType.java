// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType (Minecraft can't be had here).
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** A kind of entity: makes new entities and knows their size, category and flags. */
public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static final EntityType<ArmorStand> f_20529_ =
            vanilla("armor_stand", Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5f, 1.975f));
    public static final EntityType<MinecartChest> f_20470_ =
            vanilla("chest_minecart", Builder.<MinecartChest>m_20704_(MinecartChest::new, MobCategory.MISC).m_20699_(0.98f, 0.7f));
    public static final EntityType<ItemEntity> f_20461_ =
            vanilla("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25f, 0.25f));
    public static final EntityType<net.minecraft.world.entity.animal.AbstractFish> f_20489_ =
            vanilla("tropical_fish", Builder.<net.minecraft.world.entity.animal.AbstractFish>m_20704_(
                    net.minecraft.world.entity.animal.AbstractFish::new, MobCategory.WATER_AMBIENT).m_20699_(0.5f, 0.4f));
    public static final EntityType<net.minecraft.world.entity.PathfinderMob> f_147034_ =
            vanilla("glow_squid", Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_(
                    net.minecraft.world.entity.PathfinderMob::new, MobCategory.UNDERGROUND_WATER_CREATURE).m_20699_(0.8f, 0.8f));
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ =
            vanilla("player", Builder.<net.minecraft.world.entity.player.Player>m_20710_(MobCategory.MISC)
                    .m_20698_().m_20716_().m_20699_(0.6f, 1.8f).m_20702_(32));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20501_ =
            vanilla("zombie", Builder.<net.minecraft.world.entity.monster.Zombie>m_20704_(
                    net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).m_20699_(0.6f, 1.95f));
    /** Made by its id only ("minecraft:item_display", e.g. from a summoned tag). */
    private static final EntityType<Display.ItemDisplay> ITEM_DISPLAY =
            vanilla("item_display", Builder.<Display.ItemDisplay>m_20704_(Display.ItemDisplay::new, MobCategory.MISC).m_20699_(0.0f, 0.0f));

    /** Made by their ids only (the towns' cat and dog). */
    private static final EntityType<net.minecraft.world.entity.PathfinderMob> CAT =
            vanilla("cat", Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_(
                    net.minecraft.world.entity.PathfinderMob::new, MobCategory.CREATURE).m_20699_(0.6f, 0.7f));
    private static final EntityType<net.minecraft.world.entity.PathfinderMob> WOLF =
            vanilla("wolf", Builder.<net.minecraft.world.entity.PathfinderMob>m_20704_(
                    net.minecraft.world.entity.PathfinderMob::new, MobCategory.CREATURE).m_20699_(0.6f, 0.85f));

    private static <T extends Entity> EntityType<T> vanilla(String name, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(name);
        net.minecraft.core.Registry.register(BuiltInRegistries.f_256780_, new ResourceLocation(name), type);
        return type;
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    private final boolean canSpawnFarFromPlayer;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String name;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon,
                      boolean fireImmune, boolean canSpawnFarFromPlayer, EntityDimensions dimensions,
                      int clientTrackingRange, int updateInterval, String name) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.canSpawnFarFromPlayer = canSpawnFarFromPlayer;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.name = name;
    }

    /** The registry id of a type, or null when it is not registered. */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return BuiltInRegistries.f_256780_.m_7981_(type);
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return m_20613_(type);
    }

    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? Optional.empty() : BuiltInRegistries.f_256780_.m_6612_(key);
    }

    /** The type named by the tag's "id". */
    public static Optional<EntityType<?>> m_20637_(CompoundTag tag) {
        return m_20632_(tag.m_128461_("id"));
    }

    /** Makes an entity from a tag with an "id" and loads it. */
    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        // An unknown or missing "id" silently gives an empty result here, whereas Minecraft also
        // logs a warning that it is skipping the entity.
        return m_20637_(tag).map(type -> type.m_20615_(level)).map(entity -> {
            entity.m_20258_(tag);
            return entity;
        });
    }

    /**
     * Makes an entity from a tag, with the passengers listed under "Passengers"; each made entity
     * goes through the callback (null drops it).
     */
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> callback) {
        // Any exception thrown while loading the tag reaches the caller here. Minecraft instead
        // catches a RuntimeException at this step, logs it and treats the entity as not made.
        Optional<Entity> made = m_20642_(tag, level);
        if (made.isEmpty()) {
            return null;
        }
        Entity entity = callback.apply(made.get());
        if (entity == null) {
            return null;
        }
        if (tag.m_128425_("Passengers", 9)) {
            net.minecraft.nbt.ListTag list = tag.m_128437_("Passengers", 10);
            for (int i = 0; i < list.size(); i++) {
                Entity passenger = m_20645_(list.m_128728_(i), level, callback);
                if (passenger != null) {
                    passenger.m_7998_(entity, true);
                }
            }
        }
        return entity;
    }

    /** A new entity of this type in the level, or null when the type can't be made. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    public T create(Level level) {
        return m_20615_(level);
    }

    public MobCategory m_20674_() {
        return category;
    }

    public MobCategory getCategory() {
        return m_20674_();
    }

    public String m_20675_() {
        ResourceLocation key = m_20613_(this);
        if (key != null) {
            return "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return "entity.minecraft." + name;
    }

    public String getDescriptionId() {
        return m_20675_();
    }

    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    public Component getDescription() {
        return m_20676_();
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    public EntityDimensions getDimensions() {
        return m_20680_();
    }

    public float m_20678_() {
        return dimensions.f_20377_;
    }

    public float getWidth() {
        return m_20678_();
    }

    public float m_20679_() {
        return dimensions.f_20378_;
    }

    public float getHeight() {
        return m_20679_();
    }

    /** The box an entity of this type would have standing at the point. */
    public AABB m_20585_(double x, double y, double z) {
        return dimensions.m_20384_(x, y, z);
    }

    public boolean m_20584_() {
        return serialize;
    }

    public boolean m_20672_() {
        return fireImmune;
    }

    public boolean fireImmune() {
        return m_20672_();
    }

    /** How far (in chunks) players track entities of this type. */
    public int m_20681_() {
        return clientTrackingRange;
    }

    /** Whether the type is in the tag (the data packs' tags/entity_types, read at the server's start). */
    public boolean m_204039_(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.f_256780_.m_263177_(this).m_203656_(tag);
    }

    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        return m_204039_(tag);
    }

    /** The id of the type as text (used in logs). */
    public String m_147048_() {
        return toShortString();
    }

    /** Makes an entity of this type at the block, prepares it as spawned for the reason and adds it. */
    public T m_262496_(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, MobSpawnType reason) {
        T entity = m_20615_(level);
        if (entity == null) {
            return null;
        }
        // The yaw stays in 0 to 360 degrees here. Minecraft wraps the random yaw into -180 to 180
        // before moving the entity.
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0f, 0.0f);
        if (entity instanceof Mob mob) {
            mob.m_5616_(mob.m_146908_());
            mob.m_5618_(mob.m_146908_());
            // Minecraft plays the mob's ambient sound right after preparing it; this stub skips
            // that call.
            mob.m_6518_(level, level.m_6436_(pos), reason, null, null);
        }
        // Only the entity itself is added. Minecraft adds it together with its passengers
        // (addFreshEntityWithPassengers).
        level.m_7967_(entity);
        return entity;
    }

    public T spawn(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, MobSpawnType reason) {
        return m_262496_(level, pos, reason);
    }

    /** The id without the minecraft namespace, e.g. "pig". */
    public String toShortString() {
        ResourceLocation key = m_20613_(this);
        if (key == null) {
            return name;
        }
        // Other namespaces keep their full "namespace:path" here, whereas Minecraft's
        // toShortString gives just the path for every type.
        return key.m_135827_().equals("minecraft") ? key.m_135815_() : key.toString();
    }

    @Override
    public String toString() {
        ResourceLocation key = m_20613_(this);
        // This gives the registry id, such as "minecraft:zombie". Minecraft's toString gives the
        // description id, such as "entity.minecraft.zombie".
        return key != null ? key.toString() : name;
    }

    /** Collects the settings of a new entity type. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private boolean canSpawnFarFromPlayer;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6f, 1.8f);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
            this.canSpawnFarFromPlayer = category == MobCategory.CREATURE || category == MobCategory.MISC;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return m_20704_(factory, category);
        }

        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) {
            return new Builder<>(null, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> sized(float width, float height) {
            return m_20699_(width, height);
        }

        public Builder<T> m_20698_() {
            this.serialize = false;
            return this;
        }

        public Builder<T> m_20716_() {
            this.summon = false;
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> fireImmune() {
            return m_20719_();
        }

        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            return m_20702_(range);
        }

        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            return m_20717_(interval);
        }

        /** Forge's name for the tracking range. */
        public Builder<T> setTrackingRange(int range) {
            return m_20702_(range);
        }

        /** Forge's name for the update interval. */
        public Builder<T> setUpdateInterval(int interval) {
            return m_20717_(interval);
        }

        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, category, serialize, summon, fireImmune, canSpawnFarFromPlayer,
                    dimensions, clientTrackingRange, updateInterval, name);
        }

        public EntityType<T> build(String name) {
            return m_20712_(name);
        }
    }
}
