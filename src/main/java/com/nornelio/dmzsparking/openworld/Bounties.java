/*
 * Runs a per-player bounty board on the server and mirrors it to a client screen. Posters are
 * drawn reproducibly from every zone's bosses (or foes), seeded by the player's UUID and the day.
 * An accepted poster is kept as the "bounty" string in the player's open-world record. tick spawns
 * its foe once the player stands in the zone, and ended closes it by logging "bounty:<id>" in the
 * "orders" list and paying the fighters. Quest foes a player kills go into a "beaten" list and can
 * be called back as rematches, capped by counting "rematch:" entries in orders. Clients send
 * BoardAction, the server runs act and answers with send, and send pushes a BoardView that the
 * client keeps for its screen.
 */
package com.nornelio.dmzsparking.openworld;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.datafixers.util.Pair;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.fighter.LifeRules;
import com.nornelio.dmzsparking.openworld.OpenWorldRules.Kind;
import com.nornelio.dmzsparking.openworld.OpenWorldRules.Zone;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

/** The bounty board. Each player is dealt their own posters from the pool, stable for the day; one bounty is
 *  taken at a time, and beaten quest foes return as optional rematches rationed per day. */
public final class Bounties {

    /**
     * Message ids on the shared channel; Forge needs them to be unique among that channel's
     * messages.
     */
    static final int VIEW_ID = 132;
    static final int ACTION_ID = 133;

    /** Foes to remember for rematches. */
    static final int BEATEN_KEPT = 12;

    /**
     * Set once by register; until then ask and send do nothing.
     */
    private static SimpleChannel channel;

    /** Zones are searched for within this many blocks of the player. */
    static final int NEAREST_REACH = 2400;

    /** How long a found place is remembered, so each board push does not search afresh. */
    static final long NEAREST_TICKS = 20 * 60;

    /**
     * Nearest-zone cache keyed "uuid|zoneId". Each value is {expiry tick as Long, BlockPos
     * searched from, answer string}. It is concurrent because several players share it, and
     * forgetNearest drops one player's keys.
     */
    private static final Map<String, Object[]> NEAREST = new ConcurrentHashMap<>();

    /** The board's actions. */
    public static final int OPEN = 0, ACCEPT = 1, DECLINE = 2, ABANDON = 3, REMATCH = 4;

    /** The latest board received on the client. */
    private static volatile BoardView shown;

    /**
     * Static holder only; never instantiated.
     */
    private Bounties() {
    }

    // ------------------------------------------------------------------ //

    /** The full poster pool: every boss of every zone, or its foes where it has no bosses. */
    static List<String> pool() {
        // Entries are "zoneId|entityTypeId", in the order Zones.all() yields. draw depends on that
        // order, so reordering or adding zones reshuffles everyone's posters.
        List<String> out = new ArrayList<>();
        for (Zone z : Zones.all())
            for (String boss : z.bosses().isEmpty() ? z.foes() : z.bosses())
                out.add(z.id() + "|" + boss);
        return out;
    }

    /** A stable pick of {@code count} distinct entries from the pool for the given seed. */
    static List<String> draw(List<String> pool, long seed, int count) {
        // A copy, so the caller's pool is untouched. Removing each pick keeps picks distinct; a
        // count above the pool size returns the whole pool shuffled (check expects 5 from a pool
        // of 5), and zero or less returns empty.
        List<String> left = new ArrayList<>(pool);
        List<String> out = new ArrayList<>();
        // The same seed and the same pool order give the same Random sequence, so the same picks.
        Random random = new Random(seed);
        while (out.size() < count && !left.isEmpty())
            out.add(left.remove(random.nextInt(left.size())));
        return out;
    }

    /** Today's posters for {@code player}: stable for this (player, day) pair. */
    static List<String> posters(ServerPlayer player) {
        // With bounties switched off the board is empty.
        if (!OpenWorldConfig.get(OpenWorldConfig.BOUNTIES_ON)) return List.of();
        // Both UUID halves are XORed for a per-player value, then mixed with the day number times
        // a fixed constant, so each new day gives a different seed.
        long seed = player.m_20148_().getMostSignificantBits() ^ player.m_20148_().getLeastSignificantBits()
                ^ OpenWorld.today() * -7046029254386353131L;
        return draw(pool(), seed, OpenWorldConfig.get(OpenWorldConfig.POSTERS));
    }

