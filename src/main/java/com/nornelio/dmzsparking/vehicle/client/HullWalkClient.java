/*
 * Drives walking on a ship deck for the local player. At the end of each tick it turns movement
 * input into a deck-relative wish and steps the feet with HullDeck.step. It hands the feet to the
 * hull through ownWalk and sends a Walk packet only when they moved. The static fields hold one
 * walk session, which restarts from the server position whenever the hull or its walk mark
 * changes. While walking, the use key is cancelled and sent as an interaction Walk instead.
 */
package com.nornelio.dmzsparking.vehicle.client;

import com.nornelio.dmzsparking.vehicle.HullDeck;
import com.nornelio.dmzsparking.vehicle.ShipHull;
import com.nornelio.dmzsparking.vehicle.ShipNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

/**
 * 飞船船内自由行走的客户端驱动.
 *
 * 每 tick 把 WASD 从朝向系换算成甲板系, 在甲板上求解一步, 把脚的位置交给船体, 位置变了才发给服务端.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class HullWalkClient {

    /**
     * The session's hull, compared by identity to detect a switch to another ship.
     */
    private static HullDeck.Walkable hull;
    /**
     * The last walk mark seen from the hull; a different mark throws away client-side feet and
     * velocity.
     */
    private static int mark = Integer.MIN_VALUE;
    /**
     * The feet position predicted on the client. It is null when not walking or until the server
     * has supplied one.
     */
    private static Vec3 feet;
    /**
     * The last position sent, kept so that unchanged feet are not resent.
     */
    private static Vec3 sent;
    private static double vy;
    private static boolean ground;

    private HullWalkClient() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the END phase on the client side for this client's own player is handled; ticks of
        // other players reach the same handler and are ignored.
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.CLIENT || event.player != mc.f_91074_) return;
        LocalPlayer p = mc.f_91074_;
        if (!(p.m_20202_() instanceof HullDeck.Walkable h) || !h.walking(p.m_20148_()) || h.deck() == null) {
            // 没在甲板上走 — 把位置交还给船体并清空状态
            if (hull != null) hull.ownWalk(null);
            hull = null;
            feet = null;
            sent = null;
            return;
        }
        HullDeck.Deck deck = h.deck();
        // 换了船或行走标记变了, 就从服务端给的位置重新开始
        Vec3 server = h.walkAt(p.m_20148_());
        int m = h.walkMark(p.m_20148_());
        // feet == null also forces a reset, so a tick with no server position retries on the next
        // tick.
        if (h != hull || m != mark || feet == null) {
            hull = h;
            mark = m;
            feet = server;
            sent = server;
            vy = 0.0;
            ground = false;
        }
        // 服务端还没给出位置
        if (feet == null) return;
        // wish gets two input fields, the player's yaw and the deck's yaw; w[0] and w[1] are the
        // movement along the deck's axes.
        double[] w = HullDeck.wish(p.f_108618_.f_108566_, p.f_108618_.f_108567_, p.m_146908_(), h.deckYaw());
        HullDeck.Step s = HullDeck.step(deck, feet, vy, ground, w[0], w[1], p.f_108618_.f_108572_);
        // 新位置被挡住就留在原地, 只清掉竖直速度
        if (HullDeck.free(deck, s.feet())) {
            feet = s.feet();
            vy = s.vy();
            ground = s.onGround();
        } else {
            vy = 0.0;
        }
        // The hull receives the feet every walking tick, even when the step was blocked.
        h.ownWalk(feet);
        // 没动的时候不发
        if (!(sent != null && sent.m_82557_(feet) <= 1.0E-8)) {
            sent = feet;
            ShipNet.sendWalk(new ShipNet.Walk(false, feet.f_82479_, feet.f_82480_, feet.f_82481_));
        }
    }

    /**
     * 在甲板上行走时, 使用键不交给原版处理, 也不挥手, 改为向服务端发一个交互包.
     */
    @SubscribeEvent
    public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.isUseItem() && mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof HullDeck.Walkable h
                && h.walking(mc.f_91074_.m_20148_())) {
            // Cancelling and disabling the swing stops the vanilla use action and the hand
            // animation. The Walk carries true with zero coordinates to mark an interaction rather
            // than a position.
            event.setCanceled(true);
            event.setSwingHand(false);
            ShipNet.sendWalk(new ShipNet.Walk(true, 0.0, 0.0, 0.0));
        }
    }

    /** 记下正在画的、坐在船体上的玩家, 供 ShipHull 使用 */
    @SubscribeEvent
    public static void onDrawPre(RenderLivingEvent.Pre<?, ?> event) {
        if (event.getEntity() instanceof Player rider && rider.m_20202_() instanceof ShipHull) {
            // Set only for players riding a ShipHull. onDrawPost clears it only for the same
            // entity, so drawing other entities in between does not clear it.
            ShipHull.drawing = rider;
        }
    }

    /** 画完这个玩家就清掉记录 */
    @SubscribeEvent
    public static void onDrawPost(RenderLivingEvent.Post<?, ?> event) {
        if (ShipHull.drawing == event.getEntity()) ShipHull.drawing = null;
    }
}
