package com.nornelio.dmzsparking.wish;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncWishesS2C;
import com.dragonminez.common.wish.DragonWishRegistry;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.ItemWish;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hängt den Potenzial-Wunsch an Shenrons Liste an und prüft beim Serverstart, beim
 * Datenpaket-Sync und nach jedem Befehl, ob er noch drinsteht.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ShenronPotentialWish {

    static final String LIST = "shenron";

    static final String ITEM = "dmzsparking:potential_wish";
    static final String NAME = "wish.shenron.potential.name";
    static final String DESC = "wish.shenron.potential.desc";

    private ShenronPotentialWish() {}

    /** Pur: hängt den Wunsch an Shenrons Liste, falls er fehlt; sonst kommt die Map unverändert zurück. */
    public static Map<String, List<Wish>> withWish(Map<String, List<Wish>> all) {
        List<Wish> shenron = all == null ? null : all.get(LIST);
        // Presence is decided by name only, so a wish with this name but another item also counts
        // as present and nothing is added.
        if (shenron == null || shenron.stream().anyMatch(w -> w != null && NAME.equals(w.getName()))) {
            return all;
        }
        List<Wish> now = new ArrayList<>(shenron);
        // Appended last, so earlier wishes keep their positions; e.g. [a] becomes [a, potential].
        now.add(new ItemWish(NAME, DESC, ITEM, 1));
        Map<String, List<Wish>> changed = new LinkedHashMap<>(all);
        // Only the Shenron entry is replaced; the other lists keep their instances.
        changed.put(LIST, List.copyOf(now));
        return changed;
    }

    /** Setzt die Liste mit dem Wunsch in die Registry und meldet, ob sie geändert wurde. */
    static boolean ensure() {
        Map<String, List<Wish>> before = DragonWishRegistry.getServerWishes();
        Map<String, List<Wish>> after = withWish(before);
        // Relies on withWish returning the very same map when nothing changed; an equal but new
        // map would be written back needlessly.
        if (after == before) return false;
        DragonWishRegistry.setServerWishes(after);
        return true;
    }

    /**
     * LOWEST priority lets other listeners of this event run first, so a list they set is checked
     * afterwards.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStarting(ServerStartingEvent event) { ensure(); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStarted(ServerStartedEvent event) { ensure(); }

    /**
     * HIGHEST priority ensures the wish before listeners of lower priority run during the sync.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDatapackSync(OnDatapackSyncEvent event) { ensure(); }

    /**
     * Nach jedem Serverbefehl im nächsten Servertick prüfen, ob der Wunsch noch in der Liste steht;
     * fehlt er, wird er wieder angehängt und die Liste an alle Spieler geschickt.
     */
    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        MinecraftServer server = event.getParseResults().getContext().getSource().m_81377_();
        // Ohne Server nichts zu tun; ist schon eine Prüfung eingeplant, keine zweite.
        if (server == null || !PENDING.compareAndSet(false, true)) return;
        server.m_6937_(new TickTask(server.m_129921_(), () -> {
            // Cleared before the check runs, so a command after this point schedules a fresh
            // check.
            PENDING.set(false);
            if (ensure()) {
                    for (ServerPlayer p : server.m_6846_().m_11314_()) {
                        // The full wish map goes to every online player, and only when ensure()
                        // actually changed the registry.
                        NetworkHandler.sendToPlayer(new SyncWishesS2C(DragonWishRegistry.getServerWishes()), p);
                    }
                }
        }));
    }

    /** Verhindert, dass mehrere Befehle vor dem nächsten Tick mehrere Prüfungen einplanen. */
    private static final AtomicBoolean PENDING = new AtomicBoolean();

    /** Prüft {@link #withWish} ohne Welt. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Ohne Shenron-Liste darf keine erfunden werden.
        Map<String, List<Wish>> fremd = new LinkedHashMap<>();
        fremd.put("porunga", List.of());
        // Identity is expected: a map without a Shenron list must come back as the same object.
        if (withWish(fremd) != fremd) {
            wrong.add("the potential wish made up a Shenron list DragonMineZ does not have");
        }
        Map<String, List<Wish>> lists = new LinkedHashMap<>();
        lists.put(LIST, List.of(new ItemWish("a", "a", "minecraft:stone", 1)));
        Map<String, List<Wish>> once = withWish(lists);
        // One stone wish plus the added one gives size 2 with the stone wish still first; a second
        // call must return the same map.
        if (once.get(LIST).size() != 2 || !"a".equals(once.get(LIST).get(0).getName())
                || withWish(once) != once) {
            wrong.add("the potential wish moved another wish or was added twice");
        }
        return wrong;
    }
}
