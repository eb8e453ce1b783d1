// Stand-in for DragonMineZ's com.dragonminez.server.world.tournament.Tournament (DragonMineZ can't be had here).
package com.dragonminez.server.world.tournament;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TournamentDefinition;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.TournamentPackets;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.structure.helper.DMZStructures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

/** DragonMineZ's tournaments: brackets, runs, their saved progress and the bout bookkeeping. */
public class Tournament {

    /** The seeds, qualifier winners and the title chain (semifinalist, finalist, champion) of one tournament. */
    public static class Bracket {
        private static final String PLAYER = "player:";

        private String tournamentId = "";
        private String format = "BRACKET";
        private int round;
        private boolean eliminated;
        private boolean completed;
        private String semifinalist = "";
        private String finalist = "";
        private String champion = "";
        private final Map<String, Integer> sources = new LinkedHashMap<>();
        private final List<String> seeds = new ArrayList<>();
        /** Winners per round, by match index. */
        private final Map<Integer, Map<Integer, String>> winners = new HashMap<>();

        public static String slotFor(UUID player) {
            return PLAYER + player;
        }

        public static boolean isPlayerSlot(String slot) {
            return slot != null && slot.startsWith(PLAYER);
        }

        /**
         * Picks the fighter for a chosen entity id and adds it to {@code used}. An empty choice gives "";
         * so does a "#tag" pool, whose members the stand-in has no registry to read.
         */
        public static String resolveFighter(String entity, Set<String> used, Random random) {
            if (entity == null || entity.isEmpty() || entity.startsWith("#")) return "";
            used.add(entity);
            return entity;
        }

        public static Bracket load(CompoundTag tag) {
            Bracket b = new Bracket();
            b.tournamentId = tag.m_128461_("tournament");
            b.format = tag.m_128461_("format");
            b.round = tag.m_128451_("round");
            b.eliminated = tag.m_128471_("eliminated");
            b.completed = tag.m_128471_("completed");
            b.semifinalist = tag.m_128461_("semifinalist");
            b.finalist = tag.m_128461_("finalist");
            b.champion = tag.m_128461_("champion");
            ListTag sourceList = tag.m_128437_("sources", 10);
            for (int i = 0; i < sourceList.size(); i++) {
                CompoundTag one = sourceList.m_128728_(i);
                b.sources.put(one.m_128461_("id"), one.m_128451_("source"));
            }
            ListTag seedList = tag.m_128437_("seeds", 10);
            for (int i = 0; i < seedList.size(); i++) b.seeds.add(seedList.m_128728_(i).m_128461_("id"));
            ListTag winnerList = tag.m_128437_("winners", 10);
            for (int i = 0; i < winnerList.size(); i++) {
                CompoundTag one = winnerList.m_128728_(i);
                b.winners.computeIfAbsent(one.m_128451_("round"), k -> new HashMap<>())
                        .put(one.m_128451_("match"), one.m_128461_("id"));
            }
            return b;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("tournament", tournamentId);
            tag.m_128359_("format", format);
            tag.m_128405_("round", round);
            tag.m_128379_("eliminated", eliminated);
            tag.m_128379_("completed", completed);
            tag.m_128359_("semifinalist", semifinalist);
            tag.m_128359_("finalist", finalist);
            tag.m_128359_("champion", champion);
            ListTag sourceList = new ListTag();
            for (Map.Entry<String, Integer> e : sources.entrySet()) {
                CompoundTag one = new CompoundTag();
                one.m_128359_("id", e.getKey());
                one.m_128405_("source", e.getValue());
                sourceList.add(one);
            }
            tag.m_128365_("sources", sourceList);
            ListTag seedList = new ListTag();
            for (String seed : seeds) {
                CompoundTag one = new CompoundTag();
                one.m_128359_("id", seed);
                seedList.add(one);
            }
            tag.m_128365_("seeds", seedList);
            ListTag winnerList = new ListTag();
            for (Map.Entry<Integer, Map<Integer, String>> r : winners.entrySet()) {
                for (Map.Entry<Integer, String> m : r.getValue().entrySet()) {
                    CompoundTag one = new CompoundTag();
                    one.m_128405_("round", r.getKey());
                    one.m_128405_("match", m.getKey());
                    one.m_128359_("id", m.getValue());
                    winnerList.add(one);
                }
            }
            tag.m_128365_("winners", winnerList);
            return tag;
        }

        public String getTournamentId() { return tournamentId; }

        public List<String> getSeeds() { return seeds; }

        public int size() { return seeds.size(); }

        public int getRound() { return round; }

        public String getSemifinalist() { return semifinalist; }

        public String getFinalist() { return finalist; }

        public String getChampion() { return champion; }

        public boolean hasFinalist() { return finalist != null && !finalist.isEmpty(); }

