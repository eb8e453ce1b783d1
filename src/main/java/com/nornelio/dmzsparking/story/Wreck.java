package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.entities.SpacePodEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns a Space Pod into a wreck prop: tagged, invulnerable, without gravity and (for mobs) without AI.
 * On the server, interacting with, attacking or mounting a wreck is cancelled.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Wreck {
    /**
     * is() looks for exactly this string, so it must stay identical to the tag that mark() adds.
     */
    public static final String TAG = "dmzsparking_wreck";

    /** Minimum gap in game ticks between two refusal messages to the same player. */
    static final long NOTICE_COOLDOWN = 40L;

    /** Last game time each player was sent the refusal message. */
    private static final Map<UUID, Long> NOTICED = new ConcurrentHashMap<>();

    private Wreck() {
    }

    /**
     * Accepts any entity. The AI switch-off applies only to a Mob and the open state only to a
     * SpacePodEntity; other types get just the tag and physics changes.
     */
    public static void mark(Entity pod) {
        pod.m_20049_(TAG);
        // invulnerable, no gravity, no motion
        pod.m_20331_(true);
        pod.m_20242_(true);
        pod.m_20256_(Vec3.f_82478_);
        if (pod instanceof Mob mob) {
            mob.m_21557_(true);
        }
        // onJoin sets this again whenever a tagged pod joins a level on the server, so the open
        // state is restored after the pod is loaded again.
        openNave(pod);
    }

    // Keeps the pod in its opened state.
    private static void openNave(Entity pod) {
        if (pod instanceof SpacePodEntity ship) {
            ship.setOpenNave(true);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Acts only on the server, and only on tagged pods; ordinary pods are left alone.
        if (!event.getLevel().m_5776_() && is(event.getEntity())) {
            openNave(event.getEntity());
        }
    }

    public static boolean is(Entity entity) {
        // A null target counts as not a wreck.
        return entity != null && entity.m_19880_().contains(TAG);
    }

    /** True if no message was sent yet or the cooldown has passed since the last one. */
    public static boolean shouldNotice(Long lastNoticed, long now) {
        // Example: a message at tick 100 means tick 139 stays silent (39 < 40) and tick 140 sends
        // again. A null value means no message was sent yet, so one is sent now.
        return lastNoticed == null || now - lastNoticed >= NOTICE_COOLDOWN;
    }

    private static void refuse(ServerPlayer player) {
        long now = player.m_9236_().m_46467_();
        if (shouldNotice(NOTICED.get(player.m_20148_()), now)) {
            // The time is stored only when a message is sent, so repeated attempts during the
            // cooldown do not push the next message back.
            NOTICED.put(player.m_20148_(), now);
            player.m_5661_(Component.m_237115_("message.dmzsparking.story.wreck").m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Runs before lower-priority handlers. Handlers that ignore cancelled events never see the
     * interaction.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!is(event.getTarget()) || event.getLevel().m_5776_()) return;
        // The action is cancelled for every actor; only server players also get the message.
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player) {
            refuse(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent event) {
        // This event offers no level, so the attacker's level decides the side.
        if (!is(event.getTarget()) || event.getEntity().m_9236_().m_5776_()) return;
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player) {
            refuse(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMount(EntityMountEvent event) {
        // Only mounting is blocked. Dismounting passes, so a rider can still get off a wreck.
        if (!event.isMounting() || !is(event.getEntityBeingMounted()) || event.getLevel().m_5776_()) return;
        event.setCanceled(true);
        if (event.getEntityMounting() instanceof ServerPlayer player) {
            refuse(player);
        }
    }
}
