// Stand-in for DragonMineZ's com.dragonminez.common.events.DMZEvent (DragonMineZ can't be had here).
package com.dragonminez.common.events;

import java.util.List;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.Saga;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** DragonMineZ's own events, posted on MinecraftForge.EVENT_BUS. */
public class DMZEvent extends Event {

    /** Base of the quest events: player, quest key, quest and saga (null for side quests). */
    public static class QuestEvent extends DMZEvent {
        private final ServerPlayer player;
        private final String questKey;
        private final Quest quest;
        private final Saga saga;

        public QuestEvent(ServerPlayer player, String questKey, Quest quest, Saga saga) {
            this.player = player;
            this.questKey = questKey;
            this.quest = quest;
            this.saga = saga;
        }

        public ServerPlayer getPlayer() { return player; }
        public ServerPlayer getEntity() { return player; }
        public String getQuestKey() { return questKey; }
        public Quest getQuest() { return quest; }
        public Saga getSaga() { return saga; }
        public MinecraftServer getServer() { return player == null ? null : player.m_20194_(); }
    }

    @Cancelable
    public static class QuestStartEvent extends QuestEvent {
        public QuestStartEvent(ServerPlayer player, String questKey, Quest quest, Saga saga) {
            super(player, questKey, quest, saga);
        }
    }

    @Cancelable
    public static class QuestCompletedEvent extends QuestEvent {
        private final List<ServerPlayer> partyMembers;

        public QuestCompletedEvent(ServerPlayer player, String questKey, Quest quest, Saga saga, List<ServerPlayer> partyMembers) {
            super(player, questKey, quest, saga);
            this.partyMembers = partyMembers == null ? List.of(player) : partyMembers;
        }

        public List<ServerPlayer> getPartyMembers() { return partyMembers; }
    }

    @Cancelable
    public static class QuestTurnInEvent extends QuestEvent {
        private final Entity target;

        public QuestTurnInEvent(ServerPlayer player, String questKey, Quest quest, Saga saga, Entity target) {
            super(player, questKey, quest, saga);
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }

    @Cancelable
    public static class QuestObjectiveProgressEvent extends QuestEvent {
        private final int objectiveIndex;
        private final int progress;

        public QuestObjectiveProgressEvent(ServerPlayer player, String questKey, Quest quest, Saga saga, int objectiveIndex, int progress) {
            super(player, questKey, quest, saga);
            this.objectiveIndex = objectiveIndex;
            this.progress = progress;
        }

        public int getObjectiveIndex() { return objectiveIndex; }
        public int getProgress() { return progress; }
    }

    /** Training points about to be given; the gain may be changed or the event cancelled. */
    @Cancelable
    public static class TPGainEvent extends DMZEvent {
        private final Player player;
        private int tpGain;
        private final boolean shareWithParty;

        public TPGainEvent(Player player, int tpGain, boolean shareWithParty) {
            this.player = player;
            this.tpGain = tpGain;
            this.shareWithParty = shareWithParty;
        }

        public Player getPlayer() { return player; }
        public Player getEntity() { return player; }
        public int getTpGain() { return tpGain; }
        public void setTpGain(int v) { tpGain = v; }
        public boolean getShareWithParty() { return shareWithParty; }
    }

    /** A player blocked a hit; the damage left may be changed. */
    @Cancelable
    public static class PlayerBlockEvent extends DMZEvent {
        private final ServerPlayer victim;
        private final LivingEntity attacker;
        private float finalDamage;

        public PlayerBlockEvent(ServerPlayer victim, LivingEntity attacker, float finalDamage) {
            this.victim = victim;
            this.attacker = attacker;
            this.finalDamage = finalDamage;
        }

        public ServerPlayer getVictim() { return victim; }
        public LivingEntity getAttacker() { return attacker; }
        public float getFinalDamage() { return finalDamage; }
        public void setFinalDamage(float v) { finalDamage = v; }
    }

    public static class PlayerDashEvent extends DMZEvent {
        private final ServerPlayer player;

        public PlayerDashEvent(ServerPlayer player) { this.player = player; }

        public ServerPlayer getPlayer() { return player; }
    }

    @Cancelable
    public static class PlayerEvasionEvent extends DMZEvent {
        private final ServerPlayer player;
        private int kiCost;

        public PlayerEvasionEvent(ServerPlayer player, int kiCost) {
            this.player = player;
            this.kiCost = kiCost;
        }

        public ServerPlayer getPlayer() { return player; }
        public int getKiCost() { return kiCost; }
        public void setKiCost(int v) { kiCost = v; }
    }

    /** A form was entered (transform) or left. */
    public static class FormChangeEvent extends DMZEvent {
        private final ServerPlayer player;
        private final String oldGroup;
        private final String oldForm;
        private final String newGroup;
        private final String newForm;
        private final boolean transform;

        public FormChangeEvent(ServerPlayer player, String oldGroup, String oldForm, String newGroup, String newForm, boolean transform) {
            this.player = player;
            this.oldGroup = oldGroup;
            this.oldForm = oldForm;
            this.newGroup = newGroup;
            this.newForm = newForm;
            this.transform = transform;
        }

        public ServerPlayer getPlayer() { return player; }
        public String getOldGroup() { return oldGroup; }
        public String getOldForm() { return oldForm; }
        public String getNewGroup() { return newGroup; }
        public String getNewForm() { return newForm; }
        public boolean isTransform() { return transform; }
    }

    public static class StrikeAttackFireEvent extends DMZEvent {
        private final ServerPlayer player;
        private final String techniqueId;

        public StrikeAttackFireEvent(ServerPlayer player, String techniqueId) {
            this.player = player;
            this.techniqueId = techniqueId;
        }

        public ServerPlayer getPlayer() { return player; }
        public String getTechniqueId() { return techniqueId; }
    }

    public static class KiAttackFireEvent extends DMZEvent {
        private final Player player;
        private final String techniqueId;

        public KiAttackFireEvent(Player player, String techniqueId) {
            this.player = player;
            this.techniqueId = techniqueId;
        }

        public Player getPlayer() { return player; }
        public String getTechniqueId() { return techniqueId; }
    }

    /** A fusion is about to start; cancelling stops it. */
    @Cancelable
    public static class FusionEvent extends DMZEvent {
        public enum FusionType { METAMORU, POTHALA }

        private final ServerPlayer player;
        private final LivingEntity partner;
        private final FusionType type;

        public FusionEvent(ServerPlayer player, LivingEntity partner, FusionType type) {
            this.player = player;
            this.partner = partner;
            this.type = type;
        }

        public ServerPlayer getPlayer() { return player; }
        public LivingEntity getPartner() { return partner; }
        public FusionType getFusionType() { return type; }
    }

    /** A ki barrier took damage. */
    public static class BarrierAbsorbEvent extends DMZEvent {
        private final LivingEntity owner;
        private final double amount;

        public BarrierAbsorbEvent(LivingEntity owner, double amount) {
            this.owner = owner;
            this.amount = amount;
        }

        public LivingEntity getOwner() { return owner; }
        public double getAmount() { return amount; }
    }
}
