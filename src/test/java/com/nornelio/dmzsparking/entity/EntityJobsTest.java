/*
 * Checks the mod's entity setup: registered type ids, BossKits lookups after the host's start, and
 * EntityStatsInstaller's merge into DragonMineZ' entities.json. The stats test plants a hand-set
 * entry in the file, runs install and checks three things. The hand value survives, the object
 * holds one entry per registered saga enemy, and a second install leaves the file text unchanged.
 */
package com.nornelio.dmzsparking.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Entity jobs: the registered types and masters, the boss kits read at the data
 *  reload, and the enemy default stats written into DragonMineZ' entities.json. */
class EntityJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    @Test
    void typesMastersAndKits() {
        // Each id is looked up under the dmzsparking namespace; the message names the missing one.
        for (String id : new String[]{"companion", "sparking_wave", "saga_jiren", "saga_gine", "scene_shenron", "master_buu", "master_zamasu"})
            assertTrue(ForgeRegistries.ENTITY_TYPES.containsKey(ResourceLocation.fromNamespaceAndPath("dmzsparking", id)), id);
        BossKits.Kit jiren = BossKits.of("saga_jiren");
        assertNotNull(jiren, "no kit for Jiren after the reload");
        // The _fp id must resolve to a kit equal to the base id's kit.
        assertEquals(jiren, BossKits.of("saga_jiren_fp"), "Jiren's forms share no kit");
        // An unknown id yields null rather than an exception.
        assertEquals(null, BossKits.of("saga_nosuch"));
    }

    @Test
    void defaultStatsAreAddedNeverOverwritten() throws Exception {
        // The path is config/dragonminez/entities.json under FML's config folder.
        Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("entities.json");
        // As DragonMineZ wrote it on its first start, with one of our enemies then set by hand.
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // A partial entry with only health, melee and ki damage, set to 1.0 or 7.0.
        root.getAsJsonObject("defaultEntityStats").add("dmzsparking:saga_jiren",
                JsonParser.parseString("{\"health\":7.0,\"meleeDamage\":1.0,\"kiDamage\":1.0}"));
        // Written back as compact JSON, which install must read like any other form of the file.
        Files.writeString(file, root.toString());
        EntityStatsInstaller.install();
        JsonObject stats = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("defaultEntityStats");
        assertEquals(7.0, stats.getAsJsonObject("dmzsparking:saga_jiren").get("health").getAsDouble(), "a hand-set value was overwritten");
        // Beside it, every saga enemy the mod registers gains its default stats.
        assertEquals(SparkingEntities.ALL_ENTRIES.size(), stats.size());
        // Two sample defaults: Beerus' health is 200.0 and Gogeta Blue's ki damage is 20.0.
        assertEquals(200.0, stats.getAsJsonObject("dmzsparking:saga_beerus").get("health").getAsDouble());
        assertEquals(20.0, stats.getAsJsonObject("dmzsparking:saga_gogeta_blue").get("kiDamage").getAsDouble());
        // Keeps the exact text so the second install can be compared character for character.
        String once = Files.readString(file);
        EntityStatsInstaller.install();
        assertEquals(once, Files.readString(file), "a second pass changed the file");
    }
}
