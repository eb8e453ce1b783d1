/*
 * Routes dialogue choices on the server. A HEAD hook on handleChoice compares the node id with a
 * fixed set of ids and hands the player, npc id, entity id and choice index to the matching
 * handler, then cancels so the default handler does not process that choice. Any other id with the
 * dmzsparking: prefix goes to Present together with the node id. Ids without the prefix, and a
 * null id, reach the default handler.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.dialogue.DialogueService;
import com.nornelio.dmzsparking.divine.DivineChat;
import com.nornelio.dmzsparking.form.DestroyerCareer;
import com.nornelio.dmzsparking.form.GodKiTraining;
import com.nornelio.dmzsparking.form.MasterTrials;
import com.nornelio.dmzsparking.form.WhisStaff;
import com.nornelio.dmzsparking.quest.TimeMachineTalk;
import com.nornelio.dmzsparking.story.LookoutPhase;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.warp.AngelWarpTalk;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lado do servidor: trata as escolhas dos nós de diálogo "dmzsparking:" antes
 * do handler padrão de {@code DialogueService.handleChoice}.
 */
@Mixin(value = DialogueService.class, remap = false)
public abstract class StoryDialogueChoiceMixin {

    @Unique
    private static boolean dmzsparking$storyChoiceGate() { return true; }

    /**
     * The exact-id checks must stay ahead of the prefix check at the end, otherwise Present would
     * receive those ids; each branch returns after cancelling so no second handler runs.
     */
    @Inject(method = "handleChoice", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$ourChoice(ServerPlayer player, String npcId, int entityId,
                                              String nodeId, int choiceIndex, CallbackInfo ci) {
        if ("dmzsparking:godki_training".equals(nodeId)) {
            GodKiTraining.fromDialogue(player, npcId, entityId, choiceIndex);
            ci.cancel();
            return;
        }
        if ("dmzsparking:whis_staff".equals(nodeId)) {
            WhisStaff.fromDialogue(player, npcId, entityId, choiceIndex);
            ci.cancel();
            return;
        }
        if ("dmzsparking:form_trial".equals(nodeId)) {
            MasterTrials.fromDialogue(player, npcId, entityId, choiceIndex);
            ci.cancel();
            return;
        }
        if ("dmzsparking:destroyer_training".equals(nodeId)) {
            DestroyerCareer.fromDialogue(player, npcId, entityId, choiceIndex);
            ci.cancel();
            return;
        }
        if ("dmzsparking:divine_chat".equals(nodeId)) {
            DivineChat.fromDialogue(player, npcId, entityId, choiceIndex);
            ci.cancel();
            return;
        }
        if ("dmzsparking:angel_warp".equals(nodeId)) {
            AngelWarpTalk.fromDialogue(player, npcId, entityId, choiceIndex);
            ci.cancel();
            return;
        }
        if ("dmzsparking:time_machine".equals(nodeId)) {
            TimeMachineTalk.fromDialogue(player, npcId, entityId, choiceIndex);
            ci.cancel();
            return;
        }
        if ("dmzsparking:lookout_kami".equals(nodeId)) {
            // The Lookout handler takes only the entity id and choice index, not the npc id.
            LookoutPhase.fromPopo(player, entityId, choiceIndex);
            ci.cancel();
            return;
        }
        // Os demais nós "dmzsparking:" ficam com o Present.
        if (nodeId != null && nodeId.startsWith("dmzsparking:")) {
            Present.choiceFromDialogue(player, nodeId, choiceIndex);
            ci.cancel();
        }
    }
}
