/*
 * Types the galaxy commands into a started example server, both as an operator and as a plain
 * player, and checks the text the host gives back. Before the tests, boot rewrites the
 * world-events config so the event and destruction are on, with short times. The tests run in
 * their order numbers and build on each other's state: friezaAttack is turned on in the invasion
 * test, that run leaves Vegeta survived, and the next test destroys Vegeta and restores it by
 * wish. shutDown writes the first config text it read back into the file.
 */
package com.nornelio.dmzsparking.galaxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Galaxy jobs: the Frieza invasion, taking part, planet fate and world rules, typed as
 *  an operator and a player would. The invasion runs first, the planet's fate after it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GalaxyJobsTest {
    /**
     * World folder for this class only.
     */
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        // The host must be up before config runs, because config looks the file up among the
        // configs Forge has loaded. Each edit matches the default text exactly, and a pattern that
        // does not match leaves that line unchanged.
        host = ExampleHost.start(dir);
        // The operator opens the event and destruction in world-events.toml, short times for the test.
        config("dmzsparking/world-events.toml", text -> text
                .replaceFirst("enabled = false", "enabled = true")
                .replaceFirst("warningMinutes = 10", "warningMinutes = 1")
                .replaceFirst("battleMinutes = 25", "battleMinutes = 2")
                .replace("allowTestRoll = false", "allowTestRoll = true")
                .replace("enabled = false\n\t#Seconds", "enabled = true\n\t#Seconds")
                .replace("countdownSeconds = 60", "countdownSeconds = 10"));
    }

    @AfterAll
    static void shutDown() throws Exception {
        // The mods stay loaded for the JVM: the operator's switches go back for the next classes.
        if (original != null) config("dmzsparking/world-events.toml", text -> original);
        // Null when start threw.
        if (host != null) host.stop();
    }

    /**
     * Config text as first read, before any edit. config sets it once, and shutDown writes it
     * back.
     */
    static String original;

    /** Rewrites a config file of the mod and reloads it, as Forge's file watcher would. */
    static void config(String name, java.util.function.UnaryOperator<String> edit) throws Exception {
        // Searches only the COMMON configs; with no config of that file name, orElseThrow throws.
        ModConfig config = ConfigTracker.INSTANCE.configs(ModConfig.Type.COMMON).stream()
                .filter(c -> c.getFileName().equals(name)).findFirst().orElseThrow();
        Path file = config.getFullPath();
        // A missing file is first written with the defaults by save, so there is text to read and
        // edit.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            config.save();
        }
        String text = Files.readString(file);
        // Kept only on the first call, so later edits never replace the text to restore.
        if (original == null) original = text;
        Files.writeString(file, edit.apply(text));
        // Values read after this call see the edited text.
        ConfigTracker.INSTANCE.reload(config);
    }

    static ServerLevel level(String ns, String path) {
        return host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath(ns, path)));
    }

    /**
     * Runs n ticks in chunks of at most 1000 and joins their output. For example, 2500 runs 1000,
     * 1000, then 500. For n of 0 or less it runs nothing and returns an empty string.
     */
    static String ticks(int n) {
        StringBuilder out = new StringBuilder();
        for (int left = n; left > 0; left -= 1000) out.append(host.run("tick " + Math.min(1000, left)));
        return out.toString();
    }

    @Test
    @Order(1)
    void worldRulesAreSetByOperatorsOnly() {
        // As a plain player the rule branch is not there, so the dispatcher answers with an
        // unknown command or an incorrect argument.
        host.run("deop");
        String refused = host.run("/dmzsparking world rule friezaAttack true");
        assertTrue(refused.contains("Unknown command") || refused.contains("Incorrect argument"), refused);
        host.run("op");
        // An unknown rule name is answered with the list of known rules.
        String unknown = host.run("/dmzsparking world rule nosuch true");
        assertTrue(unknown.contains("Unknown world rule 'nosuch'. Known: allowPersonalWaitSkip, friezaAttack"), unknown);
        String set = host.run("/dmzsparking world rule allowPersonalWaitSkip false");
        assertTrue(set.contains("[to Dev] World rule allowPersonalWaitSkip = false."), set);
        // Checked on the server's state as well, not only in the reply.
        assertFalse(GalaxyEvents.skipRule(host.server()), "the wait skip rule did not turn off");
        // Turned on again, so the later tests run with the wait skip allowed.
        String on = host.run("/dmzsparking world rule allowPersonalWaitSkip true");
        assertTrue(on.contains("= true."), on);
    }

    @Test
    @Order(2)
    void friezaInvasionRunsFromStartToResult() {
        host.run("op");
        // Until friezaAttack is on, start is refused even for an operator.
        String off = host.run("/dmzsparking event start confirm");
        assertTrue(off.contains("The world rule for this event is off."), off);
        host.run("/dmzsparking world rule friezaAttack true");
        ticks(200); // Vegeta is prepared for the event
        String started = host.run("/dmzsparking event start confirm");
        assertTrue(started.contains("frieza_attack_vegeta begins (operator, by Dev)"), started);
        assertTrue(started.contains("The world event has started."), started);
        // Only one world event runs at a time.
        String again = host.run("/dmzsparking event start confirm");
        assertTrue(again.contains("A world event is already running."), again);

        // Taking part: pledge once, a second pledge is refused; the roll is fixed for the test.
        assertTrue(host.run("/dmzsparking event pledge confirm").contains("[to Dev] Pledged"));
        String twice = host.run("/dmzsparking event pledge confirm");
        assertTrue(twice.contains("You have already pledged your help."), twice);
        // A fixed roll of 5 makes the result at the end the same on every run.
        assertTrue(host.run("/dmzsparking event testroll 5").contains("set to 5 by Dev"));
        String card = host.run("/dmzsparking event");
        assertTrue(card.contains("[to Dev] Status: Warning"), card);

        // Travel needs ground at the landing pad (Vegeta's land is not in this tree): one block.
        ServerLevel vegeta = level("dmzsparking", "vegeta");
        // One stone block at the landing pad gives travel ground to set the player down on.
        vegeta.m_7731_(new BlockPos(252, 152, -231), Blocks.STONE.defaultBlockState(), 3);
        host.run("/dmzsparking event travel");
        // Compares dimension keys: after travel, the player is in Vegeta's dimension.
        assertEquals(vegeta.m_46472_(), host.player().m_9236_().m_46472_(), "travel did not bring Dev to Vegeta");
        String there = host.run("/dmzsparking event travel");
        assertTrue(there.contains("You are already on planet Vegeta."), there);
        host.run("/dmzsparking event return");
        assertEquals(host.server().m_129783_().m_46472_(), host.player().m_9236_().m_46472_(), "return did not bring Dev back");

        // Ground at the palace plaza post (0 173 -308) for its soldiers to stand on.
        for (int dx = -12; dx <= 12; dx++)
            for (int dz = -12; dz <= 12; dz++)
                vegeta.m_7731_(new BlockPos(dx, 172, -308 + dz), Blocks.STONE.defaultBlockState(), 3);
        // Soldiers come only where a fair player is near: Dev waits at the plaza.
        host.player().m_5489_(vegeta);
        // At z -300.5 he stands 7.5 blocks from the post at z -308, inside the stone square laid
        // from -320 to -296.
        host.player().m_6021_(0.5, 173, -300.5);
        // warningMinutes is 1, which is 1200 ticks at 20 ticks a second, so 1300 ticks pass the
        // warning and the attack begins.
        String battle = ticks(1300);
        assertTrue(battle.contains("the attack begins - Vegeta UNDER_ATTACK"), battle);
        // Living entities in a box around the post whose registry id contains friezasoldier.
        var soldiers = vegeta.m_6443_(net.minecraft.world.entity.LivingEntity.class,
                new net.minecraft.world.phys.AABB(-40, 140, -350, 40, 220, -270),
                e -> String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())).contains("friezasoldier"));
        assertTrue(!soldiers.isEmpty(), "no soldier stands at the palace plaza post:\n" + battle);
        String before = host.run("/dmzsparking event");
        var soldier = soldiers.get(0);
        // Damage caused by the player and four times the soldier's maximum health, so one hit
        // kills it and the kill counts for him.
        soldier.m_6469_(new net.minecraft.world.damagesource.DamageSource(
                net.minecraft.world.damagesource.DamageTypes.f_268566_, host.player()), soldier.m_21233_() * 4);
        assertTrue(!soldier.m_6084_(), "the soldier survived");
        String after = host.run("/dmzsparking event");
        // A credit shows only as a change in the status card, so the two cards are compared.
        assertTrue(!after.equals(before), "the kill was not credited:\n" + before + "\n" + after);

        // Evacuate residents: a sneak-click on Gine during the run brings her to the pods; too far
        // away it is refused, and once she is gone nobody is there.
        var gine = com.nornelio.dmzsparking.entity.SparkingEntities.GINE.get().m_20615_(vegeta);
        // At x 2.5 she is 2 blocks from the player at x 0.5.
        gine.m_6034_(2.5, 173, -300.5);
        vegeta.m_7967_(gine);
        var dev = host.player();
        // Within a click's reach of her box, yet more than the evacuation's six blocks away.
        gine.m_6034_(6.7, 173, -300.5);
        // At x 6.7 and the same z she is 6.2 blocks from the player, over the limit.
        String far = evacuate();
        assertTrue(far.contains("[to Dev action bar] Refused: far"), far);
        // Back to 2 blocks away, inside the limit.
        gine.m_6034_(2.5, 173, -300.5);
        String saved = evacuate();
        assertTrue(saved.contains("brought to the pods at once by Dev - in exile from now."), saved);
        String second = evacuate(); // she is at the pods now: nobody of hers is left here to click
        assertTrue(second.contains("[host] No entity whose name or type holds \"gine\"") && !second.contains("brought to the pods"), second);
        // battleMinutes is 2, which is 2400 ticks, so 2500 more ticks end the battle and print the
        // result.
        String end = ticks(2500);
        assertTrue(end.contains("chance 11 %, roll 5 -> Vegeta held.") && end.contains("evacuated 1"), end);
        // Off Vegeta before the next test.
        host.player().m_5489_(host.server().m_129783_());

        // Housekeeping: a soldier of the ended run loaded from disk is refused.
        var stale = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(
                new ResourceLocation("dragonminez", "saga_friezasoldier01")).m_20615_(vegeta);
        // Tagged with the ended run's id, as a soldier saved during that run would be.
        stale.getPersistentData().m_128359_(FriezaInvasion.TAG, "frieza_attack_vegeta");
        // The third argument, true, marks the join as a load from disk.
        var load = new net.minecraftforge.event.entity.EntityJoinLevelEvent(stale, vegeta, true);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(load);
        assertTrue(load.isCanceled(), "a soldier of an ended run was loaded");
        // The run's result stays as Vegeta's fate.
        assertTrue(host.run("/dmzsparking planetfate").contains("Vegeta, Survived"));
    }

    /** Dev sneak-clicks Gine, as the host's line does. */
    static String evacuate() {
        // Returns the host's output for the sneak-interact line.
        return host.run("sneak interact gine");
    }

    @Test
    @Order(3)
    void planetIsDestroyedByCountdownAndRestoredByWish() {
        host.run("op");
        // Refusals come before any countdown starts: first a planet name the mod does not know,
        // then the spawn world.
        String unknown = host.run("/dmzsparking planetfate operator destroy pluto confirm");
        assertTrue(unknown.contains("Refused: unknown planet"), unknown);
        String earth = host.run("/dmzsparking planetfate operator destroy earth confirm");
        assertTrue(earth.contains("Refused: spawn world"), earth);
        String counting = host.run("/dmzsparking planetfate operator destroy vegeta confirm");
        assertTrue(counting.contains("countdown to destroy vegeta by OPERATOR"), counting);
        // countdownSeconds was set to 10, which is 200 ticks.
        assertTrue(host.run("/dmzsparking planetfate").contains("Countdown: vegeta 10 s"));
        // 260 ticks are more than the countdown's 200, with margin.
        String gone = ticks(260);
        assertTrue(gone.contains("vegeta is DESTROYED now"), gone);
        assertTrue(host.run("/dmzsparking planetfate").contains("Vegeta, Destroyed"));

        // Restoring needs a wish the player holds, and he has none yet.
        String noWish = host.run("/dmzsparking planetfate restore vegeta confirm");
        assertTrue(noWish.contains("You have no restoration wish left."), noWish);
        // Grants the named player a wish; the dragons' restore wish runs this same planetfate wish
        // command.
        assertTrue(host.run("/dmzsparking planetfate wish Dev").contains("[to Dev] Wish granted"));
        String restored = host.run("/dmzsparking planetfate restore vegeta confirm");
        assertTrue(restored.contains("vegeta is RESTORED now (was DESTROYED) - vegeta_restored by WISH"), restored);
        assertTrue(host.run("/dmzsparking planetfate").contains("Vegeta, Restored"));
        // One restore spends the wish.
        String spent = host.run("/dmzsparking planetfate restore");
        assertTrue(spent.contains("You have no restoration wish left."), "the wish was not spent: " + spent);
    }

    @Test
    @Order(4)
    void playerPowerNeedsTheSwitchAndThePower() {
        // A plain player from here on.
        host.run("deop");
        String op = host.run("/dmzsparking planetfate operator destroy vegeta confirm");
        assertTrue(op.contains("Unknown command") || op.contains("Incorrect argument"), op);
        // On the main level the player's own destroy is refused because it is the spawn world,
        // before power is checked.
        String spawn = host.run("/dmzsparking planetfate destroy confirm");
        assertTrue(spawn.contains("Refused: spawn world"), spawn);
        // On Vegeta the spawn-world refusal no longer applies, so the next refusal is for missing
        // power.
        host.player().m_5489_(level("dmzsparking", "vegeta"));
        String power = host.run("/dmzsparking planetfate destroy confirm");
        assertTrue(power.contains("[to Dev] Refused: no power"), power);
        // Nothing counts down after these refusals.
        assertTrue(host.run("/dmzsparking planetfate cancel").contains("No matching countdown is running."));
        // Back to the main level.
        host.player().m_5489_(host.server().m_129783_());
    }
}
