package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.rewards.AttributesReward;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.storage.StorageManager;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.comfort.ComfortConfig;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.origin.StartChoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Skipping Classic completes its quests without running them and without their rewards.
 * The rewards are owed and paid once the difficulty is chosen, the way DragonMineZ' claim
 * pays them: attribute and training points at the difficulty's multiplier, unlocks (skills,
 * ki techniques, forms) only on a fresh skip and only if the config allows it, every other
 * reward as itself. Command, custom and placeholder rewards are not run and are left to an
 * operator.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ClassicSkip {

    /** Prologue record keys (see {@link PrologueState}). */
    public static final String SKIPPED = "klassikUebersprungen";
    public static final String SKIPPED_BY = "klassikUebersprungenVon";
    /** Absent = never, {@code "offen"} = owed, {@code "bezahlt"} = paid, {@code "alt"} = old skip without pay. */
    static final String REWARD = "klassikLohn";
    static final String QUESTS = "klassikQuests";
    static final String PAID_AT = "klassikLohnSchwierigkeit";
    static final String OLD_PAID = "klassikLohnAltAnteil";

    /**
     * These words and the keys above are stored in player records. Changing one makes existing
     * records read as BROKEN or as never skipped.
     */
    static final String OWED = "offen";
    static final String PAID = "bezahlt";
    static final String OLD = "alt";
    /** Share of the rewards counted as already paid by a start screen skip from before the reward fix. */
    static final double OLD_SHARE = 0.5;

    static final String START_SCREEN = "start screen";
    /** The skip source recorded when the late start at Z is taken. */
    static final String START_OFFER = "start offer";

    /** Where a character stands with the rewards of a Classic skip. */
    public enum State { NEVER, OWED, PAID, OLD_START, OLD_OPERATOR, OLD, BROKEN }

    private ClassicSkip() {}

    /** Why skipping Classic is refused - {@code null} = it is allowed. The keys match
     * {@code message.dmzsparking.classic_skip.refused.<why>}. */
    public static String refusal(boolean hasCharacter, boolean prologueRunning, boolean pastClassic,
                                 boolean classicKnown) {
        // The order decides which key is reported when several apply. check() relies on this
        // order.
        if (!hasCharacter) return "no_character";
        if (prologueRunning) return "prologue";
        if (pastClassic) return "past";
        if (!classicKnown) return "unavailable";
        return null;
    }

    /** Skill, ki technique and transformation rewards - paid only on a fresh skip and only
     * if the config allows it. */
    public static boolean unlock(QuestReward.RewardType type) {
        return type == QuestReward.RewardType.SKILL
                || type == QuestReward.RewardType.KI_TECHNIQUE
                || type == QuestReward.RewardType.TRANSFORMATION;
    }

    /** Command, custom and placeholder rewards - never run on a skip, only counted so an
     * operator can give them by hand. */
    public static boolean momentOnly(QuestReward.RewardType type) {
        return type == QuestReward.RewardType.COMMAND
                || type == QuestReward.RewardType.CUSTOM
                || type == QuestReward.RewardType.PLACEHOLDER;
    }

    /** The reward mark; old skips without one are told apart by who did the skip. */
    static State state(CompoundTag tag) {
        // The reward mark is checked before the skip key. Once a record has been marked or
        // migrated, it is never classified as an old skip again. A null record reads as NEVER.
        if (tag != null && tag.m_128441_(REWARD)) {
            return switch (tag.m_128461_(REWARD)) {
                case OWED -> State.OWED;
                case PAID -> State.PAID;
                case OLD -> State.OLD;
                // Any word other than the three known ones is BROKEN. It is never paid.
                default -> State.BROKEN;
            };
        }
        if (tag != null && tag.m_128441_(SKIPPED)) {
            // Only the exact "start screen" source counts as an old start screen skip. Any other
            // recorded source is treated as an old operator skip.
            return START_SCREEN.equals(tag.m_128461_(SKIPPED_BY))
                    ? State.OLD_START : State.OLD_OPERATOR;
        }
        return State.NEVER;
    }

    /** Only owed rewards are paid, and only once the difficulty is chosen. */
    static boolean payable(State state, boolean difficultyChosen) {
        // PAID, OLD, BROKEN and all old-skip states are refused here, so a record can be paid at
        // most once.
        return state == State.OWED && difficultyChosen;
    }

    /** The late offer is due: offered at all, never asked at creation, in the running
     * prologue, no skip and no Classic quest played yet. */
    static boolean lateOffer(boolean skipOffered, boolean neverAsked, boolean interim, boolean skipped,
                             boolean classicPlayed) {
        return skipOffered && neverAsked && interim && !skipped && !classicPlayed;
    }

    /** How much is owed: the full reward at the chosen difficulty's multiplier, minus
     * what an earlier (old) skip already paid. Never negative, never from garbage data. */
    static int owed(int amount, double factor, double alreadyShare) {
        // A missing, NaN, infinite or non-positive multiplier pays nothing. It is not treated as
        // 1.
        if (amount <= 0 || !Double.isFinite(factor) || factor <= 0) return 0;
        // The old share is taken from the unscaled amount, not from the scaled one. Example:
        // amount 12, factor 1.25, share 0.5 gives full 15, paid 6, owed 9. A share above 1 is
        // capped at the whole amount, so 12 at share 5.0 owes 0.
        long full = Math.round(amount * factor);
        long paid = alreadyShare > 0 ? Math.round(amount * Math.min(1.0, alreadyShare)) : 0;
        // Clamped at zero because a small factor can make the scaled amount smaller than what was
        // already paid. Example: 12 at 0.4 gives full 5 and paid 6, which would be -1 and is paid
        // as 0.
        return (int) Math.max(0L, full - paid);
    }

    /** What a run skipped and whether it paid - for the operator command. */
    public record Result(int quests, boolean paid) {}
    /** What {@link #pay} handed out. */
    record Paid(int attributes, long trainingPoints, int items, int unlocks, int left) {}

    /** Whether the skip is offered ({@link ComfortConfig#skipOffered}). */
    public static boolean offered() {
        return ComfortConfig.skipOffered();
    }

    /**
     * Completes Classic's quests without running them. {@code by} is recorded and logged
     * (operator name, "start screen" or "start offer"). Returns {@code null} when the skip
     * has been done, otherwise the refusal key; on success the skipped quest count and
     * whether the rewards were paid go to {@code out}. The rewards are paid right away if
     * the difficulty is already chosen, otherwise later by {@link #settle}.
     */
    public static String apply(ServerPlayer player, String by, Result[] out) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        boolean hasCharacter = data != null && data.getStatus() != null
                && data.getStatus().isHasCreatedCharacter();
        PlayerQuestData pqd = hasCharacter ? data.getPlayerQuestData() : null;
        CompoundTag pTag = PrologueState.record(player);

        // For pastPoint, any status other than NOT_STARTED counts as reached.
        boolean past = pqd != null && TestStart.pastPoint(TestStart.Point.RADITZ,
                SagaOrder.MANDATORY, StoryController::questKeysOf,
                key -> pqd.getQuestStatus(key) != PlayerQuestData.QuestStatus.NOT_STARTED);
        // An empty list refuses the skip as "unavailable".
        List<String> quests = TestStart.toComplete(
                TestStart.Point.RADITZ, StoryController::questKeysOf);

        // An existing skip mark counts as past Classic, so a second skip is refused with "past".
        String why = refusal(hasCharacter, PrologueState.running(pTag),
                past || (pTag != null && pTag.m_128441_(SKIPPED)), !quests.isEmpty());
        if (why != null) return why;

        ListTag skipped = new ListTag();
        for (String key : quests) {
            Quest quest = QuestRegistry.getQuest(key);
            // A quest missing from the registry, or one already completed, is left out of QUESTS.
            // Only quests listed there are paid later. pqd is non-null here because the refusal
            // above required a character.
            if (quest == null || pqd.isQuestCompleted(key)) continue;
            // Completed without handing out its rewards - they are paid by settle.
            pqd.completeWithoutRewards(key, quest.getRewards().size());
            skipped.add(StringTag.m_129297_(key));
        }

        CompoundTag tag = PrologueState.tag(player);
        // An already decided story start is kept. Only an undecided one is set to NEW.
        if (!StoryProgress.decided(tag)) {
            tag.m_128359_("storyStart", StoryProgress.Start.NEW.name());
            tag.m_128359_("storyStartWhy", "Classic skipped (" + by + ")");
        }
        // Once this key is present, onTick hands the record to settle() and later skips are
        // refused.
        tag.m_128356_(SKIPPED, System.currentTimeMillis());
        tag.m_128359_(SKIPPED_BY, by);
        tag.m_128365_(QUESTS, skipped);
        // The rewards are owed until the difficulty is chosen.
        tag.m_128359_(REWARD, OWED);

        QuestService.syncQuestState(player);
        SagaEras.sync(player, "");
        DMZSparking.LOGGER.info("[Story] {} skipped Classic ({}): {} quest(s) completed "
                + "without rewards and without completion events; their rewards wait for "
                + "the difficulty (chosen {}); story start {} - saiyan_saga:1 is next.",
                player.m_36316_().getName(), by, skipped.size(),
                pqd.isDifficultyChosen(), StoryProgress.stored(tag));
        player.m_213846_(Component.m_237110_("message.dmzsparking.classic_skip.done", skipped.size())
                .m_130940_(ChatFormatting.GOLD));

        // The mark was just set to OWED, so this pays right away only if the difficulty is already
        // chosen.
        boolean paid = settle(player, data, tag);
        if (!paid) {
            player.m_213846_(Component.m_237115_("message.dmzsparking.classic_skip.waiting")
                    .m_130940_(ChatFormatting.YELLOW));
        }
        // out is optional. It is filled only on success, and the late offer passes null.
        if (out != null && out.length > 0) out[0] = new Result(skipped.size(), paid);
        return null;
    }

    /** Players already warned about a broken reward word. */
    private static final Set<UUID> BROKEN_SAID = ConcurrentHashMap.newKeySet();

    /** Brings old records up to date and pays once the difficulty is chosen. Returns whether
     * the rewards were paid this call. Called after a skip and periodically from the player
     * tick - cheap checks, idempotent. */
    static boolean settle(ServerPlayer player, StatsData data, CompoundTag tag) {
        String name = player.m_36316_().getName();
        State state = state(tag);
        // OLD_START and the default case fall through to the payment check. OLD_OPERATOR and
        // BROKEN return without paying.
        switch (state) {
            case OLD_START -> {
                // Skipped from the start screen before the reward fix: the rest of Classic's
                // rewards is owed once, minus the share paid back then.
                ListTag all = new ListTag();
                TestStart.toComplete(TestStart.Point.RADITZ, StoryController::questKeysOf)
                        .forEach(key -> all.add(StringTag.m_129297_(key)));
                // The back pay covers every Classic quest, not only the ones the old skip
                // completed. The old share is then subtracted from each amount.
                tag.m_128365_(QUESTS, all);
                tag.m_128347_(OLD_PAID, OLD_SHARE);
                tag.m_128359_(REWARD, OWED);
                DMZSparking.LOGGER.info("[Story] {}: Classic was skipped before the reward "
                        + "fix - the rest of its rewards is owed once, at the chosen "
                        + "difficulty ({} % paid then as training points is subtracted).",
                        name, Math.round(OLD_SHARE * 100));
            }
            case OLD_OPERATOR -> {
                // An old operator skip cannot be reconstructed reliably (some of its rewards
                // may have been played) - it is not paid again.
                tag.m_128359_(REWARD, OLD);
                DMZSparking.LOGGER.info("[Story] {}: Classic was skipped by {} before the "
                        + "reward fix - not paid again (some of it may have been played); "
                        + "an operator can give the difference by hand.",
                        name, tag.m_128461_(SKIPPED_BY));
                return false;
            }
            case BROKEN -> {
                // add() is true only for a player not yet in the set, so the warning is logged
                // once per player while the id stays there.
                if (BROKEN_SAID.add(player.m_20148_())) {
                    DMZSparking.LOGGER.warn("[Story] {} carries the Classic reward word "
                            + "'{}' - a broken record, nothing is paid.",
                            name, tag.m_128461_(REWARD));
                }
                return false;
            }
            default -> { /* NEVER / OWED / PAID / OLD */ }
        }
        PlayerQuestData pqd = data.getPlayerQuestData();
        // The state is read again because the OLD_START branch above has just rewritten it to
        // OWED. That lets a migrated old skip be paid in the same call.
        if (pqd == null || !payable(state(tag), pqd.isDifficultyChosen())) return false;
        Difficulty difficulty = pqd.getDifficulty();
        // A fresh skip has no share stored, which reads as 0. So nothing is subtracted and unlocks
        // stay allowed.
        double already = tag.m_128459_(OLD_PAID);
        // The mark and the difficulty are written before anything is handed out. If paying throws
        // partway, the next tick sees PAID and does not pay a second time.
        tag.m_128359_(REWARD, PAID);
        tag.m_128359_(PAID_AT, difficulty.name());

        // 8 = list of string tags
        Paid paid = pay(player, data, pqd, difficulty, tag.m_128437_(QUESTS, 8), already);
        QuestService.syncQuestState(player);
        DMZSparking.LOGGER.info("[Story] {}: Classic's rewards paid at {} - {} attribute points, "
                + "{} training points, {} item reward(s), {} unlock(s); {} command/custom reward(s) not run{}.",
                name, difficulty, paid.attributes(), paid.trainingPoints(),
                paid.items(), paid.unlocks(), paid.left(),
                already > 0 ? ", " + Math.round(already * 100) + " % paid before subtracted" : "");
        player.m_213846_(Component.m_237110_("message.dmzsparking.classic_skip.paid",
                paid.attributes(), paid.trainingPoints(), paid.items(),
                Component.m_237115_("gui.dragonminez.quest_tree.difficulty."
                        + difficulty.name().toLowerCase(Locale.ROOT)))
                .m_130940_(ChatFormatting.GOLD));
        return true;
    }

    /** Pays the owed rewards of the given quests at the difficulty:
     *  <ul><li>attribute points - given as an AttributesReward of the owed amount, counted
     *  with the training points they are worth;</li>
     *  <li>TPS - straight into the training points;</li>
     *  <li>unlocks - as themselves with the multiplier, only on a fresh skip and if the
     *  config allows it;</li>
     *  <li>command, custom and placeholder rewards - not run, only counted;</li>
     *  <li>everything else (items) - as themselves with the multiplier.</li></ul>
     *  Returns what was paid for the report. */
    private static Paid pay(net.minecraft.server.level.ServerPlayer player, StatsData data,
                            PlayerQuestData pqd, Difficulty difficulty, ListTag quests, double already) {
        int attributes = 0, items = 0, unlocks = 0, left = 0;
        long tp = 0;
        for (int i = 0; i < quests.size(); i++) {
            Quest quest = QuestRegistry.getQuest(quests.m_128778_(i));
            // Quest keys that no longer resolve are skipped silently.
            if (quest == null) continue;
            for (QuestReward reward : quest.getRewards()) {
                // Rewards not unlocked at this difficulty are skipped.
                if (!reward.isUnlockedFor(difficulty)) continue;
                double factor = pqd.rewardMultiplierFor(reward, difficulty);
                // The multiplier above is not used for these rewards. They are only counted for
                // the report.
                if (momentOnly(reward.getType())) { left++; continue; } // left unrun, not paid
                if (unlock(reward.getType())) {
                    // Unlocks only on a fresh skip, never as back pay of an old one.
                    if (already > 0.0 || !ComfortConfig.skipUnlocks()) continue;
                    reward.giveReward(player, factor);
                    unlocks++;
                    continue;
                }
                if (reward instanceof AttributesReward a) {
                    int points = owed(a.getAmount(), factor, already);
                    if (points <= 0) continue;
                    // The amount is already scaled and reduced by the old share, so it is given at
                    // multiplier 1.0 to avoid scaling it twice.
                    new AttributesReward(points).giveReward(player, 1.0);
                    // The report counts the point share and the estimated training points worth,
                    // not the raw amount.
                    attributes += data.attributeRewardPointShare(points);
                    tp += Math.round(data.estimateAttributeRewardTp(points));
                } else if (reward instanceof TPSReward tps) {
                    int points = owed(tps.getAmount(), factor, already);
                    if (points > 0) data.getResources().addTrainingPoints(points, false);
                    // A zero amount adds nothing to the training points or the total.
                    tp += points;
                } else {
                    // Items and every other type: paid as themselves.
                    reward.giveReward(player, factor);
                    items++;
                }
            }
        }
        return new Paid(attributes, tp, items, unlocks, left);
    }

    // --- Operator command ------------------------------------------------------

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Needs permission level 2. Without "confirm" only a preview is sent.
        return Commands.m_82127_("skipclassic")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> run(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), false))
                        .then(Commands.m_82127_("confirm")
                                .executes(ctx -> run(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), true))));
    }

    private static int run(CommandSourceStack source, ServerPlayer target, boolean confirmed) {
        String who = target.m_36316_().getName();
        if (!confirmed) {
            // The preview lists unlocks only while the config allows them, which matches what
            // pay() would give.
            source.m_288197_(() -> Component.m_237113_("Skip Classic for " + who
                    + ": Classic's quests count as done and their rewards are paid as "
                    + "if played - attribute points, items" + (ComfortConfig.skipUnlocks() ? ", skills, ki techniques and forms" : "")
                    + " - at the difficulty " + who + " chooses (now, if chosen already); "
                    + "Raditz is next. Add 'confirm' to do it."
                    ).m_130940_(ChatFormatting.YELLOW), false);
            return 1;
        }
        // The source text is stored in the record and logged. A non-player source is recorded as
        // the console.
        String by = source.m_81373_() instanceof ServerPlayer op
                ? "operator " + op.m_36316_().getName() : "the console";
        Result[] out = new Result[1];
        String why = apply(target, by, out);
        // out[0] is read only after a null refusal, because apply() fills it only on success.
        if (why != null) {
            source.m_81352_(Component.m_237110_("message.dmzsparking.classic_skip.refused." + why, who));
            DMZSparking.LOGGER.info("[Story] Classic skip for {} by {} refused: {}.",
                    who, by, why.toLowerCase(Locale.ROOT));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Classic skipped for " + who + ": "
                + out[0].quests() + " quest(s); rewards "
                + (out[0].paid() ? "paid" : "wait for the difficulty") + ".")
                        .m_130940_(ChatFormatting.AQUA), true);
        return 1;
    }

    // --- Self-test -------------------------------------------------------------

    public static List<String> check() {
        List<String> out = new ArrayList<>();
        // Each failed rule adds one message, so an empty list means every check passed.
        if (refusal(true, false, false, true) != null
                || !"no_character".equals(refusal(false, false, false, true))
                || !"prologue".equals(refusal(true, true, false, true))
                || !"past".equals(refusal(true, false, true, true))
                || !"unavailable".equals(refusal(true, false, false, false)))
            out.add("classic skip: the refusals are not no character, running prologue,"
                    + " past Classic, Classic unknown - in that order");

        // A reward is paid as DragonMineZ' claim pays it: full amount times the
        // difficulty's multiplier...
        if (owed(12, 1.0, 0.0) != 12 || owed(12, 1.25, 0.0) != 15 || owed(2, 1.25, 0.0) != 3
                || owed(0, 1.25, 0.0) != 0 || owed(5, Double.NaN, 0.0) != 0 || owed(5, -1.0, 0.0) != 0)
            out.add("classic skip: a reward is not paid as DragonMineZ' claim pays it"
                    + " at the difficulty's multiplier");
        // ...and the back pay of an old skip subtracts the share already paid.
        if (owed(12, 1.0, 0.5) != 6 || owed(12, 1.25, 0.5) != 9
                || owed(12, 0.4, 0.5) != 0 || owed(12, 1.0, 5.0) != 0)
            out.add("classic skip: the back pay of an old skip pays twice, too little or negative");

        // Only the new flow is paid; old records are told apart by who did them...
        CompoundTag tag = new CompoundTag();
        if (state(tag) != State.NEVER || payable(state(tag), true))
            out.add("classic skip: a character never skipped is paid");
        tag.m_128356_(SKIPPED, 1L);
        tag.m_128359_(SKIPPED_BY, START_SCREEN);
        // A separate copy, so that changing the source here leaves tag as a start screen skip.
        CompoundTag operator = tag.m_6426_();
        operator.m_128359_(SKIPPED_BY, "operator X");
        if (state(tag) != State.OLD_START || state(operator) != State.OLD_OPERATOR
                || payable(state(operator), true))
            out.add("classic skip: an old skip is not told apart by who did it");

        // ...and only after the difficulty is chosen...
        tag.m_128359_(REWARD, OWED);
        if (payable(state(tag), false) || !payable(state(tag), true))
            out.add("classic skip: the rewards are paid before the difficulty is chosen, or not after");
        // ...and never twice.
        tag.m_128359_(REWARD, PAID);
        if (payable(state(tag), true) || state(tag) != State.PAID)
            out.add("classic skip: paid rewards are paid again");
        // A broken word is told apart from nothing at all.
        tag.m_128359_(REWARD, "vielleicht");
        if (state(tag) != State.BROKEN || payable(state(tag), true))
            out.add("classic skip: a broken reward word is paid");

        // Command rewards stay unrun; items, attributes and TPS are paid, unlocks too.
        if (!momentOnly(QuestReward.RewardType.COMMAND)
                || momentOnly(QuestReward.RewardType.ITEM)
                || momentOnly(QuestReward.RewardType.ATTRIBUTES))
            out.add("classic skip: a command reward runs on a skip, or an item / attribute"
                    + " reward does not");
        if (!unlock(QuestReward.RewardType.SKILL)
                || !unlock(QuestReward.RewardType.TRANSFORMATION)
                || !unlock(QuestReward.RewardType.KI_TECHNIQUE)
                || unlock(QuestReward.RewardType.ATTRIBUTE_POINTS)
                || unlock(QuestReward.RewardType.ITEM)
                || unlock(QuestReward.RewardType.TPS))
            out.add("classic skip: attribute points or items are paid as unlocks, or a"
                    + " skill/technique/form is not");

        // The late start at Z: only while the prologue is open and Classic is untouched.
        if (!lateOffer(true, true, true, false, false)
                || lateOffer(false, true, true, false, false)
                || lateOffer(true, false, true, false, false)
                || lateOffer(true, true, false, false, false)
                || lateOffer(true, true, true, true, false)
                || lateOffer(true, true, true, false, true))
            out.add("classic skip: the late start at Z is offered to an asked, prologue,"
                    + " skipped or Classic-played character, or not to a never-asked one");

        // apply() logs saiyan_saga:1 as next. This check keeps that message true.
        if (!TestStart.Point.RADITZ.next.equals("saiyan_saga:1"))
            out.add("classic skip: the point after Classic is no longer Raditz (saiyan_saga:1)");
        return out;
    }

    // --- Late start at Z -------------------------------------------------------

    /** Who already saw the one-time late start offer this session. */
    private static final Set<UUID> OFFER_SAID = ConcurrentHashMap.newKeySet();

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Runs on the server at the end of one tick in 40. Example: tick counts 17, 57, 97 and so
        // on.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 40 != 17) return;
        // Wait until the player's stored data is loaded.
        if (StorageManager.isLoadPending(player)) return;
        CompoundTag tag = PrologueState.record(player);
        if (tag == null) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || data.getStatus() == null || !data.getStatus().isHasCreatedCharacter()) return;

        // Already skipped or marked: settle the rewards.
        if (tag.m_128441_(SKIPPED) || tag.m_128441_(REWARD)) {
            settle(player, data, tag);
            return;
        }

        // Otherwise offer the late start at Z, once per session.
        if (OFFER_SAID.contains(player.m_20148_()) || !lateOffer(data, tag)) return;
        OFFER_SAID.add(player.m_20148_());
        player.m_213846_(Component.m_237115_("message.dmzsparking.start_z.offer")
                .m_130940_(ChatFormatting.GOLD).m_130946_(" ")
                .m_7220_(link("message.dmzsparking.start_z.more", "/dmzsparking startz", ChatFormatting.AQUA))
                .m_130946_(" ")
                .m_7220_(link("message.dmzsparking.start_z.no", "/dmzsparking startz decline", ChatFormatting.GRAY)));
    }

    /** A returning player is offered again in the next session. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the id lets the offer appear again after the next login.
        OFFER_SAID.remove(event.getEntity().m_20148_());
    }

    /** Clears the session's offer state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Without this, offers already shown would stay suppressed into the next server run.
        OFFER_SAID.clear();
    }

    /** Whether the late start at Z is due for this character. */
    private static boolean lateOffer(StatsData data, CompoundTag tag) {
        PlayerQuestData pqd = data.getPlayerQuestData();
        // classicPlayed is true as soon as any Classic quest is completed.
        return pqd != null && lateOffer(offered(),
                StartChoice.state(tag) == StartChoice.State.NONE, PrologueState.interim(tag),
                tag.m_128441_(SKIPPED),
                TestStart.toComplete(TestStart.Point.RADITZ, StoryController::questKeysOf)
                        .stream().anyMatch(pqd::isQuestCompleted));
    }

    private static net.minecraft.network.chat.Component link(String key, String command,
                                                             ChatFormatting colour) {
        return Component.m_237113_("[").m_7220_(Component.m_237115_(key)).m_130946_("]")
                .m_130948_(Style.f_131099_.m_131140_(colour)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }

    /** "/dmzsparking startz [confirm|decline]" - shows, takes or declines the late start at Z. */
    public static LiteralArgumentBuilder<CommandSourceStack> playerNode() {
        return Commands.m_82127_("startz")
                .executes(ctx -> answer(ctx.getSource().m_81375_(), null))
                .then(Commands.m_82127_("confirm")
                        .executes(ctx -> answer(ctx.getSource().m_81375_(), true)))
                .then(Commands.m_82127_("decline")
                        .executes(ctx -> answer(ctx.getSource().m_81375_(), false)));
    }

    private static int answer(ServerPlayer player, Boolean take) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        CompoundTag tag = PrologueState.record(player);
        // Checked again on every click: the offer may no longer apply.
        if (data == null || data.getStatus() == null || !data.getStatus().isHasCreatedCharacter()
                || tag == null || StorageManager.isLoadPending(player) || !lateOffer(data, tag)) {
            player.m_213846_(Component.m_237115_("message.dmzsparking.start_z.gone")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        String who = player.m_36316_().getName();
        if (take == null) {
            // The preview, with buttons to confirm or decline.
            player.m_213846_(Component.m_237115_("message.dmzsparking.start_z.preview")
                    .m_130940_(ChatFormatting.YELLOW).m_130946_(" ")
                    .m_7220_(link("message.dmzsparking.start_z.confirm", "/dmzsparking startz confirm",
                            ChatFormatting.GREEN)).m_130946_(" ")
                    .m_7220_(link("message.dmzsparking.start_z.no", "/dmzsparking startz decline",
                            ChatFormatting.GRAY)));
            return 1;
        }
        if (!take) {
            // Declining stores this start word. Taking the offer stores the same word, and the
            // source "start offer" then tells the two apart.
            tag.m_128359_("start", "regulaer");
            DMZSparking.LOGGER.info("[Story] {} declined the late start at Z - stays at Classic 1; "
                            + "start word {}.", who, "regulaer");
            player.m_213846_(Component.m_237115_("message.dmzsparking.start_z.declined")
                    .m_130940_(ChatFormatting.GRAY));
            return 1;
        }
        // apply() checks its own refusals again, so a skip made meanwhile by an operator is
        // refused here.
        String why = apply(player, START_OFFER, null);
        if (why != null) {
            player.m_213846_(Component.m_237110_("message.dmzsparking.classic_skip.refused." + why, who)
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        // The start word is stored as on decline.
        PrologueState.tag(player).m_128359_("start", "regulaer");
        DMZSparking.LOGGER.info("[Story] {} took the late start at Z (never asked at creation).", who);
        return 1;
    }

}
