/*
 * Checks the form jobs a player meets on one shared example host: login corrections to active and
 * selected forms, the God of Destruction seat with its mark and Whis, name formatting, the rose
 * crystal and mastery gain in the Time Chamber. Events are posted straight onto the Forge event
 * bus and the host's output is cut from its earlier length so only the new lines are examined;
 * other steps go through host.run commands, ticks and clicks. Because every test acts on the same
 * Dev, several undo what they set, clearing forms, releasing the seat or deopping.
 */
package com.nornelio.dmzsparking.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.SparkingItems;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Form jobs a player meets: login fixes, the destroyer seat with its mark and Whis,
 *  titles, the rose crystal and the Time Chamber. */
class FormPlayerJobsTest {
    @TempDir
    static Path dir;
    /**
     * One host for the whole class, shared by all tests; tests that join a second player or change
     * Dev's state leave those changes in place for the others unless they undo them.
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
        return StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null);
    }

    /**
     * Takes the output length first, posts the event, then returns only what was printed after
     * that point. The cast is needed because callers pass Forge event objects typed as Object.
     */
    private static String posted(Object event) {
        int from = host.output().length();
        MinecraftForge.EVENT_BUS.post((net.minecraftforge.eventbus.api.Event) event);
        return host.output().substring(from);
    }

    @Test
    void loginParksAnAfFormBeyondSsj5() {
        var character = stats().getCharacter();
        // ssj7 in AfScope.GROUP lies beyond the kept range, so the login handler must drop the
        // active form and move the selected ssj8 back to ssj5.
        character.setActiveForm(AfScope.GROUP, "ssj7");
        character.setSelectedFormGroup(AfScope.GROUP);
        character.setSelectedForm("ssj8");
        String told = posted(new PlayerEvent.PlayerLoggedInEvent(host.player()));
        assertEquals("ssj5", character.getSelectedForm(), "the selected SSJ8 stayed");
        assertTrue(told.contains("ssj7 is out of the 1.5 scope"), told);
        assertFalse(character.hasActiveForm(), "still on " + character.getActiveForm());

        // SSJ5 itself is inside the scope, so a second login must leave it active.
        character.setActiveForm(AfScope.GROUP, "ssj5");
        told = posted(new PlayerEvent.PlayerLoggedInEvent(host.player()));
        assertEquals("ssj5", character.getActiveForm(), "SSJ5 was parked: " + told);

        // A stack form that does not fit the worn form is dropped at login; a fitting one stays.
        character.setActiveForm("beastforms", "beast");
        // The ultraego sign stack does not fit beast from beastforms, so login removes the stack
        // with the stack_removed message but keeps beast active.
        character.setActiveStackForm("ultraego", "sign");
        told = posted(new PlayerEvent.PlayerLoggedInEvent(host.player()));
        assertTrue(told.contains("message.dragonminez.form.stack_removed"), told);
        assertFalse(character.hasActiveStackForm(), "the unfit stack stayed");
        assertEquals("beast", character.getActiveForm());
        // With no active form the same stack has nothing to clash with and must survive login.
        character.clearActiveForm();
        character.setActiveStackForm("ultraego", "sign");
        told = posted(new PlayerEvent.PlayerLoggedInEvent(host.player()));
        assertTrue(character.hasActiveStackForm(), "a stack without a form was dropped: " + told);
        character.clearActiveStackForm();
    }

    @Test
    void destroyerSeatMarkAndWhis() {
        // Before anyone holds the seat, the card command answers that Whis is not near.
        String told = host.run("/dmzsparking whis card");
        assertTrue(told.contains("Whis is not near you."), "a card without the seat: " + told);
        host.run("op");
        told = host.run("/dmzsparking destroyer appoint");
        assertTrue(told.contains("Dev is the God of Destruction."), told);
        // The mark is checked only after 100 ticks have run, as the assertion message states.
        host.run("tick 100");
        assertTrue(host.player().m_21023_(DestroyerMark.GOD.get()), "no destroyer mark after 100 ticks");
        // His names were worked out anew as his titles changed: the tab list's, and the one he is shown by.
        assertEquals("Dev race.dragonminez.saiyan Destroyer", host.player().getTabListDisplayName().getString());
        // The damage report names Dev with the Destroyer prefix, showing the shown name was
        // rebuilt along with the tab list name.
        told = host.run("/damage Dev 1");
        assertTrue(told.contains("Applied 1.0 damage to [Destroyer] Dev"), told);
        // Four ticks after the invitation, WhisCard.near must find an entity of DragonMineZ'
        // MASTER_WHIS type beside Dev.
        WhisCompanion.invite(host.player());
        host.run("tick 4");
        var whis = WhisCard.near(host.player());
        assertTrue(whis != null && whis.m_6095_() == com.dragonminez.common.init.MainEntities.MASTER_WHIS.get(),
                "no Whis travels along");
        told = host.run("/dmzsparking whis card");
        assertFalse(told.contains("Whis is not near you."), told);
        told = host.run("/dmzsparking destroyer release");
        assertTrue(told.contains("The seat of the God of Destruction is free."), told);
        // After the release another 100 ticks pass before checking that the mark is gone.
        host.run("tick 100");
        assertFalse(host.player().m_21023_(DestroyerMark.GOD.get()), "the mark stayed without the seat");
        host.run("deop");
        // Dev has been deopped just above, so the appoint subcommand is refused with Incorrect
        // argument.
        told = host.run("/dmzsparking destroyer appoint");
        assertTrue(told.contains("Incorrect argument"), told);
    }