    /** The active bounty id, or empty. */
    static String accepted(ServerPlayer player) {
        // Format "zoneId|foeType"; empty when nothing is accepted.
        return OpenWorld.record(player).m_128461_("bounty");
    }

    /** {@code true} if {@code player}'s waiting bounty mark is inside {@code zone}. */
    static boolean waiting(ServerPlayer player, Zone zone) {
        String b = accepted(player);
        // The trailing '|' in the prefix keeps zone "a" from matching a bounty in zone "ab".
        return !b.isEmpty() && b.startsWith(zone.id() + "|");
    }

    // ------------------------------------------------------------------ //

    /** Every 40 ticks, bring out the accepted bounty's foe once the player stands in its zone. */
    static void tick(ServerPlayer player) {
        // Runs only on ticks that are multiples of 40.
        if (player.f_19797_ % 40 != 0) return;
        String b = accepted(player);
        // The zone lookup is skipped when no bounty is held.
        Zone zone = b.isEmpty() ? null : Zones.at(player);
        if (zone == null || !b.startsWith(zone.id() + "|")) return;
        // A player leads at most one group; any running group, bounty or not, holds the spawn
        // back.
        if (Foes.of(player.m_20148_()) != null) return;
        if (!OpenWorld.active(player) || !Foes.mayMeet(player)) return;
        // The foe type is everything after the first '|'.
        String foe = b.substring(b.indexOf('|') + 1);
        ServerLevel level = player.m_284548_();
        // The spot bounds 24 and 34 are wider than the 10 and 16 a rematch asks for.
        BlockPos at = Foes.spot(level, player.m_20183_(), 24, 34, player.m_217043_());
        // The bounty stays accepted, so a missing spot or unknown type is simply retried on the
        // next 40-tick pass.
        if (at == null || Foes.type(foe) == null) return;
        // The current wild chain feeds health(), so longer chains make tougher bounty foes.
        int chain = WildEncounters.chain(player);
        // The bounty id is stored as the group's detail; ended compares it with the record.
        Foes.Group g = Foes.start(Kind.BOUNTY, player.m_20148_(), zone.id(), b, level, player.m_20183_(), chain);
        Foes.add(g, level, player, foe, at, health(Kind.BOUNTY, chain), 1.0, true);
        // The message is sent only when the group is kept.
        if (Foes.keepOrDrop(g))
            player.m_213846_(Component.m_237110_("message.dmzsparking.openworld.bounty.here",
                            Foes.type(foe).m_20676_()).m_130940_(ChatFormatting.RED));
    }

    /** A foe's health for this kind of fight and chain, from the live config. */
    static double health(Kind kind, int chain) {
        // Config values are percentages; for example GRUNT_HEALTH 150 becomes a factor of 1.5.
        return OpenWorldRules.health(kind, chain, OpenWorldConfig.get(OpenWorldConfig.GRUNT_HEALTH) / 100.0,
                OpenWorldConfig.get(OpenWorldConfig.CHAIN_STEP) / 100.0,
                OpenWorldConfig.get(OpenWorldConfig.CHAIN_MAX),
                OpenWorldConfig.get(OpenWorldConfig.SUPER_FACTOR));
    }

    /** Close a finished bounty or rematch: tell the owner if the foe fled, else record it and pay the fighters. */
    static void ended(MinecraftServer server, Foes.Group g, boolean won) {
        // The owner may be offline (null). Their record is then left alone, but fighters online
        // are still paid.
        ServerPlayer owner = server.m_6846_().m_11259_(g.owner);
        // A lost or fled fight pays nothing and leaves the accepted bounty in place, so tick can
        // bring the foe out again.
        if (!won) {
            if (owner != null)
                owner.m_213846_(Component.m_237115_(g.kind == Kind.BOUNTY
                                ? "message.dmzsparking.openworld.bounty.fled"
                                : "message.dmzsparking.openworld.rematch.fled")
                        .m_130940_(ChatFormatting.GRAY));
            return;
        }
        if (owner != null && g.kind == Kind.BOUNTY) {
            CompoundTag r = OpenWorld.record(owner);
            // The bounty is cleared only if the record still holds this exact bounty, so a
            // different one accepted since is kept.
            if (g.detail.equals(r.m_128461_("bounty"))) r.m_128473_("bounty");
            // The "bounty:<id>" order marks the poster done for act (refused as "closed") and for
            // send (shown as "done").
            OpenWorld.add(r, "orders", "bounty:" + g.detail);
            OpenWorld.store(owner, r);
        }
        // A rematch pays its own minutes setting. Only bounties count toward the weekly "bounties"
        // deed.
        double minutes = OpenWorldConfig.get(g.kind == Kind.BOUNTY
                ? OpenWorldConfig.BOUNTY_MINUTES : OpenWorldConfig.REMATCH_MINUTES);
        for (ServerPlayer p : Foes.fighters(server, g)) {
            double points = OpenWorld.pay(p, minutes, null);
            if (g.kind == Kind.BOUNTY) WeeklyGoal.deed(server, "bounties", p);
            p.m_213846_(Component.m_237110_(g.kind == Kind.BOUNTY
                                    ? "message.dmzsparking.openworld.bounty.done"
                                    : "message.dmzsparking.openworld.rematch.done",
                            Discovery.one(points)).m_130940_(ChatFormatting.GOLD));
        }
    }

