package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.init.entities.ai.AiTier;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.living.SagaResident;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Drives the sparring fighters' fights on top of DragonMineZ's saga AI: the
 * phases of a fight, the combos each way opens, the ki technique of the
 * moment, reactions to a charging target and the paired moments between two
 * fighters. The {@code director} config toggles it.
 */
public final class CombatDirector {

    private CombatDirector() {
    }

    // ---- a fighter's state in the director ----
    public static final class Mind {
        /**
         * A value of -1 means no fight is running. tick() starts a fight when it sees -1, and
         * end() sets it back.
         */
        long start = -1L;
        double startY;
        /**
         * Starts at -1 before any fight, and end() resets it, so the first thinking tick of a
         * fight normally reopens the combos.
         */
        int phase = -1;
        /**
         * Starts null, so the first tick of the first fight always tunes.
         */
        FighterRules.Rank tuned;
        String pooled;
        boolean wasCasting;
        /** game time of the last reaction and the last senzu; far in the past until then */
        long reactedAt = Long.MIN_VALUE / 2;
        long senzuAt = Long.MIN_VALUE / 2;
        /** cooldown ledger — the skill id → gametime it was last used */
        final Map<String, Long> used = new HashMap<>();
        String last;
        // the paired moments — one beam duel and one climb per fighter
        SagaResident pairWith;
        long pairUntil;
        boolean dueled;
        boolean climbed;
    }

    // ---- a technique as the director casts it ----
    record Skill(DBSagasEntity.KiSkillType type, KernRules.Role role, int cooldown, float size) {
    }

    static final Skill BARRIER = new Skill(DBSagasEntity.KiSkillType.KI_BARRIER, KernRules.Role.BARRIER, 400, 1.0f);

    /**
     * The way → the combo pool it plays. Phase N opens the first N; BASIC
     * always comes first and AIR always sits last.
     */
    static final Map<KernRules.Archetype, DBSagasEntity.ComboType[]> COMBOS = Map.of(
            KernRules.Archetype.BRAWLER, new DBSagasEntity.ComboType[]{
                    DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.METEOR_COMBINATION,
                    DBSagasEntity.ComboType.RAPID_KICKS, DBSagasEntity.ComboType.AIR},
            KernRules.Archetype.ALLROUNDER, new DBSagasEntity.ComboType[]{
                    DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.RAPID_KICKS,
                    DBSagasEntity.ComboType.KI_CHARGE_ATTACK, DBSagasEntity.ComboType.AIR},
            KernRules.Archetype.KI_SHOOTER, new DBSagasEntity.ComboType[]{
                    DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.KI_CHARGE_ATTACK,
                    DBSagasEntity.ComboType.RAPID_KICKS, DBSagasEntity.ComboType.AIR});

    /** technique id → the DragonMineZ saga skill the director casts for it */
    static final Map<String, Skill> SKILLS = Map.ofEntries(
            Map.entry("ki_small", new Skill(DBSagasEntity.KiSkillType.KI_SMALL, KernRules.Role.BLAST, 60, 0.8f)),
            Map.entry("ki_blast", new Skill(DBSagasEntity.KiSkillType.KI_VOLLEY, KernRules.Role.VOLLEY, 120, 1.0f)),
            Map.entry("kamehameha", new Skill(DBSagasEntity.KiSkillType.KAMEHAMEHA, KernRules.Role.BEAM, 200, 1.4f)),
            Map.entry("galick_gun", new Skill(DBSagasEntity.KiSkillType.GALICK_GUN, KernRules.Role.BEAM, 200, 1.4f)),
            Map.entry("masenko", new Skill(DBSagasEntity.KiSkillType.MASENKO, KernRules.Role.BEAM, 180, 1.2f)),
            Map.entry("makkanko", new Skill(DBSagasEntity.KiSkillType.MAKANKOSAPPO, KernRules.Role.BEAM, 220, 1.0f)),
            Map.entry("final_flash", new Skill(DBSagasEntity.KiSkillType.FINAL_FLASH, KernRules.Role.BEAM, 260, 1.6f)),
            Map.entry("death_beam", new Skill(DBSagasEntity.KiSkillType.KI_LASER, KernRules.Role.BLAST, 100, 0.8f)),
            Map.entry("dodonpa", new Skill(DBSagasEntity.KiSkillType.DODONPA, KernRules.Role.BLAST, 110, 0.9f)),
            Map.entry("kienzan", new Skill(DBSagasEntity.KiSkillType.KIENZAN, KernRules.Role.BLAST, 160, 1.0f)),
            Map.entry("big_bang", new Skill(DBSagasEntity.KiSkillType.BIG_BANG, KernRules.Role.BLAST, 200, 1.4f)),
            Map.entry("supernova", new Skill(DBSagasEntity.KiSkillType.SUPERNOVA_COOLER, KernRules.Role.BLAST, 260, 1.8f)));

