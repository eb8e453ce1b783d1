package com.nornelio.dmzsparking.farworld;

import com.dragonminez.common.init.entities.AllMastersEntity;
import com.nornelio.dmzsparking.story.LookoutPhase;
import com.nornelio.dmzsparking.story.StoryModules;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Lookout's Kami figure: while the story runs, a Kami figure is
 * kept beside the Lookout's Dende near every player who has not yet
 * arrived there (LookoutPhase rules it).
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class LookoutKami {

    static final String TAG = "dmzsparking.kami";
    static final String ID = "kami";

    /** How far around a player the Lookout's Dende is sought. */
    static final double SEEK = 48.0;

    private LookoutKami() {}

    /**
     * True only for a FarFigure of the kind KAMI.
     */
    public static boolean is(Entity entity) {
        return entity instanceof FarFigure f && f.kind() == FarFigure.Kind.KAMI;
    }

    /** Is the Lookout's kami nearby. */
    public static boolean near(ServerPlayer player, double reach) {
        // The box grown by reach is cut down to a sphere by the squared distance; only living
        // figures count.
        return !player.m_284548_().m_6443_(FarFigure.class,
                player.m_20191_().m_82400_(reach),
                f -> f.m_6084_() && f.kind() == FarFigure.Kind.KAMI
                        && player.m_20280_(f) <= reach * reach).isEmpty();
    }

    /** Checks every 100 ticks whether he shall stand here. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // Runs once every 100 server ticks, at END, and only while the story runs.
        if (event.phase != TickEvent.Phase.END || server == null
                || server.m_129921_() % 100 != 0 || !StoryModules.story()) {
            return;
        }
        ServerLevel overworld = server.m_129783_();
        // Only players in the overworld are looked at.
        for (ServerPlayer player : overworld.m_6907_()) {
            // nothing more to do once the player has arrived at the Lookout
            if (LookoutPhase.arrived(player)) {
                continue;
            }
            // the first living Lookout Dende near the player gets the Kami beside him
            for (AllMastersEntity.MasterDendeEntity dende : overworld.m_6443_(
                    AllMastersEntity.MasterDendeEntity.class,
                    player.m_20191_().m_82400_(SEEK),
                    e -> e.m_6084_() && LookoutPhase.lookoutDende(e))) {
                // The figure takes the Dende's position and facing; the break leaves it at the
                // first match for each player.
                FarFigures.ensure(overworld, dende.m_20182_(), dende.m_146908_(),
                        TAG, ID, FarFigure.Kind.KAMI, 0,
                        "figure.dmzsparking.kami");
                break;
            }
        }
    }
}
