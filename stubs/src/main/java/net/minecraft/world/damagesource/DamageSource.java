// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSource (Minecraft can't be had here).
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** One act of damage: its type, the entity that dealt it directly and the one behind it. */
public class DamageSource {
    private final ResourceKey<DamageType> key;
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 position;

    public DamageSource(ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.key = key;
        this.type = DamageTypes.Known.get(key);
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.position = position;
    }

    public DamageSource(ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity) {
        this(key, directEntity, causingEntity, null);
    }

    public DamageSource(ResourceKey<DamageType> key, Entity entity) {
        this(key, entity, entity);
    }

    public DamageSource(ResourceKey<DamageType> key) {
        this(key, null, null);
    }

    /** The entity behind the damage (the shooter of an arrow, the attacker). */
    public Entity m_7639_() {
        return causingEntity;
    }

    public Entity getEntity() {
        return m_7639_();
    }

    /** The entity that touched the victim (the arrow, or the attacker itself). */
    public Entity m_7640_() {
        return directEntity;
    }

    public Entity getDirectEntity() {
        return m_7640_();
    }

    public String m_19385_() {
        return getMsgId();
    }

    public String getMsgId() {
        return type.msgId();
    }

    public DamageType m_269415_() {
        return type;
    }

    public DamageType type() {
        return m_269415_();
    }

    public boolean m_276093_(ResourceKey<DamageType> other) {
        return key == other || key.equals(other);
    }

    public boolean is(ResourceKey<DamageType> other) {
        return m_276093_(other);
    }

    /** Whether the damage type is in the tag (the built-in tags are known by name). */
    public boolean m_269533_(TagKey<DamageType> tag) {
        return DamageTypeTagsKnown.contains(tag, key);
    }

    public boolean is(TagKey<DamageType> tag) {
        return m_269533_(tag);
    }

    /** The death message of a victim killed by this damage. */
    @Override
    public String toString() {
        return "DamageSource (" + type.msgId() + ")";
    }
}
