/*
 * Appends extra choices to the root options of a DragonMineZ NPC dialogue by running code when
 * rootOptions returns. A chain of NativeTrainingOption helpers each receives the current return
 * value and either returns a new list or null, so every later helper builds on what earlier ones
 * added. The player's race and one GT saga quest are read from the local player's stats for the
 * form trial, and the player's current dimension for the time machine. Each added choice, when
 * clicked, resolves the teacher entity through the host screen and sends a DialogueChoiceC2S
 * naming that choice.
 */
package com.nornelio.dmzsparking.mixin.client;

import com.dragonminez.client.gui.dialogue.NpcDialogueScreen;
import com.dragonminez.common.network.C2S.DialogueChoiceC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.client.present.NativeTrainingOption;
import com.nornelio.dmzsparking.quest.TimeMachine;
import com.nornelio.dmzsparking.quest.TravelDestinations;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds this mod's options to the root options of an NPC dialogue. Each option closes the screen and sends
 * its choice to the server.
 */
@Mixin(targets = "com.dragonminez.client.gui.dialogue.NpcDialogueContent", remap = false)
public abstract class WhisTrainingOptionMixin {

    @Shadow @Final private String npcId;
    @Shadow @Final private boolean masterNpc;
    @Shadow @Final private boolean npcDisliked;
    /**
     * The owning dialogue screen, cast in every callback to WhisDialogueScreenAccess to get the
     * teacher entity id.
     */
    @Shadow @Final private NpcDialogueScreen host;

    // Runs on RETURN and replaces the list only where a helper returns a new one.
    @Inject(method = "rootOptions", at = @At("RETURN"), cancellable = true, require = 1)
    private void dmzsparking$addTraining(CallbackInfoReturnable<List<Object>> callback) {
        // Drop the native train option where this NPC should not show it.
        List<Object> tracked = NativeTrainingOption.withoutTrain(callback.getReturnValue(), npcId);
        // Null means the helper left the list as it was, so the original return value stays in
        // place.
        if (tracked != null) {
            callback.setReturnValue(tracked);
        }

        // Whis: God Ki training.
        List<Object> whis = NativeTrainingOption.append(callback.getReturnValue(), npcId, masterNpc, npcDisliked,
                () -> {
                    // Read when the option is clicked, not when the list is built, so the id
                    // reflects the screen at that moment.
                    int entity = ((WhisDialogueScreenAccess) host).dmzsparking$teacherEntity();
                    Minecraft.m_91087_().m_91152_(null);
                    // The NPC id is fixed to "whis" here and for the staff, and to "beerus" for
                    // destroyer training. The form trial, chat, warp and time machine pass the
                    // dialogue's own npcId instead.
                    NetworkHandler.sendToServer(new DialogueChoiceC2S("whis", entity, "dmzsparking:godki_training", 0));
                });
        // Each step only replaces the return value when its helper returned a list. The next
        // helper then reads the updated value through getReturnValue.
        if (whis != null) {
            callback.setReturnValue(whis);
        }

        // Whis: staff.
        List<Object> ninja = NativeTrainingOption.staff(callback.getReturnValue(), npcId, masterNpc, npcDisliked,
                () -> {
                    int entity = ((WhisDialogueScreenAccess) host).dmzsparking$teacherEntity();
                    Minecraft.m_91087_().m_91152_(null);
                    NetworkHandler.sendToServer(new DialogueChoiceC2S("whis", entity, "dmzsparking:whis_staff", 0));
                });
        if (ninja != null) {
            callback.setReturnValue(ninja);
        }

        // Beerus: destroyer training.
        List<Object> destroyer = NativeTrainingOption.destroyer(callback.getReturnValue(), npcId, masterNpc, npcDisliked,
                () -> {
                    int entity = ((WhisDialogueScreenAccess) host).dmzsparking$teacherEntity();
                    Minecraft.m_91087_().m_91152_(null);
                    NetworkHandler.sendToServer(new DialogueChoiceC2S("beerus", entity, "dmzsparking:destroyer_training", 0));
                });
        if (destroyer != null) {
            callback.setReturnValue(destroyer);
        }

        // The player's race and GT saga progress decide how the form trial is offered.
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // With no local player, or no stats capability, race falls back to the empty string and
        // gtMajuub to false.
        StatsData frozen = local == null ? null : StatsProvider.get(StatsCapability.INSTANCE, local).orElse(null);
        String race = frozen == null ? "" : frozen.getCharacter().getRaceName();
        // Quest data is null-checked separately, because stats can exist without quest data.
        boolean gtMajuub = frozen != null && frozen.getPlayerQuestData() != null
                && frozen.getPlayerQuestData().isQuestCompleted("gt_saga:17");

        // Form trial.
        List<Object> trial = NativeTrainingOption.formTrial(callback.getReturnValue(), npcId, masterNpc, npcDisliked,
                race, gtMajuub,
                () -> {
                    int entity = ((WhisDialogueScreenAccess) host).dmzsparking$teacherEntity();
                    Minecraft.m_91087_().m_91152_(null);
                    // Unlike the Whis and Beerus options, the server is told which NPC this
                    // dialogue belongs to.
                    NetworkHandler.sendToServer(new DialogueChoiceC2S(npcId, entity, "dmzsparking:form_trial", 0));
                });
        if (trial != null) {
            callback.setReturnValue(trial);
        }

        // Divine chat.
        List<Object> chat = NativeTrainingOption.chat(callback.getReturnValue(), npcId, masterNpc, npcDisliked,
                () -> {
                    int entity = ((WhisDialogueScreenAccess) host).dmzsparking$teacherEntity();
                    Minecraft.m_91087_().m_91152_(null);
                    NetworkHandler.sendToServer(new DialogueChoiceC2S(npcId, entity, "dmzsparking:divine_chat", 0));
                });
        if (chat != null) {
            callback.setReturnValue(chat);
        }

        // Angel warp.
        List<Object> travel = NativeTrainingOption.travel(callback.getReturnValue(), npcId, masterNpc, npcDisliked,
                () -> {
                    int entity = ((WhisDialogueScreenAccess) host).dmzsparking$teacherEntity();
                    Minecraft.m_91087_().m_91152_(null);
                    NetworkHandler.sendToServer(new DialogueChoiceC2S(npcId, entity, "dmzsparking:angel_warp", 0));
                });
        if (travel != null) {
            callback.setReturnValue(travel);
        }

        // Time machine: to the future, or home from it.
        boolean inFuture = local != null && local.m_9236_().m_46472_() == TimeMachine.FUTURE;
        // This helper gets neither masterNpc nor npcDisliked. It depends instead on inFuture and
        // on whether TravelDestinations reports the machine open for this player.
        List<Object> machine = NativeTrainingOption.timeMachine(callback.getReturnValue(), npcId, inFuture,
                local != null && TravelDestinations.machineOpen(local),
                () -> {
                    int entity = ((WhisDialogueScreenAccess) host).dmzsparking$teacherEntity();
                    Minecraft.m_91087_().m_91152_(null);
                    NetworkHandler.sendToServer(new DialogueChoiceC2S(npcId, entity, "dmzsparking:time_machine", 0));
                });
        if (machine != null) {
            // The last non-null list set here is the one rootOptions finally returns.
            callback.setReturnValue(machine);
        }
    }

}
