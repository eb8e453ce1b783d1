package com.nornelio.dmzsparking.dragonballs;

import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.init.block.custom.DragonBallBlock;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Summon cooldown of the dragons, kept on the overworld's saved data.
 *
 *   granted  - a grant stores when it happened, how many wishes the dragon had
 *              and how many were used
 *   minutes  - the rest follows the dragon's configured cooldown as it is now,
 *              less a fixed amount for each unused wish of three or more
 *   ticks    - the rest is counted in overworld game ticks on the server
 *   use      - while a dragon of a ball set rests, using one of its balls fails
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DragonRest extends SavedData {
    /**
     * Key under which the overworld's saved data holds this record; changing it leaves existing
     * rests behind.
     */
    private static final String NAME = "dmzsparking_dragon_rest";

    /**
     * Minutes the rest lasts: the dragon's configured base, and 0 when the base
     * is 0 or less. With three wishes or more, every unused wish takes off
     * reloadCooldown minutes, never below 0.
     */
    static int restMinutes(int base, int wishes, int used, int reloadCooldown) {
        if (base <= 0) return 0;
        // Unused wishes only count for dragons with three or more. Example: base 60, 3 wishes, 0
        // used, reloadCooldown 20 gives 60 - 3*20 = 0. A negative used counts as 0, and used above
        // wishes leaves nothing unused.
        int unused = wishes >= 3 ? Math.max(0, wishes - Math.max(0, used)) : 0;
        // Clamped so a large reduction ends the rest at once rather than waking the dragon before
        // the grant.
        return Math.max(0, base - unused * reloadCooldown);
    }

    static DragonRest of(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(DragonRest::load, DragonRest::new, NAME);
    }

    /** Old records: dragon id to an absolute wake tick. */
    private final CompoundTag wakes = new CompoundTag();
    /**
     * dragon id to {wishes the dragon could grant, wishes used, absolute tick of
     * the grant}. The wake time is not saved but worked out from these and the
     * config as it is now.
     */
    private final CompoundTag grants = new CompoundTag();

    private static DragonRest load(CompoundTag tag) {
        DragonRest rest = new DragonRest();
        rest.wakes.m_128391_(tag.m_128469_("wakes"));
        rest.grants.m_128391_(tag.m_128469_("grants"));
        return rest;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("wakes", wakes.m_6426_());
        tag.m_128365_("grants", grants.m_6426_());
        return tag;
    }

    /**
     * When a dragon wakes: from its grant and the current config, or the stored
     * wake time of an old record.
     */
    static long wakeAt(boolean modern, long grantedAt, int wishes, int used,
            int base, int reloadCooldown, long legacyWake) {
        // A grant's wake is worked out on each call, so a config change also moves a running rest.
        // At 20 ticks a second a minute is 1200 ticks: granted at tick 1000 with a 30-minute rest,
        // it wakes at 1000 + 36000 = 37000. The long cast keeps large minute values from
        // overflowing int.
        return modern
                ? grantedAt + (long) restMinutes(base, wishes, used, reloadCooldown) * 1200L
                : legacyWake;
    }

    long wakeOf(String dragonId) {
        CompoundTag g = grants.m_128469_(dragonId);
        // Having a grant decides the branch; an old wake time is only read when the dragon has no
        // grant.
        return wakeAt(grants.m_128441_(dragonId), g.m_128454_("at"), g.m_128451_("wishes"),
                g.m_128451_("used"),
                SparkingServerConfig.dragonCooldownMinutes(dragonId),
                SparkingServerConfig.unusedWishMinutes(), wakes.m_128454_(dragonId));
    }

    /** Grant or old record (a wake time without a grant) -> wake time. */
    interface Wake {
        /**
         * Same parameters as wakeAt, so wakeCheck can test wakeAt and the deliberately wrong
         * versions in check alike.
         */
        long at(boolean granted, long grantedAt, int wishes, int used, int base,
                int reloadCooldown, long legacyWake);
    }

    /** Ticks left until the dragon wakes; 0 or less when it is awake. */
    public static long ticksLeft(MinecraftServer server, String dragonId) {
        // Measured against overworld game time, the same clock that granted stores.
        return of(server).wakeOf(dragonId) - server.m_129783_().m_46467_();
    }

    /** True when any dragon of the ball set rests. */
    public static boolean setResting(MinecraftServer server, String ballSetId) {
        // A null or unknown ball set has no dragons and never rests.
        for (DragonDefinition dragon : dragonsOf(ballSetId)) {
            if (ticksLeft(server, dragon.getId()) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Notes a grant: when it happened, how many wishes the dragon had and how
     * many were used. Replaces any old record of the dragon.
     */
    public static void granted(ServerPlayer wisher, DragonDefinition dragon, int wishes,
            int used) {
        MinecraftServer server = wisher.m_20194_();
        // Without a server or a dragon nothing is recorded, and the dragon does not rest.
        if (server == null || dragon == null) return;

        DragonRest rest = of(server);
        CompoundTag g = new CompoundTag();
        // Only the grant tick is stored; the length is left to wakeAt so that it follows the
        // config.
        g.m_128356_("at", server.m_129783_().m_46467_());
        g.m_128405_("wishes", wishes);
        g.m_128405_("used", used);
        rest.grants.m_128365_(dragon.getId(), g);
        // old fixed wake
        rest.wakes.m_128473_(dragon.getId());
        // Marks the data for saving; without this the grant could be lost on restart.
        rest.m_77762_();
        // Only used for the log line; the wake itself is worked out again in wakeOf.
        int minutes = restMinutes(SparkingServerConfig.dragonCooldownMinutes(dragon.getId()),
                wishes, used, SparkingServerConfig.unusedWishMinutes());
        DMZSparking.LOGGER.info("[Dragon] {} granted {} of {} wish(es) to {} - "
                        + "rests {} minutes (by the config as it is now).",
                dragon.getId(), used, wishes, wisher.m_36316_().getName(), minutes);
        BallRest.changed(server);
    }

    /**
     * The core of dragonballs wake: end one rest or - with null - every rest, and
     * report which ids had a grant or an old record to clear. Waking the same one
     * twice does nothing the second time.
     */
    static List<String> wake(CompoundTag grants, CompoundTag wakes, String dragonId) {
        // A sorted set reports an id once even when it has both a grant and an old record, and
        // keeps the order stable, e.g. [old, porunga].
        TreeSet<String> cleared = new TreeSet<>();
        if (dragonId == null) {
            cleared.addAll(grants.m_128431_());
            cleared.addAll(wakes.m_128431_());
        } else if (grants.m_128441_(dragonId) || wakes.m_128441_(dragonId)) {
            cleared.add(dragonId);
        }
        // Both tags are cleared for every reported id, so no old wake time can outlast a woken
        // grant.
        for (String id : cleared) {
            grants.m_128473_(id);
            wakes.m_128473_(id);
        }
        return new ArrayList<>(cleared);
    }

    /** /dragonballs wake [dragon] - ends a rest, permission level 2. */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("dragonballs")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("wake")
                        .executes(c -> wakeCommand(c.getSource(), null))
                        .then(Commands.m_82129_("dragon", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                        DragonBallDefinitions.getDragons().stream()
                                                .filter(d -> d != null)
                                                .map(DragonDefinition::getId), b))
                                .executes(c -> wakeCommand(c.getSource(),
                                        StringArgumentType.getString(c, "dragon")))));
    }

    private static int wakeCommand(CommandSourceStack source, String dragonId) {
        MinecraftServer server = source.m_81377_();
        // An unknown id fails rather than reporting an empty wake.
        if (dragonId != null && DragonBallDefinitions.getDragons().stream()
                .noneMatch(d -> d != null && dragonId.equals(d.getId()))) {
            source.m_81352_(Component.m_237113_("No dragon '" + dragonId + "'."));
            return 0;
        }
        DragonRest rest = of(server);
        List<String> resting = new ArrayList<>();
        // Collected before wake() runs, since afterwards no cleared dragon has ticks left. The ids
        // are copied because wake removes them from the tags.
        for (String id : dragonId == null
                ? new ArrayList<>(rest.restingIds()) : List.of(dragonId)) {
            if (ticksLeft(server, id) > 0) resting.add(id);
        }
        List<String> cleared = wake(rest.grants, rest.wakes, dragonId);
        rest.m_77762_();
        BallRest.changed(server);
        String who = dragonId == null ? "every dragon" : dragonId;
        DMZSparking.LOGGER.info("[Dragon] {} ended the rest of {}: {} was resting, {} record(s) cleared {}.",
                source.m_81368_(), who, resting, cleared.size(), cleared);
        source.m_288197_(() -> Component.m_237113_(resting.isEmpty()
                ? (dragonId == null ? "No dragon was resting." : dragonId + " was not resting.")
                : "Awake now: " + String.join(", ", resting) + "."), true);
        // At least 1, so the command counts as a success even when nothing was resting.
        return Math.max(1, resting.size());
    }

    private Set<String> restingIds() {
        Set<String> ids = new TreeSet<>(grants.m_128431_());
        ids.addAll(wakes.m_128431_());
        return ids;
    }

    /**
     * Using a dragon ball while a dragon of its set rests fails and tells the
     * player how many minutes are left.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        // Server players only; the client-side event is left alone.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        Block block = event.getLevel().m_8055_(event.getPos()).m_60734_();
        if (!(block instanceof DragonBallBlock ball)) return;

        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        for (DragonDefinition dragon : dragonsOf(ball.getBallSetId())) {
            long left = ticksLeft(server, dragon.getId());
            if (left <= 0) continue;

            // Cancelling with FAIL stops the ball's own use. HIGH priority lets this run before
            // handlers at normal priority.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            // (left + 1199) / 1200 rounds up: 1 tick left shows 1 minute, 1200 ticks show 1, 1201
            // show 2.
            player.m_5661_(Component.m_237110_(
                            "message.dmzsparking.dragon.resting",
                            Component.m_264568_("entity.dragonminez." + dragon.getId(),
                                    dragon.getId().substring(0, 1).toUpperCase()
                                            + dragon.getId().substring(1)),
                            (left + 1199) / 1200) // minutes, rounded up
                    .m_130940_(ChatFormatting.GOLD), true);
            // Only the first resting dragon of the set is reported.
            return;
        }
    }

    static List<DragonDefinition> dragonsOf(String ballSetId) {
        List<DragonDefinition> out = new ArrayList<>();
        for (DragonDefinition d : DragonBallDefinitions.getDragons()) {
            // A null set id matches no dragon.
            if (d != null && ballSetId != null && ballSetId.equals(d.getBallSetId())) {
                out.add(d);
            }
        }
        return out;
    }

    static List<String> wakeCheck(Wake w) {
        List<String> bad = new ArrayList<>();
        // Returns one message per broken rule; an empty list means the given Wake passed.
        if (w.at(true, 1000, 1, 1, 30, 20, 0) != 1000 + 30L * 1200
                || w.at(true, 1000, 1, 1, 5, 20, 0) != 1000 + 5L * 1200) {
            bad.add("a changed config does not change a running rest");
        }
        if (w.at(true, 1000, 1, 1, 0, 20, 0) != 1000) {
            bad.add("0 minutes does not end a running rest at once");
        }
        // An old record keeps its wake time whatever the config says.
        if (w.at(false, 0, 0, 0, 5, 20, 99000) != 99000
                || w.at(false, 0, 0, 0, 0, 20, 99000) != 99000) {
            bad.add("an old record (only a wake time) does not run out unchanged");
        }
        // 3 wishes, 1 used, base 60, reload 20: 60 - 2*20 = 20 minutes, and the old 99000 is
        // ignored.
        if (w.at(true, 1000, 3, 1, 60, 20, 99000) != 1000 + 20L * 1200) {
            bad.add("a new grant does not replace the old wake time, or unused wishes are not taken off");
        }
        return bad;
    }

    public static List<String> check() {
        List<String> bad = new ArrayList<>();
        // 1 used wish of 3 at reload cooldown 20: 60-40=20.
        if (restMinutes(30, 1, 1, 20) != 30 || restMinutes(60, 3, 3, 20) != 60
                || restMinutes(60, 3, 1, 20) != 20 || restMinutes(60, 3, 0, 20) != 0
                || restMinutes(0, 3, 3, 20) != 0
                || restMinutes(30, 1, 0, 20) != 30) {
            bad.add("a dragon's rest is not its base, less 20 for each unused wish of three or more");
        }

        bad.addAll(wakeCheck(DragonRest::wakeAt));
        // wake ends exactly the named rest, a second call does nothing, null ends all.
        CompoundTag gs = new CompoundTag();
        CompoundTag ws = new CompoundTag();
        gs.m_128365_("shenron", new CompoundTag());
        gs.m_128365_("porunga", new CompoundTag());
        ws.m_128356_("shenron", 99000);
        ws.m_128356_("old", 99000);
        // The second wake of "shenron" must return nothing, and wake with null must empty both
        // tags.
        if (!wake(gs, ws, "shenron").equals(List.of("shenron"))
                || gs.m_128441_("shenron") || ws.m_128441_("shenron") || !gs.m_128441_("porunga")
                || !ws.m_128441_("old") || !wake(gs, ws, "shenron").isEmpty()
                || !wake(gs, ws, null).equals(List.of("old", "porunga"))
                || !gs.m_128456_() || !ws.m_128456_()) {
            bad.add("dragonballs wake does not end exactly the named rest, or not every rest without a name");
        }
        // These wrong versions must fail wakeCheck; if one passes, the check is too weak to guard
        // wakeAt.
        if (wakeCheck((granted, at, wishes, used, base, reload, legacy)
                -> granted ? at + (long) restMinutes(30, wishes, used, reload) * 1200 : legacy).isEmpty()) {
            bad.add("mutant 'rest fixed at the wish' passes the check");
        }
        // Dropping the old record.
        if (wakeCheck((granted, at, wishes, used, base, reload, legacy)
                -> granted ? at + (long) restMinutes(base, wishes, used, reload) * 1200 : 0L).isEmpty()) {
            bad.add("mutant 'old record dropped' passes the check");
        }
        return bad;
    }
}