    /** Where a wanted zone is: "far|direction|distance|x|z", "here", "world|&lt;dimension&gt;" or "none|&lt;reach&gt;". */
    static String nearest(ServerPlayer player, Zone zone) {
        // A null zone reads as not found within the reach.
        if (zone == null) return "none|" + NEAREST_REACH;
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        // In another dimension no search is made; the screen names that dimension instead.
        if (!zone.dimension().equals(dimension)) return "world|" + zone.dimension();
        Zone at = Zones.at(player);
        // && binds tighter than ||, so the answer is "here" either when standing in the zone or
        // when the zone lists "*" among its biomes.
        if (at != null && at.id().equals(zone.id()) || zone.biomes().contains("*")) return "here";
        String key = player.m_20148_() + "|" + zone.id();
        long now = player.f_8924_.m_129921_();
        Object[] kept = NEAREST.get(key);
        // A cache hit needs an unexpired entry and the player still within 128 blocks of where
        // that search started.
        if (kept != null && now < (Long) kept[0] && ((BlockPos) kept[1]).m_123314_(player.m_20183_(), 128))
            return (String) kept[2];
        BlockPos from = player.m_20183_();
        // Searches biomes up to 2400 blocks out, stepping 32 horizontally and 64 vertically,
        // testing each with Zones.holds.
        Pair<BlockPos, Holder<Biome>> found = player.m_284548_().m_215069_(
                b -> Zones.holds(zone, dimension, b), from, NEAREST_REACH, 32, 64);
        // Misses are cached too, so a failed search is not repeated for NEAREST_TICKS (1200 ticks,
        // one minute at 20 per second).
        String answer = found == null ? "none|" + NEAREST_REACH
                : far(found.getFirst().m_123341_() - from.m_123341_(), found.getFirst().m_123343_() - from.m_123343_(),
                        found.getFirst().m_123341_(), found.getFirst().m_123343_());
        NEAREST.put(key, new Object[] {now + NEAREST_TICKS, from, answer});
        return answer;
    }

    /** A place as compass direction, distance and coordinates. */
    static String far(int dx, int dz, int x, int z) {
        // Distance is straight-line on x and z, rounded. For example dx 300, dz -400 gives
        // sqrt(90000 + 160000) = 500, and check expects "north_east" for it.
        return "far|" + LifeRules.direction(dx, dz) + "|"
                + Math.round(Math.sqrt((double) dx * dx + (double) dz * dz)) + "|" + x + "|" + z;
    }

    /** A place code read back into a sentence. */
    public static Component whereLine(String code) {
        // null becomes an empty array; "" splits to one empty part. Both fall through to the
        // "none" line with the default reach.
        String[] p = code == null ? new String[0] : code.split("\\|");
        String k = "gui.dmzsparking.frame.bounties.nearest";
        // The far code's parts are direction (p[1]), distance (p[2]), x (p[3]) and z (p[4]).
        if (p.length == 5 && "far".equals(p[0]))
            return Component.m_237110_(k, p[2],
                    Component.m_237115_("gui.dmzsparking.fighter.dir8." + p[1]), p[3], p[4]);
        if (p.length == 1 && "here".equals(p[0])) return Component.m_237115_(k + ".here");
        if (p.length == 2 && "world".equals(p[0])) {
            // Parsing gives null for an invalid id, and the raw text is shown instead.
            ResourceLocation w = ResourceLocation.m_135820_(p[1]);
            // The dimension's translation key is used, with a readable form of its path as
            // fallback text.
            return Component.m_237110_(k + ".world", w == null
                    ? Component.m_237113_(p[1])
                    : Component.m_264568_("dimension." + w.m_135827_() + "." + w.m_135815_(),
                            Discovery.readable(w.m_135815_())));
        }
        // Any other code, such as "none|2400" or malformed input, uses the "none" line. The reach
        // comes from the code when it has two parts.
        return Component.m_237110_(k + ".none", p.length == 2 ? p[1] : String.valueOf(NEAREST_REACH));
    }

