package com.nornelio.dmzsparking.testbau.rumpf;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the test hulls: carries the local player along with the hull
 * she stands on, lifts feet that sank into a deck back onto it, and logs what
 * the client sees (boarding, leaving, snaps, server corrections, traces).
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class HullClient {

    // VARIABLES

        /** The hull that carried the player in the last tick. */
        private static TestHull riding;

    // METHODS

        private HullClient() {}

        @SubscribeEvent
        public static void onPlayerTick(final TickEvent.PlayerTickEvent event) {
            // Only the client-side tick of the local player is handled, and only while a level is
            // loaded.
            if (event.side != LogicalSide.CLIENT) return;
            final Minecraft minecraft = Minecraft.m_91087_();
            if (event.player != minecraft.f_91074_ || minecraft.f_91073_ == null) return;

            // The END phase runs after the player's own move. The rest of this method runs before
            // it, so the carry lands first.
            if (event.phase == TickEvent.Phase.END) {
                afterMove(minecraft.f_91074_, minecraft.f_91073_);
                return;
            }

            final LocalPlayer player = minecraft.f_91074_;
            final ClientLevel level = minecraft.f_91073_;

            // This must come before anything moves the player this tick, because it compares her
            // position with where the last tick ended.
            corrected(player, level);

            final List<TestHull> hulls = HullRegistry.in(level);
            // Both are cleared so that a hull showing up later starts fresh instead of looking
            // like the old carrier.
            if (hulls.isEmpty()) { riding = null; lastCarrier = null; return; }

            final boolean free = !player.m_5833_() && !player.m_20159_();
            TestHull carrier = null;
            Vec3 step = Vec3.f_82478_;
            for (final TestHull hull : hulls) {
                // The previous pose is read before applyTime advances the hull, because the carry
                // maps her feet from that pose onto the new one.
                final Vec3 fromCentre = hull.carriedCentre;
                final int fromQuarter = hull.carriedQuarter;
                // A hull that applyTime rejects keeps its old carried pose for the next tick.
                if (!hull.applyTime(hull.clientNow())) continue;
                // carried along by the hull she stood on at its previous pose
                if (carrier == null && free && fromCentre != null) {
                    final Vec3 feet = player.m_20182_();
                    if (hull.aboard(HullRules.toHull(feet, fromCentre, fromQuarter))) {
                        final Vec3 moved = HullRules.carry(feet, fromCentre, fromQuarter, hull.centre(), hull.quarter());
                        player.m_6034_(moved.f_82479_, moved.f_82480_, moved.f_82481_);
                        // Counted in quarter turns, 90 degrees each. Going from quarter 3 to 0
                        // gives -3, which is -270 degrees, the same heading as +90.
                        final int turned = hull.quarter() - fromQuarter;
                        if (turned != 0) player.m_146922_(player.m_146908_() + 90f * turned);
                        carrier = hull;
                        step = moved.m_82546_(feet);
                    }
                }
                // This is recorded for every hull that was applied, carrier or not, so next tick
                // starts from this pose.
                hull.carriedCentre = hull.centre();
                hull.carriedQuarter = hull.quarter();
            }
            if (free) {
                for (final TestHull hull : hulls) {
                    if (!hull.placed()) continue;
                    final Vec3 rel = HullRules.toHull(player.m_20182_(), hull.centre(), hull.quarter());
                    if (hull.snaps(rel)) {
                        // feet sank into the deck: lift them onto it and stop falling
                        final double sunk = hull.floorTop() - player.m_20186_();
                        player.m_6034_(player.m_20185_(), hull.floorTop(), player.m_20189_());
                        // Only a downward speed is cleared; horizontal speed and an upward jump
                        // are kept.
                        if (player.m_20184_().f_82480_ < 0)
                            player.m_20256_(player.m_20184_().m_82542_(1, 0, 1));
                        player.m_183634_();
                        // at most one snap line per second
                        final long now = level.m_46467_();
                        // 20 ticks make one second. MIN_VALUE means nothing has been logged yet,
                        // and the explicit check avoids the overflow of subtracting it.
                        if (hull.logging() && (lastSnapLine == Long.MIN_VALUE || now - lastSnapLine >= 20)) {
                            lastSnapLine = now;
                            DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                                    "[Hull] client snap: feet were %.4f under the deck - lifted. %s",
                                    sunk, line(player, level, hull, step)
                            ));
                        }
                        // A snap counts as boarding only when no hull carried her this tick.
                        if (carrier == null) carrier = hull;
                        // At most one hull lifts her per tick.
                        break;
                    }
                }
            }
            // Boarding and leaving are logged only when the carrier changes.
            if (carrier != riding) {
                if (carrier != null)
                    DMZSparking.LOGGER.info("[Hull] client boarded: {}", line(player, level, carrier, step));
                else if (riding != null && !riding.m_213877_())
                    DMZSparking.LOGGER.info("[Hull] client left: {}", line(player, level, riding, step));
                riding = carrier;
            }
            lastStep = step;
            lastCarrier = carrier;

            // keep DragonMineZ' walk check from taking the carried step for walking
            if (step.m_165925_() > 0) DmzMoving.carried(player, step);
        }

        private static Vec3 lastStep = Vec3.f_82478_;

        /** Player position at the end of the last tick, to spot corrections by the server. */
        private static Vec3 lastEnd;

        private static int corrections;

        /** The carrier of the last tick, for the periodic line in {@link #afterMove}. */
        private static TestHull lastCarrier;

        private static void corrected(final LocalPlayer player, final ClientLevel level) {
            final Vec3 end = lastEnd;
            // Cleared on every read, so a tick without an END phase is never compared against a
            // stale end position.
            lastEnd = null;
            if (end == null) return;               // first tick
            if (riding == null || riding.m_213877_()) return;
            // Tiny differences are ignored. The log takes the square root of the same value, so
            // 1e-8 here is 1e-4 there.
            if (player.m_20182_().m_82557_(end) < 1e-8) return;

            corrections++;
            if (riding.logging()) DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                "[Hull] client corrected by the server (#%d): moved %.4f between ticks. %s",
                corrections, Math.sqrt(player.m_20182_().m_82557_(end)), line(player, level, riding, lastStep)
            ));
        }

        /**
         * Runs after the player has moved: remembers where she ended up, traces
         * the nearby hulls that ask for it and logs the carrier's line once a second.
         */
        private static void afterMove(final LocalPlayer player, final ClientLevel level) {
            // Read back at the start of the next tick by corrected.
            lastEnd = player.m_20182_();
            final List<TestHull> hulls = HullRegistry.in(level);
            if (hulls.isEmpty()) return;
            final long now = level.m_46467_();
            for (final TestHull hull : hulls) {
                if (!hull.placed()) continue;
                // Only hulls near the player are traced.
                if (hull.tracing(now) && player.m_20238_(hull.centre()) < 1024.0) {
                    DMZSparking.LOGGER.info("[Hull] {}", HullServer.trace(
                            "client", player.m_36316_().getName(), player.m_20182_(),
                            player.m_20096_(),
                            !level.m_183134_(player, player.m_20191_().m_82406_(1.0e-5)).isEmpty(),
                            hull, now, hull.clientNow()
                    ));
                }
            }
            final TestHull carrier = lastCarrier;
            // Fires on game times that are multiples of 20, which is one line per second.
            if (carrier != null && !carrier.m_213877_() && carrier.logging() && carrier.running() && now % 20 == 0) {
                DMZSparking.LOGGER.info("[Hull] {}", line(player, level, carrier, lastStep));
            }
        }

        /**
         * One log line with the player's and the hull's state: positions, the
         * blocks around her feet, movement and what the boarding rules say.
         */
        static String line(final LocalPlayer player, final ClientLevel level, final TestHull hull, final Vec3 step) {
            final Vec3 feet = player.m_20182_();
            final Vec3 rel = HullRules.toHull(feet, hull.centre(), hull.quarter());
            final BlockPos at = BlockPos.m_274446_(feet);
            // The box is grown slightly so that touching the hull also counts as being in it.
            final boolean inHull = !level.m_183134_(player, player.m_20191_().m_82406_(1.0e-5)).isEmpty();
            return String.format(Locale.ROOT,
                "client %s t=%d hullT=%d centre=(%s) q=%d leg=%s "
                    + "| feet=(%s) rel=(%s) floorTop=%.4f feet-floorTop=%.4f carried=(%s) "
                    + "| below=%s feet=%s head=%s deckBelow=%s | onGround=%s vy=%.4f fall=%.3f "
                    + "| rule aboard=%s snap=%s boxInHull=%s | chunk=%d,%d",
                player.m_36316_().getName(), level.m_46467_(), hull.clientNow(),
                HullServer.vec(hull.centre()), hull.quarter(), HullProgram.LEGS.get(hull.pose().leg()).name(),
                HullServer.vec(feet), HullServer.vec(rel), hull.floorTop(), feet.f_82480_ - hull.floorTop(), HullServer.vec(step),
                HullServer.block(level, at.m_7495_()), HullServer.block(level, at),
                HullServer.block(level, at.m_6630_(2)), HullServer.deckBelow(hull, feet),
                player.m_20096_(), player.m_20184_().f_82480_, player.f_19789_,
                hull.aboard(rel), hull.snaps(rel), inHull,
                player.m_146902_().f_45578_, player.m_146902_().f_45579_
            );
        }

        /** Game time of the last snap line; keeps it to one per second. */
        private static long lastSnapLine = Long.MIN_VALUE;

        // RENDERER

        /** Registers the renderers of the hull entities. */
        @Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
        public static final class Renderers {
            private Renderers() {}
            @SubscribeEvent
            public static void onRegisterRenderers(final EntityRenderersEvent.RegisterRenderers event) {
                // Both entity types share the same renderer.
                event.registerEntityRenderer(HullEntities.type(), TestHullRenderer::new);
                event.registerEntityRenderer(HullEntities.podType(), TestHullRenderer::new);
            }
        }
}
