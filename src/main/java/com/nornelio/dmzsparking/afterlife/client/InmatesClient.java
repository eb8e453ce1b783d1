package com.nornelio.dmzsparking.afterlife.client;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.afterlife.HellInmates;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Die Insassen, die nur stehen, werden allein auf dem Client gezeichnet - ohne KI.
 *
 * <p>Sie sind Figuren, die der Server nicht kennt. Kommt der Spieler nahe,
 * wenden sie ihm den Kopf zu.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class InmatesClient {
    // Negative Kennungen, abwärts gezählt, damit sie sich nicht mit echten Entitäten kreuzen.
    private static final int FIRST_ID = -7_340_000;

    // Innerhalb dieses Abstands (zum Quadrat) wenden sie den Kopf zum Spieler.
    private static final double TURN_RANGE_SQ = 12.0 * 12.0;
    /**
     * The head turns at most this many degrees to either side of the body.
     */
    private static final float HEAD_LIMIT = 35.0F;

    /**
     * The entities exist only in shownIn. The two fields are always set and cleared together.
     */
    private static final List<Entity> SHOWN = new ArrayList<>();
    private static ClientLevel shownIn;

    private InmatesClient() {
    }

    /** Stellt die Insassen um diesen Fuß auf; zuvor gezeigte verschwinden. */
    public static void show(BlockPos feet, List<HellInmates.Spot> spots) {
        // Calling show again replaces the old figures instead of adding to them.
        clear();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level or no spots, nothing is shown and shownIn stays null.
        if (level == null || spots.isEmpty()) {
            return;
        }

        // Ids restart at FIRST_ID on every call. That is possible because clear() removed the
        // previous ones.
        int id = FIRST_ID;
        for (HellInmates.Spot spot : spots) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(spot.type()));
            Entity entity = type == null ? null : type.m_20615_(level);
            if (entity == null) {
                // Unbekannte Figur: wird übersprungen, die übrigen bleiben.
                DMZSparking.LOGGER.warn("[Hell] inmate {} cannot be drawn - DragonMineZ has no such figure.", spot.type());
                continue;
            }

            // Adding 0.5 centres the figure on its block.
            entity.m_7678_(feet.m_123341_() + spot.dx() + 0.5, feet.m_123342_(),
                    feet.m_123343_() + spot.dz() + 0.5, spot.yaw(), 0.0F);
            entity.m_5616_(spot.yaw());
            entity.m_20242_(true);
            entity.m_20225_(true);
            if (entity instanceof Mob mob) {
                // Ohne KI: die Figur steht nur da.
                mob.m_21557_(true);
                mob.m_5618_(spot.yaw());
            }

            entity.m_20234_(id--);
            // The entity is added under the id just assigned. clear() removes it by that id.
            level.m_104627_(entity.m_19879_(), entity);
            SHOWN.add(entity);
        }
        shownIn = level;
    }

    private static void clear() {
        if (shownIn != null) {
            for (Entity entity : SHOWN) {
                // Figures are removed from the level they were added to.
                shownIn.m_171642_(entity.m_19879_(), Entity.RemovalReason.DISCARDED);
            }
        }
        SHOWN.clear();
        shownIn = null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // This does the work once per tick, at the end.
        if (event.phase != TickEvent.Phase.END || SHOWN.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != shownIn) {
            // Die Welt ist eine andere - die Figuren sind mit der alten verschwunden.
            SHOWN.clear();
            shownIn = null;
            return;
        }
        Player player = mc.f_91074_;

        for (Entity entity : SHOWN) {
            float body = entity.m_146908_();

            // Der Körper bleibt, wie er steht.
            if (entity instanceof Mob mob) {
                mob.m_5618_(body);
                mob.f_20884_ = body;
            }

            float want = body;
            if (player != null && player.m_20280_(entity) < TURN_RANGE_SQ) {
                double dx = player.m_20185_() - entity.m_20185_();
                double dz = player.m_20189_() - entity.m_20189_();
                // atan2 in degrees minus 90 gives the yaw toward the player. A player straight
                // along +z (dx 0, dz 1) gives 90 - 90 = 0.
                float toward = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0F;
                // For example, body 0 and toward 90 gives a head target of 35.
                want = body + Mth.m_14036_(Mth.m_14177_(toward - body), -HEAD_LIMIT, HEAD_LIMIT);
            }

            // Der Kopf dreht sich höchstens sechs Grad je Tick.
            float now = entity.m_6080_();
            entity.f_19859_ = body;
            // Wrapping takes the short way round: from 170 to -170 the step is +20, not -340.
            entity.m_5616_(now + Mth.m_14036_(Mth.m_14177_(want - now), -6.0F, 6.0F));
        }
    }
}
