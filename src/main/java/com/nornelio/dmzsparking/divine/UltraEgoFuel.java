package com.nornelio.dmzsparking.divine;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.form.TrainingConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The Ultra Ego meter: a 0-100 fill from hits taken while an Ultra Ego stage is active, emptied
 * once the fight is over. The fill raises the player's own damage, up to the stage's maximum.
 * Tuners: {@link TrainingConfig#ueFill()} (fill rate), {@link TrainingConfig#ueFightTicks()} (how
 * long a fight lasts without hits), {@link TrainingConfig#ueBonus(int)} (maximum bonus per stage),
 * {@link TrainingConfig#ueMeter()} (the switch). The client's copy is read through {@link #shown()}.
 * Fill and fight state are in-memory only. A player held in a lesson shows a fixed fill and never
 * builds the real meter.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class UltraEgoFuel {

    private UltraEgoFuel() {}

    private static final String GROUP = "ultraego";

    /**
     * Per-player state. sentLevel and sentFill start at -1, a value never sent, so the first pass
     * of onTick always pushes the HUD.
     */
    private static final class Meter {
        double fill;
        long lastFight;
        int sentLevel = -1;
        int sentFill = -1;

    }

    /**
     * Keyed by player UUID. Damage handlers and the tick write it, so it is a ConcurrentHashMap.
     */
    private static final Map<UUID, Meter> METERS = new ConcurrentHashMap<>();

    /** Players in a lesson, with the fill their HUD is held at. */
    private static final Map<UUID, Double> LESSON = new ConcurrentHashMap<>();
    /** The level sent to the HUD while a lesson holds the meter. */
    public static final int LESSON_LEVEL = 9;

    // --- Pure maths, tested by check() ---

    /** Adds the hit's share of max health, in percent and times the rate, to the fill. */
    public static double fill(double fill, double damage, double maxHealth, double rate) {
        // A hit that counts for nothing leaves the fill unchanged apart from clamping: zero,
        // negative, NaN or infinite damage, zero max health, or a non-positive rate. The negated
        // form also rejects NaN, because every comparison with NaN is false.
        if (!(damage > 0 && maxHealth > 0 && rate > 0 && Double.isFinite(damage))) return clamp(fill);
        // Example: 10 damage on 100 max health at rate 1.0 adds 10. Starting from 95, a 50-damage
        // hit caps at 100.
        return clamp(clamp(fill) + (damage / maxHealth) * 100.0 * rate);
    }

    /** The damage bonus in percent: the fill's share of the stage's maximum, rounded down. */
    public static int bonus(double fill, int cut) {
        // The 1e-9 stops a product that should be whole, like 10/100*10, from flooring to 0 when
        // it lands just under 1. Example: fill 59 with a maximum of 5 gives 2.95, so the bonus is
        // 2 percent.
        return cut <= 0 ? 0 : (int) Math.floor(clamp(fill) / 100.0 * cut + 1e-9);
    }

    /**
     * The test is strictly greater. With the last fight tick at 100 and 200 fight ticks, tick 300
     * still counts as fighting and 301 ends the fight.
     */
    public static boolean over(long now, long lastFight, int fightTicks) {
        return now - lastFight > fightTicks;
    }

    private static double clamp(double fill) {
        // NaN and infinities become 0, so a broken value empties the meter instead of sticking.
        return !Double.isFinite(fill) ? 0.0 : Math.max(0.0, Math.min(100.0, fill));
    }

    /**
     * The active Ultra Ego stage: Sign (1) or Mastered (2) when that stack form is active and its
     * skill level is reached; 0 = no meter.
     */
    public static int activeLevel(StatsData data) {
        // Fused players never get a meter.
        if (data == null || data.getStatus().isFused()) return 0;
        if (!GROUP.equalsIgnoreCase(data.getCharacter().getActiveStackFormGroup())) return 0;
        String active = data.getCharacter().getActiveStackForm();
        int level = "mastered".equals(active) ? 2 : "sign".equals(active) ? 1 : 0;
        // A stage counts only once the skill level reaches it, so Mastered needs level 2.
        if (level > 0 && data.getSkills().getSkillLevel(GROUP) >= level) return level;
        return 0;
    }

    /** Self-test of fill, bonus and decay against known answers. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (fill(0, 10, 100, 1.0) != 10.0 || fill(95, 50, 100, 1.0) != 100.0
                || fill(20, 10, 100, 2.0) != 40.0 || fill(20, -5, 100, 1.0) != 20.0
                || fill(20, 10, 0, 1.0) != 20.0 || fill(20, Double.NaN, 100, 1.0) != 20.0
                || fill(Double.NaN, 10, 100, 1.0) != 10.0 || fill(-30, 0, 100, 1.0) != 0.0) {
            wrong.add("Ultra Ego's meter fills from the wrong damage, passes 100 or keeps a broken value");
        }
        if (bonus(0, 10) != 0 || bonus(9.9, 10) != 0 || bonus(10, 10) != 1
                || bonus(100, 10) != 10 || bonus(100, 5) != 5 || bonus(59, 5) != 2
                || bonus(150, 10) != 10 || bonus(100, 0) != 0 || bonus(100, -3) != 0) {
            wrong.add("Ultra Ego's bonus is not one percent per section up to the stage's maximum (5 Sign, 10 Mastered)");
        }
        if (!over(301, 100, 200) || over(300, 100, 200) || over(100, 100, 200)) {
            wrong.add("Ultra Ego's fight ends too early or never");
        }
        return wrong;
    }

    private static StatsData stats(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    /**
     * The lesson's switch: hold this player's HUD at the given fill (0-100); a negative
     * {@code fill} ends the lesson and clears the meter.
     */
    public static void lesson(ServerPlayer player, double fill) {
        // A negative fill ends the lesson. The meter is cleared and zeroes are sent only if a
        // lesson was running, so a stray call sends nothing.
        if (fill < 0) {
            if (LESSON.remove(player.m_20148_()) != null) {
                METERS.remove(player.m_20148_());
                send(player, new Shown(0, 0, 0));
            }
            return;
        }
        LESSON.put(player.m_20148_(), Math.max(0, Math.min(100, fill)));
    }

    // --- Fill only from hits by other living entities, after everything else has run ---

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // Runs at LOWEST priority and skips cancelled events. The meter fills only from damage
        // that survived every other handler, at its final amount.
        if (!(event.getEntity() instanceof ServerPlayer player) || !TrainingConfig.ueMeter()
                || event.isCanceled()) return;
        if (LESSON.containsKey(player.m_20148_())) return; // a lesson builds nothing
        // Only hits from another living entity count. Sourceless and self-inflicted damage never
        // fill the meter.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker) || attacker == player) return;
        if (activeLevel(stats(player)) == 0) return;
        Meter meter = METERS.computeIfAbsent(player.m_20148_(), id -> new Meter());
        meter.fill = fill(meter.fill, event.getAmount(), player.m_21233_(), TrainingConfig.ueFill());
        // Each counted hit restarts the fight timer that onTick checks.
        meter.lastFight = player.m_9236_().m_46467_();
    }

    // --- The bonus on the player's own hits ---

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        // Runs at LOW priority, after handlers at normal priority have adjusted the amount.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || event.getEntity() == player
                || !TrainingConfig.ueMeter()) return;
        StatsData data = stats(player);
        int level = activeLevel(data);
        if (level == 0) return;
        Meter meter = METERS.computeIfAbsent(player.m_20148_(), id -> new Meter());
        // Attacking counts as fighting too
        meter.lastFight = player.m_9236_().m_46467_();
        int percent = bonus(meter.fill, TrainingConfig.ueBonus(level));
        if (percent > 0 && event.getAmount() > 0) {
            // Example: a 10 percent bonus turns 20 damage into 22.
            event.setAmount(event.getAmount() * (1 + percent / 100.0f));
        }
    }

    // --- Decay and HUD sync (only when the numbers change) ---

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Works only on the END phase, for server players, on every 10th tick of the player's own
        // counter.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 10 != 0) return;

        Double held = LESSON.get(player.m_20148_());
        if (held != null) {
            // A lesson shows its held fill; the real meter stays empty
            Meter meter = METERS.computeIfAbsent(player.m_20148_(), id -> new Meter());
            // Forced to 0 on each pass, so the real meter cannot carry a value out of the lesson.
            meter.fill = 0;
            int heldPct = (int) Math.round(held);
            // The held fill is rounded to whole percent and sent only when it or the level
            // changes.
            if (heldPct != meter.sentFill || meter.sentLevel != LESSON_LEVEL) {
                meter.sentFill = heldPct;
                meter.sentLevel = LESSON_LEVEL;
                send(player, new Shown(LESSON_LEVEL, heldPct, 0));
            }
            return;
        }

        StatsData data = stats(player);
        int level = TrainingConfig.ueMeter() ? activeLevel(data) : 0;
        Meter meter = METERS.get(player.m_20148_());
        // Nothing to show and nothing held: no meter exists, the common path ends here
        if (meter == null && level == 0) return;
        meter = METERS.computeIfAbsent(player.m_20148_(), id -> new Meter());

        // Leaving the stage and going a fight's length without a hit both empty the fill.
        if (level == 0 || over(player.m_9236_().m_46467_(), meter.lastFight, TrainingConfig.ueFightTicks())) {
            meter.fill = 0; // the fight is over - the meter starts empty next time
        }
        int shown = (int) Math.round(meter.fill);
        // The fill is compared after rounding, so a change under half a percent sends nothing.
        if (shown != meter.sentFill || level != meter.sentLevel) {
            meter.sentFill = shown;
            meter.sentLevel = level;
            send(player, new Shown(level, shown, bonus(meter.fill, TrainingConfig.ueBonus(level))));
        }
        if (level == 0) {
            // Stage left: the zeroes have been sent, the meter can go
            METERS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death drops the fill, but a running lesson stays held.
        if (event.getEntity() instanceof ServerPlayer player) METERS.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both maps last only for the session; nothing survives logout.
        METERS.remove(event.getEntity().m_20148_());
        LESSON.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        METERS.clear();
        LESSON.clear();
    }

    // --- Client sync ---

    /** What the HUD shows: the stage level, the fill in percent and the damage bonus in percent. */
    public record Shown(int level, int fill, int bonus) {
        /**
         * Reads the three values in the order encode writes them. The two methods must stay in
         * step.
         */
        public Shown(FriendlyByteBuf buf) {
            this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(level);
            buf.m_130130_(fill);
            buf.m_130130_(bonus);
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            // The HUD value is swapped on the client's main thread. The field is volatile, so
            // readers always see a whole record.
            context.enqueueWork(() -> UltraEgoFuel.shown = this);
            context.setPacketHandled(true);
        }
    }

    private static volatile Shown shown = new Shown(0, 0, 0);

    /** The client-side view the HUD reads. */
    public static Shown shown() {
        return shown;
    }

    /**
     * The message index on the shared channel. It must not clash with any other message registered
     * there.
     */
    static final int ID = 113;

    public static void register(SimpleChannel channel) {
        channel.messageBuilder(Shown.class, ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Shown::encode).decoder(Shown::new)
                .consumerMainThread(Shown::handle).add();
        // Until register runs, channel is null and send drops every update.
        UltraEgoFuel.channel = channel;
    }

    private static SimpleChannel channel;

    private static void send(ServerPlayer player, Shown shown) {
        if (channel != null) channel.send(PacketDistributor.PLAYER.with(() -> player), shown);
    }
}
