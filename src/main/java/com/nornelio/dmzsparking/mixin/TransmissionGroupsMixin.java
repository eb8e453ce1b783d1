package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.network.ITTargetEntry;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.living.KiMemory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bundles the masters known in several worlds into one row of the
 * Instant Transmission menu.
 *
 * <p>The master rows are grouped by {@code KiMemory.groups} over their names and dimensions. A
 * bundled row is reachable if any of its members is. Clicking it opens the family, one row per
 * world, with a back row on top.
 *
 * <p>DragonMineZ coupling: {@code InstantTransmissionScreen.loadDestinations},
 * {@code visibleDestinations} and {@code selectDestination}, and the row class holding an
 * {@code ITTargetEntry} with its fields.
 */
@Mixin(targets = "com.dragonminez.client.gui.InstantTransmissionScreen", remap = false)
public abstract class TransmissionGroupsMixin {

    @Shadow // the full list of rows
    private List<?> destinations;

    @Shadow // the rows after the filter: the index counts in these, not in the full list
    private List<?> visibleDestinations() {
        throw new AssertionError();
    }

    @Shadow
    private int selectedIndex;

    // the bundled rows, each mapped to the masters it stands for
    private final Map<Object, List<Object>> dmzsparking$groups = new IdentityHashMap<>();

    // the collapsed list, put back by the back row
    private final List<Object> dmzsparking$collapsed = new ArrayList<>();

    // the back row shown inside a family
    private Object dmzsparking$back;

    /**
     * These are read once from the class of the first row and then reused for every row.
     */
    private static Field dmzsparking$type;
    private static Field dmzsparking$id;
    private static Field dmzsparking$name;
    private static Field dmzsparking$dimension;
    private static Field dmzsparking$reachable;
    private static Field dmzsparking$kiCost;
    private static Constructor<?> dmzsparking$row;
    /**
     * Set before the attempt, so a failed lookup is not retried. A null row constructor marks the
     * failure.
     */
    private static boolean dmzsparking$looked;

    private static boolean dmzsparking$fields(Object entry) {

        if (!dmzsparking$looked) {
            dmzsparking$looked = true;
            try {
                Class<?> k = entry.getClass();
                dmzsparking$type = k.getDeclaredField("type");
                dmzsparking$id = k.getDeclaredField("id");
                dmzsparking$name = k.getDeclaredField("name");
                dmzsparking$dimension = k.getDeclaredField("dimension");
                dmzsparking$reachable = k.getDeclaredField("reachable");
                dmzsparking$kiCost = k.getDeclaredField("kiCost");
                for (Field f : new Field[] { dmzsparking$type, dmzsparking$id, dmzsparking$name,
                        dmzsparking$dimension, dmzsparking$reachable, dmzsparking$kiCost }) {
                    f.setAccessible(true);
                }
                dmzsparking$row = k.getDeclaredConstructor(ITTargetEntry.class);
                dmzsparking$row.setAccessible(true);

            } catch (Throwable t) {
                // Clearing the constructor makes every later call report failure, even if some
                // fields were found.
                dmzsparking$row = null;
                DMZSparking.LOGGER.error(
                        "[Transmission] MasterEntry could not be read - the list stays as DragonMineZ builds it.", t);
            }
        }
        return dmzsparking$row != null;
    }

    /** A copy of a row under a new name and reachability, or null if it cannot be built. */
    private static Object dmzsparking$copy(Object like, String name, boolean reachable) {
        try {
            return dmzsparking$row.newInstance(new ITTargetEntry(
                    (ITTargetEntry.Type) dmzsparking$type.get(like), (String) dmzsparking$id.get(like), name,
                    (String) dmzsparking$dimension.get(like), reachable, dmzsparking$kiCost.getInt(like)));

        } catch (Throwable t) {
            DMZSparking.LOGGER.debug("[Transmission] no row for {}: {}", name, t.toString());
            return null;
        }
    }

    /**
     * Returns "" for a null value or a failed read, so callers can compare strings without checks.
     */
    private static String dmzsparking$read(Field f, Object entry) {
        try {
            Object v = f.get(entry);
            return v == null ? "" : v.toString();

        } catch (Throwable t) {
            return "";
        }
    }

