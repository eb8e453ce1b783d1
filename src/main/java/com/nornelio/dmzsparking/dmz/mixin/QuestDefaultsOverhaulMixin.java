/*
 * Targets QuestDefaults by name and runs at the start of writeQuest, asking OverhaulQuests.onWrite
 * with the folder, file name and quest JSON. A true answer cancels the upstream write. require = 0
 * lets loading continue even if the method is not matched, in which case upstream writes every
 * default file unchanged.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.story.OverhaulQuests;

import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link OverhaulQuests} handle the writing of a default quest file;
 * when it does, the upstream write is skipped.
 */
@Mixin(targets = "com.dragonminez.common.quest.QuestDefaults", remap = false)
public abstract class QuestDefaultsOverhaulMixin {

    @Unique
    private static boolean dmzsparking$overhaulQuestsApplied() {
        return true;
    }

    @Inject(method = "writeQuest", at = @At("HEAD"),
            cancellable = true, require = 0)
    private static void dmzsparking$overhaulDefaults(Path folder, String fileName,
                                                     JsonObject quest, CallbackInfo ci) {
        // A false answer leaves the write to upstream.
        if (!OverhaulQuests.onWrite(folder, fileName, quest)) {
            return;
        }
        ci.cancel();
    }
}
