// Stand-in for DragonMineZ's server-side game listeners (DragonMineZ can't be had here).
package com.dragonminez.common.events;

import java.util.List;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.dialogue.DialogueRegistry;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What DragonMineZ does during play: reads its configs, writes its default sagas and wish lists
 * into the world and reads its quests, dragon balls, wishes and dialogues when a server starts,
 * registers its commands,
 * loads space pod destinations with the data packs, counts quest kills, ticks players' cooldowns,
 * ends the tournament runs whose entrants are all out and carries stats over to a respawned body.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DMZServerEvents {
    /** Persistent-data key naming the quest a quest-spawned enemy belongs to. */
    public static final String QUEST_KEY = "dmz_quest_key";

    private DMZServerEvents() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        ConfigManager.reload();
        java.nio.file.Path dmz = event.getServer().m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_).resolve("dragonminez");
        if (com.dragonminez.common.quest.QuestDefaults.shouldCreateDefaults()) {
            try {
                com.dragonminez.common.quest.QuestDefaults.createDefaultQuestFiles(dmz.resolve("quests"));
            } catch (java.io.IOException e) {
                System.out.println("[DragonMineZ] could not write the default sagas: " + e.getMessage());
            }
        }
        QuestRegistry.reload();
        com.dragonminez.common.dragonball.DragonBallPackManager.apply(com.dragonminez.common.dragonball.DragonBallPackManager.loadAll());
        com.dragonminez.common.wish.WishManager.loadWishes(dmz.resolve("wishes"));
        DialogueRegistry.loadAll(event.getServer());
        com.dragonminez.server.world.data.StructurePlanSavedData.plan(event.getServer().m_129783_());
    }

    @SubscribeEvent
    public static void onRegisterCommands(net.minecraftforge.event.RegisterCommandsEvent event) {
        com.dragonminez.server.commands.TriggerCommand.register(event.getDispatcher());
        com.dragonminez.server.commands.ReloadCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new SpacePodDestinationRegistry());
    }

    /** Key in the player's persistent data under which DragonMineZ's data is kept across sessions. */
    public static final String SAVE_KEY = "dragonminez_stats";

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var saved = player.getPersistentData();
        if (saved.m_128441_(SAVE_KEY)) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(d -> d.load(saved.m_128469_(SAVE_KEY)));
        }
        // The server's config goes to the joining client (in-process: taken at once).
        if (net.minecraftforge.network.LocalConnection.handledHere(player)) com.dragonminez.common.config.ConfigManager.acceptServerSync();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(d -> player.getPersistentData().m_128365_(SAVE_KEY, d.save()));
        if (net.minecraftforge.network.LocalConnection.handledHere(player)) com.dragonminez.common.config.ConfigManager.endServerSync();
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        StatsProvider.copyOnClone(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;
        data.getCooldowns().tick();
        data.getFormTransition().tick();
    }

    /** Each second the tournaments' runs whose entrants are all out end. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % 20 == 0 && event.getServer().m_129783_() != null)
            com.dragonminez.server.world.tournament.Tournament.Progress.get(event.getServer().m_129783_()).tick();
    }

    /** A kill counts for the killer's accepted quests whose kill objective names the dead entity (or its quest). */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(event.getSource().m_7639_() instanceof ServerPlayer killer)) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, killer).orElse(null);
        if (data == null) return;
        String questOfDead = dead.getPersistentData().m_128461_(QUEST_KEY);
        var typeKey = ForgeRegistries.ENTITY_TYPES.getKey(dead.m_6095_());
        String typeId = typeKey == null ? "" : typeKey.toString();
        PlayerQuestData q = data.getPlayerQuestData();
        for (String key : List.copyOf(q.getAcceptedQuestIds())) {
            if (!questOfDead.isEmpty() && !questOfDead.equals(key)) continue;
            Quest quest = QuestRegistry.getQuest(key);
            if (quest == null) continue;
            for (int i = 0; i < quest.getObjectives().size(); i++) {
                if (quest.getObjectives().get(i) instanceof KillObjective kill && matches(kill, typeId, dead.m_6095_())) {
                    QuestService.progressObjective(killer, key, i, 1);
                }
            }
        }
    }

    private static boolean matches(KillObjective kill, String typeId, EntityType<?> type) {
        if (kill.getEntityId() == null) return false;
        if (kill.isTag()) return false;
        return kill.getEntityId().equals(typeId) || kill.resolveEntityType() == type;
    }
}
