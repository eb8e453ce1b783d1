/*
 * Runs once when the server has started and places the mod's form files into config/dragonminez,
 * unless the server config turns installation off. A fingerprint of the bundled files is compared
 * with the recorded one to decide whether gaps in owned groups are searched. FormSetup does the
 * placing, and FormRecord stamps the result. The game config is reloaded only when the report
 * lists changes.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.ConfigManager;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/** ServerStarted: our form files into the instance config, config/dragonminez. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FormInstallerEvents {

    private static final Logger LOGGER = LogUtils.getLogger();

    private FormInstallerEvents() {
    }

    /**
     * HIGHEST priority puts this ahead of lower-priority ServerStarted handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void install(ServerStartedEvent event) {
        Path configDir = FMLPaths.CONFIGDIR.get();
        Path root = configDir.resolve("dragonminez");
        try {
            ClassLoader loader = FormInstallerEvents.class.getClassLoader();
            SparkingServerConfig.warnDeprecatedSwitches();
            if (!SparkingServerConfig.installForms()) {
                LOGGER.info("[Forms] [forms] installForms = false - nothing placed in config/dragonminez.");
                return;
            }
            String hash = FormBundle.fingerprint(loader);
            /* Only a changed delivery is searched for gaps in the groups we own. */
            boolean bundleChanged = !hash.isEmpty() && !hash.equals(FormRecord.recordedHash(configDir));
            if (bundleChanged)
                LOGGER.info("[Forms] Our form data changed - looking for gaps in the groups we own.");
            FormSetup.Report report = FormSetup.run(root, configDir, loader, bundleChanged,
                    FormRecord.recordedFiles(configDir), SparkingServerConfig.balanceProfile());
            /* Stamp on every run, reloaded or not. */
            FormRecord.remember(configDir, root, hash);
            if (report.changed()) {
                ConfigManager.reload();
                for (String change : report.changes()) LOGGER.info("[Forms] {}", change);
                LOGGER.info("[Forms] {} changes in config/dragonminez, {} forms set to profile {}.",
                        report.changes().size(), report.profileMoved(), SparkingServerConfig.balanceProfile());
            } else {
                LOGGER.info("[Forms] Everything already in place.");
            }
        } catch (Exception failure) {
            LOGGER.error("[Forms] Could not be placed.", failure);
        }
    }
}
