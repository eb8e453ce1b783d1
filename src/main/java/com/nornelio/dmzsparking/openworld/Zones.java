package com.nornelio.dmzsparking.openworld;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * The zones of the world - the big named regions, told by place (biome) and
 * world (dimension).
 *
 * <p>Each zone line names its id, its dimension, the biomes or biome tags it
 * covers, and two lists of mobs that belong to it.</p>
 */
public final class Zones {

    /** Which zone each player is standing in, so we say its name once, not every pass. */
    private static final Map<UUID, String> SHOWN = new HashMap<>();

    /**
     * When each zone was last named to a player, and when any zone last was.
     *
     * <p>A zone's name waits its own time before it is said again, and names
     * never come faster than a gap, however many zones the player passes.</p>
     */
    private static final Map<UUID, Map<String, Long>> NAMED = new HashMap<>();
    private static final Map<UUID, Long> NAMED_ANY = new HashMap<>();

    private Zones() {}

    /** The shipped zone lines. */
    static List<String> defaults() {
        return List.of(
                "earth_rocky|minecraft:overworld|dragonminez:rocky"
                        + "|dragonminez:saga_saibaman1,dragonminez:saga_saibaman2,dragonminez:saga_saibaman3"
                        + "|dragonminez:saga_saiyan_soldier,dragonminez:saga_saiyan_elite",
                "earth_wasteland|minecraft:overworld|#dragonminez:is_desertlike,#minecraft:is_badlands"
                        + "|dragonminez:bandit,dragonminez:red_ribbon_soldier,dragonminez:robot1"
                        + "|dragonminez:saga_general_blue,dragonminez:saga_colonel_silver,dragonminez:saga_tao_pai_pai",
                "earth_mountains|minecraft:overworld|#dragonminez:is_mountainlike,#minecraft:is_hill"
                        + "|dragonminez:red_ribbon_soldier,dragonminez:robot2,dragonminez:robot3"
                        + "|dragonminez:saga_sergeant_metallic,dragonminez:saga_ninja_murasaki,dragonminez:saga_general_black_robot",
                "earth_wilds|minecraft:overworld|#minecraft:is_jungle,#minecraft:is_savanna"
                        + "|dragonminez:bandit,dragonminez:red_ribbon_soldier,dragonminez:saga_pilaf_robot"
                        + "|dragonminez:saga_tambourine,dragonminez:saga_drum",
                "namek|dragonminez:namek|*"
                        + "|dragonminez:saga_friezasoldier01,dragonminez:saga_friezasoldier02,dragonminez:saga_friezasoldier03"
                        + "|dragonminez:saga_dodoria,dragonminez:saga_zarbon,dragonminez:saga_cui");
    }

    static List<OpenWorldRules.Zone> all() {
        List<? extends String> lines = OpenWorldConfig.get(OpenWorldConfig.ZONES);
        // Compares by identity, not by content: the lines are parsed again only when the config
        // hands back a different list object. Lines the parser rejects are dropped without a word.
        if (lines != parsedFrom) {
            List<OpenWorldRules.Zone> out = new ArrayList<>();
            for (String line : lines) {
                OpenWorldRules.Zone z = OpenWorldRules.zone(line);
                if (z != null) out.add(z);
            }
            parsed = out;
            parsedFrom = lines;
        }
        return parsed;
    }

    private static List<? extends String> parsedFrom;
    private static List<OpenWorldRules.Zone> parsed = List.of();

    /** A zone of the set by id, or null. */
    static OpenWorldRules.Zone byId(String id) {
        // With duplicate ids, the first zone in config order wins.
        for (OpenWorldRules.Zone z : all()) {
            if (z.id().equals(id)) return z;
        }
        return null;
    }

    /** The zone a player is standing in - or null out in the open country. */
    public static OpenWorldRules.Zone at(ServerPlayer player) {
        if (!OpenWorldConfig.get(OpenWorldConfig.ENABLED) || !OpenWorldConfig.get(OpenWorldConfig.ZONES_ON)) {
            return null;
        }
        Holder<Biome> biome = player.m_284548_().m_204166_(player.m_20183_());
        // A biome with no registry key gets an empty id. Its tags are still tested.
        String biomeId = biome.m_203543_().map(k -> k.m_135782_().toString()).orElse("");
        return OpenWorldRules.zoneAt(all(), player.m_9236_().m_46472_().m_135782_().toString(), biomeId,
                tag -> {
                    // A malformed tag name gives null and matches nothing, rather than throwing.
                    ResourceLocation t = ResourceLocation.m_135820_(tag);
                    return t != null && biome.m_203656_(TagKey.m_203882_(Registries.f_256952_, t));
                });
    }

    /**
     * Whether one zone covers this place - by its own world AND its biome.
     *
     * <p>The slice of {@link #at} about a place that isn't the player's. Same
     * matcher, one place, so the two never drift.</p>
     */
    static boolean holds(OpenWorldRules.Zone zone, String dimension, Holder<Biome> biome) {
        String biomeId = biome.m_203543_().map(k -> k.m_135782_().toString()).orElse("");
        // The one zone is wrapped in a list so the same matcher as at() decides.
        return OpenWorldRules.zoneAt(List.of(zone), dimension, biomeId, tag -> {
            ResourceLocation t = ResourceLocation.m_135820_(tag);
            return t != null && biome.m_203656_(TagKey.m_203882_(Registries.f_256952_, t));
        }) != null;
    }