    /** A quest foe beaten by a player, of a type no zone spawns, is remembered for rematches. */
    static void noteBeaten(LivingEntity dead, Entity killer) {
        // Only player kills of mobs that Foes did not spawn count.
        if (!(killer instanceof ServerPlayer player) || !(dead instanceof Mob) || Foes.ours(dead)) return;
        // Only mobs carrying the quest key in their persistent data count.
        if (!dead.getPersistentData().m_128441_("dmz_quest_key")) return;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(dead.m_6095_());
        if (id == null) return;
        String type = id.toString();
        // Types any zone spawns are skipped, since those can be met in the wild anyway.
        for (Zone z : Zones.all()) if (z.foes().contains(type)) return;
        CompoundTag r = OpenWorld.record(player);
        // List tag type 8 holds strings.
        ListTag beaten = r.m_128437_("beaten", 8);
        // Removing then appending moves a repeat kill to the end. The oldest entries sit at index
        // 0 and are trimmed until 12 remain.
        beaten.removeIf(t -> t.m_7916_().equals(type));
        beaten.add(StringTag.m_129297_(type));
        while (beaten.size() > BEATEN_KEPT) beaten.remove(0);
        // Put back, since the list read may be a new one not yet attached to the record.
        r.m_128365_("beaten", beaten);
        OpenWorld.store(player, r);
    }

    /** The rematches recorded in this player's orders. */
    static int rematchesToday(CompoundTag r) {
        // Counts every "rematch:" order, whatever foe it names.
        int n = 0;
        for (String s : OpenWorld.strings(r, "orders")) if (s.startsWith("rematch:")) n++;
        return n;
    }

    // ------------------------------------------------------------------ //

