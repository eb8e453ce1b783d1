package com.nornelio.dmzsparking.dragonballs;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.common.Mod;

/**
 * Personal story Dragon Balls on top of DragonMineZ' ball sets: the Black Star balls and the Shadow
 * Dragon's corrupted balls, handed out once per player when their GT quests are completed, and the
 * return of all seven Black Stars on Earth.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PersonalBalls {

    /**
     * These are keys in saved player data. Renaming one orphans every stored record.
     */
    static final String ROOT = "dmzsparking_kugeln";
    static final String GIVEN_BLACK = "dmzSchwarz";
    static final String GIVEN_BLUE = "dmzBlau";
    static final String SWITCHED = "umgestellt";
    static final String OLD_ITEMS = "altKugeln";
    static final String OLD_BLACK = "schwarz";
    static final String RETURNED = "zurueck";
    static final String STAR = "stern";
    static final String GT = "gt_saga:";

    public enum Kind { BLACK_STAR, CORRUPTED }

    /** Which GT quest hands out which corrupted star. */
    static final java.util.Map<String, Integer> CORRUPTED_STARS = Map.of(
            GT + 32, 2, GT + 33, 5, GT + 34, 6, GT + 35, 7,
            GT + 36, 4, GT + 37, 3, GT + 38, 1);

    private PersonalBalls() {
    }

    /** The Black Star a quest hands out, or 0. GT quests 3 to 9 give stars 1 to 7 in order. */
    static int blackStar(String questKey) {
        // For example, "gt_saga:5" gives 5, which is star 3. "gt_saga:10", "gt_saga:x" and null
        // all give 0.
        int n = number(questKey);
        return n >= 3 && n <= 9 ? n - 2 : 0;
    }

    /** The corrupted ball a quest hands out, or 0. */
    static int corruptedStar(String questKey) {
        // A Map.of map throws on a null key lookup, so null is answered here first.
        return questKey == null ? 0 : CORRUPTED_STARS.getOrDefault(questKey, 0);
    }

    static int number(String questKey) {
        if (questKey == null || !questKey.startsWith(GT)) {
            return 0;
        }
        try {
            return Integer.parseInt(questKey.substring(GT.length()));
        } catch (NumberFormatException notGt) {
            return 0;
        }
    }

    /** A star as a bit (1-7 -> 1-64). */
    static int bit(int star) {
        // Star 3 gives 4 and star 7 gives 64. Anything else gives 0, so OR-ing the result of a
        // non-ball slot changes nothing.
        return star >= 1 && star <= 7 ? 1 << (star - 1) : 0;
    }

    /**
     * What clicking a Black Star means right now: the return, or the reason there is none (system
     * off, already given back, not all seven carried, not on Earth).
     */
    enum Use { RETURN, OFF, RETURNED, MISSING, NOT_EARTH }

    /**
     * The order of the checks sets which reason wins: off beats everything, then already returned,
     * then missing stars, then the dimension.
     */
    static Use use(boolean on, boolean earth, int carried, boolean returned) {
        if (!on) {
            return Use.OFF;
        }
        if (returned) {
            return Use.RETURNED;
        }
        // Carried masks hold only bits 1-7, so this means all seven are present. Extra copies of a
        // star do not count.
        if (carried != ALL) {
            return Use.MISSING;
        }
        return earth ? Use.RETURN : Use.NOT_EARTH;
    }

    /** All seven stars as a mask. */
    static final int ALL = 0b111_1111;

    /**
     * The Black Stars counted as already given when switching over: those of completed quests, but
     * only for players with an old record.
     */
    static int forfeited(boolean hadOldRecord, int completedBlack) {
        return hadOldRecord ? completedBlack : 0;
    }

    private static CompoundTag read(Player player) {
        // The record lives under Forge's PlayerPersisted tag, which is carried over when the
        // player respawns.
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(ROOT);
    }

    private static void write(Player player, CompoundTag ours) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        // Both levels are put back, so a change lands even when read() handed back a compound not
        // yet stored in the player data.
        persisted.m_128365_(ROOT, ours);
        data.m_128365_("PlayerPersisted", persisted);
    }

    private static String givenKey(Kind kind) {
        return kind == Kind.BLACK_STAR ? GIVEN_BLACK : GIVEN_BLUE;
    }

    /** The DragonMineZ item for this ball, or null. */
    public static net.minecraft.world.item.Item ball(Kind kind, int star) {
        var it = net.minecraftforge.registries.ForgeRegistries.ITEMS
                .getValue(new net.minecraft.resources.ResourceLocation("dragonminez",
                        StoryBallSets.block(kind, star)));
        // An unknown id comes back from the registry as its default item rather than null, so both
        // mean the ball is not there.
        return it == null || it == net.minecraft.world.item.Items.f_41852_ ? null : it;
    }

    /**
     * This does up to seven registry lookups per stack. An empty stack or any other item gives 0.
     */
    static int starOf(net.minecraft.world.item.ItemStack stack, Kind kind) {
        for (int star = 1; star <= 7; star++) {
            net.minecraft.world.item.Item it = ball(kind, star);
            if (it != null && stack.m_150930_(it)) {
                return star;
            }
        }
        return 0;
    }

    /** The stars of this kind in the player's inventory, as a mask. */
    static int carried(Player player, Kind kind) {
        int mask = 0;
        var inv = player.m_150109_();
        // Duplicates collapse into one bit, and stack size is ignored.
        for (int i = 0; i < inv.m_6643_(); i++) {
            mask |= bit(starOf(inv.m_8020_(i), kind));
        }
        return mask;
    }

    /** Every ball, once, for the creative tab. */
    public static List<net.minecraft.world.item.ItemStack> creativeStacks() {
        List<net.minecraft.world.item.ItemStack> stacks = new java.util.ArrayList<>();
        for (Kind kind : Kind.values()) {
            for (int star = 1; star <= 7; star++) {
                net.minecraft.world.item.Item it = ball(kind, star);
                if (it != null) {
                    stacks.add(new net.minecraft.world.item.ItemStack(it));
                }
            }
        }
        return stacks;
    }

    /** The player completed a quest - give them its ball if it comes with one. */
    public static void onCompleted(ServerPlayer member, String questKey) {
        if (!PersonalBallsConfig.on()) {
            return;
        }
        // While the system is off nothing is recorded. Quests completed in that time are caught up
        // at the next login.
        award(member, questKey, true);
    }

    /** @return whether the ball was given now (and had not been given before). */
    private static boolean award(ServerPlayer player, String questKey, boolean say) {
        int black = blackStar(questKey);
        int blue = corruptedStar(questKey);
        // A quest gives at most one kind, and a Black Star wins if both were ever mapped. check()
        // asserts neither case occurs.
        Kind kind = black > 0 ? Kind.BLACK_STAR : blue > 0 ? Kind.CORRUPTED : null;
        int star = black > 0 ? black : blue;
        net.minecraft.world.item.Item item = kind == null ? null : ball(kind, star);
        // An unregistered item records nothing, so the ball can still be given at a later login
        // once it exists.
        if (item == null) {
            return false;
        }

        // The star is recorded before it is laid or handed over, so a quest gives each star at
        // most once per kind, whatever happens afterwards.
        CompoundTag ours = read(player);
        int mask = ours.m_128451_(givenKey(kind));
        if ((mask & bit(star)) != 0) {
            return false;
        }
        mask |= bit(star);
        ours.m_128405_(givenKey(kind), mask);
        write(player, ours);

        // A Black Star may be laid out in the world instead ({@link BlackStarPlanets}).
        if (say && kind == Kind.BLACK_STAR
                && BlackStarPlanets.lay(player, questKey, star)) {
            return true;
        }

        // Otherwise straight into the player's inventory.
        net.minecraftforge.items.ItemHandlerHelper.giveItemToPlayer(
                player, new net.minecraft.world.item.ItemStack(item));
        if (say) {
            String key = kind == Kind.BLACK_STAR ? "black_star" : "corrupted";
            // The count is how many of this kind have been given so far, e.g. mask 0b101 gives 2.
            player.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                    "message.dmzsparking.dragonballs." + key + ".found", star, Integer.bitCount(mask))
                    .m_130940_(kind == Kind.BLACK_STAR
                            ? net.minecraft.ChatFormatting.GOLD
                            : net.minecraft.ChatFormatting.DARK_AQUA));
            // This fires once, when the seventh star is recorded, because a recorded star is never
            // given again.
            if (kind == Kind.BLACK_STAR && mask == ALL) {
                player.m_213846_(net.minecraft.network.chat.Component.m_237115_(
                        "message.dmzsparking.dragonballs.black_star.all")
                        .m_130940_(net.minecraft.ChatFormatting.GOLD));
            }
        }
        return true;
    }

    /**
     * Switches the player over to the DragonMineZ balls if not done yet, then hands out the balls of
     * quests completed before this system was present.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        try {
            com.dragonminez.common.stats.StatsData data =
                    com.dragonminez.common.stats.StatsProvider
                            .get(com.dragonminez.common.stats.StatsCapability.INSTANCE, player)
                            .orElse(null);
            com.dragonminez.common.quest.PlayerQuestData pqd =
                    data == null ? null : data.getPlayerQuestData();
            // The switch runs before the config check, so old items are taken away even while the
            // system is off.
            switchOver(player, pqd);
            if (pqd == null || !PersonalBallsConfig.on()) {
                return;
            }
            int given = 0;
            // 3-38 spans both quest ranges. Quests 10-31 map to no ball, and award returns false
            // for them at once.
            for (int n = 3; n <= 38; n++) {
                if (pqd.isQuestCompleted(GT + n) && award(player, GT + n, false)) {
                    given++;
                }
            }
            if (given > 0) {
                player.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                        "message.dmzsparking.dragonballs.delivered", given)
                        .m_130940_(net.minecraft.ChatFormatting.GOLD));
            }
        } catch (RuntimeException e) {
            // A failure here must never break the login.
            DMZSparking.LOGGER.warn(
                    "[DragonBalls] login catch-up for {} skipped: {}", player.m_36316_().getName(), e.toString());
        }
    }

    /**
     * One-time switch to the DragonMineZ balls: old personal ball items are removed from inventory
     * and ender chest and kept as a backup in the record, and for players with an old record the
     * Black Stars of completed quests count as given.
     */
    static void switchOver(ServerPlayer player, com.dragonminez.common.quest.PlayerQuestData pqd) {
        CompoundTag ours = read(player);
        // The SWITCHED flag makes this run once per player. Without quest data the flag is not
        // set, so the switch is tried again at the next login.
        if (ours.m_128471_(SWITCHED) || pqd == null) {
            return;
        }
        // 10: a list of compound tags
        net.minecraft.nbt.ListTag backup = ours.m_128437_(OLD_ITEMS, 10);
        // Stacks found in the inventory and the ender chest are appended to any backup already in
        // the record.
        int removed = takeLegacy(player.m_150109_(), backup) + takeLegacy(player.m_36327_(), backup);

        int completedBlack = 0;
        // For example, quests 3 and 5 completed give bits 1 and 4, which is 0b101.
        for (int n = 3; n <= 9; n++) {
            if (pqd.isQuestCompleted(GT + n)) {
                completedBlack |= bit(blackStar(GT + n));
            }
        }
        // Only the presence of the OLD_BLACK key matters, not its value.
        boolean hadOld = ours.m_128441_(OLD_BLACK);
        int forfeit = forfeited(hadOld, completedBlack);
        // OR-ing keeps stars already given. Forfeited bits make the award loop that follows skip
        // those quests, so players with an old record get no second Black Star for a finished
        // quest.
        ours.m_128405_(GIVEN_BLACK, ours.m_128451_(GIVEN_BLACK) | forfeit);
        // The list is stored only when something was backed up.
        if (!backup.isEmpty()) {
            ours.m_128365_(OLD_ITEMS, backup);
        }
        ours.m_128379_(SWITCHED, true);
        write(player, ours);
        // Only players who actually had something switched are told. Fresh players see nothing.
        if (hadOld || removed > 0) {
            DMZSparking.LOGGER.info("[DragonBalls] {}: switched to DragonMineZ balls - {} personal ball"
                            + " item(s) removed and kept in the record, Black Star stars forfeited: {}",
                    player.m_36316_().getName(), removed, Integer.bitCount(forfeit));
            player.m_213846_(net.minecraft.network.chat.Component.m_237115_(
                    "message.dmzsparking.dragonballs.migrated")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY));
        }
    }

    private static int takeLegacy(net.minecraft.world.Container container, net.minecraft.nbt.ListTag backup) {
        int removed = 0;
        for (int i = 0; i < container.m_6643_(); i++) {
            net.minecraft.world.item.ItemStack stack = container.m_8020_(i);
            // The whole stack, with its count and tags, goes into the backup, and the slot is
            // emptied.
            if (stack.m_41720_() instanceof PersonalBallItem) {
                backup.add(stack.m_41739_(new CompoundTag()));
                container.m_6836_(i, net.minecraft.world.item.ItemStack.f_41583_);
                removed++;
            }
        }
        return removed;
    }

    /** The line when a player has all seven Black Stars and has not given them back yet. */
    public static String returnLine(ServerPlayer player) {
        // This returns null when nothing is due, so callers must handle null. Earth only chooses
        // the wording.
        if (!returnDue(PersonalBallsConfig.on(),
                carried(player, Kind.BLACK_STAR), read(player).m_128471_(RETURNED))) {
            return null;
        }
        return player.m_9236_().m_46472_() == net.minecraft.world.level.Level.f_46428_
                ? "GT: you have all seven Black Star Dragon Balls - use one of them here on Earth to give them back."
                : "GT: you have all seven Black Star Dragon Balls - take them back to Earth and use one of them there.";
    }

    /** Whether a player carrying these stars still has the return to make. */
    static boolean returnDue(boolean on, int carried, boolean returned) {
        return on && carried == ALL && !returned;
    }

    /**
     * This holds the game time of each player's last answered click. It is cleared at logout.
     */
    private static final java.util.Map<java.util.UUID, Long> TOLD = new java.util.concurrent.ConcurrentHashMap<>();

    /** A right-click on a placed Black Star, or with one in hand on a block. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onUseOnBlock(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        // Clicking a placed Black Star counts even with something else, or nothing, in hand.
        boolean onBall = starOf(new net.minecraft.world.item.ItemStack(
                event.getLevel().m_8055_(event.getPos()).m_60734_().m_5456_()), Kind.BLACK_STAR) != 0;
        if (answer(event.getEntity(), event.getItemStack(), onBall)) {
            // The click action is cancelled only while the return dialogue is in play.
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
        }
    }

    /** A right-click into the air with a Black Star in hand. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onUse(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem event) {
        if (answer(event.getEntity(), event.getItemStack(), false)) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        TOLD.remove(event.getEntity().m_20148_());
    }

    private static boolean answer(net.minecraft.world.entity.player.Player holder,
                                  net.minecraft.world.item.ItemStack inHand, boolean onBall) {
        if (!(holder instanceof ServerPlayer player)
                || (starOf(inHand, Kind.BLACK_STAR) == 0 && !onBall)) {
            return false;
        }
        // The use is worked out before the throttle so that a repeated click still blocks the
        // normal click action only while a return is possible.
        Use use = useOf(player);
        // Clicks within 20 ticks of the last one get no new answer or dialogue.
        long now = player.m_284548_().m_46467_();
        // The time is stored on every click, even a throttled one, so clicking again within 20
        // ticks keeps extending the quiet window until the player pauses.
        Long last = TOLD.put(player.m_20148_(), now);
        if (last != null && now - last < 20) {
            return use == Use.RETURN;
        }
        if (use != Use.RETURN) {
            tell(player, use);
            // The event is not cancelled here, so the normal click action goes ahead.
            return false;
        }
        com.nornelio.dmzsparking.story.Present.dialog(player, null,
                net.minecraft.network.chat.Component.m_237115_("message.dmzsparking.dragonballs.return.ask"),
                java.util.List.of(net.minecraft.network.chat.Component.m_237115_(
                        "message.dmzsparking.dragonballs.return.ask.what")),
                java.util.List.of(
                        net.minecraft.network.chat.Component.m_237115_(
                                "message.dmzsparking.dragonballs.return.confirm"),
                        net.minecraft.network.chat.Component.m_237115_(
                                "message.dmzsparking.dragonballs.return.cancel")),
                (p, choice) -> {
                    // Index 0 is the confirm option. Any other choice cancels.
                    if (choice != 0) {
                        p.m_213846_(net.minecraft.network.chat.Component.m_237115_(
                                "message.dmzsparking.dragonballs.return.cancelled")
                                .m_130940_(net.minecraft.ChatFormatting.GRAY));
                        return;
                    }
                    // Checked again: things may have changed while the dialogue was open.
                    Use again = useOf(p);
                    if (again != Use.RETURN) {
                        tell(p, again);
                        return;
                    }
                    giveBack(p);
                });
        return true;
    }

    private static Use useOf(ServerPlayer player) {
        return use(PersonalBallsConfig.on(),
                player.m_9236_().m_46472_() == net.minecraft.world.level.Level.f_46428_,
                carried(player, Kind.BLACK_STAR), read(player).m_128471_(RETURNED));
    }

    private static void tell(ServerPlayer player, Use use) {
        player.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                "message.dmzsparking.dragonballs.use." + use.name().toLowerCase(java.util.Locale.ROOT),
                Integer.bitCount(carried(player, Kind.BLACK_STAR)))
                .m_130940_(net.minecraft.ChatFormatting.GOLD));
    }

    private static void giveBack(ServerPlayer player) {
        CompoundTag ours = read(player);
        // The flag is set before the balls are taken, and a player can return only once.
        ours.m_128379_(RETURNED, true);
        write(player, ours);

        // One ball of each star is used up.
        var inv = player.m_150109_();
        int taken = 0;
        // Slots are scanned in order, and the first stack of each star loses one item.
        for (int i = 0; i < inv.m_6643_(); i++) {
            int b = bit(starOf(inv.m_8020_(i), Kind.BLACK_STAR));
            if (b != 0 && (taken & b) == 0) {
                inv.m_8020_(i).m_41774_(1);
                taken |= b;
            }
        }

        net.minecraft.server.level.ServerLevel level = player.m_284548_();
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123765_,
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 0.6, 0.4, 0.6, 0.02);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_,
                player.m_20185_(), player.m_20186_() + 2.0, player.m_20189_(), 30, 0.4, 2.0, 0.4, 0.05);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                net.minecraft.sounds.SoundEvents.f_11738_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.6f);
        player.m_213846_(net.minecraft.network.chat.Component.m_237115_(
                "message.dmzsparking.dragonballs.return.done")
                .m_130940_(net.minecraft.ChatFormatting.GOLD));
    }

    /** Whether the player carries any corrupted ball. */
    public static boolean holdsCorrupted(ServerPlayer player) {
        return PersonalBallsConfig.on() && carried(player, Kind.CORRUPTED) != 0;
    }

    /**
     * Lays the seven Black Stars as scenery in a ring around the centre, each on the first free
     * spot at, above or below its place, marked to be removed after {@code until}.
     *
     * @return the positions laid, so that exactly these can be cleared
     */
    public static java.util.List<net.minecraft.core.BlockPos> scenery(net.minecraft.server.level.ServerLevel level,
                                                                      net.minecraft.world.phys.Vec3 centre, long until) {
        java.util.List<net.minecraft.core.BlockPos> laid = new java.util.ArrayList<>();
        for (int star = 1; star <= 7; star++) {
            // Star 7 sits at angle 2π, the same place as angle 0. Each star is 1.6 blocks from the
            // centre. For example, star 1 is about (1.0, 1.25) off the centre.
            double a = 2 * Math.PI * star / 7;
            net.minecraft.core.BlockPos base = net.minecraft.core.BlockPos.m_274561_(
                    centre.f_82479_ + Math.cos(a) * 1.6, centre.f_82480_, centre.f_82481_ + Math.sin(a) * 1.6);
            net.minecraft.world.level.block.state.BlockState state = PersonalBallBlocks.BLACK_STAR.get()
                    .m_49966_()
                    .m_61124_(PersonalBallBlock.STAR, star)
                    .m_61124_(PersonalBallBlock.FACING,
                            net.minecraft.core.Direction.m_122407_(star % 4));
            // The same height is tried first, then one up, then one down. A star with no free spot
            // is skipped, so fewer than seven may be laid. Two stars rounding to the same column
            // push the later one up or down.
            for (int dy : new int[]{0, 1, -1}) {
                net.minecraft.core.BlockPos pos = base.m_6630_(dy);
                if (level.m_8055_(pos).m_60795_() && state.m_60710_(level, pos)
                        && level.m_7731_(pos, state, 3)) {
                    if (level.m_7702_(pos) instanceof PersonalBallBlockEntity be) {
                        // A positive time is what marks scenery. Zero or less would have
                        // tickPlaced remove the block on its next tick.
                        be.sceneryUntil = until;
                        be.m_6596_();
                    }
                    laid.add(pos);
                    break;
                }
            }
        }
        return laid;
    }

    /** Removes the laid Black Stars that are still scenery. */
    public static void clearScenery(net.minecraft.server.level.ServerLevel level,
                                    java.util.List<net.minecraft.core.BlockPos> laid) {
        for (net.minecraft.core.BlockPos pos : laid) {
            // Blocks that are no longer scenery, or were replaced, are left alone.
            if (level.m_7702_(pos) instanceof PersonalBallBlockEntity be && be.sceneryUntil > 0) {
                level.m_7471_(pos, false);
            }
        }
    }

    /** A placed personal ball stays only as scenery, and only until its time is up. */
    static void tickPlaced(PersonalBallBlockEntity be) {
        if (!(be.m_58904_() instanceof net.minecraft.server.level.ServerLevel level)) {
            return;
        }
        // A placed ball that is not scenery is removed at once, so a ball stays placed only as
        // scenery.
        if (be.sceneryUntil <= 0) {
            level.m_7471_(be.m_58899_(), false);
            return;
        }
        // The comparison is strict, so removal happens on the first tick after the given time.
        if (level.m_46467_() > be.sceneryUntil) {
            level.m_7471_(be.m_58899_(), false);
        }
    }

    // ---- check ----

    public static List<String> check() {
        List<String> wrong = new java.util.ArrayList<>();
        int black = 0, blue = 0;
        // The range runs to 46 so that quests beyond both ranges are checked too.
        for (int n = 1; n <= 46; n++) {
            // Duplicates are tested against the stars seen so far, before this quest's star is
            // added.
            if ((black & bit(blackStar(GT + n))) != 0
                    || (blue & bit(corruptedStar(GT + n))) != 0) {
                wrong.add("a star is given twice at gt " + n);
            }
            black |= bit(blackStar(GT + n));
            blue |= bit(corruptedStar(GT + n));
            // A quest gives at most one kind.
            if (blackStar(GT + n) > 0 && corruptedStar(GT + n) > 0) {
                wrong.add("gt " + n + " gives both kinds");
            }
            // Balls only inside their quest ranges, and one for every quest in them.
            if ((blackStar(GT + n) > 0) != (n >= 3 && n <= 9)) {
                wrong.add("gt " + n + " gives a Black Star outside 3-9 or none inside");
            }
            if ((corruptedStar(GT + n) > 0) != (n >= 32 && n <= 38)) {
                wrong.add("gt " + n + " gives a corrupted ball outside 32-38 or none inside");
            }
        }
        if (black != ALL || blue != ALL) {
            wrong.add("not every star is given exactly once");
        }
        if (blackStar(GT + 3) != 1 || blackStar(GT + 9) != 7) {
            wrong.add("Black Stars not 1-7 along 3-9");
        }
        if (corruptedStar(GT + 38) != 1 || corruptedStar(GT + 32) != 2
                || corruptedStar(GT + "x") != 0 || blackStar(null) != 0) {
            wrong.add("Shadow Dragon stars wrong");
        }
        if (blackStar(GT + 46) != 0 || corruptedStar(GT + 46) != 0) {
            wrong.add("46 hands out or takes a ball - the trophies stay");
        }
        if (!returnDue(true, ALL, false) || returnDue(true, ALL, true)
                || returnDue(true, ALL & ~bit(7), false) || returnDue(false, ALL, false)) {
            wrong.add("NOW leads to the return when there is none to make, or not when there is");
        }
        if (use(true, true, ALL, false) != Use.RETURN
                || use(false, true, ALL, false) != Use.OFF
                || use(true, true, ALL, true) != Use.RETURNED
                || use(true, true, ALL & ~bit(7), false) != Use.MISSING
                || use(true, true, 0, false) != Use.MISSING
                || use(true, false, ALL, false) != Use.NOT_EARTH
                || use(true, false, ALL & ~bit(1), false) != Use.MISSING
                || use(false, false, 0, true) != Use.OFF) {
            wrong.add("a Black Star click is not told why: off, already given back, not all seven,"
                    + " not on Earth - or the return not asked");
        }
        if (forfeited(true, bit(1) | bit(2)) != (bit(1) | bit(2)) || forfeited(false, ALL) != 0) {
            wrong.add("the switch forfeits Black Stars of a player without the old record, or keeps them of one with it");
        }
        return wrong;
    }

    /**
     * Checks the story ball sets as DragonMineZ loaded them: present, not scattered, no dragon, no
     * radar, a block, item and loot table for every star - and DragonMineZ' own sets untouched.
     */
    public static java.util.List<String> checkSets() {
        // The set-loader check is added first, so its findings lead the list.
        java.util.List<String> wrong = new java.util.ArrayList<>(StoryBallSets.check());
        try {
            for (Kind kind : Kind.values()) {
                String id = StoryBallSets.set(kind);
                com.dragonminez.common.dragonball.DragonBallSetDefinition set =
                        com.dragonminez.common.dragonball.DragonBallDefinitions.getBallSet(id);
                if (set == null) {
                    wrong.add("set " + id + " not loaded - the loader mixin did not apply");
                    continue;
                }
                if (set.isNaturalSpawn()) {
                    wrong.add(id + " is scattered - it is a story item");
                }
                for (com.dragonminez.common.dragonball.DragonDefinition dragon
                        : com.dragonminez.common.dragonball.DragonBallDefinitions.getDragons()) {
                    if (dragon.supportsBallSet(id)) {
                        wrong.add(id + " summons " + dragon.getId() + " - no wish wanted");
                    }
                }
                for (com.dragonminez.common.dragonball.DragonRadarDefinition radar
                        : com.dragonminez.common.dragonball.DragonBallDefinitions.getRadars()) {
                    if (id.equals(radar.getBallSetId())) {
                        wrong.add(id + " has a radar (" + radar.getId() + ") - none wanted");
                    }
                }
                // Every star needs a block, an item and a loot table.
                for (int star = 1; star <= 7; star++) {
                    if (set.getBlockForStar(star) == null || ball(kind, star) == null) {
                        wrong.add(id + " star " + star + " has no block or item");
                    }
                    // The loot table is looked up on the class path, not in the loaded data packs.
                    if (PersonalBalls.class.getResource("/data/dragonminez/loot_tables/blocks/"
                            + StoryBallSets.block(kind, star) + ".json") == null) {
                        wrong.add(id + " star " + star + " has no loot table - breaking it"
                                + " would destroy it");
                    }
                }
            }
            // DragonMineZ' own sets must still be there.
            for (String own : new String[]{"earth", "namek", "demon"}) {
                if (com.dragonminez.common.dragonball.DragonBallDefinitions.getBallSet(own) == null) {
                    wrong.add("DragonMineZ' set " + own + " is gone");
                }
            }
            if (com.dragonminez.common.dragonball.DragonBallDefinitions
                    .getDragonForSetAndDimension("earth", net.minecraft.world.level.Level.f_46428_) == null) {
                wrong.add("DragonMineZ' Earth balls no longer summon Shenron");
            }
        } catch (LinkageError noSetSystem) {
            wrong.add("DragonMineZ has no ball set system here: " + noSetSystem);
        }
        return wrong;
    }
}
