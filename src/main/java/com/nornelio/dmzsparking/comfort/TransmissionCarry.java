package com.nornelio.dmzsparking.comfort;

import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.util.ITTeleportHelper;
import com.nornelio.dmzsparking.companion.Companions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Takes nearby party members and companions along when a player arrives by
 * Instant Transmission. How many may come grows with the skill level, is
 * capped by the config, and each one costs a share of the caster's max ki.
 */
public final class TransmissionCarry {

    /** Classes whose presence on the call stack marks a transmission travel. */
    private static final Set<String> TRAVELS = Set.of(
            "com.dragonminez.common.network.C2S." + "InstantTransmissionTravelC2S",
            "com.dragonminez.common.network.C2S." + "InstantTransmissionTravelToPlayerC2S",
            "com.nornelio.dmzsparking.fighter." + "FighterTransmission");

    /** How far from the departure point companions are gathered. */
    private static final double COMPANION_REACH = 32.0;

    /** One passenger per levelsPer skill levels, capped at most; 0 when any input is off. */
    public static int passengers(int skillLevel, int levelsPer, int most) {
        // A zero or negative input gives no passengers; this also keeps levelsPer from ever being
        // a divisor of zero.
        if (skillLevel <= 0 || levelsPer <= 0 || most <= 0) return 0;
        // Integer division rounds down: skill 5 at 2 levels each gives 2, and skill 10 gives 5,
        // which a most of 4 cuts to 4.
        return Math.min(most, skillLevel / levelsPer);
    }

    /** How many of the wanted passengers the current ki pays for, at percent of max ki each. */
    public static int affordable(int wanted, double ki, double maxKi, int percent) {
        if (wanted <= 0) return 0;
        // A zero percent or no max ki makes passengers free, so every wanted one is affordable.
        if (percent <= 0 || maxKi <= 0.0) return wanted;
        // For example, max ki 1000 at 5 percent costs 50 ki per passenger.
        double each = maxKi * percent / 100.0;
        // Ki 100 at 50 each pays floor(2.0) = 2, which is then capped by wanted. Negative ki
        // rounds to a negative count, and the max turns that into 0.
        return (int) Math.max(0L, Math.min(wanted, (long) Math.floor(ki / each)));
    }

    /** Where and in which server tick the user left. */
    private record Departure(net.minecraft.server.level.ServerLevel level,
                             net.minecraft.world.phys.Vec3 at, int tick) {}

    /** Departures waiting for their arrival. */
    private static final java.util.Map<java.util.UUID, Departure> LEFT =
            new java.util.concurrent.ConcurrentHashMap<>();

    private TransmissionCarry() {}

    /**
     * Set while riders are moved, so their own teleports are neither recorded
     * as departures nor treated as arrivals.
     */
    private static boolean carrying;

    /** Whether the current teleport was started by one of the transmission travels. */
    private static boolean travel() {
        // This is true when any frame on the current thread's stack belongs to one of the TRAVELS
        // classes.
        return StackWalker.getInstance()
                .walk(frames -> frames.anyMatch(f -> TRAVELS.contains(f.getClassName())));
    }

    /** Records the departure when the teleport comes from a transmission travel. */
    public static void depart(net.minecraft.server.level.ServerPlayer user) {
        // Teleports of riders being moved by arrive are neither departures nor arrivals.
        if (carrying) return;
        // With the feature off nothing is recorded, so arrive finds no departure and does nothing.
        if (!ComfortConfig.carryOn() || ComfortConfig.carryMax() <= 0) return;
        if (!travel()) return;
        // Each player keeps one departure, and a newer one replaces the older.
        LEFT.put(user.m_20148_(),
                new Departure(user.m_284548_(), user.m_20182_(),
                        user.f_8924_.m_129921_()));
    }

