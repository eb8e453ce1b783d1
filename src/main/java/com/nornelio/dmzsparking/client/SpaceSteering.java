package com.nornelio.dmzsparking.client;

import com.dragonminez.client.util.KeyBinds;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.travel.TravelPod;
import com.nornelio.dmzsparking.vehicle.HullDeck;
import com.nornelio.dmzsparking.vehicle.ShipNet;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side steering of a travel pod: movement input, dismount handling and the
 * run-up charge for a far-course jump.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class SpaceSteering {

    private SpaceSteering() {}

    /**
     * Starts at 0, so the first hint appears only once the world's game time has reached 40.
     */
    private static long told;           // last time the stay-seated hint was shown
    private static long askedOut;       // last time the steering control request was sent
    // Tick of the first sneak of a break-off; half of Long.MIN_VALUE so "now - breakOffAsked" cannot overflow
    private static long breakOffAsked = Long.MIN_VALUE / 2;
    private static boolean sneakWas;
    private static final long BREAK_OFF_TICKS = 60L;

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getEntity() != mc.f_91074_ || mc.f_91074_ == null) return;
        if (!(mc.f_91074_.m_20202_() instanceof TravelPod)) return;

        // Capture the sneak (dismount) key and swallow it.
        boolean wantsOff = event.getInput().f_108573_;
        // Cleared so the sneak never reaches the normal dismount; only this handler acts on it.
        event.getInput().f_108573_ = false;
        TravelPod pod = (TravelPod) mc.f_91074_.m_20202_();
        Input in = event.getInput();

        // Steering at the helm while the pod holds or charges asks the server for control.
        boolean steering = pod.atHelm(mc.f_91074_) && (Math.abs(in.f_108567_) > 0.01F
                || Math.abs(in.f_108566_) > 0.01F || in.f_108572_
                || KeyBinds.SECOND_FUNCTION_KEY.m_90857_());
        boolean waiting = pod.mode() == TravelPod.Mode.HOLD || pod.mode() == TravelPod.Mode.CHARGE;

        // Throttled to one request per 20 ticks while the steering input is held, and never while
        // a screen is open.
        if (steering && mc.f_91080_ == null && waiting && mc.f_91073_ != null
                && mc.f_91073_.m_46467_() - askedOut >= 20L) {
            askedOut = mc.f_91073_.m_46467_();
            SparkingNetwork.sendSpaceControl(2);
        }

        // On a walkable hull deck, a fresh sneak stands you up to walk the deck.
        boolean freshSneak = wantsOff && !sneakWas;
        // Updated before any early return, so a held sneak counts as fresh only on its first tick.
        sneakWas = wantsOff;
        // Standing up takes priority over breaking off and clears any half-asked break-off.
        if (freshSneak && mc.f_91080_ == null && standsUp(pod, mc.f_91074_)) {
            breakOffAsked = Long.MIN_VALUE / 2;
            ShipNet.sendWalk(new ShipNet.Walk(true, 0, 0, 0));
            return;
        }

        // Mid-voyage, breaking off has to be asked twice within BREAK_OFF_TICKS.
        if (pod.voyaging() && mc.f_91073_ != null && mc.f_91080_ == null) {
            long now = mc.f_91073_.m_46467_();
            // Example: first sneak at tick 1000, a second at tick 1060 breaks off, while one at
            // tick 1061 only re-asks. After a reset, now minus the sentinel is far above 60, so
            // the next sneak is always a first ask.
            if (freshSneak && now - breakOffAsked <= BREAK_OFF_TICKS) {
                breakOffAsked = Long.MIN_VALUE / 2;
                SparkingNetwork.sendSpaceControl(2);
            } else if (freshSneak) {
                breakOffAsked = now;
                mc.f_91074_.m_5661_(Component.m_237110_(
                        "message.dmzsparking.travel.voyage.break_off_ask",
                        mc.f_91066_.f_92090_.m_90863_())
                        .m_130940_(ChatFormatting.GOLD), true);
            }
            // Mid-voyage the stay-seated hint is never shown.
            return;
        }

        // At the helm, sneaking does not get you off; remind the player, at most every 40 ticks.
        if (wantsOff && pod.atHelm(mc.f_91074_) && mc.f_91073_ != null
                && mc.f_91073_.m_46467_() - told >= 40L) {
            told = mc.f_91073_.m_46467_();
            mc.f_91074_.m_5661_(Component.m_237115_("message.dmzsparking.travel.stay_seated")
                            .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /** Whether the pod is a walkable deck the player is not yet walking on. */
    static boolean standsUp(TravelPod pod, net.minecraft.client.player.LocalPlayer player) {
        return pod instanceof HullDeck.Walkable w && !w.walking(player.m_20148_()) && w.deck() != null;
    }

    /** Fly it. */
    public static void steer(TravelPod pod) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || player.m_20202_() != pod) return;

        Input in = player.f_108618_;
        // If a menu is open, you are not flying — you are in a menu.
        boolean free = mc.f_91080_ == null;
        double fwd = free ? in.f_108567_ : 0;
        // Strafe is inverted.
        double strafe = free ? -in.f_108566_ : 0;
        // Jump gives +1 and the second-function key gives -1, so holding both gives 0.
        double rise = free ? (in.f_108572_ ? 1 : 0) - (KeyBinds.SECOND_FUNCTION_KEY.m_90857_() ? 1 : 0) : 0;

        pod.applySteer(player.m_20154_(), fwd, strafe, rise);
        runUp(pod, player, free && fwd > 0.5);
    }

    // The run-up: charges while aimed at a far target at full throttle, and asks for the jump once full.
    private static final int RUN_UP_TICKS = 60; // three seconds
    private static int charge;
    private static boolean asked;
    private static int chargedFor = -1;
    private static StarSystem.Blocker blocker;

    private static void runUp(TravelPod pod, net.minecraft.client.player.LocalPlayer player, boolean full) {
        StarSystem.Body target = pod.target();
        int id = pod.m_19879_();
        // Charge state is static and belongs to one pod; boarding a pod with another entity id
        // starts from zero.
        if (id != chargedFor) {
            chargedFor = id;
            charge = 0;
            asked = false;
        }

        // Something may stand in the way of the departure.
        boolean far = target != null && StarSystem.farCourse(target, pod.m_20182_());
        // The lookahead shrinks as the charge grows: 540 at charge 0, 270 at 30 and 0 when full.
        blocker = far ? StarSystem.departureBlocker(pod.m_20182_(),
                StarSystem.jumpDirection(target, pod.m_20182_()),
                (RUN_UP_TICKS - charge) * 9.0, player.m_9236_().m_46468_(), 0) : null;
        boolean ready = full && far && blocker == null
                && StarSystem.aimed(player.m_20154_(),
                    StarSystem.jumpDirection(target, pod.m_20182_()));

        // Any tick that is not ready drops the charge, so 60 unbroken ready ticks are needed.
        if (!ready) {
            charge = 0;
            asked = false;
            return;
        }
        charge = Math.min(RUN_UP_TICKS, charge + 1);
        // The jump request is sent once per full charge and is re-armed only after the charge
        // resets.
        if (charge >= RUN_UP_TICKS && !asked) {
            asked = true;
            SparkingNetwork.sendSpaceControl(3);
        }
    }

    /** Where the charge stands, 0 to 1, for whatever is drawing it. */
    public static double runUpShare(TravelPod pod) {
        // Example: a charge of 30 gives 0.5. A pod other than the charged one reads 0.
        return pod.m_19879_() == chargedFor ? charge / (double) RUN_UP_TICKS : 0;
    }

    /** What is in the way, if anything — so the cockpit can say so. */
    public static StarSystem.Blocker blocker(TravelPod pod) {
        return pod.m_19879_() == chargedFor ? blocker : null;
    }
}
