package com.nornelio.dmzsparking.galaxy;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Carries the mod's story records over to the new player body when the player is cloned
 * (after a death or on return from the End).
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class RecordClone {

    /**
     * The root tags that travel to the new body. Anything else in the player's persistent data
     * stays behind.
     */
    static final List<String> ROOTS = List.of(
            "dmzsparking_prologue",
            "dmzsparking_story",
            "dmzsparking_origin",
            "dmzsparking_einstufung",
            "dmzsparking_begleiter",
            "dmzsparking_gravity",
            "dmzsparking_scenes",
            "dmzsparking_meditation",
            "dmzsparking_kampfdaten");

    private RecordClone() {}

    /**
     * Copies every story record {@code from} carries into {@code to}.
     *
     * <p>Overwrites existing roots. A copy, not a reference: changing a root of the original
     * record later must not change the new body's one as well.</p>
     *
     * @return how many records travelled, for the trace
     */
    public static int carry(CompoundTag from, CompoundTag to) {
        // A root missing from the old body leaves whatever the new body already has under that
        // name.
        int carried = 0;
        for (String root : ROOTS) {
            // 10 = compound tag type
            if (from.m_128425_(root, 10)) {
                // This replaces a root of the same name in the new body.
                to.m_128365_(root, from.m_128469_(root).m_6426_());
                carried++;
            }
        }
        return carried;
    }

    /**
     * Runs for death and for returning from the End - {@link PlayerEvent.Clone#isWasDeath()}
     * tells them apart. Server side only.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        Player clone = event.getEntity();
        // Only the server copies; on the client the records are never carried.
        if (original == null || clone == null || clone.m_9236_().m_5776_()) return;
        // Every listed root is carried, for a death and for a return from the End alike.
        int carried = carry(original.getPersistentData(), clone.getPersistentData());
        // Only logged for deaths.
        if (carried > 0 && event.isWasDeath()) {
            DMZSparking.LOGGER.debug("[Story] {} died - {} story record(s) carried to the new body.",
                    clone.m_36316_().getName(), carried);
        }
    }
}
