package com.nornelio.dmzsparking;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static handlers on the Forge event bus, the bus ServerStartedEvent is posted on.
 * Handlers here must stay static because the class, not an instance, is registered.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /**
     * Holds only static members and is never instantiated; the subscriber registration needs no
     * instance.
     */
    private SelfTest() {}

    /**
     * Every mixin target we patch. Each row holds the target class, the method inside it,
     * what the patch covers, and the side ("common" or "client").
     */
    private static final String[][] MIXIN_TARGETS = {
        {"com.dragonminez.common.network.C2S.InstantTransmissionTravelC2S", "dmzsparking$namekMasterTransmissionApplied", "personal Namek master transmission preflight", "common"},
        {"com.dragonminez.common.network.C2S.InstantTransmissionTravelToPlayerC2S", "dmzsparking$namekPlayerTransmissionApplied", "personal Namek player transmission preflight", "common"},
        {"com.dragonminez.common.network.C2S.UpdateSkillC2S", "lambda$handle$", "rose gate, skill repair and stack purchase", "common"},
        {"com.dragonminez.common.network.C2S.ExecuteActionC2S", "instantTransformStackForm", "reason for a refused instant stack", "common"},
        {"com.dragonminez.server.events.players.actionmode.StackFormModeHandler", "attemptTransform", "reason for a refused charged stack", "common"},
        {"com.dragonminez.common.spacepod.SpacePodDestinationRegistry", "apply", "Beerus as a pod destination", "common"},
        {"com.dragonminez.common.wish.wishes.PassiveResetWish", "grant", "the passive reset clearing our absorptions", "common"},
        {"com.dragonminez.common.network.C2S.RequestReviveTargetsC2S", "handle", "shared revive wish list (E1)", "common"},
        {"com.dragonminez.common.network.C2S.GrantWishC2S", "resolveTargets", "shared revive wish choice (E2)", "common"},
        {"com.dragonminez.common.wish.wishes.ReviveWish", "grant", "shared revive wish grant (E3)", "common"},
        {"com.dragonminez.common.wish.Wish", "getTooltipExtras", "shared revive wish tooltip (E4)", "client"},
        {"com.dragonminez.common.quest.rewards.TPSReward", "getDescription", "quest reward text", "common"},
        {"com.dragonminez.common.quest.rewards.TPSReward", "scaledAmount", "quest reward amount", "common"},
        {"com.dragonminez.common.util.TransformationsHelper", "getNextFormCandidate", "SSJ4 FP/LB tail rule", "common"},
        {"com.dragonminez.common.util.TransformationsHelper", "getUnlockedForms", "android lines in the form list", "common"},
        {"com.dragonminez.client.gui.character.util.FormPreview", "lambda$apply$0", "android lines' preview body", "client"},
        {"com.dragonminez.client.gui.character.CharacterCustomizationScreen", "lambda$applyPreviewTransformationToPlayer$24", "android lines' preview body", "client"},
        {"com.dragonminez.client.gui.radial.ModelFormPreview", "applyPreview", "android lines' preview body", "client"},
        {"com.dragonminez.client.gui.character.SkillsMenuScreen", "renderPlayerModel", "android lines' preview body", "client"},
        {"com.dragonminez.client.util.SkinGathererProvider", "gatherAndroidLayers", "android lines without plating", "client"},
        {"com.dragonminez.client.render.layer.DMZSkinLayer", "dispatchFaceRender", "Majin Cells' human face", "client"},
        {"com.dragonminez.client.events.ClientStatsEvents", "notifyMasteryBlocked", "SSJ4 FP/LB tail message", "client"},
        {"com.dragonminez.common.combat.logic.player.TargetHelper", "canAttack", "ring target rule", "common"},
        {"com.dragonminez.common.quest.QuestLocationHelper", "matchesBiome", "start biome scope", "common"},
        {"com.dragonminez.common.quest.QuestService", "resummonQuest", "manual resummon gate", "common"},
        {"com.dragonminez.common.dragonball.DragonBallPackManager", "loadAll", "story ball sets (Black Star, corrupted)", "common"},
        {"com.dragonminez.client.dragonball.DragonBallPackResources", "getBallDisplay", "story ball names", "client"},
        {"com.dragonminez.client.dragonball.DragonBallPackResources", "getGeneratedJson", "glowing blue ball item", "client"},
        {"com.dragonminez.client.init.blocks.renderer.DragonBallBlockRenderer", "isGathered", "glowing blue ball", "client"},
        {"com.dragonminez.client.init.blocks.renderer.DragonBallBlockRenderer", "glowColor", "glowing blue ball", "client"},
        {"com.dragonminez.common.config.GeneralUserConfig", "getOverShoulderBack", "giant camera", "common"},
        {"com.dragonminez.client.render.layer.DMZSkinLayer", "renderHumanFace", "form eye white", "client"},
        {"com.dragonminez.client.gui.character.QuestTreeScreen", "rebuildNavigatorEntries", "saga order", "client"},
        {"com.dragonminez.client.gui.character.QuestTreeScreen", "mergeNavigatorRows", "movie grouping", "client"},
        {"com.dragonminez.client.gui.character.QuestTreeScreen", "getSagaCatalogEntry", "saga order", "client"},
        {"com.dragonminez.client.gui.character.QuestTreeScreen", "isSagaUnlockedByPreviousCompletion", "saga order", "client"},
        {"com.dragonminez.client.gui.character.QuestTreeScreen", "getSagaLockTooltip", "saga order", "client"},
        {"com.dragonminez.client.gui.character.QuestTreeScreen", "rewardDescription", "reward names", "client"},
        {"com.dragonminez.client.gui.character.CharacterStatsScreen", "renderTpMultiplierInfo", "time chamber tooltip", "client"},
        {"com.dragonminez.client.gui.character.CharacterStatsScreen", "renderStatsInfo", "stack form names", "client"},
        {"com.dragonminez.client.gui.InstantTransmissionScreen", "loadDestinations", "transmission groups", "client"},
        {"com.dragonminez.client.gui.InstantTransmissionScreen", "selectDestination", "transmission groups", "client"},
        {"com.dragonminez.client.gui.InstantTransmissionScreen", "visibleDestinations", "transmission groups", "client"},
        {"com.dragonminez.client.model.DMZPlayerModel", "getAnimationResourceFallbacks", "our poses", "client"},
        {"com.dragonminez.client.model.DMZPlayerModel", "setCustomAnimations", "hand probe", "client"},
        {"com.dragonminez.client.model.DMZPlayerModel", "getModelResource", "throne rig (knees and elbows on our throne)", "client"},
        {"com.dragonminez.client.model.DMZPlayerModel", "getBakedModel", "throne rig (knees and elbows on our throne)", "client"},
        {"com.dragonminez.client.init.entities.model.sagas.DBSagaModel", "setCustomAnimations", "throne.sit of saga figures", "client"},
        {"com.dragonminez.client.render.layer.DMZPlayerArmorLayer", "getArmorItemForBone", "throne armour (11f)", "client"},
        {"com.dragonminez.client.render.layer.DMZPlayerArmorLayer", "getEquipmentSlotForBone", "throne armour (11f)", "client"},
        {"com.dragonminez.client.render.layer.DMZPlayerArmorLayer", "getModelPartForBone", "throne armour (11f)", "client"},
        {"com.dragonminez.client.render.layer.DMZPlayerArmorLayer", "prepModelPartForRender", "throne armour (11f)", "client"},

        {"com.dragonminez.client.events.LockOnEvent", "toggleLock", "lock-on", "client"},
        {"com.dragonminez.client.render.layer.DMZAuraLayer", "render", "flight aura latch", "client"},
        {"com.dragonminez.client.render.effects.AuraRenderer", "processFirstPersonAuras", "first-person aura latch", "client"},
        {"com.dragonminez.client.render.layer.DMZCustomArmorLayer", "resolveChestArmorStack", "absorbed armour", "client"},
        {"com.dragonminez.client.gui.radial.IUtilityMenuSlotAdapter", "icon", "radial slot children", "client"},
        {"com.dragonminez.client.events.ClientStatsEvents", "notifyMasteryBlocked", "mastery message", "client"},
        {"com.dragonminez.client.gui.character.util.BaseMenuScreen", "initNavigationButtons", "menu bar", "client"},
        {"com.dragonminez.client.gui.character.util.BaseMenuScreen", "switchMenu", "menu bar", "client"},

        {"com.dragonminez.client.render.DMZPlayerRenderer", "render", "silhouette aura outline", "client"},
        {"com.dragonminez.client.render.shader.TransformationPostShaderManager", "resolveActiveShaderConfig", "silhouette aura instead of the outline flame", "client"},
        {"com.dragonminez.client.render.effects.AuraRenderer", "processSparks", "silhouette aura, no DragonMineZ form sparks", "client"},
        {"com.dragonminez.client.render.effects.AuraBorderRenderer", "playerColor", "silhouette aura instead of the border flame", "client"},
    };

    static final String DMZ_221 = "2.2.1+1-81756bdd9c7d";
    /**
     * Runs on every server start, so in singleplayer it runs again each time a world is opened on
     * the integrated server.
     */
    @SubscribeEvent
    public static void afterStart(ServerStartedEvent incoming) {
        // begin is called before the try, so if begin itself throws, finish is never reached;
        // finish only pairs with a begin that returned.
        SelfTestReport.begin();
        try {
            // Each line from check() is logged at error level before any of the checks below run,
            // with the line passed as the "{}" argument.
            SelfTestReport.check().forEach(line -> SelfTestReport.error("[SelfTest] report: {}", line));

            // If anything in runChecks throws, the finally block still calls finish before the
            // exception leaves the handler.
            runChecks(incoming);
        } finally {
            // Closes the report on every path, whether the checks return normally or throw, so
            // each completed begin is matched by one finish.
            SelfTestReport.finish();
        }
    }

}
