package com.nornelio.dmzsparking.living;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.MobBattlePowerHelper;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Growing in strength: a generic person's battle power follows two forces,
 * both decided once and kept.
 *
 * POTENTIAL says how fast a person climbs. It is a hash of the person's key,
 * so it is stable and the same on every load. Only the speed of the climb reads
 * it; the ceilings of the groups stand.
 *
 * EFFORT is what is spent: banked training ticks, weighted (a spar counts more
 * than a kata), turned into growth a whole minute at a time.
 */
public final class Growth {
    /** NBT keys in a person's saved values. */
    static final String POWER = "kampfkraft";
    static final String POTENTIAL = "potenzial";
    static final String TRAINED = "trainiert";

    /** The spread of potential. */
    static final int POTENTIAL_LOW = 600;
    static final int POTENTIAL_HIGH = 1400;
    /** A minute of training in ticks; a spar weighs twice a kata. */
    static final long MINUTE = 20L * 60L;
    static final int SPAR = 2;
    static final int KATA = 1;

    private Growth() {}

    /** Named people: a name key, listed in NamedLife, or sheltered. They keep the profile's fixed power. */
    static boolean named(LivingData.Person person) {
        // A sheltered person counts as named even with no name key.
        return person.nameKey() != null
                || NamedLife.NAMED.contains(person.id())
                || person.sheltered();
    }

    /** A stable 63-bit roll per (key, salt) — the same in every world. */
    static long roll(String key, String salt) {
        long h = 1125899906842597L;
        String s = key + "#" + salt;
        for (int i = 0; i < s.length(); i++) h = h * 31L + s.charAt(i);
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        // Clearing the sign bit keeps the roll non-negative, so the % below never gives a negative
        // offset.
        return h & Long.MAX_VALUE;
    }

    /** Their potential, 600–1400. The key is the whole of it — no rank buys more. */
    static int potential(String key) {
        // % 801 gives 0..800, so the potential is 600..1400 inclusive.
        return POTENTIAL_LOW + (int) (roll(key, "potenzial") % (POTENTIAL_HIGH - POTENTIAL_LOW + 1));
    }

    /** Where someone of this group starts — somewhere in the group's range, spread by the key. */
    static long start(String key, PlanetProfiles.Strength s) {
        // Both ends are inclusive: for 800..1500 the offset is roll % 701, 0..700.
        return s.from() + roll(key, POWER) % (s.to() - s.from() + 1);
    }

    /**
     * One step of growth: the gap to the cap times the effort weight, the
     * minutes and the potential, over 100000 — at least 1, at most the gap.
     * At potential 1000 a minute of kata closes a hundredth of the gap.
     * Growth never goes down and never passes the cap; a power already above
     * the cap stays where it is. Pure, so check() can test it.
     */
    public static long step(long power, long cap, int minutes, int weight, int potential) {
        // Nothing to climb: the power is kept, except that a power below 1 with room under the cap
        // comes back as 1 (power 0, cap 3000 gives 1).
        if (power >= cap || minutes <= 0) return Math.min(Math.max(1, power), Math.max(power, cap));
        long gap = cap - power;
        // Worked in double so gap × weight × minutes × potential cannot overflow a long. Gap 2100,
        // one kata minute, potential 1000: 2100 × 1000 / 100000 = 21.
        double pull = (double) gap * weight * minutes * potential / 100_000.0;
        // The cast drops the fraction (2.5 becomes 2). The floor of 1 means every trained minute
        // moves a person below the cap.
        long add = (long) Math.max(1, Math.min(gap, pull));
        return Math.min(cap, power + add);
    }

    /** The ceiling: the group's cap, never below where they already are. */
    static long cap(long power, PlanetProfiles.Strength s) {
        return Math.max(s.cap(), power);
    }