    /** Take a board action. Returns null on success, else a short reason the screen shows back to the player. */
    static String act(ServerPlayer player, int action, String arg) {
        // OPEN changes nothing; the caller's send then pushes the board.
        if (action == OPEN) return null;
        // Every change is refused with "off" while the open world or bounties are disabled.
        if (!OpenWorldConfig.get(OpenWorldConfig.ENABLED) || !OpenWorldConfig.get(OpenWorldConfig.BOUNTIES_ON))
            return "off";
        CompoundTag r = OpenWorld.record(player);
        List<String> ledger = OpenWorld.strings(r, "orders");
        switch (action) {
            case ACCEPT, DECLINE: {
                // Only ids among this player's posters for today are accepted.
                if (!posters(player).contains(arg)) return "unknown";
                // A poster done or declined cannot be taken or declined again.
                if (ledger.contains("bounty:" + arg) || ledger.contains("declined:" + arg)) return "closed";
                if (action == DECLINE) {
                    // Declining the held bounty also drops it from the record.
                    if (arg.equals(r.m_128461_("bounty"))) r.m_128473_("bounty");
                    OpenWorld.add(r, "orders", "declined:" + arg);
                    OpenWorld.store(player, r);
                    return null;
                }
                // Only one bounty may be taken at a time.
                if (!r.m_128461_("bounty").isEmpty()) return "one_at_a_time";
                // The record is stored before the messages, so the acceptance stands even if
                // building them fails.
                r.m_128359_("bounty", arg);
                OpenWorld.store(player, r);
                // The zone id is the part before the first '|'; an unknown zone is shown as "?".
                Zone zone = Zones.byId(arg.substring(0, arg.indexOf('|')));
                player.m_213846_(Component.m_237110_("message.dmzsparking.openworld.bounty.accepted",
                                Foes.type(arg.substring(arg.indexOf('|') + 1)) == null
                                        ? Component.m_237113_(arg) : Foes.type(arg.substring(arg.indexOf('|') + 1)).m_20676_(),
                                zone == null ? Component.m_237113_("?") : Zones.name(zone.id()))
                        .m_130940_(ChatFormatting.YELLOW));
                // The zone's place is also said in chat on accept.
                player.m_213846_(whereLine(nearest(player, zone)).m_6881_().m_130940_(ChatFormatting.YELLOW));
                return null;
            }
            case ABANDON: {
                // Refused with "none" when nothing is accepted.
                if (r.m_128461_("bounty").isEmpty()) return "none";
                Foes.Group g = Foes.of(player.m_20148_());
                // A running bounty fight is ended as not won, so ended tells the owner it fled.
                if (g != null && g.kind == Kind.BOUNTY) Foes.finish(player.f_8924_, g, false);
                // The record is read again so anything stored during finish is not overwritten by
                // the earlier copy.
                r = OpenWorld.record(player);
                r.m_128473_("bounty");
                OpenWorld.store(player, r);
                return null;
            }
            case REMATCH: {
                // Only foes in this player's beaten list can be called back.
                if (!OpenWorld.strings(r, "beaten").contains(arg)) return "unknown";
                int limit = OpenWorldConfig.get(OpenWorldConfig.REMATCHES_PER_DAY);
                // A limit of zero or less switches rematches off.
                if (limit <= 0 || rematchesToday(r) >= limit) return "limit";
                // Each beaten foe can be rematched once while its order stays in the ledger.
                if (ledger.contains("rematch:" + arg)) return "closed";
                // Busy while any group is running for this player.
                if (Foes.of(player.m_20148_()) != null) return "busy";
                if (!Foes.mayMeet(player)) return "not_here";
                ServerLevel level = player.m_284548_();
                BlockPos at = Foes.spot(level, player.m_20183_(), 10, 16, player.m_217043_());
                if (at == null || Foes.type(arg) == null) return "no_room";
                // No zone and chain 0, so rematch health never scales with the wild chain.
                Foes.Group g = Foes.start(Kind.REMATCH, player.m_20148_(), "", arg, level, player.m_20183_(), 0);
                Foes.add(g, level, player, arg, at, health(Kind.REMATCH, 0), 1.0, false);
                // The order is recorded only after the group is kept, so a failed spawn uses up no
                // rematch.
                if (!Foes.keepOrDrop(g)) return "no_room";
                // Read again after the spawn, as in ABANDON.
                r = OpenWorld.record(player);
                OpenWorld.add(r, "orders", "rematch:" + arg);
                OpenWorld.store(player, r);
                player.m_213846_(Component.m_237110_("message.dmzsparking.openworld.rematch.begins",
                                Foes.type(arg).m_20676_()).m_130940_(ChatFormatting.RED));
                return null;
            }
            default:
                return "unknown";
        }
    }

    // ------------------------------------------------------------------ //

    public static void register(SimpleChannel on) {
        // The view goes server to client and the action goes client to server; each encoder and
        // decoder pair must read in the order it writes.
        on.messageBuilder(BoardView.class, VIEW_ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BoardView::encode).decoder(BoardView::new).consumerMainThread(BoardView::handle).add();
        on.messageBuilder(BoardAction.class, ACTION_ID, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BoardAction::encode).decoder(BoardAction::new).consumerMainThread(BoardAction::handle)
                .add();
        channel = on;
    }

    /**
     * Client side. It is silently dropped before register has run.
     */
    public static void ask(int action, String arg) {
        if (channel != null) channel.sendToServer(new BoardAction(action, arg));
    }

