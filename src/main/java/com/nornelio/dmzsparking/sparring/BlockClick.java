package com.nornelio.dmzsparking.sparring;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.companion.CompanionBody;
import com.nornelio.dmzsparking.fighter.FighterBody;
import com.nornelio.dmzsparking.form.TrainingLessons;
import com.nornelio.dmzsparking.living.Spar;
import com.nornelio.dmzsparking.origin.DojoSpar;
import com.nornelio.dmzsparking.origin.FrostSpar;
import com.nornelio.dmzsparking.origin.GlindSpar;
import com.nornelio.dmzsparking.origin.IslandSpar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Swallows clicks on figures that would otherwise open a menu in the middle of a fight: the opponent of a running
 * spar or trial, our own figures in a fight, and, while the player blocks, our figures and any figure he fights.
 * Clicks on players and on other mods' figures outside a fight are left untouched.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BlockClick {

    /** Ticks after the last blow during which a fight still counts as running. */
    static final int FIGHT_TICKS = 200;

    /**
     * Only static event handlers and helpers live here.
     */
    private BlockClick() {
    }

    /**
     * A null player, or one without the stats capability, never counts as blocking.
     */
    public static boolean blocking(Player player) {
        return player != null
                && StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map(d -> d.getStatus().isBlocking()).orElse(false);
    }

    // HIGHEST: get in before any handler that opens a menu.

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Both interact events are swallowed. If either path got through, the figure's menu would
        // still open.
        if (swallow(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
            // The cancellation stops the click reaching lower-priority handlers, such as
            // MasterSparring's sneak-click, which does not receive cancelled events.
            event.setCancellationResult(InteractionResult.PASS);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (swallow(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.PASS);
        }
    }

    private static boolean swallow(Player player, Entity target) {
        // Only living figures can be fought; clicks on anything else pass.
        if (!(target instanceof LivingEntity living)) {
            return false;
        }
        // A type without a registry key gets the empty namespace, which never counts as ours.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // The opponent lookups are server-side state; on the client this part is always false.
        boolean opponent = !player.m_9236_().m_5776_()
                && opponent(player.m_20148_(), target);
        return swallows(blocking(player), target instanceof Player,
                key == null ? "" : key.m_135827_(), fighting(player, living), opponent);
    }

    /**
     * Whether the target is set up against the player - a running spar, companion or fighter spar, dojo, island,
     * frost or glind trial, or a training lesson. Such a figure swallows clicks even without a block.
     */
    static boolean opponent(UUID player, Entity target) {
        // Any single source is enough. A new kind of spar or trial must be added here, or its
        // opponent will open menus mid-fight.
        UUID body = target.m_20148_();
        return SparringService.isOpponent(player, body)
                || (target instanceof CompanionBody companion
                        && companion.sparsWith(player))
                || (target instanceof FighterBody fighter
                        && fighter.sparsWith(player))
                || Spar.opposes(player, body)
                || DojoSpar.opposes(player, body)
                || IslandSpar.opposes(player, body)
                || FrostSpar.opposes(player, body)
                || GlindSpar.opposes(player, body)
                || TrainingLessons.opposes(player, body);
    }

    /**
     * The rule, free of every Minecraft type. A player never swallows a click; an opponent always does; our own
     * figure does in a fight or while blocking; any other figure only while blocking in a fight.
     */
    static boolean swallows(boolean blocking, boolean targetIsPlayer,
                            String trainerNamespace, boolean fighting, boolean opponent) {
        // Truth table, for example: not blocking, ours, not fighting gives false, so companion and
        // master menus open. Blocking with another mod's figure needs fighting too.
        boolean ours = "dmzsparking".equals(trainerNamespace);
        return !targetIsPlayer && (opponent || (ours && fighting) || (blocking && (ours || fighting)));
    }

    /**
     * Engaged with this figure right now: the player hit it lately, it hit the player lately, or it is targeting
     * the player.
     */
    static boolean fighting(Player player, LivingEntity trainer) {
        // FIGHT_TICKS 200 is 10 seconds at 20 ticks a second. The test is strict, so a blow
        // exactly 200 ticks ago no longer counts.
        if (player.m_21214_() == trainer && player.f_19797_ - player.m_21215_() < FIGHT_TICKS) {
            return true;
        }
        if (player.m_21188_() == trainer && player.f_19797_ - player.m_21213_() < FIGHT_TICKS) {
            return true;
        }
        // Measured on the figure's own tick count, since it is the figure that was hit.
        if (trainer.m_21188_() == player && trainer.f_19797_ - trainer.m_21213_() < FIGHT_TICKS) {
            return true;
        }
        return trainer instanceof Mob mob && mob.m_5448_() == player;
    }

    /** Self-check of the rule, without a world. Empty = ok. */
    public static List<String> check() {
        // Each case pins one branch of swallows. A change to the rule must keep every case here in
        // step.
        List<String> wrong = new ArrayList<>();
        if (!swallows(true, false, "dmzsparking", false, false)) {
            wrong.add("our figure takes a click while its player blocks");
        }
        if (!swallows(true, false, "dragonminez", true, false)) {
            wrong.add("a DragonMineZ figure in a fight takes a click while its player blocks");
        }
        if (swallows(true, false, "dragonminez", false, false)) {
            wrong.add("a DragonMineZ figure outside a fight loses its click - its menus must stay as without us");
        }
        if (swallows(false, false, "dmzsparking", false, false)) {
            wrong.add("a click on our figure outside a fight is swallowed - companion, master, trader must still open");
        }
        if (!swallows(false, false, "dmzsparking", true, false)) {
            wrong.add("our figure in a fight with the player (hunting him, blows lately) opens its menu on the first press");
        }
        if (swallows(false, false, "dragonminez", true, false)) {
            wrong.add("another mod's figure in a fight loses a click without the block - it must stay as without us");
        }
        if (swallows(false, false, "othermod", false, false)) {
            wrong.add("another mod's figure outside a fight loses its click");
        }
        if (swallows(true, true, "dmzsparking", true, true)) {
            wrong.add("a click on a player is swallowed");
        }
        if (!swallows(false, false, "dragonminez", false, true)
                || !swallows(false, false, "dmzsparking", false, true)) {
            wrong.add("the opponent of a running trial or spar opens his menu on a click - the block's first press");
        }
        if (swallows(false, false, "dragonminez", false, false)) {
            wrong.add("a master outside a trial does not open his menu");
        }
        return wrong;
    }
}
