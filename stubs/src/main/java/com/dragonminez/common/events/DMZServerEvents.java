// Stand-in for DragonMineZ's server-side game listeners (DragonMineZ can't be had here).
package com.dragonminez.common.events;

import java.util.List;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.dialogue.DialogueRegistry;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestLocationHelper;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.objectives.BiomeObjective;
import com.dragonminez.common.quest.objectives.DimensionObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.StructureObjective;
import com.dragonminez.common.quest.objectives.SurviveWavesObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What DragonMineZ does during play: reads its configs, writes its default sagas and wish lists
 * into the world, reads its quests, dragon balls, wishes and dialogues and marks the Otherworld's
 * tournament area when a server starts, registers its commands,
 * loads space pod destinations with the data packs and sends them to the players, counts quest kills, waves, talks and places
 * reached, ticks players' cooldowns and minigames,
 * runs the tournaments (ending those whose entrants are all out), knocks a fighter out where a
 * deadly blow would end his bout, carries stats over to a respawned body and sets down the NPCs
 * its structures hold.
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
        // The Otherworld's tournament ground: a ring's square on its flat ground (the top at y 40), out of the spirits' way.
        com.dragonminez.server.world.tournament.Tournament.RingAnchor.addArea(com.dragonminez.server.world.dimension.OtherworldDimension.OTHERWORLD_KEY,
                new com.dragonminez.server.world.tournament.Tournament.RingAnchor.Area(
                        new net.minecraft.world.level.levelgen.structure.BoundingBox(-6, 40, -6, 6, 49, 6), net.minecraft.world.level.block.Rotation.NONE));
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

    /** The space pod destinations go to a joining player, and to everyone after a reload. */
    @SubscribeEvent
    public static void onDatapackSync(net.minecraftforge.event.OnDatapackSyncEvent event) {
        if (event.getPlayer() != null) SpacePodDestinationRegistry.syncToPlayer(event.getPlayer());
        else for (ServerPlayer player : event.getPlayerList().m_11314_()) SpacePodDestinationRegistry.syncToPlayer(player);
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
        com.dragonminez.common.training.MinigameSessionManager.end(player);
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
        com.dragonminez.common.training.MinigameSessionManager.tick(player);
        if (player.f_19797_ % 20 == 0) placesReached(player, data);
    }

    /** Each second the tournaments run on (rules, bouts, champion) and the runs whose entrants are all out end. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % 20 == 0 && event.getServer().m_129783_() != null) {
            com.dragonminez.server.world.tournament.Tournament.Service.tick(event.getServer());
            com.dragonminez.server.world.tournament.Tournament.Progress.get(event.getServer().m_129783_()).tick();
        }
    }

    /** A deadly blow on a fighter in a bout of a tournament that is not lethal knocks him out instead: he loses the bout and lives. */
    @SubscribeEvent
    public static void onFighterDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || !com.dragonminez.server.world.tournament.Tournament.Manager.isFighting(player.m_20148_())) return;
        var run = com.dragonminez.server.world.tournament.Tournament.Progress.get(player.m_284548_()).runOf(player.m_20148_());
        var def = run == null ? null : ConfigManager.getTournament(run.getTournamentId());
        if (def != null && def.isLethal()) return;
        event.setCanceled(true);
        player.m_21153_(Math.max(1.0F, player.m_21233_() * 0.1F));
        com.dragonminez.server.world.tournament.Tournament.Manager.knockOut(player);
    }

    /** A kill counts for the killer's accepted quests whose kill objective names the dead entity (or its quest); a quest's wave is down with its last enemy. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        com.dragonminez.common.network.C2S.SummonPlayerShadowDummyC2S.defeated(dead, event.getSource().m_7639_());
        waveEnemyDown(dead);
        if (event.getSource().m_7639_() instanceof ServerPlayer killer) creditKill(killer, dead);
    }

    /** The kill counts for the player's matching kill objectives, as his own kill does. */
    public static void creditKill(ServerPlayer killer, LivingEntity dead) {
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
                // The quest's own enemy counts for the objective it was sent for, in whatever form it ends.
                boolean sentFor = !questOfDead.isEmpty() && dead.getPersistentData().m_128441_("dmz_quest_objective_index")
                        && dead.getPersistentData().m_128451_("dmz_quest_objective_index") == i;
                if (quest.getObjectives().get(i) instanceof KillObjective kill && (sentFor || matches(kill, typeId, dead.m_6095_()))) {
                    QuestService.progressObjective(killer, key, i, 1);
                }
            }
        }
    }

    /**
     * A structure is laid (or, as entities are not kept, its chunk read back): each entity that
     * data/&lt;namespace&gt;/structure_npcs/&lt;structure&gt;.json names (a list of entity type ids, or of
     * {"entity", "npc_id"} for a quest NPC) stands on it, one beside the other from the corner of its box.
     */
    public static void onStructureLaid(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.levelgen.structure.StructureStart start) {
        var id = start.isValid() ? level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_).m_7981_(start.getStructure()) : null;
        if (id == null) return;
        var file = level.m_7654_().m_177941_().m_213713_(new net.minecraft.resources.ResourceLocation(id.m_135827_(), "structure_npcs/" + id.m_135815_() + ".json"));
        if (file.isEmpty()) return;
        com.google.gson.JsonArray names;
        try (var in = new java.io.InputStreamReader(file.get().m_215507_(), java.nio.charset.StandardCharsets.UTF_8)) {
            names = com.google.gson.JsonParser.parseReader(in).getAsJsonArray();
        } catch (java.io.IOException | RuntimeException e) {
            System.out.println("[DragonMineZ] could not read the NPCs of " + id + ": " + e.getMessage());
            return;
        }
        var box = start.getBoundingBox();
        for (int i = 0; i < names.size(); i++) {
            var entry = names.get(i).isJsonObject() ? names.get(i).getAsJsonObject() : null;
            var type = new net.minecraft.resources.ResourceLocation(entry == null ? names.get(i).getAsString() : entry.get("entity").getAsString());
            var npc = ForgeRegistries.ENTITY_TYPES.containsKey(type) ? ForgeRegistries.ENTITY_TYPES.getValue(type).m_20615_(level) : null;
            if (npc == null) continue;
            if (npc instanceof com.dragonminez.common.init.entities.questnpc.QuestNPCEntity quest && entry != null && entry.has("npc_id"))
                quest.setNpcId(entry.get("npc_id").getAsString());
            npc.m_7678_(box.minX() + i + 0.5, box.maxY() + 1, box.minZ() + 0.5, 0f, 0f);
            level.m_7967_(npc);
        }
    }

    /** The last living enemy of a quest's wave is gone: the wave counts for the quest's owner. */
    private static void waveEnemyDown(LivingEntity dead) {
        var tag = dead.getPersistentData();
        String questKey = tag.m_128461_(QUEST_KEY);
        Quest quest = questKey.isEmpty() ? null : QuestRegistry.getQuest(questKey);
        int index = tag.m_128451_("dmz_quest_objective_index");
        if (quest == null || index >= quest.getObjectives().size() || !(quest.getObjectives().get(index) instanceof SurviveWavesObjective)
                || !(dead.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        String owner = tag.m_128461_("dmz_quest_owner");
        for (var other : level.m_8583_()) {
            if (other != dead && other instanceof LivingEntity living && living.m_6084_() && questKey.equals(other.getPersistentData().m_128461_(QUEST_KEY))
                    && owner.equals(other.getPersistentData().m_128461_("dmz_quest_owner"))
                    && other.getPersistentData().m_128451_("dmz_quest_objective_index") == index) return;
        }
        ServerPlayer player;
        try {
            player = level.m_7654_().m_6846_().m_11259_(java.util.UUID.fromString(owner));
        } catch (IllegalArgumentException notAPlayer) {
            return;
        }
        if (player != null) QuestService.waveDown(player, questKey, index);
    }

    /** Each second: the place objectives (dimension, biome, structure) of the player's accepted quests that he stands in are met. */
    private static void placesReached(ServerPlayer player, StatsData data) {
        PlayerQuestData q = data.getPlayerQuestData();
        for (String key : List.copyOf(q.getAcceptedQuestIds())) {
            Quest quest = QuestRegistry.getQuest(key);
            for (int i = 0; quest != null && i < quest.getObjectives().size(); i++) {
                QuestObjective o = quest.getObjectives().get(i);
                boolean there = o instanceof DimensionObjective d ? QuestLocationHelper.isInDimension(player.m_9236_(), d.getDimensionId())
                        : o instanceof BiomeObjective b ? QuestLocationHelper.matchesBiome(player.m_9236_(), player.m_20183_(), b.getBiomeId())
                        : o instanceof StructureObjective st && QuestLocationHelper.isInStructure(player.m_284548_(), player.m_20183_(), st.getStructureId());
                int required = quest.getObjectiveRequired(q, key, i);
                if (there && q.isQuestAccepted(key) && q.getObjectiveProgress(key, i) < required) {
                    QuestService.progressObjective(player, key, i, required);
                }
            }
        }
    }

    /**
     * A right-click on a quest NPC (by its id) or a master (by his name) is a talk: of each accepted
     * quest whose first open objective is a talk to him, that talk is met; the last objective turns the
     * quest in. A click the mod cancelled is no talk.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTalk(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)) return;
        String npcId = event.getTarget() instanceof QuestNPCEntity npc ? npc.getNpcId()
                : event.getTarget() instanceof MastersEntity master ? master.getMasterName() : "";
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (npcId.isEmpty() || data == null) return;
        PlayerQuestData q = data.getPlayerQuestData();
        for (String key : List.copyOf(q.getAcceptedQuestIds())) {
            Quest quest = QuestRegistry.getQuest(key);
            for (int i = 0; quest != null && i < quest.getObjectives().size(); i++) {
                if (q.getObjectiveProgress(key, i) >= quest.getObjectiveRequired(q, key, i)) continue;
                if (quest.getObjectives().get(i) instanceof TalkToObjective talk && npcId.equals(talk.getNpcId())) {
                    if (i == quest.getObjectives().size() - 1) QuestService.turnIn(player, key, event.getTarget());
                    else QuestService.progressObjective(player, key, i, 1);
                }
                break;
            }
        }
    }

    private static boolean matches(KillObjective kill, String typeId, EntityType<?> type) {
        if (kill.getEntityId() == null) return false;
        if (kill.isTag()) return false;
        return kill.getEntityId().equals(typeId) || kill.resolveEntityType() == type;
    }
}