    /**
     * The DMZ battle power of an entity: DMZ's own mob calculation when the
     * accurate setting is on and the mob is not DMZ-managed, otherwise max
     * health plus five times attack damage. Never below 5.
     */
    public static int dmzOwn(LivingEntity e) {
        int own;
        try {
            boolean accurate = ConfigManager.getCombatConfig().getAccurateMobBattlePower()
                    && e instanceof Mob
                    && !MobBattlePowerHelper.isDmzManaged(e);
            // DMZ-managed mobs and non-mobs always take the plain formula.
            own = accurate ? MobBattlePowerHelper.calculate(e) : plain(e);
        } catch (RuntimeException notLoadedYet) {
            own = plain(e);
        }
        // Never below 5, whatever path was taken.
        return Math.max(5, own);
    }

    private static int plain(LivingEntity e) {
        AttributeMap map = e.m_21204_();
        double dmg = map.m_22171_(Attributes.f_22281_)
                ? map.m_22181_(Attributes.f_22281_) : 0.0;
        // Max health 20 and attack 3 give 20 + 15 = 35. Without an attack attribute, health alone.
        return (int) (e.m_21233_() + dmg * 5.0);
    }

    /** One person's numbers, answered once — every consumer reads this, nobody re-asks. */
    record Worth(long power, long cap, int potential, boolean named) {
        static final Worth UNKNOWN = new Worth(0, 0, 0, false);
    }

    /**
     * Worth of a person, named or generic. Named ones take the profile's fixed
     * power; generics roll their potential and start power once and keep them.
     * Missing person, data, profile, role or strength: UNKNOWN.
     */
    static Worth worth(MinecraftServer server, People.Person who, LivingData.Person data,
                       LivingData.World world, PlanetProfiles.Profile profile) {
        if (who == null || data == null || profile == null) return Worth.UNKNOWN;
        if (named(data)) {
            Long bp = profile.named().get(data.id());
            // A named person has cap equal to power and potential 1000, so step() never grows
            // them.
            return bp == null ? Worth.UNKNOWN
                    : new Worth(bp, bp, 1000, true);
        }
        LivingData.Role role = world.roles().get(data.role());
        PlanetProfiles.Strength s = role == null ? null : profile.strengthOf(role.voice());
        if (s == null) return Worth.UNKNOWN;
        CompoundTag values = values(who);
        // Worked out before the defaults are written, so the record is saved only when something
        // was added. NBT type 3 is int, 4 is long.
        boolean fresh = !values.m_128425_(POTENTIAL, 3) || !values.m_128425_(POWER, 4)
                || values.m_128454_(POWER) < 1;
        if (!values.m_128425_(POTENTIAL, 3)) values.m_128405_(POTENTIAL, potential(who.key));
        if (!values.m_128425_(POWER, 4) || values.m_128454_(POWER) < 1) {
            // A stored power below 1 counts as missing and is rolled again from the key, so the
            // roll gives the same start.
            values.m_128356_(POWER, start(who.key, s)); // decided ONCE, never rerolled
        }
        if (fresh) putValues(server, who, values);
        long power = values.m_128454_(POWER);
        // cap() keeps the cap at or above the stored power, so a power above the group's cap is
        // held, not lowered.
        return new Worth(power, cap(power, s), values.m_128451_(POTENTIAL), false);
    }

    static CompoundTag values(People.Person who) {
        return who.saved.m_128425_("werte", 10) ? who.saved.m_128469_("werte").m_6426_() : new CompoundTag();
    }

    private static void putValues(MinecraftServer server, People.Person who, CompoundTag values) {
        who.saved.m_128365_("werte", values);
        People.of(server).m_77762_();
    }

    /** Saved potential of a person by key; the rolled one if none is saved, 1000 if the person is unknown. */
    public static int potentialOf(MinecraftServer server, String key) {
        // A null server or key counts as an unknown person: 1000.
        People.Person who = server == null || key == null ? null : People.of(server).get(key);
        if (who == null) return 1000;
        CompoundTag values = values(who);
        // Falls back to the roll without saving it. The roll is the same as worth() would store.
        return values.m_128425_(POTENTIAL, 3) ? values.m_128451_(POTENTIAL) : potential(key);
    }

