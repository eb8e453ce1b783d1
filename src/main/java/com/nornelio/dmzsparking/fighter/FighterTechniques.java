package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBarrierEntity;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.fighter.FighterRules.Rank;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.Techniques;
import com.nornelio.dmzsparking.story.Era;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * What a fighter can do, by race and by rank.
 *
 * <p>A fighter learns its techniques from its rank ({@link #complete}) and from lessons with
 * players ({@link #learnFrom}); some races carry an ability from birth ({@link #GIFTS}). Which
 * attacks a race knows comes from {@link #TABLE}.</p>
 *
 * <p>Most methods act on plain data only. The live state of a fighter — the cooldowns and the
 * moments — lives in {@link FighterBody}; the attacks are fired through the projectiles of
 * DragonMineZ.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FighterTechniques {

    /**
     * Which race knows which attack, and from which rank on.
     */
    static final List<Entry> TABLE = List.of(
        // human
        new Entry("human", "dodonpa", Rank.TRAINED),
        new Entry("human", "kamehameha", Rank.VETERAN),
        new Entry("human", "kienzan", Rank.MASTER),
        // saiyan
        new Entry("saiyan", "galick_gun", Rank.VETERAN),
        new Entry("saiyan", "final_flash", Rank.MASTER),
        // namekian
        new Entry("namekian", "masenko", Rank.TRAINED),
        new Entry("namekian", "makkanko", Rank.VETERAN),
        // frost demon
        new Entry("frostdemon", "death_beam", Rank.TRAINED),
        new Entry("frostdemon", "supernova", Rank.MASTER),
        // bio-android
        new Entry("bioandroid", "death_beam", Rank.TRAINED),
        new Entry("bioandroid", "kamehameha", Rank.VETERAN),
        // majin
        new Entry("majin", "kamehameha", Rank.VETERAN));

    /**
     * How a fighter fires an attack.
     */
    enum Play { HAME, GALICK, MASENKO, FINAL_FLASH, DODONPA, MAKKANKO, LASER, DISK, BALL }

    /**
     * The keys are the fireable ids: pick, teachable, name and shoot all treat "fireable" as "has
     * a key here". Insertion order matters, because teachable offers techniques in this order;
     * check expects kamehameha to come before big_bang.
     */
    static final Map<String, Play> PLAY = new LinkedHashMap<>();

    static {
        PLAY.put("kamehameha", Play.HAME);
        PLAY.put("galick_gun", Play.GALICK);
        PLAY.put("masenko", Play.MASENKO);
        PLAY.put("makkanko", Play.MAKKANKO);
        PLAY.put("death_beam", Play.LASER);
        PLAY.put("dodonpa", Play.DODONPA);
        PLAY.put("kienzan", Play.DISK);
        PLAY.put("final_flash", Play.FINAL_FLASH);
        PLAY.put("big_bang", Play.BALL);
        PLAY.put("supernova", Play.BALL);
    }

    /**
     * An ability held from birth, as a gift of its race, from the stated rank.
     */
    static final List<Gift> GIFTS = List.of(
        new Gift("namekian", Ability.REGENERATION, Rank.TRAINED),
        new Gift("majin", Ability.REGENERATION, Rank.TRAINED),
        new Gift("bioandroid", Ability.DRAIN, Rank.TRAINED),
        new Gift("bioandroid", Ability.BARRIER, Rank.VETERAN));

    private FighterTechniques() {
    }

    /**
     * An ability a race is born with.
     */
    public enum Ability { REGENERATION, DRAIN, BARRIER }

    /**
     * One technique a race knows from a rank.
     */
    record Entry(String race, String id, Rank from) {
    }

    /**
     * A gift of a race as of a rank.
     */
    record Gift(String race, Ability ability, Rank from) {
    }

    /**
     * A fighter's kit: its rank and the techniques it knows, read from its record by {@link #kit}.
     */
    public record Kit(Rank rank, List<String> known) {
    }

    /**
     * The table techniques of a race up to (incl.) a rank, each once, in table order. An unknown
     * race gets none.
     */
    static List<String> ofRank(String race, Rank rank) {
        // The rank test compares ordinals, so it depends on Rank's declaration order. out.contains
        // keeps a race's id once even if the table lists it twice.
        List<String> out = new ArrayList<>();
        for (Entry e : TABLE) {
            if (e.race().equals(race)
                && rank.ordinal() >= e.from().ordinal()
                && !out.contains(e.id())) {
                out.add(e.id());
            }
        }
        return out;
    }

    /**
     * Completes a record to its rank in place: adds what its rank and its race's table bring and
     * it does not know yet. Nothing learnt is removed. Returns what came newly — empty, when
     * nothing changed.
     */
    static List<String> complete(FighterRecord r) {
        // Rank techniques from FighterRules come first, then the race table, so added keeps that
        // order. Ids already known, or listed by both sources, are added once.
        List<String> added = new ArrayList<>();
        List<String> due = new ArrayList<>(FighterRules.techniques(r.rank));
        due.addAll(ofRank(r.race, r.rank));
        for (String t : due) {
            // Only adds, never removes: a technique taught by a player or learnt earlier survives,
            // and a second run returns empty.
            if (!r.techniques.contains(t)) {
                r.techniques.add(t);
                added.add(t);
            }
        }
        return added;
    }

    /**
     * How many techniques a fighter may be taught by players: one per rank above rookie.
     */
    static int teachCap(Rank rank) {
        // Relies on the declaration order of Rank: the cap is the rank's ordinal, so each step
        // above the first ordinal allows one more lesson.
        return rank.ordinal();
    }

    /**
     * What a lesson with a player teaches: the first fireable technique the player knows, the
     * fighter does not and {@code fits} allows. {@code null} for a rookie, when it was already
     * taught today, or when its cap is reached.
     */
    static String teachable(Collection<String> playerKnows, List<String> known, int taughtSoFar,
                            Rank rank, long lastDay, long today, Predicate<String> fits) {
        // Ordinals again: any rank declared before TRAINED counts as a rookie here.
        if (rank.ordinal() < Rank.TRAINED.ordinal()) {
            // a rookie is not taught
            return null;
        }
        // Days are compared for equality only; a negative lastDay such as -1 never matches, so a
        // fighter that was never taught can be taught.
        if (lastDay == today) {
            // today already taught something
            return null;
        }
        if (taughtSoFar >= teachCap(rank)) {
            // the cap of its rank is reached
            return null;
        }
        // Walks PLAY in insertion order, not the player's order, so the first fireable match by
        // PLAY order is taught. A player id missing from PLAY is never taught.
        for (String id : PLAY.keySet()) {
            if (playerKnows.contains(id)
                && !known.contains(id)
                && fits.test(id)) {
                return id;
            }
        }
        return null;
    }

    // ---------- signature and its choice ----------

    /**
     * How often a fighter fires its signature, in ticks.
     */
    public static final long SIGNATURE_EVERY = 400;
    /**
     * The factor on a fighter's ki harm.
     */
    public static final float SIGNATURE_HARM = 1.5f;
    // share of max health below which regeneration starts
    static final float REGENERATE_BELOW = 0.4f;
    // the longest a barrier stands, in ticks
    static final int BARRIER_TICKS = 100;

    /**
     * The signature due now, or {@code null}: inside its cooldown, or when nothing known is
     * fireable. The fireable techniques known take turns.
     */
    public static String pick(List<String> known, long now, long lastSignature) {
        // Cooldown is counted from the last signature: with 400 ticks, a signature at tick 0
        // blocks picks until tick 400.
        if (now - lastSignature < SIGNATURE_EVERY) {
            return null;
        }
        List<String> own = known.stream().filter(PLAY::containsKey).toList();
        // The fireable techniques take turns by 400-tick window. With death_beam and supernova,
        // tick 800 gives window 2, 2 mod 2 = 0, so death_beam; tick 1200 gives 3 mod 2 = 1, so
        // supernova. Non-fireable ids such as ki_small never count toward the turn.
        return own.isEmpty() ? null : own.get(Math.floorMod(now / SIGNATURE_EVERY, own.size()));
    }

    /**
     * What a fighter fires now: the signature when {@link #pick} gives one, else the ki blast,
     * else the small ki shot. {@code null} during the shot cooldown, when it knows none, beyond
     * 20 blocks, in reach of its fists (except at its owner in a spar), or at the wrong target.
     */
    public static String choose(List<String> known, long now, long lastSignature, long lastShot,
                                boolean atPlayer, boolean sparOwner, double distance) {
        // in a spar it fires only at its owner, otherwise never at a player
        if (atPlayer != sparOwner) {
            return null;
        }
        if (distance > 20.0) {
            return null;
        }
        // The 3.5-block floor applies outside a spar only; at its owner in a spar it fires even at
        // 2 blocks.
        if (!sparOwner && distance < 3.5) {
            return null;
        }
        // The shot cooldown is 120 ticks, separate from the 400-tick signature cooldown. A
        // signature also needs this one to have passed.
        if (now - lastShot < 120) {
            return null;
        }
        String signature = pick(known, now, lastSignature);
        // The fallback order is fixed: signature, then ki_blast, then ki_small. An empty kit gives
        // null.
        return signature != null ? signature
            : known.contains("ki_blast") ? "ki_blast"
            : known.contains("ki_small") ? "ki_small"
            : null;
    }

    /**
     * Whether a race — as of its rank — holds a gift of birth.
     */
    public static boolean has(String race, Rank rank, Ability ability) {
        for (Gift g : GIFTS) {
            if (g.race().equals(race)
                && g.ability() == ability
                && rank.ordinal() >= g.from().ordinal()) {
                return true;
            }
        }
        return false;
    }

    // ---------- the gifts themselves, as pure checks ----------

    /**
     * May a fighter start to regenerate? — Only below {@link #REGENERATE_BELOW} of its max health,
     * off cooldown, and not already healing.
     */
    public static boolean regenerates(float health, float max, long now, long readyAt, long healingUntil) {
        // max > 0 keeps a zero max health from ever starting regeneration. With max 40 and share
        // 0.4, only health below 16 qualifies.
        return max > 0f
            && health < max * REGENERATE_BELOW
            && now >= readyAt
            && now >= healingUntil;
    }

    /**
     * Does a bio-android drain a share of its blow's damage? — Only from a monster that is not a
     * player, and off cooldown.
     */
    public static boolean drains(boolean victimIsPlayer, boolean victimIsEnemy, long now, long readyAt) {
        // A monster that is also a player never counts; both flags come from instanceof checks in
        // onHurt.
        return !victimIsPlayer && victimIsEnemy && now >= readyAt;
    }

    // ---------- what they show ----------

    /**
     * The translated name of a technique: a fireable one by its DragonMineZ key, any other by
     * this mod's own key.
     */
    public static Component name(String id) {
        if (PLAY.containsKey(id)) {
            String key = PredefinedTechniques.nameKey(id);
            // Falls back to a built key when DragonMineZ has no name key for a fireable id.
            return Component.m_237115_(key != null ? key : "technique.dragonminez." + id);
        }
        return Component.m_237115_("gui.dmzsparking.fighter.technique." + id);
    }

    /**
     * Whether an attack is allowed for a race; attacks without a race list fit all.
     */
    static boolean fitsRace(String id, String race) {
        KiAttackData e = PredefinedTechniques.REGISTRY.get(id);
        List<String> allowed = e == null ? null : e.getAllowedRaces();
        // A missing registry entry, a null race list or an empty one all mean every race may use
        // the attack.
        return allowed == null || allowed.isEmpty() || allowed.contains(race);
    }

    /**
     * The techniques a player has unlocked.
     */
    static List<String> playerKnows(ServerPlayer player) {
        // Gives an empty list when the capability, the base techniques or the unlocked map is
        // missing. Otherwise it is a copy of the unlocked ids, so later changes to the player
        // don't reach it.
        return StatsProvider.get(StatsCapability.INSTANCE, player)
            .map(stats -> stats.getBaseTechniques() == null || stats.getBaseTechniques().getUnlockedTechniques() == null
                ? List.<String>of()
                : List.copyOf(stats.getBaseTechniques().getUnlockedTechniques().keySet()))
            .orElse(List.of());
    }

    // ---------- the fighter in the sparring-ring ----------

    /**
     * A fighter's kit, read from its record. {@code null} when it is not alive, has no record, or
     * knows no technique yet.
     */
    public static Kit kit(MinecraftServer server, String key) {
        // Aliveness is checked before the record is read; a null key short-circuits both.
        FighterRecord r = key == null || !FighterPeople.alive(server, key) ? null : Fighters.record(server, key);
        // The kit holds a copy of the techniques, so later changes to the record don't alter a kit
        // already handed out.
        return r == null || r.techniques.isEmpty() ? null : new Kit(r.rank, List.copyOf(r.techniques));
    }

    /**
     * The ki harm of a fighter's shot: 3.86 per cent of its max health, at least 6, times
     * {@link #SIGNATURE_HARM}.
     */
    public static float harm(LivingEntity body) {
        // Example: max health 100 gives 3.86, raised to 6, times 1.5 = 9. Max health 400 gives
        // 15.44 × 1.5 = 23.16. The floor of 6 governs up to about 155 max health.
        return (float) Math.max(6.0, body.m_21233_() * 0.0386) * SIGNATURE_HARM;
    }

    // ---------- lessons ----------

    /**
     * A player teaches a fighter one of its techniques, if {@link #teachable} gives one: the
     * record is saved, the living body learns it too and the player is told.
     */
    public static void learnFrom(MinecraftServer server, String key, ServerPlayer player) {
        FighterRecord r = FighterPeople.alive(server, key) ? Fighters.record(server, key) : null;
        if (r == null) {
            return;
        }
        long now = Fighters.now(server);
        // A Minecraft day is 24000 ticks. floorDiv keeps the day number correct if the time is
        // ever negative.
        long today = Math.floorDiv(now, 24000L);
        // fromPlayers.size() is the count toward the rank's cap, so every lesson must go into
        // fromPlayers too.
        String id = teachable(playerKnows(player), r.techniques, r.fromPlayers.size(), r.rank,
            r.fromPlayersDay, today, t -> fitsRace(t, r.race));
        if (id == null) {
            return;
        }
        r.techniques.add(id);
        r.fromPlayers.add(id);
        // Stamping the day is what stops a second lesson until the day number changes.
        r.fromPlayersDay = today;
        FighterPeople.happened(server, key, now, "technik_vom_spieler", id);
        // The record is written before the body is touched, so a body that isn't loaded (null
        // below) still gets the technique from the record later.
        Fighters.write(server, key, r);
        FighterBody body = Fighters.body(key);
        if (body != null) {
            // The body gets a copy; it must be replaced after every change to the record, or the
            // body keeps firing from the old list.
            body.known = List.copyOf(r.techniques);
        }
        // tell the player
        player.m_5661_(Component.m_237110_("chat.dmzsparking.fighter.learnt_yours",
            new Object[]{Component.m_237113_(Fighters.name(server, key)), name(id)}).m_130940_(ChatFormatting.AQUA), false);
        DMZSparking.LOGGER.info("[Fighters] {} learnt {} from {} ({} of {} from players, rank {}).",
            key,
            id,
            player.m_36316_().getName(),
            r.fromPlayers.size(),
            teachCap(r.rank),
            r.rank);
    }

    /**
     * Fires a technique from the body at the target; whether it was fireable.
     */
    public static boolean fire(LivingEntity body, String id, LivingEntity target, float damage, boolean spar) {
        AbstractKiProjectile projectile = shoot(body, id, target, damage, spar);
        return projectile != null && body.m_9236_().m_7967_(projectile);
    }

    /**
     * As {@link #fire}, but returns the projectile itself, or {@code null} when the technique is
     * not fireable.
     */
    public static AbstractKiProjectile shoot(LivingEntity body, String id,
                                             LivingEntity target, float damage,
                                             boolean spar) {
        Play play = PLAY.get(id);
        if (play == null) {
            return null;
        }
        // aim at the target's body, 60% of its height up
        Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0);
        Vec3 d = to.m_82546_(body.m_146892_());
        // Minecraft pitch is negative when looking up, hence -dy against the horizontal distance.
        float pitch = (float) Math.toDegrees(Math.atan2(-d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        // Minecraft yaw 0 faces +Z. A target straight along +Z gives atan2(0, 1) = 0°; one along
        // +X gives atan2(-1, 0) = -90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        // turn body and head to face the aim
        body.m_146922_(yaw);
        body.m_5616_(yaw);
        body.f_20883_ = yaw;
        body.m_146926_(pitch);

        // colours from the technique, or defaults
        KiAttackData own = PredefinedTechniques.REGISTRY.get(id);
        int main = own == null ? 0xFFE36B : own.getColorInterior();
        int border = own == null ? 0xFFFFFF : own.getColorExterior();
        int outline = own == null ? 0xFFFFFF : own.getColorOutline();
        float speed = 1.2f;
        AbstractKiProjectile projectile = switch (play) {
            case HAME -> {
                var w = new KiWaveEntity(body.m_9236_(), body);
                w.setupKiHame(body, damage, speed, 1.0f, main, border, outline, 37);
                yield w;
            }
            case GALICK -> {
                var w = new KiWaveEntity(body.m_9236_(), body);
                w.setupKiGalickGun(body, damage, speed, 1.0f, 37);
                yield w;
            }
            case MASENKO -> {
                var w = new KiWaveEntity(body.m_9236_(), body);
                w.setupKiMasenko(body, damage, speed, 1.0f, 40);
                yield w;
            }
            case FINAL_FLASH -> {
                var w = new KiWaveEntity(body.m_9236_(), body);
                w.setupFinalFlash(body, damage, speed, 1.2f, 40);
                yield w;
            }
            case DODONPA -> {
                var l = new KiLaserEntity(body.m_9236_(), body);
                // Lasers fly three times as fast: 1.2 × 3 = 3.6.
                l.setupKiDodonpa(body, damage, speed * 3, 0);
                yield l;
            }
            case MAKKANKO -> {
                var l = new KiLaserEntity(body.m_9236_(), body);
                l.setupKiMakkankosanpo(body, damage, speed, 37);
                yield l;
            }
            case LASER -> {
                var l = new KiLaserEntity(body.m_9236_(), body);
                l.setupKiLaser(body, damage, speed * 3, main, border, 0);
                yield l;
            }
            case DISK -> {
                var k = new KiDiskEntity(body.m_9236_(), body);
                // The disk flies at 1.2 × 1.2 = 1.44.
                k.setupKiDisk(body, damage, speed * 1.2f, main, 1.0f, 30);
                yield k;
            }
            // Only BALL reaches here, since every other Play has its own case.
            default -> {
                // ki balls; the supernova flies bigger
                var b = new KiBlastEntity(body.m_9236_(), body);
                // Size 2.5 for supernova and 1.6 for other balls such as big_bang.
                b.setupKiBlast(body, damage, speed, main, border, "supernova".equals(id) ? 2.5f : 1.6f, 0);
                // Only the ball is launched here, along the pitch and yaw worked out above.
                b.m_37251_(body, pitch, yaw, 0.0f, speed, 1.0f);
                yield b;
            }
        };
        // HAME, LASER and BALL already got these colours through their setup. The others are
        // recoloured only when the technique has registry data; otherwise they keep their setup's
        // look.
        if (own != null && play != Play.HAME && play != Play.LASER && play != Play.BALL) {
            projectile.setColors(main, border, outline);
        }
        // every shot hits with the fighter's own damage
        projectile.setKiDamage(damage);
        // shots break no blocks
        projectile.setBlockDestructionEnabled(false);
        // tag the shot with its target and its purpose
        projectile.getPersistentData().m_128362_("dmzsparking_living_aim", target.m_20148_());
        projectile.getPersistentData().m_128359_("dmzsparking_living_purpose",
            (spar ? Techniques.Purpose.SPAR : Techniques.Purpose.DEFEND).name());
        return projectile;
    }

    // ---------- the birth gifts, as config values ----------

    /**
     * A regeneration: how long it channels, what share of max health it heals, and its cooldown
     * — in ticks.
     */
    public record Regen(int channel, double ratio, long cooldown) {
    }

    /**
     * A drain: the share of the damage it heals, and its cooldown in ticks.
     */
    public record Drain(double ratio, long cooldown) {
    }

    /**
     * How long a bio-android's barrier stands, and its cooldown — in ticks.
     */
    public record Barrier(int ticks, long cooldown) {
    }

    /**
     * The server's racial skill config, or {@code null} when racial skills are switched off or
     * the config is not ready.
     */
    private static GeneralServerConfig.RacialSkillsConfig racial() {
        // Any runtime failure reading the config counts as "not ready", so every gift is off until
        // it loads.
        try {
            var c = ConfigManager.getServerConfig().getRacialSkills();
            // A null flag counts as enabled; only an explicit false switches all racial skills
            // off.
            return c == null || Boolean.FALSE.equals(c.getEnableRacialSkills()) ? null : c;
        } catch (RuntimeException notReady) {
            // config not loaded yet
            return null;
        }
    }

    private static double or(Number v, double fallback) {
        // A missing config value falls back to the given default.
        return v == null ? fallback : v.doubleValue();
    }

    /**
     * The regeneration as the namekian racial config sets it, with defaults for missing values.
     * {@code null}: switched off.
     */
    public static Regen regeneration() {
        var c = racial();
        var n = c == null ? null : c.getNamekian();
        // A missing namekian section still means enabled, with every default. Majin regeneration
        // reads this same namekian section.
        if (c == null || (n != null && Boolean.FALSE.equals(n.getEnabled()))) {
            return null;
        }
        // Seconds become ticks at 20 per second. Defaults: 3 s → 60-tick channel, 30% heal, 60 s →
        // 1200-tick cooldown. The channel is at least 1 because tick divides by it. The ratio is
        // clamped to 0..1.
        return new Regen((int) Math.max(1, Math.round(or(n == null ? null : n.getRegenChannelSeconds(), 3.0) * 20)),
            Math.max(0.0, Math.min(1.0, or(n == null ? null : n.getRegenHealthRatio(), 0.3))),
            Math.round(or(n == null ? null : n.getRegenCooldownSeconds(), 60.0) * 20));
    }

    /**
     * The drain as the bio-android racial config sets it, with defaults for missing values.
     * {@code null}: switched off.
     */
    public static Drain drain() {
        var c = racial();
        var b = c == null ? null : c.getBioandroid();
        if (c == null || (b != null && Boolean.FALSE.equals(b.getEnabled()))) {
            return null;
        }
        // Defaults: 20% of the damage healed and 10 s → 200 ticks of cooldown. The ratio is
        // clamped to 0..1.
        return new Drain(Math.max(0.0, Math.min(1.0, or(b == null ? null : b.getDrainRatio(), 0.2))),
            Math.round(or(b == null ? null : b.getCooldownSeconds(), 10.0) * 20));
    }

    /**
     * The barrier as the android barrier of the human racial config sets it, between 20 and
     * {@link #BARRIER_TICKS} ticks long. {@code null}: switched off.
     */
    public static Barrier barrier() {
        var c = racial();
        var h = c == null ? null : c.getHuman();
        // The bio-android barrier reads the android-barrier values of the human section; a missing
        // section keeps it on.
        if (c == null || (h != null && Boolean.FALSE.equals(h.getAndroidBarrierEnabled()))) {
            return null;
        }
        // Clamped to 20..100 ticks: 0.5 s → 10 → 20; 10 s → 200 → 100; the default 5 s gives 100.
        return new Barrier((int) Math.min(BARRIER_TICKS, Math.max(20, Math.round(or(h == null ? null : h.getAndroidBarrierMaxSeconds(), 5.0) * 20))),
            Math.round(or(h == null ? null : h.getAndroidBarrierCooldownSeconds(), 30.0) * 20));
    }

    /**
     * Raises a ki barrier around the body.
     */
    public static void raiseBarrier(LivingEntity body) {
        var wall = new KiBarrierEntity(body.m_9236_(), body);
        wall.setupKiBarrier(body, 0x7FD8FF, 0xFFFFFF, 5);
        // the wall only blocks: it deals no damage and breaks no blocks
        wall.setKiDamage(0f);
        wall.setBlockDestructionEnabled(false);
        wall.getPersistentData().m_128362_("dmzsparking_living_aim", new UUID(0, 0));
        wall.getPersistentData().m_128359_("dmzsparking_living_purpose", Techniques.Purpose.PAIR.name());
        body.m_9236_().m_7967_(wall);
    }

    // ---------- arena ----------

    /**
     * Runs a fighter's regeneration: heals while it channels, or starts a new one when its race
     * has the gift and it is due.
     */
    static void tick(FighterBody body, long now) {
        // While channelling, it heals and returns before any gift or config check, so a channel
        // runs to its end even if the config changes.
        if (now < body.regenUntil) {
            // channelling: heal a share each tick
            body.m_5634_(body.regenPerTick);
            return;
        }
        if (!has(body.puppetRace(), body.rank, Ability.REGENERATION)
            || !regenerates(body.m_21223_(), body.m_21233_(), now, body.regenReadyAt, body.regenUntil)) {
            return;
        }
        Regen g = regeneration();
        if (g == null) {
            return;
        }
        int channel = g.channel();
        double ratio = g.ratio();
        // spread the healed share over the channel
        body.regenPerTick = (float) (body.m_21233_() * ratio / channel);
        body.regenUntil = now + channel;
        // The cooldown starts when the channel ends: ready again at now + 60 + 1200 with the
        // defaults.
        body.regenReadyAt = now + channel + g.cooldown();
        body.bubble("chat.dmzsparking.fighter.bubble.regenerate", 60);
        DMZSparking.LOGGER.info("[Fighters] {} ({}) regenerates {}% over {} ticks.",
            body.person(),
            body.puppetRace(),
            Math.round(ratio * 100),
            channel);
    }

    /**
     * A bio-android's drain: when its own direct blow hurts a monster, it heals a share of the
     * damage dealt.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof FighterBody body) || body.m_9236_().m_5776_()) {
            return;
        }
        // The direct source must be the body itself; damage from its ki shots does not drain.
        if (event.getSource().m_7640_() != body || !has(body.puppetRace(), body.rank, Ability.DRAIN)) {
            return;
        }
        LivingEntity victim = event.getEntity();
        long now = body.m_9236_().m_46467_();
        if (!drains(victim instanceof Player, victim instanceof Enemy, now, body.drainReadyAt)) {
            return;
        }
        Drain g = drain();
        if (g == null) {
            return;
        }
        // Example: a 10-damage blow with ratio 0.2 heals 2.
        float back = (float) (event.getAmount() * g.ratio());
        body.m_5634_(back);
        // Set only after a drain happens, so a blocked or switched-off drain never starts the
        // cooldown.
        body.drainReadyAt = now + g.cooldown();
        DMZSparking.LOGGER.info("[Fighters] {} drains {} health from {}.",
            body.person(),
            String.format(Locale.ROOT, "%.1f", back),
            victim.m_7755_().getString());
    }

    /**
     * A bio-android's barrier: a ki attack raises it when it is off cooldown; while it stands,
     * ki attacks are cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttacked(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof FighterBody body) || body.m_9236_().m_5776_()) {
            return;
        }
        if (!(event.getSource().m_7640_() instanceof AbstractKiProjectile)) {
            return;
        }
        if (!has(body.puppetRace(), body.rank, Ability.BARRIER)) {
            return;
        }
        long now = body.m_9236_().m_46467_();
        // Cancels only while a barrier stands. The attack that raises it below is not cancelled.
        if (now < body.barrierUntil) {
            event.setCanceled(true);
            return;
        }
        if (now < body.barrierReadyAt) {
            return;
        }
        Barrier g = barrier();
        if (g == null) {
            return;
        }
        int ticks = g.ticks();
        body.barrierUntil = now + ticks;
        // As with regeneration, the cooldown starts when the barrier falls: with the default 100
        // ticks and 30 s, the next one comes 100 + 600 ticks later.
        body.barrierReadyAt = now + ticks + g.cooldown();
        raiseBarrier(body);
        DMZSparking.LOGGER.info("[Fighters] {} raises a barrier for {} ticks.", body.person(), ticks);
    }

    /**
     * Checks {@link #TABLE} against {@link #PLAY} and the ranks, and the pure rules of lessons,
     * signatures and gifts; returns what is wrong, empty when all holds.
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        for (Entry e : TABLE) {
            if (!PLAY.containsKey(e.id())) {
                wrong.add("the table names " + e.id() + ", which no fighter can fire");
            }
            if (!FighterLooks.RACES.contains(e.race()) || e.from() == Rank.ROOKIE) {
                wrong.add("the table gives " + e.id() + " to an unknown race or to a rookie");
            }
        }
        for (String race : FighterLooks.RACES) {
            if (!ofRank(race, Rank.ROOKIE).isEmpty() || ofRank(race, Rank.MASTER).isEmpty()) {
                wrong.add(race + ": a rookie knows a signature, or a master none");
            }
            for (Rank r : Rank.values()) {
                // Each rank step may add at most one table technique over the rank before it.
                if (r.ordinal() > 0
                    && ofRank(race, r).size() - ofRank(race, Rank.values()[r.ordinal() - 1]).size() > 1) {
                    wrong.add(race + ": more than one technique on one rank step at " + r);
                }
            }
        }
        if (!ofRank("human", Rank.VETERAN).equals(List.of("dodonpa", "kamehameha"))
            || !ofRank("namekian", Rank.MASTER).equals(List.of("masenko", "makkanko"))) {
            wrong.add("the techniques of race and rank do not follow the table");
        }
        // a record from before is completed from its rank once, keeping what it learnt
        FighterRecord old = FighterRecord.load(FighterRecord.born("saiyan",
            FighterRules.Style.COMPETITIVE,
            Era.PROLOGUE,
            0).save());
        old.rank = Rank.MASTER;
        old.techniques.add("kamehameha");
        List<String> added = complete(old);
        // The expected order is FighterRules' rank techniques first, then the saiyan table.
        // kamehameha is already known, so it must not be added, and must still be there.
        if (!added.equals(List.of("ki_small", "ki_blast", "galick_gun", "final_flash"))
            || !complete(old).isEmpty()
            || !old.techniques.contains("kamehameha")) {
            wrong.add("a record from before is not completed from its rank once, or loses a learnt technique");
        }
        // lessons: the first fireable technique the player knows and the fighter not, fitting the
        // race, once a day and within the cap of the rank
        Predicate<String> all = t -> true;
        List<String> player = List.of("my_own_custom", "big_bang", "kamehameha");
        if (!"kamehameha".equals(teachable(player, List.of(), 0, Rank.TRAINED, -1, 5, all))
            || !"big_bang".equals(teachable(player, List.of("kamehameha"), 1, Rank.VETERAN, 4, 5, all))) {
            wrong.add("a lesson does not teach the first fireable technique the player knows and the fighter does not");
        }
        if (teachable(player, List.of(), 0, Rank.ROOKIE, -1, 5, all) != null
            || teachable(player, List.of(), 0, Rank.MASTER, 5, 5, all) != null
            || teachable(player, List.of(), 1, Rank.TRAINED, -1, 5, all) != null
            || teachable(List.of("my_own_custom"), List.of(), 0, Rank.MASTER, -1, 5, all) != null
            || teachable(player, List.of(), 0, Rank.MASTER, -1, 5, t -> false) != null
            || teachable(player, List.of("kamehameha", "big_bang"), 0, Rank.MASTER, -1, 5, all)
                != null) {
            wrong.add("a lesson teaches a rookie, twice a day, past the cap, a technique no fighter fires, against the race, or one known");
        }
        // the signature: only outside its cooldown, only fireable ones, in turn
        List<String> two = List.of("ki_small", "ki_blast", "death_beam", "supernova");
        if (pick(two, 100, 0) != null
            || pick(List.of("ki_small", "ki_blast"), 10000, 0) != null
            || !"death_beam".equals(pick(two, 800, 0))
            || !"supernova".equals(pick(two, 1200, 0))) {
            wrong.add("the signature is fired inside its cooldown, without one known, or not in turn");
        }
        // the gifts follow race and rank
        if (!has("namekian", Rank.TRAINED, Ability.REGENERATION)
            || has("namekian", Rank.ROOKIE, Ability.REGENERATION)
            || has("human", Rank.MASTER, Ability.REGENERATION)
            || has("bioandroid", Rank.TRAINED, Ability.BARRIER)
            || !has("bioandroid", Rank.VETERAN, Ability.BARRIER)
            || has("saiyan", Rank.MASTER, Ability.DRAIN)) {
            wrong.add("the race abilities do not follow race and rank");
        }
        // regeneration: only when hurt, off cooldown and not while healing
        if (!regenerates(10f, 40f, 100, 100, 0)
            || regenerates(20f, 40f, 100, 0, 0)
            || regenerates(10f, 40f, 99, 100, 0)
            || regenerates(10f, 40f, 100, 0, 120)) {
            wrong.add("regeneration starts unhurt, inside its cooldown, or while it heals");
        }
        // choice: signature in turn, otherwise the blast, otherwise the small shot; never during the cooldown
        List<String> kit = List.of("ki_small", "ki_blast", "kamehameha");
        if (!"kamehameha".equals(choose(kit, 400, 0, 0, false, false, 10))
            || !"ki_blast".equals(choose(kit, 400, 300, 0, false, false, 10))
            || !"ki_small".equals(choose(List.of("ki_small"), 400, 0, 0, false, false, 10))
            || !"kamehameha".equals(choose(kit, 400, 0, 0, true, true, 2))) {
            wrong.add("a companion does not fire its signature, then the blast, or not at its owner in the spar");
        }
        if (choose(kit, 400, 0, 0, true, false, 10) != null
            || choose(kit, 400, 0, 0, false, true, 10) != null
            || choose(kit, 400, 0, 300, false, false, 10) != null
            || choose(kit, 400, 0, 0, false, false, 2) != null
            || choose(kit, 400, 0, 0, false, false, 25) != null
            || choose(List.of(), 400, 0, 0, false, false, 10) != null) {
            wrong.add("a companion fires at a player outside the spar, past its cooldown, in reach of its fists, too far, or without ki");
        }
        // drain: only from non-player monsters and off cooldown
        if (drains(true, true, 100, 0)
            || drains(false, false, 100, 0)
            || drains(false, true, 99, 100)
            || !drains(false, true, 100, 100)) {
            wrong.add("the drain takes from a player or a non-monster, or ignores its cooldown");
        }
        return wrong;
    }
}
