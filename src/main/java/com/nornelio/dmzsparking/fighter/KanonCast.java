package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.companion.CompanionFusion;
import com.nornelio.dmzsparking.companion.CompanionRecord;
import com.nornelio.dmzsparking.companion.Companions;
import com.nornelio.dmzsparking.companion.NamekMerge;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.SagaResident;
import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.origin.EarthLanding;
import com.nornelio.dmzsparking.origin.StructureSite;
import com.nornelio.dmzsparking.story.Encounters;
import com.nornelio.dmzsparking.story.Era;
import com.nornelio.dmzsparking.story.MasterHide;
import com.nornelio.dmzsparking.story.SagaEras;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** The Kanon integration: every look round (100 ticks) the canon cast is checked - retired figures leave,
 *  figures whose saga a player has reached arrive with the look of their era, arrived figures are re-dressed
 *  for the era, and a body of a canon person steps aside when another body of the same person stands near. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class KanonCast {

    private KanonCast() {}

    /** Has the player completed the given quest? Saga beats are quest completions. */
    static boolean done(ServerPlayer player, String quest) {
        // A player without the stats capability counts as having completed nothing.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getPlayerQuestData() != null && data.getPlayerQuestData().isQuestCompleted(quest);
    }

    /** Does the canon figure with this id exist in the world as his own record? */
    public static boolean livesAsCanon(MinecraftServer server, String id) {
        KanonRules.Figure entry = KanonRules.CAST.get(id);
        // A null server or an id outside the cast counts as not living.
        return server != null && entry != null && CompanionPeople.exists(server, entry.key());
    }

    /** Has this canon figure been won over? Read from the named "kanon" block on his record. */
    static boolean converted(MinecraftServer server, String key) {
        net.minecraft.nbt.CompoundTag saved = FighterPeople.named(server, key, BLOCK);
        // A record without the block counts as not won over.
        return saved != null && saved.m_128471_(WON);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        if (event.phase != TickEvent.Phase.END || server == null) return;
        // Runs once every EVERY (100) server ticks at the END phase; at the standard 20 ticks per
        // second that is the five-second round the error message names.
        if (server.m_129921_() % EVERY != 0 || !FighterConfig.enabled()) return;
        // Order: departures first, then arrivals and era looks when the canon is on, then doubles.
        // Retirement and doubles run even with the canon off. A failure in one step skips the rest
        // of this round.
        try {
            retire(server);
            if (FighterConfig.on(FighterConfig.CANON)) {
                arrivals(server);
                eras(server);
            }
            doubles(server);
        } catch (RuntimeException failure) {
            DMZSparking.LOGGER.error("[Kanon] the canon cast's look round failed - tried again in five seconds.", failure);
        }
    }

    /** A canon figure not yet in the world arrives near the first living overworld player who has reached his
     *  saga. One arrival per look round, so several figures do not appear at once. */
    static void arrivals(MinecraftServer server) {
        for (KanonRules.Figure entry : KanonRules.CAST.values()) {
            if (CompanionPeople.exists(server, entry.key())) continue;
            if (entry.villain() && !FighterConfig.on(FighterConfig.CANON_VILLAINS)) continue;
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (!player.m_6084_() || player.m_5833_()) continue;
                // Only overworld players draw arrivals; the figure is always created in the
                // overworld.
                if ("minecraft:overworld".equals(player.m_9236_().m_46472_().m_135782_().toString())
                        && KanonRules.arrived(entry, q -> done(player, q))) {
                    String why = arrive(server, player, entry);
                    DMZSparking.LOGGER.info("[Kanon] {} near {}: {}", entry.id(), player.m_36316_().getName(), why);
                    // The return follows any attempt, including a wait, a missing spot or a taken
                    // key, so a figure that waits holds back every figure after it in CAST's order
                    // until it settles or some player stops qualifying for it.
                    return;   // one per look round
                }
            }
        }
    }

    /** Creates the figure's record near the player and tells the player; returns what happened, for the log.
     *  A figure with a home waits while that home's structure is still being looked up. */
    static String arrive(MinecraftServer server, ServerPlayer player, KanonRules.Figure entry) {
        ServerLevel level = player.m_284548_();
        // A found home site puts him there; without a home, or when its search failed, safe ground near the
        // player is used instead.
        Vec3 home = null;
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> where = structureOf(entry.home());
        if (where != null) {   // a figure with a home waits until the search for it has finished
            // The site search is asked from the player's position. Only UNASKED and RESOLVING make
            // the figure wait; READY uses the site, and any other state falls back to ground near
            // the player.
            StructureSite.State state = StructureSite.state(server, net.minecraft.world.level.Level.f_46428_, where, player.m_20183_());
            if (state == StructureSite.State.UNASKED || state == StructureSite.State.RESOLVING)
                return "waits while " + where.m_135782_() + " is found";
            // spot may still return null; the figure then falls through to ground near the player
            // below.
            home = state == StructureSite.State.READY ? siteOf(entry.home()).spot(level, player) : null;
        }
        // Ground near the player is looked up only when no home spot was found.
        EarthLanding.Spot spot = home != null ? null : Fighters.homeSpot(level, player);
        if (home == null && (spot == null || spot.at() == null))
            return "no safe ground for a home in loaded chunks - asked again later";
        if (home != null) {
            spot = new EarthLanding.Spot(home, "canon home " + entry.home()
                    + " (the body's ground is read when it is set: Fighters.presence)");
        }
        Era era = Fighters.worldEra(server);
        long now = Fighters.now(server);
        // String.hashCode is fixed by the Java spec, so the seed is the same across restarts; the
        // long arithmetic may wrap, which only changes the seed, never fails.
        java.util.SplittableRandom rng = new java.util.SplittableRandom(level.m_7328_() * 31L + entry.key().hashCode());
        // Seeded by the world seed and the figure's key, so the look is the same whoever meets him first;
        // only the era's figure is laid over it.
        SaiyanLook base = FighterLooks.roll(rng.nextLong(), Fighters.data(), entry.race());
        SaiyanLook look = withFigure(base, KanonRules.figureOf(KanonRules.typeFor(entry, era)), entry.female());
        FighterRecord rec = FighterRecord.born(entry.race(), entry.style(), era, now, "minecraft:overworld", 0L);
        // Villains and Saiyans start exceptional; every other canon figure starts high.
        rec.talent = entry.villain() || "saiyan".equals(entry.race())
                ? KernRules.Talent.EXCEPTIONAL : KernRules.Talent.HIGH;
        rec.homeWorld = "minecraft:overworld";
        rec.homeChunk = new ChunkPos(BlockPos.m_274446_(spot.at())).m_45588_();
        CompoundTag values = new CompoundTag();
        values.m_128356_("kampfkraft",
                PowerScale.effective(KernRules.talentStart(FighterRules.anchor(era), rec.talent)));
        // nextInt(201) gives 0 to 200, so the potential lies between 1200 and 1400 inclusive.
        values.m_128405_("potenzial", 1200 + rng.nextInt(201));
        // Read back from the tag so the start power matches the stored value exactly.
        rec.startPower = values.m_128454_("kampfkraft");
        // When the key already exists, nothing is sent to the player and the record is left as it
        // is.
        if (!FighterPeople.create(server, entry.key(), entry.name(), look,
                "minecraft:overworld", rec.homeChunk, rec.save(), values, now)) return "the key is taken";
        BlockPos pos = BlockPos.m_274446_(spot.at());
        // This is a distance, not its square, rounded to whole blocks: a squared distance of 2500
        // gives 50.
        long distance = Math.round(Math.sqrt(player.m_20238_(Vec3.m_82512_(pos))));
        player.m_213846_(Component.m_237110_("chat.dmzsparking.kanon."
                        + (entry.villain() ? "arrived_villain" : "arrived"),
                Component.m_237113_(entry.name()), pos.m_123341_(), pos.m_123343_(), distance)
                .m_130940_(ChatFormatting.GOLD));
        if (home != null)
            player.m_213846_(Component.m_237110_("chat.dmzsparking.kanon.home."
                            + entry.home().name().toLowerCase(java.util.Locale.ROOT), Component.m_237113_(entry.name()))
                    .m_130940_(ChatFormatting.GRAY));
        if (entry.origin() != null)
            player.m_213846_(Component.m_237110_("chat.dmzsparking.kanon.origin." + entry.origin(),
                            Component.m_237113_(entry.name())).m_130940_(ChatFormatting.GRAY));
        return "settles at " + pos.m_123344_() + " (" + spot.line() + ")";
    }

    // ── The canon world: structures and sites ──────────────────────────────────────
    // `structureOf` names the structure a figure's home is; `siteOf` says where in it the figure stands.

    /** The structure of the figure's home, or `null` for a figure without a fixed home. */
    static net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> structureOf(
            KanonRules.Home home) {
        // A null home counts as WILD and gets no structure.
        return switch (home == null ? KanonRules.Home.WILD : home) {
            case CAPSULE_CORP -> Encounters.WEST_CITY;
            case SATAN_CITY -> Encounters.SATAN_CITY;
            case GOKU_HOUSE -> DMZStructures.GOKU_HOUSE;
            case KAME_HOUSE -> DMZStructures.ROSHI_HOUSE;
            case WILD -> null;
        };
    }

    /** The site the figure stands at: a spot in a structure template, or ground inside Goku's house. */
    static Encounters.Site siteOf(KanonRules.Home home) {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> where = structureOf(home);
        // Unlike structureOf, a null home throws here. Callers pass only a home whose structureOf
        // is not null.
        return switch (home) {
            case GOKU_HOUSE -> Encounters.structure(net.minecraft.world.level.Level.f_46428_, where, "Goku's house", 0);
            case KAME_HOUSE -> Encounters.template(net.minecraft.world.level.Level.f_46428_, where,
                    "dragonminez:roshi_house", new Vec3(7.5, 3, 18.5), "Kame House", false);
            case CAPSULE_CORP -> Encounters.template(net.minecraft.world.level.Level.f_46428_, where,
                    "dmzsparking:west_city", new Vec3(417.5, 7, 269.5), "Capsule Corporation", false);
            case SATAN_CITY -> Encounters.template(net.minecraft.world.level.Level.f_46428_, where,
                    "dmzsparking:satan_city", new Vec3(128.5, 5, 272.5), "Satan City", false);
            case WILD -> null;
        };
    }

    /** The same look with another figure and sex - every other field is kept. */
    static SaiyanLook withFigure(SaiyanLook base, String figure, boolean female) {
        // A null figure is stored as an empty figure string.
        return new SaiyanLook(base.hairId(), base.hairColor(), base.skinColor(), base.bodyType(), female,
                base.armor(), base.scouter(), base.size(), base.hairName(), base.hairCode(),
                figure == null ? "" : figure, base.parts());
    }

    /** Re-dresses the living canon figures in the figure of their era. Dead figures keep theirs. */
    static void eras(MinecraftServer server) {
        for (KanonRules.Figure entry : KanonRules.CAST.values()) {
            if (!FighterPeople.alive(server, entry.key())) continue;   // the dead stay as they fell
            // A figure with an online owner follows the owner's era, any other the world's.
            CompanionRecord crec = Companions.recordOf(server, entry.key());
            // An owner who is offline counts as no owner: the figure then follows the world's era.
            ServerPlayer owner = crec != null && crec.owner() != null
                    ? server.m_6846_().m_11259_(crec.owner()) : null;
            Era chosen = owner != null ? SagaEras.own(owner) : Fighters.worldEra(server);
            SaiyanLook now = CompanionPeople.look(server, entry.key());
            String figure = KanonRules.figureOf(KanonRules.typeFor(entry, chosen));
            // Skipping an unchanged figure keeps this idempotent, so nothing is rewritten or
            // logged each round.
            if (now == null || figure == null || figure.equals(now.figure())) continue;
            SaiyanLook next = withFigure(now, figure, entry.female());
            // The stored record is changed first, then the live body, then the companion's copy,
            // so all three show the same look.
            FighterPeople.relook(server, entry.key(), next);
            FighterBody body = Fighters.body(entry.key());
            if (body != null) body.dress(next, null, entry.race());
            Companions.wear(server, entry.key(), next);
            DMZSparking.LOGGER.info("[Kanon] {} wears {} in {}.", entry.id(), figure, chosen);
        }
    }

    // ── The twin: one person, one body ─────────────────────────────────────────────
    // A canon person is one person: when another entity that is the same person stands near, this body
    // steps aside.

    /** The canon person an entity is, by its entity type and its hidden-master identity; `null` for players,
     *  saga residents, non-living and dead entities. */
    static String personOf(Entity entity) {
        // Any of these filters yields null, so players, saga residents and dead or non-living
        // entities never make a body step aside.
        if (entity instanceof Player || entity instanceof SagaResident || !(entity instanceof LivingEntity)
                || !entity.m_6084_()) return null;   // a saga resident is this saga's guest, never a canon twin
        net.minecraft.resources.ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return KanonRules.personOf(type == null ? null : type.toString(), MasterHide.personOf(entity));
    }

    /** Does another body of this canon person stand within the configured reach of `at`? */
    static boolean doubleNear(ServerLevel level, String key, Vec3 at) {
        KanonRules.Figure entry = KanonRules.of(key);
        int reach = FighterConfig.get(FighterConfig.STEP_ASIDE);
        // A reach of zero or less turns stepping aside off entirely.
        if (entry == null || reach <= 0 || at == null) return false;
        // The box is a cube reaching `reach` blocks each way. The true distance is handed to the
        // rules, so a body in a corner of the cube can still be judged out of reach.
        for (Entity near : level.m_6249_(null, new AABB(at, at).m_82400_(reach), e -> true))
            if (KanonRules.stepsAside(entry, personOf(near), Math.sqrt(near.m_20238_(at)), reach)) return true;
        return false;
    }

    /** Every look round: a fighter body of a canon person with a double near says so in a bubble and is taken. */
    static void doubles(MinecraftServer server) {
        // Iterates a copy because takeBody can remove the body from Fighters.bodies() during the
        // loop.
        for (FighterBody body : new java.util.ArrayList<>(Fighters.bodies())) {
            String key = body.person();
            // Bodies with no key, a non-canon key, or a level that is not a ServerLevel are left
            // alone.
            if (key == null || !KanonRules.canon(key) || !(body.m_9236_() instanceof ServerLevel level)) continue;
            if (!doubleNear(level, key, body.m_20182_())) continue;
            body.bubble("chat.dmzsparking.kanon.bubble.aside", 60L);
            Fighters.takeBody(body);
            DMZSparking.LOGGER.info("[Kanon] {} steps aside: another body of the same person stands near {}.", key,
                    body.m_20183_().m_123344_());
        }
    }

    /** May a body of this person be set at `at`? Not for a retired figure, and not for a canon figure with a
     *  double near. */
    static boolean maySet(ServerLevel level, String key, Vec3 at) {
        // Checked before the canon test, so a retired key is refused even when it is no longer in
        // the cast.
        if (KanonRules.retired(key)) return false;   // gone from this world
        return !KanonRules.canon(key) || !doubleNear(level, key, at);   // one person, one body
    }

    // ── Departures ──────────────────────────────────────────────────────────────────
    // A retired figure leaves the world: the record stays, marked gone, but the body and the companionship go.

    /** Is this figure marked gone on his record? */
    static boolean gone(MinecraftServer server, String key) {
        net.minecraft.nbt.CompoundTag saved = FighterPeople.named(server, key, BLOCK);
        return saved != null && saved.m_128471_(GONE);
    }

    /** Every look round, each retired figure still in the world leaves it: an owner gets the farewell and the
     *  companion is released (waiting while the owner is offline), the body dissolves, the record is marked. */
    static void retire(MinecraftServer server) {
        for (String id : KanonRules.RETIRED) {
            // RETIRED holds bare ids; the record key is built from them with this prefix.
            String key = "kaempfer:kanon_" + id;
            // Once the record is marked gone, later rounds skip the figure, so each departure
            // happens once.
            if (!CompanionPeople.exists(server, key) || gone(server, key)) continue;
            CompanionRecord rec = Companions.recordOf(server, key);
            String name = CompanionPeople.name(server, key);
            if (rec != null && rec.owner() != null) {
                ServerPlayer owner = server.m_6846_().m_11259_(rec.owner());
                // This skips the whole departure, including body removal and the gone mark, so the
                // figure stays in the world until the owner logs in.
                if (owner == null) continue;   // the owner must hear the goodbye: wait until he is online
                puff(Companions.bodyOf(server, rec));
                // The figure's own farewell line first, in gold; the shared one after it, in grey.
                owner.m_213846_(Component.m_237115_("chat.dmzsparking.kanon.farewell." + id)
                        .m_130940_(ChatFormatting.GOLD));
                owner.m_213846_(Component.m_237110_("chat.dmzsparking.kanon.farewell", name)
                        .m_130940_(ChatFormatting.GRAY));
                // Released only after the farewell has been sent, while the companion record still
                // names the owner.
                Companions.release(server, key, null, BLOCK);
            }
            FighterBody body = Fighters.body(key);
            if (body != null) { puff(body); Fighters.takeBody(body); }
            net.minecraft.nbt.CompoundTag saved = FighterPeople.named(server, key, BLOCK);
            // The existing block is reused, so fields set earlier, such as WON and BY, survive
            // being marked gone.
            net.minecraft.nbt.CompoundTag next = saved == null ? new net.minecraft.nbt.CompoundTag() : saved;
            next.m_128379_(GONE, true);
            next.m_128356_(WHEN, Fighters.now(server));
            FighterPeople.putNamed(server, key, BLOCK, next);
            FighterPeople.happened(server, key, Fighters.now(server), GONE, "canon");
            DMZSparking.LOGGER.info("[Kanon] {} left the world (out of the cast){} - the record stays, marked gone.",
                    key, rec != null && rec.owner() != null ? ", after a goodbye to his owner" : "");
        }
    }

    private static void puff(@Nullable Entity body) {
        if (body != null && body.m_9236_() instanceof ServerLevel level)
            level.m_8767_(ParticleTypes.f_123759_, body.m_20185_(), body.m_20186_() + 1, body.m_20189_(),
                    16, 0.3, 0.6, 0.3, 0.02);
    }

    // ── The spar as a story line ───────────────────────────────────────────────────
    // Figures on the spar line say their own line when a spar with them begins.

    /** Sends the figure's spar line to the player when a spar begins. */
    static void sparStarted(ServerPlayer player, String key) {
        KanonRules.Figure entry = KanonRules.of(key);
        if (entry == null || !KanonRules.SPAR_LINE.contains(entry.id())) return;
        player.m_213846_(Component.m_237115_("chat.dmzsparking.kanon.spar." + entry.id())
                .m_130940_(ChatFormatting.GREEN));
    }

    // ── Absence and recruitment ─────────────────────────────────────────────────────

    /** Why this companion is away - "fused", "merged", "double" (another body of the same canon person stands
     *  near) - or `null` when he is not. The owner is told when a double starts and ends. */
    public static String absent(ServerPlayer owner, String key, @Nullable LivingEntity body) {
        // Priority is fused, then merged, then double, so only one reason is stored. Without a
        // body, the double search runs at the owner's position.
        String why = CompanionFusion.fusedWith(owner, key) ? "fused"
                : NamekMerge.merged(owner, key) ? "merged"
                : KanonRules.canon(key) && doubleNear(owner.m_284548_(), key,
                        body != null ? body.m_20182_() : owner.m_20182_()) ? "double"   // one body of a person on the field at a time
                : null;
        String id = owner.m_20148_() + "|" + key;
        // ConcurrentHashMap's put and remove return the previous reason, so `was` is the last
        // round's state for this owner and figure.
        String was = why == null ? ASIDE.remove(id) : ASIDE.put(id, why);
        // The owner hears only transitions into and out of "double". Going from "fused" to
        // "double" sends the aside line; going from "double" to "fused" sends nothing, because
        // `why` is not null then.
        if (why != null && !why.equals(was) && "double".equals(why))
            owner.m_213846_(Component.m_237110_("chat.dmzsparking.kanon.aside",
                    CompanionPeople.name(owner.f_8924_, key)).m_130940_(ChatFormatting.GRAY));
        else if (why == null && "double".equals(was)) owner.m_213846_(Component.m_237110_("chat.dmzsparking.kanon.back",
                CompanionPeople.name(owner.f_8924_, key)).m_130940_(ChatFormatting.GRAY));
        return why;
    }

    /** Drops the player's entries on logout, so the map does not grow. */
    @SubscribeEvent
    public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // The trailing "|" keeps the prefix to this player's own entries.
        String id = event.getEntity().m_20148_() + "|";
        ASIDE.keySet().removeIf(k -> k.startsWith(id));
    }

    /** A stopped server forgets all remembered absences. */
    @SubscribeEvent
    public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        ASIDE.clear();
    }

    /**
     * Kept in memory only; emptied per player on logout and entirely on server stop, so a double
     * that ends while the owner is away is never announced as "back".
     */
    private static final Map<String, String> ASIDE = new ConcurrentHashMap<>();   // player|fighter -> reason

    /** Why this player may not recruit this figure, or `null` when he may. */
    static String recruitRefusal(ServerPlayer player, String key) {
        KanonRules.Figure entry = KanonRules.of(key);
        // A key outside the cast gets no refusal.
        return entry == null ? null : KanonRules.recruitRefusal(entry,
                KanonRules.arrived(entry, q -> done(player, q)), converted(player.f_8924_, key));
    }

    /** A canon figure was beaten: if that wins him over, his record is marked with the winner and the winner
     *  is told. */
    static void beaten(MinecraftServer server, String key, ServerPlayer winner) {
        final KanonRules.Figure entry = KanonRules.of(key);
        if (winner == null || !KanonRules.winsOver(entry, converted(server, key),
                KanonRules.arrived(entry, q -> done(winner, q)))) return;
        net.minecraft.nbt.CompoundTag saved = FighterPeople.named(server, key, BLOCK);
        // Reusing the saved block keeps GONE and WHEN if they were set before.
        net.minecraft.nbt.CompoundTag next = saved == null ? new net.minecraft.nbt.CompoundTag() : saved;
        next.m_128379_(WON, true);
        next.m_128359_(BY, winner.m_36316_().getName());
        FighterPeople.putNamed(server, key, BLOCK, next);
        FighterPeople.happened(server, key, Fighters.now(server), WON, winner.m_36316_().getName());
        // The figure's own line first, in gold; the shared one after it, in grey.
        winner.m_213846_(Component.m_237115_("chat.dmzsparking.kanon.won_over." + entry.id())
                .m_130940_(ChatFormatting.GOLD));
        winner.m_213846_(Component.m_237110_("chat.dmzsparking.kanon.won_over",
                Component.m_237113_(entry.name())).m_130940_(ChatFormatting.GRAY));
        DMZSparking.LOGGER.info("[Kanon] {} won over by {}.", key, winner.m_36316_().getName());
    }

    /** The named block on a figure's record and its fields. */
    static final String BLOCK = "kanon";
    /**
     * These field names are what saved records hold; renaming one makes existing records read as
     * not won over or not gone.
     */
    static final String WON = "bekehrt";
    static final String BY = "von";
    static final String GONE = "ausgeschieden";
    static final String WHEN = "zeit";
    static final String LINE = "chat.dmzsparking.kanon.";
    static final int EVERY = 100;

    /** The states a canon figure can be in, as the panel shows them. */
    static final List<String> CANON_STATES = List.of(
            "settled", "friend", "companion", "fallen", "with_other", "coming", "locked", "off");

    /** One panel row: the figure, his state and the line explaining it. */
    record Standing(String key, String name, String state, Component line) {}

    /** The panel rows for this player: per figure his state and a line naming why, or where his home is. */
    static List<Standing> standings(MinecraftServer server, ServerPlayer player) {
        List<Standing> out = new ArrayList<>();
        List<String> own = Companions.all(player);
        for (KanonRules.Figure entry : KanonRules.CAST.values()) {
            String key = entry.key();
            boolean here = CompanionPeople.exists(server, key);
            boolean alive = FighterPeople.alive(server, key);
            FighterRecord mine = here ? Fighters.record(server, key) : null;
            FighterRecord.Standing known = mine == null ? null : mine.known(player.m_20148_());
            boolean off = !FighterConfig.on(FighterConfig.CANON)
                    || (entry.villain() && !FighterConfig.on(FighterConfig.CANON_VILLAINS));
            // Counts as said once the player's standing with him has reached the FRIEND stage or
            // beyond.
            boolean said = known != null && FighterRules.stage(known.value).ordinal()
                    >= FighterRules.Stage.FRIEND.ordinal();
            String state = KanonRules.state(here, !off,
                    KanonRules.arrived(entry, q -> done(player, q)), alive, own.contains(key),
                    here && FighterPeople.withPlayer(server, key) && !own.contains(key), said);
            String root = "gui.dmzsparking.living_world.canon.";
            Component line = switch (state) {
                case "coming" -> Component.m_237115_(root + "why_coming");
                case "locked" -> Component.m_237110_(root + "why_saga",
                        Component.m_237115_(root + "saga." + KanonRules.sagaWord(entry)));
                case "off" -> Component.m_237115_(root + "why_off");
                // Every other state names the figure's home.
                default -> entry.home() == KanonRules.Home.WILD
                        ? Component.m_237110_(root + "home", Component.m_237115_(root + "home.wild"))
                        : Component.m_237110_(root + "home",
                                Component.m_237115_(root + "home." + entry.home().name().toLowerCase(Locale.ROOT)));
            };
            out.add(new Standing(key, entry.name(), state, line));
        }
        return out;
    }

    /** A debug read-out of the cast: one line per figure with where he stands. */
    static List<String> census(MinecraftServer server, ServerPlayer player) {
        List<String> lines = new ArrayList<>();
        for (KanonRules.Figure entry : KanonRules.CAST.values()) {
            String where = !CompanionPeople.exists(server, entry.key()) ? "not here"
                    : !FighterPeople.alive(server, entry.key()) ? "fallen"
                    : FighterPeople.withPlayer(server, entry.key()) ? "with a player" : "living";
            lines.add(entry.name() + ": " + where
                    + (entry.villain() ? converted(server, entry.key()) ? ", won over" : ", a villain" : "")
                    + (player != null && !KanonRules.arrived(entry, q -> done(player, q))
                            ? ", after a saga still ahead of you" : ""));
        }
        return lines;
    }

    /** Self-check: the cast's rules, look recipes, own companions and the lang keys this class uses. */
    static List<String> check(@Nullable com.google.gson.JsonObject lang) {
        // The registered entity types, when the registry can be read; otherwise `null`.
        java.util.Set<String> registered = null;
        try {
            // An empty registry is treated like an unreadable one: null is passed on.
            if (ForgeRegistries.ENTITY_TYPES != null && !ForgeRegistries.ENTITY_TYPES.getKeys().isEmpty()) {
                registered = new java.util.HashSet<>();
                for (var id : ForgeRegistries.ENTITY_TYPES.getKeys()) registered.add(id.toString());
            }
        } catch (RuntimeException | LinkageError offline) {
            registered = null;   // the registry is not ready
        }
        List<String> wrong = new ArrayList<>(KanonRules.check(registered));
        wrong.addAll(LookRecipe.check());
        wrong.addAll(OwnCompanion.check());
        if (lang != null) {
            List<String> needed = new ArrayList<>(List.of("chat.dmzsparking.kanon.arrived",
                    "chat.dmzsparking.kanon.arrived_villain", "chat.dmzsparking.kanon.aside",
                    "chat.dmzsparking.kanon.back", "chat.dmzsparking.kanon.won_over",
                    "chat.dmzsparking.kanon.bubble.aside",
                    "chat.dmzsparking.companion.refused.kanon_saga",
                    "chat.dmzsparking.companion.refused.kanon_villain"));
            // These keys mirror the ones arrive, sparStarted, beaten and standings build; a new
            // key built there belongs here too.
            for (KanonRules.Figure entry : KanonRules.CAST.values()) {   // per-figure keys by the entry's own id
                if (entry.villain()) needed.add("chat.dmzsparking.kanon.won_over." + entry.id());
                if (entry.home() != KanonRules.Home.WILD)
                    needed.add("chat.dmzsparking.kanon.home." + entry.home().name().toLowerCase(java.util.Locale.ROOT));
                if (entry.origin() != null) needed.add("chat.dmzsparking.kanon.origin." + entry.origin());
                if (KanonRules.SPAR_LINE.contains(entry.id()))
                    needed.add("chat.dmzsparking.kanon.spar." + entry.id());
            }
            needed.add("chat.dmzsparking.kanon.farewell");   // the shared sentence...
            for (String id : KanonRules.RETIRED) needed.add("chat.dmzsparking.kanon.farewell." + id);   // ...and each figure's own
            for (String state : CANON_STATES)   // the panel rows -
                needed.add("gui.dmzsparking.living_world.canon." + state);
            for (KanonRules.Figure entry : KanonRules.CAST.values()) {   // ...and the sentences they cite
                needed.add("gui.dmzsparking.living_world.canon.saga." + KanonRules.sagaWord(entry));
                // WILD lowercases to "wild", so this also covers the home.wild line standings
                // uses.
                needed.add("gui.dmzsparking.living_world.canon.home." + entry.home().name().toLowerCase(java.util.Locale.ROOT));
            }
            for (String k : needed) if (!lang.has(k)) wrong.add("en_us lacks " + k);
        }
        return wrong;
    }

}
