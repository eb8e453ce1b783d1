/*
 * Reshapes the quest tree screen's Saga Navigator on the client. Before navigator entries are
 * rebuilt, the saga list is cut to sagas that have quests and sorted by SagaNavigation rank. Each
 * read of the saga catalog is redirected to a sorted, deduplicated copy that also gains entries
 * built for loaded sagas the catalog lacks. Before rows are merged, movie saga rows are pulled
 * under the movies row. The classic saga's unlock check and lock tooltip both depend on whether
 * every Buu saga quest is complete. The screen's row and catalog records are reached only through
 * reflection, with accessors cached in static fields, and one shared flag means only the first
 * failure among these paths is logged.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.menu.MovieQuestList;
import com.nornelio.dmzsparking.menu.Films;
import com.nornelio.dmzsparking.menu.SagaNavigation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Orders the Saga Navigator, hides sagas without quests, groups the movie
 * sagas under the movies row, and gates the classic saga behind the Buu saga.
 */
@Mixin(targets = "com.dragonminez.client.gui.character.QuestTreeScreen", remap = false)
public abstract class SagaOrderMixin {

    /** The classic saga unlocks once every quest of the saga after it is complete. */
    private static final String OUR_SAGA = "dball_saga";
    private static final String AFTER_SAGA = "buu_saga";

    /**
     * Null until the screen has player stats; every path here that reads quest progress skips its
     * work or returns early while it is null.
     */
    @Shadow private StatsData statsData;
    /**
     * Rewritten in place by the movie grouping; the list object is cleared and refilled because
     * the field is final.
     */
    @Shadow @Final private List<Object> navigatorEntries;
    @Shadow @Final private List<Saga> availableSagas;
    /**
     * Index into availableSagas; it has to be remapped whenever that list is reordered, as the
     * visibility pass does.
     */
    @Shadow private int currentSagaIndex;
    /**
     * Saga id to progress text; the movies row's entry is overwritten with a done/total count of
     * movie quests.
     */
    @Shadow @Final private Map<String, String> sagaCounters;
    @Shadow private boolean currentSagaCollapsed;

    /**
     * Cached id() accessor, looked up on the class of the first entry it is given, so every
     * catalog entry must share that class.
     */
    private static Method dmzsparking$idOf;
    /**
     * Cached (String, String, boolean) constructor, taken from the class of the first catalog
     * element.
     */
    private static Constructor<?> dmzsparking$blueprint;
    /**
     * Shared by the movie grouping, catalog sort and entry builder, so after the first logged
     * failure later failures in any of them stay silent.
     */
    private static boolean dmzsparking$warned;

    /**
     * Folds every movie saga into the single movies row. While a movie saga is
     * selected and not collapsed, its rows are nested right below that row.
     */
    @Inject(method = "mergeNavigatorRows", at = @At("HEAD"), remap = false)
    private void dmzsparking$movieGroup(CallbackInfo ci) {
        try {
            // The selection is read before rows are rebuilt; an out-of-range index counts as no
            // selection, so no movie rows are expanded.
            Saga current = currentSagaIndex >= 0 && currentSagaIndex < availableSagas.size()
                    ? availableSagas.get(currentSagaIndex) : null;
            boolean expand = current != null && Films.movieSaga(current.getId()) && !currentSagaCollapsed;

            List<Object> out = new ArrayList<>();
            List<Object> movies = new ArrayList<>();
            int movieRow = -1;
            for (Object row : navigatorEntries) {
                // Rows may carry no Saga object, in which case the id comes from their sagaId
                // accessor.
                Saga saga = (Saga) dmzsparking$value(row, "saga");
                String id = saga != null ? saga.getId() : (String) dmzsparking$value(row, "sagaId");
                // Every movie saga row except the movies row itself is dropped from the top level,
                // and a nested copy is made only while a movie saga is expanded.
                if (Films.movieSaga(id) && !"movies_saga".equals(id)) {
                    if (expand) movies.add(dmzsparking$nestedMovie(row));
                    continue;
                }
                out.add(row);
                // Stores the index just past the movies row; for rows [A, movies] it is 2, so
                // nested rows are inserted at index 2.
                if ("movies_saga".equals(id)) movieRow = out.size();
            }
            // Without a movies row the navigator is left as it was, movie rows included, because
            // the screen's list has not been touched yet.
            if (movieRow < 0) return;

            // Nested movie rows go right after the movies row.
            out.addAll(movieRow, movies);
            navigatorEntries.clear();
            navigatorEntries.addAll(out);

            // The movies row counts the completed movie quests.
            if (statsData != null) {
                List<MovieQuestList.Entry> all = MovieQuestList.entries(QuestRegistry.getClientSagas());
                // Counts entries whose key the player has completed; 3 completed out of 7 entries
                // gives the text 3/7.
                long done = all.stream().filter(e -> statsData.getPlayerQuestData().isQuestCompleted(e.key())).count();
                sagaCounters.put("movies_saga", done + "/" + all.size());
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!dmzsparking$warned) {
                dmzsparking$warned = true;
                DMZSparking.LOGGER.error("[Sagas] Movie grouping could not be built: {}", e.toString());
            }
        }
    }

