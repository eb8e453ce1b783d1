/*
 * Decides whether a wish batch may proceed by running each revive pick against private copies of
 * the shared-revival sessions and offline-death data, so the real ones stay untouched. allow
 * defers first to the planet and own-wish refusals, then feeds every counted revive pick to one
 * Trial in order. Because the Trial keeps its claims and marks, later picks see what earlier ones
 * took. check builds sessions and saves by hand and reports each broken expectation.
 */
package com.nornelio.dmzsparking.living;

import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.ReviveWish;
import com.nornelio.dmzsparking.companion.OwnWishes;
import com.nornelio.dmzsparking.galaxy.PlanetWish;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/// Checks revive wishes on copied state, so a wish that would fail never touches the real sessions or saves.
public final class RevivalPreflight {
    private RevivalPreflight() {}

    /**
     * targets is indexed by position in picks, not by wish index. A failed revive pick stops the
     * loop, tells the wisher in red to retry and refreshes their shared-revival state.
     */
    public static boolean allow(
        ServerPlayer wisher, List<Wish> wishes, int amount, List<Integer> picks, List<List<UUID>> targets
    ) {
        if (PlanetWish.refused(wisher, wishes, picks)) return false;
        if (OwnWishes.refused(wisher, wishes, picks)) return false;
        // A batch with no valid revive pick that takes targets is allowed without building a
        // trial.
        boolean mayCommit = picks.stream()
            .filter(Objects::nonNull)
            .filter(index -> index >= 0 && index < wishes.size()).map(wishes::get)
            .noneMatch(wish -> wish instanceof ReviveWish w && w.getMaxTargets() > 0);
        if (mayCommit) return true;
        MinecraftServer server = wisher.m_20194_();
        if (server == null) return false;
        People people = People.of(server);
        // The server tick count is the clock that session expiry is checked against. state maps a
        // key to that person's said(), or to null when People has nobody for it.
        Trial trial = new Trial(
            SharedRevival.SESSIONS, OfflineRevival.of(server), wisher.m_20148_(), server.m_129921_(),
            id -> server.m_6846_().m_11259_(id) != null,
            id -> {
                ServerPlayer target = server.m_6846_().m_11259_(id);
                return target != null && GrantWishC2S.isRevivable(target);
            },
            safe -> {
                People.Person person = people.get(safe);
                return person == null ? null : person.said();
            }
        );
        // Holds non-repeatable wish indices already counted, so a repeat is skipped without using
        // a slot: with amount 2, picks [0, 0, 1] and wish 0 not repeatable, the loop counts 0,
        // skips the second 0, then counts 1.
        Set<Integer> sequential = new HashSet<>();
        int slots = Math.max(0, amount);
        for (int i = 0; i < picks.size() && slots > 0; i++) {
            Integer index = picks.get(i);
            if (index == null || index < 0 || index >= wishes.size()) continue;
            Wish wish = wishes.get(index);
            if (!wish.isRepeatable() && !sequential.add(index)) continue;
            slots--;
            if (wish instanceof ReviveWish w && w.getMaxTargets() > 0) {
                // A pick with no targets row gets an empty list, which accepts always rejects.
                List<UUID> rows = i < targets.size() ? targets.get(i) : List.of();
                if (!trial.accepts(rows, w.getMaxTargets())) {
                    wisher.m_213846_(Component.m_237115_("wish.dmzsparking.revive_shared.retry")
                        .m_130940_(ChatFormatting.RED));
                    SharedRevival.refresh(wisher);
                    return false;
                }
            }
        }
        return true;
    }

    /// Self-test of the preflight; returns a description of each expectation that failed.
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Only connected passes online and revivable; resident is held by the wisher's session
        // until tick 100, missing and peer are offline dead, and the trial clock is 10.
        UUID wisher = new UUID(4, 1), missing = new UUID(4, 2),
            peer = new UUID(4, 3), resident = new UUID(4, 4),
            connected = new UUID(4, 5);
        SharedRevival.Sessions sessions = new SharedRevival.Sessions();
        SharedRevival.Session should = new SharedRevival.Session();
        should.keys.put(resident, "vegeta:probe"); should.expires = 100;
        sessions.byPlayer.put(wisher, should);
        OfflineRevival data = new OfflineRevival();
        data.dead.put(missing, new OfflineRevival.Dead("Gone", 1));
        data.dead.put(peer, new OfflineRevival.Dead("Other", 2));
        Function<String, String> connectedOnly = key -> "tot";
        Supplier<Trial> make = () -> new Trial(
            sessions, data, wisher, 10, connected::equals, connected::equals, connectedOnly);