    // ---- the fighters the director currently drives ----

    private static final Set<SagaResident> THINKING = ConcurrentHashMap.newKeySet();

    /** how long the pair keeps its bond */
    static final long PAIR_MOST = 1200;

    /** is this fighter playing by the director's book right now? */
    public static boolean drives(final SagaResident body) {
        // Turning the config off stops driving at once, even for fighters that are still in
        // THINKING.
        return FighterConfig.director() && THINKING.contains(body);
    }

    /** one director tick for a fighter and its target; ends the fight when the target is gone */
    public static void tick(final SagaResident body, final Mind mind, final LivingEntity target,
                            final Profile p) {
        final long now = body.m_9236_().m_46467_();
        // A lost target or a disabled director ends a running fight. With no fight running, this
        // tick does nothing.
        if (target == null || !target.m_6084_() || target.m_9236_() != body.m_9236_()
                || !FighterConfig.director()) {
            if (mind.start >= 0) end(body, mind);
            return;
        }
        if (mind.start < 0) {
            // Removed or dead fighters are purged before counting, so they don't hold cap slots.
            THINKING.removeIf(b -> b.m_213877_() || !b.m_6084_());
            if (!KernRules.mayThink(THINKING.size(), FighterConfig.activeCap())) {
                return; // over the activation cap: the saga AI answers alone
            }
            THINKING.add(body);
            // A new fight clears the cooldown ledger, while reactedAt and senzuAt carry over from
            // earlier fights.
            mind.start = now;
            mind.startY = body.m_20186_();
            mind.phase = -1;
            mind.pooled = null;
            mind.used.clear();
            mind.last = null;
        }
        // Retuning happens only on a rank change. Flight therefore uses the known list as it was
        // at that moment, and learning a first technique alone doesn't enable it.
        if (mind.tuned != p.rank()) {
            tune(body, p.rank(), !p.known().isEmpty());
            mind.tuned = p.rank();
        }
        // a cast that just started is the pooled technique: ledger it as used
        final boolean casting = body.isCasting();
        // Only the rising edge of a cast counts, and it is booked to whatever is pooled at that
        // moment.
        if (casting && !mind.wasCasting && mind.pooled != null) {
            mind.used.put(mind.pooled, now);
            mind.last = mind.pooled;
        }
        mind.wasCasting = casting;
        // The height ceiling runs on every tick. Everything after the thinks gate runs only on
        // thinking ticks.
        ceiling(body, mind);
        if (!KernRules.thinks(now, body.m_19879_())) {
            return;
        }
        final long ticks = now - mind.start;
        // The max with 1 avoids dividing by zero, so health is a fraction of max health.
        final float health = body.m_21223_() / Math.max(1.0f, body.m_21233_());
        final int phase = KernRules.phase(ticks, health);
        final KernRules.Archetype way = KernRules.archetype(p.focus(), p.style());
        // Combos are reset only when the phase changes, not on every thinking tick.
        if (phase != mind.phase) {
            mind.phase = phase;
            combos(body, phase, way, p.rank());
        }
        final double distance = body.m_20270_(target);
        // at most one senzu every 100 ticks, when Fighters.eatSenzu decides to eat
        if (now - mind.senzuAt >= 100L && Fighters.eatSenzu(body, distance)) {
            mind.senzuAt = now;
        }
        // the opening is fists only
        pool(body, mind, KernRules.opening(ticks) ? List.of() : p.known(),
                distance, way, now);
        react(body, mind, target, p, way, distance, now);
        unstick(body, target, distance, now);
        pairMoments(body, mind, target, phase, distance);
    }

