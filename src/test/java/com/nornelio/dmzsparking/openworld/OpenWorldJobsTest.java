/*
 * Exercises the open-world features on one running host that every test shares: daily orders
 * written as DragonMineZ side quests at boot and kept after its quest installer runs again, the
 * hearty meal's effect and its bowl, a kill order paid by its enemies' deaths, and the status,
 * encounter and outpost commands outside and inside the Namek zone. Tests run in no set order, so
 * each gives back what it changes (pack cleared, operator dropped) before the next one sees the
 * player.
 */
package com.nornelio.dmzsparking.openworld;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The open world commands: status, a forced encounter and the outpost site, outside
 *  and inside a zone (Namek is one zone throughout). */
class OpenWorldJobsTest {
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
    void dailyOrdersAreWrittenAndAMealFeeds() throws Exception {
        // Files.walk sits in try-with-resources so its directory stream is closed; the file is
        // looked for by its dmzsparking_daily_ prefix.
        try (var files = java.nio.file.Files.walk(dir.resolve("world/dragonminez/sidequests"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("dmzsparking_daily_")), "no daily order written");
        }
        var dev = host.player();
        // The 32 ticks cover the meal's use time, after which the held slot holds what the meal
        // leaves behind.
        String ate = host.run("use dmzsparking:hearty_meal") + host.run("tick 32"); // eaten over its use time
        assertTrue(dev.m_21023_(com.dragonminez.common.init.MainEffects.TP_GAIN.get()), "the meal gave no TP gain:\n" + ate);
        assertTrue(dev.m_21205_().m_150930_(net.minecraft.world.item.Items.f_42399_), "no bowl left: " + dev.m_21205_());
    }

