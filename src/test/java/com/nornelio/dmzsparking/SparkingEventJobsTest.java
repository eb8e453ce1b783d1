/*
 * Starts one game host for the whole class in a temporary folder, drives it through console lines
 * such as "tick 10", "op", "join" and slash commands, and checks the text the host records along
 * with the state left on the player, entities, config and world files. All tests share that host
 * and its player, so operator rights and config lines are handed back in finally blocks and test
 * files are deleted afterwards. Player stats are fetched again through the capability on each use.
 * Output is read by remembering the host's output length and slicing from it, so text from earlier
 * tests cannot satisfy a later assertion.
 */
package com.nornelio.dmzsparking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.wish.DragonWishRegistry;
import com.dragonminez.common.wish.Wish;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.compat.OverhaulScaleCheck;
import com.nornelio.dmzsparking.dmz.BlackRoseEvents;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.wish.PorungaList;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs the game starts by its events: player ticks, entities joining, the server's start, commands. */
class SparkingEventJobsTest {
    /**
     * JUnit fills this once for the class because the field is static; the host keeps its world
     * and config files there.
     */
    @TempDir
    static Path dir;
    /**
     * Shared by every test. It stays null only if boot failed, which shutDown guards against.
     */
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    private static StatsData stats() {
        // Yields null instead of throwing when the player has no stats capability, so that case
        // surfaces as a NullPointerException in the calling test.
        return StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null);
    }

    /**
     * Keeps overwriting found while walking the level's entities, so it returns the last entity
     * with the given registry id in iteration order, or null if none matches; the tests rely on
     * the last match being the one just spawned.
     */
    private static Entity newest(String id) {
        Entity found = null;
        for (Entity e : host.server().m_129783_().m_8583_())
            if (id.equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())))) found = e;
        return found;
    }

    @Test
    void roseGuardTakesTheGodFormFromAnEvilSaiyanAndRoseFromAGoodOne() {
        var character = stats().getCharacter();
        // Alignment 0 is the evil side; a god form picked while evil must be refused within ten
        // ticks.
        stats().getResources().setAlignment(0);
        character.setSelectedFormGroup("godforms");
        character.setSelectedForm("supersaiyangod");
        String evil = host.run("tick 10");
        assertTrue(evil.contains("[to Dev action bar] Rose not earned: 0"), evil);
        // The guard clears the selection rather than swapping it, leaving an empty form name.
        assertEquals("", character.getSelectedForm());
        // The mirror case: alignment 100 is good, and a Rose pick is refused with the alignment it
        // requires.
        stats().getResources().setAlignment(100);
        character.setSelectedFormGroup("evildivineforms");
        character.setSelectedForm("supersaiyanrose");
        String good = host.run("tick 10");
        assertTrue(good.contains("[to Dev action bar] Evil required: 100"), good);
        assertEquals("", character.getSelectedForm());
        // With nothing invalid selected, a further ten ticks must bring no action-bar message at
        // all.
        assertFalse(host.run("tick 10").contains("[to Dev action bar]"), "the guard spoke with nothing to guard");
    }

    /** The rule the guard rests on: the grade of the god form picks the Rose, capped at the trained level. */
    @Test
    void roseDecisionFollowsGradeAndLevel() {
        // The god-form pair goes first, then the second pair: in the evolved case the guard only
        // swaps the pick (level 2, evolved blue gives evolved Rose), while with blue in the second
        // pair at level 4 it also ends what is active.
        var evolved = BlackRoseEvents.decide(true, 2, "godforms", "supersaiyanblueevolved", "", "");
        assertEquals("supersaiyanroseevolved", evolved.selectForm());
        assertTrue(evolved.roseInstead() && !evolved.endActive());
        var active = BlackRoseEvents.decide(true, 4, "", "", "godforms", "supersaiyanblue");
        assertEquals("supersaiyanrose", active.selectForm());
        assertTrue(active.endActive());
        // With false in front, the same blue selection is left alone and nothing is done.
        assertFalse(BlackRoseEvents.decide(false, 4, "godforms", "supersaiyanblue", "", "").acts(),
                "a good Saiyan lost his god form");
        // A Rose name already under the Rose group is no case for the guard, even at level 0.
        assertFalse(BlackRoseEvents.decide(true, 0, "roseforms", "supersaiyanrose", "", "").acts(),
                "a Rose name outside its group was taken");
    }

    @Test
    void battlePowerIsStampedOnOurFightersAsTheyAppear() {
        // Spawning needs operator rights; the finally takes them away again so later tests run as
        // a plain player.
        host.run("op");
        try {
            String android = host.run("/dmzsparking spawn saga_cl_android8");
            assertTrue(android.contains("[to Dev] 1x saga_cl_android8  -  battle power 32"), android);
            Entity a8 = newest("dmzsparking:saga_cl_android8");
            // The value reported in chat must also be stored in the entity's persistent data under
            // the apply tag, read back as a long.
            assertEquals(32L, a8.getPersistentData().m_128454_(BattlePowerApply.TAG));
            host.run("/dmzsparking spawn saga_beerus");
            Entity beerus = newest("dmzsparking:saga_beerus");
            // Beerus is stamped with Long.MAX_VALUE, so the tag must carry the whole long range.
            assertEquals(Long.MAX_VALUE, beerus.getPersistentData().m_128454_(BattlePowerApply.TAG));
            a8.m_146870_();
            beerus.m_146870_();
        } finally {
            host.run("deop");
        }
    }

    @Test
    void luudOpensOnceTheParaBrothersAreBeaten() {
        var q = stats().getPlayerQuestData();
        // Before the quest is finished, forty ticks pass without the Luud message.
        assertFalse(host.run("tick 40").contains("Planet Luud"));
        // The quest is accepted before it is completed, the order the quest data is driven in
        // here.
        q.acceptQuest("gt_saga:4", 0L);
        q.completeQuest("gt_saga:4");
        String opened = host.run("tick 40");
        assertTrue(opened.contains("[to Dev] Pan has been carried off to the cult's planet - Planet Luud is now on your star chart."), opened);
        // The unlock leaves a tag on the player; the next forty ticks must not repeat the message.
        assertTrue(host.player().m_19880_().contains("dmzsparking.luud_unlocked"));
        assertFalse(host.run("tick 40").contains("Planet Luud"), "Luud opened twice");
    }

    @Test
    void shenronsPotentialWishIsAddedOnDatapackSyncAndOnlyOnce() {
        // Shenron's list as DragonMineZ loads it from the world's wish file, before our wish joins it.
        DragonWishRegistry.register("shenron", DragonWishRegistry.getServerWishes().get("shenron").stream()
                .filter(w -> !"wish.shenron.potential.name".equals(w.getName())).toList());
        assertFalse(shenronHasIt());
        // /reload and every join sync the datapacks; the wish is checked then (and after commands).
        host.run("join Wisher");
        assertTrue(shenronHasIt(), "the wish did not come with the sync");
        host.run("op");
        assertTrue(host.run("/reload").contains("Reloading!"));
        host.run("tick 1");
        host.run("deop");
        List<String> names = DragonWishRegistry.getServerWishes().get("shenron").stream().map(Wish::getName).toList();
        // The wish must not be put in front: the revive wish keeps first place, and exactly one
        // potential wish exists after both the join and the reload.
        assertEquals("wish.shenron.revive.name", names.get(0), names.toString());
        assertEquals(List.of("wish.shenron.potential.name"), names.stream().filter(n -> n.contains("potential")).toList());
    }

    private static boolean shenronHasIt() {
        List<Wish> shenron = DragonWishRegistry.getServerWishes().get("shenron");
        // No shenron list at all counts as not having the wish.
        return shenron != null && shenron.stream().anyMatch(w -> "wish.shenron.potential.name".equals(w.getName()));
    }

    @Test
    void porungaListReportsOurDeadEntriesAndLeavesTheFile() throws Exception {
        // The wish file lives under the world folder, so it is created fresh for this host.
        Path list = host.server().m_129843_(LevelResource.f_78182_).resolve("dragonminez/wishes/porunga.json");
        Files.createDirectories(list.getParent());
        // Two of the mod's ids and one vanilla id: only the two of ours appear in the report, in
        // file order.
        String text = "[{\"itemId\":\"dmzsparking:cell_max_wish\"},{\"itemId\":\"minecraft:apple\"},{\"itemId\":\"dmzsparking:super_dragon_ball_radar\"}]";
        Files.writeString(list, text);
        int before = host.output().length();
        // The handler is called directly with a new event instead of restarting the server.
        PorungaList.onServerStarted(new ServerStartedEvent(host.server()));
        String said = host.output().substring(before);
        assertTrue(said.contains("dead entries of ours") && said.contains("[dmzsparking:cell_max_wish, dmzsparking:super_dragon_ball_radar]"), said);
        // Reporting must leave the file text exactly as written.
        assertEquals(text, Files.readString(list));
        // An object instead of an array is reported and left untouched.
        Files.writeString(list, "{\"not\":\"a list\"}");
        before = host.output().length();
        PorungaList.onServerStarted(new ServerStartedEvent(host.server()));
        assertTrue(host.output().substring(before).contains("is not a JSON array - left alone."));
        Files.delete(list);
    }

    /** Rewrites a line of the mod's common config and reloads it, as Forge's file watcher would. */
    private static void config(String from, String to) throws Exception {
        // orElseThrow fails the test at once if the common config is not registered under that
        // file name.
        ModConfig common = ConfigTracker.INSTANCE.configs(ModConfig.Type.COMMON).stream()
                .filter(c -> c.getFileName().equals("dmzsparking/common.toml")).findFirst().orElseThrow();
        Path file = common.getFullPath();
        // The file may not have been written yet; saving first writes the defaults so there is
        // text to edit.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            common.save();
        }
        String text = Files.readString(file);
        // A from-text that is not found would make replace a no-op, so this check makes that fail
        // loudly.
        assertTrue(text.contains(from), "no '" + from + "' in " + file);
        Files.writeString(file, text.replace(from, to));
        ConfigTracker.INSTANCE.reload(common);
    }

    @Test
    void spawnWatchTalliesAMinuteOnlyWhenSwitchedOn() throws Exception {
        var level = host.server().m_129783_();
        // The squid is only created, not added to the level; the spawn event is posted by hand
        // instead.
        Mob squid = EntityType.f_147034_.m_20615_(level);
        var spawn = new MobSpawnEvent.FinalizeSpawn(squid, level, 0, 64, 0, null, MobSpawnType.NATURAL, null, null);
        MinecraftForge.EVENT_BUS.post(spawn);
        // 1201 ticks is one past a 1200-tick minute, so a report would have appeared if the watch
        // were counting while off.
        assertFalse(host.run("tick 1201").contains("[SpawnWatch]"), "the watch reported while off");
        config("spawnWatch = false", "spawnWatch = true");
        try {
            // Runs the clock past a full minute first, so the two spawns below fall into one new
            // window.
            host.run("tick 1201");
            MinecraftForge.EVENT_BUS.post(spawn);
            MinecraftForge.EVENT_BUS.post(spawn);
            // The same event posted twice counts as two spawns in that minute.
            String minute = host.run("tick 1200");
            assertTrue(minute.contains("[SpawnWatch] 2 spawns in the last minute:") && minute.contains("minecraft:glow_squid  NATURAL"), minute);
            // The following quiet minute is reported as empty, not skipped.
            assertTrue(host.run("tick 1200").contains("[SpawnWatch] nothing spawned in the last minute."));
        } finally {
            // Switched back off even when an assertion fails, since the config is shared.
            config("spawnWatch = true", "spawnWatch = false");
        }
    }

    /** Without Overhaul the scale check counts nothing, and a joining operator hears nothing. */
    @Test
    void overhaulScaleWarningStaysSilentWithoutOverhaul() {
        // Operator rights are given because the warning is aimed at operators; without Overhaul it
        // must still stay silent.
        host.run("op");
        try {
            // The login tick's output is kept only to show in the failure message.
            String login = host.run("tick 1");
            int before = host.output().length();
            OverhaulScaleCheck.onLogin(new PlayerEvent.PlayerLoggedInEvent(host.player()));
            assertFalse(host.output().substring(before).contains("[to Dev]"), host.output().substring(before) + login);
        } finally {
            host.run("deop");
        }
    }
}
