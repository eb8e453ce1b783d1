/*
 * Starts one game host per class and checks what the mod puts into the game: registry entries for
 * items and blocks, creative tab contents and order, item use through the host's "use" line, ki
 * ward coverage, the entity join guard, the start-up reports with once-only reporting, and config
 * files. Items are looked up in the game's registries by ids in the mod's namespace. The config
 * migration test works on its own temporary root and never touches the host's folder, while config
 * registration is read straight from Forge's config tracker. The potential wish test hands the
 * player's race back in a finally block, since the host's player is shared.
 */
package com.nornelio.dmzsparking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.comfort.KiWards;
import com.nornelio.dmzsparking.config.ConfigFiles;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's items, blocks, creative tab and start-up reports as the game meets them. */
class SparkingItemsJobsTest {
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

    private static Item item(String path) {
        // Builds the id in the mod's namespace from the given path.
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("dmzsparking", path));
    }

    /** Dev right-clicks the air with the item (of the mod) in his main hand, as the host's line does. */
    private static String use(String item) {
        // Adds the mod's namespace and returns the host's output for that line.
        return host.run("use dmzsparking:" + item);
    }

    @Test
    void itemsAndBlocksAreRegisteredUnderTheirNames() {
        for (String id : new String[] {"dev_power", "dev_everything", "potential_wish", "bardock_armor_chestplate",
                "beets_armor_boots", "citizen_clothes_leggings", "hearty_meal", "saiyan_feast", "ki_ward", "don_kee_bricks"})
            assertNotNull(item(id), id);
        // Also checks two properties on top of presence: a value of 1 for dev_power, and 14
        // nutrition for saiyan_feast.
        assertEquals(1, item("dev_power").m_41459_());
        assertTrue(item("saiyan_feast").m_41473_().m_38744_() == 14, "saiyan feast nutrition");
        // The dome glass and the throne are blocks without an item.
        assertNotNull(BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("dmzsparking", "barrier_glass")));
        assertFalse(BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation("dmzsparking", "barrier_glass")));
        assertFalse(BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation("dmzsparking", "zeno_throne")));
    }

    @Test
    void creativeTabShowsOursInOrderAndTheBuildingTabGetsTheBricks() {
        CreativeModeTab main = SparkingTab.MAIN.get(); // its contents were built as Dev's client joined
        List<String> shown = main.m_260957_().stream()
                .map(s -> BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).toString()).toList();
        assertFalse(shown.isEmpty());
        // Some of the mod's items are kept out of the tab on purpose.
        assertFalse(shown.contains("dmzsparking:black_star_dragon_ball") || shown.contains("dmzsparking:vehicle_capsule"), shown.toString());
        // The dev tools come last in the tab.
        assertTrue(shown.get(shown.size() - 1).startsWith("dmzsparking:dev_"), shown.toString());
        assertTrue(shown.indexOf("dmzsparking:potential_wish") < shown.indexOf("dmzsparking:bardock_armor_chestplate")
                && shown.indexOf("dmzsparking:bardock_armor_chestplate") < shown.indexOf("dmzsparking:ki_ward"), shown.toString());
        var tabs = net.minecraftforge.registries.RegistryManager.registry(net.minecraft.core.registries.Registries.f_279569_);
        var building = tabs.m_6246_(CreativeModeTabs.f_256788_);
        assertTrue(building.m_260957_().stream().anyMatch(s -> s.m_41720_() == item("don_kee_bricks")), "no bricks in the building tab");
        // A second vanilla tab must stay entirely empty.
        assertTrue(tabs.m_6246_(CreativeModeTabs.f_256869_).m_260957_().isEmpty());
    }

    @Test
    void devToolsStepAndSayWhatTheyDid() {
        String first = use("dev_power");
        assertTrue(first.contains("[to Dev] Power ") && first.contains("/13: "), first);
        // Sneaking steps back down: one step up and one back ends on rung 1 of 13.
        String back = host.run("sneak use dmzsparking:dev_power");
        assertTrue(back.contains("[to Dev] Power 1/13: Saiyan Saga, 100 per stat."), back);
        // Two uses in a row flip alignment, first to Evil (0), then to Good (100).
        assertTrue(use("dev_alignment").contains("[to Dev] Alignment: Evil (0)."));
        assertTrue(use("dev_alignment").contains("[to Dev] Alignment: Good (100)."));
        assertTrue(use("dev_restore").contains("[to Dev] Health, energy, stamina and poise are full."));
        String skills = use("dev_skills");
        // (?s) lets .* run across the newlines in multi-line output.
        assertTrue(skills.matches("(?s).*\\[to Dev\\] Unlocked \\d+ skills\\..*"), skills);
    }

    @Test
    void potentialWishIsKeptWhenTheTrialRefuses() {
        // The player is a Saiyan, so the trial refuses and the item must stay in hand.
        String said = use("potential_wish");
        assertTrue(said.contains("[to Dev] Not namek") && said.contains("[to Dev] Kept"), said);
        assertEquals(1, host.player().m_21205_().m_41613_(), "a refused wish was used up:\n" + said);
        // A Namekian with the first god rung and enough potential mastery gets it, and the wish is used.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null);
        data.getCharacter().setRace("namekian");
        try {
            // The god form skill is put at rung 1 so the granted wish can be seen raising it to 2.
            data.getSkills().registerDefaultSkill("godforms", 5);
            data.getSkills().setSkillLevel("godforms", 1);
            data.getCharacter().getFormMasteries().setMastery("divineforms", "potentialunleashed", 30, 100);
            String granted = use("potential_wish");
            assertTrue(granted.contains("[to Dev] Granted"), granted);
            // A granted wish uses the item up, leaving the main hand empty.
            assertTrue(host.player().m_21205_().m_41619_(), "the granted wish stayed in the hand");
            assertEquals(2, data.getSkills().getSkillLevel("godforms"));
        } finally {
            // Hands the player back as a Saiyan, which other tests expect.
            data.getCharacter().setRace("saiyan");
        }
    }

    @Test
    void kiWardCoversItsRadiusUntilBroken() {
        ServerLevel level = host.server().m_129783_();
        BlockPos at = new BlockPos(40, 70, 40);
        // The ward block is placed directly, with no player or item involved.
        level.m_46597_(at, BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("dmzsparking", "ki_ward")).defaultBlockState());
        // Ten blocks away is covered and forty is not, so the radius lies somewhere in between.
        assertTrue(KiWards.covers(level, at.m_7918_(10, 0, 0)));
        assertFalse(KiWards.covers(level, at.m_7918_(40, 0, 0)));
        // Removing the block ends coverage at once; nothing remembers the ward afterwards.
        level.m_46597_(at, Blocks.AIR.defaultBlockState());
        assertFalse(KiWards.covers(level, at.m_7918_(10, 0, 0)));
    }

    @Test
    void joinGuardLetsOnlyArenaFiguresBackIn() {
        ServerLevel level = host.server().m_129783_();
        Entity figure = EntityType.f_20529_.m_20615_(level);
        // The tag marks the entity as an arena figure; the guard looks for it.
        figure.m_20049_("dmzsparking.tournament_announcer");
        figure.m_146870_();
        var join = new EntityJoinLevelEvent(figure, level);
        // The event arrives already cancelled, so the guard must actively lift the cancel for the
        // figure.
        join.setCanceled(true);
        MinecraftForge.EVENT_BUS.post(join);
        assertFalse(join.isCanceled());
        assertFalse(figure.m_213877_());
        // An untagged entity stays refused.
        Entity stranger = EntityType.f_20529_.m_20615_(level);
        var refused = new EntityJoinLevelEvent(stranger, level);
        refused.setCanceled(true);
        MinecraftForge.EVENT_BUS.post(refused);
        assertTrue(refused.isCanceled());
    }

    @Test
    void startUpReportsAndThePauseRefusal() {
        String out = host.output();
        // Both reports come from boot; the self-test also writes its file under the game folder's
        // logs.
        assertTrue(out.contains("[Interim]"), "no interim report at start");
        assertTrue(out.contains("[SelfTest] ") && Files.exists(FMLPaths.GAMEDIR.get().resolve("logs/dmzsparking-selftest.txt")));
        int before = host.output().length();
        // The refusal text goes to the player's action bar.
        PackagePause.refuse(host.player(), "arena");
        assertTrue(host.output().substring(before).contains("[to Dev action bar] The arena is switched off for now."));
        // first answers true only once per key until the next server start.
        assertTrue(ReportOnce.first("jobs21.once"));
        assertFalse(ReportOnce.first("jobs21.once"));
        // The next server start forgets what was reported.
        ReportOnce.onAboutToStart(new ServerAboutToStartEvent(host.server()));
        assertTrue(ReportOnce.first("jobs21.once"));
    }

    @Test
    void legacyConfigMovesIntoTheOwnFolderAndAnEscapeIsRefused(@TempDir Path root) throws IOException {
        // Two old flat files sit at the root: a toml config and a json file.
        Files.writeString(root.resolve("dmzsparking-meditation.toml"), "[meditation]\nenabled = false\n");
        Files.writeString(root.resolve("dmzsparking-forms.json"), "{}");
        // The report holds one entry per moved file.
        List<String> report = ConfigFiles.migrate(root);
        assertEquals(2, report.size(), report.toString());
        // The toml loses its prefix, moves into the own folder and keeps its text, while the json
        // goes to the legacy folder.
        assertEquals("[meditation]\nenabled = false\n", Files.readString(root.resolve("dmzsparking/meditation.toml")));
        assertTrue(Files.exists(root.resolve("dmzsparking/legacy/dmzsparking-forms.json")));
        // A second run finds nothing left to move.
        assertTrue(ConfigFiles.migrate(root).isEmpty(), "migrated twice");

        Path elsewhere = Files.createDirectories(root.resolve("elsewhere"));
        Path escaping = Files.createDirectories(root.resolve("escaping"));
        // The mod folder is a symbolic link to a folder outside the root; migrating must throw an
        // IOException and write nothing there.
        Files.createSymbolicLink(escaping.resolve("dmzsparking"), elsewhere);
        assertThrows(IOException.class, () -> ConfigFiles.migrate(escaping));
        assertEquals(0, elsewhere.toFile().list().length, "the migration wrote through the link");
    }

    @Test
    void constructionRegistersTheConfigFilesInTheOwnFolder() {
        // Only names starting with the mod's prefix are kept.
        List<String> common = ConfigTracker.INSTANCE.configs(ModConfig.Type.COMMON).stream()
                .map(ModConfig::getFileName).filter(n -> n.startsWith("dmzsparking")).toList();
        for (String file : new String[] {"common", "meditation", "angel-warp", "comfort", "cities", "demon-realm-gate", "overhaul"})
            assertTrue(common.contains("dmzsparking/" + file + ".toml"), file + " missing from " + common);
        // The courseflight config keeps its flat name outside the folder.
        assertTrue(common.contains("dmzsparking-courseflight.toml"), common.toString());
        List<String> client = ConfigTracker.INSTANCE.configs(ModConfig.Type.CLIENT).stream()
                .map(ModConfig::getFileName).toList();
        // Two client configs also sit in the folder.
        assertTrue(client.contains("dmzsparking/comfort-client.toml") && client.contains("dmzsparking/angel-warp-client.toml"), client.toString());
    }
}