    /**
     * Calls a no-argument accessor declared on the row's own class by name; a missing accessor
     * throws NoSuchMethodException, which the callers catch.
     */
    private static Object dmzsparking$value(Object entry, String name) throws ReflectiveOperationException {
        Method method = entry.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(entry);
    }

    /**
     * Copies a movie row through the row class's seven-argument constructor with a deeper depth. A
     * saga header row gets depth 1 and its label re-indented with two spaces; any other row gets
     * at least depth 2, so a depth 0 or 1 row becomes 2 and a depth 3 row stays 3.
     */
    private static Object dmzsparking$nestedMovie(Object movie) throws ReflectiveOperationException {
        Object type = dmzsparking$value(movie, "type");
        boolean group = "SAGA".equals(type.toString());
        int depth = group ? 1 : Math.max(2, (int) dmzsparking$value(movie, "depth"));
        Constructor<?> ctor = movie.getClass().getDeclaredConstructor(type.getClass(), int.class,
                Saga.class, Quest.class, String.class, String.class, boolean.class);
        ctor.setAccessible(true);
        String label = (String) dmzsparking$value(movie, "sagaLabel");
        if (group) label = "  " + label.stripLeading();
        return ctor.newInstance(type, depth, dmzsparking$value(movie, "saga"), dmzsparking$value(movie, "quest"),
                dmzsparking$value(movie, "sagaId"), label, dmzsparking$value(movie, "comingSoon"));
    }

    /** Hides sagas without content and sorts the rest, keeping the current selection. */
    @Inject(method = "rebuildNavigatorEntries", at = @At("HEAD"), remap = false)
    private void dmzsparking$visibleSagas(CallbackInfo ci) {
        // Nothing is filtered while the screen has no sagas; the screen's rebuild then runs as
        // usual.
        if (availableSagas == null || availableSagas.isEmpty()) return;
        Saga current = currentSagaIndex >= 0 && currentSagaIndex < availableSagas.size()
                ? availableSagas.get(currentSagaIndex) : null;
        Set<String> withContent = dmzsparking$playable(QuestRegistry.getClientSagas());
        List<Saga> shown = new ArrayList<>(availableSagas);
        shown.removeIf(saga -> SagaNavigation.hidden(saga.getId(), withContent));
        // List.sort is stable, so sagas with equal rank keep their incoming order.
        shown.sort(Comparator.comparingInt(saga -> SagaNavigation.rank(saga.getId())));
        availableSagas.clear();
        availableSagas.addAll(shown);
        // The selection is found again by saga object; if it was hidden, indexOf gives -1 and the
        // selection falls back to the first saga.
        currentSagaIndex = current == null ? 0 : Math.max(0, shown.indexOf(current));
    }

