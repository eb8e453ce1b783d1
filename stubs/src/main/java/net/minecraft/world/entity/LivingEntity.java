// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity (Minecraft can't be had here).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * An entity with health, attributes, effects and equipment. Hurting posts Forge's attack, hurt
 * and damage events; dying posts the death and drops events.
 */
public abstract class LivingEntity extends Entity {
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    private final AttributeMap attributes;
    private float health;
    private float absorption;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Player lastHurtByPlayer;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private DamageSource lastDamageSource;
    private float lastHurt;
    protected boolean f_20890_;
    public int f_20916_;
    /** The same value as f_20916_ (mapped name), copied whenever it is set here. */
    public int hurtTime;
    public int f_20917_;
    public int f_20919_;
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;
    public boolean f_20911_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20913_;
    public float f_20921_;
    public float f_20920_;
    public int f_20889_;
    protected int f_20888_;
    protected boolean f_20899_;
    private float speed;
    private boolean sleeping;
    private net.minecraft.core.BlockPos sleepingPos;
    private List<ItemEntity> capturedDrops;
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(type == null ? m_21183_().m_22265_() : DefaultAttributes.m_22297_(type));
        this.health = m_21233_();
        this.f_20883_ = m_146908_();
        this.f_20885_ = m_146908_();
    }

    /** The attributes every living entity has. */
    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_)
                .m_22266_(Attributes.f_22285_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) {
            this.health = tag.m_128457_("Health");
        }
        this.absorption = tag.m_128457_("AbsorptionAmount");
        this.f_20919_ = tag.m_128448_("DeathTime");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorption);
        tag.m_128376_("DeathTime", (short) f_20919_);
    }

    // ---- health ----

    public float m_21223_() {
        return health;
    }

    public float getHealth() {
        return m_21223_();
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0f, Math.min(health, m_21233_()));
    }

    public void setHealth(float health) {
        m_21153_(health);
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public float getMaxHealth() {
        return m_21233_();
    }

    /** Heals; Forge's heal event may change the amount or cancel the healing. */
    public void m_5634_(float amount) {
        net.minecraftforge.event.entity.living.LivingHealEvent event =
                new net.minecraftforge.event.entity.living.LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        amount = event.getAmount();
        if (amount <= 0) {
            return;
        }
        if (m_21223_() > 0.0f) {
            m_21153_(m_21223_() + amount);
        }
    }

    public void heal(float amount) {
        m_5634_(amount);
    }

    public float m_6103_() {
        return absorption;
    }

    public void m_7911_(float amount) {
        this.absorption = Math.max(0.0f, amount);
    }

    public boolean m_21224_() {
        return m_21223_() <= 0.0f;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0.0f;
    }

    // ---- attributes ----

    public AttributeMap m_21204_() {
        return attributes;
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = m_21051_(attribute);
        return instance == null ? attribute.m_22082_() : instance.m_22135_();
    }

    public float m_6113_() {
        return speed;
    }

    public float getSpeed() {
        return m_6113_();
    }

    public void m_7910_(float speed) {
        this.speed = speed;
    }

    public void setSpeed(float speed) {
        m_7910_(speed);
    }

    // ---- effects ----

    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return m_21220_();
    }

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public boolean hasEffect(MobEffect effect) {
        return m_21023_(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    public MobEffectInstance getEffect(MobEffect effect) {
        return m_21124_(effect);
    }

    public boolean m_7292_(MobEffectInstance effect) {
        return m_147207_(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect) {
        return m_7292_(effect);
    }

    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        if (!m_7301_(effect)) {
            return false;
        }
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.MobEffectEvent.Added(this, old, effect, source));
        if (old == null) {
            activeEffects.put(effect.m_19544_(), effect);
            effect.m_19544_().addAttributeModifiers(this, attributes, effect.getAmplifier());
            effectsChanged();
            return true;
        }
        if (!old.m_19558_(effect)) {
            return false;
        }
        old.m_19544_().removeAttributeModifiers(this, attributes, old.getAmplifier());
        old.m_19544_().addAttributeModifiers(this, attributes, old.getAmplifier());
        effectsChanged();
        return true;
    }

    /** The effects changed: the body is invisible exactly while it has the invisibility effect, as in the game. */
    private void effectsChanged() {
        m_6842_(m_21023_(net.minecraft.world.effect.MobEffects.f_19609_));
    }

    /** An effect ended: its changes of attributes go. */
    private void effectEnded(MobEffectInstance effect) {
        effect.m_19544_().removeAttributeModifiers(this, attributes, effect.getAmplifier());
        effectsChanged();
    }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        return m_147207_(effect, source);
    }

    public boolean m_7301_(MobEffectInstance effect) {
        return true;
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) {
            return false;
        }
        effectEnded(removed);
        return true;
    }

    public boolean removeEffect(MobEffect effect) {
        return m_21195_(effect);
    }

    protected void m_21217_() {
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance instance = activeEffects.get(effect);
            if (instance != null && !instance.m_19552_(this, () -> { })) {
                activeEffects.remove(effect);
                effectEnded(instance);
            }
        }
    }

    // ---- equipment ----

    public ItemStack m_6844_(EquipmentSlot slot) {
        ItemStack stack = equipment.get(slot);
        return stack == null ? ItemStack.f_41583_ : stack;
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    public Iterable<ItemStack> m_6168_() {
        List<ItemStack> armor = new ArrayList<>();
        armor.add(m_6844_(EquipmentSlot.FEET));
        armor.add(m_6844_(EquipmentSlot.LEGS));
        armor.add(m_6844_(EquipmentSlot.CHEST));
        armor.add(m_6844_(EquipmentSlot.HEAD));
        return armor;
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack getMainHandItem() {
        return m_21205_();
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return m_21120_(hand);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        this.f_20911_ = true;
        this.f_20912_ = hand;
        this.f_20913_ = -1;
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        m_21011_(hand, updateSelf);
    }

    public void m_6674_(InteractionHand hand) {
        m_21011_(hand, false);
    }

    public void swing(InteractionHand hand) {
        m_6674_(hand);
    }

    // ---- combat memory ----

    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public LivingEntity getLastHurtByMob() {
        return m_21188_();
    }

    public void m_6703_(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = f_19797_;
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    public int getLastHurtByMobTimestamp() {
        return m_21213_();
    }

    public int m_21215_() {
        return lastHurtMobTimestamp;
    }

    public int getLastHurtMobTimestamp() {
        return m_21215_();
    }

    public LivingEntity m_21214_() {
        return lastHurtMob;
    }

    public LivingEntity getLastHurtMob() {
        return m_21214_();
    }

    public void m_21335_(Entity target) {
        if (target instanceof LivingEntity living) {
            lastHurtMob = living;
        }
        lastHurtMobTimestamp = f_19797_;
    }

    public void m_6598_(Player player) {
        this.lastHurtByPlayer = player;
    }

    public DamageSource m_21225_() {
        return lastDamageSource;
    }

    /** The entity credited with a kill: the last attacking player, else the last mob. */
    public LivingEntity m_21232_() {
        if (lastHurtByPlayer != null) {
            return lastHurtByPlayer;
        }
        return lastHurtByMob;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player player && (player.m_5833_() || player.m_150110_().f_35934_));
    }

    public boolean m_142582_(Entity other) {
        return other.m_9236_() == m_9236_();
    }

    public boolean m_7327_(Entity target) {
        m_21335_(target);
        return false;
    }

    /** Knocks back; Forge's knockback event may change the push or cancel it. */
    public void m_147240_(double strength, double x, double z) {
        net.minecraftforge.event.entity.living.LivingKnockBackEvent event =
                new net.minecraftforge.event.entity.living.LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        strength = event.getStrength() * (1.0 - m_21133_(Attributes.f_22278_));
        super.m_147240_(strength, event.getRatioX(), event.getRatioZ());
    }

    public void knockback(double strength, double x, double z) {
        m_147240_(strength, x, z);
    }

    // ---- damage and death ----

    /**
     * Hurts the entity. Posts LivingAttackEvent, LivingHurtEvent and LivingDamageEvent in that
     * order (any cancelled one stops the hit), then takes the health and dies at zero.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) {
            return false;
        }
        if (m_6673_(source)) {
            return false;
        }
        if (m_9236_() != null && m_9236_().f_46443_) {
            return false;
        }
        if (m_21224_()) {
            return false;
        }
        if (amount <= 0.0f) {
            return false;
        }
        if (f_19802_ > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            float extra = amount - lastHurt;
            lastHurt = amount;
            m_6475_(source, extra);
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20916_ = 10;
            hurtTime = f_20916_;
            f_20917_ = 10;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof Player player) {
            lastHurtByPlayer = player;
            m_6703_(player);
        } else if (attacker instanceof LivingEntity living) {
            m_6703_(living);
        }
        lastDamageSource = source;
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    /** Applies the hurt and damage events, absorption, and takes the rest from health. */
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return;
        }
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) {
            return;
        }
        amount = hurt.getAmount();
        if (amount <= 0) {
            return;
        }
        float afterAbsorption = Math.max(amount - m_6103_(), 0.0f);
        m_7911_(m_6103_() - (amount - afterAbsorption));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, afterAbsorption);
        if (MinecraftForge.EVENT_BUS.post(damage)) {
            return;
        }
        afterAbsorption = damage.getAmount();
        if (afterAbsorption != 0.0f) {
            m_21153_(m_21223_() - afterAbsorption);
        }
    }

    /** Dies: posts LivingDeathEvent (cancelling it keeps the entity alive), then drops loot. */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        if (m_213877_() || f_20890_) {
            return;
        }
        f_20890_ = true;
        LivingEntity killer = m_21232_();
        if (killer != null) {
            killer.m_5993_(this, 0, source);
        }
        if (m_9236_() != null && !m_9236_().f_46443_) {
            m_6668_(source);
        }
        m_20124_(Pose.DYING);
    }

    public void die(DamageSource source) {
        m_6667_(source);
    }

    /** Collects the drops of a death and posts LivingDropsEvent; uncancelled drops go into the level. */
    protected void m_6668_(DamageSource source) {
        capturedDrops = new ArrayList<>();
        m_7472_(source, 0, lastHurtByPlayer != null);
        m_5907_();
        List<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, lastHurtByPlayer != null))) {
            for (ItemEntity item : drops) {
                m_9236_().m_7967_(item);
            }
        }
        dropExperience();
    }

    /**
     * Experience of a death caused by a player (or of a player): Forge's experience-drop event may change or
     * cancel it. There are no experience orbs in this stand-in, so the amount is only offered to
     * the event.
     */
    private void dropExperience() {
        int xp = m_213860_();
        if (!(this instanceof Player) && lastHurtByPlayer == null || xp <= 0) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingExperienceDropEvent(
                this, lastHurtByPlayer, xp));
    }

    /** Experience this entity is worth when killed. */
    public int m_213860_() {
        return 0;
    }

    /** Drops the entity's own loot on death; mobs drop their equipment by chance. */
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
    }

    /** Drops the entity's equipment on death (players: their inventory). */
    protected void m_5907_() {
    }

    /** Drops a stack at the entity; during a death it joins the captured drops. */
    protected ItemEntity dropAtFeet(ItemStack stack) {
        if (stack.m_41619_() || m_9236_() == null || m_9236_().f_46443_) {
            return null;
        }
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack);
        item.m_32060_();
        if (capturedDrops != null) {
            capturedDrops.add(item);
        } else {
            m_9236_().m_7967_(item);
        }
        return item;
    }

    /** Forge: the drops being collected during a death, or null outside one. */
    public Collection<ItemEntity> captureDrops() {
        return capturedDrops;
    }

    /** Drops an item stack at the entity; during a death it joins the captured drops. */
    /** Eats a stack of food: applies its effects and takes one from the stack. */
    public ItemStack m_5584_(Level level, ItemStack food) {
        if (food.m_41614_()) {
            food.m_41774_(1);
        }
        return food;
    }

    public ItemStack eat(Level level, ItemStack food) {
        return m_5584_(level, food);
    }

    public void m_5993_(Entity killed, int score, DamageSource source) {
    }

    public boolean m_21254_() {
        return false;
    }

    public boolean isBlocking() {
        return m_21254_();
    }

    // ---- body ----

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    protected float m_5632_(float yBodyRot, float animStep) {
        float diff = wrapDegrees(yBodyRot - this.f_20883_);
        this.f_20883_ += diff * 0.3f;
        return animStep;
    }

    private static float wrapDegrees(float value) {
        float f = value % 360.0f;
        if (f >= 180.0f) {
            f -= 360.0f;
        }
        if (f < -180.0f) {
            f += 360.0f;
        }
        return f;
    }

    public float m_6134_() {
        return 1.0f;
    }

    public boolean m_6162_() {
        return false;
    }

    public boolean m_21255_() {
        return false;
    }

    public boolean isFallFlying() {
        return m_21255_();
    }

    public boolean m_5803_() {
        return sleeping;
    }

    public void m_5802_(net.minecraft.core.BlockPos pos) {
        this.sleeping = true;
        this.sleepingPos = pos;
        m_20124_(Pose.SLEEPING);
    }

    public void m_5796_() {
        this.sleeping = false;
        this.sleepingPos = null;
        m_20124_(Pose.STANDING);
    }

    public void m_21250_(net.minecraft.core.BlockPos pos) {
        this.sleepingPos = pos;
    }

    public void m_21258_() {
        this.sleepingPos = null;
    }

    public java.util.Optional<net.minecraft.core.BlockPos> m_21257_() {
        return java.util.Optional.ofNullable(sleepingPos);
    }

    public boolean m_6147_() {
        return false;
    }

    public void m_6862_(boolean jumping) {
        this.f_20899_ = jumping;
    }

    /** The box of the entity in a pose, around its feet at the origin. */
    public net.minecraft.world.phys.AABB m_21270_(Pose pose) {
        EntityDimensions size = m_6972_(pose);
        return new net.minecraft.world.phys.AABB(-size.f_20377_ / 2.0f, 0.0, -size.f_20377_ / 2.0f,
                size.f_20377_ / 2.0f, size.f_20378_, size.f_20377_ / 2.0f);
    }

    /** The poses tried when getting off a vehicle. */
    public com.google.common.collect.ImmutableList<Pose> m_7431_() {
        return com.google.common.collect.ImmutableList.of(Pose.STANDING);
    }

    /** Counts the arm swing on. */
    protected void m_21203_() {
        if (f_20911_) {
            ++f_20913_;
            if (f_20913_ >= 6) {
                f_20913_ = 0;
                f_20911_ = false;
            }
        } else {
            f_20913_ = 0;
        }
        f_20921_ = f_20913_ / 6.0f;
    }

    /** Gets off the vehicle; on the server he is then set where the vehicle lets its riders off, as in the game. */
    @Override
    public void m_8127_() {
        Entity vehicle = m_20202_();
        super.m_8127_();
        if (vehicle == null || vehicle == m_20202_() || m_9236_() == null || m_9236_().f_46443_) {
            return;
        }
        net.minecraft.world.phys.Vec3 at = m_213877_() ? m_20182_() : vehicle.m_213877_()
                ? new net.minecraft.world.phys.Vec3(m_20185_(), Math.max(m_20186_(), vehicle.m_20186_()), m_20189_())
                : vehicle.m_7688_(this);
        m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
    }

    /** Moves this entity as ridden by the player. */
    protected void m_274498_(Player player, net.minecraft.world.phys.Vec3 travel) {
    }

    // ---- using an item over time ----

    /**
     * Starts using the stack in the hand over its use time (eating, drinking), as the game does;
     * Forge's LivingEntityUseItemEvent.Start comes first (cancelled, or no time left: no use).
     */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        int duration = net.minecraftforge.event.ForgeEventFactory.onItemUseStart(this, stack, stack.m_41779_());
        if (duration <= 0) return;
        useItem = stack;
        useItemRemaining = duration;
        usedHand = hand;
    }

    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    public ItemStack m_21211_() {
        return useItem;
    }

    /**
     * A tick of the use: the hand must still hold the stack; when its time is up the use finishes
     * (the item's finish, then Forge's Finish event) and the hand holds what is left.
     */
    private void updateUsingItem() {
        if (!m_6117_()) return;
        if (m_21120_(usedHand) != useItem) {
            useItem = ItemStack.f_41583_;
            return;
        }
        if (--useItemRemaining > 0) return;
        ItemStack used = useItem.m_41777_();
        ItemStack rest = net.minecraftforge.event.ForgeEventFactory.onItemUseFinish(this, used, 0, useItem.m_41671_(m_9236_(), this));
        useItem = ItemStack.f_41583_;
        m_21008_(usedHand, rest);
    }

    // ---- ticking ----

    /** One tick; Forge's living tick event comes first and cancelling it skips the tick. */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) {
            return;
        }
        super.m_8119_();
        updateUsingItem();
        m_8107_();
        if (f_20916_ > 0) {
            f_20916_--;
        }
        hurtTime = f_20916_;
        if (f_19802_ > 0) {
            f_19802_--;
        }
        if (m_21224_() && !m_213877_()) {
            m_6153_();
        }
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        double dx = m_20185_() - f_19854_;
        double dz = m_20189_() - f_19856_;
        f_267362_.m_267566_((float) Math.sqrt(dx * dx + dz * dz) * 4.0f, 0.4f);
    }

    /** The living part of a tick: effects and movement. */
    public void m_8107_() {
        m_21217_();
        m_7023_(new net.minecraft.world.phys.Vec3(f_20900_, f_20901_, f_20902_));
    }

    /**
     * Moves by the motion, as in the game each tick (standing still too; a rider is not moved). Who
     * neither flies (a player's abilities), nor has no gravity, nor rides falls: gravity takes 0.08
     * a tick off the motion (0.01 on the way down under slow falling), until the move lands him on
     * the first solid block below (the motion then stops falling). After the move the motion slows:
     * sideways by the friction of the block under the feet times 0.91 on the ground (0.6 for most
     * blocks), by 0.91 in the air, upwards and downwards by 2 %; what is left under 0.003 on an axis
     * stops.
     */
    public void m_7023_(net.minecraft.world.phys.Vec3 travel) {
        if (m_20159_()) {
            return;
        }
        net.minecraft.world.phys.Vec3 motion = m_20184_();
        motion = new net.minecraft.world.phys.Vec3(Math.abs(motion.f_82479_) < 0.003 ? 0.0 : motion.f_82479_,
                Math.abs(motion.f_82480_) < 0.003 ? 0.0 : motion.f_82480_, Math.abs(motion.f_82481_) < 0.003 ? 0.0 : motion.f_82481_);
        boolean falls = !m_20068_() && !(this instanceof Player p && p.m_150110_().f_35935_);
        if (falls) {
            // Slow falling: a tenth of the gravity on the way down, and no fall is counted.
            boolean slowly = motion.f_82480_ <= 0.0 && m_21023_(net.minecraft.world.effect.MobEffects.f_19591_);
            if (slowly) {
                m_183634_();
            }
            motion = new net.minecraft.world.phys.Vec3(motion.f_82479_, motion.f_82480_ - (slowly ? 0.01 : 0.08), motion.f_82481_);
        }
        net.minecraft.core.BlockPos under = net.minecraft.core.BlockPos.m_274561_(m_20185_(), m_20186_() - 0.5000001, m_20189_());
        float friction = m_20096_() ? m_9236_().m_8055_(under).getFriction(m_9236_(), under, this) * 0.91f : 0.91f;
        m_6478_(MoverType.SELF, motion);
        m_20334_(motion.f_82479_ * friction, falls && m_20096_() ? 0.0 : motion.f_82480_ * 0.98, motion.f_82481_ * friction);
    }

    /**
     * A fall has ended: Forge's LivingFallEvent with its distance (mods may change it or cancel the
     * damage). No fall damage is dealt here.
     */
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingFallEvent(this, distance, multiplier));
        return false;
    }

    public void travel(net.minecraft.world.phys.Vec3 travel) {
        m_7023_(travel);
    }

    protected void m_6153_() {
        ++this.f_20919_;
        if (this.f_20919_ >= 20 && !m_213877_()) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    public boolean m_6094_() {
        return m_6084_() && !m_5833_() && !m_6147_();
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public void m_6074_() {
        m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    public boolean m_21515_() {
        return !m_9236_().f_46443_;
    }

}
