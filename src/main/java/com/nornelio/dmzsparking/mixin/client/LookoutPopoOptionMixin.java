/*
 * Adds a lookout entry to Popo's root dialogue options on the client. The entry is added only when
 * no Dende master entity and no Kami far figure is near the player. NativeTrainingOption.lookout
 * builds the new list, and the entry's action closes the screen and sends the lookout choice to
 * the server. The host screen's entity id is read through WhisDialogueScreenAccess.
 */
package com.nornelio.dmzsparking.mixin.client;

import com.dragonminez.client.gui.dialogue.NpcDialogueScreen;
import com.dragonminez.common.init.entities.AllMastersEntity;
import com.dragonminez.common.network.C2S.DialogueChoiceC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.nornelio.dmzsparking.client.present.NativeTrainingOption;
import com.nornelio.dmzsparking.farworld.FarFigure;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.dragonminez.client.gui.dialogue.NpcDialogueContent", remap = false)
public abstract class LookoutPopoOptionMixin {

    /**
     * Together with masterNpc, this gates the option, and host supplies the entity id for the
     * packet.
     */
    @Shadow
    @Final
    private String npcId;

    @Shadow
    @Final
    private boolean masterNpc;

    @Shadow
    @Final
    private NpcDialogueScreen host;

    /** Adds the lookout option to Popo's dialogue when neither Dende nor Kami is within 16 blocks. */
    @Inject(method = "rootOptions", at = @At("RETURN"), cancellable = true, require = 1)
    private void dmzsparking$kamiServices(CallbackInfoReturnable<List<Object>> cir) {
        Minecraft mc = Minecraft.m_91087_();
        // The original list is kept unless the npc is a master Popo, the player and level are both
        // present, and both area searches come back empty.
        if (!"popo".equals(npcId) || !masterNpc || mc.f_91074_ == null || mc.f_91073_ == null
                || !mc.f_91073_.m_45976_(AllMastersEntity.MasterDendeEntity.class,
                mc.f_91074_.m_20191_().m_82400_(16.0)).isEmpty()
                || !mc.f_91073_.m_6443_(FarFigure.class, mc.f_91074_.m_20191_().m_82400_(16.0),
                figure -> figure.kind() == FarFigure.Kind.KAMI).isEmpty()) return;
        // A null result from lookout leaves the original options in place.
        List<Object> options = NativeTrainingOption.lookout(cir.getReturnValue(), () -> {
            // The id is read when the option is chosen, not when the list is built.
            int entityId = ((WhisDialogueScreenAccess) host).dmzsparking$teacherEntity();
            mc.m_91152_(null);
            NetworkHandler.sendToServer(new DialogueChoiceC2S("popo", entityId, "dmzsparking:lookout_kami", 0));
        });
        if (options != null) cir.setReturnValue(options);
    }
}