        public boolean isActive() { return !completed && !eliminated; }

        public boolean isCompleted() { return completed; }

        /** True when a computer fighter (not a player, not a bye) sits among the seeds. */
        public boolean hasContenders() {
            for (String seed : seeds) if (seed != null && !seed.isEmpty() && !isPlayerSlot(seed)) return true;
            return false;
        }

        /** The strength index a chosen computer fighter came with, or -1. */
        public int sourceOf(String slot) {
            Integer source = sources.get(slot);
            return source == null ? -1 : source;
        }

        /** Number of qualifier rounds that narrow the seeds down to one. */
        public int qualifierRounds() {
            int rounds = 0;
            for (int n = seeds.size(); n > 1; n = (n + 1) / 2) rounds++;
            return rounds;
        }

        public boolean isQualifierRound(int r) { return r < qualifierRounds(); }

        public int semiRound() { return qualifierRounds(); }

        public int finalistRound() { return semiRound() + 1; }

        public int finalRound() { return semiRound() + (hasFinalist() ? 2 : 1); }

        public int pairCount(int r) {
            if (isQualifierRound(r)) {
                int n = seeds.size();
                for (int i = 0; i < r; i++) n = (n + 1) / 2;
                return (n + 1) / 2;
            }
            return r <= finalRound() ? 1 : 0;
        }

        String winner(int r, int m) {
            Map<Integer, String> w = winners.get(r);
            String s = w == null ? null : w.get(m);
            return s == null ? "" : s;
        }

        /** The two slots of a match. */
        public String[] matchSlots(int r, int m) {
            if (isQualifierRound(r)) {
                if (r == 0) {
                    String a = 2 * m < seeds.size() ? seeds.get(2 * m) : "";
                    String b = 2 * m + 1 < seeds.size() ? seeds.get(2 * m + 1) : "";
                    return new String[]{a, b};
                }
                return new String[]{winner(r - 1, 2 * m), winner(r - 1, 2 * m + 1)};
            }
            String lastWinner = r == 0 ? (seeds.isEmpty() ? "" : seeds.get(0)) : winner(r - 1, 0);
            if (r == semiRound()) return new String[]{lastWinner, semifinalist};
            if (hasFinalist() && r == finalistRound()) return new String[]{lastWinner, finalist};
            return new String[]{lastWinner, champion};
        }

        public List<String> winnersOf(int r) {
            Map<Integer, String> w = winners.get(r);
            return w == null ? new ArrayList<>() : new ArrayList<>(new java.util.TreeMap<>(w).values());
        }

        /** The first match of the round without a winner (pairCount when all are decided). */
        public int nextMatchIndex(int r) {
            int count = pairCount(r);
            for (int m = 0; m < count; m++) if (winner(r, m).isEmpty()) return m;
            return count;
        }

        public void recordWinner(int match, String slot) {
            winners.computeIfAbsent(round, k -> new HashMap<>()).put(match, slot);
        }

        public void advanceRound() {
            round++;
            if (round > finalRound()) completed = true;
        }

        public void eliminate() {
            eliminated = true;
        }
    }

    /** One tournament being run: its participants, phase, ring and bracket. */
    public static class Run {
        public enum Phase { RULES, BOUT, INTERMISSION, FINISHED }

        private String tournamentId = "";
        private UUID partyId;
        private final List<UUID> participants = new ArrayList<>();
        private final Set<UUID> eliminated = new LinkedHashSet<>();
        private final Set<UUID> accepted = new LinkedHashSet<>();
        private final Set<UUID> declined = new LinkedHashSet<>();
        private final Set<UUID> ready = new LinkedHashSet<>();
        private Bracket bracket = new Bracket();
        private UUID activeFighter;
        private UUID activeRival;
        private UUID standingOpponent;
        private Phase phase = Phase.RULES;
        private long phaseDeadline;
        private boolean revealed;
        private boolean finished;
        private BlockPos ringCentre;
        private String dimension = "minecraft:overworld";

        private static List<UUID> uuids(CompoundTag tag, String key) {
            List<UUID> out = new ArrayList<>();
            ListTag list = tag.m_128437_(key, 10);
            for (int i = 0; i < list.size(); i++) out.add(list.m_128728_(i).m_128342_("id"));
            return out;
        }

        private static ListTag uuids(Collection<UUID> ids) {
            ListTag list = new ListTag();
            for (UUID id : ids) {
                CompoundTag one = new CompoundTag();
                one.m_128362_("id", id);
                list.add(one);
            }
            return list;
        }

