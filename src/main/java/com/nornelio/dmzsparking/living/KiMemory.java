package com.nornelio.dmzsparking.living;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.AppearanceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.VegetaFigure;
import com.nornelio.dmzsparking.farworld.FarFigure;
import com.nornelio.dmzsparking.fighter.FighterTransmission;
import com.nornelio.dmzsparking.testbau.NamedFigures;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bridges DragonMineZ's Ki transmission: figures a player has met are added to the character's
 * {@code interactedMasters}, so the transmission menu offers them as targets.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class KiMemory {
    /** Persisted list of target ids already granted to the player. */
    static final String GRANTED = "dmzsparking_ki_bekannt";

    /** Namespace of the target ids written into the player's record. */
    static final String PREFIX = "dmzsparking:ki/";

    /** Server ticks between two scans for nearby figures. */
    static final int EVERY = 100;

    /** Distance in blocks within which a player counts as having met a figure. */
    static final int MET_REACH = 24;

    /** Distance in blocks a figure must have moved before a kept target follows it. */
    static final double MOVED = 32;

    /** Search radius around the figure for a block to land on. */
    static final int LAND_REACH = 2;

    private KiMemory() {}

    /**
     * Right-clicking a DragonMineZ master teaches a player without Ki transmission skill its
     * location as a target.
     */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getTarget() instanceof MastersEntity master)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Players who already have the Ki transmission skill do not learn masters this way.
        if (data == null || data.getSkills().getSkillLevel("instant_transmission") >= 1) return;

        String id = master.m_20149_();
        // A master already known is not added again and the message is not repeated.
        if (data.getCharacter().getInteractedMasters().containsKey(id)) return;

        data.getCharacter().addInteractedMaster(id, master.m_7755_().getString(),
                player.m_9236_().m_46472_().m_135782_().toString(), master.m_20183_());
        NetworkHandler.sendToTrackingEntityAndSelf(new AppearanceSyncS2C(player), player);
        player.m_5661_(Component.m_237110_("message.dragonminez.instant_transmission.ki_learned",
                master.m_7755_()), false);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // With EVERY at 100, figures are scanned on every hundredth tick, at the end of that tick.
        if (event.getServer().m_129921_() % EVERY != 0) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            if (level.m_6907_().isEmpty()) continue;
            List<Known> known = null;
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_5833_()) continue;
                // Figures are collected once per level, and only when a non-skipped player is
                // present. If the level has none, the scan for that level ends.
                if (known == null) {
                    known = known(level);
                    if (known.isEmpty()) break;
                }
                for (Known k : known) {
                    if (met(player.m_20183_(), k.spot())) grant(player, k);
                }
            }
        }
    }

    /** Whether a player stands within {@link #MET_REACH} blocks of a figure. */
    static boolean met(BlockPos player, BlockPos figure) {
        // Compares squared distances, so the limit is 576: a player 20 and 10 blocks off gives 400
        // + 100 = 500 and counts as met.
        return player.m_123331_(figure) <= MET_REACH * MET_REACH;
    }

    /** A figure found in a level: its target id, display name, dimension and landing spot. */
    record Known(String id, String name, String dimension, BlockPos spot) {}

    /**
     * Collects the living target figures in a level that have a landing spot next to them.
     */
    static List<Known> known(ServerLevel level) {
        List<Known> out = new ArrayList<>();
        String dimension = level.m_46472_().m_135782_().toString();
        for (Entity e : level.m_8583_()) {
            String who = who(e);
            if (who == null || !e.m_6084_()) continue;
            BlockPos spot = landing(level, e.m_20183_());
            // A figure with no landing spot is left out of this scan and may be found on a later
            // one.
            if (spot != null) out.add(new Known(id(dimension, who), english(e.m_7755_()), dimension, spot));
        }
        return out;
    }

    /** The figure name of an entity that can become a Ki target, or null. */
    static String who(Entity e) {
        if (e instanceof VegetaFigure) return NamedFigures.figureOf(e);
        if (e instanceof FarFigure f) return switch (f.kind()) {
            case PYBARA, MOORI, KAMI -> f.kind().model;
            default -> null;
        };
        // Residents count only if they belong to the team.
        if (e.m_19880_().contains("dmzsparking.resident")) {
            String id = e.getPersistentData().m_128461_("dmzsparking_resident");
            if (FigureProbe.TEAM.contains(id)) return id;
        }
        return null;
    }

    static String id(String dimension, String who) {
        // Example: dimension "a:b" and figure "c" give "dmzsparking:ki/a:b/c".
        return PREFIX + dimension + "/" + who;
    }

    /**
     * A block the player can land on next to the figure, searched ring by ring up to
     * {@link #LAND_REACH}; null if there is none.
     */
    public static BlockPos landing(ServerLevel level, BlockPos at) {
        for (int r = 1; r <= LAND_REACH; r++) {
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Only the border of each ring is tried, since inner cells were tried by
                    // smaller rings: 8 cells at r = 1, 16 at r = 2. The first standable cell wins.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos p = SitePeople.standNear(level, at.m_7918_(dx, 0, dz));
                    if (p != null) return p;
                }
        }
        return null;
    }

    /**
     * Adds a met figure to the player's record, or moves its kept spot, as step decides.
     */
    static void grant(ServerPlayer player, Known k) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;
        CompoundTag kept = player.getPersistentData().m_128469_("PlayerPersisted");
        ListTag granted = kept.m_128437_(GRANTED, 8);

        // An empty record means the character was reset, so forget what was granted before.
        if (data.getCharacter().getInteractedMasters().isEmpty() && !granted.isEmpty()) granted = new ListTag();

        boolean once = false;
        for (int i = 0; i < granted.size(); i++) if (k.id().equals(granted.m_128778_(i))) { once = true; break; }

        Step step = step(once, data.getCharacter().getInteractedMasters()
                .get(k.id()) == null ? null : data.getCharacter().getInteractedMasters()
                .get(k.id()).getPosition(), k.spot());
        if (step == Step.NONE) return;
        if (step == Step.ADD) {
            granted.add(StringTag.m_129297_(k.id()));
            kept.m_128365_(GRANTED, granted);
            player.getPersistentData().m_128365_("PlayerPersisted", kept);
            player.m_5661_(Component.m_237110_("message.dragonminez.instant_transmission.ki_learned", k.name()), false);
            SitePeople.told(player.m_284548_(), k.id(),
                    "ki target for " + player.m_36316_().getName(), k.spot());
        }
        // Runs for both ADD and MOVE, writing the figure's current landing spot into the record.
        data.getCharacter().addInteractedMaster(k.id(), k.name(), k.dimension(), k.spot());
        NetworkHandler.sendToTrackingEntityAndSelf(new AppearanceSyncS2C(player), player);
    }

    enum Step { ADD, MOVE, NONE }

    /**
     * What to do with a figure: add it if never granted, leave it if the player removed the target,
     * and move the kept spot only when the figure is more than {@link #MOVED} blocks away from it.
     */
    static Step step(boolean granted, BlockPos kept, BlockPos probed) {
        // Not yet granted means ADD even when the record already holds the id, so the message and
        // the stored list follow the first grant.
        if (!granted) return Step.ADD;
        // A granted id missing from the record was removed by the player, so it is never put back.
        if (kept == null) return Step.NONE;
        // Squared distances are compared, so MOVED becomes 1024: 10 blocks away gives 100 (NONE),
        // 40 blocks gives 1600 (MOVE). Exactly 32 blocks does not move it.
        return kept.m_123331_(probed) > MOVED * MOVED ? Step.MOVE : Step.NONE;
    }

    private static Map<String, String> english;

    /** The English name from this mod's language file for a translatable name, else its text. */
    static String english(Component name) {
        if (name.m_214077_() instanceof TranslatableContents t) {
            String text = lang().get(t.m_237508_());
            if (text != null) return text;
        }
        return name.getString();
    }

    /**
     * Loaded once. After a read failure the map stays as far as it got and is not read again.
     */
    private static synchronized Map<String, String> lang() {
        if (english == null) {
            english = new LinkedHashMap<>();
            try (InputStream in = KiMemory.class.getResourceAsStream("/assets/dmzsparking/lang/en_us.json")) {
                if (in != null) {
                    JsonObject all = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    // A value that is not a string throws and ends the load; entries already put
                    // stay.
                    all.entrySet().forEach(e -> english.put(e.getKey(), e.getValue().getAsString()));
                }
            } catch (Exception broken) {
                DMZSparking.LOGGER.warn("[KiMemory] our language file is unreadable"
                        + " - figures keep their key as name.", broken);
            }
        }
        return english;
    }

    /**
     * Groups entry indices by name, dropping repeats of the same name and dimension; groups and
     * indices keep the order of first occurrence.
     */
    public static List<List<Integer>> groups(List<String> names, List<String> dimensions) {
        Map<String, List<Integer>> byName = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        // Duplicates are keyed on name and dimension together, so the same name in two dimensions
        // stays in one group. Example: Whis twice and Zeno twice give [0, 2], [1], [4]; index 3
        // repeats index 1. dimensions must be at least as long as names.
        for (int i = 0; i < names.size(); i++)
            if (seen.add(names.get(i) + "\0" + dimensions.get(i)))
                byName.computeIfAbsent(names.get(i), n -> new ArrayList<>()).add(i);
        return new ArrayList<>(byName.values());
    }

    /** A dimension id's last path part, words capitalized ("dmzsparking:u6_arena" -> "U6 Arena"). */
    public static String readable(String dimension) {
        // With no colon, indexOf gives -1, so the whole id is kept.
        String s = dimension.substring(dimension.indexOf(':') + 1);
        s = s.substring(s.lastIndexOf('/') + 1);
        StringBuilder out = new StringBuilder();
        boolean big = true;
        for (char c : s.toCharArray()) {
            // Each separator becomes one space, so two in a row leave two spaces. Only the letter
            // after a separator is capitalized; the others keep their case.
            if (c == '_' || c == '-') { out.append(' '); big = true; continue; }
            out.append(big ? Character.toUpperCase(c) : c);
            big = false;
        }
        return out.toString();
    }

    /** Self-check; returns the problems found, empty if none. */
    public static List<String> check() {
        List<String> nearRule = new ArrayList<>();
        if (!met(new BlockPos(0, 64, 0), new BlockPos(20, 64, 10))
                || met(new BlockPos(0, 64, 0), new BlockPos(200, 64, 0)))
            nearRule.add("a visit target: met within " + MET_REACH + " blocks, not by a friend far away");
        // A broken meeting rule makes the later checks meaningless, so it is reported alone.
        if (!nearRule.isEmpty()) return nearRule;
        List<String> wrong = new ArrayList<>(FighterTransmission.check());
        BlockPos origin = new BlockPos(0, 70, 0);
        if (step(false, null, origin) != Step.ADD || step(false, origin, origin) != Step.ADD)
            wrong.add("a figure never granted is not added");
        if (step(true, null, origin) != Step.NONE)
            wrong.add("a target the player deleted comes back");
        if (step(true, origin, origin.m_7918_(10, 0, 0)) != Step.NONE
                || step(true, origin, origin.m_7918_(40, 0, 0)) != Step.MOVE)
            wrong.add("a kept target's spot does not follow only a figure set down elsewhere");
        // DragonMineZ's travel packet takes ids of at most 256 characters.
        if (id("dmzsparking:vegeta", "bardock").length() > 256 || !id("a:b", "c").equals("dmzsparking:ki/a:b/c"))
            wrong.add("a target id is not stable or too long for DragonMineZ' travel packet (256)");
        List<List<Integer>> grouped = groups(
                List.of("Whis", "Zeno", "Whis", "Zeno", "Roshi"),
                List.of("dmzsparking:u6_arena", "x:palace", "x:palace", "x:palace", "minecraft:overworld"));
        if (!grouped.equals(List.of(List.of(0, 2), List.of(1), List.of(4))))
            wrong.add("the menu's groups are wrong: " + grouped);
        if (!"U6 Arena".equals(readable("dmzsparking:u6_arena"))
                || !"Yardrat".equals(readable("dmzsparking:farworld/yardrat")))
            wrong.add("a world's readable name is wrong");
        // Every figure that can become a target needs an English name.
        for (String key : List.of("figure.dmzsparking.pybara", "figure.dmzsparking.moori",
                "figure.dmzsparking.kami", "entity.dmzsparking.saga_king_vegeta",
                "entity.dmzsparking.saga_gine"))
            if (!lang().containsKey(key))
                wrong.add("no English name for " + key);
        for (String member : FigureProbe.TEAM)
            if (!lang().containsKey("figure.dmzsparking." + member))
                wrong.add("no English name for " + member);
        return wrong;
    }
}
