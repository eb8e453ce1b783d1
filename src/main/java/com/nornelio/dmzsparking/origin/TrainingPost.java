package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.entities.PunchMachineEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The training pole of the school: the mod's own punch machine, which scores player
 * hits and also reports them to the human prologue.
 */
public class TrainingPost extends PunchMachineEntity {

    /** The tag the pole is found by. */
    static final String TAG = "dmzsparking.schule.pfahl";
    /** The pole's index key inside persistent data. */
    static final String INDEX = "dmzsparking_schule_pfahl";

    public TrainingPost(EntityType<? extends Mob> type, Level level) {
        super((EntityType) type, level);
        // The pole never despawns.
        m_21530_();
    }

    int index() {
        return getPersistentData().m_128451_(INDEX);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // These two damage types are left to the punch machine's own handling.
        if (source.m_276093_(DamageTypes.f_268724_)
                || source.m_276093_(DamageTypes.f_286979_)) {
            return super.m_6469_(source, amount);
        }
        // Only the server scores hits; on the client every other hit is refused unhandled.
        if (m_9236_().f_46443_) return false;
        // A player's hit is scored by the machine and reported to the prologue; the pole itself takes no damage.
        if (source.m_7639_() instanceof Player player) {
            processHit(amount, player);
            if (player instanceof ServerPlayer hitter) HumanPrologue.postHit(hitter, this);
        }
        // Whatever was scored, the hit reports no damage taken.
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }
}