        public static Run load(CompoundTag tag) {
            Run run = new Run();
            run.tournamentId = tag.m_128461_("tournament");
            run.partyId = tag.m_128403_("party") ? tag.m_128342_("party") : null;
            run.participants.addAll(uuids(tag, "participants"));
            run.eliminated.addAll(uuids(tag, "eliminated"));
            run.accepted.addAll(uuids(tag, "accepted"));
            run.declined.addAll(uuids(tag, "declined"));
            run.ready.addAll(uuids(tag, "ready"));
            run.bracket = Bracket.load(tag.m_128469_("bracket"));
            run.activeFighter = tag.m_128403_("active") ? tag.m_128342_("active") : null;
            run.activeRival = tag.m_128403_("rival") ? tag.m_128342_("rival") : null;
            run.standingOpponent = tag.m_128403_("opponent") ? tag.m_128342_("opponent") : null;
            String phase = tag.m_128461_("phase");
            try {
                run.phase = phase.isEmpty() ? Phase.RULES : Phase.valueOf(phase);
            } catch (IllegalArgumentException unknown) {
                run.phase = Phase.RULES;
            }
            run.phaseDeadline = tag.m_128454_("phaseDeadline");
            run.revealed = tag.m_128471_("revealed");
            run.finished = tag.m_128471_("finished");
            if (tag.m_128441_("ringX"))
                run.ringCentre = new BlockPos(tag.m_128451_("ringX"), tag.m_128451_("ringY"), tag.m_128451_("ringZ"));
            if (tag.m_128441_("dimension")) run.dimension = tag.m_128461_("dimension");
            return run;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("tournament", tournamentId);
            if (partyId != null) tag.m_128362_("party", partyId);
            tag.m_128365_("participants", uuids(participants));
            tag.m_128365_("eliminated", uuids(eliminated));
            tag.m_128365_("accepted", uuids(accepted));
            tag.m_128365_("declined", uuids(declined));
            tag.m_128365_("ready", uuids(ready));
            tag.m_128365_("bracket", bracket.save());
            if (activeFighter != null) tag.m_128362_("active", activeFighter);
            if (activeRival != null) tag.m_128362_("rival", activeRival);
            if (standingOpponent != null) tag.m_128362_("opponent", standingOpponent);
            tag.m_128359_("phase", phase.name());
            tag.m_128356_("phaseDeadline", phaseDeadline);
            tag.m_128379_("revealed", revealed);
            tag.m_128379_("finished", finished);
            if (ringCentre != null) {
                tag.m_128405_("ringX", ringCentre.m_123341_());
                tag.m_128405_("ringY", ringCentre.m_123342_());
                tag.m_128405_("ringZ", ringCentre.m_123343_());
            }
            tag.m_128359_("dimension", dimension);
            return tag;
        }

        public String getTournamentId() { return tournamentId; }

        public UUID getPartyId() { return partyId; }

        public List<UUID> getParticipants() { return participants; }

        public boolean isAlive(UUID player) { return participants.contains(player) && !eliminated.contains(player); }

        public void eliminate(UUID player) {
            eliminated.add(player);
            boolean anyLeft = false;
            for (UUID p : participants) anyLeft |= !eliminated.contains(p);
            if (!anyLeft) finished = true;
        }

        public Bracket getBracket() { return bracket; }

        public Phase getPhase() { return phase; }

        public void setPhase(Phase phase) {
            this.phase = phase;
            if (phase == Phase.FINISHED) finished = true;
        }

        public long getPhaseDeadline() { return phaseDeadline; }

        public void setPhaseDeadline(long deadline) { this.phaseDeadline = deadline; }

        public UUID getActiveFighter() { return activeFighter; }

        public void setActiveFighter(UUID fighter) { this.activeFighter = fighter; }

        public UUID getActiveRival() { return activeRival; }

        public void setActiveRival(UUID rival) { this.activeRival = rival; }

        public UUID getStandingOpponent() { return standingOpponent; }

        public void setStandingOpponent(UUID opponent) { this.standingOpponent = opponent; }

        public boolean isFinished() { return finished; }

        public void finish() { finished = true; }

        public BlockPos getRingCentre() { return ringCentre; }