    /** AI tier, evasion, zanzoken and flight by rank */
    private static void tune(final SagaResident body, final FighterRules.Rank rank,
                             final boolean knowsKi) {
        switch (rank) {
            case ROOKIE -> {
                body.setAiTier(AiTier.NOVICE);
                body.setEvade(false, 100);
            }
            case TRAINED -> {
                body.setAiTier(AiTier.SMART);
                body.setEvade(true, 80);
            }
            case VETERAN -> {
                body.setAiTier(AiTier.ELITE);
                body.setEvade(true, 50);
                body.setZanzoken(1, 240);
            }
            case MASTER -> {
                body.setAiTier(AiTier.EXPERT);
                body.setEvade(true, 30);
                body.setZanzoken(2, 160);
            }
            default -> { }
        }
        // Flight needs at least one known technique and a rank of TRAINED or higher.
        body.setCanFly(knowsKi && rank.ordinal() >= FighterRules.Rank.TRAINED.ordinal());
    }

    /**
     * Opens the way's combo pool, phase by phase. A rookie, or a phase that
     * opens none, keeps only the basic combo.
     */
    private static void combos(final SagaResident body, final int phase, final KernRules.Archetype way,
                               final FighterRules.Rank rank) {
        int n = rank == FighterRules.Rank.ROOKIE ? 0 : KernRules.combos(phase, way);
        if (n <= 0) {
            body.setAllowedCombos(536870911, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC});
            return;
        }
        final DBSagasEntity.ComboType[] all = COMBOS.get(way);
        // Limiting n to the pool size means a large n takes the whole pool. For BRAWLER, n = 2
        // opens BASIC and METEOR_COMBINATION.
        final DBSagasEntity.ComboType[] open = Arrays.copyOf(all, Math.min(n, all.length));
        // from the third phase on the combos come quicker
        final int cuesFrom = phase >= 3 ? 120 : 200;
        body.setAllowedCombos(cuesFrom, open);
    }

    private static void pool(final SagaResident body, final Mind mind, final List<String> known,
                             final double distance, final KernRules.Archetype way, final long now) {
        final KernRules.Band band = KernRules.band(distance);
        String best = null;
        // Only a strictly positive score gets pooled. On a tie, the earlier id in known wins.
        int bestScore = 0;
        for (final String id : known) {
            final Skill s = SKILLS.get(id);
            if (s == null) {
                continue; // no saga skill for this technique
            }
            final Long at = mind.used.get(id);
            final int score = KernRules.score(s.role(), band, way,
                    FighterTechniques.PLAY.containsKey(id),
                    at == null ? -1 : now - at, id.equals(mind.last));
            if (score > bestScore) {
                bestScore = score;
                best = id;
            }
        }
        // An unchanged choice leaves the pool alone, so the skill's cooldown progress isn't reset
        // by re-adding it.
        if (Objects.equals(best, mind.pooled)) {
            return;
        }
        mind.pooled = best;
        // The pool holds at most the one pooled skill.
        body.getSkillPool().clear();
        if (best != null) {
            final Skill s = SKILLS.get(best);
            // the freshly pooled skill starts at half its cooldown
            body.addKiSkill(s.type(), s.cooldown(), s.size(), 0xFFE36B, 0xFFFFFF);
            final List<DBSagasEntity.KiSkill> pool = body.getSkillPool();
            if (!pool.isEmpty()) {
                // The skill just added is the last entry. A 200-tick kamehameha starts at 100.
                pool.get(pool.size() - 1).currentCooldown = s.cooldown() / 2;
            }
        }
    }

    // ---- answers to a target that is charging ----

    private static void react(final SagaResident body, final Mind mind, final LivingEntity target,
                              final Profile p, final KernRules.Archetype way, final double distance,
                              final long now) {
        // There are at least 60 ticks between reactions. reactedAt moves only when a reaction
        // other than NONE happens.
        if (now - mind.reactedAt < 60L) {
            return;
        }
        // A player counts as charging if either stats flag is set, and as false when the
        // capability is absent. A saga entity counts when charging or casting. Any other target
        // never counts.
        final boolean charging = target instanceof ServerPlayer player
                ? StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> {
                    return data.getStatus().isChargingKi() || data.getStatus().isActionCharging();
                }).orElse(false)
                : target instanceof DBSagasEntity saga && (saga.isCharge() || saga.isCasting());
        final Skill beam = knownBeam(p);
        final KernRules.Reaction r = KernRules.react(charging, way, beam != null, p.barrier(),
                distance, body.m_217043_().m_188503_(100));
        if (r == KernRules.Reaction.NONE) {
            return;
        }
        mind.reactedAt = now;
        switch (r) {
            // counter: blink to the target, combo on arrival
            case COUNTER -> {
                body.performTeleport(target);
                body.startComboAuto();
            }
            // answer with the fighter's own beam
            case BEAM -> cast(body, beam);
            case BARRIER -> cast(body, BARRIER);
            case RUSH -> {
                final Vec3 to = target.m_20182_().m_82546_(body.m_20182_()).m_82541_().m_82490_(1.1);
                // Vertical speed is at least 0.1, so a rush always lifts a little.
                body.m_20334_(to.f_82479_, Math.max(0.1, to.f_82480_), to.f_82481_);
                body.m_21573_().m_5624_(target, 1.6);
            }
            default -> { }
        }
        DMZSparking.LOGGER.debug("[Fighters] director: {} answers a charging {} with {}.",
                body.m_7755_().getString(), target.m_7755_().getString(), r);
    }

    /**
     * A null skill casts nothing, so BEAM with no known beam does nothing except start the 60-tick
     * lockout.
     */
    private static void cast(final SagaResident body, final Skill s) {
        if (s != null) {
            body.startSkillReactive(new DBSagasEntity.KiSkill(s.type().getId(),
                    s.cooldown(), s.size(), 0xFFE36B, 0xFFFFFF, 0xFFFFFF));
        }
    }

    private static Skill knownBeam(final Profile p) {
        Skill beam = null;
        for (final String id : p.known()) {
            final Skill s = SKILLS.get(id);
            if (s != null && s.role() == KernRules.Role.BEAM) {
                beam = s; // the last beam in the list wins
            }
        }
        return beam;
    }

    /** keeps the fighter from climbing too far above where the fight started */
    private static void ceiling(final SagaResident body, final Mind mind) {
        final double push = KernRules.ceiling(body.m_20186_() - mind.startY);
        // Below -0.5 the fighter is snapped to 32 blocks above the start and upward speed is cut
        // to zero. Between -0.5 and 0, push is added as a downward nudge.
        if (push < -0.5) {
            // far too high: set back to 32 blocks above the start and stop rising
            body.m_6034_(body.m_20185_(), mind.startY + 32.0, body.m_20189_());
            body.m_20334_(body.m_20184_().f_82479_, Math.min(0.0, body.m_20184_().f_82480_),
                    body.m_20184_().f_82481_);
        } else if (push < 0.0) {
            body.m_20256_(body.m_20184_().m_82520_(0.0, push, 0.0));
        }
    }

    /** the break-out: nothing has landed for a while */
    private static void unstick(final SagaResident body, final LivingEntity target,
                                final double distance, final long now) {
        // Ticks since the later of the two timestamps, clamped to 0..Integer.MAX_VALUE before the
        // int cast.
        final long quiet = body.f_19797_ - Math.max(body.m_21213_(), body.m_21215_());
        if (!KernRules.stuck(distance, (int) Math.max(0, Math.min((long) Integer.MAX_VALUE, quiet)))) {
            return;
        }
        // The options are tried in order: combo, then teleport, then a push built from the offset
        // to the target.
        if (body.isComboReady()) {
            body.startComboAuto();
        } else if (body.isZanzokenReady()) {
            body.performTeleport(target);
        } else {
            body.m_147240_(0.6, target.m_20185_() - body.m_20185_(), target.m_20189_() - body.m_20189_());
        }
    }

    // ================================== THE PAIRED MOMENTS ==================================
    // two paired fighters get at most one beam duel and one climb into the sky each.

    /** binds two fighters as partners; false if either is already bound or the director is off */
    static boolean pair(final FighterBody a, final FighterBody b) {
        // Both sides are checked before anything is written, so a one-sided bond is never made.
        if (!FighterConfig.director() || a.mind.pairWith != null || b.mind.pairWith != null) {
            return false;
        }
        final long until = a.m_9236_().m_46467_() + PAIR_MOST;
        a.mind.pairWith = b;
        b.mind.pairWith = a;
        a.mind.pairUntil = until;
        b.mind.pairUntil = until;
        // A new bond clears both flags, so a new pair may duel and climb once again.
        a.mind.dueled = b.mind.dueled = false;
        a.mind.climbed = b.mind.climbed = false;
        a.m_6710_(b);
        b.m_6710_(a);
        return true;
    }

    /** the live partner, or null (the bond dissolves once the partner is gone) */
    static SagaResident pairOf(final FighterBody body) {
        final SagaResident other = body.mind.pairWith;
        if (other == null || other.m_213877_() || !other.m_6084_()
                || other.m_9236_() != body.m_9236_()) {
            body.mind.pairWith = null;
            return null;
        }
        return other;
    }

    /**
     * A blow between partners: never more than 8% of the victim's max health,
     * and never below the yield mark at 30%.
     */
    static float pairBlow(final FighterBody victim, final float amount) {
        return pairBlowRule(victim.m_21233_(), victim.m_21223_(), amount);
    }

    /**
     * With max 100: at health 100 a 50 hit becomes 8, at 31 it becomes 1, and at 30 or below it
     * becomes 0. A 2 hit at full health stays 2.
     */
    static float pairBlowRule(final float max, final float health, final float amount) {
        final float floor = max * 0.3f;
        return Math.max(0.0f, Math.min(amount, Math.min(max * 0.08f, health - floor)));
    }

    /** one paired moment at most per tick, only against the partner */
    private static void pairMoments(final SagaResident body, final Mind mind,
                                    final LivingEntity target, final int phase, final double distance) {
        // Acts only when the target is this fighter's partner and is a FighterBody.
        if (mind.pairWith == null || mind.pairWith != target || !FighterConfig.beamDuels()
                || !(target instanceof FighterBody other)) {
            return;
        }
        final Mind them = other.mind;
        final Skill mine = beamOf(body);
        final Skill theirs = beamOf(other);
        // Only this fighter's dueled flag is checked, and both flags are set, so the partner can't
        // open a second duel.
        if (KernRules.beamDuel(mind.dueled,
                mine != null && theirs != null, distance, body.m_217043_().m_188503_(100))) {
            // both carry a beam: face each other and fire at once
            mind.dueled = them.dueled = true;
            body.m_21563_().m_24960_(other, 360.0f, 360.0f);
            other.m_21563_().m_24960_(body, 360.0f, 360.0f);
            cast(body, mine);
            cast(other, theirs);
            Fighters.bubble(body, "chat.dmzsparking.fighter.bubble.beam_duel", 90L);
            DMZSparking.LOGGER.info("[Fighters] {} and {} meet in a beam duel.",
                    body.m_7755_().getString(), other.m_7755_().getString());
        } else if (KernRules.climb(mind.climbed, phase, body.m_217043_().m_188503_(100))
                && body.canFly() && other.canFly()) {
            // both take off and rise together
            mind.climbed = them.climbed = true;
            body.setFlying(true);
            other.setFlying(true);
            body.m_20256_(body.m_20184_().m_82520_(0.0, 0.9, 0.0));
            other.m_20256_(other.m_20184_().m_82520_(0.0, 0.9, 0.0));
            Fighters.bubble(body, "chat.dmzsparking.fighter.bubble.climb", 90L);
            DMZSparking.LOGGER.info("[Fighters] {} and {} take their fight into the sky.",
                    body.m_7755_().getString(), other.m_7755_().getString());
        }
    }

    /** the last beam in the fighter's known list, or null */
    private static Skill beamOf(final SagaResident body) {
        // Anything that isn't a FighterBody has no known list and so no beam.
        if (!(body instanceof FighterBody f)) {
            return null;
        }
        Skill beam = null;
        for (final String id : f.known) {
            final Skill s = SKILLS.get(id);
            if (s != null && s.role() == KernRules.Role.BEAM) {
                beam = s;
            }
        }
        return beam;
    }

    private static void end(final SagaResident body, final Mind mind) {
        // The cooldown ledger and the pairing are left in place. The ledger is cleared when the
        // next fight starts.
        THINKING.remove(body);
        mind.start = -1;
        mind.phase = -1;
        mind.pooled = null;
        body.getSkillPool().clear();
        body.setAllowedCombos(536870911, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC});
    }

    /**
     * Checks that every technique has a director skill, every way opens a
     * sane combo pool and the partner blow rule holds.
     * @return problems (empty = sound)
     */
    static List<String> check() {
        final List<String> wrong = new ArrayList<>();
        for (final String id : FighterTechniques.PLAY.keySet()) {
            if (!SKILLS.containsKey(id)) {
                wrong.add("the technique " + id + " has no DragonMineZ saga skill for the director");
            }
        }
        // These ids must map even though they aren't PLAY techniques.
        for (final String id : List.of("ki_small", "ki_blast")) { // the plain ki tiers
            if (!SKILLS.containsKey(id)) {
                wrong.add("the plain ki " + id + " has no DragonMineZ saga skill for the director");
            }
        }
        for (final KernRules.Archetype a : KernRules.Archetype.values()) {
            final DBSagasEntity.ComboType[] c = COMBOS.get(a);
            // Each way needs at least four combos with BASIC first, because phase N opens the
            // first N.
            if (c == null || c.length < 4 || c[0] != DBSagasEntity.ComboType.BASIC) {
                wrong.add("the way " + a + " opens no combos from the basic one up");
            }
        }
        // the partner blow rule: ≤ 8% per blow, floor = yield (30%)
        if (Math.abs(pairBlowRule(100f, 100f, 50f) - 8f) > 0.001f
                || Math.abs(pairBlowRule(100f, 31f, 50f) - 1f) > 0.001f
                || pairBlowRule(100f, 30f, 50f) > 0.001f
                || Math.abs(pairBlowRule(100f, 100f, 2f) - 2f) > 0.001f) {
            wrong.add("a blow between two sparring fighters is not capped at 8 % and never below the yield mark");
        }
        return wrong;
    }

    /** what the director knows about a fighter */
    public record Profile(FighterRules.Rank rank, FighterRules.Style style,
                          FighterRules.Focus focus, List<String> known, boolean barrier) {
    }
}
