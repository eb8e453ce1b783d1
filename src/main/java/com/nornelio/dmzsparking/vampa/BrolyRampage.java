/*
 * Defines a world boss that starts in a wrath form and switches once to a Legendary form when its
 * health crosses a threshold. The threshold is decided by VampaBroly. The form is kept in synced
 * entity data, so the client can choose the model and texture. Base stats are multiplied by the
 * film scaling when it is present, and health is clamped at 1. Each server tick checks for the
 * form change and then for being calmed, and each fires at most once.
 */
package com.nornelio.dmzsparking.vampa;

import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.init.entities.worldboss.WorldBossEntity;
import com.nornelio.dmzsparking.entity.CombatProfiles;
import com.nornelio.dmzsparking.story.OverhaulQuests;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * World boss Broly: starts in his wrath form, turns Legendary at a health threshold, and is
 * calmed rather than killed.
 */
public class BrolyRampage extends WorldBossEntity {

    /** Base stats before film scaling. */
    static final float HEALTH = 4_230_563.125F;
    static final float MELEE = 71_270.296875F;
    static final float KI = 65_787.8984375F;

    /** 0 = wrath form, 1 = Legendary form; synced so the client picks the right model. */
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.m_135353_(BrolyRampage.class, EntityDataSerializers.f_135028_);
    /**
     * Plain field, not synced or saved, that limits the calmed call to once for this instance.
     */
    private boolean calmed;

    public BrolyRampage(EntityType<? extends Monster> type, Level level) {
        super((EntityType) type, level);
        setCanFly(true);
        CombatProfiles.apply("saga_mv_broly_wrath", this);
        applyFixedStats();
        // Runs after applyFixedStats so health is filled to the newly set maximum.
        m_21153_(m_21233_());
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registered as 0, so every new Broly starts in the wrath form.
        f_19804_.m_135372_(STAGE, 0);
    }

    public String getWorldBossKey() {
        return "dmzsparking_vampa_broly";
    }

    @Override
    public String getGeckolibModelName() {
        // Any value other than 0 reads as the Legendary model.
        return f_19804_.m_135370_(STAGE) == 0
                ? "saga_mv_broly_wrath" : "saga_mv_broly_lssj";
    }

    @Override
    public String getGeckolibTextureName() {
        return getGeckolibModelName();
    }

    /**
     * Left empty, so the number of players fighting does not change his stats.
     */
    public void applyGroupScaling(int members) {}

    protected void applyFixedStats() {
        OverhaulQuests.Reference scale = OverhaulQuests.films();
        // With no film reference the base values are used unchanged; with a health factor of 2,
        // health becomes 8,461,126.25.
        double health = scale == null ? HEALTH : HEALTH * scale.health();
        double melee = scale == null ? MELEE : MELEE * scale.melee();
        float kiDamage = scale == null ? KI : (float) (KI * scale.ki());
        m_21051_(Attributes.f_22276_).m_22100_(health);
        m_21051_(Attributes.f_22281_).m_22100_(melee);
        // Receives the already scaled melee value.
        OverhaulQuests.defend(this, melee);

        m_21051_(Attributes.f_22279_).m_22100_(0.3);
        m_21051_(Attributes.f_22278_).m_22100_(0.8);

        AttributeInstance ki = m_21051_(EntityAttributes.KI_BLAST_DAMAGE.get());
        // The ki attribute may be absent on the entity, but setKiBlastDamage gets the value either
        // way.
        if (ki != null) {
            ki.m_22100_(kiDamage);
        }
        setKiBlastDamage(kiDamage);
    }

    protected Component getBossBarName() {
        return Component.m_237113_("Broly");
    }

    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.GREEN;
    }

    @Override
    public void m_21153_(float health) {
        // Health never drops below 1: he is calmed, not killed.
        super.m_21153_(Math.max(health, 1.0F));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The rest of the tick runs only on the server, while he is alive and awake.
        if (m_9236_().f_46443_ || !m_6084_() || isBossAsleep()) {
            return;
        }
        float max = m_21233_();
        // Testing stage 0 first makes the switch one-way. Setting the synced value updates the
        // client's model, and reapplying the profile swaps combat behaviour.
        if (f_19804_.m_135370_(STAGE) == 0 && VampaBroly.stage(m_21223_(), max) == 1) {
            f_19804_.m_135381_(STAGE, 1);
            CombatProfiles.apply("saga_mv_broly_lssj", this);
            m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 1.5F, 0.8F);
            // The pattern match also supplies the ServerLevel that sayAll needs; the line reaches
            // players within 64 blocks.
            if (m_9236_() instanceof ServerLevel server) {
                Vampa.sayAll(server, VampaFigure.Kind.CHEELAI,
                        "His hair - it's turning green... Legendary. Hang on!", 64.0);
            }
        }
        // Checked after the form switch on the same tick, using the current health against the
        // same maximum.
        if (!calmed && VampaBroly.calmedAt(m_21223_(), max)) {
            calmed = true;
            VampaBroly.calmed(this);
        }
    }

    protected boolean onReturnToSleep() {
        // VampaBroly.returned is called only on the server; true is returned on both sides.
        if (!m_9236_().f_46443_) {
            VampaBroly.returned(this);
        }
        return true;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }
}