    /** DestroyerSeat.onDeath: the god killed by a player's blow (the operator's /damage ... by) hands the seat to him; a
     *  stranger's death leaves it where it is. Dev respawns after each death. */
    @Test
    void theSeatPassesToWhoeverKillsTheGod() {
        // Rival is the second player who can land the killing blow.
        host.run("join Rival");
        host.run("op");
        host.run("/dmzsparking destroyer appoint");
        // 1000 player_attack damage attributed to Rival kills Dev while he holds the seat, so the
        // seat must move to Rival and the output must say so.
        String told = host.run("/damage Dev 1000 minecraft:player_attack by Rival");
        assertFalse(DestroyerSeat.isGod(host.player()), "the killed god kept the seat");
        assertEquals("Rival", DestroyerSeat.holderName(host.server()));
        assertTrue(told.contains("died as God of Destruction") && told.contains("the seat goes to Rival"), told);
        respawn();
        // Dev no longer holds the seat, so his death at Rival's hand must leave it with Rival.
        told = host.run("/damage Dev 1000 minecraft:player_attack by Rival");
        assertEquals("Rival", DestroyerSeat.holderName(host.server()), "a stranger's death moved the seat: " + told);
        respawn();
        // Releasing the seat and deopping leave no god and an unprivileged Dev for the other
        // tests.
        host.run("/dmzsparking destroyer release");
        host.run("deop");
    }

    /** Dev's client shows the death screen a tick after his death; its respawn asks for the body the next tick makes. */
    private static void respawn() {
        host.run("tick 1");
        host.run("click respawn");
        host.run("tick 1");
    }

    @Test
    void titlesAndRoseCrystal() {
        // With no seat held only the race key follows Dev's name in the tab list; the chat name
        // must still end in Dev.
        var tab = new PlayerEvent.TabListNameFormat(host.player());
        posted(tab);
        assertEquals("Dev race.dragonminez.saiyan", tab.getDisplayName().getString());
        var chat = new PlayerEvent.NameFormat(host.player(), host.player().m_7755_());
        posted(chat);
        assertTrue(chat.getDisplayname().getString().endsWith("Dev"), chat.getDisplayname().getString());

        // Two crystals in the main hand so the test can show that exactly one is consumed.
        host.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SparkingItems.ROSE_CRYSTAL.get(), 2));
        String told = host.run("use dmzsparking:rose_crystal");
        assertTrue(told.contains("[to Dev] Purchase unlocked"), told);
        assertEquals(1, host.player().m_21205_().m_41613_(), "one crystal is used");
        // Using the crystal sets alignment to 20 and raises the godforms skill cap to 4.
        assertEquals(20, stats().getResources().getAlignment());
        assertEquals(4, stats().getSkills().getMaxSkillLevel("godforms"));
        // Any other item must not print the unlock message.
        told = host.run("use dmzsparking:black_star_dragon_ball");
        assertFalse(told.contains("Purchase unlocked"), "another item unlocked Rose");
    }

    @Test
    void timeChamberRaisesMasteryTenfold() {
        var dev = host.player();
        var character = stats().getCharacter();
        character.setActiveForm("beastforms", "beast");
        var masteries = character.getFormMasteries();
        // Beast is active, yet 100 ticks outside the chamber must leave its mastery unchanged to
        // within 1e-9.
        double before = masteries.getMastery("beastforms", "beast");
        host.run("tick 100");
        assertEquals(before, masteries.getMastery("beastforms", "beast"), 1e-9,
                "mastery rose outside the chamber");
        // Dev is moved to the dragonminez:time_chamber level created through the host's server,
        // the level that raises mastery gain.
        dev.m_5489_(host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dragonminez", "time_chamber"))));
        // One 100-tick step in the chamber: 0.006 times 9 gives 0.054 on top of the value read
        // before.
        host.run("tick 100");
        // The form's passive rate 0.006 is raised by nine more, once every 100 ticks.
        assertEquals(before + 0.054, masteries.getMastery("beastforms", "beast"), 1e-9);
        // Clearing the form and moving Dev back keeps the chamber's gain and beast out of the
        // other tests.
        character.clearActiveForm();
        dev.m_5489_(host.server().m_129783_());
    }
}
