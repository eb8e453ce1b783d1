package com.nornelio.dmzsparking.vegeta;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.PunchMachineEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.util.GravityLogic;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.ReportOnce;
import com.nornelio.dmzsparking.compat.OverhaulGate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Gravity mastery: training actions at the next stage's gravity (hits on living foes, ki attacks,
 * strikes and dashes) slowly master that stage. A mastered stage raises the player's gravity
 * resistance to at least that stage and raises TP gains by a factor that grows with log10 of the
 * mastery. The record is kept server-side in the player's persistent data and shown to the client
 * through the {@link Shown} packet.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class GravityMastery {

    static final String MASTERY = "mastery";
    /** The default ladder: 2 g to 100 g in hand-picked steps, then every 50 g up to 1000 g. */
    static final List<Double> DEFAULT_STAGES = defaultStages();

    private static List<Double> defaultStages() {
        ArrayList<Double> out = new ArrayList<>(List.of(2.0, 5.0, 10.0, 20.0, 30.0, 50.0, 75.0, 100.0));
        // 150 to 1000 in steps of 50 adds 18 stages to the 8 hand-picked ones, 26 in all.
        // List.copyOf makes the default unmodifiable.
        for (int gravity = 150; gravity <= 1000; gravity += 50) out.add((double) gravity);
        return List.copyOf(out);
    }

    static final int SPACING_TICKS = 20;

    private static final Map<UUID, Integer> LAST_COUNTED = new ConcurrentHashMap<>();

    static ForgeConfigSpec.BooleanValue ENABLED;
    static ForgeConfigSpec.ConfigValue<List<? extends Number>> STAGES;
    static ForgeConfigSpec.IntValue ACTIONS_BASE;
    static ForgeConfigSpec.DoubleValue TP_MAX;
    static ForgeConfigSpec.DoubleValue TP_FULL;

    private GravityMastery() {
    }

    static void define(ForgeConfigSpec.Builder builder) {
        builder.comment("Gravity mastery: getting used to gravity by training.").push(MASTERY);
        ENABLED = builder.comment("Mastery lowers gravity penalties and raises TP. false = DragonMineZ unchanged, values stay saved.").define("enabled", true);
        // Only numbers above 1 g and up to 1 000 000 g are accepted. Duplicates and order are
        // handled by ladder.
        STAGES = builder.comment("Gravity stages to master, in g. Empty = nothing to master.").defineList("stages", DEFAULT_STAGES, entry -> entry instanceof Number number && number.doubleValue() > 1 && number.doubleValue() <= 1_000_000.0);
        ACTIONS_BASE = builder.comment("Training actions for the 10 g stage; a stage s needs base * sqrt(s / 10).").defineInRange("actionsBase", 100, 1, 1_000_000);
        TP_MAX = builder.comment("TP factor at full mastery. 1 = no TP reward.").defineInRange("tpMultiplierMax", 1.5, 1.0, 10.0);
        TP_FULL = builder.comment("Mastery in g that gives the full TP factor.").defineInRange("tpFullMastery", 1000.0, 2.0, 1_000_000.0);
        builder.pop();
    }

    /** @return the ladder: values above 1, sorted, without repeats. */
    static List<Double> ladder(List<? extends Number> raw) {
        // Filters to values above 1 again, de-duplicates and sorts, so next and reached can assume
        // an ascending ladder.
        return raw.stream()
                .map(Number::doubleValue)
                .filter(stage -> stage > 1)
                .distinct()
                .sorted()
                .toList();
    }

    /** @return the exact next stage above the mastered one, or -1 when the ladder is done. */
    static double next(List<Double> ladder, double mastery) {
        for (double stage : ladder) {
            // The 1e-9 slack makes a mastery stored as exactly a stage's double count as having
            // reached that stage. Without it, a rounding residue would offer the same stage a
            // second time.
            if (stage > mastery + 1e-9) return stage;
        }
        return -1;
    }

    static int reached(List<Double> ladder, double mastery) {
        int count = 0;
        for (double stage : ladder) {
            if (stage <= mastery + 1e-9) count++;
        }
        return count;
    }

    /** Foes that count: players and mobs with AI, never training targets. */
    static boolean livingFoe(boolean player, boolean livingMob, boolean aiDisabled, boolean trainingTarget) {
        return !trainingTarget && (player || livingMob && !aiDisabled);
    }

    /** Actions needed to master this stage: the base at 10 g, scaled by sqrt(stage / 10), at least 1. */
    static int need(int base, double stage) {
        double ratio = stage / 10.0;
        // Rounded to the nearest action and never below 1. With base 100: 2 g needs round(100 *
        // sqrt(0.2)) = 45, 5 g needs 71, 10 g needs 100 and 1000 g needs 100 * sqrt(100) = 1000.
        return (int) Math.max(1, Math.round(base * Math.sqrt(ratio)));
    }

    /**
     * One training action. null when it does not count: broken record, every stage mastered,
     * felt gravity below the next stage, or net gravity at or beyond DragonMineZ's hard stop.
     * Otherwise the new state and whether the action mastered the stage. Progress never carries
     * over: a mastered stage starts the next one at 0.
     */
    static Step train(State state, double gravityFelt, double netGravity, double hardStop, List<Double> ladder, int base) {
        if (state.broken()) return null;
        double next = next(ladder, state.value());
        // The felt gravity must reach the next stage, with the same 1e-9 slack. The net gravity
        // must also stay below the hard stop, or the action is ignored. Training therefore only
        // happens inside DragonMineZ' trainable band.
        if (next < 0 || gravityFelt + 1e-9 < next || netGravity >= hardStop) return null;
        int progress = state.progress() + 1;
        if (progress >= need(base, next)) {
            // The new mastery is the exact stage, never the felt gravity, so one action cannot
            // skip stages even when training far above them. checkCatches seeds exactly that
            // mistake.
            return new Step(new State(next, 0, false), true);
        }
        return new Step(new State(state.value(), progress, false), false);
    }

    /** The mastered DMZ resistance: max of both paths — bit for bit DragonMineZ' value without mastery or switched off. */
    static double resistance(double dmzResistance, double mastery, boolean enabled) {
        // When mastery equals DragonMineZ' value, or is 1, the DMZ argument itself is returned, so
        // the result is bit-identical to DMZ, not just numerically equal.
        return enabled && mastery > 1 && mastery > dmzResistance ? mastery : dmzResistance;
    }

    /** The TP factor: 1 without mastery, growing with log10 of the mastery up to maxF at fullM. */
    static double factor(double mastery, double maxF, double fullM) {
        if (maxF <= 1 || mastery <= 1) return 1;
        // Mastery and fullM are both on a log10 scale, and the fraction is capped at 1, so mastery
        // beyond fullM adds nothing. Example with fullM 1000 and maxF 1.5: 10 g gives 1/3 and a
        // factor of about 1.17, and 100 g gives 2/3 and about 1.33. Math.max(2.0, fullM) keeps the
        // divisor at log10 2 or more, so it is never zero.
        double fraction = Math.min(1.0, Math.log10(mastery) / Math.log10(Math.max(2.0, fullM)));
        return 1 + (maxF - 1) * fraction;
    }

    /**
     * The gain that lands in the meter. Without other multipliers the factor multiplies the gain;
     * with them, the factor's share of the multiplier sum is added. Never below the gain.
     */
    static int applied(int gain, double factor, double otherMultipliers) {
        if (gain <= 0 || factor <= 1) return gain;
        // With other multipliers present, only the factor's excess over 1 is added to their sum.
        // Gain 100, factor 1.5, others 2.0 gives (2.0 + 0.5) / 2.0 = 1.25, so 125 instead of 150.
        double multiplier = otherMultipliers > 0 ? (otherMultipliers + factor - 1) / otherMultipliers : factor;
        // Math.max keeps the result at or above the gain, and Math.min stops the int cast from
        // wrapping on huge products. Gain 1 with factor 1.01 rounds back to 1.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(gain, Math.round(gain * multiplier)));
    }

    /** The mastery carried over from an old Vegeta stage. 1 without one or with a broken record. */
    static double legacy(CompoundTag root, List<? extends Number> vegetaStages, double vegetaGain, double dmzFloor) {
        VegetaAdaptation.State old = VegetaAdaptation.read(root, "dmzsparking:vegeta", null);
        if (old.broken() || old.stage() <= 0) return 1;
        double felt = VegetaAdaptation.felt(old.stage(), vegetaStages, vegetaGain, dmzFloor);
        // Old Vegeta data becomes mastery = gain - felt + floor, at least 1. With the stages {6,
        // 3}, gain 10 and floor 1 used in judgeLegacy, stages 1 to 3 give 5, 8 and 10 g.
        return Math.max(1, vegetaGain - felt + dmzFloor);
    }

    /** Reads the mastery record. Absent = the legacy value, broken = read as 1, never rewritten. */
    static State read(CompoundTag root, double legacy, String ownerName) {
        // Only a missing record falls back to the legacy value. A present record never consults it
        // again, so a later old Vegeta stage cannot override written mastery.
        if (!root.m_128441_(MASTERY)) return new State(Math.max(1.0, legacy), 0, false);
        if (!root.m_128425_(MASTERY, Tag.TAG_COMPOUND)) return broken(ownerName, "mastery is not a compound");
        CompoundTag data = root.m_128469_(MASTERY);
        // A field that exists but is not numeric marks the whole record broken. A field that is
        // simply absent falls back instead: value to the legacy value, progress to 0.
        if (data.m_128441_("value") && !data.m_128425_("value", Tag.TAG_ANY_NUMERIC)
                || data.m_128441_("progress") && !data.m_128425_("progress", Tag.TAG_ANY_NUMERIC)) {
            return broken(ownerName, "a mastery field that is not a number");
        }
        double value = data.m_128441_("value") ? data.m_128459_("value") : legacy;
        // NaN or infinite values read as 1 g, values under 1 are raised to 1, and negative
        // progress is raised to 0.
        return new State(Double.isFinite(value) ? Math.max(1.0, value) : 1.0, Math.max(0, data.m_128451_("progress")), false);
    }

    private static State broken(String ownerName, String reason) {
        // The warning is once per owner name. Reads made only to test for breakage pass null and
        // stay silent.
        if (ownerName != null && ReportOnce.first("gravity-mastery-broken:" + ownerName))
            DMZSparking.LOGGER.warn("[Gravity] {}: the mastery record is broken ({}) - read as 1 g, left as it is.", ownerName, reason);
        return new State(1, 0, true);
    }

    /** Writes the record — refuses to overwrite a broken one. */
    static boolean write(CompoundTag root, State state, long gameTime) {
        // The read passes a null owner, so this check logs nothing. A broken record makes write
        // return false and leaves the root untouched.
        if (read(root, 1, null).broken()) return false;
        CompoundTag data = new CompoundTag();
        data.m_128347_("value", state.value());
        data.m_128405_("progress", state.progress());
        data.m_128356_("gameTime", gameTime);
        root.m_128365_(MASTERY, data);
        return true;
    }

    // Runtime service

    static State state(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().m_128469_("dmzsparking_gravity");
        // No mastery record yet: the old Vegeta stage decides the starting mastery.
        double legacy = root.m_128441_(MASTERY) ? 1 : legacy(root, VegetaGravity.STAGES.get(),
                VegetaGravity.VALUE.get(), VegetaGravity.dmzDefault());
        return read(root, legacy, player.m_36316_().getName());
    }

    /** The player's mastery in g; 1 when switched off or unreadable. */
    public static double value(ServerPlayer player) {
        try {
            // A missing config or any read failure gives 1 g, which leaves resistance and TP at
            // DragonMineZ' values.
            return ENABLED.get() ? state(player).value() : 1;
        } catch (Throwable t) {
            return 1;
        }
    }

    /**
     * The mastered gravity resistance for a player: max(DMZ, mastery), DragonMineZ' own
     * resistance for non-server players, when switched off, or when the mastery cannot be read.
     */
    public static double resistance(double dmzResistance, Player player) {
        // Non-server players, such as client-side copies, always keep DragonMineZ' resistance.
        if (!(player instanceof ServerPlayer server)) return dmzResistance;
        try {
            return resistance(dmzResistance, value(server), ENABLED.get());
        } catch (Throwable t) {
            if (ReportOnce.first("gravity-mastery-failed"))
                DMZSparking.LOGGER.warn("[Gravity] the mastery could not be read ({}) - DragonMineZ' resistance is used.", t.toString());
            return dmzResistance;
        }
    }

    /** The TP gain after the mastery factor; with Overhaul loaded, its total multiplier is taken into account. */
    public static int applied(Player player, int gain) {
        if (!(player instanceof ServerPlayer server)) return gain;
        try {
            double f = factor(value(server), TP_MAX.get(), TP_FULL.get());
            double total = 0.0;
            // The capability is only looked up when there is a factor to apply and Overhaul is
            // loaded. Otherwise total stays 0 and the plain factor is used.
            if (f > 1.0 && OverhaulGate.loaded()) {
                StatsData data = StatsProvider.get(StatsCapability.INSTANCE, server).orElse(null);
                total = data == null ? 0.0 : data.getTpTotalMultiplier();
            }
            return applied(gain, f, total);
        } catch (Throwable t) {
            return gain;
        }
    }

    /** Sets the mastery (progress reset); false when the record is broken. */
    public static boolean set(ServerPlayer player, double value) {
        CompoundTag root = player.getPersistentData().m_128469_("dmzsparking_gravity");
        // The operator's value is floored at 1 g, progress restarts at 0, and a broken record is
        // refused rather than replaced.
        if (!write(root, new State(Math.max(1.0, value), 0, false), player.m_284548_().m_46467_())) return false;
        // The compound is stored back under its key, because when the key is absent the fetched
        // tag is a new empty one that is not attached to the persistent data.
        player.getPersistentData().m_128365_("dmzsparking_gravity", root);
        DMZSparking.LOGGER.info("[Gravity] {}'s gravity mastery set to {} g by an operator.",
                player.m_36316_().getName(), value);
        sync(player);
        return true;
    }

    /** A one-line summary of the player's mastery. */
    public static String statusLine(ServerPlayer player) {
        State state = state(player);
        List<Double> ladder = ladder(STAGES.get());
        double next = next(ladder, state.value());
        String after = next < 0 ? ", all mastered" : ", next " + gravityNumber(next) + " g "
                + state.progress() + "/" + need(ACTIONS_BASE.get(), next);
        return "gravity mastery " + gravityNumber(state.value()) + " g (stage "
                + reached(ladder, state.value()) + "/" + ladder.size() + ")" + after
                + ", TP x" + String.format(Locale.ROOT, "%.2f", factor(state.value(), TP_MAX.get(), TP_FULL.get()))
                + (state.broken() ? " (record broken, left as it is)" : "")
                + (ENABLED.get() ? "" : " - switched off");
    }

    private static String gravityNumber(double value) {
        // Whole values print without a decimal point, so 20.0 becomes "20" while 7.5 stays "7.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Counts one training action for a player. The throttle is checked first, but only taken when
     * the action actually counts, so actions that change nothing do not block the next ones.
     */
    private static void count(ServerPlayer player) {
        try {
            if (!ENABLED.get()) return;
            int now = player.f_8924_.m_129921_();
            Integer before = LAST_COUNTED.get(player.m_20148_());
            // At most one counted action per player every 20 ticks. This cheap test runs before
            // the config and record are read.
            if (before != null && now - before < SPACING_TICKS) return;
            GeneralServerConfig.GravityConfig dmz = ConfigManager.getServerConfig().getGravity();
            // With DragonMineZ' own gravity switched off, no action counts.
            if (!dmz.isEnabled()) return;
            State state = state(player);
            List<Double> ladder = ladder(STAGES.get());
            Step step = train(state, GravityLogic.getGravityMultiplier(player), GravityLogic.getNetGravity(player),
                    dmz.getHardStopThreshold(), ladder, ACTIONS_BASE.get());
            if (step == null) return;
            // The throttle is consumed by the count, not by the attempt.
            LAST_COUNTED.put(player.m_20148_(), now);
            CompoundTag root = player.getPersistentData().m_128469_("dmzsparking_gravity");
            if (!write(root, step.state(), player.m_284548_().m_46467_())) return;
            player.getPersistentData().m_128365_("dmzsparking_gravity", root);
            sync(player);
            // The record and view are updated on every counted action. Only a mastered stage
            // produces the chat and action-bar message and the log line.
            if (!step.reached()) return;
            Component message = Component.m_237110_("message.dmzsparking.gravity.mastery.stage",
                    gravityNumber(step.state().value()));
            player.m_5661_(message.m_6881_().m_130940_(ChatFormatting.GOLD), true);
            player.m_213846_(message.m_6881_().m_130940_(ChatFormatting.GOLD));
            DMZSparking.LOGGER.info("[Gravity] {} mastered {} g ({}/{}).", player.m_36316_().getName(),
                    gravityNumber(step.state().value()), reached(ladder, step.state().value()), ladder.size());
        } catch (Throwable t) {
            // Any failure leaves the record as it was, and only the first failure is logged.
            if (ReportOnce.first("gravity-mastery-count-failed"))
                DMZSparking.LOGGER.warn("[Gravity] a training action could not be counted ({}) - nothing changed.", t.toString());
        }
    }

    // Forge gates

    @SubscribeEvent
    public static void onTpGain(DMZEvent.TPGainEvent event) {
        event.setTpGain(applied(event.getPlayer(), event.getTpGain()));
    }

    @SubscribeEvent
    public static void onKiAttack(DMZEvent.KiAttackFireEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) count(player);
    }

    @SubscribeEvent
    public static void onStrike(DMZEvent.StrikeAttackFireEvent event) {
        count(event.getPlayer());
    }

    @SubscribeEvent
    public static void onDash(DMZEvent.PlayerDashEvent event) {
        count(event.getPlayer());
    }

    @SubscribeEvent
    public static void onHit(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Only positive damage counts, and only when a server player is the source.
        if (event.getAmount() <= 0 || !(event.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        // The player must also be the direct source, not something acting for them, and
        // self-damage is excluded.
        if (event.getSource().m_7640_() != attacker || victim == attacker) return;
        if (!livingFoe(victim instanceof Player, victim instanceof Mob,
                victim instanceof Mob mob && mob.m_21525_(), victim instanceof PunchMachineEntity)) return;
        count(attacker);
    }

    // Sync: login, respawn, dimension change.

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void onLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        // The throttle entry is dropped on logout so the map only holds online players.
        LAST_COUNTED.remove(event.getEntity().m_20148_());
    }

    // Network: the mastery view sent to the client

    /** The mastery view: value in g, stages reached/total, next stage (-1 = all mastered), progress/need, current TP factor. */
    public record Shown(boolean enabled, double value, int stage, int stages, double next, int progress, int need, double factor) {
        /**
         * Fields are read in the same order and with the same encodings (boolean, double,
         * var-ints, doubles) as encode writes them. Changing one side alone corrupts the packet.
         */
        public Shown(FriendlyByteBuf buffer) {
            this(buffer.readBoolean(), buffer.readDouble(), buffer.m_130242_(), buffer.m_130242_(),
                    buffer.readDouble(), buffer.m_130242_(), buffer.m_130242_(), buffer.readDouble());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.writeBoolean(enabled);
            buffer.writeDouble(value);
            buffer.m_130130_(stage);
            buffer.m_130130_(stages);
            buffer.writeDouble(next);
            buffer.m_130130_(progress);
            buffer.m_130130_(need);
            buffer.writeDouble(factor);
        }

        public void handle(java.util.function.Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The view is stored as a whole record through a volatile field, so readers see either
            // the old view or the new one.
            context.enqueueWork(() -> GravityMastery.shown = this);
            context.setPacketHandled(true);
        }
    }

    /** The last view received on the client. */
    private static volatile Shown shown;

    public static Shown shown() {
        return shown;
    }

    /** Packet id of the mastery view on the shared channel. */
    static final int ID = 107;
    private static SimpleChannel channel;

    public static void register(SimpleChannel on) {
        // ID 107 must not be used by any other message on this shared channel.
        on.messageBuilder(Shown.class, ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Shown::encode).decoder(Shown::new).consumerMainThread(Shown::handle).add();
        channel = on;
    }

    /** Sends the player's mastery view. Does nothing without a registered channel. */
    static void sync(ServerPlayer player) {
        // Before register has run, views are silently skipped. Login, respawn and dimension change
        // send a fresh view again.
        if (channel == null) return;
        try {
            State state = state(player);
            List<Double> ladder = ladder(STAGES.get());
            double next = next(ladder, state.value());
            channel.send(PacketDistributor.PLAYER.with(() -> player), new Shown(ENABLED.get(), state.value(),
                    reached(ladder, state.value()), ladder.size(), next, state.progress(),
                    next < 0 ? 0 : need(ACTIONS_BASE.get(), next),
                    factor(state.value(), TP_MAX.get(), TP_FULL.get())));
        } catch (Throwable t) {
            // Send failures are only logged at debug level, since a missed view is replaced by the
            // next one.
            DMZSparking.LOGGER.debug("[Gravity] mastery view not sent to {}: {}", player.m_36316_().getName(), t.toString());
        }
    }

    /** Read model. broken = present but unreadable (kept intact, reads as 1). */
    record State(double value, int progress, boolean broken) {
    }

    /** One training action's result: the new state and whether it mastered the stage. */
    record Step(State state, boolean reached) {
    }

    // Self-checks

    public static List<String> check() {
        List<String> out = new ArrayList<>();
        out.addAll(judgeResistance(GravityMastery::resistance));
        out.addAll(judgeFactor(GravityMastery::factor));
        out.addAll(judgeTrain(GravityMastery::train));
        out.addAll(judgeFoe(GravityMastery::livingFoe));
        // The default ladder: 26 stages, 2 g to 1000 g.
        List<Double> ladder = ladder(DEFAULT_STAGES);
        if (ladder.size() != 26 || ladder.get(0) != 2 || ladder.get(25) != 1000)
            out.add("the default ladder is not 26 stages from 2 g to 1000 g");
        // No step between stages may reach DragonMineZ' hard stop of 75, or the stage could never be trained.
        double previous = 1;
        for (double stage : ladder) {
            // The largest step in the default ladder is 50 g, for example 100 to 150, so every
            // stage stays below this limit.
            if (stage - previous >= 75) out.add("the step to " + stage
                    + " g skips DragonMineZ' hard stop 75 - it could never be trained");
            previous = stage;
        }
        // Actions per stage with base 100, and their sum over the default ladder.
        int all = 0;
        for (double stage : ladder) all += need(100, stage);
        // With base 100 the default ladder needs between 14 000 and 15 000 actions in total.
        if (need(100, 2) != 45 || need(100, 10) != 100 || need(100, 1000) != 1000 || all < 14_000 || all > 15_000)
            out.add("the actions per stage are not 45 / 100 / 1000 at 2 / 10 / 1000 g, about 14 600 in all (" + all + ")");
        // The TP gain: the plain factor without other multipliers, the factor's share of the sum with them.
        if (applied(100, 1.5, 0) != 150 || applied(100, 1.5, 2.0) != 125 || applied(100, 1.0, 0) != 100
                || applied(0, 1.5, 0) != 0 || applied(1, 1.01, 0) != 1)
            out.add("the TP gain is not x factor without Overhaul, the factor's share in the sum with Overhaul, never below the gain");
        // The record: missing = 1 g, written = read back, broken = read as 1 and left intact.
        CompoundTag root = new CompoundTag();
        if (!read(root, 1, null).equals(new State(1, 0, false))) out.add("a missing mastery record is not 1 g");
        write(root, new State(20, 7, false), 3);
        // The legacy value 5 is ignored here because a record now exists.
        if (!read(root, 5, null).equals(new State(20, 7, false)))
            out.add("a written mastery does not read back, or the old Vegeta stage beats it");
        CompoundTag broken = new CompoundTag();
        broken.m_128359_(MASTERY, "lots");
        CompoundTag degradedField = new CompoundTag();
        CompoundTag degradedData = new CompoundTag();
        degradedData.m_128359_("value", "ten");
        degradedField.m_128365_(MASTERY, degradedData);
        CompoundTag brokenA = broken.m_6426_();
        CompoundTag brokenB = degradedField.m_6426_();
        // The copies taken before the write attempts prove that broken records stay identical, not
        // merely unread.
        if (!read(broken, 5, null).broken() || !read(degradedField, 5, null).broken()
                || write(broken, new State(9, 0, false), 1) || write(degradedField, new State(9, 0, false), 1)
                || !broken.equals(brokenA) || !degradedField.equals(brokenB))
            out.add("a broken mastery record is not read as 1 g, or is rewritten");
        out.addAll(judgeLegacy());
        return out;
    }

    /** Checks the mastery carried over from old Vegeta stages, and a broken old record. */
    static List<String> judgeLegacy() {
        List<String> out = new ArrayList<>();
        List<Double> stages = List.of(6.0, 3.0);
        // Stage 0 gives no mastery; stages 1 to 3 give 5, 8 and 10 g.
        double[] expected = {1, 5, 8, 10};
        for (int stage = 0; stage <= 3; stage++) {
            CompoundTag root = new CompoundTag();
            if (stage > 0) VegetaAdaptation.write(root, "dmzsparking:vegeta", stage, 3, 1);
            CompoundTag rootA = root.m_6426_();
            double read = legacy(root, stages, 10, 1);
            // Reading the legacy value must leave the old Vegeta record unchanged.
            if (Math.abs(read - expected[stage]) > 1e-9
                    || !read(root, read, null).equals(new State(expected[stage], 0, false)) || !rootA.equals(root))
                out.add("an old Vegeta stage " + stage + " does not become " + expected[stage] + " g, or its record is changed");
        }
        CompoundTag broken = new CompoundTag();
        broken.m_128359_("adaptation", "x");
        if (legacy(broken, stages, 10, 1) != 1) out.add("a broken old Vegeta record gives mastery");
        return out;
    }

    @FunctionalInterface
    interface ResistanceFn { double of(double dmz, double mastery, boolean enabled); }
    @FunctionalInterface
    interface FactorFn { double of(double mastery, double maxF, double fullM); }
    @FunctionalInterface
    interface TrainFn { Step of(State state, double gravityFelt, double netGravity, double hardStop, List<Double> ladder, int base); }
    @FunctionalInterface
    interface FoeFn { boolean of(boolean player, boolean livingMob, boolean aiDisabled, boolean trainingTarget); }

    static List<String> judgeResistance(ResistanceFn fn) {
        List<String> out = new ArrayList<>();
        // No mastery or switched off: bit for bit DragonMineZ' resistance.
        for (double dmz : new double[]{0, 0.11, 3.0}) {
            if (fn.of(dmz, 1, true) != dmz || fn.of(dmz, 50, false) != dmz)
                out.add("nothing mastered or switched off does not leave DragonMineZ' resistance bit for bit");
        }
        // The resistance is the greater of the two.
        if (fn.of(0.11, 10, true) != 10 || fn.of(30.0, 10, true) != 30.0 || fn.of(2.0, 2.0, true) != 2.0)
            out.add("the resistance is not max(DragonMineZ, mastery)");
        return out;
    }

    static List<String> judgeFactor(FactorFn fn) {
        List<String> out = new ArrayList<>();
        // fullM=1000: 1 g gives x1, 1000 gives x1.5, beyond 1000 it does not grow, max 1 = no reward.
        if (Math.abs(fn.of(1, 1.5, 1000) - 1) > 1e-9 || Math.abs(fn.of(1000, 1.5, 1000) - 1.5) > 1e-9
                || Math.abs(fn.of(5000, 1.5, 1000) - 1.5) > 1e-9
                || Math.abs(fn.of(10, 1.5, 1000) - 0.5 / 3 - 1) > 1e-9
                || Math.abs(fn.of(100, 1.5, 1000) - 1.0 / 3 - 1) > 1e-9
                || fn.of(500, 1.0, 1000) != 1)
            out.add("the TP factor is not 1 / x1.17 / x1.33 / x1.5 at 1 / 10 / 100 / 1000 g, capped, and 1 with tpMultiplierMax 1");
        return out;
    }

    static List<String> judgeTrain(TrainFn fn) {
        List<String> out = new ArrayList<>();
        // Base 100 over stages 2, 5 and 10 g: they need 45, 71 and 100 actions.
        List<Double> ladder = ladder(List.of(2.0, 5.0, 10.0));
        State fresh = new State(1, 0, false);
        // Under the next stage's gravity, or beyond DragonMineZ's own stop, nothing counts.
        if (fn.of(fresh, 1.9, 0.8, 75, ladder, 100) != null) out.add("an action counts below the next stage's gravity");
        if (fn.of(fresh, 100, 99, 75, ladder, 100) != null) out.add("an action counts beyond DragonMineZ' hard stop");
        if (fn.of(new State(10, 0, false), 50, 40, 75, ladder, 100) != null) out.add("an action counts with every stage mastered");
        if (fn.of(new State(5, 0, true), 20, 10, 75, ladder, 100) != null) out.add("an action changes a broken record");
        // One action at the next stage = one step, and it does not master (45 needed).
        Step one = fn.of(fresh, 2, 1, 75, ladder, 100);
        if (one == null || one.reached() || !one.state().equals(new State(1, 1, false))) out.add("one action at the next stage's gravity is not one step of progress");
        // The last action masters exactly the next stage, even at a higher felt gravity.
        Step done = fn.of(new State(1, need(100, 2) - 1, false), 20, 19, 75, ladder, 100);
        if (done == null || !done.reached() || !done.state().equals(new State(2, 0, false)))
            out.add("the stage's last action does not master exactly the next stage (no skipping)");
        return out;
    }

    static List<String> judgeFoe(FoeFn fn) {
        List<String> out = new ArrayList<>();
        if (!fn.of(true, false, false, false) || !fn.of(false, true, false, false))
            out.add("a hit on a player or a living mob does not count");
        if (fn.of(false, true, false, true) || fn.of(false, true, true, false) || fn.of(false, false, false, false))
            out.add("a hit on the punch machine, a mob without AI or a lifeless thing counts");
        return out;
    }

    /**
     * Checks the judges themselves: each seeded wrong implementation must be caught by the
     * matching judge.
     */
    public static List<String> checkCatches() {
        List<String> missed = new ArrayList<>();
        // Each seeded wrong implementation must make its judge report at least one failure. A
        // judge that stays empty has missed that mistake.
        if (judgeResistance((dmz, mastery, on) -> on ? dmz + mastery : dmz).isEmpty()) missed.add("a sum instead of max");
        if (judgeResistance((dmz, mastery, on) -> Math.max(dmz, mastery)).isEmpty()) missed.add("a resistance ignoring the switch and m = 1");
        if (judgeFactor((m, max, full) -> 1 + (max - 1) * Math.min(1.0, m / full)).isEmpty()) missed.add("a linear factor");
        if (judgeFactor((m, max, full) -> 1 + (max - 1) * Math.log10(Math.max(1.0, m)) / Math.log10(full)).isEmpty()) missed.add("an uncapped factor");
        if (judgeTrain((s, felt, net, stop, l, b) -> train(s, Double.MAX_VALUE, net, stop, l, b)).isEmpty()) missed.add("training without gravity");
        if (judgeTrain((s, felt, net, stop, l, b) -> train(s, felt, 0, stop, l, b)).isEmpty()) missed.add("training beyond the hard stop");
        if (judgeTrain((s, felt, net, stop, l, b) -> {
            Step step = train(s, felt, net, stop, l, b);
            return step != null && step.reached() ? new Step(new State(felt, 0, false), true) : step;
        }).isEmpty()) missed.add("a stage set to the felt gravity");
        if (judgeFoe((player, mob, noAi, target) -> player || mob).isEmpty()) missed.add("hits on training targets counted");
        if (judgeFoe((player, mob, noAi, target) -> !target && mob && !noAi).isEmpty()) missed.add("hits on players not counted");
        return missed.isEmpty() ? List.of() : List.of("the mastery check does not catch: " + String.join(", ", missed));
    }

    /** Checks that GravityMasteryMixin is woven into GravityLogic, found by its method name. */
    public static List<String> wovenCheck() {
        // The check looks only for a declared method whose name contains this fragment, so
        // renaming that method makes it fail.
        for (java.lang.reflect.Method method : GravityLogic.class.getDeclaredMethods()) {
            if (method.getName().contains("masteryResistanceApplied")) return List.of();
        }
        return List.of("GravityMasteryMixin is not woven into GravityLogic - mastery lowers no penalty; check dmzsparking.dmz.mixins.json");
    }
}