    /** Push today's board to one player. {@code refused} is a reason from {@link #act}, shown once. */
    static void send(ServerPlayer player, String refused) {
        // No channel, no board.
        if (channel == null) return;
        CompoundTag r = OpenWorld.record(player);
        List<String> ledger = OpenWorld.strings(r, "orders");
        List<String> posters = new ArrayList<>();
        Set<String> zones = new LinkedHashSet<>();
        // Poster state precedence is done, then declined, then active, then open.
        for (String p : posters(player)) {
            zones.add(p.substring(0, p.indexOf('|')));
            String state = ledger.contains("bounty:" + p) ? "done"
                    : ledger.contains("declined:" + p) ? "declined"
                    : p.equals(r.m_128461_("bounty")) ? "active" : "open";
            posters.add(p + "|" + state);
        }
        // An accepted bounty that is no longer among today's posters still shows as active.
        String active = r.m_128461_("bounty");
        // posters() runs the draw again; a bounty accepted on an earlier day is appended so the
        // screen can still show it and its zone.
        if (!active.isEmpty() && !posters(player).contains(active)) {
            posters.add(active + "|active");
            zones.add(active.substring(0, active.indexOf('|')));
        }
        List<String> where = new ArrayList<>();
        // Each entry is "zoneId|placeCode", which BoardView.whereOf splits back apart.
        for (String z : zones) where.add(z + "|" + nearest(player, Zones.byId(z)));
        List<String> rematches = new ArrayList<>();
        for (String b : OpenWorld.strings(r, "beaten"))
            rematches.add(b + "|" + (ledger.contains("rematch:" + b) ? "done" : "open"));
        // The casts assume WeeklyGoal.view returns a String at index 0 and Integers at indexes 1
        // to 3.
        Object[] week = WeeklyGoal.view(player);
        // The player's level defaults to 0 when the stats capability is absent.
        int level = StatsProvider.get(StatsCapability.INSTANCE, player).map(StatsData::getLevel).orElse(0);
        // Remaining rematches are clamped at 0 so a lowered limit never shows a negative count.
        channel.send(PacketDistributor.PLAYER.with(() -> player), new BoardView(posters, rematches,
                Math.max(0, OpenWorldConfig.get(OpenWorldConfig.REMATCHES_PER_DAY) - rematchesToday(r)),
                level, OpenWorldConfig.get(OpenWorldConfig.BOUNTY_MINUTES),
                OpenWorldConfig.get(OpenWorldConfig.REMATCH_MINUTES), (String) week[0],
                (Integer) week[1], (Integer) week[2], (Integer) week[3], refused == null ? "" : refused, where));
    }

    /** Drop a player's found places. */
    static void forgetNearest(UUID player) {
        // Keys start with the UUID and '|', matching how nearest builds them.
        NEAREST.keySet().removeIf(k -> k.startsWith(player + "|"));
    }

    /** The latest board for this screen, or null until pushed. */
    public static BoardView shown() {
        // Volatile because handle writes it from the network work queue while the screen reads it.
        return shown;
    }

    private static String key(Component c) {
        // The translation key, or "" for components that are not translatable; used by check.
        return c.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : "";
    }

    /** Round-trip + semantics. Returns failures as strings. */
    static List<String> check() {
        // A self-test: an empty list means every check passed.
        List<String> out = new ArrayList<>();
        List<String> pool = List.of("a|1", "a|2", "b|1", "b|2", "c|1");
        List<String> one = draw(pool, 7L, 3), again = draw(pool, 7L, 3);
        if (!one.equals(again) || one.size() != 3 || one.stream().distinct().count() != 3
                || draw(pool, 7L, 9).size() != 5)
            out.add("the day's posters are not a stable draw of different entries");
        boolean varies = false;
        // At least one seed from 8 to 39 must draw differently from seed 7.
        for (long s = 8L; s < 40L && !varies; s++) varies = !draw(pool, s, 3).equals(one);
        if (!varies) out.add("every player and day gets the same posters");
        // weekKind "villains" and refused "busy" stay within the 32-character string limit.
        BoardView v = new BoardView(List.of("a|1|open"), List.of("x|done"), 2, 3300, 6.0, 6.0,
                "villains", 4, 30, 1, "busy", List.of("a|" + far(300, -400, 812, -340), "b|here"));
        FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
        v.encode(b);
        if (!new BoardView(b).equals(v)) out.add("the board does not survive its packet");
        // far(0, 1000, ...) must read "south" at distance 1000. whereOf must find "a" and "b" and
        // give "" for the absent "c".
        if (!"far|north_east|500|812|-340".equals(far(300, -400, 812, -340))
                || !"far|south|1000|0|1000".equals(far(0, 1000, 0, 1000))
                || !v.whereOf("a").startsWith("far|") || !"here".equals(v.whereOf("b")) || !v.whereOf("c").isEmpty()
                || !"gui.dmzsparking.frame.bounties.nearest".equals(key(whereLine(far(300, -400, 812, -340))))
                || !"gui.dmzsparking.frame.bounties.nearest.here".equals(key(whereLine("here")))
                || !"gui.dmzsparking.frame.bounties.nearest.world".equals(key(whereLine("world|dragonminez:namek")))
                || !"gui.dmzsparking.frame.bounties.nearest.none".equals(key(whereLine("none|2400")))
                || !"gui.dmzsparking.frame.bounties.nearest.none".equals(key(whereLine(""))))
            out.add("a bounty's place is not said as direction, distance and coordinates, or one answer reads as another");
        BoardAction a = new BoardAction(ACCEPT, "a|1");
        FriendlyByteBuf c = new FriendlyByteBuf(Unpooled.buffer());
        a.encode(c);
        if (!new BoardAction(c).equals(a)) out.add("the board's ask does not survive its packet");
        // Every shipped zone must offer bosses to the board.
        for (String zone : Zones.defaults()) {
            // Zones that do not parse are skipped rather than reported.
            Zone z = OpenWorldRules.zone(zone);
            if (z == null) continue;
            if (z.bosses().isEmpty()) out.add("a shipped zone has no bosses for the board: " + z.id());
        }
        return out;
    }

