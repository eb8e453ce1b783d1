/*
 * Removes a worn stack form at login when it no longer fits the active form. onLogin, registered
 * on the Forge event bus, gathers the active form, active stack form, their compatibility and the
 * fusion state from the player's stats, then asks mustDrop. When mustDrop answers true, the stack
 * form is cleared and its effect removed. The player is then told and the stats are synced to
 * watchers, while the base form itself stays.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;
import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Checks a worn stack form at login and takes it off when it is no longer compatible with the
 * active form.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StackResolve {

    private StackResolve() {
    }

    /**
     * A stack form is taken off when both forms are worn, they are not compatible and the player
     * is not fused.
     */
    public static boolean mustDrop(boolean hasForm, boolean hasStack, boolean compatible, boolean fused) {
        // Example: base and stack worn, incompatible and not fused gives true. The same case with
        // fused set, or with no stack worn, gives false.
        return hasForm && hasStack && !compatible && !fused;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login events for players that are not server players are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null || stats.getStatus() == null) {
            return;
        }
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();

        FormConfig.FormData form = character.hasActiveForm() ? character.getActiveFormData() : null;
        FormConfig.FormData stack = character.hasActiveStackForm()
                ? character.getActiveStackFormData()
                : null;

        // Fused players keep their forms.
        boolean fused = stats.getStatus().isFused() || stats.getStatus().getFusionPartnerUUID() != null;
        // Defaults to true, so compatibility is computed only when both forms exist to compare.
        boolean compatible = true;
        if (form != null && stack != null) {
            compatible = TransformationsHelper.areFormsCompatible(
                    form, character.getActiveFormGroup(),
                    stack, character.getActiveStackFormGroup());
        }

        if (!mustDrop(form != null, stack != null, compatible, fused)) {
            return;
        }

        // Read before clearing so the log still names the stack and base that were worn.
        String was = character.getActiveStackFormGroup() + "." + character.getActiveStackForm()
                + " on " + character.getActiveFormGroup() + "." + character.getActiveForm();

        character.clearActiveStackForm(player);
        // The stack effect is removed as its own step, next to clearing the character data.
        player.m_21195_(MainEffects.STACK_TRANSFORMED.get());
        player.m_213846_(Component.m_237115_("message.dragonminez.form.stack_removed"));
        // Let the player and everyone tracking them see the change.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);

        DMZSparking.LOGGER.info("[Forms] {}: {} is no longer allowed - stack form taken off at login,"
                        + " form, mastery and skills kept.",
                player.m_36316_().getName(), was);
    }
}