        public ResourceKey<Level> getDimension() {
            return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimension));
        }

        public boolean involves(UUID player) {
            return participants.contains(player) || player.equals(activeRival) || player.equals(standingOpponent);
        }
    }

    /** The runs of a world, kept with the overworld's saved data. */
    public static class Progress extends SavedData {
        public static final String NAME = "dragonminez_tournaments";
        private final Map<String, Run> runs = new LinkedHashMap<>();

        public static Progress get(ServerLevel level) {
            MinecraftServer server = level.m_7654_();
            ServerLevel home = server != null && server.m_129783_() != null ? server.m_129783_() : level;
            return home.m_8895_().m_164861_(Progress::load, Progress::new, NAME);
        }

        public static Progress load(CompoundTag tag) {
            Progress p = new Progress();
            ListTag list = tag.m_128437_("runs", 10);
            for (int i = 0; i < list.size(); i++) {
                Run run = Run.load(list.m_128728_(i));
                p.runs.put(run.getTournamentId(), run);
            }
            return p;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Run run : runs.values()) list.add(run.save());
            tag.m_128365_("runs", list);
            return tag;
        }

        public Run getRun(String tournamentId) {
            return runs.get(tournamentId);
        }

        public void putRun(Run run) {
            runs.put(run.getTournamentId(), run);
            m_77762_();
        }

        public void removeRun(String tournamentId) {
            if (runs.remove(tournamentId) != null) m_77762_();
        }

        /** The unfinished run the player takes part in (and is still in), or null. */
        public Run runOf(UUID player) {
            for (Run run : runs.values()) if (!run.isFinished() && run.isAlive(player)) return run;
            return null;
        }

        public List<Run> activeRuns() {
            List<Run> out = new ArrayList<>();
            for (Run run : runs.values()) if (!run.isFinished()) out.add(run);
            return out;
        }

        /** The game's loop: a run whose entrants are all out ends and is removed. */
        public void tick() {
            for (Run run : List.copyOf(runs.values())) {
                if (run.getParticipants().stream().anyMatch(run::isAlive)) continue;
                run.finish();
                removeRun(run.getTournamentId());
                for (UUID id : run.getParticipants()) Manager.setEntered(id, false);
            }
        }
    }

    /** Who is fighting a bout, the grace after a bout starts, and which mob belongs to which fighter. */
    public static class Manager {
        /** Fighters in a bout, with the game time their grace ends. */
        private static final Map<UUID, Long> FIGHTING = new ConcurrentHashMap<>();
        /** Opponent mob -> the fighter it was summoned against. */
        private static final Map<UUID, UUID> OWNERS = new ConcurrentHashMap<>();
        /** Player-vs-player pairs: each fighter's rival. */
        private static final Map<UUID, UUID> RIVALS = new ConcurrentHashMap<>();
        private static final Set<UUID> ENTERED = ConcurrentHashMap.newKeySet();
        private static final Set<UUID> KNOCKED_OUT = ConcurrentHashMap.newKeySet();
        private static final Random RANDOM = new Random();

        public static void startBout(UUID fighter, UUID rival, long graceUntil) {
            FIGHTING.put(fighter, graceUntil);
            if (rival != null) {
                FIGHTING.put(rival, graceUntil);
                RIVALS.put(fighter, rival);
                RIVALS.put(rival, fighter);
            }
        }

        public static void endBout(UUID fighter) {
            FIGHTING.remove(fighter);
            UUID rival = RIVALS.remove(fighter);
            if (rival != null) {
                RIVALS.remove(rival);
                FIGHTING.remove(rival);
            }
        }

        public static void setOwner(UUID mob, UUID fighter) {
            OWNERS.put(mob, fighter);
        }

        public static void setEntered(UUID player, boolean entered) {
            if (entered) ENTERED.add(player); else ENTERED.remove(player);
        }

        public static boolean isFighting(UUID player) {
            return player != null && FIGHTING.containsKey(player);
        }

        public static boolean isInGrace(UUID player, long now) {
            Long until = FIGHTING.get(player);
            return until != null && now < until;
        }

        public static boolean isEntered(ServerPlayer player) {
            return player != null && (ENTERED.contains(player.m_20148_()) || FIGHTING.containsKey(player.m_20148_()));
        }

        public static boolean arePvpRivals(UUID a, UUID b) {
            return a != null && b != null && b.equals(RIVALS.get(a));
        }

        public static UUID ownerOf(Entity entity) {
            return entity == null ? null : OWNERS.get(entity.m_20148_());
        }

        public static boolean wasKnockedOut(UUID player) {
            return KNOCKED_OUT.contains(player);
        }

        /** The player lost the bout by knock-out. */
        public static void knockOut(ServerPlayer player) {
            if (player == null) return;
            UUID id = player.m_20148_();
            KNOCKED_OUT.add(id);
            endBout(id);
            System.out.println("[DragonMineZ] " + id + " is knocked out of the tournament bout.");
        }

        /** The fighter's computer opponent is knocked out; the mob leaves. */
        public static void knockOutOpponent(Entity opponent) {
            if (opponent == null) return;
            UUID owner = OWNERS.remove(opponent.m_20148_());
            if (owner != null) FIGHTING.remove(owner);
            opponent.m_146870_();
        }

        /** The fighter data for a slot: the definition's own named fighter, or a plain one for the slot. */
        public static TournamentDefinition.Fighter fighterFor(TournamentDefinition def, Bracket bracket, String slot) {
            if (def != null) {
                List<TournamentDefinition.Fighter> named = new ArrayList<>(def.getContenders());
                named.add(def.getChampion());
                named.add(def.getSemifinalist());
                if (def.hasFinalist()) named.add(def.getFinalist());
                for (TournamentDefinition.Fighter f : named)
                    if (f != null && slot.equals(f.getEntityId())) return f;
            }
            TournamentDefinition.Fighter f = new TournamentDefinition.Fighter();
            f.setEntityId(slot);
            return f;
        }

        /** Draws the next bout of the run: the slots of the next undecided match of its round. */
        public static String[] nextBout(Run run) {
            Bracket b = run.getBracket();
            if (!b.isActive()) return null;
            int r = b.getRound();
            int next = b.nextMatchIndex(r);
            if (next >= b.pairCount(r)) return null;
            run.setPhase(Run.Phase.BOUT);
            return b.matchSlots(r, next);
        }

        /** How long after a bout is staged its fighters are not judged out of the ring. */
        static final long GRACE_TICKS = 60;

        /**
         * Stages a bout in the run's ring: the player of the first slot on its west side, his rival (a
         * player, or the computer fighter made with its values, scaled for the round) on its east side,
         * facing each other, for the definition's match time. False when the computer fighter cannot be made.
         */
        static boolean stage(ServerLevel level, Run run, TournamentDefinition def, String first, String second, long now) {
            MinecraftServer server = level.m_7654_();
            boolean firstPlays = Bracket.isPlayerSlot(first);
            ServerPlayer fighter = server.m_6846_().m_11259_(UUID.fromString((firstPlays ? first : second).substring(Bracket.PLAYER.length())));
            String other = firstPlays ? second : first;
            ServerPlayer rival = Bracket.isPlayerSlot(other)
                    ? server.m_6846_().m_11259_(UUID.fromString(other.substring(Bracket.PLAYER.length()))) : null;
            BlockPos c = run.getRingCentre();
            double step = def.getRing() == null ? 4 : Math.max(1, def.getRing().radius() / 2);
            LivingEntity opponent = null;
            if (rival == null) {
                ResourceLocation id = ResourceLocation.m_135820_(other);
                EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
                if (type == null || !(type.m_20615_(level) instanceof LivingEntity mob)) return false;
                TournamentDefinition.Fighter values = fighterFor(def, run.getBracket(), other);
                double scale = Math.pow(values.getPerRoundScaling(), run.getBracket().getRound());
                AttributeInstance health = mob.m_21051_(Attributes.f_22276_), melee = mob.m_21051_(Attributes.f_22281_);
                if (health != null) health.m_22100_(values.healthOr(health.m_22115_()) * scale);
                if (melee != null) melee.m_22100_(values.meleeDamageOr(melee.m_22115_()) * scale);
                if (mob instanceof DBSagasEntity saga) {
                    saga.setKiBlastDamage((float) (values.kiDamageOr(saga.getKiBlastDamage()) * scale));
                    if (values.aiTierOr(-1) >= 0) saga.setAiTierById(values.aiTierOr(-1));
                }
                mob.m_21153_(mob.m_21233_());
                mob.m_7678_(c.m_123341_() + 0.5 + step, c.m_123342_(), c.m_123343_() + 0.5, 90f, 0f);
                setOwner(mob.m_20148_(), fighter.m_20148_());
                level.m_7967_(mob);
                opponent = mob;
            } else {
                rival.m_8999_(level, c.m_123341_() + 0.5 + step, c.m_123342_(), c.m_123343_() + 0.5, 90f, 0f);
                KNOCKED_OUT.remove(rival.m_20148_());
            }
            fighter.m_8999_(level, c.m_123341_() + 0.5 - step, c.m_123342_(), c.m_123343_() + 0.5, -90f, 0f);
            KNOCKED_OUT.remove(fighter.m_20148_());
            startBout(fighter.m_20148_(), rival == null ? null : rival.m_20148_(), now + GRACE_TICKS);
            run.setActiveFighter(fighter.m_20148_());
            run.setActiveRival(rival == null ? null : rival.m_20148_());
            run.setStandingOpponent(opponent == null ? null : opponent.m_20148_());
            run.setPhaseDeadline(now + def.getMatchTimeoutSeconds() * 20L);
            return true;
        }

        /** Which of two computer fighters wins when no player is in the bout: a coin flip. */
        public static String roll(String first, String second) {
            if (first == null || first.isEmpty()) return second;
            if (second == null || second.isEmpty()) return first;
            return RANDOM.nextBoolean() ? first : second;
        }
    }

    /** Opens tournaments to players and sends them the bracket. */
    public static class Service {
        /** Last bracket view sent per player: tournament id. */
        private static final Map<UUID, String> SENT = new ConcurrentHashMap<>();

        /** Every participant is told the tournament is open and is sent the bracket. */
        public static void openForAll(ServerLevel level, Run run) {
            for (UUID id : run.getParticipants()) {
                Manager.setEntered(id, true);
                ServerPlayer player = level.m_7654_() == null ? null : level.m_7654_().m_6846_().m_11259_(id);
                if (player != null) sendBracket(player, run.getTournamentId(), -1, false);
            }
        }

        /** Sends the run's bracket again to everyone in it. */
        public static void pushBracket(ServerLevel level, Run run) {
            for (UUID id : run.getParticipants()) {
                ServerPlayer player = level.m_7654_() == null ? null : level.m_7654_().m_6846_().m_11259_(id);
                if (player != null) sendBracket(player, run.getTournamentId(), -1, true);
            }
        }

        public static String lastSent(UUID player) {
            return SENT.get(player);
        }

        /** The bracket as the player's screen shows it: the round and each of its bouts, with the winners so far. */
        private static void sendBracket(ServerPlayer player, String tournamentId, int npcEntityId, boolean push) {
            SENT.put(player.m_20148_(), tournamentId);
            System.out.println("[DragonMineZ] bracket of " + tournamentId + " sent to " + player.m_20148_() + (push ? " (update)" : ""));
            Run run = Progress.get(player.m_284548_()).getRun(tournamentId);
            if (run == null) return;
            Bracket b = run.getBracket();
            MinecraftServer server = player.m_284548_().m_7654_();
            player.m_213846_(Component.m_237113_("Bracket of ").m_7220_(title(run))
                    .m_130946_(" - round " + (b.getRound() + 1) + (b.isCompleted() ? ", done" : "")));
            int r = Math.min(b.getRound(), b.finalRound());
            for (int m = 0; m < b.pairCount(r); m++) {
                String[] slots = b.matchSlots(r, m);
                String won = b.winner(r, m);
                player.m_213846_(Component.m_237113_("  " + name(server, slots[0]) + " vs " + name(server, slots[1])
                        + (won.isEmpty() ? "" : " - " + name(server, won) + " goes on")));
            }
        }

        /** Who a slot is: the player's name, the computer fighter's type, "-" for an empty seat. */
        static String name(MinecraftServer server, String slot) {
            if (slot == null || slot.isEmpty()) return "-";
            if (Bracket.isPlayerSlot(slot)) {
                ServerPlayer player = server.m_6846_().m_11259_(UUID.fromString(slot.substring(Bracket.PLAYER.length())));
                return player == null ? "?" : player.m_36316_().getName();
            }
            ResourceLocation id = ResourceLocation.m_135820_(slot);
            EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
            return type == null ? slot : type.m_20676_().getString();
        }

        private static Component title(Run run) {
            TournamentDefinition def = ConfigManager.getTournament(run.getTournamentId());
            return Component.m_237115_(def == null ? run.getTournamentId() : def.displayNameOr(run.getTournamentId()));
        }

        /** Tells everyone in the run. */
        private static void tell(MinecraftServer server, Run run, Component line) {
            for (UUID id : run.getParticipants()) {
                ServerPlayer player = server.m_6846_().m_11259_(id);
                if (player != null) player.m_213846_(line);
            }
        }

        /**
         * The game's run of its tournaments, each second: a run in its rules goes on once every entrant
         * has accepted them or their time is up, and its bracket is sent; then its bouts are staged in the
         * ring in turn, each winner goes on, and a completed bracket names its champion and ends the run.
         */
        public static void tick(MinecraftServer server) {
            Progress progress = Progress.get(server.m_129783_());
            for (Run run : progress.activeRuns()) {
                ServerLevel level = server.m_129880_(run.getDimension());
                if (level == null) continue;
                TournamentDefinition def = ConfigManager.getTournament(run.getTournamentId());
                if (def == null) def = new TournamentDefinition();
                long now = level.m_46467_();
                if (run.getPhase() == Run.Phase.RULES) {
                    boolean allAccepted = true;
                    for (UUID id : run.getParticipants()) allAccepted &= !run.isAlive(id) || run.accepted.contains(id);
                    if (now < run.getPhaseDeadline() && !allAccepted) continue;
                    run.setPhase(Run.Phase.INTERMISSION);
                    run.setPhaseDeadline(now);
                    pushBracket(level, run);
                }
                if (run.getPhase() == Run.Phase.INTERMISSION && now >= run.getPhaseDeadline()) stageNext(level, progress, run, def, now);
                else if (run.getPhase() == Run.Phase.BOUT) judge(level, run, def, now);
                progress.m_77762_();
            }
        }

        /** A player slot whose player left the run or the server is empty now: his bout is a walkover. */
        private static String present(MinecraftServer server, Run run, String slot) {
            if (slot == null) return "";
            if (!Bracket.isPlayerSlot(slot)) return slot;
            UUID id = UUID.fromString(slot.substring(Bracket.PLAYER.length()));
            return run.isAlive(id) && server.m_6846_().m_11259_(id) != null ? slot : "";
        }

        /** Stages the next bout that is to be fought; byes, walkovers and bouts of two computer fighters are decided on the way. */
        private static void stageNext(ServerLevel level, Progress progress, Run run, TournamentDefinition def, long now) {
            Bracket b = run.getBracket();
            while (b.isActive()) {
                String[] slots = Manager.nextBout(run);
                if (slots == null) {
                    b.advanceRound();
                    continue;
                }
                int match = b.nextMatchIndex(b.getRound());
                String a = present(level.m_7654_(), run, slots[0]), c = present(level.m_7654_(), run, slots[1]);
                if (a.isEmpty() || c.isEmpty() || !Bracket.isPlayerSlot(a) && !Bracket.isPlayerSlot(c)) {
                    b.recordWinner(match, a.isEmpty() ? c : c.isEmpty() ? a : Manager.roll(a, c));
                    continue;
                }
                if (Manager.stage(level, run, def, a, c, now)) {
                    tell(level.m_7654_(), run, Component.m_237113_("Next bout: " + name(level.m_7654_(), a) + " vs "
                            + name(level.m_7654_(), c) + "!"));
                    return;
                }
                // A computer fighter that cannot be made gives the player a walkover.
                b.recordWinner(match, Bracket.isPlayerSlot(a) ? a : c);
            }
            if (b.isCompleted()) crown(level, progress, run, def);
        }

        /** Whether a fighter is out of his bout: knocked out, out of the run, gone or dead. */
        private static boolean down(MinecraftServer server, Run run, UUID id) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            return Manager.wasKnockedOut(id) || !run.isAlive(id) || player == null || !player.m_6084_();
        }

        private static float share(Entity body) {
            return body instanceof LivingEntity living && living.m_6084_() ? living.m_21223_() / living.m_21233_() : 0f;
        }

        /** Decides the running bout once a side is down, or at its time-out by the larger share of health left. */
        private static void judge(ServerLevel level, Run run, TournamentDefinition def, long now) {
            MinecraftServer server = level.m_7654_();
            UUID fighter = run.getActiveFighter(), rival = run.getActiveRival();
            if (fighter == null) {
                // The bout was called off (its fighter left the run): the next one is drawn.
                run.setPhase(Run.Phase.INTERMISSION);
                return;
            }
            Entity opponent = rival != null ? server.m_6846_().m_11259_(rival)
                    : run.getStandingOpponent() == null ? null : level.m_8791_(run.getStandingOpponent());
            boolean fighterDown = down(server, run, fighter);
            // A computer opponent that went after its fighter was knocked out (left over) has won.
            boolean otherDown = rival != null ? down(server, run, rival)
                    : !fighterDown && (!(opponent instanceof LivingEntity mob) || !mob.m_6084_());
            if (!fighterDown && !otherDown && now < run.getPhaseDeadline()) return;
            boolean fighterWins = fighterDown != otherDown ? otherDown
                    : share(server.m_6846_().m_11259_(fighter)) >= share(opponent);
            Bracket b = run.getBracket();
            int match = b.nextMatchIndex(b.getRound());
            String[] slots = b.matchSlots(b.getRound(), match);
            String mine = Bracket.slotFor(fighter), other = slots[0].equals(mine) ? slots[1] : slots[0];
            String winner = fighterWins ? mine : other, loser = fighterWins ? other : mine;
            b.recordWinner(match, winner);
            if (Bracket.isPlayerSlot(loser)) run.eliminate(UUID.fromString(loser.substring(Bracket.PLAYER.length())));
            Manager.endBout(fighter);
            if (rival == null && opponent != null) {
                Manager.OWNERS.remove(opponent.m_20148_());
                opponent.m_146870_();
            }
            run.setActiveFighter(null);
            run.setActiveRival(null);
            run.setStandingOpponent(null);
            run.setPhase(Run.Phase.INTERMISSION);
            run.setPhaseDeadline(now + def.getNextRoundSeconds() * 20L);
            tell(server, run, Component.m_237113_(name(server, winner) + " wins the bout against " + name(server, loser) + "."));
            pushBracket(level, run);
        }

        /** The bracket is complete: its last winner is the champion; a player champion gets the rewards, and the run ends. */
        private static void crown(ServerLevel level, Progress progress, Run run, TournamentDefinition def) {
            MinecraftServer server = level.m_7654_();
            Bracket b = run.getBracket();
            List<String> last = b.winnersOf(b.finalRound());
            String champion = last.isEmpty() ? "" : last.get(0);
            tell(server, run, Component.m_237113_(name(server, champion) + " is the champion of ").m_7220_(title(run)).m_130946_("!"));
            System.out.println("[DragonMineZ] " + run.getTournamentId() + " is over: its champion is " + name(server, champion) + ".");
            ServerPlayer winner = Bracket.isPlayerSlot(champion)
                    ? server.m_6846_().m_11259_(UUID.fromString(champion.substring(Bracket.PLAYER.length()))) : null;
            TournamentDefinition.Rewards rewards = def.getRewards();
            if (winner != null && rewards != null) StatsProvider.get(StatsCapability.INSTANCE, winner).ifPresent(d -> {
                if (rewards.getTrainingPoints() > 0) d.getResources().addTrainingPoints(rewards.getTrainingPoints(), true);
                d.getResources().setAlignment(d.getResources().getAlignment() + rewards.getAlignment());
            });
            for (UUID id : run.getParticipants()) Manager.setEntered(id, false);
            run.setPhase(Run.Phase.FINISHED);
            progress.removeRun(run.getTournamentId());
        }

        /** A player's action at a tournament announcer: his bracket (or the announcer's running tournament's), accepting the rules. */
        public static void act(ServerPlayer player, TournamentPackets.ActionC2S.Action action, int npcEntityId) {
            Progress progress = Progress.get(player.m_284548_());
            Run run = progress.runOf(player.m_20148_());
            switch (action) {
                case OPEN_BRACKET -> {
                    if (run == null && player.m_284548_().m_6815_(npcEntityId) instanceof MastersEntity host
                            && TournamentDefinition.HOST_NPCS.containsKey(host.getMasterName()))
                        run = progress.getRun(TournamentDefinition.HOST_NPCS.get(host.getMasterName()));
                    if (run != null) sendBracket(player, run.getTournamentId(), npcEntityId, false);
                    else player.m_213846_(Component.m_237113_("No tournament is running here."));
                }
                case ACCEPT_RULES -> {
                    if (run != null && run.getPhase() == Run.Phase.RULES) run.accepted.add(player.m_20148_());
                }
                default -> System.out.println("[DragonMineZ] tournament action " + action + " by " + player.m_6302_() + " at " + npcEntityId);
            }
        }
    }

    /** Where tournament rings stand: the arena structures and their areas. */
    public static class RingAnchor {
        /** An arena area: its box and how it is turned. */
        public record Area(BoundingBox box, Rotation rotation) {
        }

        /** Known areas per dimension, for places that are not arena structures. */
        private static final Map<ResourceKey<Level>, List<Area>> AREAS = new ConcurrentHashMap<>();

        public static void addArea(ResourceKey<Level> dimension, Area area) {
            AREAS.computeIfAbsent(dimension, k -> new ArrayList<>()).add(area);
        }

        /** The arena structures that hold a tournament ring: the Budokai, Cell's arena and Baba's palace. */
        private static final List<ResourceKey<Structure>> ARENAS =
                List.of(DMZStructures.BUDOKAI_TENKAICHI, DMZStructures.CELL_ARENA, DMZStructures.BABA_PALACE);

        /** The tournament arena structure standing at the position, whichever it is, or null. */
        public static StructureStart arenaAt(ServerLevel level, BlockPos pos) {
            for (ResourceKey<Structure> arena : ARENAS) {
                StructureStart start = level.m_215010_().m_220488_(pos, arena);
                if (start != null && start.m_73603_()) return start;
            }
            return null;
        }

        /** The area around the position: the arena's own box, or a known area of the dimension. */
        public static Area areaAt(ServerLevel level, BlockPos pos) {
            StructureStart start = arenaAt(level, pos);
            if (start != null) return new Area(start.m_73601_(), Rotation.NONE);
            for (Area area : AREAS.getOrDefault(level.m_46472_(), List.of()))
                if (area.box().m_71051_(pos)) return area;
            return null;
        }

        /** An offset inside the area, turned with the area, as a world position. */
        public static BlockPos toWorld(BoundingBox box, Rotation rotation, int x, int y, int z) {
            int minX = box.m_162395_(), minZ = box.m_162398_(), maxX = box.m_162399_(), maxZ = box.m_162401_();
            int wy = box.m_162396_() + y;
            return switch (rotation) {
                case CLOCKWISE_90 -> new BlockPos(maxX - z, wy, minZ + x);
                case CLOCKWISE_180 -> new BlockPos(maxX - x, wy, maxZ - z);
                case COUNTERCLOCKWISE_90 -> new BlockPos(minX + z, wy, maxZ - x);
                default -> new BlockPos(minX + x, wy, minZ + z);
            };
        }
    }
}
