package com.nornelio.dmzsparking.living;

import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.goals.VillageAlertSystem;
import com.dragonminez.common.init.entities.namek.NamekWarriorEntity;
import com.nornelio.dmzsparking.sparring.BlockClick;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.object.PlayState;

/**
 * A resident's body built on {@link NamekWarriorEntity}, with his own skin, tint, size, speech and work
 * pose. The warrior's combat goals are left out and the {@link Life} behaviour runs him instead.
 */
public class ResidentWarrior extends NamekWarriorEntity implements ResidentBody, IBattlePower {
    /**
     * Synced so clients draw the same skin; an empty key means no skin of his own and falls back
     * to the body's texture.
     */
    private static final EntityDataAccessor<String> SKIN =
            SynchedEntityData.m_135353_(ResidentWarrior.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> SPEECH =
            SynchedEntityData.m_135353_(ResidentWarrior.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> TINT =
            SynchedEntityData.m_135353_(ResidentWarrior.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.m_135353_(ResidentWarrior.class, EntityDataSerializers.f_135029_);
    // A set battle power; zero falls back to the one Growth derives.
    private static final EntityDataAccessor<Integer> BATTLE_POWER =
            SynchedEntityData.m_135353_(ResidentWarrior.class, EntityDataSerializers.f_135028_);

    // The current work act; it drives the work pose.
    private static final EntityDataAccessor<String> WORK =
            SynchedEntityData.m_135353_(ResidentWarrior.class, EntityDataSerializers.f_135030_);

    /**
     * Created only in m_8099_; life() returns null until that has run.
     */
    private Life life;

    public ResidentWarrior(EntityType<? extends PathfinderMob> type, Level level) {
        super((EntityType) type, level);
        // A resident is not a guard: keep him out of the village alarm.
        VillageAlertSystem.unregisterWarrior(this);
        // He never despawns.
        m_21530_();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Starting values: no skin, no speech, white tint, scale 1, and battle power 0, which
        // defers to Growth.
        f_19804_.m_135372_(SKIN, "");
        f_19804_.m_135372_(SPEECH, "");
        f_19804_.m_135372_(TINT, 0xFFFFFF);
        f_19804_.m_135372_(SIZE, 1.0F);
        f_19804_.m_135372_(BATTLE_POWER, 0);
        f_19804_.m_135372_(WORK, "");
    }

    @Override
    public void setWork(String key) {
        // A key without a pose makes the work controller stop, so any such key ends the pose.
        f_19804_.m_135381_(WORK, key);
    }

    /**
     * Plays the pose of his current work; without a pose the controller stops.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // The 3 is GeckoLib's transition length in ticks when the pose changes.
        controllers.add(new AnimationController<>(this, "work_controller",
                3, state -> {
            // Read from synced data, so the pose the client plays follows the work the server set.
            String pose = SaiyanResident.workPose(f_19804_.m_135370_(WORK));
            return pose == null ? PlayState.STOP
                    : state.setAndContinue(SaiyanResident.workAnimation(pose));
        }));
    }

    @Override
    public int getBattlePower() {
        int body = f_19804_.m_135370_(BATTLE_POWER);
        // Only a positive stored value counts. For example, after setBattlePower(250) this returns
        // 250, but after setBattlePower(0) it returns Growth's value.
        return body > 0 ? body : Growth.dmzOwn(this);
    }

    @Override
    public void setBattlePower(int power) {
        // Negative powers are stored as 0, so a negative value falls back to Growth instead of
        // being kept.
        f_19804_.m_135381_(BATTLE_POWER, Math.max(0, power));
    }
    void setLook(String texture, int tint, float size) {
        setSkin(texture);
        f_19804_.m_135381_(TINT, tint);
        f_19804_.m_135381_(SIZE, size);
    }

    public int tint() {
        return f_19804_.m_135370_(TINT);
    }

    /** Body scale, applied to the model.*/
    public float size() {
        return f_19804_.m_135370_(SIZE);
    }

    /** The skin key; an empty key renders the default body.*/
    void setSkin(String key) {
        // Null becomes the empty key, so SKIN never holds null.
        f_19804_.m_135381_(SKIN, key == null ? "" : key);
    }

    @Override
    public void setSpeech(String speech) {
        // Null becomes an empty speech, so speech() never returns null.
        f_19804_.m_135381_(SPEECH, speech == null ? "" : speech);
    }

    @Override
    public String speech() {
        return f_19804_.m_135370_(SPEECH);
    }

    @Override
    public Life life() {
        return life;
    }

    /** His own skin if one was chosen; the Namekian body's own texture otherwise. */
    @Override
    public ResourceLocation getCurrentTexture() {
        String key = f_19804_.m_135370_(SKIN);
        ResourceLocation skin = key.isEmpty() ? null : ResourceLocation.m_135820_(key);
        return skin != null ? skin : super.getCurrentTexture();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // His skin, tint, size and set battle power are written under these tags; the speech
        // bubble is not kept.
        tag.m_128359_("ResidentSkin", f_19804_.m_135370_(SKIN));
        tag.m_128405_("ResidentTint", f_19804_.m_135370_(TINT));
        tag.m_128350_("ResidentSize", f_19804_.m_135370_(SIZE));
        tag.m_128405_("ResidentBattlePower", f_19804_.m_135370_(BATTLE_POWER));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Without the tag, the skin already set is kept.
        if (tag.m_128441_("ResidentSkin")) setSkin(tag.m_128461_("ResidentSkin"));
        if (tag.m_128441_("ResidentTint")) f_19804_.m_135381_(TINT, tag.m_128451_("ResidentTint"));
        if (tag.m_128441_("ResidentSize")) f_19804_.m_135381_(SIZE, tag.m_128457_("ResidentSize"));
        if (tag.m_128441_("ResidentBattlePower")) setBattlePower(tag.m_128451_("ResidentBattlePower"));
    }

    protected void m_8099_() {
        // No super(): the warrior's own goals are left out; he only floats and lives.
        this.life = new Life(this, this);
        // Floating runs at a higher priority than Life, so he keeps his head above water while
        // living.
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, this.life);
    }

    /** He never takes a target. */
    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Any target, including one passed in by other goals, is replaced by null.
        super.m_6710_(null);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // While the player's click belongs to sparring, leave it there.
        if (BlockClick.blocking(player)) return InteractionResult.PASS;
        // Main hand only, so a click that reaches both hands gives one line, and only the server
        // speaks.
        if (!m_9236_().f_46443_ && player instanceof ServerPlayer src && hand == InteractionHand.MAIN_HAND) Speech.clicked(this, src);
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only the void and a kill command hurt him; a player's blow gets a line and nothing else.
        if (!source.m_276093_(DamageTypes.f_268724_) && !source.m_276093_(DamageTypes.f_286979_)) { if (!m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer talker) {
                // A line is only given on the server and only when the blow comes from a
                // ServerPlayer. Any other source is silent.
                Speech.hit(this, talker);
            }
            // Every damage type except the two above is refused outright, so health never drops
            // from it.
            return false; }
        return super.m_6469_(source, amount);
    }

    /** He cannot be leashed. */
    public boolean m_6573_(Player player) {
        return false;
    }

    /** He is never removed for being far from players. */
    public boolean m_6785_(double distToPlayer) {
        return false;
    }
}
