package com.nornelio.dmzsparking.fighter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.origin.EarthLanding;
import com.nornelio.dmzsparking.story.Era;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Fighters {

    /** The planets that have fighters, each mapped to its data file. */
    static final java.util.Map<String, String> PLANETS = java.util.Map.of(
            "minecraft:overworld", "/data/dmzsparking/fighter/erde.json",
            "dmzsparking:vegeta", "/data/dmzsparking/fighter/vegeta.json",
            "dragonminez:namek", "/data/dmzsparking/fighter/namek.json");

    /** One body per living person: the person's key mapped to its body, live. */
    private static final Map<String, FighterBody> ACTIVE = new ConcurrentHashMap<>();

    // ---- newcomers --------------------------------------------------------

    static String newcomer(ServerPlayer player, int roll) {
        MinecraftServer server = player.f_8924_;
        ServerLevel level = player.m_284548_();
        String world = level.m_46472_().m_135782_().toString();
        if (!com.nornelio.dmzsparking.fighter.FighterConfig.enabled() || !PLANETS.containsKey(world)
                || !com.nornelio.dmzsparking.fighter.FighterConfig.planet(world)
                || !player.m_6084_() || player.m_5833_()) return "no newcomers here";
        // off Earth no newcomer comes while a prologue runs
        if (!"minecraft:overworld".equals(world)
                && (com.nornelio.dmzsparking.origin.SaiyanPrologue.runs(player)
                || com.nornelio.dmzsparking.origin.NamekPrologue.runs(player)
                || com.nornelio.dmzsparking.origin.FrostPrologue.runs(player))) return "a prologue runs";
        // only the living met here are counted, and those within 256 chunks as near
        int living = 0, near = 0;
        // The counts below drive KernRules.newcomer, and the returned text explains the outcome.
        net.minecraft.world.level.ChunkPos at = player.m_146902_();
        for (String key : FighterPeople.keys(server)) {
            if (!FighterPeople.alive(server, key)) continue;
            if (!com.nornelio.dmzsparking.fighter.FighterRules.metHere(
                    FighterPeople.dimension(server, key), world)) continue;
            living++;
            Long chunk = FighterPeople.chunk(server, key);
            if (chunk != null && distance(at,
                    new net.minecraft.world.level.ChunkPos(chunk)) <= 256) near++;
        }
        // a negative roll rolls 0 against a chance of 100
        if (!com.nornelio.dmzsparking.fighter.KernRules.newcomer(living, com.nornelio.dmzsparking.fighter.FighterConfig.stock(world), near, roll < 0 ? 0 : roll,
                roll < 0 ? 100 : com.nornelio.dmzsparking.fighter.FighterConfig.get(com.nornelio.dmzsparking.fighter.FighterConfig.CHANCE)))
            return "no newcomer (" + living + " living of "
                    + com.nornelio.dmzsparking.fighter.FighterConfig.stock(world) + ", " + near + " near)";
        // the newcomer's home lies away from the player
        EarthLanding.Spot spot = homeSpot(level, player);
        // A null spot means none of the four tries found a loaded chunk.
        if (spot == null || spot.at() == null) return "no safe ground for a home in loaded chunks";
        // off Earth a home may not lie among a settlement's people
        if (!"minecraft:overworld".equals(world) && settled(level, spot.at()))
            return "a settlement's people near " + BlockPos.m_274446_(spot.at()).m_123344_();
        // The person is created without a body and is announced to Rivals with this player.
        String key = generate(server, level, spot.at());
        if (key == null) return "the data cannot make a fighter";
        com.nornelio.dmzsparking.fighter.Rivals.newcomer(server, key, player);
        DMZSparking.LOGGER.info("[Fighters] {} settles at {} in {}: {}", key,
                BlockPos.m_274446_(spot.at()).m_123344_(), world, spot.line());
        return "newcomer " + key + " settles at " + BlockPos.m_274446_(spot.at()).m_123344_();
    }

    /** A home for a newcomer in loaded chunks 100 to 140 blocks from the player, four tries at most. */
    static EarthLanding.Spot homeSpot(ServerLevel level, ServerPlayer player) {
        EarthLanding.Spot last = null;
        for (int i = 0; i < 4; i++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2;
            // A distance of 100 plus 0 to 40 gives 100 to 140 blocks.
            int dist = 100 + player.m_217043_().m_188503_(41);
            BlockPos centre = BlockPos.m_274561_(
                    player.m_20185_() + Math.cos(angle) * dist, player.m_20186_(),
                    player.m_20189_() + Math.sin(angle) * dist);
            java.util.Set<Long> loaded = new java.util.HashSet<>();
            for (var chunk : com.nornelio.dmzsparking.story.Arrival.discChunks(java.util.List.of(centre), 6))
                if (level.m_7232_(chunk.f_45578_, chunk.f_45579_)) loaded.add(chunk.m_45588_());
            // A try whose disc has no loaded chunk is skipped.
            if (loaded.isEmpty()) continue;
            last = EarthLanding.nearestIn(level, player, centre, 6, true, loaded);
            if (last.at() != null) return last;
        }
        // This may be a spot without a position, or null when every try was skipped.
        return last;
    }

    /** Ground 24 to 40 blocks from the player, four tries at most. */
    static EarthLanding.Spot spot(ServerLevel level, ServerPlayer player) {
        EarthLanding.Spot last = null;
        for (int i = 0; i < 4; i++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2;
            int dist = 24 + player.m_217043_().m_188503_(17);
            BlockPos centre = BlockPos.m_274561_(
                    player.m_20185_() + Math.cos(angle) * dist, player.m_20186_(),
                    player.m_20189_() + Math.sin(angle) * dist);
            java.util.Set<Long> loaded = new java.util.HashSet<>();
            for (var chunk : com.nornelio.dmzsparking.story.Arrival.discChunks(java.util.List.of(centre), 6))
                if (level.m_7232_(chunk.f_45578_, chunk.f_45579_)) loaded.add(chunk.m_45588_());
            if (loaded.isEmpty()) continue;
            last = EarthLanding.nearestIn(level, player, centre, 6, true, loaded);
            // A spot is kept only when it has a position and the level check on its block passes.
            if (last.at() == null || !level.m_143340_(
                    BlockPos.m_274446_(last.at()))) continue;
            return last;
        }
        // The last line is kept with no position so the reason can still be read. The result is
        // null when no try had loaded chunks.
        return last == null ? null : new EarthLanding.Spot(null, last.line());
    }

    /** Whether residents, Namek villagers or warriors or quest NPCs are within 48 blocks (24 up or down) of the spot. */
    static boolean settled(ServerLevel level, Vec3 at) {
        // The box grows from a single point: 48 blocks each way horizontally, 24 vertically.
        return !level.m_6443_(Entity.class,
                new net.minecraft.world.phys.AABB(at, at).m_82377_(48, 24, 48),
                e -> e.m_19880_().contains("dmzsparking.resident")
                        || e instanceof com.dragonminez.common.init.entities.namek.NamekVillagerEntity
                        || e instanceof com.dragonminez.common.init.entities.namek.NamekWarriorEntity
                        || e instanceof com.dragonminez.common.init.entities.questnpc.QuestNPCEntity)
                .isEmpty();
    }

    /**
     * Bring a person into being at the spot: a fresh record, a rolled race, name, look and
     * style, without a body. Returns the new key, or null.
     */
    static String generate(MinecraftServer server, ServerLevel level, Vec3 at) {
        String world = level.m_46472_().m_135782_().toString();
        JsonObject d = data(world);
        if (!d.has("aussehen") || !d.has("namen")) return null;
        // a fresh key, and the names the fighters already carry
        List<String> keys = FighterPeople.keys(server);
        int n = 0;
        java.util.Set<String> taken = new java.util.HashSet<>();
        for (String k : keys) {
            // The number after the first colon counts. A key without a number adds nothing to the
            // count, but its name still counts as taken.
            try { n = Math.max(n, Integer.parseInt(k.substring(k.indexOf(':') + 1))); }
            catch (NumberFormatException ignored) {}
            taken.add(name(server, k));
        }
        // The key is one above the highest number, so kaempfer:3 and kaempfer:9 give kaempfer:10.
        // Gaps are never filled.
        String key = "kaempfer:" + (n + 1);
        // The random is seeded from the level seed and the new key, so every roll below depends on
        // the order of the draws from r. Adding, removing or reordering a draw changes every later
        // roll.
        java.util.SplittableRandom r =
                new java.util.SplittableRandom(level.m_7328_() * 31L + key.hashCode());
        String race = roll(r, d.getAsJsonObject("rassen"));
        JsonArray pool = d.getAsJsonObject("namen").getAsJsonArray(race);
        // With no pool the bound is 1, so the start is 0 and nameFrom gives "Fighter".
        String name = nameFrom(pool, taken,
                r.nextInt(Math.max(1, pool == null ? 1 : pool.size())));
        // the look is rolled once, here, and kept with the person
        long seed = r.nextLong();
        com.nornelio.dmzsparking.living.SaiyanLook look =
                com.nornelio.dmzsparking.fighter.FighterLooks.roll(seed, d, race);
        FighterRules.Style style = FighterRules.Style.values()[
                r.nextInt(FighterRules.Style.values().length)];
        Era era = worldEra(server);
        long now = now(server);
        // off Earth the planet's strength range shapes the start
        long[] range = "minecraft:overworld".equals(world)
                ? null : FighterPeople.planetStrength(world);
        // On Earth both bounds are 0.
        long from = range == null ? 0 : range[0], to = range == null ? 0 : range[1];
        net.minecraft.nbt.CompoundTag values = new net.minecraft.nbt.CompoundTag();
        values.m_128356_("kampfkraft",
                PowerScale.effective(
                        com.nornelio.dmzsparking.fighter.FighterRules.startPower(era,
                        from, to, r.nextInt(1000))));
        // The potential lies between 600 and 1400.
        values.m_128405_("potenzial", 600 + r.nextInt(801));
        // the planet's anchor is kept only where it lies above the era's
        long homeAnchor = com.nornelio.dmzsparking.fighter.FighterRules.homeAnchor(from, to)
                > com.nornelio.dmzsparking.fighter.FighterRules.anchor(era)
                ? com.nornelio.dmzsparking.fighter.FighterRules.homeAnchor(from, to) : 0;
        FighterRecord rec = FighterRecord.born(race, style, era, now, world,
                homeAnchor);
        rec.talent = com.nornelio.dmzsparking.fighter.KernRules.rollTalent(r.nextInt(1000),
                com.nornelio.dmzsparking.fighter.FighterConfig.talentWeights());
        rec.homeWorld = level.m_46472_().m_135782_().toString();
        rec.homeChunk = new net.minecraft.world.level.ChunkPos(BlockPos.m_274446_(at)).m_45588_();
        // without a ceiling the talent sets the start power
        if (com.nornelio.dmzsparking.fighter.FighterConfig.noCeiling())
            values.m_128356_("kampfkraft", PowerScale.effective(
                    com.nornelio.dmzsparking.fighter.KernRules.talentStart(
                    Math.max(com.nornelio.dmzsparking.fighter.FighterRules.anchor(era),
                    com.nornelio.dmzsparking.fighter.FighterRules.homeAnchor(from, to)), rec.talent)));
        // The start power is read after the talent may have replaced it.
        rec.startPower = values.m_128454_("kampfkraft");
        if (!FighterPeople.create(server, key, name, look,
                level.m_46472_().m_135782_().toString(),
                new net.minecraft.world.level.ChunkPos(BlockPos.m_274446_(at)).m_45588_(),
                rec.save(), values, now)) return null;
        DMZSparking.LOGGER.info("[Fighters] new fighter {} '{}' of {}: {}, {}, born in {}, planet anchor {}, power {}, potential {} - {}.",
                key, name, world, race, style,
                era, homeAnchor, values.m_128454_("kampfkraft"),
                values.m_128451_("potenzial"), look.describe());
        return key;
    }

    private static String roll(java.util.SplittableRandom r, JsonObject shares) {
        // Weighted pick in which negative shares count as zero. With human 3 and saiyan 1, a pick
        // of 0 to 2 gives human and 3 gives saiyan.
        int total = 0;
        for (var e : shares.entrySet()) total += Math.max(0, e.getValue().getAsInt());
        int pick = r.nextInt(Math.max(1, total));
        for (var e : shares.entrySet()) {
            pick -= Math.max(0, e.getValue().getAsInt());
            if (pick < 0) return e.getKey();
        }
        // This is reached only when every share is zero or none is given.
        return "human";
    }

    /**
     * The first name from the pool, starting at start, that no one carries yet; once every
     * name is taken the names come again with a Roman numeral.
     */
    static String nameFrom(JsonArray pool, java.util.Set<String> taken, int start) {
        if (pool == null || pool.isEmpty()) return "Fighter";
        // the whole pool is tried in each round before the next numeral
        for (int round = 1; round < 100; round++)
            for (int i = 0; i < pool.size(); i++) {
                // The pool is walked from start and wraps round its end.
                String base = pool.get((start + i) % pool.size()).getAsString();
                String name = round == 1 ? base : base + " " + toRoman(round);
                if (!taken.contains(name)) return name;
            }
        // After 99 rounds the name at start is returned even though it is taken.
        return pool.get(start % pool.size()).getAsString();
    }

    private static String toRoman(int n) {
        // Round 1 carries no numeral, so "I" is never used. Numbers past 10 are written in digits.
        String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        return n < r.length ? r[n] : String.valueOf(n);
    }

    // ---- spawning and the world around the body --------------------------

    static boolean spawn(MinecraftServer server, ServerLevel level,
            String key, EarthLanding.Spot spot, ServerPlayer player) {
        FighterRecord r = record(server, key);
        // Only one body per person: a key already in ACTIVE is never spawned again.
        if (r == null || ACTIVE.containsKey(key)) return false;
        if (!FighterPeople.alive(server, key)) return false;
        if (FighterPeople.withPlayer(server, key)) return false;
        if (!KanonCast.maySet(level, key, spot.at())) return false;
        FighterBody body = (FighterBody) SparkingEntities.FIGHTER.get().m_20615_(level);
        if (body == null) return false;
        prepare(server, key, r);
        reckon(server, key, r, body);
        // The record is settled and written before the body is built from it.
        r.placeTo = null; FighterTechniques.complete(r);
        write(server, key, r);
        body.bind(key);
        body.dress(CompanionPeople.look(server, key),
                name(server, key), r.race);
        body.known = List.copyOf(r.techniques);
        body.rank = r.rank;
        body.setBattlePower(com.nornelio.dmzsparking.battlepower.BattlePowerApply.fieldValue(
                power(server, key)));
        strengthen(body, power(server, key), worldEra(server), r.homeAnchor, true);
        // the body keeps the share of health the person had
        body.m_21153_(Math.max(1, body.m_21233_() * takeHealth(server, key)));
        body.m_7678_(spot.at().f_82479_, spot.at().f_82480_, spot.at().f_82481_,
                level.m_213780_().m_188501_() * 360, 0);
        // The body goes into ACTIVE before it joins the level, because onJoin cancels any fighter
        // body that is not the one mapped there. On failure it is removed only if it is still this
        // body.
        ACTIVE.put(key, body);
        if (!level.m_7967_(body)) { ACTIVE.remove(key, body); return false; }
        FighterPeople.at(server, key, level.m_46472_().m_135782_().toString(),
                new net.minecraft.world.level.ChunkPos(body.m_20183_()).m_45588_());
        DMZSparking.LOGGER.info("[Fighters] {} '{}' set near {}{}: {}",
                key, name(server, key), player.m_36316_().getName(),
                body.seek != null ? " (comes to him)" : "", spot.line());
        // a mentor or student comes along, beside this body, while the nearby cap allows
        String partner = !com.nornelio.dmzsparking.fighter.FighterConfig.mentors() ? null : r.mentor != null ? r.mentor : r.student;
        if (partner != null && !ACTIVE.containsKey(partner)
                && FighterRules.metHere(
                        FighterPeople.dimension(server, partner), level.m_46472_().m_135782_().toString())
                && com.nornelio.dmzsparking.fighter.FighterRules.mayAddBody(nearby(player),
                        com.nornelio.dmzsparking.fighter.FighterConfig.get(com.nornelio.dmzsparking.fighter.FighterConfig.NEARBY_CAP))) {
            // The partner is placed three blocks along x.
            BlockPos next = BlockPos.m_274446_(spot.at()).m_7918_(3, 0, 0);
            net.minecraft.world.level.ChunkPos nextChunk =
                    new net.minecraft.world.level.ChunkPos(next);
            // The partner's spot is searched only in that one chunk, and only when it is loaded.
            // Otherwise the partner shares this spot.
            EarthLanding.Spot beside = level.m_7232_(nextChunk.f_45578_, nextChunk.f_45579_)
                    ? EarthLanding.nearestIn(level, player, next, 4, true,
                            java.util.Set.of(nextChunk.m_45588_()))
                    : spot;
            // The partner's own spawn may bring its partner in turn. The ACTIVE check stops it
            // from coming back to a key already spawned, and the nearby cap limits the chain. The
            // partner's result is not checked.
            spawn(server, level, partner, beside.at() != null ? beside : spot, player);
        }
        return true;
    }

    /**
     * A fighter body may join a level only as the one active body of a living person who is
     * not with a player; any other is cancelled.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof FighterBody body) || event.getLevel().m_5776_()) return;
        String key = body.person();
        MinecraftServer server = event.getLevel().m_7654_();
        if (key != null && ACTIVE.get(key) == body && server != null
                && FighterPeople.alive(server, key) && !FighterPeople.withPlayer(server, key)) return;
        // A cancelled body is marked as removed here, so leaving writes nothing back for it.
        body.ownRemoval = true;
        event.setCanceled(true);
        com.nornelio.dmzsparking.DMZSparking.LOGGER.info("[Fighters] a body of {} was taken away "
                + "the moment it joined - not the one body of a living person.", key);
    }


    static void writeBack(FighterBody body, boolean leaving) {
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        // Nothing is written for a person who is no longer alive.
        if (server == null || key == null || !FighterPeople.alive(server, key)) return;
        FighterPeople.at(server, key, body.m_9236_().m_46472_().m_135782_().toString(),
                new net.minecraft.world.level.ChunkPos(body.m_20183_()).m_45588_());
        FighterRecord r = record(server, key);
        if (r == null) return;
        // whole minutes of training are credited, the rest stays on the body
        int ticks = body.trained; body.trained = ticks % 1200;
        credit(server, key, r, body, ticks - body.trained, 1);
        if (leaving) {
            // those it met remember it as it is now
            long p = power(server, key);
            for (UUID id : body.met) {
                FighterRecord.Standing s = r.known(id);
                if (s != null) { s.powerThen = p; s.rankThen = r.rank;
                    s.techniquesThen = r.techniques.size(); }
            }
        }
        write(server, key, r);
    }

    static void takeBody(FighterBody body) {
        if (body.m_20194_() != null && body.person() != null)
            keepHealth(body.m_20194_(), body.person(), body);
        // The health is kept first, then the rest of the state is written, unless this class
        // already removed the body.
        if (!body.ownRemoval) writeBack(body, true);
        // Marking the body before discarding it stops left(), when the removal reaches it, from
        // writing the state a second time.
        body.ownRemoval = true;
        ACTIVE.remove(body.person(), body);
        body.m_146870_();
    }

    /**
     * The body left the world: it is no longer the active one, and unless it was removed by
     * this class its state is written back once.
     */
    static void left(FighterBody body, Entity.RemovalReason reason) {
        String key = body.person();
        // The two-argument remove leaves a newer body of the same person mapped.
        if (key != null) ACTIVE.remove(key, body);
        if (body.ownRemoval || key == null) return;
        writeBack(body, true);
        body.ownRemoval = true;
    }

    /**
     * The body died. Where the death ends the person's record, the fall is logged, a
     * companion block is cleared and the players nearby who knew the fighter are told.
     */
    static void died(FighterBody body, DamageSource source) {
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        // This is set before any early return, so the later call to left() never writes this body
        // back.
        body.ownRemoval = true;        // left() writes nothing back for this body
        if (server == null || key == null) return;
        ACTIVE.remove(key, body);
        Entity killer = source.m_7639_();
        String by = killer == null ? "" : killer.m_7755_().getString();
        // The game time is divided by 24000 to give whole days.
        boolean ended = FighterPeople.died(server, key, now(server),
                server.m_129783_().m_46468_() / 24000, source.m_19385_(),
                body.m_9236_().m_46472_().m_135782_().toString(), body.m_20183_(),
                by, killer == null ? "" : killer.m_20148_().toString());
        // When the record does not end, the body is only dropped from ACTIVE and nothing is
        // announced.
        if (!ended) return;
        DMZSparking.LOGGER.info("[Fighters] {} '{}' fell at {} ({}{}) - the record ends here.",
                key, name(server, key), body.m_20183_().m_123344_(),
                source.m_19385_(), by.isEmpty() ? "" : " by " + by);
        FighterLife.fell(server, key, by);
        // a companion's block goes with the death
        if (CompanionPeople.block(server, key) != null) {
            CompanionPeople.putBlock(server, key, null);
            DMZSparking.LOGGER.info("[Fighters] {} was a player's companion at home - the "
                    + "companion block goes with the death.", key);
        }
        // players within 64 blocks who knew the fighter hear of it
        FighterRecord r = record(server, key);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // 4096 is 64 squared, a range of 64 blocks.
            if (r != null && r.known(p.m_20148_()) != null
                    && p.m_9236_() == body.m_9236_() && p.m_20280_(body) <= 4096.0)
                p.m_213846_(Component.m_237110_("chat.dmzsparking.fighter.fallen",
                                body.m_5446_())
                        .m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * The body was knocked out: the person lives on, learns from the defeat, and the body
     * is taken from the world.
     */
    static void knockedOut(FighterBody body, DamageSource source) {
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        if (server == null || key == null) return;
        // the person keeps five percent of its health
        body.m_21153_(Math.max(1, body.m_21233_() * 0.05f));
        Entity killer = source.m_7639_();
        FighterPeople.happened(server, key, now(server), "niederlage",
                killer == null ? source.m_19385_() : killer.m_7755_().getString());
        FighterRecord r = record(server, key);
        if (r != null) {
            // A killer that is not a player gives -1 as its strongest stat.
            if (com.nornelio.dmzsparking.fighter.FighterConfig.lessons()) defeated(server, key, r,
                    killer instanceof ServerPlayer p ? strongestStat(p) : -1,
                    killer == null ? source.m_19385_() : killer.m_7755_().getString(), body);
            else breakthrough(server, key, r, "knocked out");
            write(server, key, r);
        }
        // players within 64 blocks who knew the fighter hear of it
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (r != null && r.known(p.m_20148_()) != null
                    && p.m_9236_() == body.m_9236_() && p.m_20280_(body) <= 4096.0)
                p.m_213846_(Component.m_237110_("chat.dmzsparking.fighter.knocked_out",
                    body.m_5446_()).m_130940_(ChatFormatting.GRAY));
        }
        DMZSparking.LOGGER.info("[Fighters] {} knocked out at {} ({}) - death is KNOCKOUT, the person lives on.",
                key, body.m_20183_().m_123344_(), source.m_19385_());
        takeBody(body);
    }

}
