package com.nornelio.dmzsparking.quest;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Trägt den auf einem alten Platz erarbeiteten Quest-Fortschritt auf den neuen
 * Platz, wenn sich durch Einfügen neuer Quests die Nummern verschoben haben.
 *
 * <p>Beim Login werden alle Generationen aus {@link QuestProgressMap}, die der
 * Spieler noch nicht durchlaufen hat, auf seinen {@code questState} angewandt.
 * Die zuletzt angewandte Generation wird in seinen persistenten Daten vermerkt.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class QuestProgressMigrator {

    private static final String PERSISTED = "PlayerPersisted";
    /**
     * Holds the nr of the last generation applied to this player. Generation numbers start at 1.
     */
    private static final String PROGRESS_KEY = "dmzsparking_questgen";

    private QuestProgressMigrator() {}

    /**
     * Highest priority, so quest data is rewritten before lower-priority handlers of this login
     * event read it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        try {
            List<QuestProgressMap.Generation> everyEntry = QuestProgressMap.read(player.f_8924_);
            if (everyEntry.isEmpty()) return;

            CompoundTag area = player.getPersistentData().m_128469_(PERSISTED);
            int doneUpTo = area.m_128451_(PROGRESS_KEY);
            int newest = everyEntry.get(everyEntry.size() - 1).nr();
            // Players who are already up to date skip serialisation entirely.
            if (doneUpTo >= newest) return;

            // Generations are applied in ascending nr order. Each one maps from the number the
            // previous one produced, for example 2 -> 3 and then 3 -> 4.
            List<QuestProgressMap.Generation> open = everyEntry.stream()
                    .filter(generation -> generation.nr() > doneUpTo).toList();

            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null) return; // nächster Login versucht es erneut
            PlayerQuestData quests = data.getPlayerQuestData();
            int movedCount = 0;
            for (QuestProgressMap.Generation g : open) movedCount += apply(quests, g);

            // Erledigt, selbst wenn nichts umgeschrieben werden musste.
            area.m_128405_(PROGRESS_KEY, newest);
            // The tag is put back explicitly so the marker ends up in the persistent data.
            player.getPersistentData().m_128365_(PERSISTED, area);
            if (movedCount > 0) {
                DMZSparking.LOGGER.info("[Quest] Progress of {} carried to generation {} ({} entries rewritten).",
                        player.m_36316_().getName(), newest, movedCount);
            }
        } catch (Exception e) {
            // Darf nie den Login blockieren.
            DMZSparking.LOGGER.error("[Quest] Progress could not be carried over: {}", e.toString());
        }
    }

    /**
     * Schreibt die alten Zahlen der questState auf die neuen um.
     *
     * @return Anzahl umgeschriebener questId-Einträge (Timings und Tracking nicht mitgezählt)
     */
    private static int apply(PlayerQuestData quests, QuestProgressMap.Generation g) {
        // Serialisieren, anpassen, neu laden.
        CompoundTag status = quests.serializeNBT();
        // Edits happen on the serialised form, which is loaded back into quests at the end.
        CompoundTag questState = status.m_128469_("questState");
        // Empty quest state: nothing to rewrite, and the reload is skipped as well.
        if (questState.m_128456_()) return 0;

        int movedCount = 0;
        ListTag entries = questState.m_128437_("quests", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            String fresh = rewrite(entry.m_128461_("questId"), g);
            if (fresh != null) {
                entry.m_128359_("questId", fresh);
                movedCount++;
            }
        }

        // Die Timings sind nach questId geschlüsselt und ziehen mit um.
        if (questState.m_128425_("startRequirementTimings", 10)) {
            CompoundTag previous = questState.m_128469_("startRequirementTimings");
            CompoundTag fresh = new CompoundTag();
            for (String key : previous.m_128431_()) {
                String target = rewrite(key, g);
                // Keys without a mapping keep their name. If two keys end on the same target, the
                // later one wins.
                fresh.m_128365_(target != null ? target : key, previous.m_128423_(key).m_6426_());
            }
            questState.m_128365_("startRequirementTimings", fresh);
        }

        // Auch die verfolgte Quest zieht mit um.
        if (questState.m_128425_("trackedQuestId", 8)) {
            String target = rewrite(questState.m_128461_("trackedQuestId"), g);
            if (target != null) {
                questState.m_128359_("trackedQuestId", target);
            }
        }

        quests.deserializeNBT(status);
        return movedCount;
    }

    /**
     * Expects ids of the form "saga:number", split at the last colon. Example: "t9_saga:2" with
     * {2: 3} becomes "t9_saga:3". Returns null whenever nothing changes: blank id, no colon,
     * leading colon, saga not in this generation, non-numeric part, number not mapped, or mapped
     * to itself.
     */
    private static String rewrite(String questId, QuestProgressMap.Generation g) {
        if (questId == null || questId.isBlank()) return null;
        int colon = questId.lastIndexOf(':');
        if (colon <= 0) return null;
        Map<Integer, Integer> pairList = g.assignment().get(questId.substring(0, colon));
        if (pairList == null) return null; // Saga dieser Generation nicht betroffen
        int previous;
        try {
            previous = Integer.parseInt(questId.substring(colon + 1));
        } catch (NumberFormatException e) {
            // Kein numerischer Teil - nicht migrierbar.
            DMZSparking.LOGGER.debug("[Quest] {} carries no number - not migrated.", questId);
            return null;
        }
        Integer fresh = pairList.get(previous);
        // fresh is unboxed here, so the comparison is numeric, not by reference.
        return fresh != null && fresh != previous
                ? questId.substring(0, colon + 1) + fresh
                : null;
    }
}
