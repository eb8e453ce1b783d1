package com.nornelio.dmzsparking.compat.client;

import com.dragonminez.client.model.DMZPlayerModel;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.compat.MixinProbe;
import com.nornelio.dmzsparking.compat.OverhaulGate;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

/**
 * Logs, on client setup, which animation files a DragonMineZ player model falls back to: whether
 * Overhaul's ({@code dmzrevamp}) files are among them and whether our own file comes last.
 * The line is a WARN when our file is missing or Overhaul's presence does not match whether it is loaded.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class OverhaulClientCheck {

    private OverhaulClientCheck() {}

    @SubscribeEvent
    public static void onSetup(FMLClientSetupEvent event) {
        // Both are queued as setup work, not run inside the event handler.
        event.enqueueWork(OverhaulClientCheck::logFallbacks);
        event.enqueueWork(MixinProbe::logClient);
    }

    /** Our own animation file, expected last in the fallback list. */
    private static final String OWN = "dmzsparking:animations/entity/races/sparking.animation.json";

    /** Asks a probe model for its animation fallbacks and logs what it finds. */
    static void logFallbacks() {
        try {
            // A throwaway model with placeholder names. It is used only to read its fallback list.
            GeoModel model = new DMZPlayerModel("probe", "probe");

            // No animatable is passed. Only the returned list is used.
            ResourceLocation[] files = model.getAnimationResourceFallbacks((GeoAnimatable) null);

            // Our file must be the final entry. It is compared by its full "namespace:path" text.
            boolean ours = files != null && files.length > 0 && OWN.equals(files[files.length - 1].toString());

            boolean overhauls = files != null && Arrays.stream(files).anyMatch(f -> "dmzrevamp".equals(f.m_135827_()));

            String line = "[Overhaul] animation fallbacks (client): Overhaul "
                    + (OverhaulGate.loaded() ? OverhaulGate.version() : "not loaded")
                    + ", " + (files == null ? 0 : files.length) + " files, Overhaul's "
                    + (overhauls ? "present" : "absent")
                    + ", ours " + (ours ? "last" : "MISSING")
                    + ": " + Arrays.toString(files);

            // INFO only when our file is last and Overhaul's files are present exactly when
            // Overhaul is loaded. Present-and-loaded and absent-and-not-loaded both match.
            if (ours && overhauls == OverhaulGate.loaded()) {
                DMZSparking.LOGGER.info(line);
            } else {
                DMZSparking.LOGGER.warn(line);
            }
        } catch (RuntimeException | LinkageError e) {
            DMZSparking.LOGGER.warn("[Overhaul] animation fallbacks (client) could not be asked: {}", e.toString());
        }
    }
}