    // ------------------------------------------------------------------ //

    /** A player's action on the board and the poster or foe it is about. */
    public record BoardAction(int action, String arg) {
        /**
         * Reads in the order encode writes: a varint action, then the arg string of at most 160
         * characters.
         */
        public BoardAction(FriendlyByteBuf b) {
            this(b.m_130242_(), b.m_130136_(160));
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(action);
            // This 160 limit must match the reader's limit.
            b.m_130072_(arg, 160);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The sender is taken from the context before the work is queued.
            ServerPlayer player = context.getSender();
            context.enqueueWork(() -> {
                // Packets without a sending player are ignored.
                if (player == null) return;
                // A failed action is logged and still answered with the board, refused as "error".
                String refused;
                try {
                    refused = act(player, action, arg == null ? "" : arg);
                } catch (RuntimeException failure) {
                    DMZSparking.LOGGER.error("[OpenWorld] board action {} of {} failed: {}",
                            action, player.m_36316_().getName(), failure.toString());
                    refused = "error";
                }
                // The board is always sent back, so the screen refreshes and can show the reason.
                send(player, refused);
            });
            // Marked handled at once; the real work runs later on the queue.
            context.setPacketHandled(true);
        }
    }

    /** The board pushed to one player: their posters, rematches, the weekly goal and where the zones are. */
    public record BoardView(List<String> posters, List<String> rematches, int rematchesLeft, int level,
                            double bountyMinutes, double rematchMinutes, String weekKind, int weekProgress,
                            int weekTarget, int weekMine, String refused, List<String> where) {

        /** The place code for one zone, or empty if it has none. */
        public String whereOf(String zone) {
            // Matching "zone|" stops a zone id from matching a longer one. For example "b|here"
            // gives "here" for "b".
            for (String w : where) if (w.startsWith(zone + "|")) return w.substring(zone.length() + 1);
            return "";
        }

        public BoardView(FriendlyByteBuf b) {
            // Field order must mirror encode exactly. List strings are capped at 200 characters;
            // weekKind and refused at 32.
            this(b.m_236845_(x -> x.m_130136_(200)), b.m_236845_(x -> x.m_130136_(200)),
                    b.m_130242_(), b.m_130242_(), b.readDouble(), b.readDouble(),
                    b.m_130136_(32), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130136_(32),
                    b.m_236845_(x -> x.m_130136_(200)));
        }

        public void encode(FriendlyByteBuf b) {
            b.m_236828_(posters, (x, s) -> x.m_130072_(s, 200));
            b.m_236828_(rematches, (x, s) -> x.m_130072_(s, 200));
            b.m_130130_(rematchesLeft);
            b.m_130130_(level);
            b.writeDouble(bountyMinutes);
            b.writeDouble(rematchMinutes);
            b.m_130072_(weekKind, 32);
            b.m_130130_(weekProgress);
            b.m_130130_(weekTarget);
            b.m_130130_(weekMine);
            // Refusal reasons such as "one_at_a_time" fit within the 32-character cap.
            b.m_130072_(refused, 32);
            b.m_236828_(where, (x, s) -> x.m_130072_(s, 200));
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Stored for the screen to pick up through shown().
            context.enqueueWork(() -> shown = this);
            context.setPacketHandled(true);
        }
    }
}
