// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffects (Minecraft can't be had here).
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The built-in status effects. Those the mod gives act as in the game: slowness takes 15 % of
 * the movement speed a level, weakness 4 of the attack damage, regeneration heals a point every
 * 50 ticks (halved for each level above the first), slow falling (in the fall) and invisibility
 * (on the body) where the living entity reads them.
 */
public class MobEffects {
    /**
     * Every effect here except slowness, weakness and regeneration has no attribute change or tick
     * action, unlike the game, where speed, strength, poison, wither and others act.
     */
    public static final MobEffect f_19596_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF, "speed");
    /**
     * The game gives slowness a fixed modifier UUID and uses -0.15f widened to double; here the
     * UUID is made from the description id and the amount is exactly -0.15.
     */
    public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0, "slowness")
            .addAttributeModifier(Attributes.f_22279_, -0.15, AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19598_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xD9C043, "haste");
    public static final MobEffect f_19599_ = new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217, "mining_fatigue");
    public static final MobEffect f_19600_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700, "strength");
    public static final MobEffect f_19601_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xF82423, "instant_health");
    public static final MobEffect f_19602_ = new MobEffect(MobEffectCategory.HARMFUL, 0xA9656A, "instant_damage");
    public static final MobEffect f_19603_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFDFF84, "jump_boost");
    public static final MobEffect f_19604_ = new MobEffect(MobEffectCategory.HARMFUL, 0x551D4A, "nausea");
    public static final MobEffect f_19605_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB, "regeneration") {
        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            if (entity.m_21223_() < entity.m_21233_()) {
                entity.m_5634_(1.0f);
            }
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) {
            int every = 50 >> amplifier;
            return every <= 0 || duration % every == 0;
        }
    };
    public static final MobEffect f_19606_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0, "resistance");
    public static final MobEffect f_19607_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF9900, "fire_resistance");
    public static final MobEffect f_19608_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x98DAC0, "water_breathing");
    public static final MobEffect f_19609_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xF6F6F6, "invisibility");
    public static final MobEffect f_19610_ = new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23, "blindness");
    public static final MobEffect f_19611_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xC2FF66, "night_vision");
    public static final MobEffect f_19612_ = new MobEffect(MobEffectCategory.HARMFUL, 0x587653, "hunger");
    public static final MobEffect f_19613_ = new MobEffect(MobEffectCategory.HARMFUL, 0x484D48, "weakness")
            .addAttributeModifier(Attributes.f_22281_, -4.0, AttributeModifier.Operation.ADDITION);
    public static final MobEffect f_19614_ = new MobEffect(MobEffectCategory.HARMFUL, 0x87A363, "poison");
    public static final MobEffect f_19615_ = new MobEffect(MobEffectCategory.HARMFUL, 0x736156, "wither");
    public static final MobEffect f_19616_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xF87D23, "health_boost");
    public static final MobEffect f_19617_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5, "absorption");
    public static final MobEffect f_19618_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xF82423, "saturation");
    public static final MobEffect f_19619_ = new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061, "glowing");
    public static final MobEffect f_19620_ = new MobEffect(MobEffectCategory.HARMFUL, 0xCEFFFF, "levitation");
    public static final MobEffect f_19621_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x59C106, "luck");
    public static final MobEffect f_19591_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xF3CFB9, "slow_falling");
    public static final MobEffect SLOW_FALLING = f_19591_;
    public static final MobEffect f_216964_ = new MobEffect(MobEffectCategory.HARMFUL, 0x292721, "darkness");

    private MobEffects() {
    }
}
