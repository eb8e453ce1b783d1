/*
 * Turns right-clicks with seven developer items into instant character edits: unlocking skills,
 * techniques and form masteries, refilling resources, cycling power tiers or alignment, or all of
 * these at once. onUse picks the edit by item, runs it on the player's StatsData, then syncs the
 * stats to the player and to anyone tracking them. The public helpers skills, mastery, techniques
 * and restore return counts or act directly on StatsData and can be called on their own. The
 * cycling tools keep their position in the item's own tag, so each stack remembers where it is.
 */
package com.nornelio.dmzsparking.dev;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.character.Stats;
import com.dragonminez.common.stats.extras.FormMasteries;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.dragonminez.common.stats.techniques.Techniques;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.SparkingItems;
import com.nornelio.dmzsparking.divine.DestroyerPlanetUnlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DevTools {

    /** Power per stat for each story arc, in order. */
    private static final int[] POWER = {100, 360, 1380, 1580, 2340, 2700, 3210, 3430, 3640, 3880, 4360, 5360, 5790};
    /**
     * Parallel to POWER: the same index picks both the value and its label, so the two arrays must
     * keep the same length and order.
     */
    private static final String[] POWER_NAMES = {
            "Saiyan Saga", "Frieza Saga", "Android Saga", "Future Saga", "Buu Saga", "Classic Saga",
            "GT Saga", "Beerus Saga", "Resurrection F", "Universe 6", "Goku Black",
            "Tournament of Power", "Super Hero"
    };

    /**
     * Parallel to ALIGNMENT_NAMES: 100 is shown as Good and 0 as Evil.
     */
    private static final int[] ALIGNMENT = {100, 0};
    private static final String[] ALIGNMENT_NAMES = {"Good", "Evil"};

    /** Item tag key holding the current step of a cycling tool. */
    private static final String STEP = "dmzsparking_step";

    private DevTools() {
    }

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        // Only server players are handled, so the client's copy of the click changes nothing.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        Item item = stack.m_41720_();
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Stacks that aren't dev tools, and players without stats, fall through so the normal item
        // use goes ahead.
        if (data == null || !ours(item)) {
            return;
        }
        try {
            if (item == SparkingItems.DEV_SKILLS.get()) {
                say(player, "Unlocked " + skills(data) + " skills.");
            } else if (item == SparkingItems.DEV_MASTERY.get()) {
                say(player, "Filled " + mastery(data) + " form masteries.");
            } else if (item == SparkingItems.DEV_TECHNIQUES.get()) {
                say(player, "Unlocked " + techniques(data) + " techniques.");
            } else if (item == SparkingItems.DEV_RESTORE.get()) {
                restore(player, data);
                say(player, "Health, energy, stamina and poise are full.");

            } else if (item == SparkingItems.DEV_POWER.get()) {
                // The boolean from m_6144_ becomes the backwards flag, so that state steps the
                // tier down instead of up.
                int step = next(stack, POWER.length, player.m_6144_());
                power(player, data, POWER[step]);
                say(player, "Power " + (step + 1) + "/" + POWER.length + ": " + POWER_NAMES[step]
                        + ", " + POWER[step] + " per stat. Sneak and click to go back.");

            } else if (item == SparkingItems.DEV_ALIGNMENT.get()) {
                int step = next(stack, ALIGNMENT.length, player.m_6144_());
                data.getResources().setAlignment(ALIGNMENT[step]);
                say(player, "Alignment: " + ALIGNMENT_NAMES[step] + " (" + ALIGNMENT[step] + ").");

            } else if (item == SparkingItems.DEV_EVERYTHING.get()) {
                // Uses the last tier, 5790 per stat, and power already restores once.
                power(player, data, POWER[POWER.length - 1]);
                int s = skills(data);
                int t = techniques(data);
                int m = mastery(data);
                // Restores again after the unlocks, so the refill reads the max values as they
                // stand after those changes.
                restore(player, data);
                // Checked before grant runs, so the message reflects whether the key was absent
                // before this click.
                boolean planet = !player.m_19880_().contains("dmzsparking.beerus_planet_unlocked");
                DestroyerPlanetUnlock.grant(player);
                say(player, "Dragon Ball Super power, " + s + " skills, " + t + " techniques, "
                        + m + " masteries, fully restored"
                        + (planet ? ", Beerus' planet unlocked." : "."));
            } else {
                return;
            }
        } catch (Throwable problem) {
            DMZSparking.LOGGER.error("[DevTools] {} failed.", item, problem);
            player.m_213846_(Component.m_237113_("That failed - see the server log.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        // Runs only after a successful edit, so clients see the new stats at once.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        // Cancelling with SUCCESS stops any other use of the item for this click.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private static boolean ours(Item item) {
        return item == SparkingItems.DEV_SKILLS.get()
                || item == SparkingItems.DEV_MASTERY.get()
                || item == SparkingItems.DEV_TECHNIQUES.get()
                || item == SparkingItems.DEV_RESTORE.get()
                || item == SparkingItems.DEV_POWER.get()
                || item == SparkingItems.DEV_ALIGNMENT.get()
                || item == SparkingItems.DEV_EVERYTHING.get();
    }

    /**
     * The step is stored on the stack, so it survives between clicks. With count 13, a stored 0
     * going backwards gives -1, and ((-1 % 13) + 13) % 13 = 12, which wraps to the last tier;
     * going forward from 12 gives 13 % 13 = 0.
     */
    private static int next(ItemStack stack, int count, boolean backwards) {
        int step = stack.m_41784_().m_128451_(STEP) + (backwards ? -1 : 1);
        step = ((step % count) + count) % count;
        stack.m_41784_().m_128405_(STEP, step);
        return step;
    }

    // ------------------------------------------------------------------------------------------------

    /**
     * Unlocks every skill allowed for the character's race, plus the race's form skills and the stack
     * skills, and raises each to its maximum level. Returns how many skills changed level.
     */
    public static int skills(StatsData data) {
        SkillsConfig config = ConfigManager.getSkillsConfig();
        if (config == null || config.getSkills() == null) {
            return 0;
        }
        String race = data.getCharacter().getRaceName();

        // A list keeps config order; the contains checks below stop a name from being added twice.
        List<String> wanted = new ArrayList<>();
        for (String name : config.getSkills().keySet()) {
            if (config.isSkillAllowedForRace(name, race)) {
                wanted.add(name);
            }
        }
        // Form skills of the race are added without the race check.
        RaceCharacterConfig raceConfig = ConfigManager.getRaceCharacter(race);
        if (raceConfig != null && raceConfig.getFormSkills() != null) {
            for (String name : raceConfig.getFormSkills()) {
                if (!wanted.contains(name)) {
                    wanted.add(name);
                }
            }
        }
        if (config.getStackSkills() != null) {
            for (String name : config.getStackSkills()) {
                // Unlike form skills, stack skills must still pass the race check.
                if (!wanted.contains(name) && config.isSkillAllowedForRace(name, race)) {
                    wanted.add(name);
                }
            }
        }

        // Missing skills are added at level 0 first, so they exist when the limits are refreshed
        // and the max levels are read.
        for (String name : wanted) {
            if (!data.getSkills().hasSkill(name)) {
                data.getSkills().setSkillLevel(name, 0);
            }
        }
        // Refresh the level caps before reading them.
        data.updateTransformationSkillLimits(race);

        int touched = 0;
        for (String name : wanted) {
            int max = data.getSkills().getMaxSkillLevel(name);
            // A skill whose cap is zero or below is left at the level 0 it was just given.
            if (max <= 0) {
                continue;
            }
            // Only changes count, so a second use on a maxed character returns 0.
            if (data.getSkills().getSkillLevel(name) != max) {
                data.getSkills().setSkillLevel(name, max);
                touched++;
            }
        }
        return touched;
    }

    /**
     * Fills every race form mastery and stack form mastery to its maximum. Returns how many were set.
     */
    public static int mastery(StatsData data) {
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        int touched = 0;
        // Race forms and stack forms are filled into separate mastery sets and their counts are
        // added together.
        touched += fill(character.getFormMasteries(), ConfigManager.getAllFormsForRace(character.getRaceName()));
        touched += fill(character.getStackFormMasteries(), ConfigManager.getAllStackForms());
        return touched;
    }

    private static int fill(FormMasteries masteries,
                            Map<String, FormConfig> groups) {
        if (masteries == null || groups == null) {
            return 0;
        }
        int touched = 0;
        for (Map.Entry<String, FormConfig> group : groups.entrySet()) {
            // Null groups or groups with no forms are skipped rather than failing the whole fill.
            if (group.getValue() == null || group.getValue().getForms() == null) {
                continue;
            }
            for (Map.Entry<String, FormConfig.FormData> form : group.getValue().getForms().entrySet()) {
                Double max = form.getValue().getMaxMastery();
                // A form without a configured maximum is filled to 100.0.
                double target = max == null ? 100.0 : max;
                masteries.setMastery(group.getKey(), form.getKey(), target, target);
                // Every form set is counted, even one that was already full, unlike skills.
                touched++;
            }
        }
        return touched;
    }

    /**
     * Unlocks a copy of every predefined technique from both registries. Returns how many were unlocked.
     */
    public static int techniques(StatsData data) {
        Techniques owned = data.getTechniques();
        int touched = 0;
        for (TechniqueData blueprint : PredefinedTechniques.REGISTRY.values()) {
            touched += copy(owned, blueprint);
        }
        for (TechniqueData blueprint : PredefinedTechniques.STRIKE_REGISTRY.values()) {
            touched += copy(owned, blueprint);
        }
        return touched;
    }

    /** Unlocks a fresh copy of the blueprint rather than the shared instance. */
    private static int copy(Techniques owned, TechniqueData blueprint) {
        if (blueprint == null) {
            return 0;
        }
        try {
            // Needs a no-argument constructor on the blueprint's class; a class without one lands
            // in the catch and is skipped.
            TechniqueData fresh = blueprint.getClass().getDeclaredConstructor().newInstance();
            // The save/load round trip carries the blueprint's data into the new instance.
            fresh.load(blueprint.save());
            owned.unlockTechnique(fresh);
            // Counted whenever unlockTechnique returns normally, so a repeat use counts the same
            // techniques again.
            return 1;
        } catch (Throwable failure) {
            // Logged at debug only, so a skipped technique doesn't stop the rest or show as an
            // error.
            DMZSparking.LOGGER.debug("[DevTools] {} could not be copied: {}",
                    blueprint.getClass().getSimpleName(), failure.toString());
            return 0;
        }
    }

    /**
     * Sets every stat to the given value, grants training points, clears pending attribute points and
     * restores everything.
     */
    private static void power(ServerPlayer player, StatsData data, int value) {
        Stats stats = data.getStats();
        stats.setStrength(value);
        stats.setStrikePower(value);
        stats.setResistance(value);
        stats.setVitality(value);
        stats.setKiPower(value);
        stats.setEnergy(value);
        Resources resources = data.getResources();
        // At least 100000 points: 100 per stat gives 2000, so 100000 is used; 5790 gives 115800.
        resources.setTrainingPoints(Math.max(100000.0F, value * 20.0F));
        // Clears any unspent attribute points left from before the stats were overwritten.
        resources.setPendingAttributePoints(0);
        restore(player, data);
    }

    /** Fills energy, stamina, poise and health. */
    public static void restore(ServerPlayer player, StatsData data) {
        Resources resources = data.getResources();
        // Each max is read from StatsData after any stat changes, so power's new stats decide how
        // far things are filled.
        resources.setCurrentEnergy(data.getMaxEnergy());
        resources.setCurrentStamina(data.getMaxStamina());
        resources.setCurrentPoise(data.getMaxPoise());
        // Health lives on the player itself, so it is set through m_21153_ rather than through
        // Resources.
        player.m_21153_(data.getMaxHealth());
    }

    private static void say(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.AQUA));
    }
}