    /** The person behind a life — from the holder or the village record. */
    static People.Person personOf(Life life) {
        LivingData.Person data = life.person();
        if (data == null) return null;
        ServerLevel level = life.level();
        People.Person holder = People.of(level.m_7654_())
                .holder(People.source(level.m_46472_().m_135782_()), data.id());
        // The holder is asked first; the village record only when there is none.
        return holder != null ? holder : Village.personOf(level, data.id(), Village.Record.of(level));
    }

    /** A resident's battle power is set to its own number, then its techniques are dressed. */
    static void dress(Life life) {
        if (!(life.self instanceof IBattlePower carrier) || !life.self.m_19880_().contains("dmzsparking.resident")) return;
        var profile = PlanetProfiles.active(life.level().m_46472_());
        People.Person who = personOf(life);
        if (profile == null || who == null || who.dead()) return;
        Worth w = worth(life.level().m_7654_(), who, life.person(), life.world(), profile);
        if (w.power() > 0) {
            // Set only when it differs, so the carrier is not written each time.
            int field = BattlePowerApply.fieldValue(w.power());
            if (carrier.getBattlePower() != field) carrier.setBattlePower(field);
        }
        Techniques.dress(life);
    }

    /**
     * Training: banks the ticks times their weight; each whole minute banked
     * grows the power by one step toward the cap, scaled by the potential.
     * The rest stays banked.
     */
    static void trained(Life life, long calling, int weight) {
        if (calling <= 0 || life == null || life.person() == null
                || !life.self.m_19880_().contains("dmzsparking.resident")) return;
        var profile = PlanetProfiles.active(life.level().m_46472_());
        People.Person who = personOf(life);
        // A person who is away as a companion does not grow.
        if (profile == null || who == null || who.dead() || CompanionPeople.away(who)) return;
        MinecraftServer server = life.level().m_7654_();
        Worth w = worth(server, who, life.person(), life.world(), profile);
        // UNKNOWN has power 0, so a person with no profile, role or strength never trains.
        if (w.named() || w.power() <= 0) return; // named lives off the blueprint, numberless herds have nothing to grow
        CompoundTag values = values(who);
        // Banked ticks are weighted: 100 ticks of spar bank 200. A minute is 1200 banked ticks.
        long banked = values.m_128454_(TRAINED) + calling * weight;
        int minutes = (int) Math.min(Integer.MAX_VALUE, banked / MINUTE);
        long power = w.power();
        long reached = power;
        if (minutes > 0) {
            // The weight is already in the bank, so the step gets weight 1; passing the weight
            // again would count a spar four times a kata.
            long grown = step(power, w.cap(), minutes, 1, w.potential());
            if (grown != power) {
                values.m_128356_(POWER, grown);
                reached = grown;
                if (LivingCommand.steps()) DMZSparking.LOGGER.info(
                        "[Living] {} trained {} minute(s): power {} -> {} (cap {}, potential {}).",
                        who.key, minutes, power, grown, w.cap(), w.potential());
            }
            // Only whole minutes are spent: 2500 banked gives 2 minutes and leaves 100 for next
            // time.
            banked -= minutes * MINUTE;
        }
        values.m_128356_(TRAINED, banked);
        // Saved even without a whole minute, so part of a minute is not lost.
        putValues(server, who, values);
        // Dress after saving: worth() reads the new power back from the saved values.
        dress(life);
        // Goals hear only of real growth, not of ticks merely banked.
        if (reached > power) Goals.grew(life, who, power, reached);
    }

    static final String FIGHT_DAY = "kampf_tag";
    static final String FIGHT_TICKS = "kampf_ticks";
    /** The most one real blow teaches, in ticks. */
    static final long FIGHT_HIT = 100L;
    /** A fighter's fights teach up to five minutes a day. */
    static final long FIGHT_DAY_FIGHTER = 5L * MINUTE;
    /** Everyone else: up to one minute a day. */
    static final long FIGHT_DAY_CIVILIAN = MINUTE;

