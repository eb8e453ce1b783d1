// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob (Minecraft can't be had here).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/** A living entity with goals, a target, navigation and look/move controls. */
public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    /** The same selector as {@link #f_21346_} (Minecraft's mapped name). */
    public final GoalSelector targetSelector = f_21346_;
    protected LookControl f_21365_;
    protected MoveControl f_21342_;
    protected JumpControl f_21343_;
    protected PathNavigation f_21344_;
    protected int f_21364_;
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean leftHanded;
    private boolean aggressive;
    private boolean canPickUpLoot;
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0f;
    private Entity leashHolder;
    private final float[] handDropChances = new float[] {0.085f, 0.085f};
    private final float[] armorDropChances = new float[] {0.085f, 0.085f, 0.085f, 0.085f};

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21343_ = new JumpControl(this);
        this.f_21344_ = m_6037_(level);
        if (level != null && !level.f_46443_) {
            m_8099_();
        }
    }

    /** The attributes of every mob. */
    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_);
    }

    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    /** Adds the mob's goals; called once when it is made on the server. */
    protected void m_8099_() {
    }

    /** The mob's own server-side AI step, after the goals. */
    protected void m_8024_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Unlike Minecraft, which also reads equipment, drop chances, the leash and the loot table
        // here, this stub restores only these four flags.
        super.m_7378_(tag);
        this.noAi = tag.m_128471_("NoAI");
        this.persistenceRequired = tag.m_128471_("PersistenceRequired");
        this.leftHanded = tag.m_128471_("LeftHanded");
        this.canPickUpLoot = tag.m_128471_("CanPickUpLoot");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Likewise only the four flags are written; equipment, drop chances and the leash are not
        // saved by this stub.
        super.m_7380_(tag);
        if (noAi) {
            tag.m_128379_("NoAI", true);
        }
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        tag.m_128379_("LeftHanded", leftHanded);
        tag.m_128379_("CanPickUpLoot", canPickUpLoot);
    }

    // ---- controls ----

    public LookControl m_21563_() {
        return f_21365_;
    }

    public LookControl getLookControl() {
        return m_21563_();
    }

    public MoveControl m_21566_() {
        return f_21342_;
    }

    public JumpControl m_21569_() {
        return f_21343_;
    }

    public PathNavigation m_21573_() {
        return f_21344_;
    }

    public PathNavigation getNavigation() {
        return m_21573_();
    }

    public int m_8085_() {
        return 40;
    }

    public int m_8132_() {
        return 75;
    }

    // ---- target ----

    /** Turns the mob's body and head toward the entity by at most the given angles. */
    public void m_21391_(Entity entity, float maxYRotIncrease, float maxXRotIncrease) {
        double dx = entity.m_20185_() - m_20185_();
        double dz = entity.m_20189_() - m_20189_();
        // Minecraft uses the eye height only for a living target and the middle of the bounding
        // box for other entities; this stub always uses eye height.
        double dy = entity.m_20188_() - m_20188_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float wantY = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f;
        float wantX = (float) (-(Math.atan2(dy, horizontal) * 180.0 / Math.PI));
        m_146926_(rotlerp(m_146909_(), wantX, maxXRotIncrease));
        m_146922_(rotlerp(m_146908_(), wantY, maxYRotIncrease));
    }

    public void lookAt(Entity entity, float maxYRotIncrease, float maxXRotIncrease) {
        m_21391_(entity, maxYRotIncrease, maxXRotIncrease);
    }

    private static float rotlerp(float from, float to, float max) {
        float diff = (to - from) % 360.0f;
        if (diff >= 180.0f) {
            diff -= 360.0f;
        }
        if (diff < -180.0f) {
            diff += 360.0f;
        }
        return from + Math.max(-max, Math.min(max, diff));
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public LivingEntity getTarget() {
        return m_5448_();
    }

    /** Sets the target; Forge's change-target event may swap it or keep the old one. */
    public void m_6710_(LivingEntity target) {
        net.minecraftforge.event.entity.living.LivingChangeTargetEvent event =
                new net.minecraftforge.event.entity.living.LivingChangeTargetEvent(this, target,
                        net.minecraftforge.event.entity.living.LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
            this.target = event.getNewTarget();
        }
    }

    public void setTarget(LivingEntity target) {
        m_6710_(target);
    }

    public void m_21561_(boolean aggressive) {
        this.aggressive = aggressive;
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Unlike Minecraft, there is no enchantment bonus, knockback or fire aspect here: the
        // target takes only the base attack damage.
        float damage = (float) m_21133_(Attributes.f_22281_);
        boolean hurt = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hurt) {
            m_21335_(target);
        }
        return hurt;
    }

    // ---- flags ----

    public boolean m_21525_() {
        return noAi;
    }

    public boolean isNoAi() {
        return m_21525_();
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public void setNoAi(boolean noAi) {
        m_21557_(noAi);
    }

    public void m_21530_() {
        this.persistenceRequired = true;
    }

    public boolean m_21532_() {
        return persistenceRequired;
    }

    public boolean m_6785_(double distance) {
        return true;
    }

    public boolean m_8023_() {
        return false;
    }

    public void m_21409_(EquipmentSlot slot, float chance) {
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) {
            handDropChances[slot.m_20749_()] = chance;
        } else {
            armorDropChances[slot.m_20749_()] = chance;
        }
    }

    // ---- restriction and leash ----

    public void m_21446_(BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = radius;
    }

    public BlockPos m_21534_() {
        return restrictCenter;
    }

    public boolean m_21536_() {
        return restrictRadius != -1.0f;
    }

    public boolean m_21444_(BlockPos pos) {
        if (restrictRadius == -1.0f) {
            return true;
        }
        double dx = pos.m_123341_() - restrictCenter.m_123341_();
        double dy = pos.m_123342_() - restrictCenter.m_123342_();
        double dz = pos.m_123343_() - restrictCenter.m_123343_();
        return dx * dx + dy * dy + dz * dz < restrictRadius * restrictRadius;
    }

    public boolean m_21533_() {
        return m_21444_(m_20183_());
    }

    /** Experience the mob is worth when killed. */
    @Override
    public int m_213860_() {
        // Minecraft adds a random bonus for each equipped item when this reward is above zero;
        // this stub returns the field alone.
        return f_21364_;
    }

    /** Drops each equipped stack whose drop chance comes up (chances above 1 always drop). */
    @Override
    protected void m_7472_(net.minecraft.world.damagesource.DamageSource source, int looting, boolean recentlyHit) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack stack = m_6844_(slot);
            float chance = slot.m_20743_() == EquipmentSlot.Type.HAND
                    ? handDropChances[slot.m_20749_()] : armorDropChances[slot.m_20749_()];
            // Looting, the vanishing curse and random wear of dropped items are ignored here,
            // unlike Minecraft.
            if (!stack.m_41619_() && (chance > 1.0f || recentlyHit && m_217043_().m_188501_() < chance)) {
                dropAtFeet(stack);
                m_8061_(slot, net.minecraft.world.item.ItemStack.f_41583_);
            }
        }
    }

    /** Whether the mob disappears on peaceful difficulty. */
    protected boolean m_8028_() {
        return false;
    }

    public boolean m_21523_() {
        return leashHolder != null;
    }

    public boolean m_6573_(Player player) {
        // Minecraft also refuses leashing for an Enemy; this stub checks only the current leash.
        return !m_21523_();
    }

    // ---- spawning ----

    /** Prepares a freshly spawned mob; returns the group data to pass on. */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  SpawnGroupData data, CompoundTag tag) {
        // Minecraft randomises the follow range and handedness here; this stub changes nothing.
        return data;
    }

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                        SpawnGroupData data, CompoundTag tag) {
        return m_6518_(level, difficulty, reason, data, tag);
    }

    // ---- interaction ----

    /** Player clicks the mob: mobInteract decides. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!m_6084_()) {
            return InteractionResult.PASS;
        }
        return m_6071_(player, hand);
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ---- ticking ----

    /** Runs target goals, goals, navigation and the controls, then the mob's own AI step. */
    protected void m_6140_() {
        // Both selectors tick fully on every call here, with no sensing step, whereas Minecraft
        // ticks them fully only every other tick.
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        m_8024_();
        f_21342_.m_8126_();
        f_21365_.m_8128_();
        f_21343_.m_8124_();
    }

    @Override
    public void m_8107_() {
        if (!m_21525_() && m_9236_() != null && !m_9236_().f_46443_) {
            m_6140_();
        }
        super.m_8107_();
    }

    /** A mob without AI is not moved: it stays where it is set, neither pushed nor falling. */
    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 travel) {
        if (m_21515_()) {
            super.m_7023_(travel);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
    }

    public boolean m_21515_() {
        return !m_21525_() && super.m_21515_();
    }
}
