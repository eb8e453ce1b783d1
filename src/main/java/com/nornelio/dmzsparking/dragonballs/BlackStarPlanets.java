/*
 * Places one Black Star ball block per owner and star on the world tied to a quest, and records
 * each placement in saved data. It re-checks these when the owner logs in, changes dimension or
 * runs the "blackstar where" command. lay finds a spot through ring, spot and fits, sets the block
 * and records an entry. settle reads each entry in the player's current world and asks fate
 * whether the ball still lies there, was taken or is lost; lost balls are laid again or handed
 * over. All entry points share one list of compound entries in the saved data from of, and
 * breaking a ball block at a recorded position drops that entry.
 */
package com.nornelio.dmzsparking.dragonballs;

import com.dragonminez.common.init.MainGameRules;
import com.dragonminez.common.init.block.custom.DragonBallBlock;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.GtPlanets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Die Black-Star-Kugeln der GT-Saga (gt_saga:3..9 -> 1..7 Sterne), gelegt auf
 * dem Planeten ihres Quests in einem Ring um den Spieler.
 * <p>
 * Je Besitzer und Stern wird ein Platz gemerkt. Beim Einloggen und beim
 * Weltwechsel wird geprueft, ob der Stern noch liegt; ein nachweislich
 * verlorener wird neu gelegt, ein genommener oder unklarer nicht.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BlackStarPlanets extends SavedData {

    /**
     * Key the saved data is stored under; a different key would not find data saved under this
     * one.
     */
    private static final String NAME = "dmzsparking_schwarzstern";

    /** Welt je Black-Star-Quest. null heisst: kein Kugelplatz. */
    static String planetOf(String questKey) {
        // A quest with no positive Black Star number gets no spot, before any world lookup. The
        // self test expects gt_saga:3 to 9 to give stars 1 to 7.
        if (PersonalBalls.blackStar(questKey) <= 0) return null;
        return GtPlanets.worldOf(questKey);
    }

    /** Die Kandidatenplaetze: vier Ringe von min bis max, nah zuerst, um den Seed gedreht. */
    static List<int[]> ring(int min, int max, long seed) {
        // A negative minimum becomes 0, and a maximum below the minimum is raised to it, so
        // ring(40, 8, s) puts every candidate at radius 40.
        int lo = Math.max(0, min);
        int hi = Math.max(lo, max);
        List<int[]> out = new ArrayList<>();
        // Only the low 16 bits of the seed turn the ring, covering just under one full turn; seed
        // 40000 turns it by about 220 degrees, seed 1 by almost nothing.
        double rotate = (seed & 0xFFFFL) / 65536.0 * Math.PI * 2;
        for (int step = 0; step < 4; step++) {
            // Four radii evenly spaced from lo to hi: for 24..64 they are 24, 37.3, 50.7 and 64,
            // giving 64 candidates nearest first.
            double r = lo + (hi - lo) * step / 3.0;
            // A radius under one block would give 16 copies of the centre, so only one angle is
            // tried; ring(0, 0, s) yields four (0, 0) spots.
            int angles = r < 1.0 ? 1 : 16;
            for (int i = 0; i < angles; i++) {
                double a = rotate + Math.PI * 2 * i / angles;
                // Rounding each coordinate moves a spot by at most about 0.71 blocks off its
                // radius, which is why checkRing allows 0.75.
                out.add(new int[]{(int) Math.round(Math.cos(a) * r), (int) Math.round(Math.sin(a) * r)});
            }
        }
        return out;
    }

    /** Was mit einem schon gelegten Stern als Naechstes zu tun ist. */
    enum Fate { KEEP, TAKEN, LOST }

    /**
     * Was mit dem Stern an seinem Platz zu geschehen hat. Liegt der Block noch,
     * bleibt alles. Traegt der Besitzer den Stern oder liegt er lose in der
     * Naehe, ist er genommen und wird nicht neu gelegt. Sonst gilt er nur dann
     * als verloren, wenn die Entities am Platz bekannt sind.
     */
    static Fate fate(boolean blockThere, boolean carried, boolean chunkLoaded, boolean looseNearby) {
        // Order matters: a block still in place wins over any carried or loose copy.
        if (blockThere) return Fate.KEEP;
        // A carried or loose ball counts as taken before the loaded check, so it is never laid a
        // second time.
        if (carried || looseNearby) return Fate.TAKEN;
        // Ohne bekannte Entities ist nicht zu sagen, ob er irgendwo liegt.
        return chunkLoaded ? Fate.LOST : Fate.KEEP;
    }

    /** Ob im Umkreis von 16 Bloecken eine Kugel dieser Nummer als Item liegt. */
    private static boolean looseNearby(ServerLevel level, BlockPos at, int star) {
        // With no item for this star, nothing can be found loose.
        var ball = PersonalBalls.ball(PersonalBalls.Kind.BLACK_STAR, star);
        if (ball == null) return false;
        // Searches item entities within 16 blocks of the spot, matching only this star's ball
        // item.
        return !level.m_6443_(ItemEntity.class,
                new net.minecraft.world.phys.AABB(at).m_82400_(16),
                e -> e.m_32055_().m_150930_(ball)).isEmpty();
    }

    private static BlackStarPlanets of(MinecraftServer server) {
        // The data is fetched from one storage through the server, so every dimension shares the
        // same list; it starts empty when nothing is saved yet.
        return server.m_129783_().m_8895_()
                .m_164861_(BlackStarPlanets::load, BlackStarPlanets::new, NAME);
    }

    /**
     * One compound per laid ball, holding owner UUID, star, world id and x, y, z, for all owners
     * together.
     */
    private final List<CompoundTag> laid = new ArrayList<>();

    private BlackStarPlanets() {
    }

    /**
     * Rebuilds the list from the "kugeln" tag. Entries lacking an owner UUID, with an empty world
     * or with an invalid star are logged and dropped.
     */
    private static BlackStarPlanets load(CompoundTag tag) {
        BlackStarPlanets data = new BlackStarPlanets();
        // 10 = Compound-Eintraege
        ListTag list = tag.m_128437_("kugeln", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            if (e.m_128403_("besitzer") && !e.m_128461_("welt").isEmpty()
                    && bitOk(e.m_128451_("stern"))) {
                data.laid.add(e);
            } else {
                DMZSparking.LOGGER.warn("[BlackStar] broken laid-ball entry dropped: {}", e);
            }
        }
        return data;
    }

    /** Gueltige Sternnummer laut PersonalBalls.bit. */
    private static boolean bitOk(int star) {
        // A star is valid when PersonalBalls.bit gives it a non-zero mask, the same mask that
        // carries tests against.
        return PersonalBalls.bit(star) != 0;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (CompoundTag e : laid) list.add(e.m_6426_());
        tag.m_128365_("kugeln", list);
        return tag;
    }

    // ---------------------------------------------------------------- Lage ---

    private CompoundTag find(UUID owner, int star) {
        // Linear scan; the first entry matching both owner and star wins.
        for (CompoundTag e : laid) {
            if (e.m_128342_("besitzer").equals(owner) && e.m_128451_("stern") == star) return e;
        }
        return null;
    }

    /**
     * Returns a fresh list, so callers may remove entries from laid while looping over it, as
     * settle does.
     */
    private List<CompoundTag> owned(UUID owner) {
        List<CompoundTag> out = new ArrayList<>();
        for (CompoundTag e : laid) {
            if (e.m_128342_("besitzer").equals(owner)) out.add(e);
        }
        return out;
    }

    private static BlockPos pos(CompoundTag e) {
        // A missing coordinate key reads as 0.
        return new BlockPos(e.m_128451_("x"), e.m_128451_("y"), e.m_128451_("z"));
    }

    /**
     * Looks the block up in the dragonminez namespace by the id from StoryBallSets; layNew refuses
     * a null or air result.
     */
    private static Block block(int star) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation("dragonminez",
                StoryBallSets.block(PersonalBalls.Kind.BLACK_STAR, star)));
    }

    /**
     * Legt den Stern dieses Quests, wenn der Spieler auf dessen Planeten ist.
     * Liegt er schon, wird nur seine Lage gemeldet.
     */
    static boolean lay(ServerPlayer player, String questKey, int star) {
        String world = planetOf(questKey);
        if (!PersonalBallsConfig.onPlanets() || world == null) return false;
        // Lays only while the player stands in the quest's world, compared by dimension id string
        // such as "dmzsparking:m2".
        if (!world.equals(player.m_9236_().m_46472_().m_135782_().toString())) return false;
        BlackStarPlanets data = of(player.f_8924_);
        CompoundTag known = data.find(player.m_20148_(), star);
        // An existing entry for this owner and star is only reported, so repeating the quest never
        // lays a second ball.
        if (known != null) {
            tell(player, known, "laid");
            return true;
        }
        return layNew(player, data, star, "laid");
    }

    /** Setzt den Stern auf einen freien Platz und meldet ihn - oder false, falls die Welt keinen hat. */
    private static boolean layNew(ServerPlayer player, BlackStarPlanets data, int star, String line) {
        ServerLevel level = player.m_284548_();
        Block block = block(star);
        // An unknown id, or one that resolves to air, would place nothing, so layNew gives up
        // early.
        if (block == null || block.m_49966_().m_60795_()) return false;
        // The seed is the owner's UUID low bits plus the star, so each player and each of their
        // stars gets its own turn of the ring around the player.
        BlockPos spot = spot(level, player.m_20183_(),
                player.m_20148_().getLeastSignificantBits() + star);
        // Flag 3 sets the block with neighbour updates and sends it to clients; a refused
        // placement records nothing.
        if (spot == null || !level.m_7731_(spot, block.m_49966_(), 3)) return false;
        CompoundTag e = new CompoundTag();
        e.m_128362_("besitzer", player.m_20148_());
        e.m_128405_("stern", star);
        e.m_128359_("welt", level.m_46472_().m_135782_().toString());
        e.m_128405_("x", spot.m_123341_());
        e.m_128405_("y", spot.m_123342_());
        e.m_128405_("z", spot.m_123343_());
        data.laid.add(e);
        // Marks the data dirty once the entry is in the list, so the next save writes it.
        data.m_77762_();
        DMZSparking.LOGGER.info("[BlackStar] {}: {}-star ball laid at {} in {}.",
                player.m_36316_().getName(), star, spot.m_123344_(), e.m_128461_("welt"));
        tell(player, e, line);
        return true;
    }

    /** Der erste passende Platz im Ring um das Zentrum; die Chunks werden dafuer geladen. */
    static BlockPos spot(ServerLevel level, BlockPos centre, long seed) {
        // Candidates are tried nearest first and the first spot that fits is taken; the result is
        // null when none fits.
        for (int[] o : ring(PersonalBallsConfig.minDistance(), PersonalBallsConfig.maxDistance(), seed)) {
            int x = centre.m_123341_() + o[0];
            int z = centre.m_123343_() + o[1];
            // Shifting by 4 gives chunk coordinates, flooring negatives (x = -1 is chunk -1);
            // loading the chunk first lets the heightmap and block reads see real terrain.
            level.m_6325_(x >> 4, z >> 4);
            // The heightmap ignores leaves, so the ball sits on the first free position above
            // ground or a non-leaf obstacle.
            BlockPos pos = new BlockPos(x, level.m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (fits(level, pos)) return pos;
        }
        return null;
    }

    /** Ersetzbarer, trockener Platz ueber festem Boden ohne Laub, in der Weltgrenze
     *  und ausserhalb der Master-Bauten. */
    private static boolean fits(ServerLevel level, BlockPos pos) {
        // Rejects the top two build layers and the bottom layer, so both the spot and the block
        // under it lie inside the build range.
        if (pos.m_123342_() >= level.m_151558_() - 1 || pos.m_123342_() <= level.m_141937_()) return false;
        if (!level.m_6857_().m_61937_(pos)) return false;
        BlockState here = level.m_8055_(pos);
        BlockState below = level.m_8055_(pos.m_7495_());
        // The spot must be replaceable and dry. The block beneath must be dry, not leaves and
        // sturdy on top, and the spot must lie outside master structures.
        return here.m_247087_() && here.m_60819_().m_76178_()
                && below.m_60819_().m_76178_() && !below.m_204336_(BlockTags.f_13035_)
                && below.m_60783_(level, pos.m_7495_(), Direction.UP)
                && !MainGameRules.isInMasterStructure(level, pos);
    }

    /** Meldet Richtung und Entfernung des Sterns, oder seine Welt, wenn er woanders liegt. */
    private static void tell(ServerPlayer player, CompoundTag e, String line) {
        int star = e.m_128451_("stern");
        String world = e.m_128461_("welt");
        // In the same world, the ball's direction and distance are reported; otherwise only its
        // world's name.
        if (world.equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            BlockPos at = pos(e);
            int dx = at.m_123341_() - player.m_146903_();
            int dz = at.m_123343_() - player.m_146907_();
            // Horizontal distance only, rounded: dx = 30, dz = -40 gives 50 blocks, and octant(30,
            // -40) gives 1, north_east.
            int dist = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
            player.m_213846_(Component.m_237110_("message.dmzsparking.blackstar." + line,
                    star, dist, Component.m_237115_("message.dmzsparking.blackstar.dir." + OCTANTS[octant(dx, dz)]))
                    .m_130940_(ChatFormatting.GOLD));
        } else {
            // The world's key replaces ':' with '.', so "dmzsparking:m2" becomes
            // gui.dmzsparking.tracker.world.dmzsparking.m2.
            player.m_213846_(Component.m_237110_("message.dmzsparking.blackstar.away",
                    star, Component.m_237115_("gui.dmzsparking.tracker.world." + world.replace(':', '.')))
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    /**
     * Indexed by octant, clockwise from north; the order must match octant's numbering.
     */
    static final String[] OCTANTS = {"north", "north_east", "east", "south_east",
            "south", "south_west", "west", "north_west"};

    /** Achtel der Himmelsrichtung (0 = Nord/-z, waechst im Uhrzeigersinn). */
    static int octant(int dx, int dz) {
        // atan2(dx, -dz) gives 0 degrees for north (-z) and 90 for east (+x).
        double deg = Math.toDegrees(Math.atan2(dx, -dz));
        // Rounds to the nearest 45 degrees, then wraps into 0..7: west is -90 degrees, giving -2
        // and then 6; due south is 180 degrees, giving 4.
        return (((int) Math.round(deg / 45.0) % 8) + 8) % 8;
    }

    /** Ob der Besitzer den Stern bei sich traegt. */
    private static boolean carries(ServerPlayer player, int star) {
        // Tests the star's bit in the mask of Black Star balls the player carries.
        return (PersonalBalls.carried(player, PersonalBalls.Kind.BLACK_STAR) & PersonalBalls.bit(star)) != 0;
    }

    // ---------------------------------------------------------------- Zugang --

    /**
     * Prueft die Sterne des Spielers in seiner Welt, legt verlorene neu und gibt
     * alle seine Eintraege zurueck.
     */
    static List<CompoundTag> settle(ServerPlayer player) {
        BlackStarPlanets data = of(player.f_8924_);
        ServerLevel level = player.m_284548_();
        String here = level.m_46472_().m_135782_().toString();
        // Loops over a copy from owned, so removing entries from laid, and layNew adding new ones,
        // does not disturb the loop.
        for (CompoundTag e : data.owned(player.m_20148_())) {
            // Entries in other worlds stay untouched until the player is there.
            if (!here.equals(e.m_128461_("welt"))) continue;
            int star = e.m_128451_("stern");
            BlockPos at = pos(e);
            // Chunk laden, bevor der Block geprueft wird.
            level.m_6325_(at.m_123341_() >> 4, at.m_123343_() >> 4);
            Block block = block(star);
            // The entity-loaded check uses the spot's chunk. The loose-item search runs only when
            // that is true, so unknown entities never count as taken.
            Fate fate = fate(block != null && level.m_8055_(at).m_60713_(block),
                    carries(player, star),
                    level.m_143319_(net.minecraft.world.level.ChunkPos.m_151388_(at)),
                    level.m_143319_(net.minecraft.world.level.ChunkPos.m_151388_(at))
                            && looseNearby(level, at, star));
            // TAKEN and LOST both remove the old entry first, so a ball laid again never sits
            // beside a stale entry.
            if (fate == Fate.KEEP) continue;
            data.laid.remove(e);
            data.m_77762_();
            // A taken ball is only forgotten; only a lost one is laid again or handed over.
            if (fate == Fate.LOST) {
                DMZSparking.LOGGER.info("[BlackStar] {}: {}-star ball gone from {} in {} - laid again.",
                        player.m_36316_().getName(), star, at.m_123344_(), here);
                // Kein freier Platz: die Kugel geht direkt an den Spieler.
                if (!layNew(player, data, star, "again")) {
                    // The old entry stays removed, so a handed-over ball is no longer tracked.
                    var ball = PersonalBalls.ball(PersonalBalls.Kind.BLACK_STAR, star);
                    if (ball != null) {
                        net.minecraftforge.items.ItemHandlerHelper.giveItemToPlayer(player,
                                new net.minecraft.world.item.ItemStack(ball));
                        player.m_213846_(Component.m_237110_("message.dmzsparking.blackstar.handed", star)
                                .m_130940_(ChatFormatting.GOLD));
                    }
                }
            }
        }
        // Read anew so the result includes entries laid during the loop.
        return data.owned(player.m_20148_());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Both handlers do nothing while PersonalBallsConfig.onPlanets() is false.
        if (event.getEntity() instanceof ServerPlayer player && PersonalBallsConfig.onPlanets()) {
            settle(player);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && PersonalBallsConfig.onPlanets()) {
            settle(player);
        }
    }

    /**
     * At lowest priority this runs after earlier handlers, and Forge skips it when one of them
     * cancelled the break, so only real breaks drop the entry.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Any dragon ball block counts. The entry at that position in this world is dropped
        // whoever owns it, so the next settle will not lay that ball again.
        if (!(event.getState().m_60734_() instanceof DragonBallBlock)) return;
        BlackStarPlanets data = of(level.m_7654_());
        String here = level.m_46472_().m_135782_().toString();
        if (data.laid.removeIf(e -> here.equals(e.m_128461_("welt")) && pos(e).equals(event.getPos()))) {
            data.m_77762_();
        }
    }

    // --------------------------------------------------------------- Besehen ---

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Registers "blackstar where", which reports every entry of the calling player.
        return Commands.m_82127_("blackstar")
                .then(Commands.m_82127_("where")
                        .executes(c -> {
                            ServerPlayer player = c.getSource().m_81375_();
                            // Erst pruefen, dann melden.
                            List<CompoundTag> lying = PersonalBallsConfig.onPlanets()
                                    ? settle(player)
                                    : of(player.f_8924_).owned(player.m_20148_());
                            if (lying.isEmpty()) {
                                player.m_213846_(Component.m_237115_("message.dmzsparking.blackstar.none")
                                        .m_130940_(ChatFormatting.GRAY));
                            }
                            for (CompoundTag e : lying) tell(player, e, "where");
                            // The number of listed balls is the command's result; zero when none
                            // are recorded.
                            return lying.size();
                        }));
    }

    // --------------------------------------------------------------- Tests ---

    /** Prueft die Regeln ohne laufende Welt. */
    public static List<String> selfTest() {
        // Each rule is checked as written and against a deliberately wrong variant; a check that
        // passes the wrong variant is too weak.
        List<String> wrong = new ArrayList<>();

        wrong.addAll(checkPlanets(BlackStarPlanets::planetOf));
        // Jede Pruefung muss einen falschen Mutanten erkennen.
        if (checkPlanets(q -> "dmzsparking:m2").isEmpty())
            wrong.add("mutant 'every quest on M-2' is not told apart");

        wrong.addAll(checkRing(BlackStarPlanets::ring));
        // Dropping the minimum makes the inner radius 0, so for 24..64 a spot at distance 0 is
        // found and flagged.
        if (checkRing((lo, hi, s) -> ring(0, hi, s)).isEmpty())
            wrong.add("mutant 'ring ignores the minimum' is not told apart");

        wrong.addAll(checkFate(BlackStarPlanets::fate));
        // This variant never answers TAKEN, so the carried and loose cases catch it.
        if (checkFate((b, c, k, l) -> b ? Fate.KEEP : Fate.LOST).isEmpty())
            wrong.add("mutant 'gone is always lost' is not told apart");

        // Checks each cardinal direction plus north-east and north-west.
        if (octant(0, -10) != 0 || octant(10, 0) != 2 || octant(0, 10) != 4
                || octant(-10, 0) != 6 || octant(7, -7) != 1 || octant(-7, -7) != 7)
            wrong.add("compass: north is not -z or east not +x");
        return wrong;
    }

    static List<String> checkPlanets(Function<String, String> rule) {
        List<String> wrong = new ArrayList<>();
        // Expected worlds for gt_saga:3 through 9, indexed by n - 3.
        String[] want = {
                "dmzsparking:imecka", "dmzsparking:beehay", "dmzsparking:luud",
                "dmzsparking:m2", "dmzsparking:m2", "dmzsparking:m2", "dmzsparking:m2",
        };
        for (int n = 3; n <= 9; n++) {
            // Also checks the star number itself, n - 2, so gt_saga:3 must give star 1.
            if (!want[n - 3].equals(rule.apply("gt_saga:" + n))
                    || PersonalBalls.blackStar("gt_saga:" + n) != n - 2) {
                wrong.add("gt " + n + " lays star " + PersonalBalls.blackStar("gt_saga:" + n)
                        + " on " + rule.apply("gt_saga:" + n) + ", wanted star " + (n - 2)
                        + " on " + want[n - 3]);
            }
        }
        // Quests outside the range, another saga and null must all map to no world.
        for (String q : new String[]{"gt_saga:2", "gt_saga:10", "gt_saga:15",
                "gt_saga:32", "movies_saga:23", null}) {
            if (rule.apply(q) != null) wrong.add(q + " lays a Black Star ball");
        }
        return wrong;
    }

    static List<String> checkRing(RingRule rule) {
        List<String> wrong = new ArrayList<>();
        // Covers a normal band, a zero band, a band of width zero, a maximum below the minimum and
        // a band from zero.
        int[][] cases = {{24, 64}, {0, 0}, {10, 10}, {40, 8}, {0, 128}};
        for (int[] c : cases) {
            List<int[]> spots = rule.apply(c[0], c[1], 12345L);
            // hi mirrors ring raising the maximum to the minimum, so {40, 8} expects radius 40.
            int lo = c[0], hi = Math.max(c[0], c[1]);
            if (spots.isEmpty()) wrong.add("ring " + c[0] + "-" + c[1] + " tries no spot");
            for (int[] o : spots) {
                double d = Math.sqrt(o[0] * o[0] + o[1] * o[1]);
                // The allowed error of 0.75 covers rounding each coordinate to whole blocks.
                if (d < lo - 0.75 || d > hi + 0.75) {
                    wrong.add("ring " + c[0] + "-" + c[1] + " tries a spot "
                            + Math.round(d) + " blocks away");
                    // One report per case is enough.
                    break;
                }
            }
        }
        List<int[]> a = rule.apply(24, 64, 1L);
        List<int[]> b = rule.apply(24, 64, 40000L);
        // Seeds 1 and 40000 turn the ring by very different angles, so their first spots must
        // differ.
        if (!a.isEmpty() && !b.isEmpty() && a.get(0)[0] == b.get(0)[0]
                && a.get(0)[1] == b.get(0)[1]) {
            wrong.add("ring is not turned by the seed");
        }
        return wrong;
    }

    /** Ein Stern darf weder doppelt liegen noch verloren gehen. */
    static List<String> checkFate(FateRule rule) {
        List<String> wrong = new ArrayList<>();
        // The cases follow fate's order: block present, carried, loose nearby, entities unknown,
        // and gone without trace.
        if (rule.apply(true, false, true, false) != Fate.KEEP
                || rule.apply(true, true, true, true) != Fate.KEEP)
            wrong.add("a ball still lying is not kept");
        if (rule.apply(false, true, false, false) != Fate.TAKEN)
            wrong.add("a ball the owner carries is not taken - it would be laid twice");
        if (rule.apply(false, false, true, true) != Fate.TAKEN)
            wrong.add("a ball lying loose by its spot is laid again - a double");
        if (rule.apply(false, false, false, false) != Fate.KEEP)
            wrong.add("a ball whose spot's entities are unknown is laid again - maybe a double");
        if (rule.apply(false, false, true, false) != Fate.LOST)
            wrong.add("a ball gone without trace is not laid again - lost for good");
        return wrong;
    }

    /**
     * Same shape as fate, so checkFate can test it or a variant.
     */
    interface FateRule {
        Fate apply(boolean blockThere, boolean carried, boolean chunkLoaded, boolean looseNearby);
    }

    /**
     * Same shape as ring, so checkRing can test it or a variant.
     */
    interface RingRule {
        List<int[]> apply(int min, int max, long seed);
    }
}