        Trial accepted = make.get();
        if (!accepted.accepts(List.of(connected, resident, missing), 3)) wrong.add("mixed valid revival rejected");
        if (!data.marks.isEmpty() || !should.claimed.isEmpty()) wrong.add("preflight mutates real save/session");
        // This trial already took missing and resident above, so asking for them again must fail.
        if (accepted.accepts(List.of(missing), 1) || accepted.accepts(List.of(resident), 1))
            wrong.add("duplicate wish admitted");
        // Marks missing in the real save, so a fresh trial copied from it must refuse missing.
        OfflineRevival.REAL.mark(data, List.of(missing), id -> false, 1,
            id -> new OfflineRevival.Mark("Gone", "A", wisher, "shenron", 1, 10));
        if (make.get().accepts(List.of(missing), 1)) wrong.add("second stale wish would consume dragon");

        Trial atomic = make.get();
        // A later refused batch on the same trial must not push the earlier peer mark into the
        // real save.
        if (!atomic.accepts(List.of(peer), 1) || atomic.accepts(List.of(new UUID(4, 99)), 1)
            || data.marks.containsKey(peer)) wrong.add("rejected batch leaks an earlier mark");
        if (make.get().accepts(List.of(), 1) || make.get().accepts(List.of(resident, peer), 1))
            wrong.add("empty/oversized selection admitted");
        if (!make.get().accepts(List.of(peer, peer), 1)) wrong.add("duplicate rows do not follow native deduplication");
        // Expiry 9 is before the trial clock of 10.
        should.expires = 9;
        if (make.get().accepts(List.of(resident), 1)) wrong.add("expired resident selection admitted");
        return wrong;
    }

    /**
     * Copies the wisher's session and the offline maps into new containers, so admit and mark
     * change only the copies. One instance serves one allow call or one check case.
     */
    static final class Trial {
        final SharedRevival.Sessions sessions = new SharedRevival.Sessions();
        final OfflineRevival offline = new OfflineRevival();
        final UUID wisher;
        final long now;
        final Predicate<UUID> online, revivable;
        final Function<String, String> state;

        Trial(
            SharedRevival.Sessions source, OfflineRevival data, UUID wisher, long now,
            Predicate<UUID> online, Predicate<UUID> revivable, Function<String, String> state
        ) {
            this.wisher = wisher;
            this.now = now;
            this.online = online;
            this.revivable = revivable;
            this.state = state;
            SharedRevival.Session original = source.byPlayer.get(wisher);
            if (original != null) {
                SharedRevival.Session copy = new SharedRevival.Session();
                copy.ids.putAll(original.ids);
                copy.keys.putAll(original.keys);
                copy.expires = original.expires;
                copy.claimed.addAll(original.claimed);
                copy.claimedTick = original.claimedTick;
                this.sessions.byPlayer.put(wisher, copy);
            }
            // The maps are new, but the Dead and Mark objects in them are the ones held by data.
            this.offline.dead.putAll(data.dead);
            this.offline.marks.putAll(data.marks);
        }

        /**
         * True only when each distinct id is covered by one of three routes: an online revivable
         * player, a resident admitted from the session, or an offline dead entry that gets marked.
         */
        boolean accepts(List<UUID> requested, int max) {
            if (requested == null || max <= 0) return false;
            Set<UUID> unique = new LinkedHashSet<>(requested);
            // Duplicates count once, so [a, a] fits max 1.
            if (unique.isEmpty() || unique.contains(null) || unique.size() > max) return false;
            List<UUID> players = unique.stream().filter(online).filter(revivable).toList();
            SharedRevival.Admitted residents = SharedRevival.REAL.admit(
                sessions, wisher, requested, players, online, max, now, state);
            // Gets only the capacity the first two routes left: max 3 with one player and one
            // resident leaves 1.
            OfflineRevival.Marked marked = OfflineRevival.REAL.mark(
                offline, requested, online, max - players.size() - residents.keys().size(),
                id -> {
                    OfflineRevival.Dead dead = offline.dead.get(id);
                    return new OfflineRevival.Mark(dead.name(), "preflight",
                        wisher, "preflight", dead.deaths(), now);
                });
            // If an id is covered by no route, the sum falls short of unique.size() and the
            // request fails even without a refusal.
            return residents.refused().isEmpty() && marked.refused().isEmpty()
                && players.size() + residents.keys().size() + marked.targets().size() == unique.size();
        }
    }
}
