package com.nornelio.dmzsparking.fighter;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.companion.CompanionBody;
import com.nornelio.dmzsparking.companion.Companions;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.Growth;
import com.nornelio.dmzsparking.living.PuppetBody;
import com.nornelio.dmzsparking.origin.EarthLanding;
import com.nornelio.dmzsparking.origin.FrostPrologue;
import com.nornelio.dmzsparking.origin.NamekPrologue;
import com.nornelio.dmzsparking.origin.SaiyanPrologue;
import com.nornelio.dmzsparking.sparring.SparringStats;
import com.nornelio.dmzsparking.story.Era;
import com.nornelio.dmzsparking.story.SagaEras;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Named fighters: their training, forms, bodies in the world and as companions,
 * and the server clock that places and removes their bodies.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Fighters {

    //region planets

    /** Dimensions with fighters, each with its fighter data file. */
    static final Map<String, String> PLANETS = Map.of(
            "minecraft:overworld", "/data/dmzsparking/fighter/erde.json",
            "dmzsparking:vegeta", "/data/dmzsparking/fighter/vegeta.json",
            "dragonminez:namek", "/data/dmzsparking/fighter/namek.json");

    /** Bodies currently in the world, by fighter key. */
    private static final Map<String, FighterBody> ACTIVE = new ConcurrentHashMap<>();

    /** Game time of each player's next newcomer check. */
    private static final Map<UUID, Long> NEXT_CHECK = new ConcurrentHashMap<>();

    //endregion

    //region focus

    /** The fighter's training focus, balanced when there is no record. */
    public static FighterRules.Focus focusOf(MinecraftServer server, String key) {
        FighterRecord r = record(server, key);
        return r == null ? FighterRules.Focus.BALANCED : r.focus;
    }

    /** Sets the training focus and saves it when it changed. */
    public static void setFocus(MinecraftServer server, String key, FighterRules.Focus focus) {
        FighterRecord r = record(server, key);
        if (r != null && r.focus != focus) {
            r.focus = focus;
            write(server, key, r);
            DMZSparking.LOGGER.info("[Fighters] {} now trains on {}.", key, focus);
        }
    }

    //endregion

    //region lessons

    /** A player teaches the fighter: records the master, counts lessons and notes the master's strongest stat. */
    public static void lesson(MinecraftServer server, String key, ServerPlayer master) {
        FighterRecord r = record(server, key);
        if (r == null) return;
        int top = StatsProvider.get(StatsCapability.INSTANCE, master)
                .map(Fighters::_lambda$lesson$9).orElse(-1);
        // A missing master never equals the player's id, so a first lesson, or a change of master,
        // restarts the count at 1.
        boolean first = !master.m_20148_().equals(r.master);
        // Teaching by a player ends any mentor's hold on the fighter.
        if (r.mentor != null) Mentors.release(server, key, r, "player");

        r.master = master.m_20148_();
        r.masterName = master.m_36316_().getName();
        r.lessons = first ? 1 : r.lessons + 1;
        // When the master's stats cannot be read, the previous strongest stat stays.
        if (top >= 0) r.masterStat = top;

        long now = now(server);
        // floorDiv keeps negative game times on the earlier day. A day is 24000 ticks.
        long day = Math.floorDiv(now, 24_000L);
        // A lesson event is noted at most once per game day, except that a new master always gets
        // one.
        if (first || r.lessonDay != day) {
            r.lessonDay = day;
            FighterPeople.happened(server, key, now, "lektion", r.masterName);
        }
        write(server, key, r);
        DMZSparking.LOGGER.info("[Fighters] {} had lesson {} with master {} (strongest stat {}).",
                key, r.lessons, r.masterName, top >= 0 ? DmzStats.KEYS[top] : "unknown");
    }

    /**
     * Time spent together with the owner counts as a meditation event, at most
     * once per game day as far as FighterRules allows a bond today.
     */
    public static void bondTogether(MinecraftServer server, String key, ServerPlayer owner) {
        FighterRecord r = record(server, key);
        if (r == null) return;
        long today = now(server) / 24_000L;
        FighterRecord.Standing known = r.known(owner.m_20148_());
        // A player the fighter does not know yet bonds at once. A known one only bonds when
        // FighterRules allows it for today.
        if (known != null && !FighterRules.bondsToday(known.meditatedDay, today)) {
            return;
        }
        FighterRecord.Standing s = event(server, key, r, owner, FighterRules.Event.MEDITATION);
        // The day is set after the event, so the next call today is refused by bondsToday.
        s.meditatedDay = today;
        write(server, key, r);
        DMZSparking.LOGGER.info("[Fighters] {} spent time together with {} - standing {} ({}), next bond on day {}.",
                key, owner.m_36316_().getName(), s.value, FighterRules.stage(s.value), today + 1);
    }

    /** Index of the largest value, earlier wins ties; -1 for an empty array. */
    static int strongest(int[] v) {
        int best = -1;
        for (int i = 0; i < v.length; i++) {
            // The strict comparison keeps the earlier index on ties: [3, 7, 7] gives 1.
            if (best < 0 || v[i] > v[best]) best = i;
        }
        return best;
    }

    //endregion

    //region forms

    /**
     * The form the fighter shows while fighting, cached per game day; empty
     * outside a fight, with forms off or without form skills.
     */
    public static String shownForm(MinecraftServer server, String key, boolean fighting) {
        if (!fighting || !FighterConfig.forms()) return "";
        FighterRecord r = record(server, key);
        if (r == null || r.stats == null || (r.formSkills.isEmpty() && r.formSince.isEmpty())) return "";
        long today = now(server) / 24_000L;
        // Entries of earlier days can never match again because the day is in the key. Clearing on
        // a day change only keeps the map from growing.
        if (today != shownDay) { SHOWN_FORM.clear(); shownDay = today; }
        Era ref = r.ownerEra != null ? r.ownerEra : worldEra(server);
        // The day, form skills, reference era and old-forms flag are part of the cache key. Other
        // record changes within the same day, such as new stats, keep the cached form until one of
        // these changes.
        return SHOWN_FORM.computeIfAbsent(key + "|" + r.formSkills + "|" + today
                + "|" + ref + "|" + r.oldFormsFree,
                k -> FormLadder.shown(r, today,
                        id -> usable(server, key, r, id)));
    }

    private static final Map<String, String> SHOWN_FORM = new ConcurrentHashMap<>();

    private static volatile long shownDay = Long.MIN_VALUE;

    //endregion

    //region bodies

    /** The power the fighter's current body shows in its form; the recorded power when no body is out. */
    public static long shownPower(MinecraftServer server, String key) {
        FighterBody b = body(key);
        // Bodies already removed from the world do not count. A fighter body is asked before a
        // companion body.
        if (b != null && !b.m_213877_())
            return bodyPower(server, key, b.puppetForm());
        CompanionBody c = Companions.bodyOf(server, Companions.recordOf(server, key));
        if (c != null && !c.m_213877_())
            return bodyPower(server, key, c.puppetForm());
        return power(server, key);
    }

    /** Fighting power in a form by DragonMineZ's form factor; the base power when untransformed. */
    public static long bodyPower(MinecraftServer server, String key, String form) {
        long base = power(server, key);
        if (form == null || form.isEmpty()) return base;
        FighterRecord r = record(server, key);
        return r == null ? base
                : DmzStats.inForm(base, DmzStats.formFactor(r.race, r.stats, form));
    }

    /** After a transformation: sets the body's battle power and rescales the body. */
    static void transformed(FighterBody body) {
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        // Without a server or a person key the body is left as it is.
        FighterRecord r = server == null || key == null ? null : record(server, key);
        if (r == null) return;
        long fights = bodyPower(server, key, body.puppetForm());
        body.setBattlePower(BattlePowerApply.fieldValue(fights));
        // Not fresh: the body keeps its current health share.
        strengthen(body, fights, worldEra(server), r.homeAnchor, false);
        DMZSparking.LOGGER.info("[Fighters] {} {}: power {} -> {} (DragonMineZ' form factor).",
                key, body.puppetForm().isEmpty() ? "back to base" : "in " + body.puppetForm(),
                power(server, key), fights);
    }

    /** Sets health, melee and ki damage from the power; keeps the health share unless the body is fresh. */
    static void strengthen(FighterBody body, long power, Era world, long homeAnchor, boolean fresh) {
        double[] v = bodyOf(PowerScale.table(power), world, homeAnchor);
        // The share is read before the maximum changes. A body at 50 of 100 health scaled to 300
        // keeps half and gets 150. A fresh body, or one without positive maximum, starts full.
        float share = fresh || body.m_21233_() <= 0 ? 1 : body.m_21223_() / body.m_21233_();
        AttributeInstance health = body.m_21051_(Attributes.f_22276_);
        AttributeInstance melee = body.m_21051_(Attributes.f_22281_);
        if (health != null) health.m_22100_(v[0]);
        if (melee != null) melee.m_22100_(v[1]);
        body.kiDamage = (float) v[2];
        body.setKiBlastDamage((float) v[2]);
        // At least 1 health, so rescaling a body never kills it.
        body.m_21153_(Math.max(1, body.m_21233_() * share));
        DMZSparking.LOGGER.info("[Fighters] {} body from power {} (era {}, ceiling {}): {} hp, {} melee, {} ki.",
                body.person(), power, world, FighterRules.bodyCeiling(world, homeAnchor),
                Math.round(v[0]), String.format(Locale.ROOT, "%.1f", v[1]),
                String.format(Locale.ROOT, "%.1f", v[2]));
    }

    /**
     * Scales a companion body from the fighter's power. A fresh body takes the
     * stored health share, otherwise the current share is kept.
     */
    public static void companionBody(LivingEntity body, MinecraftServer server, String key, boolean fresh) {
        long power = bodyPower(server, key, body instanceof PuppetBody s ? s.puppetForm() : "");
        FighterRecord r = record(server, key);
        // Without a record the home anchor is 0.
        double[] v = bodyOf(PowerScale.table(power), worldEra(server), r == null ? 0 : r.homeAnchor);
        if (body instanceof DBSagasEntity saga) {
            saga.setKiBlastDamage((float) v[2]);
        }
        // A fresh body consumes the stored share; otherwise the current share is kept, full when
        // the maximum is not positive.
        float share = fresh ? takeHealth(server, key)
                : body.m_21233_() <= 0 ? 1 : body.m_21223_() / body.m_21233_();
        AttributeInstance health = body.m_21051_(Attributes.f_22276_);
        AttributeInstance melee = body.m_21051_(Attributes.f_22281_);
        if (health != null) health.m_22100_(v[0]);
        if (melee != null) melee.m_22100_(v[1]);
        body.m_21153_(Math.max(1, body.m_21233_() * share));
        DMZSparking.LOGGER.info("[Fighters] {} as a companion from power {}: {} hp, {} melee.",
                key, power, Math.round(v[0]), String.format(Locale.ROOT, "%.1f", v[1]));
    }

    /** Health, melee and ki damage for a power; without a ceiling they follow the sparring health. */
    static double[] bodyOf(long power, Era world, long homeAnchor) {
        if (!FighterConfig.noCeiling()) return FighterRules.body(power, world, homeAnchor);
        // Power is at least 1 and health at least 60. Melee is 4.14% and ki 3.86% of health, each
        // at least 6. Health 1000 gives 41.4 melee and 38.6 ki, while health 60 gives 6 for both.
        double health = Math.max(60D, SparringStats.health(Math.max(1L, power)));
        return new double[]{health, Math.max(6D, health * 0.0414D),
                Math.max(6D, health * 0.0386D)};
    }

    /** Stores a living fighter's health share with the time, for its next companion body. */
    public static void keepHealth(MinecraftServer server, String key, LivingEntity body) {
        // Only living bodies with a positive maximum are stored, which also avoids dividing by
        // zero.
        if (!FighterPeople.isFighter(server, key)
                || !body.m_6084_() || body.m_21233_() <= 0) return;
        CompoundTag v = CompanionPeople.values(server, key);
        v.m_128350_("lp_anteil", body.m_21223_() / body.m_21233_());
        v.m_128356_("lp_anteil_zeit", now(server));
        CompanionPeople.putValues(server, key, v);
    }

    /** Takes and clears the stored health share; none stored counts as full. */
    public static float takeHealth(MinecraftServer server, String key) {
        CompoundTag v = CompanionPeople.values(server, key);
        // Nothing stored counts as full health.
        if (!v.m_128441_("lp_anteil")) return 1f;
        float share = v.m_128457_("lp_anteil");
        long at = v.m_128454_("lp_anteil_zeit");
        // Removed on reading, so a stored share applies to one companion body only.
        v.m_128473_("lp_anteil");
        v.m_128473_("lp_anteil_zeit");
        CompanionPeople.putValues(server, key, v);
        return healthAfter(share, now(server) - at);
    }

    /** A stored share holds for one game day; after that, or with the time running backwards, health is full. */
    static float healthAfter(float share, long away) {
        // Exactly one day away still keeps the share, and the share is clamped to 0..1. A share of
        // 0.4 after 10000 ticks stays 0.4; after 30000 ticks it is 1.
        return away < 0 || away > 24_000L
                ? 1f : Math.max(0f, Math.min(1f, share));
    }

    /**
     * A fighter fell as a companion: the death is recorded with cause, place and
     * killer, the companion block is cleared and the fall is noted.
     */
    public static void fellAsCompanion(LivingEntity body, String key, DamageSource source) {
        MinecraftServer server = body.m_20194_();
        if (server == null) return;
        Entity killer = source.m_7639_();
        String by = killer == null ? "" : killer.m_7755_().getString();
        boolean ended = FighterPeople.died(server, key, now(server),
                server.m_129783_().m_46468_() / 24_000L, source.m_19385_(),
                body.m_9236_().m_46472_().m_135782_().toString(),
                body.m_20183_(), by, killer == null ? "" : killer.m_20148_().toString());
        CompanionPeople.putBlock(server, key, null);
        CompoundTag fell = new CompoundTag();
        fell.m_128356_("zeit", now(server));
        FighterPeople.putNamed(server, key, "begleiter_gefallen", fell);
        DMZSparking.LOGGER.info("[Fighters] {} fell as a companion at {} ({}{}){}.",
                key, body.m_20183_().m_123344_(), source.m_19385_(),
                by.isEmpty() ? "" : " by " + by,
                ended ? " - the record ends here" : "");
    }

    /**
     * Minutes a companion trained in the field: grows its power and, with
     * lessons on, lets it study. Returns the new power.
     */
    public static long companionTrained(MinecraftServer server, String key, long before, int minutes) {
        FighterRecord r = record(server, key);
        // Without a record or with no minutes, the power passed in is returned unchanged.
        if (r == null || minutes <= 0) return before;
        prepare(server, key, r);
        r.trainedMinutes += minutes;
        long after = KernRules.grow(before, minutes, 1, r.talent, Mentors.tempo(r), 25);
        grew(server, key, r, before, after, null);
        if (FighterConfig.lessons()) {
            study(server, key, r, minutes, false);
        }
        write(server, key, r);
        // The result is read back through power rather than taken from the grown value.
        return power(server, key);
    }

    /** Remembers the owner's saga era when it is known and has changed. */
    public static void noteOwnerEra(MinecraftServer server, String key, ServerPlayer owner) {
        FighterRecord r = owner == null ? null : record(server, key);
        Era own = owner == null ? null : SagaEras.own(owner);
        // Null and unknown eras never overwrite a remembered era.
        if (r != null && own != null && own != Era.UNKNOWN && own != r.ownerEra) {
            r.ownerEra = own;
            write(server, key, r);
        }
    }

    /** The power ceiling of a companion; its power when there is no record. */
    public static long companionCap(MinecraftServer server, String key) {
        FighterRecord r = record(server, key);
        long power = power(server, key);
        return r == null ? power : cap(server, key, r, power);
    }

    /** The power ceiling of a fighter; a fixed very high value when ceilings are off. */
    static long cap(MinecraftServer server, String key, FighterRecord r, long power) {
        // Without ceilings the cap is a fixed 10^18.
        if (FighterConfig.noCeiling()) return 1_000_000_000_000_000L;
        return FighterRules.cap(power,
                PowerScale.effective(r.anchor()),
                PowerScale.effective(FighterRules.anchor(worldEra(server))),
                potential(server, key));
    }

    //endregion

    //region growth

    /**
     * Catches up the growth for the time since the last reckoning, at most the
     * configured number of days; a full day away may bring a breakthrough.
     */
    static void reckon(MinecraftServer server, String key, FighterRecord r, FighterBody body) {
        long now = now(server);
        // Without an earlier reckoning nothing is caught up; the clock only starts.
        long from = r.reckoned == null ? now : r.reckoned;

        long before = power(server, key);
        boolean rival = r.players.values().stream().anyMatch(s -> s.rivalry.rematch());
        // Catch-up never covers more than the configured days, each of 24000 ticks.
        long most = FighterConfig.get(FighterConfig.CATCH_UP_DAYS) * 24_000L;
        long after = FighterConfig.noCeiling()
                ? KernRules.catchUp(before, now - from, most, rival, r.talent,
                        Mentors.tempo(r), 25)
                : FighterRules.catchUp(before, cap(server, key, r, before),
                        potential(server, key), now - from, most, Mentors.tempo(r), rival);

        if (FighterConfig.lessons()) {
            // Elapsed time is clamped to zero through the catch-up limit, so backwards time adds
            // nothing. A quarter of the minutes count: one day away is 24000 / 4 / 1200 = 5
            // minutes, and with tempo 150 that is 5 * 150 / 100 = 7 study minutes.
            long ticks = Math.max(0, Math.min(now - from, most));
            r.trainedMinutes += ticks / 4 / 1200L;
            study(server, key, r, (int) Math.min(Integer.MAX_VALUE,
                    ticks / 4 / 1200L * Mentors.tempo(r) / 100), false);
        }

        r.reckoned = now;
        grew(server, key, r, before, after, body);

        // A master's own training takes precedence, so at most one breakthrough comes from one
        // reckoning, and only after a full day away.
        if (r.rank == FighterRules.Rank.MASTER && now - from >= 24_000L) {
            breakthrough(server, key, r, "a master's days of training");
        } else if (r.mentor != null && FighterConfig.mentors()
                && now - from >= 24_000L) {
            breakthrough(server, key, r, "a master's lessons from " + r.mentor);
        }

        if (after != before) {
            DMZSparking.LOGGER.info("[Fighters] {} caught up {} ticks away{}: power {} -> {} (rank {}).",
                    key, now - from, rival ? " (training for a rematch)" : "",
                    before, after, r.rank);
        }
    }

    /** Grows the fighter for a slice of trained ticks with the given weight. */
    static void credit(MinecraftServer server, String key, FighterRecord r, FighterBody body,
                       long ticks, int weight) {
        // Slices too short for one tempo-scaled minute return before anything is counted and are
        // not carried over. 1199 ticks give 0 minutes, and so do 1200 ticks at tempo 50.
        int minutes = (int) Math.min(Integer.MAX_VALUE, ticks / 1200L * Mentors.tempo(r) / 100);
        if (minutes <= 0) return;
        long before = power(server, key);
        // Trained minutes count raw minutes without the tempo, while the ceiling path below grows
        // by tempo-scaled minutes.
        r.trainedMinutes += ticks / 1200L;
        long after = FighterConfig.noCeiling()
                ? KernRules.grow(before, (int) (ticks / 1200L), weight, r.talent,
                        Mentors.tempo(r), 25)
                : Growth.step(before, cap(server, key, r, before), minutes, weight,
                        potential(server, key));
        grew(server, key, r, before, after, body);
        if (FighterConfig.lessons()) {
            study(server, key, r, minutes * Math.max(1, weight), false);
        }
    }

    //endregion

    //region the server clock

    /**
     * Runs once a second: keeps or removes bodies, pairs fighters up, moves
     * journeys and mentors, places bodies near players and rolls for newcomers.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        long now = now(server);
        // Game time on a multiple of 20 makes one run per second.
        if (now % 20L != 0L) return;

        // Bodies stay while a player is near and they are not with a player; otherwise they are taken away.
        boolean on = FighterConfig.enabled();
        // Iterates over a copy so bodies can be removed during the loop.
        for (FighterBody body : new ArrayList<>(ACTIVE.values())) {
            if (body.m_213877_()) {
                // Removes only while the key still maps to this very body, so a newer body under
                // the same key stays.
                ACTIVE.remove(body.person(), body);
            } else if (on && nearestPlayer(body) != null
                    && !FighterPeople.withPlayer(server, body.person())) {
                // Every ten seconds the body's state is written back.
                if (now % 200L == 0L) writeBack(body, false);
            } else {
                // Taken away when fighters are off, no player is near, or the fighter is with a
                // player.
                takeBody(body);
            }
        }

        // When fighters are off, the bodies are still cleared above before returning.
        if (!on) return;
        // Every ten seconds: fighters pair up.
        if (now % 200L == 0L) pairUp(server);

        // Once a minute: journeys and mentors.
        if (now % 1200L == 0L) {
            journeys(server);
            Mentors.look(server);
        }

        // Each player is checked for newcomers at the configured interval.
        long every = FighterConfig.get(FighterConfig.CHECK_SECONDS) * 20L;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Every two seconds: place bodies near the player.
            if (now % 40L == 0L) presence(player);
            // A player seen for the first time only gets a next-check time, without a roll.
            Long next = NEXT_CHECK.get(player.m_20148_());
            if (next == null || now >= next) {
                NEXT_CHECK.put(player.m_20148_(), now + every);
                // The first check of a player only starts the clock; later ones roll.
                if (next != null) newcomer(player, player.m_217043_().m_188503_(100));
            }
        }

        Rivals.tick(server, now);
        FighterLife.tick(server, now);
    }

    /** All bodies currently in the world. */
    static Collection<FighterBody> bodies() {
        return ACTIVE.values();
    }

    /** The fighter's body in the world, or null when there is none. */
    static FighterBody body(String key) {
        FighterBody b = key == null ? null : ACTIVE.get(key);
        return b != null && !b.m_213877_() ? b : null;
    }

    /** The nearest player within reach of the body, spectators excluded. */
    private static ServerPlayer nearestPlayer(FighterBody body) {
        // Search radius is at least 128 blocks, otherwise reach plus 32: reach 200 searches 232.
        Player p = body.m_9236_().m_45930_(body, Math.max(128.0, FighterConfig.presenceReach() + 32.0));
        return p instanceof ServerPlayer sp && !sp.m_5833_() ? sp : null;
    }

    /** Bodies in the player's level within 160 blocks on both axes. */
    static int nearby(ServerPlayer player) {
        int n = 0;
        for (FighterBody body : ACTIVE.values()) {
            // A square of 160 blocks on each axis, not a circle, and only in the player's level.
            if (body.m_9236_() == player.m_9236_() && !body.m_213877_()
                    && Math.abs(body.m_20185_() - player.m_20185_()) <= 160.0
                    && Math.abs(body.m_20189_() - player.m_20189_()) <= 160.0) {
                n++;
            }
        }
        return n;
    }

    /** Places bodies and forces a newcomer check; returns what both did. */
    static String encounter(ServerPlayer player) {
        String set = presence(player);
        // A roll of -1 is passed to force the newcomer check.
        return set + "; " + newcomer(player, -1);
    }

    /** Places the bodies of fighters whose places lie near the player; returns what happened. */
    static String presence(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        ServerLevel level = player.m_284548_();
        String world = level.m_46472_().m_135782_().toString();
        int reach = FighterConfig.presenceReach();
        if (!FighterConfig.enabled() || !PLANETS.containsKey(world)
                || !FighterConfig.planet(world)
                || reach <= 0 || !player.m_6084_() || player.m_5833_()) {
            return "no bodies here";
        }
        // Off the overworld, no bodies while one of the prologues runs for the player.
        if (!"minecraft:overworld".equals(world) && (SaiyanPrologue.runs(player)
                || NamekPrologue.runs(player) || FrostPrologue.runs(player))) {
            return "a prologue runs";
        }

        int cap = FighterConfig.get(FighterConfig.NEARBY_CAP);
        List<String> set = new ArrayList<>();
        for (String key : FighterPeople.keys(server)) {
            // Fighters already placed, dead, not met in this dimension or with a player are
            // skipped.
            if (ACTIVE.containsKey(key) || !FighterPeople.alive(server, key)
                    || !FighterRules.metHere(
                    FighterPeople.dimension(server, key), world)
                    || FighterPeople.withPlayer(server, key)) continue;
            Long chunk = FighterPeople.chunk(server, key);
            if (chunk == null) continue;
            ChunkPos c = new ChunkPos(chunk);
            double dx = c.m_151390_() + 0.5 - player.m_20185_();
            double dz = c.m_151393_() + 0.5 - player.m_20189_();
            // Horizontal distance only, from the chunk's middle block.
            double d = Math.sqrt(dx * dx + dz * dz);

            // The middle of the fighter's chunk at the player's height; whether it counts depends on
            // distance, loading and how many bodies are already near.
            BlockPos centre = new BlockPos(c.m_151390_(), (int) player.m_20186_(), c.m_151393_());
            // Whether the centre position counts is only asked when the chunk is loaded.
            boolean loaded = level.m_7232_(c.f_45578_, c.f_45579_);
            if (!KernRules.present(d, reach, loaded, loaded && level.m_143340_(centre),
                    nearby(player), cap)) continue;

            EarthLanding.Spot spot = EarthLanding.nearestIn(level, player, centre, 6, true, Set.of(chunk));
            // A fighter without a landing spot, or whose spawn fails, is not listed.
            if (spot.at() == null || !spawn(server, level, key, spot, player)) continue;
            set.add(key);
        }
        return set.isEmpty() ? "nobody's place near" : "set " + set + " at their places";
    }

    //endregion

}
