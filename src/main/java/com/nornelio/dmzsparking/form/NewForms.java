/*
 * Decides when a majin or an upgraded human earns the added forms, times the two stack forms,
 * turns barrier absorption into extra energy, and scales damage by a per-type kill record. The
 * pure rule methods at the top take plain values, so check() can test them without a server. The
 * event handlers read the player's stats through data(), which yields null until a character
 * exists and its storage has loaded, and feed those values into the rules. onTick runs on one
 * counter value in twenty per player and ends with timedStack, which stores a stack's start time
 * in STACK_SINCE and later ends the stack through end(). The kill record is kept in the player's
 * persistent data under ROOT; onDeath writes it, and onHurt and onDeath read it.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.storage.StorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The forms this mod adds on top of DragonMineZ: who earns Shape-Up, Mimicry and Overclock, how long
 * the timed stacks last, Absorber+ and the combat data growing from every foe beaten.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class NewForms {
    public static final String GOD_CLASS = "godclass";
    public static final String SUPREME_KAI = "supremekai";
    public static final String KAIOSHIN = "kaioshinforms";
    public static final String ANDROID_SKILL = "god";
    public static final String SHAPE_UP = "shapeup";
    /**
     * MIMICRY and OVERCLOCK are the only stack groups timedStack times; any other active stack
     * group clears the player's STACK_SINCE entry.
     */
    public static final String MIMICRY = "mimicry";
    public static final String OVERCLOCK = "overclock";
    public static final int KIBITO_LEVEL = 2;
    /**
     * Half of this value, 25, is the android mastery overclockEarned requires; check() tests that
     * 25.0 passes and 24.9 fails.
     */
    static final double KIBITO_MASTERY = 50D;
    static final String HELL_FIGHTER = "saga_a17";
    /** Shape-Up story moment. */
    static final String SHAPE_UP_STORY = "classic_saga:46";
    /** Mimicry trigger - Duu's fight. */
    static final String DUU_FIGHT = "daima_saga:11";
    static final String SUPER_17_STORY = "gt_saga:30";
    static final String BUU_END = "buu_saga:35";
    /**
     * Key of the compound in the player's persistent data that maps an entity type id to a kill
     * count capped at 1000.
     */
    public static final String ROOT = "dmzsparking_kampfdaten";
    /** active since when, per player - one marker for both stacks, read once per second. */
    private static final Map<UUID, Long> STACK_SINCE = new HashMap<>();

    private NewForms() {
    }

    // === The rules ===

    /** Shape-Up: a majin who does not have it yet, once its story moment is done. */
    public static boolean shapeUpEarned(String race, int shapeUpLevel, boolean storyWon) {
        // equals is called on the literal, so a null race yields false instead of throwing; a
        // level of 1 or more means the form is already owned.
        return "majin".equals(race) && shapeUpLevel < 1 && storyWon;
    }

    /** Mimicry: a majin who does not have it yet, with at least one super level, after Duu's fight. */
    public static boolean mimicryEarned(String race, int mimicryLevel, int majinTier, boolean duuWon) {
        // Example: majin, level 0, tier 1 and duuWon true gives true; tier 0 or mimicry level 1
        // gives false.
        return "majin".equals(race) && mimicryLevel < 1 && majinTier >= 1 && duuWon;
    }

    /** Overclock: a rebuilt human who does not have it yet, Super Android, with enough mastery. */
    public static boolean overclockEarned(boolean androidUpgraded, int overclockLevel,
                                          int androidLevel, double androidMastery) {
        // isFinite rejects positive infinity, which would otherwise pass the 25 threshold; NaN
        // already fails the comparison.
        return androidUpgraded && overclockLevel < 1 && androidLevel >= 1
                && Double.isFinite(androidMastery) && androidMastery >= KIBITO_MASTERY / 2;
    }

    /** The combat data: +per for every foe of a kind beaten, capped - zero without foes or numbers. */
    public static double combatBonus(int distinct, double per, double cap) {
        // A non-positive count, or a non-finite or non-positive setting, returns 0, so a broken
        // setting adds nothing.
        if (distinct <= 0 || !Double.isFinite(per) || !Double.isFinite(cap) || per <= 0 || cap <= 0) return 0D;
        // Example: 5 foes at 0.01 with cap 0.1 gives 0.05, while 50 foes would give 0.5 and are
        // clipped to 0.1.
        return Math.min(cap, distinct * per);
    }

    /** Absorber+: the absorbed damage, times its authored conversion, times the barrier's bonus. */
    public static double absorberExtra(double absorbed, double conversion, double barrierBonus) {
        // Example: 100 absorbed, conversion 0.5 and bonus 0.5 gives 25; a NaN conversion or bonus
        // also gives 0, because NaN > 0 is false.
        return absorbed > 0 && Double.isFinite(absorbed) && conversion > 0 && barrierBonus > 0
                ? absorbed * conversion * barrierBonus : 0D;
    }

    /** A stack is spent once its seconds have passed in game ticks; no limit without seconds. */
    public static boolean spent(long activeSince, long gameTime, int seconds) {
        // seconds is widened to long before multiplying so large settings cannot overflow int; 30
        // seconds is 600 ticks, so 599 elapsed is not spent and 600 is. Zero or negative seconds
        // never expire.
        return seconds > 0 && gameTime - activeSince >= seconds * 20L;
    }

    // === Runtime ===

    private static StatsData data(ServerPlayer player) {
        // orElse(null) turns a missing capability into null for the checks below.
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Returns null, so every caller skips the player, when there is no character, none has
        // been created yet, or the storage load is still pending.
        return d != null && d.getCharacter() != null && d.getStatus().isHasCreatedCharacter()
                && !StorageManager.isLoadPending(player) ? d : null;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on a server player counts, and only when player.f_19797_ modulo 20 is
        // 13, so the body runs at most once in twenty ticks per player.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 13) return;
        var stats = data(player);
        if (stats == null) return;
        var character = stats.getCharacter();
        String race = character.getRaceName();
        // Per-race hooks run first, and each receives the same stats object used below.
        if ("majin".equals(race)) MajinOrder.player(player, stats);
        if ("saiyan".equals(race)) BlueOrder.player(player, stats);

        // Like the one below, this migration is skipped while the player is fused or while a
        // fusion partner is recorded.
        if ("human".equals(race) && !stats.getStatus().isFused()
                && stats.getStatus().getFusionPartnerUUID() == null) AndroidLines.migrate(player, stats);
        if (!stats.getStatus().isFused() && stats.getStatus().getFusionPartnerUUID() == null)
            InstinctEgoStack.migrate(player, stats);
        // The alignment steers which majincells form a rebuilt human has selected.
        if ("human".equals(race) && stats.getStatus().isAndroidUpgraded()) {
            // Only the EVIL band counts as evil; every other band takes the kind message branch.
            boolean evil = com.dragonminez.common.alignment.AlignmentBand.fromValue(
                    stats.getResources().getAlignment()) == com.dragonminez.common.alignment.AlignmentBand.EVIL;
            // heart() gets both the selected and the active form, so it can decide whether to act,
            // whether to end the active form and which form to select.
            AndroidLines.Heart h = AndroidLines.heart(
                    evil, character.getSelectedFormGroup(), character.getSelectedForm(),
                    character.getActiveFormGroup(), character.getActiveForm());
            // Nothing changes unless heart says to act and the player has the majincells skill at
            // level 1 or more.
            if (h.acts() && stats.getSkills().getSkillLevel("majincells") >= 1) {
                // The active form is cleared before the selection is switched, when heart requires
                // it.
                if (h.endActive()) character.clearActiveForm(player);
                character.setSelectedFormGroup("majincells");
                character.setSelectedForm(h.select());
                // Sends the changed stats to the player and everyone tracking them, so clients see
                // the new selection.
                com.dragonminez.common.network.NetworkHandler.sendToTrackingEntityAndSelf(
                        new com.dragonminez.common.network.S2C.StatsSyncS2C(player), player);
                player.m_5661_(Component.m_237115_(
                        evil ? "newforms.dmzsparking.majincells.hungry" : "newforms.dmzsparking.majincells.kind"), true);
            }
        }
        // Reached for every player who passed data(), whatever the race.
        timedStack(player, stats);
    }

    /**
     * Handles a Mimicry or Overclock stack in two phases: the first pass after activation records
     * the start time, or ends a Mimicry stack at once when its conditions fail; later passes end
     * the stack once its configured seconds have passed.
     */
    private static void timedStack(ServerPlayer player, com.dragonminez.common.stats.StatsData stats) {
        var character = stats.getCharacter();
        // An empty string stands for no active stack and fails both comparisons below.
        String stack = character.hasActiveStackForm() ? character.getActiveStackFormGroup() : "";
        boolean ourStack = MIMICRY.equals(stack) || OVERCLOCK.equals(stack);
        if (!ourStack) {
            // Dropping the entry while no timed stack is active means the next activation starts a
            // fresh count.
            STACK_SINCE.remove(player.m_20148_());
            return;
        }
        // The stored start and now come from the same call, so spent compares times on one clock.
        long now = player.m_284548_().m_46467_();
        Long since = STACK_SINCE.get(player.m_20148_());
        // No entry means the stack has just been activated.
        if (since == null) {
            // Mimicry needs a transformation in sight to copy and eats a sweet to start.
            if (MIMICRY.equals(stack) && !transformedInSight(player)) {
                end(player, character, "newforms.dmzsparking.mimicry.nothing_seen", 0);
            } else if (MIMICRY.equals(stack) && !eatSweet(player)) {
                end(player, character, "newforms.dmzsparking.mimicry.no_sweet", 0);
            } else {
                // A start is recorded only when every check passes; Overclock skips both checks.
                STACK_SINCE.put(player.m_20148_(), now);
            }
            // The first pass never ends a started stack, so the earliest expiry is one pass later.
            return;
        }
        boolean mimicry = MIMICRY.equals(stack);
        // Example: with 30 configured seconds and a start at game time 1000, the stack ends on the
        // first pass at or after 1600.
        if (spent(since, now, mimicry
                ? TrainingConfig.get(TrainingConfig.MIMICRY_SECONDS)
                : TrainingConfig.get(TrainingConfig.OVERCLOCK_SECONDS))) {
            // Expiry passes the configured aftermath seconds, while the two Mimicry refusals above
            // pass 0 and apply no effects.
            end(player, character, mimicry ? "newforms.dmzsparking.mimicry.spent"
                            : "newforms.dmzsparking.overclock.spent",
                    TrainingConfig.get(TrainingConfig.AFTERMATH_SECONDS));
        }
    }

    private static void end(ServerPlayer player, com.dragonminez.common.stats.character.Character character,
                            String reason, int aftermathSeconds) {
        // The timer entry goes first, so no stale start time survives the stack being cleared.
        STACK_SINCE.remove(player.m_20148_());
        character.clearActiveStackForm(player);
        if (aftermathSeconds > 0) {
            // Both effects last aftermathSeconds * 20 ticks, the first at amplifier 1 and the
            // second at 0.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, aftermathSeconds * 20, 1));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, aftermathSeconds * 20, 0));
        }
        // The sync tells the player and every tracker that the stack has ended.
        com.dragonminez.common.network.NetworkHandler.sendToTrackingEntityAndSelf(
                new com.dragonminez.common.network.S2C.StatsSyncS2C(player), player);
        player.m_5661_(Component.m_237115_(reason).m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE), true);
    }

    /** Eats one sweet from the inventory - in creative mode nothing is used up. */
    private static boolean eatSweet(ServerPlayer player) {
        Inventory inv = player.m_150109_();
        // Scans slots in index order and takes from the first matching stack only.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_150930_(Items.f_42572_)) {
                if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                return true;
            }
        }
        // No matching item in any slot means Mimicry is refused.
        return false;
    }

    /** A living saga entity or a transformed player must be in sight within the range. */
    private static boolean transformedInSight(ServerPlayer player) {
        double range = TrainingConfig.get(TrainingConfig.MIMICRY_RANGE);
        // Searches living entities in the player's bounding box grown by range on every side,
        // excluding the player; a match must pass both checks on e and be a saga entity or a
        // player whose stats show an active form. A player without stats counts as not
        // transformed.
        return !player.m_284548_().m_6443_(net.minecraft.world.entity.LivingEntity.class,
                player.m_20191_().m_82400_(range), e -> e != player && e.m_6084_()
                        && player.m_142582_(e)
                        && (e instanceof DBSagasEntity || e instanceof ServerPlayer other
                        && StatsProvider.get(StatsCapability.INSTANCE, other)
                        .map(s -> s.getCharacter().hasActiveForm())
                        .orElse(false)))
                .isEmpty();
    }

    // === The data reach ===

    private static boolean android(ServerPlayer player) {
        // True only with loaded stats, the human race and the android upgrade; the data-reach
        // handlers return early otherwise.
        var stats = data(player);
        return stats != null && "human".equals(stats.getCharacter().getRaceName())
                && stats.getStatus().isAndroidUpgraded();
    }

    /** Absorber+: the rebuilt receives Ki in the authored conversion, times the barrier and its skill. */
    @SubscribeEvent
    public static void onAbsorb(DMZEvent.BarrierAbsorbEvent event) {
        if (!(event.getOwner() instanceof ServerPlayer owner) || !android(owner)) return;
        var stats = data(owner);
        // The hellfusion skill level sets a scale; a scale of zero or less turns Absorber+ off for
        // this player.
        double scale = AndroidLines.absorberScale(stats.getSkills().getSkillLevel("hellfusion"));
        if (scale <= 0) return;
        double conversion = com.dragonminez.common.config.ConfigManager.getServerConfig()
                .getRacialSkills().getHuman().getAndroidBarrierKiConversion();
        // The configured bonus is multiplied by the scale first, so 100 absorbed, conversion 0.5,
        // bonus 0.5 and scale 1 gives 25 energy.
        double gain = NewForms.absorberExtra(event.getAmount(), conversion,
                TrainingConfig.get(TrainingConfig.ABSORBER_BONUS) * scale);
        if (gain <= 0) return;
        var resources = stats.getResources();
        // The gain is added to current energy, clipped to the maximum, then narrowed to float.
        resources.setCurrentEnergy((float) Math.min(stats.getMaxEnergy(),
                resources.getCurrentEnergy() + gain));
    }

    /**
     * Returns the entity type's registry id as a string, or an empty string when the type has no
     * key; this string is the key in the ROOT record.
     */
    private static String kind(net.minecraft.world.entity.LivingEntity target) {
        net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries
                .ENTITY_TYPES.getKey(target.m_6095_());
        return key == null ? "" : key.toString();
    }

    /** The combat data: every beaten foe of the hurt one's kind raises the rebuilt's damage, to a setting's cap. */
    @SubscribeEvent
    public static void onHurt(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        // Applies only when the attacker is an upgraded human server player, the target is not a
        // player and the damage is positive.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getEntity() instanceof ServerPlayer || event.getAmount() <= 0F
                || !android(player)) return;
        var root = player.getPersistentData().m_128469_(ROOT);
        // The number read is the stored kill count for the target's type, 0 when none is recorded,
        // which gives no bonus.
        int distinct = root.m_128451_(kind(event.getEntity()));
        var stats = data(player);
        // The Connoisseur counts every beaten foe double.
        if (stats != null && "majincells".equals(stats.getCharacter().getActiveFormGroup())
                && "connoisseur".equals(stats.getCharacter().getActiveForm()))
            distinct *= 2;
        // Doubling happens before the cap, so the cap still bounds the result.
        double bonus = combatBonus(distinct,
                TrainingConfig.get(TrainingConfig.DATA_PER_FOE),
                TrainingConfig.get(TrainingConfig.DATA_CAP));
        // Example: a bonus of 0.05 turns 10 damage into 10.5.
        if (bonus > 0) event.setAmount((float) (event.getAmount() * (1D + bonus)));
    }

    /** Every foe the rebuilt fells joins the record. */
    @SubscribeEvent
    public static void onDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        // Same attacker and target rules as onHurt; kills of EntityType.f_20529_ are also left out
        // of the record.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getEntity() instanceof ServerPlayer
                || event.getEntity().m_6095_() == net.minecraft.world.entity.EntityType.f_20529_
                || !android(player)) return;
        String kind = kind(event.getEntity());
        // Types without a registry id are not recorded.
        if (kind.isEmpty()) return;
        var root = player.getPersistentData().m_128469_(ROOT);
        // fresh is decided before the increment, so only the first kill of a type can send the
        // message below.
        boolean fresh = root.m_128451_(kind) <= 0;
        // The count rises by one per kill and stops at 1000.
        root.m_128405_(kind, Math.min(1000, root.m_128451_(kind) + 1));
        player.getPersistentData().m_128365_(ROOT, root);
        // A new kind tells the player how many kinds the majincells line still needs.
        var stats = fresh ? data(player) : null;
        // kindsMissing gets the majincells skill level and the number of recorded kinds; -1 means
        // no message, which includes every repeat kill.
        int missing = stats != null ? AndroidLines.kindsMissing(
                stats.getSkills().getSkillLevel("majincells"), AndroidLines.kinds(root)) : -1;
        if (missing >= 0) {
            // The arguments are the kinds recorded so far and that number plus the missing count,
            // which is the total needed.
            player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                    "newforms.dmzsparking.majincells.kinds", new Object[]{AndroidLines.kinds(root),
                            AndroidLines.kinds(root) + missing})
                    .m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    // === Cleanup ===

    @SubscribeEvent
    public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        // Logging out drops the timer, so a stack still active after rejoining counts as new and
        // Mimicry rechecks its conditions.
        STACK_SINCE.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(net.minecraftforge.event.server.ServerStoppedEvent e) {
        // Clearing on server stop keeps entries from a stopped server out of the next start in the
        // same process.
        STACK_SINCE.clear();
    }

    /** The self-test: every rule of this group, tested where it can fail. */
    public static List<String> check() {
        // Each condition groups cases that must fail together; the list holds one message per
        // broken rule and is empty when all pass.
        List<String> wrong = new ArrayList<>();
        if (!shapeUpEarned("majin", 0, true) || shapeUpEarned("majin", 1, true)
                || shapeUpEarned("human", 0, true) || shapeUpEarned("majin", 0, false))
            wrong.add("Shape-Up comes twice, to another race or before its story moment");
        if (!mimicryEarned("majin", 0, 1, true) || mimicryEarned("majin", 0, 0, true)
                || mimicryEarned("majin", 0, 1, false) || mimicryEarned("majin", 1, 4, true)
                || mimicryEarned("saiyan", 0, 4, true))
            wrong.add("mimicry comes without Duu's fight, without a pure form, twice or to another race");
        // 25.0 sits exactly on the threshold and 24.9 just below it, so the boundary is tested
        // from both sides.
        if (!overclockEarned(true, 0, 1, KIBITO_MASTERY / 2) || overclockEarned(false, 0, 1, 25.0)
                || overclockEarned(true, 0, 0, 25.0) || overclockEarned(true, 0, 1, 24.9)
                || overclockEarned(true, 0, 1, Double.NaN) || overclockEarned(true, 1, 2, 100))
            wrong.add("overclock comes to a human not rebuilt, below Super Android, unpractised or twice");
        // 5 * 0.01 is not exact in binary floating point, so it is compared with a tolerance; the
        // capped 0.1 is returned by min and compared exactly.
        if (combatBonus(0, 0.01, 0.1) != 0 || Math.abs(combatBonus(5, 0.01, 0.1) - 0.05) > 1e-9
                || combatBonus(50, 0.01, 0.1) != 0.1 || combatBonus(5, Double.NaN, 0.1) != 0
                || combatBonus(-3, 0.01, 0.1) != 0 || combatBonus(5, 0.01, 0.0) != 0)
            wrong.add("combat data grows past its cap, without a beaten foe or from a broken setting");
        if (absorberExtra(100, 0.5, 0.5) != 25 || absorberExtra(-1, 0.5, 0.5) != 0
                || absorberExtra(Double.NaN, 0.5, 0.5) != 0 || absorberExtra(100, 0.5, 0.0) != 0)
            wrong.add("Absorber+ adds Ki from nothing or ignores its setting");
        // 599 ticks against 30 seconds is one tick short of the 600-tick limit.
        if (spent(0, 599, 30) || !spent(0, 600, 30) || spent(0, 1_000_000, 0))
            wrong.add("a timed stack ends early, late or with no limit set");
        return wrong;
    }
}
