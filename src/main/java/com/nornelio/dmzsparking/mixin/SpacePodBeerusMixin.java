package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the Beerus space pod destination with our own one, at the same
 * position in the list.
 */
@Mixin(targets = "com.dragonminez.common.spacepod.SpacePodDestinationRegistry", remap = false)
public class SpacePodBeerusMixin {

    /**
     * Only the first entry with this id is replaced; any later entry with the same id stays in the
     * list.
     */
    private static final String BEERUS = "beerus";

    /** Our own destination id. */
    private static final String OURS = "sparking_beerus";

    /**
     * The field is reassigned to a new list below, never changed in place.
     */
    @Shadow
    private static List<SpacePodDestinationDefinition> serverDestinations;

    @Inject(method = "apply", at = @At("TAIL"), require = 0, remap = false)
    private void dmzsparking$ownBeerusPlanet(Map<?, ?> data, ResourceManager resourceManager,
                                             ProfilerFiller profiler, CallbackInfo ci) {
        // With the option off, the list stays exactly as loaded.
        if (!SparkingServerConfig.ownBeerusPlanet()) return;
        // Find our own entry first so it can be moved into Beerus's place.
        SpacePodDestinationDefinition ours = null;
        // If our id appears more than once, the last match is the one placed.
        for (SpacePodDestinationDefinition destination : serverDestinations) {
            if (OURS.equals(destination.id())) ours = destination;
        }

        List<SpacePodDestinationDefinition> rebuilt = new ArrayList<>();
        boolean replaced = false;
        for (SpacePodDestinationDefinition destination : serverDestinations) {
            // our own datapack entry drops out in order to be placed once, correctly
            if (ours != null && OURS.equals(destination.id())) continue;

            // Beerus is removed even when our entry is missing. In that case nothing takes its
            // slot.
            if (BEERUS.equals(destination.id()) && !replaced) {
                replaced = true;
                if (ours != null) rebuilt.add(ours);
                DMZSparking.LOGGER.info("[DestroyerPlanet] Space pod destination '{}' (dmzsuper, "
                        + "never unlockable) removed; ours takes its place in the list, with its "
                        + "landing spot.", BEERUS);
                continue;
            }
            rebuilt.add(destination);
        }
        // No Beerus entry to replace: ours goes to the end.
        if (ours != null && !replaced) rebuilt.add(ours);

        // The field is reassigned only when something changed. List.copyOf gives an unmodifiable
        // list.
        if (replaced || ours != null) serverDestinations = List.copyOf(rebuilt);
        // This warning also fires when our entry was found, which then goes to the end of the
        // list.
        if (!replaced) {
            DMZSparking.LOGGER.warn("[DestroyerPlanet] No space pod destination '{}' found - "
                    + "DragonMineZ may have renamed it. The planet stays unreachable.", BEERUS);
        }
    }

}
