// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.QuestTreeScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.SetStoryDifficultyC2S;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** DragonMineZ's saga and quest tree: a navigator of sagas (and their quests; a locked saga greyed, its lock told on hover), difficulty choice, rewards. */
public class QuestTreeScreen extends BaseMenuScreen {
    /** The difficulties offered, in menu order. */
    private static final Difficulty[] DIFFICULTY_OPTIONS = Difficulty.values();

    /** A saga known to the catalog, possibly not released yet. */
    private record SagaCatalogEntry(String id, String name, boolean comingSoon) {
    }

    private static final List<SagaCatalogEntry> SAGA_CATALOG = new ArrayList<>(List.of(
            new SagaCatalogEntry("saiyan_saga", "Saiyan Saga", false),
            new SagaCatalogEntry("frieza_saga", "Frieza Saga", false),
            new SagaCatalogEntry("android_saga", "Android Saga", false),
            new SagaCatalogEntry("buu_saga", "Buu Saga", false)));

    /** Kind of a navigator row. */
    private enum RowType { SAGA, QUEST }

    /** One navigator row. */
    private record NavigatorEntry(RowType type, int depth, Saga saga, Quest quest, String sagaId, String sagaLabel, boolean comingSoon) {
    }

    private StatsData statsData;
    private final List<Object> navigatorEntries = new ArrayList<>();
    private final List<Saga> availableSagas = new ArrayList<>();
    private int currentSagaIndex;
    private final Map<String, String> sagaCounters = new LinkedHashMap<>();
    private boolean currentSagaCollapsed;

    public QuestTreeScreen() {
        super(Component.m_237115_("gui.dragonminez.quests.title"));
    }

    @Override
    protected void m_7856_() {
        statsData = this.f_96541_ == null || this.f_96541_.f_91074_ == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, this.f_96541_.f_91074_).orElse(null);
        availableSagas.clear();
        Map<String, Saga> loaded = QuestRegistry.getClientSagas();
        if (loaded != null) availableSagas.addAll(loaded.values());
        rebuildNavigatorEntries();
        super.m_7856_();
        initDifficultyButtons();
    }

    /** While the story difficulty is not chosen: a button for each offered one, which sends the choice. */
    private void initDifficultyButtons() {
        if (statsData == null || statsData.getPlayerQuestData().isDifficultyChosen()) return;
        int x = this.f_96543_ / 2 - DIFFICULTY_OPTIONS.length * 42;
        for (Difficulty difficulty : DIFFICULTY_OPTIONS) {
            m_142416_(Button.m_253074_(difficultyLabel(difficulty), b -> {
                NetworkHandler.sendToServer(new SetStoryDifficultyC2S(difficulty));
                m_232761_();
            }).m_252987_(x, this.f_96544_ - 30, 80, 20).m_253136_());
            x += 84;
        }
    }

    private Component difficultyLabel(Difficulty difficulty) {
        return Component.m_237115_("gui.dragonminez.quests.difficulty." + difficulty.name().toLowerCase(Locale.ROOT));
    }

    private int difficultyColor(Difficulty difficulty, boolean selected) {
        int base = switch (difficulty.ordinal()) {
            case 0 -> 0x55FF55;
            case 1 -> 0xFFFF55;
            default -> 0xFF5555;
        };
        return selected ? base : (base >> 1) & 0x7F7F7F;
    }

    private SagaCatalogEntry getSagaCatalogEntry(String sagaId) {
        for (SagaCatalogEntry e : SAGA_CATALOG) if (e.id().equals(sagaId)) return e;
        return null;
    }

    /** A saga is open when it is the first, or when every quest of the saga before it is done. */
    private boolean isSagaUnlockedByPreviousCompletion(Saga saga) {
        int at = availableSagas.indexOf(saga);
        if (at <= 0) return true;
        if (statsData == null || statsData.getPlayerQuestData() == null) return false;
        Saga before = availableSagas.get(at - 1);
        if (before.getQuests() == null) return true;
        for (Quest q : before.getQuests())
            if (!statsData.getPlayerQuestData().isQuestCompleted(
                    com.dragonminez.common.quest.PlayerQuestData.sagaQuestKey(before.getId(), q.getId()))) return false;
        return true;
    }

    private Component getSagaLockTooltip(Saga saga) {
        return Component.m_237115_("gui.dragonminez.quests.locked");
    }

    private Component rewardDescription(QuestReward reward) {
        return Component.m_237113_(String.valueOf(reward));
    }

    /** One row per saga of the catalog order; sagas not in the catalog follow. */
    private void rebuildNavigatorEntries() {
        navigatorEntries.clear();
        List<Saga> ordered = new ArrayList<>();
        for (SagaCatalogEntry e : SAGA_CATALOG)
            for (Saga s : availableSagas) if (e.id().equals(s.getId())) ordered.add(s);
        for (Saga s : availableSagas) if (!ordered.contains(s)) ordered.add(s);
        // Only saga rows are built here, at depth 0 and without a quest, so the navigator in this
        // stub never lists a saga's quests, unlike the tree the class describes.
        for (Saga s : ordered) {
            SagaCatalogEntry entry = getSagaCatalogEntry(s.getId());
            navigatorEntries.add(new NavigatorEntry(RowType.SAGA, 0, s, null, s.getId(),
                    entry == null ? s.getId() : entry.name(), entry != null && entry.comingSoon()));
            sagaCounters.put(s.getId(), (s.getQuests() == null ? 0 : s.getQuests().size()) + "");
        }
        mergeNavigatorRows();
        if (currentSagaIndex >= availableSagas.size()) currentSagaIndex = Math.max(0, availableSagas.size() - 1);
    }

    /** Drops repeated saga rows. */
    private void mergeNavigatorRows() {
        List<Object> merged = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Object row : navigatorEntries) {
            if (row instanceof NavigatorEntry n && n.type() == RowType.SAGA) {
                if (seen.contains(n.sagaId())) continue;
                seen.add(n.sagaId());
            }
            merged.add(row);
        }
        navigatorEntries.clear();
        navigatorEntries.addAll(merged);
    }

    public List<Object> navigatorEntries() {
        return navigatorEntries;
    }

    /**
     * Nothing in this stub reads the collapsed flag, so toggling it changes neither the rows nor
     * what is drawn.
     */
    public void toggleCurrentSaga() {
        currentSagaCollapsed = !currentSagaCollapsed;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 8, 0xFFFFFF);
        int y = 24;
        for (Object row : navigatorEntries) {
            if (row instanceof NavigatorEntry n) {
                boolean locked = n.saga() != null && !isSagaUnlockedByPreviousCompletion(n.saga());
                g.m_280614_(this.f_96547_, Component.m_237113_(n.sagaLabel() + " [" + sagaCounters.getOrDefault(n.sagaId(), "0") + "]"),
                        10, y, n.comingSoon() || locked ? 0x808080 : 0xFFFFFF, false);
                if (locked && mouseY >= y && mouseY < y + 12) g.m_280557_(this.f_96547_, getSagaLockTooltip(n.saga()), mouseX, mouseY);
                y += 12;
            }
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
