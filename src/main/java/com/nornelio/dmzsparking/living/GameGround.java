package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.vegeta.VegetaSiteStructure;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps the natural spawns of the DragonMineZ dinosaurs in Vegeta out of the recurring sites and
 * away from the guarded ground of a settlement.
 *
 * <p>Only the three dinosaur species are refused; dinokids, Giran and every other mob spawn as before.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class GameGround {
    private GameGround() {}

    /** The dinosaur species the rule applies to. */
    static final Set<String> GAME = Set.of(
            "dragonminez:dino1", "dragonminez:dino2", "dragonminez:dino3");

    /** How far beyond a settlement's area the refusal reaches, so that the rim is not left open. */
    static final double MARGIN = 24.0;

    /** The world record the cached areas were collected from. */
    private static LivingData.World areasOf;
    /**
     * Empty until the first lookup. The list is only ever replaced whole, never changed in place,
     * so a returned list stays as it was.
     */
    private static List<double[]> areas = List.of();

    /** Cancels a natural dinosaur spawn in Vegeta inside a site or on a settlement's guarded ground. */
    @SubscribeEvent
    public static void beforeSpawn(MobSpawnEvent.FinalizeSpawn incoming) {
        // Spawn eggs, spawners and every other spawn type pass untouched.
        if (incoming.getSpawnType() != MobSpawnType.NATURAL) return;
        if (!(incoming.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != VegetaWorldgen.VEGETA) return;
        // A type without a registry key becomes the text "null", which is not in GAME, so such a
        // spawn passes.
        String type = String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(incoming.getEntity().m_6095_()));
        if (!GAME.contains(type)) return;
        // The block position serves only the site lookup. The area test uses the exact
        // coordinates.
        BlockPos at = BlockPos.m_274561_(
                incoming.getX(), incoming.getY(), incoming.getZ());
        // Natural is passed as true because the first check already let only natural spawns
        // through.
        if (refused(type, true, inPlace(level, at), areas(level),
                incoming.getX(), incoming.getY(), incoming.getZ())) {
            incoming.setSpawnCancelled(true);
        }
    }

    /**
     * The rule itself, without a level around it, so that it can be tested as a table. Only a
     * natural spawn of a GAME type is ever refused.
     */
    static boolean refused(String type, boolean natural, boolean inPlace,
                           List<double[]> areas, double x, double y, double z) {
        if (!natural || !GAME.contains(type)) return false;
        // Inside a site the spawn is refused without looking at any settlement area.
        if (inPlace) return true;
        // One area, including its margin, is enough to refuse the spawn. The order of the areas
        // does not matter.
        for (double[] area : areas)
            if (Threats.within(area, MARGIN, x, y, z)) return true;
        return false;
    }

    /** Whether the position lies inside a piece of a Vegeta site structure. */
    private static boolean inPlace(ServerLevel level, BlockPos at) {
        StructureManager structures = level.m_215010_();
        // Only Vegeta site structures count; any other structure at this position is ignored.
        for (Structure s : structures.m_220522_(at).keySet()) {
            if (s instanceof VegetaSiteStructure
                    && structures.m_220494_(at, s).m_73603_())
                return true;
        }
        return false;
    }

    /** The guarded ground of the world's settlements as boxes, collected again whenever the world record changes. */
    private static List<double[]> areas(ServerLevel level) {
        LivingData.World world = LivingData.of(level.m_46472_()).orElse(null);
        // A dimension without a world record has no settlement areas, so only the site rule
        // applies there.
        if (world == null) return List.of();
        // The record is compared by identity. The boxes are rebuilt only when a different record
        // object comes back, not when the same object changes.
        if (world != areasOf) {
            Set<String> seen = new HashSet<>();
            List<double[]> boxes = new ArrayList<>();
            for (LivingData.Person p : world.persons()) {
                String key = Threats.key(p);
                // A person without a key is skipped, and persons sharing a key add only one area.
                if (key == null || !seen.add(key)) continue;
                double[] box = Threats.area(world, p);
                if (box != null) boxes.add(box);
            }
            areasOf = world;
            areas = boxes;
        }
        return areas;
    }

    /** Self-tests of the spawn rule, the biome spawn lists and the house loot table; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // A dinosaur within a guarded area or its margin is refused: in the middle, at the edge, at the corner.
        double[] home = Threats.box(List.of(
                new BlockPos(0, 70, 0), new BlockPos(10, 72, 10)));
        List<double[]> one = List.of(home);
        String dino = "dragonminez:dino1";
        if (!refused(dino, true, false, one, 5, 70, 5)
                || !refused(dino, true, false, one, -24 + 59, 70, 5)
                || !refused("dragonminez:dino3", true, false, one, -24, 70, -24)) {
            wrong.add("a dinosaur may spawn inside a settlement's guarded"
                    + " ground (middle, edge or corner)");
        }
        // Just beyond the margin, or with no area at all, it may spawn.
        if (refused(dino, true, false, one, 36, 70, 5)
                || refused(dino, true, false, List.of(), 5, 70, 5)) {
            wrong.add("a dinosaur is refused outside every guarded ground and place");
        }
        // Inside a site it is refused even without any settlement area.
        if (!refused("dragonminez:dino2", true, true, List.of(), 500, 70, 500))
            wrong.add("a dinosaur may spawn inside a recurring place");
        // Counter-check: a spawn egg, a dinokid, Giran and common mobs are never refused.
        if (refused(dino, false, true, one, 5, 70, 5)
                || refused("dragonminez:dinokid", true, true, one, 5, 70, 5)
                || refused("dragonminez:giran", true, true, one, 5, 70, 5)
                || refused("minecraft:zombie", true, true, one, 5, 70, 5)) {
            wrong.add("Gegenprobe: a spawn egg, a dinokid, Giran or a zombie is refused by the dinosaur rule");
        }
        // The biomes: the dinosaurs spawn in steppe, meadow and green, and in no other Vegeta biome.
        for (String b : List.of("steppe", "meadow", "green", "badlands", "capital",
                "crags", "ostwald", "river", "sea", "violettwald", "wall_foot")) {
            String text = resource("/data/dmzsparking/worldgen/biome/vegeta_" + b + ".json");
            boolean game = List.of("steppe", "meadow", "green").contains(b);
            for (String t : GAME)
                if (text == null || text.contains("\"" + t + "\"") != game)
                    wrong.add("vegeta_" + b + (game ? " lacks " : " carries ") + t);
        }
        // The house loot table holds cheap provisions only.
        String table = resource("/data/dmzsparking/loot_tables/chests/vegeta_house.json");
        if (table == null) {
            wrong.add("the house loot table chests/vegeta_house is missing");
        } else {
            // These are plain substring matches, so "gold" also catches any id that contains
            // "golden".
            for (String rare : List.of("senzu", "diamond", "netherite", "_helmet", "_chestplate",
                    "_leggings", "_boots", "_sword", "gold")) {
                if (table.contains(rare))
                    wrong.add("the house loot table holds something rare or of fighting value: " + rare);
            }
        }
        return wrong;
    }

    private static String resource(String path) {
        // An absolute path from the root of the mod's resources. A missing resource or a read
        // error yields null.
        try (InputStream in = DMZSparking.class.getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException unreadable) {
            return null;
        }
    }
}
