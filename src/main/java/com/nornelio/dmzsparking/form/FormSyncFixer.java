/*
 * Checks on the client every 20th end-of-tick player tick, while form installation is enabled,
 * whether the form additions, their prices and the skill are present. It reinstalls whichever part
 * is missing. Info messages are logged only when that state changes.
 */
package com.nornelio.dmzsparking.form;

import com.nornelio.dmzsparking.DMZSparking;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** On the client, checks every 20 player ticks whether the installed forms,
 * their prices and the skill are still present, and installs or registers
 * them again when they are gone. */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class FormSyncFixer {

    private static int tickCounter = 0;
    /**
     * Holds the result of the previous check, so each info message is logged once per change of
     * state rather than every 20 ticks.
     */
    private static boolean lastPresent = false;

    private FormSyncFixer() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player == null) return;
        if (!event.player.m_9236_().m_5776_()) return;
        // The counter is incremented before the test, so ticks 20, 40, 60 and so on pass. It is
        // shared by every player ticked on the client.
        if (++tickCounter % 20 != 0) return;

        if (!SparkingServerConfig.installForms()) return;
        boolean present = FormInstaller.additionsPresent()
                && FormInstaller.pricesPresent()
                && FormInstaller.skillRegistered();

        if (present) {
            if (!lastPresent) {
                DMZSparking.LOGGER.info("[Sync] Forms and prices are available on the client.");
                lastPresent = true;
            }
            return;
        }

        if (lastPresent) {
            DMZSparking.LOGGER.info("[Sync] Gone on the client (config sync) - registering again.");
        }
        // Cleared on every failed check, so the next check that succeeds logs the available
        // message again.
        lastPresent = false;

        // Each part is repaired separately. Prices and skill share registerSkills, so it runs when
        // either is missing, and the result is only seen at the next check.
        if (!FormInstaller.additionsPresent()) {
            FormInstaller.installAdditions();
        }
        if (!FormInstaller.pricesPresent() || !FormInstaller.skillRegistered()) {
            FormInstaller.registerSkills();
        }
    }
}
