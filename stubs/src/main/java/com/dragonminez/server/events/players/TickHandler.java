// Stand-in for DragonMineZ's com.dragonminez.server.events.players.TickHandler (DragonMineZ can't be had here).
package com.dragonminez.server.events.players;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.events.players.actionmode.FusionModeHandler;
import com.dragonminez.server.events.players.actionmode.StackFormModeHandler;
import com.dragonminez.server.events.players.statuseffect.FusionStatusHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Each tick of a server player: the drain of his active form (a Saiyan's Oozaru group is held by his tail), his
 * fusion ({@link FusionStatusHandler#fusionTickHandling}) and, in stack or fusion mode, the action charge his ki
 * charging fills (5 a tick); full, the stack transformation ({@link StackFormModeHandler#attemptTransform}) or the
 * fusion dance ({@link FusionModeHandler#attemptFusion}) is tried and the charge starts anew.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public class TickHandler {
    private static final int ACTION_CHARGE_PER_TICK = 5;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;
        handleActiveFormDrains(player, data);
        FusionStatusHandler.fusionTickHandling(player, data);
        handleActionCharge(player, data);
    }

    /** A Saiyan in a form of his Oozaru group who has no tail (any more) goes back to base. */
    public static void handleActiveFormDrains(ServerPlayer player, StatsData data) {
        Character character = data.getCharacter();
        if (!character.hasActiveForm() || !"saiyan".equals(character.getRaceName())) return;
        if (!character.isHasSaiyanTail() && "oozaru".equalsIgnoreCase(character.getActiveFormGroup())) {
            TransformationsHelper.revertToBaseForm(player, data);
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        }
    }

    private static void handleActionCharge(ServerPlayer player, StatsData data) {
        Status status = data.getStatus();
        Resources resources = data.getResources();
        ActionMode mode = status.getSelectedAction();
        boolean charging = status.isChargingKi() && (mode == ActionMode.STACK || mode == ActionMode.FUSION);
        if (!charging) {
            if (status.isActionCharging()) resources.setActionCharge(0);
            status.setActionCharging(false);
            return;
        }
        status.setActionCharging(true);
        resources.setActionCharge(Math.min(100, resources.getActionCharge() + ACTION_CHARGE_PER_TICK));
        if (resources.getActionCharge() < 100) return;
        boolean changed = mode == ActionMode.FUSION ? FusionModeHandler.attemptFusion(player, data)
                : StackFormModeHandler.attemptTransform(player, data);
        resources.setActionCharge(0);
        if (changed) NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }
}