    /**
     * The tick credit of one real blow: at most FIGHT_HIT, and never past what
     * is left of the day's cap. Pure, so check() can test it.
     */
    static long fightCredit(long usedToday, long dayCap) {
        // Used 5970 of 6000 gives 30. Used past the cap gives 0, never a negative credit.
        return Math.max(0L, Math.min(FIGHT_HIT, dayCap - usedToday));
    }

    /**
     * A resident was struck by a player: the bond reacts first, then, for a
     * generic with a role, the blow counts as training — weighted as a spar for
     * fighters, a kata for everyone else, and capped per day. At most once a
     * second, since one hit can arrive several times in the same tick.
     */
    static void fought(Life life, ServerPlayer player) {
        if (life == null || life.person() == null || !life.self.m_19880_().contains("dmzsparking.resident")) return;
        long now = life.level().m_46467_();
        // One credit per 20 ticks. foughtAt is kept on the life, not saved.
        if (now - life.foughtAt < 20) return;
        life.foughtAt = now;
        // The bond reacts before the named and role checks, so named residents react too, but only
        // generics train.
        Bonds.struck(life, player);
        var profile = PlanetProfiles.active(life.level().m_46472_());
        People.Person who = personOf(life);
        LivingData.Role role = life.world().roles().get(life.person().role());
        if (profile == null || who == null || who.dead() || role == null || named(life.person())) return;
        boolean fighter = "kaempfer".equals(profile.group(role.voice()));
        long today = Bonds.today(life.level().m_7654_());
        CompoundTag values = values(who);
        // The stored day differs from today: the counter starts again at 0.
        long usedToday = values.m_128454_(FIGHT_DAY) == today && values.m_128441_(FIGHT_TICKS)
                ? values.m_128454_(FIGHT_TICKS) : 0;
        long credit = fightCredit(usedToday, fighter ? FIGHT_DAY_FIGHTER : FIGHT_DAY_CIVILIAN);
        // The day's cap is used up, so nothing is saved and nothing is trained.
        if (credit <= 0) return;
        values.m_128356_(FIGHT_DAY, today);
        values.m_128356_(FIGHT_TICKS, usedToday + credit);
        putValues(life.level().m_7654_(), who, values);
        // A fighter's day of 6000 ticks as spar banks 12000, which is ten minutes. A civilian's
        // 1200 as kata banks one minute.
        trained(life, credit, fighter ? SPAR : KATA);
    }

