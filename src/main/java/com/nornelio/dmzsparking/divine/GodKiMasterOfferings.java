/*
 * Keeps the skill offerings of five masters in the live skills config topped up with the fixed
 * lists below, without removing anything a master already offers. patchOfferings runs once when
 * the server has started, and on the client every 20 end-phase ticks, together with
 * FormSkillRegistry.applyToLiveConfig. Any failure is caught and logged at debug level, so a call
 * made before the config exists just waits for the next timer pass. Because merge only appends
 * missing ids, running it again changes nothing once the entries are present.
 */
package com.nornelio.dmzsparking.divine;

import com.dragonminez.common.config.ConfigManager;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.FormSkillRegistry;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Merges this pack's skills into the skill offerings of the masters (Beerus, Whis, Gohan, Buu and
 * Tien), keeping whatever each master already offers.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class GodKiMasterOfferings {

    private GodKiMasterOfferings() {}

    /**
     * Tick counter kept between client ticks; it is reset to zero each time it reaches 20, so the
     * patch runs on every twentieth counted tick.
     */
    private static int clientTicks;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in a START and an END phase, so counting only END counts each tick
        // once.
        if (event.phase != TickEvent.Phase.END) return;
        clientTicks++;
        if (clientTicks < 20) return; // about once a second
        clientTicks = 0;
        patchOfferings();
        FormSkillRegistry.applyToLiveConfig();
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        patchOfferings();
    }

    public static void patchOfferings() {
        try {
            var skills = ConfigManager.getSkillsConfig();
            // Returns quietly while the config or its offerings table is not loaded; the client
            // timer tries again later.
            if (skills == null || skills.getSkillOfferings() == null) return;
            var table = skills.getSkillOfferings();

            merge(table, "beerus", BEERUS_BASE);
            merge(table, "whis", WHIS_SKILLS);
            // Gohan gets only the single beastforms id added on top of his own list.
            merge(table, "gohan", List.of("beastforms"));
            merge(table, "buu", BUU_SKILLS);
            merge(table, "tien", TIEN_SKILLS);
        } catch (Throwable t) {
            // Catching Throwable keeps any error, including class-loading ones, out of the tick
            // and server-start handlers.
            DMZSparking.LOGGER.debug("[GodKi] Master offerings not ready yet: {}", t.toString());
        }
    }

    // The offerings table is a raw Map: copy the existing string entries into a fresh typed list
    // without duplicates, then append ours that are missing.
    @SuppressWarnings("unchecked")
    private static void merge(java.util.Map table, String master, List<String> ours) {
        java.util.ArrayList<String> full = new java.util.ArrayList<>();
        Object existing = table.get(master);
        // A missing entry or a value that is not a List is treated as empty, so the master ends up
        // with just our ids.
        if (existing instanceof List<?> list) {
            // Example: existing ["fly","kamehameha","fly",5] merged with ours ["fly","dodonpa"]
            // gives ["fly","kamehameha","dodonpa"], dropping non-strings and repeats while keeping
            // the existing order.
            for (Object o : list) if (o instanceof String s && !full.contains(s)) full.add(s);
        }
        for (String id : ours) if (!full.contains(id)) full.add(id);
        // The entry is replaced by the new list, which also creates the master's key when it was
        // absent.
        table.put(master, full);
    }

    private static final List<String> BEERUS_BASE = Arrays.asList(
        "fly", "jump", "sprint", "meditation", "kisense", "kicontrol",
        "kimanipulation", "kiboost", "kiprotection", "potentialunlock", "godforms",
        "ultraego", "ultimate", "defense_penetration", "healing_reduction",
        "super_god_fist", "big_bang", "death_beam", "supernova", "final_explosion",
        "ki_barrage", "deadly_dance"
    );

    private static final List<String> WHIS_SKILLS = Arrays.asList(
        "fly", "jump", "sprint", "meditation", "kisense", "kicontrol",
        "kimanipulation", "kiboost", "kiprotection", "ki_infusion", "potentialunlock",
        "godforms", "ultrainstinct", "ultimate", "instant_transmission",
        "defense_penetration", "healing_reduction", "super_god_fist", "soul_punisher",
        "kamehameha", "ki_barrage", "meteor", "deadly_dance_vegetto"
    );

    private static final List<String> BUU_SKILLS = Arrays.asList(
        "fly", "jump", "sprint", "meditation", "kisense", "kicontrol",
        "kimanipulation", "kiboost", "kiprotection", "potentialunlock",
        "vanishing_ball", "kamehameha_majin"
    );

    private static final List<String> TIEN_SKILLS = Arrays.asList(
        "fly", "jump", "sprint", "meditation", "kisense", "kicontrol",
        "kimanipulation", "kiboost", "kiprotection", "potentialunlock",
        "dodonpa"
    );
}
