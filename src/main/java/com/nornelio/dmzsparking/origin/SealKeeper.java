package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.living.SaiyanResident;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Der Versiegler - ein Majin, der im Prolog steht und mit dem Spieler spricht.
 */
public class SealKeeper extends SaiyanResident {

    /** Sein Aussehen: Majin-Ruestung in Rosa. */
    static final SaiyanLook LOOK = new SaiyanLook(
            0, 0xFFA4FF, 0xFFA4FF, 0, true, "wonder_majin_armor", "", 1.0f);

    /** Wie lange eine Rede als Schrift bleibt - die EINE Konstante. */
    static final int SPEECH_TICKS = 80;

    /**
     * This is an absolute value of the entity's own tick counter, not a duration.
     */
    private int speechUntil;

    public SealKeeper(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        setLook(LOOK);
        m_6593_(Component.m_237115_("prologue.dmzsparking.majin.keeper"));
        m_20340_(true);
    }

    @Override
    public String puppetRace() {
        return "majin";
    }

    /** Er spricht - die Rede bleibt SPEECH_TICKS lang stehen. */
    void speak(String key) {
        setSpeech(key);
        // Speaking at tick 100 means the text is cleared at the first check from tick 180 on.
        // Checks run every 10 ticks, so the text can linger up to 9 more ticks.
        speechUntil = f_19797_ + SPEECH_TICKS;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server acts, and only on every tenth tick.
        if (m_9236_().f_46443_ || (f_19797_ % 10) != 0) return;
        // Gehoert er nicht mehr zum Prolog, verschwindet er.
        if (!PlacePrologue.keeps(m_20148_())) {
            // He is removed as soon as PlacePrologue no longer keeps his UUID.
            m_146870_();
            return;
        }
        // Die Rede ist vergangen - die Schrift mit ihr.
        if (!speech().isEmpty() && f_19797_ >= speechUntil) {
            setSpeech("");
        }
        // Er sieht, wer davor steht.
        var near = m_9236_().m_45930_(this, 12.0);
        // Only a player within 12 blocks draws his gaze. With nobody near, he keeps looking where
        // he was.
        if (near != null) m_21563_().m_24960_(near, 30.0f, 30.0f);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
    }

    /** Keine eigene Server-KI. */
    @Override
    protected void m_8024_() {}

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The client just reports success. On the server the result is CONSUME for both hands, but
        // only the main hand starts the talk, so one click is not handled twice.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer other && hand == InteractionHand.MAIN_HAND)
            PlacePrologue.keeperToOther(other, this);
        return InteractionResult.CONSUME;
    }

    /**
     * Nimmt nur Schaden der beiden zugelassenen Arten an, alles andere prallt ab.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Any other damage type is refused outright, whatever the amount.
        if (source.m_276093_(DamageTypes.f_268724_)
                || source.m_276093_(DamageTypes.f_286979_))
            return super.m_6469_(source, amount);
        return false;
    }

    /** Laesst sich nicht schieben. */
    @Override
    public boolean m_6094_() {
        return false;
    }
}