    @Inject(method = "loadDestinations", at = @At("TAIL"))
    private void dmzsparking$groupBy(CallbackInfo ci) {

        dmzsparking$groups.clear();
        dmzsparking$collapsed.clear();
        dmzsparking$back = null;

        List<Object> all = (List<Object>) destinations;
        // Every row is assumed to share the class of the first one.
        if (all.isEmpty() || !dmzsparking$fields(all.get(0))) {
            return;
        }

        List<Object> masters = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> dimensions = new ArrayList<>();
        for (Object e : all) {
            // Types are matched by their enum name. A row whose type cannot be read yields "" and
            // is not a master.
            if (dmzsparking$read(dmzsparking$type, e).equals(ITTargetEntry.Type.MASTER.name())) {
                masters.add(e);
                names.add(dmzsparking$read(dmzsparking$name, e));
                dimensions.add(dmzsparking$read(dmzsparking$dimension, e));
            }
        }

        Map<Object, Object> shownAs = new IdentityHashMap<>();
        int bundled = 0;
        // Each group holds indices into masters. names and dimensions were filled in the same
        // order, so the same indices apply to them.
        for (List<Integer> group : KiMemory.groups(names, dimensions)) {

            Object first = masters.get(group.get(0));
            // A group of one is shown as its own row.
            if (group.size() == 1) {
                shownAs.put(first, first);
                continue;
            }

            List<Object> members = new ArrayList<>();
            boolean reachable = false;
            for (int i : group) {
                Object m = masters.get(i);
                members.add(m);
                try {
                    // A member whose flag cannot be read counts as unreachable. One reachable
                    // member makes the bundled row reachable.
                    reachable |= dmzsparking$reachable.getBoolean(m);
                } catch (Throwable ignored) {
                }
            }

            // The first member's name plus the member count, e.g. "A" in 3 worlds becomes "A (3)".
            Object row = dmzsparking$copy(first, names.get(group.get(0)) + " (" + group.size() + ")", reachable);
            if (row == null) {
                // The collapsed list is still empty here, so selectDestination ignores the groups
                // recorded so far.
                return; // the list stays as it was
            }
            dmzsparking$groups.put(row, members);
            shownAs.put(first, row);
            bundled++;
        }

        if (bundled == 0 && shownAs.size() == masters.size()) {
            return; // nothing doubled, the menu behaves like before
        }

        for (Object e : all) {
            boolean master = masters.contains(e);
            // Only a group's first member is in shownAs. Other members, and masters in no group,
            // are dropped. Non-master rows keep their place.
            if (master && !shownAs.containsKey(e)) {
                continue;
            }
            dmzsparking$collapsed.add(master ? shownAs.get(e) : e);
        }

        // The list is changed in place so the screen's own field holds the collapsed rows.
        all.clear();
        all.addAll(dmzsparking$collapsed);
        DMZSparking.LOGGER.info("[Transmission] {} people known in more than one world, each one row.", bundled);
    }

    /**
     * A click opens the family or, on the back row, puts the collapsed list back.
     */
    @Inject(method = "selectDestination", at = @At("HEAD"), cancellable = true)
    private void dmzsparking$expand(int nr, CallbackInfo ci) {

        // nr indexes the filtered rows, so the chosen row is read from that list.
        List<?> visible = visibleDestinations();
        if (dmzsparking$collapsed.isEmpty() || nr < 0 || nr >= visible.size()) {
            return; // nothing bundled, or not a row of this menu
        }

        Object chosen = visible.get(nr);
        List<Object> all = (List<Object>) destinations;

        // The back row is matched by identity, since its copy holds the same type and id as the
        // bundled row.
        if (chosen == dmzsparking$back) {
            all.clear();
            all.addAll(dmzsparking$collapsed);
            dmzsparking$back = null;

        } else if (dmzsparking$groups.containsKey(chosen)) {

            String name = dmzsparking$read(dmzsparking$name, dmzsparking$groups.get(chosen).get(0));
            List<Object> open = new ArrayList<>();

            // The back row is always reachable so it can be clicked.
            Object back = dmzsparking$copy(chosen, "‹ " + name, true);
            if (back == null) {
                return; // no back row: the screen handles the click itself
            }
            open.add(back);

            for (Object m : dmzsparking$groups.get(chosen)) {
                boolean reachable;
                try {
                    reachable = dmzsparking$reachable.getBoolean(m);
                } catch (Throwable t) {
                    reachable = false;
                }
                // Each family row is named after its world. If the copy fails, the original master
                // row is shown instead.
                Object row = dmzsparking$copy(m, KiMemory.readable(dmzsparking$read(dmzsparking$dimension, m)), reachable);
                open.add(row == null ? m : row);
            }

            /* The master rows make way for the opened family. */
            all.removeIf(e -> ITTargetEntry.Type.MASTER.name().equals(dmzsparking$read(dmzsparking$type, e)));
            // The family goes on top, with the back row first.
            all.addAll(0, open);
            dmzsparking$back = back;

        } else {
            return; // not a bundled row, the screen handles it
        }

        selectedIndex = -1; // the row numbers changed, a selection would point at the wrong thing
        // Cancelling keeps the screen from acting on the click that only expanded or collapsed the
        // list.
        ci.cancel();
    }
}