    /** Moves the riders beside the user and pays the ki for everyone taken. */
    public static void arrive(net.minecraft.server.level.ServerPlayer user) {
        if (carrying) return;
        // The departure is removed before the tick test, so a stale one is dropped and never
        // matched later.
        Departure left = LEFT.remove(user.m_20148_());
        if (left == null) return;
        // Only an arrival in the same server tick as its departure counts.
        if (left.tick() != user.f_8924_.m_129921_()) return;

        var data = com.dragonminez.common.stats.StatsProvider
                .<com.dragonminez.common.stats.StatsData>get(
                        com.dragonminez.common.stats.StatsCapability.INSTANCE, user).orElse(null);
        // Without stats the skill is 0, so passengers gives 0 and the method returns below.
        int skill = data == null ? 0
                : data.getSkills().getSkillLevel("instant_transmission");
        int most = passengers(skill, ComfortConfig.carryLevels(), ComfortConfig.carryMax());
        // No more passengers than the current ki can pay for.
        if (data != null)
            most = affordable(most, data.getResources().getCurrentEnergy(),
                    data.getMaxEnergy(), ComfortConfig.carryKiPercent());
        if (most <= 0) return;

        List<net.minecraft.server.level.ServerPlayer> party = riders(user, left);
        var to = user.m_284548_();
        int carried = 0;
        // The ring step advances even when a spot is refused, so no spot is tried twice in a row.
        int ring = 0;
        java.util.List<String> names = new java.util.ArrayList<>();
        // This is set before the first rider moves. The finally block clears it again even if a
        // teleport throws.
        carrying = true;
        try {
            for (var rider : party) {
                if (carried >= most) break;
                BlockPos spot = beside(to, user, ring++);
                // A rider with no safe spot is skipped, is not counted, and leaves the place for
                // the next nearest rider.
                if (spot == null) continue;
                rider.m_8127_();
                ITTeleportHelper.departVfx(rider,
                        com.dragonminez.common.init.MainSounds.TP.get());
                // Riders land on the centre of the block, at +0.5 on x and z.
                rider.m_8999_(to, spot.m_123341_() + 0.5, spot.m_123342_(),
                        spot.m_123343_() + 0.5, user.m_146908_(), rider.m_146909_());
                ITTeleportHelper.arriveVfx(rider,
                        com.dragonminez.common.init.MainSounds.TP.get());

                // Tell the rider who took them along.
                rider.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                        "message.dmzsparking.transmission.taken",
                        user.m_7755_()).m_130940_(net.minecraft.ChatFormatting.AQUA));
                names.add(rider.m_36316_().getName());
                carried++;
            }
        } finally {
            carrying = false;
        }

        // Companions fill the places the players left free.
        int companions = Companions.bringAlong(user, left.level(), left.at(),
                COMPANION_REACH, most - carried);
        // The ki charge below covers this total, players and companions together.
        int total = carried + companions;

        // The ki is paid for everyone moved, companions included.
        if (total > 0 && data != null && ComfortConfig.carryKiPercent() > 0)
            data.getResources().removeEnergy((float)
                    (data.getMaxEnergy() * ComfortConfig.carryKiPercent() / 100.0 * total));
        if (total > 0) {
            com.nornelio.dmzsparking.DMZSparking.LOGGER.info("[Transmission] {} took {} "
                    + "along (skill {}, at most {}): players {}, companions {}.",
                    user.m_36316_().getName(), total, skill, most, names, companions);
        }
    }

    /** Living, non-spectating party members near the departure point, nearest first. */
    private static List<net.minecraft.server.level.ServerPlayer> riders(
            net.minecraft.server.level.ServerPlayer user, Departure left) {
        List<net.minecraft.server.level.ServerPlayer> out = new ArrayList<>();
        // A user outside any party takes no players, though companions can still come.
        if (!PartyManager.isInParty(user)) return out;
        double reach = ComfortConfig.carryReach();
        for (var one : PartyManager.getAllPartyMembers(user)) {
            // The user is skipped whether matched by identity or by UUID.
            if (one == user || one.m_20148_().equals(user.m_20148_())) continue;
            if (!one.m_6084_() || one.m_5833_()) continue;
            if (one.m_9236_() != left.level()) continue;
            // Squared distances are compared, so a reach of 10 allows a squared distance of up to
            // 100.
            if (one.m_20182_().m_82557_(left.at()) > reach * reach) continue;
            // Tournament entrants stay where they are.
            if (com.dragonminez.server.world.tournament.Tournament.Manager.isEntered(one)) continue;
            out.add(one);
        }
        // Sorting by squared distance gives the same order as sorting by distance, so the nearest
        // riders are taken first when the cap applies.
        out.sort(java.util.Comparator.comparingDouble(
                (var p) -> p.m_20182_().m_82557_(left.at())));
        return out;
    }

    /** The n-th spot of a six-step ring around the user, made safe by the teleport helper. */
    private static BlockPos beside(net.minecraft.server.level.ServerLevel level,
                                   net.minecraft.server.level.ServerPlayer user, int n) {
        // Each step is 60 degrees and the ring has a radius of 2 blocks. Step 6 lands on step 0
        // again, so a seventh rider reuses the first spot.
        double angle = n * (Math.PI / 3.0) + Math.toRadians(user.m_146908_());
        BlockPos around = BlockPos.m_274561_(
                user.m_20185_() + Math.cos(angle) * 2.0, user.m_20186_(),
                user.m_20189_() + Math.sin(angle) * 2.0);
        // This may give null, and the caller then skips the rider.
        return ITTeleportHelper.findSafeTeleportPos(level, around);
    }

    /**
     * These are self-tests; the list is empty when every case holds.
     */
    public static List<String> check() {
        List<String> out = new ArrayList<>();
        // One per levels-per step, and capped.
        if (passengers(5, 2, 4) != 2 || passengers(10, 2, 4) != 4
                || passengers(1, 2, 4) != 0 || passengers(10, 2, 0) != 0
                || passengers(0, 2, 4) != 0 || passengers(9, 3, 8) != 3)
            out.add("transmission passengers: not one per levels-per step, capped by the most, 0 when off");
        // The ki pays floor(ki / share) passengers, and a zero percent is free.
        if (affordable(3, 100.0, 1000.0, 5) != 2 // ki 100 pays two 50-ki riders
                || affordable(3, 0.0, 1000.0, 0) != 3    // free
                || affordable(3, 40.0, 1000.0, 5) != 0   // too empty for one
                || affordable(0, 1000.0, 1000.0, 5) != 0
                || affordable(2, 1000.0, 1000.0, 100) != 1)
            out.add("transmission passengers: the ki share does not pay exactly floor(ki / (max x percent)), or free is not free");
        return out;
    }
}
