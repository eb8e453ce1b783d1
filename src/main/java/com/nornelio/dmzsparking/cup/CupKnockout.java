/*
 * Decides, on each player death, whether it becomes a cup knock-out, is spared, or stays a death,
 * and keeps a short booking between the two fighters of a knocked-out bout. onDeath gathers the
 * facts from DragonMineZ' tournament state and hands them to decide, which is pure so that check
 * can replay fixed cases. A knock-out books both players against each other for WINDOW_TICKS of
 * game time; during that window a deadly blow from the booked opponent is cancelled instead of
 * killing. Bookings are replaced by the next knock-out and removed on logout or server stop.
 */
package com.nornelio.dmzsparking.cup;

import com.dragonminez.server.world.tournament.Tournament;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns the rival's deadly blow in a party-less bout of our own cups into
 * DragonMineZ' knock-out: the death is cancelled and the bout is booked.
 * For 40 ticks after, a deadly blow between the two booked players is
 * spared; every other death stays a death.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CupKnockout {

    /** Two seconds. */
    static final int WINDOW_TICKS = 40;

    /**
     * NONE leaves the death untouched; KNOCK_OUT and SPARE both cancel it.
     */
    enum Verdict {
        NONE, KNOCK_OUT, SPARE
    }

    /**
     * other is the opponent of the booked bout; until is the last game tick, inclusive, in which
     * his blow is spared.
     */
    private record Booked(UUID other, long until) {}

    /**
     * Keyed by each of the two fighters, so a booking can be found from either side.
     */
    private static final Map<UUID, CupKnockout.Booked> RECENT = new ConcurrentHashMap<>();

    private CupKnockout() {}

    /**
     * The verdict on a death - pure, so the check can try it. {@code author}
     * is null for everything that is not a player.
     */
    static Verdict decide(boolean victimInBout, boolean ourRunWithoutParty, boolean authorIsRival,
            UUID author, UUID bookedOther, long bookedUntil, long now) {
        // All three facts are needed: a fall or a third player's blow in a bout, or any blow in a
        // party run or a DragonMineZ tournament, falls through.
        if (victimInBout && ourRunWithoutParty && authorIsRival) {
            return Verdict.KNOCK_OUT;
        }
        // Example: a knock-out at tick 100 books until 140; the opponent's deadly blow at 120 or
        // 140 is spared, at 141 it is a death again. A null author or a different player never
        // matches.
        if (author != null && author.equals(bookedOther) && now <= bookedUntil) {
            return Verdict.SPARE;
        }
        return Verdict.NONE;
    }

    /**
     * Highest priority lets the verdict come before other listeners act on the death, and
     * receiveCanceled lets it judge deaths another listener already cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) {
            return;
        }
        Entity author = event.getSource().m_7639_();
        UUID authorId = author instanceof ServerPlayer ? author.m_20148_() : null;
        long now = victim.m_284548_().m_46467_();

        boolean inBout = Tournament.Manager.isFighting(victim.m_20148_());
        // The run is only fetched for a fighting victim, so ours is false outside a bout.
        Tournament.Run run = inBout ? Tournament.Progress.get(victim.m_284548_()).runOf(victim.m_20148_()) : null;
        boolean ours = run != null && CupRules.ours(run.getTournamentId()) && run.getPartyId() == null;
        boolean rival = authorId != null
                && Tournament.Manager.arePvpRivals(victim.m_20148_(), authorId);
        CupKnockout.Booked booked = RECENT.get(victim.m_20148_());

        // Without a booking the bound is Long.MIN_VALUE, so no time can fall inside the window and
        // SPARE cannot be chosen.
        switch (decide(inBout, ours, rival, authorId,
                booked != null ? booked.other() : null,
                booked != null ? booked.until() : Long.MIN_VALUE, now)) {
            case KNOCK_OUT -> {
                event.setCanceled(true);
                // Both sides are booked before the knock-out call.
                RECENT.put(victim.m_20148_(), new CupKnockout.Booked(authorId, now + WINDOW_TICKS));
                // Booking in both directions means the loser's own deadly blow on the winner
                // within the window is spared as well, not just further blows on the loser.
                RECENT.put(authorId, new CupKnockout.Booked(victim.m_20148_(), now + WINDOW_TICKS));
                DMZSparking.LOGGER.info(
                        "[Cup] {} knocked out by {} in {} (no party): DragonMineZ' knockOut books the bout.",
                        victim.m_36316_().getName(), author.m_7755_().getString(), run.getTournamentId());
                Tournament.Manager.knockOut(victim);
                // Health is raised to a tenth of max health but at least 1: a max health of 20
                // gives 2, a max health of 5 gives 1.
                if (victim.m_21223_() <= 0.0F) {
                    // A knock-out is no death: the victim is kept alive.
                    victim.m_21153_(Math.max(1.0F, victim.m_21233_() * 0.1F));
                }
            }
            case SPARE -> {
                // A late deadly blow between the two booked players is spared.
                event.setCanceled(true);
                // A spared blow does not rebook: the window keeps its original end.
                victim.m_21153_(Math.max(1.0F, victim.m_21233_() * 0.1F));
                DMZSparking.LOGGER.info(
                        "[Cup] {}'s late deadly blow on {} after their bout was booked: spared, not booked again.",
                        author.m_7755_().getString(), victim.m_36316_().getName());
            }
            default -> {
                // Every other death stays a death.
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the leaving player's own entry goes; the opponent's entry pointing at him stays
        // until replaced and no longer matters once its window ends.
        RECENT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        RECENT.clear();
    }

    /** Self-check of the verdicts. */
    static List<String> check() {
        List<String> complaints = new ArrayList<>();
        // Fixed UUIDs stand for the booked rival and for an unrelated player; times are game
        // ticks.
        UUID rival = new UUID(7, 7);
        UUID other = new UUID(8, 8);
        if (decide(true, true, true, rival, null, Long.MIN_VALUE, 100) != Verdict.KNOCK_OUT) {
            complaints.add("the rival's deadly blow in a party-less cup of ours is not a knock-out");
        }
        if (decide(true, true, false, null, null, Long.MIN_VALUE, 100) != Verdict.NONE
                || decide(true, true, false, other, null, Long.MIN_VALUE, 100) != Verdict.NONE) {
            complaints.add("a fall or a third party's blow in a bout was caught - it must stay a death");
        }
        if (decide(true, false, true, rival, null, Long.MIN_VALUE, 100) != Verdict.NONE) {
            complaints.add("a party run or DragonMineZ' own tournament was caught (DragonMineZ' knock-down applies there)");
        }
        if (decide(false, false, false, rival, null, Long.MIN_VALUE, 100) != Verdict.NONE) {
            complaints.add("a death outside a bout (logout, stop, restart, after the cup) was caught");
        }
        if (decide(false, false, false, rival, rival, 140, 120) != Verdict.SPARE) {
            complaints.add("the rival's simultaneous deadly blow after the booking killed the winner");
        }
        // Only the booked opponent is spared - any other source is not
        if (decide(false, false, false, other, rival, 140, 120) != Verdict.NONE
                || decide(false, false, false, null, rival, 140, 120) != Verdict.NONE) {
            complaints.add("the window after a booking spared another source - it must not make anyone invulnerable");
        }
        if (decide(false, false, false, rival, rival, 140, 141) != Verdict.NONE) {
            complaints.add("the window after a booking outlasted its 40 ticks");
        }
        return complaints;
    }
}
