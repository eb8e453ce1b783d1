package com.nornelio.dmzsparking.openworld;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.config.ConfigManager;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The hub of the open world: each player's record, the day, who counts as active, and the one
 * place that turns effort minutes into training points (through {@link Wage}).
 *
 * <p>It also drives the package: every player tick reaches the zones, encounters, bounties,
 * outposts, training grounds, discoveries and daily orders; a logout makes them forget the
 * player; a login hands over what the weekly goal owes. The board's packets and the sheet's view
 * go out on the mod's channel from here.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class OpenWorld {

    /** The player's record, kept under the persisted data so it outlives death. */
    static final String KEY = "dmzsparking_openworld";

    /** The sheet's view on the channel; between GravityMastery's and UltraEgoFuel's ids. */
    static final int VIEW_ID = 108;

    private static SimpleChannel channel;

    /** The client's copy of the last view the server sent; null until one arrives. */
    private static volatile View shown;

    /** The game tick until which a player counts as active. */
    private static final Map<UUID, Long> ACTIVE_UNTIL = new ConcurrentHashMap<>();
    /** Where a player stood and looked at the last activity check. */
    private static final Map<UUID, double[]> LAST_SEEN = new HashMap<>();

    /** The owner of the pay methods in the bytecode, for {@link #pays}. */
    private static final String OWNER = "com/nornelio/dmzsparking/openworld/OpenWorld";

    private OpenWorld() {
    }

    // ---- the record ---------------------------------------------------------------------------

    /**
     * A copy of the player's record, turned over to today: the daily ledger ("orders") and the
     * points paid today start empty on a new day. Change it and hand it to {@link #store}.
     */
    public static CompoundTag record(ServerPlayer player) {
        CompoundTag persisted = persisted(player);
        CompoundTag r = persisted.m_128469_(KEY).m_6426_();
        long today = today();
        if (r.m_128454_("day") != today) {
            r.m_128356_("day", today);
            r.m_128365_("orders", new ListTag());
            r.m_128347_("paid", 0.0);
        }
        return r;
    }

    /** Writes the player's record back. */
    public static void store(ServerPlayer player, CompoundTag record) {
        persisted(player).m_128365_(KEY, record);
    }

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // 10 is the compound tag type.
        if (!data.m_128425_("PlayerPersisted", 10)) data.m_128365_("PlayerPersisted", new CompoundTag());
        return data.m_128469_("PlayerPersisted");
    }

    /** The strings of a list in the record, as a list of its own that may be changed freely. */
    public static List<String> strings(CompoundTag record, String key) {
        // 8 is the string tag type; a missing list reads as empty.
        ListTag list = record.m_128437_(key, 8);
        List<String> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) out.add(list.m_128778_(i));
        return out;
    }

    /** Appends one string to a list of the record. */
    public static void add(CompoundTag record, String key, String value) {
        ListTag list = record.m_128437_(key, 8);
        list.add(StringTag.m_129297_(value));
        record.m_128365_(key, list);
    }

    /** The day by the server's clock, as the daily draws and ledgers count it. */
    public static long today() {
        return LocalDate.now(ZoneId.systemDefault()).toEpochDay();
    }

    // ---- activity -----------------------------------------------------------------------------

    /** Whether the player moved or fought within the configured seconds; idle players earn nothing. */
    public static boolean active(ServerPlayer player) {
        Long until = ACTIVE_UNTIL.get(player.m_20148_());
        return until != null && player.f_8924_.m_129921_() <= until;
    }

    private static void stir(ServerPlayer player) {
        long seconds = OpenWorldConfig.get(OpenWorldConfig.ACTIVE_SECONDS);
        ACTIVE_UNTIL.put(player.m_20148_(), player.f_8924_.m_129921_() + seconds * 20L);
    }

    /** Moving or turning counts; standing still with the view unchanged does not. */
    private static void watch(ServerPlayer player) {
        Vec3 at = player.m_20182_();
        double[] now = {at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_()};
        double[] before = LAST_SEEN.put(player.m_20148_(), now);
        if (before == null) {
            // The first sight of a player (a login) counts as activity.
            stir(player);
            return;
        }
        double moved = Math.abs(now[0] - before[0]) + Math.abs(now[1] - before[1]) + Math.abs(now[2] - before[2]);
        double turned = Math.abs(now[3] - before[3]) + Math.abs(now[4] - before[4]);
        if (moved > 0.5 || turned > 2.0) stir(player);
    }

    // ---- the wage -----------------------------------------------------------------------------

    /**
     * Pays an active player for {@code minutes} of effort, with {@code reason} (a daily order, a
     * ground's session) written to today's ledger; an idle player gets nothing. Returns the stat
     * points' worth paid.
     */
    public static double pay(ServerPlayer player, double minutes, String reason) {
        if (!active(player)) return 0;
        return payNow(player, minutes, reason);
    }

    /** Pays minutes already earned - the weekly goal, an invasion's reward - idle or not. */
    public static double payEarned(ServerPlayer player, double minutes) {
        return payNow(player, minutes, null);
    }

    /**
     * Pays the player and every active member of his party within the party radius in his world
     * as fellow fighters. Returns what the player himself was paid.
     */
    public static double payWithParty(ServerPlayer player, double minutes, String reason) {
        double own = payNow(player, minutes, reason);
        int radius = OpenWorldConfig.get(OpenWorldConfig.PARTY_RADIUS);
        if (radius <= 0 || !PartyManager.isInParty(player)) return own;
        for (ServerPlayer member : PartyManager.getAllPartyMembers(player)) {
            if (member == null || member == player || member.m_9236_() != player.m_9236_()
                    || member.m_20280_(player) > (double) radius * radius) continue;
            pay(member, minutes, null);
        }
        return own;
    }

    private static double payNow(ServerPlayer player, double minutes, String reason) {
        if (!OpenWorldConfig.get(OpenWorldConfig.ENABLED) || !(minutes > 0)) return 0;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return 0;
        int cost = data.getSingleStatCost(data.getTpCostTotalStats());
        // An unbounded price stands for a maxed stat; the minimum price is paid against instead.
        if (cost == Integer.MAX_VALUE || cost <= 0) cost = ConfigManager.getServerConfig().getGameplay().getMinTPCost();
        CompoundTag r = record(player);
        Wage.Terms terms = terms(minutes, r.m_128459_("paid"), capped(player, data));
        Wage.Paid paid = Wage.pay(cost, Wage.DMZ_COEF, Wage.DMZ_EXP, terms);
        if (paid.tp() <= 0) return 0;
        data.getResources().addTrainingPoints(paid.tp(), false);
        r.m_128347_("paid", r.m_128459_("paid") + paid.points());
        if (reason != null && !strings(r, "orders").contains(reason)) add(r, "orders", reason);
        store(player, r);
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        DMZSparking.LOGGER.debug("[OpenWorld] {} paid {} TP ({} points) for {} min{}",
                player.m_36316_().getName(), Math.round(paid.tp()), Discovery.one(paid.points()),
                Discovery.one(minutes), reason == null ? "" : " (" + reason + ")");
        sync(player);
        return paid.points();
    }

    /** The terms from the live config, for a player capped or not. */
    static Wage.Terms terms(double minutes, double paidToday, boolean above) {
        return terms(OpenWorldConfig.get(OpenWorldConfig.RATE), minutes, paidToday,
                OpenWorldConfig.get(OpenWorldConfig.BUDGET), OpenWorldConfig.get(OpenWorldConfig.AFTER_BUDGET),
                OpenWorldConfig.get(OpenWorldConfig.STORY_CAP), above,
                OpenWorldConfig.get(OpenWorldConfig.STORY_CAP_PERCENT));
    }

    /** The terms, pure: the story cap only cuts while it is switched on and the player is above it. */
    static Wage.Terms terms(double rate, double minutes, double paidToday, double budget, double afterBudget,
                            boolean storyCap, boolean above, double capPercent) {
        return new Wage.Terms(rate, minutes, paidToday, budget, afterBudget, storyCap && above, capPercent);
    }

    /** Whether the player's level lies above what his saga progress allows at full wage. */
    private static boolean capped(ServerPlayer player, StatsData data) {
        if (!OpenWorldConfig.get(OpenWorldConfig.STORY_CAP)) return false;
        PlayerQuestData quests = data.getPlayerQuestData();
        int cap = capLevel(OpenWorldConfig.get(OpenWorldConfig.STORY_CAP_LEVELS),
                quests == null ? key -> false : quests::isQuestCompleted);
        return cap >= 0 && data.getLevel() > cap;
    }

    /**
     * The highest full-wage level the saga progress allows: the level of the furthest completed
     * entry ("saga:step=level"), the lowest level before any is completed, -1 without entries.
     */
    static int capLevel(List<? extends String> entries, Predicate<String> completed) {
        int lowest = Integer.MAX_VALUE, reached = -1;
        for (String e : entries) {
            int eq = e.lastIndexOf('=');
            if (eq < 0) continue;
            int level;
            try {
                level = Integer.parseInt(e.substring(eq + 1));
            } catch (NumberFormatException broken) {
                continue;
            }
            lowest = Math.min(lowest, level);
            if (completed.test(e.substring(0, eq))) reached = Math.max(reached, level);
        }
        if (lowest == Integer.MAX_VALUE) return -1;
        return reached >= 0 ? reached : lowest;
    }

    /**
     * Whether the class pays training points through the wage: whether its bytecode calls one of
     * the pay methods here. Read from the class file, so no caller can claim otherwise.
     */
    public static boolean pays(Class<?> type) {
        String file = type.getName().substring(type.getName().lastIndexOf('.') + 1) + ".class";
        try (InputStream in = type.getResourceAsStream(file)) {
            if (in == null) return false;
            boolean[] found = {false};
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                 String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String method,
                                                    String desc, boolean isInterface) {
                            if (OWNER.equals(owner) && method.startsWith("pay") && !method.equals("pays")) {
                                found[0] = true;
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return found[0];
        } catch (Exception unreadable) {
            return false;
        }
    }

    // ---- the view on the sheet ----------------------------------------------------------------

    /**
     * What the stats sheet and the quest gate read on the client: whether the wage is on, its
     * rate, today's points against the budget, the story cap, and today's daily orders.
     */
    public record View(boolean enabled, double rate, double today, double budget, boolean capped,
                       List<String> picks, Set<String> done) {

        public View {
            picks = List.copyOf(picks);
            done = Set.copyOf(done);
        }

        public View(FriendlyByteBuf buf) {
            this(buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readBoolean(),
                    readList(buf), new LinkedHashSet<>(readList(buf)));
        }

        private static List<String> readList(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            if (n < 0 || n > 256) throw new IllegalArgumentException("open world view of " + n + " entries");
            List<String> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(buf.m_130136_(128));
            return out;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeBoolean(enabled);
            buf.writeDouble(rate);
            buf.writeDouble(today);
            buf.writeDouble(budget);
            buf.writeBoolean(capped);
            buf.m_130130_(picks.size());
            for (String p : picks) buf.m_130072_(p, 128);
            buf.m_130130_(done.size());
            for (String d : done) buf.m_130072_(d, 128);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> shown = this);
            c.setPacketHandled(true);
        }
    }

    /** The last view the server sent this client, or null. */
    public static View shown() {
        return shown;
    }

    /** Sends the player his view. */
    public static void sync(ServerPlayer player) {
        if (channel == null) return;
        CompoundTag r = record(player);
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        List<String> picks = DailyOrders.picks(player);
        Set<String> done = new LinkedHashSet<>();
        for (String o : strings(r, "orders")) if (picks.contains(o)) done.add(o);
        channel.send(PacketDistributor.PLAYER.with(() -> player), new View(
                OpenWorldConfig.get(OpenWorldConfig.ENABLED), OpenWorldConfig.get(OpenWorldConfig.RATE),
                r.m_128459_("paid"), OpenWorldConfig.get(OpenWorldConfig.BUDGET),
                data != null && capped(player, data), picks, done));
    }

    /** Registers the view and the bounty board on the mod's channel. */
    public static void register(SimpleChannel on) {
        on.messageBuilder(View.class, VIEW_ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(View::encode).decoder(View::new).consumerMainThread(View::handle).add();
        channel = on;
        Bounties.register(on);
    }

    // ---- the package's heartbeat --------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (player.f_19797_ % 20 == 0) watch(player);
        // Each part keeps its own cadence off the player's tick count.
        Zones.tick(player);
        if (OpenWorldConfig.get(OpenWorldConfig.ZONES_ON)) WildEncounters.tick(player);
        Bounties.tick(player);
        Outposts.tick(player);
        TrainingGrounds.tick(player);
        Discovery.tick(player);
        if (player.f_19797_ % 100 == 60) DailyOrders.refresh(player);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Fighting counts as activity, on either side of the blow.
        if (event.getEntity() instanceof ServerPlayer hurt) stir(hurt);
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker) stir(attacker);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        stir(player);
        // What the weekly goal owes comes when its earner is here.
        WeeklyGoal.handOver(player);
        sync(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        ACTIVE_UNTIL.remove(id);
        LAST_SEEN.remove(id);
        Zones.forget(id);
        WildEncounters.forget(id);
        Bounties.forgetNearest(id);
        Outposts.forget(id);
        TrainingGrounds.forget(id);
    }

    // ---- the self-test ------------------------------------------------------------------------

    /** The wage, the rules, the zones, the grounds and the board - one line per broken truth. */
    public static List<String> check() {
        List<String> out = new ArrayList<>();
        Wage.check().forEach(m -> out.add("wage: " + m));
        OpenWorldRules.check().forEach(m -> out.add("rules: " + m));
        Zones.check().forEach(m -> out.add("zones: " + m));
        TrainingGrounds.check().forEach(m -> out.add("training grounds: " + m));
        Bounties.check().forEach(m -> out.add("bounties: " + m));

        // Budget and story cap are off by default, and cut only when switched on.
        if (OpenWorldConfig.BUDGET.getDefault() != 0.0 || OpenWorldConfig.STORY_CAP.getDefault()) {
            out.add("the daily budget or the story cap is on by default");
        }
        Wage.Paid plain = Wage.pay(25016, Wage.DMZ_COEF, Wage.DMZ_EXP,
                terms(0.85, 10, 1e9, 0.0, 25.0, false, true, 50.0));
        Wage.Paid on = Wage.pay(25016, Wage.DMZ_COEF, Wage.DMZ_EXP,
                terms(0.85, 10, 0, 0.0, 25.0, true, true, 50.0));
        Wage.Paid below = Wage.pay(25016, Wage.DMZ_COEF, Wage.DMZ_EXP,
                terms(0.85, 10, 0, 0.0, 25.0, true, false, 50.0));
        if (Math.abs(plain.points() - 9.173) > 0.01 || Math.abs(on.points() - 9.173 * 0.5) > 0.01
                || Math.abs(below.points() - 9.173) > 0.01) {
            out.add(String.format(Locale.ROOT,
                    "the cap cuts when off or below its level, or not when on: %.3f / %.3f / %.3f points",
                    plain.points(), on.points(), below.points()));
        }
        // The furthest completed entry sets the level; before any, the lowest; without any, none.
        List<String> levels = List.of("saiyan_saga:16=400", "frieza_saga:20=900", "android_saga:30=2000");
        if (capLevel(levels, k -> false) != 400
                || capLevel(levels, k -> k.equals("saiyan_saga:16")) != 400
                || capLevel(levels, k -> !k.equals("android_saga:30")) != 900
                || capLevel(levels, k -> true) != 2000
                || capLevel(List.of(), k -> true) != -1) {
            out.add("the story cap does not follow the furthest completed saga step");
        }
        if (pays(Discovery.class) || !pays(WeeklyGoal.class)) {
            out.add("the wage check cannot tell who pays");
        }
        return out;
    }
}