    /**
     * Collects registry ids of sagas with at least one quest; a null saga or quest list counts as
     * empty.
     */
    private static Set<String> dmzsparking$playable(Map<String, Saga> loaded) {
        Set<String> ids = new HashSet<>();
        loaded.forEach((id, saga) -> {
            if (saga != null && saga.getQuests() != null && !saga.getQuests().isEmpty()) ids.add(id);
        });
        return ids;
    }

    /**
     * Replaces each static read of SAGA_CATALOG in the two target methods with a freshly built
     * list, so the catalog field itself is not modified and the work repeats on every read.
     */
    @Redirect(
            method = {"rebuildNavigatorEntries", "getSagaCatalogEntry"},
            at = @At(value = "FIELD",
                    target = "Lcom/dragonminez/client/gui/character/QuestTreeScreen;SAGA_CATALOG:Ljava/util/List;",
                    opcode = Opcodes.GETSTATIC),
            remap = false
    )
    private List<?> dmzsparking$sortCatalog() {
        List<?> original = dmzsparking$catalog();
        try {
            Map<String, Saga> loaded = QuestRegistry.getClientSagas();
            List<Object> catalog = new ArrayList<>(original);
            Set<String> known = new HashSet<>();
            // A failing id accessor on any entry throws here and sends the whole sort to the
            // fallback.
            for (Object entry : original) known.add(dmzsparking$idOf(entry));
            for (Map.Entry<String, Saga> saga : loaded.entrySet()) {
                if (!known.contains(saga.getKey())) {
                    // Each loaded saga missing from the catalog gets an entry built from the first
                    // entry's class; a null result, from an empty catalog or a failed
                    // construction, leaves that saga out.
                    Object synthesized = dmzsparking$build(original, saga.getKey(), saga.getValue());
                    if (synthesized != null) catalog.add(synthesized);
                }
            }

            // Sagas without quests stay hidden; duplicate ids are dropped.
            Set<String> withContent = dmzsparking$playable(loaded);
            List<Object> shown = new ArrayList<>();
            // Ids are cached per entry object so the comparator does no reflection while sorting.
            Map<Object, String> ids = new IdentityHashMap<>();
            Set<String> seen = new HashSet<>();
            for (Object entry : catalog) {
                String id = dmzsparking$idOf(entry);
                // Original entries come before synthesized ones, so for a repeated id the first
                // entry carrying it is the one kept.
                if (SagaNavigation.hidden(id, withContent) || !seen.add(id)) continue;
                ids.put(entry, id);
                shown.add(entry);
            }
            shown.sort(Comparator.comparingInt(entry -> SagaNavigation.rank(ids.get(entry))));
            return shown;
        } catch (Exception e) {
            if (!dmzsparking$warned) {
                dmzsparking$warned = true;
                DMZSparking.LOGGER.error("[Sagas] Order left unchanged: {}", e.toString());
            }
            // On any failure the unsorted catalog is returned as read.
            return original;
        }
    }

    /**
     * Builds an entry as (id, display name, false); the name is the string of a Component made
     * from the saga's name key, or the raw id when the saga or its name is null.
     */
    private static Object dmzsparking$build(List<?> catalog, String id, Saga saga) {
        try {
            if (catalog.isEmpty()) return null;
            if (dmzsparking$blueprint == null) {
                dmzsparking$blueprint = catalog.get(0).getClass().getDeclaredConstructor(String.class, String.class, boolean.class);
                dmzsparking$blueprint.setAccessible(true);
            }
            String name = saga != null && saga.getName() != null
                    ? Component.m_237115_(saga.getName()).getString() : id;
            return dmzsparking$blueprint.newInstance(id, name, false);
        } catch (Exception e) {
            if (!dmzsparking$warned) { dmzsparking$warned = true; DMZSparking.LOGGER.error("[Sagas] {} could not be registered: {}", id, e.toString()); }
            return null;
        }
    }

