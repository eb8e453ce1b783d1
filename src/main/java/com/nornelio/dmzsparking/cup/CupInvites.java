/*
 * Keeps, per host player, a book of open invitations and accepted guests in one static map, and
 * answers from it who belongs to which host. invite opens an entry with an expiry time and shows
 * the guest a choice card; answer moves the guest to the accepted set or out of it; revoke,
 * handedOver, logout and server stop remove entries. hostOf is the lookup the other steps share:
 * it ties each guest to one host and refuses invitations that would cross books. Expired open
 * entries are not swept; every check simply ignores them by comparing the expiry with the current
 * time.
 */
package com.nornelio.dmzsparking.cup;

import com.nornelio.dmzsparking.choice.ChoiceCard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * One host, a few guests: open invitations that expire, and the guests who
 * accepted them.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CupInvites {

    /** An invitation is valid for two minutes. */
    static final long OPEN_MILLIS = 120_000L;
    static final double REACH = 32.0;

    /**
     * open maps a guest to the wall-clock millisecond until which the invitation holds; accepted
     * holds guests who said yes. In the shown code a guest is not in both at once: answer removes
     * the open entry, and invite adds none for an accepted guest.
     */
    private static final class Book {
        final Map<UUID, Long> open = new LinkedHashMap<>();
        final Set<UUID> accepted = new LinkedHashSet<>();
    }

    /** The invitation book of each host. */
    private static final Map<UUID, CupInvites.Book> BY_HOST = new LinkedHashMap<>();

    private CupInvites() {}

    /** The host whose invitation the guest accepted or still holds, or null. */
    static UUID hostOf(UUID guest) {
        long now = System.currentTimeMillis();
        // Returns the first book in insertion order that holds the guest. Because invite refuses
        // crossing books, a guest should be found in at most one. An expired open entry counts as
        // nothing.
        for (Map.Entry<UUID, CupInvites.Book> e : BY_HOST.entrySet()) {
            Long until = e.getValue().open.get(guest);
            // The bound is inclusive: an invitation made at 1,000,000 ms lasts until 1,120,000 ms,
            // is still valid at exactly 1,120,000 and lapses at 1,120,001.
            if (e.getValue().accepted.contains(guest) || until != null && until >= now) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Whether the guest accepted the host's invitation. */
    static boolean accepted(UUID host, UUID guest) {
        CupInvites.Book list = BY_HOST.get(host);
        return list != null && list.accepted.contains(guest);
    }

    /**
     * A copy, so callers can iterate while answer, revoke or logout change the set.
     */
    static List<UUID> acceptedOf(UUID host) {
        CupInvites.Book list = BY_HOST.get(host);
        return list == null ? List.of() : new ArrayList<>(list.accepted);
    }

    /** Whether the guest holds an invitation of the host that has not expired. */
    static boolean pending(UUID host, UUID guest) {
        CupInvites.Book list = BY_HOST.get(host);
        Long until = list == null ? null : list.open.get(guest);
        return until != null && until >= System.currentTimeMillis();
    }

    /** null on success, i18n key of the refusal otherwise. */
    static String invite(ServerPlayer host, ServerPlayer guest) {
        UUID other = hostOf(guest.m_20148_());
        if (other != null && !other.equals(host.m_20148_())) {
            return "message.dmzsparking.cup.invited_elsewhere";
        }
        // A player who is himself a guest of someone, accepted or still invited, cannot host at
        // the same time.
        if (hostOf(host.m_20148_()) != null) {
            return "message.dmzsparking.cup.busy";
        }
        CupInvites.Book list = BY_HOST.computeIfAbsent(host.m_20148_(), k -> new CupInvites.Book());
        if (list.accepted.contains(guest.m_20148_())) {
            return null; // already accepted
        }
        // Inviting again before or after expiry simply resets the two-minute clock.
        list.open.put(guest.m_20148_(), System.currentTimeMillis() + OPEN_MILLIS);
        ChoiceCard.of(guest, "cup invitation")
                .speaker(host.m_7755_())
                .title(Component.m_237110_("gui.dmzsparking.choice.cup.invited", host.m_7755_()))
                .say(Component.m_237115_("gui.dmzsparking.choice.cup.how"))
                .option(Component.m_237115_("gui.dmzsparking.choice.cup.open"),
                        Component.m_237115_("gui.dmzsparking.choice.cup.open.how"), "/dmzsparking tournament")
                .ask();
        return null;
    }

    /** null on success, i18n key of the refusal otherwise. */
    static String answer(ServerPlayer guest, boolean yes) {
        UUID host = hostOf(guest.m_20148_());
        CupInvites.Book list = host == null ? null : BY_HOST.get(host);
        // A guest who already accepted may answer again; answering no then removes him from the
        // accepted set.
        if (list == null || !list.accepted.contains(guest.m_20148_()) && !pending(host, guest.m_20148_())) {
            return "message.dmzsparking.cup.no_invitation";
        }
        list.open.remove(guest.m_20148_());
        ServerPlayer hostPlayer = guest.f_8924_.m_6846_().m_11259_(host);
        if (yes) {
            list.accepted.add(guest.m_20148_());
        } else {
            list.accepted.remove(guest.m_20148_());
        }
        // The host may have logged out in between; the guest's answer is still recorded.
        if (hostPlayer != null) {
            hostPlayer.m_213846_(Component.m_237110_(
                    yes ? "message.dmzsparking.cup.guest_accepted" : "message.dmzsparking.cup.guest_declined",
                    guest.m_7755_()).m_130940_(yes ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            CupService.sendOffer(hostPlayer, null);
        }
        return null;
    }

    /** null on success, i18n key of the refusal otherwise. */
    static String revoke(ServerPlayer host, UUID guest) {
        CupInvites.Book list = BY_HOST.get(host.m_20148_());
        // Revoking works both on a pending invitation and on an accepted guest; if neither entry
        // exists the refusal key is returned.
        if (list == null || guest == null
                || list.open.remove(guest) == null && !list.accepted.remove(guest)) {
            return "message.dmzsparking.cup.no_guest";
        }
        ServerPlayer gone = host.f_8924_.m_6846_().m_11259_(guest);
        if (gone != null) {
            gone.m_213846_(Component.m_237110_("message.dmzsparking.cup.invitation_revoked", host.m_7755_())
                    .m_130940_(ChatFormatting.GRAY));
            // The guest's offer is sent again with the reason it ended.
            CupService.sendOffer(gone, "message.dmzsparking.cup.ended.revoked");
        }
        return null;
    }

    /** Drops the host's invitation book. */
    static void handedOver(UUID host) {
        BY_HOST.remove(host);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A leaving player loses his own book as host and is removed from every other host's lists
        // as a guest.
        UUID id = event.getEntity().m_20148_();
        BY_HOST.remove(id);
        for (CupInvites.Book list : BY_HOST.values()) {
            list.open.remove(id);
            list.accepted.remove(id);
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        BY_HOST.clear();
    }
}