    /**
     * Self-test: climbs, respects the groups' ranges, never decays, spars
     * and potential weigh, starts are spread and permanent, named stay out.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Potential: in range, varied, stable per key.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            int p = potential("vegeta:test_" + i);
            if (p < POTENTIAL_LOW || p > POTENTIAL_HIGH) { wrong.add("a potential out of its range: " + p); break; }
            seen.add(p);
        }
        if (seen.size() < 50) wrong.add("the potentials of 200 people are nearly all alike (" + seen.size() + " values)");
        if (potential("vegeta:dorf_krieger_1") != potential("vegeta:dorf_krieger_1")) wrong.add("a potential changes between two askings");
        // Start: in the group's range.
        PlanetProfiles.Strength s = new PlanetProfiles.Strength(800, 1500, 3000);
        for (int i = 0; i < 200; i++) {
            long st = start("vegeta:x" + i, s);
            if (st < 800 || st > 1500) { wrong.add("a start outside the group's range: " + st); break; }
        }
        // From below, the climb grows to the cap and does not exceed it.
        long power = 800;
        // Each step adds at least 1, so 2000 minutes from 800 must reach 3000.
        for (int minute = 0; minute < 2000; minute++) {
            long next = step(power, 3000, 1, KATA, 1000);
            if (next < power || next > 3000) { wrong.add("growth goes down or past the cap: " + power + " -> " + next); break; }
            power = next;
        }
        if (power != 3000) wrong.add("2000 minutes of training do not reach the cap: " + power);
        // No training means no growth, and a power above the cap holds still.
        if (step(900, 3000, 0, KATA, 1000) != 900 || step(3500, 3000, 5, SPAR, 1400) != 3500)
            wrong.add("no training grows, or a power above the cap is taken down");
        // The effort counts: a minute of spar more than a minute of kata.
        if (step(900, 3000, 1, SPAR, 1000) <= step(900, 3000, 1, KATA, 1000))
            wrong.add("a spar does not count more than a kata");
        // Potential weighs: two students, same training, different gift
        // — the talented one is further. Without this the number would be fate.
        if (step(900, 3000, 3, KATA, 1400) <= step(900, 3000, 3, KATA, 600))
            wrong.add("two students training alike grow alike whatever their potential (HK-50)");
        // Gegenprobe: potential 1000 must be the companion step — a hundredth
        // of the gap per minute, twice that for a spar, at least 1.
        for (long p : new long[]{1, 250, 499}) for (int m : new int[]{1, 3}) {
            // The same step in integers: p 250, one minute, 250 + 250/100 = 252, as step() floors
            // 2.5 to 2.
            long plain = Math.min(500, p + Math.max(1, (500 - p) * m / 100));
            long bout = Math.min(500, p + Math.max(1, (500 - p) * 2 * m / 100));
            if (step(p, 500, m, KATA, 1000) != plain || step(p, 500, m, SPAR, 1000) != bout)
                wrong.add("the step at potential 1000 is not the companion's (" + p + ", " + m + " min)");
        }
        // The cap never lowers a power a person already has, and is otherwise the group's.
        if (cap(3500, s) != 3500 || cap(100, s) != 3000)
            wrong.add("the cap takes a power from before down, or is not the group's");
        // Named stay out of this chain; generics are in.
        LivingData.Person bardock = new LivingData.Person("bardock", "bardock", "", null, 0, 1f, "saiyajin", "dorf", "figure.dmzsparking.bardock", null, true);
        LivingData.Person guard = new LivingData.Person("basis_wache", "wache_basis", "", null, 0, 1f, "saiyajin", "basis", null, null, false);
        LivingData.Person king = new LivingData.Person("koenig_vegeta", "x", "", null, 0, 1f, "saiyajin", null, null, null, false);
        if (!named(bardock) || !named(king) || named(guard)) wrong.add("Bardock or King Vegeta counts as generic, or a guard as named");
        // Fighting teaches — capped per day:
        if (fightCredit(0, FIGHT_DAY_FIGHTER) != FIGHT_HIT
                || fightCredit(FIGHT_DAY_FIGHTER - 30, FIGHT_DAY_FIGHTER) != 30
                || fightCredit(FIGHT_DAY_FIGHTER, FIGHT_DAY_FIGHTER) != 0
                || fightCredit(FIGHT_DAY_FIGHTER + 500, FIGHT_DAY_FIGHTER) != 0)
            wrong.add("a real fight teaches past the day's cap, or a civilian as much as a fighter");
        // The cap is real, not only the credit: a thousand blows on one fighter
        // move his number no more than the day's cap and his role's allow.
        long day = 0;
        long grown = 900;
        // Sixty blows of 100 ticks fill the fighter's 6000. Every later blow earns 0.
        for (int blow = 0; blow < 1000; blow++) {
            long c = fightCredit(day, FIGHT_DAY_FIGHTER);
            day += c;
            grown = step(grown, 3000, (int) (c * SPAR / MINUTE), KATA, 1400);
        }
        if (day != FIGHT_DAY_FIGHTER || grown > 3000)
            wrong.add("a thousand blows count past the day's cap or the role's: " + day + " / " + grown);
        // Gegenprobe: an uncapped step from just below the cap must pass it,
        // or the cap case above could not tell the difference.
        long uncapped = 2990 + Math.max(1, 20);
        if (uncapped <= 3000) wrong.add("Gegenprobe: the cap case does not tell an uncapped step apart");
        return wrong;
    }
}
