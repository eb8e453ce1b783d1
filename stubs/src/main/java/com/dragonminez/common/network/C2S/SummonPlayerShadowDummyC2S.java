// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.SummonPlayerShadowDummyC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.ServerboundMessage;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Summons a shadow dummy of the player at a share of their power: a figure of him with that share
 * of his health stands three blocks before him. Its defeat by him counts (the status' kill count)
 * and frees him to summon the next.
 */
public class SummonPlayerShadowDummyC2S implements ServerboundMessage {
    /** Persistent-data key of the dummy: whose shadow it is. */
    public static final String OWNER = "dmz_shadow_owner";

    private final int shadowPercent;

    public SummonPlayerShadowDummyC2S(int shadowPercent) {
        this.shadowPercent = shadowPercent;
    }

    public int shadowPercent() { return shadowPercent; }

    @Override
    public void handle(ServerPlayer sender) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null || data.getStatus().hasActiveShadowDummy() && dummyOf(sender) != null) return;
        Mob dummy = MainEntities.SHADOW_DUMMY.get().m_20615_(sender.m_284548_());
        if (dummy == null) return;
        float health = Math.max(1.0F, sender.m_21233_() * Math.max(1, Math.min(100, shadowPercent)) / 100.0F);
        dummy.m_21051_(Attributes.f_22276_).m_22100_(health);
        dummy.m_21153_(health);
        dummy.m_6593_(Component.m_237113_(sender.m_36316_().getName()));
        dummy.getPersistentData().m_128362_(OWNER, sender.m_20148_());
        Vec3 look = sender.m_20154_();
        dummy.m_6034_(sender.m_20185_() + look.f_82479_ * 3, sender.m_20186_(), sender.m_20189_() + look.f_82481_ * 3);
        sender.m_284548_().m_7967_(dummy);
        data.getStatus().setActiveShadowDummy(true);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(sender), sender);
    }

    /** Takes the player's shadow dummy away. */
    public static void clearPlayerShadowDummy(ServerPlayer player, StatsData stats) {
        Entity dummy = dummyOf(player);
        if (dummy != null) dummy.m_146870_();
        if (stats != null) stats.getStatus().setActiveShadowDummy(false);
    }

    /** A shadow dummy died: beaten by its owner, his kill count rises; either way he may summon again. */
    public static void defeated(LivingEntity dummy, Entity killer) {
        if (dummy.m_20194_() == null || !dummy.getPersistentData().m_128403_(OWNER)) return;
        ServerPlayer owner = dummy.m_20194_().m_6846_().m_11259_(dummy.getPersistentData().m_128342_(OWNER));
        StatsData data = owner == null ? null : StatsProvider.get(StatsCapability.INSTANCE, owner).orElse(null);
        if (data == null) return;
        if (killer == owner) data.getStatus().setShadowDummyKillCount(data.getStatus().getShadowDummyKillCount() + 1);
        data.getStatus().setActiveShadowDummy(false);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(owner), owner);
    }

    /** The player's living shadow dummy in his level, or null. */
    private static Entity dummyOf(ServerPlayer player) {
        for (Entity e : player.m_284548_().m_8583_()) {
            if (e.m_6084_() && e.getPersistentData().m_128403_(OWNER) && player.m_20148_().equals(e.getPersistentData().m_128342_(OWNER))) return e;
        }
        return null;
    }
}
