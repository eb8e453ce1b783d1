// Stand-in for DragonMineZ's combat key messages (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.ServerboundMessage;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.server.events.players.KiSurgeService;
import com.dragonminez.server.events.players.combat.CombatEvent;
import com.dragonminez.server.events.players.combat.DashHandler;
import com.dragonminez.server.events.players.combat.EvasionAttackHandler;
import com.dragonminez.common.racial.capture.RacialCapture;
import net.minecraft.server.level.ServerPlayer;

/**
 * A combat key of the client: charging ki, lowering the release and blocking while held
 * ({@code down}), the fly and ki sense skills switched on or off, a dash, a ki blast (at the
 * locked-on target's entity id, -1 along the look), the Taiyoken and the race's racial skill.
 */
public class CombatKeyC2S implements ServerboundMessage {
    public enum Key { CHARGE, LOWER_RELEASE, BLOCK, FLY, KI_SENSE, DASH, KI_BLAST, TAIYOKEN, RACIAL_SKILL }

    private final Key key;
    private final boolean down;
    private final int target;

    public CombatKeyC2S(Key key, boolean down, int target) {
        this.key = key;
        this.down = down;
        this.target = target;
    }

    @Override
    public void handle(ServerPlayer sender) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        switch (key) {
            case CHARGE -> {
                data.getStatus().setChargingKi(down);
                if (down) KiSurgeService.startCharge(sender);
                else KiSurgeService.interruptCharge(sender, data);
            }
            case LOWER_RELEASE -> CombatEvent.lowerRelease(sender, down);
            case BLOCK -> data.getStatus().setBlocking(down);
            case FLY -> {
                if (!toggle(data, "fly")) return;
                boolean flying = data.getSkills().isSkillActive("fly");
                sender.m_150110_().f_35936_ = flying;
                sender.m_150110_().f_35935_ = flying; // he flies (hanging where he is), or lands where he is
                if (flying) sender.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                sender.m_6885_();
            }
            case KI_SENSE -> {
                if (!toggle(data, "kisense")) return;
            }
            case DASH -> {
                if (!DashHandler.dash(sender, data)) return;
            }
            case KI_BLAST -> {
                if (!CombatEvent.kiBlast(sender, data, target < 0 ? null : sender.m_284548_().m_6815_(target))) return;
            }
            case TAIYOKEN -> {
                if (!EvasionAttackHandler.taiyoken(sender, data)) return;
            }
            case RACIAL_SKILL -> {
                if (!RacialCapture.use(sender, data)) return;
            }
        }
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(sender), sender);
    }

    /** Switches a learned skill on or off; false when he has not learned it. */
    private static boolean toggle(StatsData data, String skill) {
        Skill s = data.getSkills().getSkill(skill);
        if (s == null || s.getLevel() <= 0) return false;
        s.setActive(!s.isActive());
        return true;
    }
}
