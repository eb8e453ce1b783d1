package com.nornelio.dmzsparking.majin;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Records one absorbed opponent onto the absorber, and pushes the result everywhere that needs it.
 *
 * <p>What is kept is the opponent's race, name, entity path, COLOURS and the stats it was worth.
 */
public final class AbsorptionRecorder {

    /** Colours used when the target has no character colours to read. */
    private static final int FALLBACK_HAIR = 0x2B2B2B;
    private static final int FALLBACK_BODY = 0xE7A6C4;
    private static final int FALLBACK_AURA = 0xFFFFFF;

    private AbsorptionRecorder() {}

    public static void record(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null) return;

        String race = AbsorptionTargets.raceOf(target);
        String name = target.m_7755_().getString();
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        String source = key == null ? "" : key.m_135815_();

        com.dragonminez.common.stats.character.Character character = characterOf(target);
        int hair = pack(character == null ? null : character.getRgbHairColor(), FALLBACK_HAIR);
        int body = pack(character == null ? null : character.getRgbBodyColor(), FALLBACK_BODY);
        int aura = pack(character == null ? null : character.getRgbAuraColor(), FALLBACK_AURA);

        AbsorptionState state = AbsorptionState.of(player);
        state.add(new AbsorptionState.Entry(race, name, source, hair, body, aura,
                AbsorptionGain.capture(player, target)));
        // This must come before broadcast. AbsorptionPower.apply reads the state back from
        // persistent data, so an unsaved entry would be left out of the bonus and the sync.
        state.saveTo(player);
        AbsorptionSync.broadcast(player);
    }

    /** The character a target carries, or null when it has no DMZ stats. */
    private static com.dragonminez.common.stats.character.Character characterOf(LivingEntity target) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).resolve().orElse(null);
        return data == null ? null : data.getCharacter();
    }

    /**
     * Fewer than three channels falls back to the default colour. Example: {1.0, 0.5, 0.0} packs
     * to 0xFF8000, because 127.5 rounds up to 128.
     */
    private static int pack(float[] rgb, int fallback) {
        if (rgb == null || rgb.length < 3) return fallback;
        int r = clamp(rgb[0]);
        int g = clamp(rgb[1]);
        int b = clamp(rgb[2]);
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(float value) {
        // Clamping to 0..255 keeps any channel from spilling into its neighbour's bits.
        int scaled = Math.round(value * 255f);
        return scaled < 0 ? 0 : Math.min(scaled, 255);
    }
}