    /** The name a zone is shown under - from the language file, or made readable from its id. */
    public static Component name(String zoneId) {
        return Component.m_264568_("openworld.dmzsparking.zone." + zoneId,
                Discovery.readable(zoneId));
    }

    /**
     * Every two seconds, checks where the player stands and says the name when
     * they walk into a DIFFERENT zone than the last pass.
     */
    static void tick(ServerPlayer player) {
        // Runs once every 40 ticks, at ticks 20, 60, 100 and so on, which is every two seconds at
        // 20 ticks a second.
        if (player.f_19797_ % 40 != 20) return;
        OpenWorldRules.Zone zone = at(player);
        String id = zone == null ? "" : zone.id();
        // The place is recorded before the waits are checked. A zone held back by a wait is
        // therefore not named later while the player stays in it, only on a fresh entry. Out in
        // the open the empty id is stored, so walking back into the same zone counts as new.
        String before = SHOWN.put(player.m_20148_(), id);
        if (id.isEmpty() || id.equals(before)) return; // never-empty: no shout walking out
        // And never too soon - the wait per zone, the gap between any.
        long now = player.f_8924_.m_129921_();
        Map<String, Long> named = NAMED.computeIfAbsent(player.m_20148_(), u -> new HashMap<>());
        // The cast to long comes before the multiply, so a large minute setting cannot overflow an
        // int. For example, 10 minutes gives 10 * 60 * 20 = 12000 ticks, and a 60 second gap gives
        // 1200.
        if (!nameAgain(now, named.get(id), NAMED_ANY.get(player.m_20148_()),
                (long) OpenWorldConfig.get(OpenWorldConfig.ZONE_NAME_MINUTES) * 60 * 20,
                (long) OpenWorldConfig.get(OpenWorldConfig.ZONE_NAME_GAP) * 20)) return;
        // Both times are stamped only when a name is actually shown, so a held-back entry does not
        // push the waits further off.
        named.put(id, now);
        NAMED_ANY.put(player.m_20148_(), now);

        // A player without the stats capability is shown as level 0.
        int level = StatsProvider.get(StatsCapability.INSTANCE, player).map(StatsData::getLevel).orElse(0);
        Component sub = Component.m_237110_("message.dmzsparking.openworld.zone.enter",
                level, WildEncounters.chain(player));
        if (OpenWorldConfig.get(OpenWorldConfig.ZONE_NAME_BIG)) {
            Discovery.title(player, name(id), sub);
        } else {
            player.m_5661_(
                    name(id).m_6881_().m_130940_(ChatFormatting.GOLD)
                            .m_7220_(Component.m_237113_(" - ")).m_7220_(sub.m_6881_().m_130940_(ChatFormatting.YELLOW)),
                    true);
        }
        DMZSparking.LOGGER.debug("[OpenWorld] {} entered zone {}", player.m_36316_().getName(), id);
    }

    /**
     * Whether a zone is EARNED again - no sooner than its own wait since THIS zone,
     * and nothing sooner than the gap since ANY zone, whichever is later. Pure, so
     * {@link #check()} can prove both holes shut.
     */
    static boolean nameAgain(long now, Long thisZone, Long anyZone, long again, long gap) {
        // A null time means never named, which passes that half. Both halves must pass. For
        // example, at 14000 with this zone at 1000 and any zone at 13500, the wait of 13000 clears
        // 12000, but the gap of 500 is short of 1200.
        return (thisZone == null || now - thisZone >= again)
                && (anyZone == null || now - anyZone >= gap);
    }

    /** Forget a leaving player. */
    static void forget(UUID player) {
        // All three maps are cleared, so a player who rejoins is named afresh.
        SHOWN.remove(player);
        NAMED.remove(player);
        NAMED_ANY.remove(player);
    }

    /** Checks the naming waits and that the shipped zones all parse. @return what is wrong */
    static List<String> check() {
        List<String> out = new ArrayList<>();
        // The two holes: per zone AND between any - and pushing both off keeps it off.
        if (!nameAgain(100, null, null, 12000, 1200)
                || nameAgain(5000, 1000L, 1000L, 12000, 1200)
                || nameAgain(14000, 1000L, 13500L, 12000, 1200)
                || !nameAgain(14000, 1000L, 12000L, 12000, 1200)
                || !nameAgain(5, 4L, 4L, 0, 0)) {
            out.add("zone names: the wait per zone or the gap between zones is not kept");
        }
        for (String line : defaults()) {
            OpenWorldRules.Zone z = OpenWorldRules.zone(line);
            if (z == null) out.add("a shipped zone line is broken: " + line);
            else if (z.dimension().contains("vegeta")) out.add("a shipped zone on Vegeta - its soldiers only come with Frieza's attack");
        }
        return out;
    }
}
