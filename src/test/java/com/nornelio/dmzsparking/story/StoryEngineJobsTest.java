package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.galaxy.ClassificationWorld;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The event-driven story engine: the controller, DragonMineZ' quest tree hooks, quest enemy
 *  ownership, waiting stage figures and the party knockout, driven as the game drives them. */
class StoryEngineJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;
    static ServerPlayer neo;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
        // The started step the self test's stop skips at this tree's start: the world lists its characters,
        // then its players come in again.
        ClassificationWorld.onStarted(new ServerStartedEvent(host.server()));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player()));
        host.run("join Neo");
        neo = host.player("Neo");
        neo.m_6034_(host.player().m_20185_() + 1, host.player().m_20186_(), host.player().m_20189_());
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /** A zombie in Dev's world, tagged as DragonMineZ tags a quest enemy of {@code owner}, joined the way the game joins it. */
    private static Mob questEnemy(String owner, String quest) {
        var level = host.player().m_284548_();
        Mob mob = EntityType.f_147034_.m_20615_(level);
        mob.getPersistentData().m_128359_("dmz_quest_owner", owner);
        mob.getPersistentData().m_128359_("dmz_quest_key", quest);
        mob.m_6034_(host.player().m_20185_() + 2, host.player().m_20186_(), host.player().m_20189_());
        level.m_7967_(mob);
        return mob;
    }

    @Test
    void controllerDecidesOnTheTick() {
        host.run("tick 110");
        String status = host.run("/dmzsparking story status");
        assertFalse(status.contains("no decision yet"), "the controller did not step in 110 ticks:\n" + status);
        // Dev came with his character before the story listed him: DragonMineZ' tree runs him.
        assertTrue(status.contains("[to Dev] Dev: Not taken over by the Dynamic Story"), status);
    }

    @Test
    void questTreeStartsAndCompletions() {
        var dev = host.player();
        // The event carries DragonMineZ' own saga as DragonMineZ posts it.
        Saga saiyan = QuestRegistry.getSaga("saiyan_saga");
        assertFalse(MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestStartEvent(dev, "saiyan_saga:2", saiyan.getQuest(2), saiyan)),
                "a character of DragonMineZ' tree could not start his quest there");
        assertFalse(MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestStartEvent(dev, "x:1", null, null)), "a start without a saga was taken");
        assertTrue(host.run("/dmzsparking story status").contains("world era: PROLOGUE"));
        int from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(dev, "saiyan_saga:1", saiyan.getQuest(1), saiyan, List.of(dev)));
        String told = host.output().substring(from);
        assertTrue(told.contains("[Story] Dev: raditz_arrives resolved"), told);
        // ClassicScenes.onCompleted hands the saga's completion to SaiyanScenes: Raditz' end is told.
        told = host.run("tick 100");
        assertTrue(told.contains("Goku locks both arms around him from behind."), told);
        String status = host.run("/dmzsparking story status");
        assertTrue(status.contains("world era: SAIYAN_INVASION"), status + told);
        // a later completion that opens nothing leaves the era where it stands
        MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(dev, "saiyan_saga:3", saiyan.getQuest(3), saiyan, List.of(dev)));
        assertTrue(host.run("/dmzsparking story status").contains("world era: SAIYAN_INVASION"));
    }

    @Test
    void questEnemiesStayWithTheirOwners() {
        var dev = host.player();
        String stranger = UUID.randomUUID().toString();
        Mob foreign = questEnemy(stranger, "saiyan_saga:3");
        assertEquals(stranger, foreign.getPersistentData().m_128461_(StoryController.SCENE_OWNER_TAG), "no scene owner kept on the joining enemy");
        float full = foreign.m_21223_();
        int from = host.output().length();
        boolean hurt = foreign.m_6469_(new DamageSource(DamageTypes.f_268566_, dev), 4f);
        String told = host.output().substring(from);
        assertFalse(hurt, "an outsider hurt someone else's quest enemy");
        assertEquals(full, foreign.m_21223_());
        assertTrue(told.contains("somebody else"), told);
        foreign.m_6710_(dev);
        assertEquals(null, foreign.m_5448_(), "someone else's quest enemy targets Dev");

        Mob own = questEnemy(dev.m_20149_(), "saiyan_saga:3");
        assertTrue(own.m_6469_(new DamageSource(DamageTypes.f_268566_, dev), 4f), "Dev could not hurt his own enemy");
        own.m_6710_(dev);
        assertEquals(dev, own.m_5448_());
    }

    @Test
    void waitingFiguresCannotBeHurtAndSwallowClicks() {
        var dev = host.player();
        Mob figure = questEnemy(dev.m_20149_(), "saiyan_saga:1");
        figure.getPersistentData().m_128379_(WaitingActor.WAITING_TAG, true);
        figure.getPersistentData().m_128359_(WaitingActor.STAGE_TAG, "raditz_arrives");
        float full = figure.m_21223_();
        assertFalse(figure.m_6469_(new DamageSource(DamageTypes.f_268566_, dev), 4f), "a waiting figure was hurt");
        assertEquals(full, figure.m_21223_());
        var click = new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, figure);
        assertTrue(MinecraftForge.EVENT_BUS.post(click), "a click on a waiting figure went on to the normal interaction");
        Mob plain = questEnemy(dev.m_20149_(), "saiyan_saga:1");
        assertFalse(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(dev, InteractionHand.MAIN_HAND, plain)),
                "a click on a plain quest enemy was swallowed");
        // the stage of an unplanned event: facing it says nothing and changes nothing
        assertEquals("", host.run("/dmzsparking story face raditz_arrives").replaceAll("\\[main\\].*\\n", ""));
    }

    /** PartyDown's open fall: the operator lets a mob strike Dev ({@code /damage ... by}); a fall to his quest foe is
     *  a knockout only with his party near, a death while down ({@code /kill}) ends it. Dev respawns after each death. */
    @Test
    void partyKnockoutInsteadOfDeath() {
        host.run("op");
        Mob plain = questEnemy("", "");
        plain.getPersistentData().m_128473_("dmz_quest_owner");
        Mob foe = questEnemy(host.player().m_20149_(), "saiyan_saga:3");
        String told = host.run("/damage Dev 1000 minecraft:mob_attack by " + foe.m_20149_());
        assertTrue(host.player().m_21224_(), "a knockout with nobody of his party near:\n" + told);
        respawn();
        PartyManager.createParty(neo);
        PartyManager.addMember(neo, host.player());
        try {
            told = host.run("/damage Dev 1000 minecraft:mob_attack by " + plain.m_20149_());
            assertTrue(host.player().m_21224_(), "a fall to a plain mob became a knockout (scope STORY):\n" + told);
            respawn();
            told = host.run("/damage Dev 1000 minecraft:mob_attack by " + foe.m_20149_());
            assertTrue(PartyDown.isDown(host.player()), "the fall to a quest foe was a death:\n" + told);
            assertTrue(told.contains("Dev is down in an open fight instead of dying"), told);
            // a death while down ends the knockdown
            told = host.run("/kill Dev");
            assertFalse(PartyDown.isDown(host.player()), "still down after the spared death:\n" + told);
            assertTrue(host.player().m_21224_(), told);
        } finally {
            PartyManager.leaveParty(host.player());
            PartyManager.leaveParty(neo);
            respawn();
            host.run("deop");
        }
    }

    /** Dev's client shows the death screen a tick after his death; its respawn asks for the body the next tick makes. */
    private static void respawn() {
        host.run("tick 1");
        host.run("click respawn");
        host.run("tick 1");
    }
}