    /** MealItem: Dev, his pack full, eats one of two meals; the bowl that finds no slot is dropped before him. */
    @Test
    void aMealsBowlIsDroppedWhenThePackIsFull() {
        var dev = host.player();
        var pack = dev.m_150109_();
        // Every pack slot gets a full stack of 64, so the item the meal leaves finds no free slot.
        for (int i = 0; i < pack.f_35974_.size(); i++) pack.f_35974_.set(i, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_41905_, 64));
        // Two meals in the selected slot: one eaten leaves one there, so that slot can't take the
        // leftover either.
        pack.f_35974_.set(pack.f_35977_, new net.minecraft.world.item.ItemStack(
                net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new ResourceLocation("dmzsparking", "hearty_meal")), 2));
        try {
            String ate = host.run("use dmzsparking:hearty_meal") + host.run("tick 32");
            // A count of 1 shows exactly one of the two meals was eaten.
            assertTrue(dev.m_21205_().m_41613_() == 1, "no meal eaten:\n" + ate);
            // Looks for the dropped item among item entities within 8 blocks of Dev's bounding
            // box.
            assertFalse(dev.m_284548_().m_6443_(net.minecraft.world.entity.item.ItemEntity.class, dev.m_20191_().m_82400_(8.0),
                    e -> e.m_32055_().m_150930_(net.minecraft.world.item.Items.f_42399_)).isEmpty(), "the bowl was lost:\n" + ate);
        } finally {
            // Clears the pack even when an assertion fails, so the shared player enters other
            // tests with a usable inventory.
            pack.m_6211_();
        }
    }

    @Test
    void dailyOrdersOutlastTheQuestInstallersLaterPass() throws Exception {
        // Forty ticks let the installer's later pass run; the log line shows it did before the
        // picks are checked.
        host.run("tick 40");
        assertTrue(host.output().contains("installing our extensions now"), host.output());
        var dev = host.player();
        com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, dev)
                .orElse(null).getPlayerQuestData().completeQuest("classic_saga:1");
        var picks = DailyOrders.picks(dev);
        assertFalse(picks.isEmpty(), "no order drawn");
        // Each pick must still have its JSON file in the side-quest folder and be started by
        // QuestService without a null-breaking answer, here a null return.
        for (String pick : picks) {
            try (var files = java.nio.file.Files.walk(dir.resolve("world/dragonminez/sidequests"))) {
                assertTrue(files.anyMatch(f -> f.getFileName().toString().equals(pick + ".json")), pick + " is gone");
            }
            assertNull(com.dragonminez.common.quest.QuestService.startQuest(dev, pick), pick + " is not offered");
        }
    }

    /** A daily kill order: an operator skips Ann's Classic, Ann presses Start (DragonMineZ' QuestActionC2S),
     *  the order's enemies stand marked as its own, and her kills complete and pay it. */
    @Test
    void aDailyKillOrderSpawnsItsEnemiesAndTheirKillsPayIt() {
        // Ann joins as a second player; the operator rights are taken only for the skip command
        // and dropped again.
        host.run("join Ann");
        host.run("op");
        host.run("/dmzsparking skipclassic Ann confirm");
        host.run("deop");
        var ann = host.player("Ann");
        // The first pick not ending in _patrol is taken as the kill order.
        String order = DailyOrders.picks(ann).stream().filter(p -> !p.endsWith("_patrol")).findFirst().orElseThrow();
        // The Start packet is handled directly on the server, as if Ann's client had sent it.
        new com.dragonminez.common.network.C2S.QuestActionC2S(
                com.dragonminez.common.network.C2S.QuestActionC2S.ActionType.START, order, "").handle(ann);
        // Enemies are found within 16 blocks of Ann by the order key written into their persistent
        // data.
        var enemies = ann.m_9236_().m_6249_(ann, ann.m_20191_().m_82400_(16.0),
                e -> order.equals(e.getPersistentData().m_128461_("dmz_quest_key")));
        assertFalse(enemies.isEmpty(), order + " spawned no enemy");
        // The output length taken here limits the check to messages after the kills.
        int from = host.output().length();
        // Float.MAX_VALUE damage with Ann as source kills each enemy at once and counts the kill
        // as hers.
        for (var enemy : enemies) ((net.minecraft.world.entity.LivingEntity) enemy).m_6469_(new net.minecraft.world.damagesource.DamageSource(
                net.minecraft.world.damagesource.DamageTypes.f_268566_, ann), Float.MAX_VALUE);
        host.run("tick 1");
        assertTrue(host.output().substring(from).contains("[to Ann] Order paid: "), host.output().substring(from));
    }

    @Test
    void statusMeetAndOutpost() {
        var dev = host.player();
        // The status line shows every value its command passes: zone, chain, cleared, villain threshold,
        // bounty, points and the weekly goal with its progress and the player's own share.
        String status = host.run("/dmzsparking openworld status");
        // Outside any zone the line reads e.g. "Zone: - | Chain: 0 | Cleared: 0 (a villain after
        // 5) | Bounty: - | Points: 0 | Weekly goal: x 0/10 (yours: 0)".
        assertTrue(status.matches("(?s).*\\[to Dev\\] Zone: - \\| Chain: 0 \\| Cleared: 0 \\(a villain after \\d+\\) \\| Bounty: - "
                + "\\| Points: 0(\\.0)? \\| Weekly goal: \\S+ \\d+/\\d+ \\(yours: \\d+\\).*"), status);
        // Without operator rights the meet argument is rejected.
        assertTrue(host.run("/dmzsparking openworld meet grunts").contains("Incorrect argument"), "a non-operator forced an encounter");
        host.run("op");
        // In the overworld Dev stands in no zone, so neither an encounter nor an outpost is found.
        assertTrue(host.run("/dmzsparking openworld meet grunts").contains("[to Dev] No zone"));
        assertTrue(host.run("/dmzsparking openworld outpost").contains("[to Dev] No outpost"));

        // Moves Dev into the dragonminez:namek level, which counts as one zone throughout.
        dev.m_5489_(host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dragonminez", "namek"))));
        // Ground for the foes to stand on, 18 to 28 blocks around Dev.
        BlockPos at = dev.m_20183_();
        // A 61 by 61 stone floor one block under Dev reaches past the 28-block ring where foes are
        // set down.
        for (int x = -30; x <= 30; x++)
            for (int z = -30; z <= 30; z++)
                dev.m_9236_().m_7731_(at.m_7918_(x, -1, z), Blocks.STONE.defaultBlockState(), 3, 512);
        assertTrue(host.run("/dmzsparking openworld status").contains("[to Dev] Zone: Namek | Chain: "));
        assertTrue(host.run("/dmzsparking openworld outpost").contains(" blocks away)"));
        host.run("/dmzsparking openworld meet grunts");
        // Foes are looked up by Dev's UUID; a group present shows the forced encounter took place.
        assertNotNull(Foes.of(dev.m_20148_()), "no group met Dev");
        // With the grunts' group still active, a second forced encounter is refused as Busy.
        assertTrue(host.run("/dmzsparking openworld meet villain").contains("[to Dev] Busy"));
        host.run("deop");
    }
}