    private static Method dmzsparking$soon;

    private static boolean dmzsparking$soon(Object entry) throws Exception {
        if (dmzsparking$soon == null) {
            dmzsparking$soon = entry.getClass().getDeclaredMethod("comingSoon");
            dmzsparking$soon.setAccessible(true);
        }
        return Boolean.TRUE.equals(dmzsparking$soon.invoke(entry));
    }

    /** Reads the screen's saga catalog through reflection. */
    private static List<?> dmzsparking$catalog() {
        try {
            // On failure an empty list is returned, and the sort then produces an empty catalog,
            // because no entries can be built without a first element.
            Field f = Class.forName("com.dragonminez.client.gui.character.QuestTreeScreen").getDeclaredField("SAGA_CATALOG");
            f.setAccessible(true);
            return (List<?>) f.get(null);
        } catch (Exception e) {
            DMZSparking.LOGGER.debug("[SagaOrderMixin] recovering from {}", e.toString());
            return List.of();
        }
    }

    private static String dmzsparking$idOf(Object entry) throws Exception {
        if (dmzsparking$idOf == null) {
            dmzsparking$idOf = entry.getClass().getDeclaredMethod("id");
            dmzsparking$idOf.setAccessible(true);
        }
        return (String) dmzsparking$idOf.invoke(entry);
    }

    /** The classic saga unlocks once every quest of the Buu saga is complete. */
    @Inject(method = "isSagaUnlockedByPreviousCompletion", at = @At("HEAD"), cancellable = true, remap = false)
    private void dmzsparking$unlockClassic(Saga saga, CallbackInfoReturnable<Boolean> cir) {
        // Other sagas, and a screen without stats, fall through to the screen's own rule.
        if (saga == null || !OUR_SAGA.equals(saga.getId()) || statsData == null) return;
        try {
            cir.setReturnValue(dmzsparking$through(statsData.getPlayerQuestData(), AFTER_SAGA));
        } catch (Exception e) {
            // Fail open.
            DMZSparking.LOGGER.error("[Classic] Unlock state cannot be determined.", e);
            // An exception unlocks the classic saga instead of keeping it locked.
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getSagaLockTooltip", at = @At("HEAD"), cancellable = true, remap = false)
    private void dmzsparking$classicHint(Saga saga, CallbackInfoReturnable<Component> cir) {
        if (saga == null || !OUR_SAGA.equals(saga.getId()) || statsData == null) return;
        try {
            var pqd = statsData.getPlayerQuestData();
            // Returning without a value keeps the screen's default tooltip once the Buu saga is
            // done.
            if (dmzsparking$through(pqd, AFTER_SAGA)) return;
            Saga after = QuestRegistry.getClientSagas().get(AFTER_SAGA);
            // Falls back to a fixed name when the Buu saga is not loaded or has no name key.
            String name = after != null && after.getName() != null
                    ? Component.m_237115_(after.getName()).getString() : "Buu Saga";
            cir.setReturnValue(Component.m_237110_("gui.dragonminez.quest_tree.saga_locked.tooltip", name));
        } catch (Exception e) {
            // With no return value set, the screen builds its default tooltip.
            DMZSparking.LOGGER.error("[Classic] Lock hint cannot be built.", e);
        }
    }

    /**
     * Returns false when the saga is unloaded or has no quests, so an empty Buu saga keeps the
     * classic saga locked; otherwise the saga-scoped key of each of its quests must be completed.
     */
    private static boolean dmzsparking$through(PlayerQuestData pqd, String sagaId) {
        Saga saga = QuestRegistry.getClientSagas().get(sagaId);
        if (saga == null || saga.getQuests() == null || saga.getQuests().isEmpty()) return false;
        for (Quest q : saga.getQuests()) {
            if (!pqd.isQuestCompleted(PlayerQuestData.sagaQuestKey(sagaId, q.getId()))) return false;
        }
        return true;
    }
}
