/*
 * Decides whether Shenron's and Porunga's wish lists should offer a "restore a planet" command
 * wish, and adds or removes it to match. The wish is wanted while PlanetFate reports a restorable
 * planet or NamekFate reports any shut state. `withEntry` edits a copy of the map and returns the
 * same map instance when nothing changes, and `refresh` relies on that identity to skip storing
 * and syncing. `refresh` writes changed lists back to DragonWishRegistry and sends them to every
 * online player. `refused` blocks picking the wish when it has nothing to do, and `check` is a
 * self-test of `withEntry`.
 */
package com.nornelio.dmzsparking.galaxy;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncWishesS2C;
import com.dragonminez.common.wish.DragonWishRegistry;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.CommandWish;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public final class PlanetWish {

    public static final String NAME = "wish.dmzsparking.restore_planet.name";
    public static final String DESC = "wish.dmzsparking.restore_planet.desc";

    public static final String COMMAND = "dmzsparking planetfate wish %player%";

    /**
     * Only these two keys are edited. Any other list, such as "porunga_daima" in `check`, passes
     * through untouched.
     */
    static final List<String> LISTS = List.of("shenron", "porunga");

    private PlanetWish() {}

    @Nullable
    public static Map<String, List<Wish>> lists(@Nullable MinecraftServer server,
                                                @Nullable Map<String, List<Wish>> now) {
        final boolean wanted;
        // If the fate lookups throw, the incoming map comes back as the same instance, so
        // `refresh` treats it as "no change".
        try {
            wanted = server != null && wanted(server);
        } catch (RuntimeException notYet) {
            return now;
        }
        return withEntry(now, wanted);
    }

    static boolean wanted(MinecraftServer server) {
        return !PlanetFate.restorable(server).isEmpty() || NamekFate.anyShut(server);
    }

    public static boolean refused(ServerPlayer wisher, List<Wish> available, List<Integer> indices) {
        final var server = wisher.m_20194_();
        // Null, negative or out-of-range indices are ignored. Only a valid index that points at
        // this wish counts as choosing it.
        final boolean chosen = indices.stream().anyMatch(i -> i != null && i >= 0 && i < available.size()
                && isOurs(available.get(i)));
        // Returning false lets the wish proceed. A missing server never blocks it.
        if (!chosen || server == null) {
            return false;
        }
        // The wish stays allowed if any planet is restorable or the wisher's Namek group is
        // non-empty. Only when both are empty is it refused.
        if (!PlanetFate.restorable(server).isEmpty() || !NamekFate.group(wisher).isEmpty()) {
            return false;
        }
        wisher.m_213846_(Component.m_237115_(
                "message.dmzsparking.namek.wish_nothing").m_130940_(ChatFormatting.RED));
        return true;
    }

    static Map<String, List<Wish>> withEntry(@Nullable Map<String, List<Wish>> now, boolean wanted) {
        if (now == null) {
            return null;
        }
        // Copy-on-write: `out` stays null until the first list really changes, so an unchanged
        // input is returned as the very same object.
        Map<String, List<Wish>> out = null;
        for (String dragon : LISTS) {
            final var list = now.get(dragon);
            if (list == null) {
                continue;
            }
            final boolean has = list.stream().anyMatch(PlanetWish::isOurs);
            // Example: wanted=true and Shenron's list already holds the wish, so has == wanted and
            // that list is skipped.
            if (has == wanted) {
                continue;
            }
            // The source list is copied rather than edited in place, so the caller's map and lists
            // are never mutated.
            final var changed = new java.util.ArrayList<>(list);
            if (wanted) {
                // The wish is appended, so it always sits after the dragon's existing wishes.
                changed.add(new CommandWish(NAME, DESC, new String[]{COMMAND}));
            } else {
                changed.removeIf(PlanetWish::isOurs);
            }
            if (out == null) {
                out = new java.util.LinkedHashMap<>(now);
            }
            out.put(dragon, List.copyOf(changed));
        }
        return out == null ? now : out;
    }

    static boolean isOurs(Wish wish) {
        // Recognised by type plus name key, so a CommandWish with another name, or another wish
        // type, is never added or removed here.
        return wish instanceof CommandWish && NAME.equals(wish.getName());
    }

    public static void refresh(MinecraftServer server) {
        try {
            final var now = DragonWishRegistry.getServerWishes();
            final var with = lists(server, now);
            // The same instance means nothing changed, and null means there were no lists. Either
            // way nothing is stored or sent.
            if (with == now || with == null) {
                return;
            }
            DragonWishRegistry.setServerWishes(with);
            // Each online player gets the registry's lists as they are after the set.
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                NetworkHandler.sendToPlayer(new SyncWishesS2C(DragonWishRegistry.getServerWishes()), player);
            }
            // `wanted` is asked again only to word the log line.
            DMZSparking.LOGGER.info("[Wishes] 'restore a planet' {} Shenron's and Porunga's lists.",
                    wanted(server) ? "joined" : "left");
        } catch (RuntimeException failure) {
            DMZSparking.LOGGER.error("[Wishes] the planet wish could not be put into DragonMineZ' lists: {}",
                    failure.toString());
        }
    }

    /**
     * Returns a list of failure messages, which is empty when every expectation holds.
     */
    public static List<String> check() {
        final List<String> wrong = new java.util.ArrayList<>();
        final java.util.Map<String, List<Wish>> start = new java.util.LinkedHashMap<>();
        start.put("shenron", List.of(new CommandWish("a.name", "a.desc", new String[]{"say a"})));
        start.put("porunga", List.of(new CommandWish("b.name", "b.desc", new String[]{"say b"})));
        start.put("porunga_daima", List.of());
        final var on = withEntry(start, true);
        // From one wish per dragon, turning the wish on must give two entries each, with the wish
        // second and the original first wish kept by identity. The empty "porunga_daima" list must
        // stay empty.
        if (on == start || on.get("shenron").size() != 2 || on.get("porunga").size() != 2
                || !isOurs(on.get("shenron").get(1)) || on.get("shenron").get(0) != start.get("shenron").get(0)
                || !on.get("porunga_daima").isEmpty()) {
            wrong.add("the planet wish does not join Shenron's and Porunga's lists at their end, or touches another list");
        }
        // Idempotence: re-adding to a list that already has the wish, or removing from one without
        // it, must return the input instance.
        if (withEntry(on, true) != on || withEntry(start, false) != start) {
            wrong.add("the wish lists change although nothing is to change");
        }
        final var off = withEntry(on, false);
        if (off.get("shenron").size() != 1 || off.get("porunga").size() != 1
                || off.get("shenron").get(0) != start.get("shenron").get(0)) {
            wrong.add("the planet wish is not taken out again whole");
        }
        return wrong;
    }
}
