package com.nornelio.dmzsparking.battlepower;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A quest mob's shown battle power reaches the player who starts tracking it. */
class ShownPowerJobsTest {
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

    /** A Giran on the server, tagged with a quest goal, and a tick later its copy on Dev's client, as tracking brings it. */
    private static DBSagasEntity[] giran(String quest) {
        var level = host.player().m_284548_();
        DBSagasEntity body = MainEntities.SAGA_GIRAN.get().m_20615_(level);
        body.m_6034_(3, 64, 3);
        if (quest != null) {
            body.getPersistentData().m_128359_("dmz_quest_key", quest);
            body.getPersistentData().m_128405_("dmz_quest_objective_index", 0);
        }
        level.m_7967_(body);
        host.run("tick 1");
        return new DBSagasEntity[] {body, (DBSagasEntity) Minecraft.m_91087_().f_91073_.m_6815_(body.m_19879_())};
    }

    @Test
    void aKillGoalShowsItsTableValueAndAPlainMobNothing() {
        // DragonMineZ' classic_saga:9, the first bout of the 21st tournament, names Giran as its goal.
        DBSagasEntity[] goal = giran("classic_saga:9");
        assertEquals(30, goal[1].getBattlePower(), "the table value of the goal did not reach the client");
        // Mistakes: no quest key, or a key of no known quest - nothing is sent, the client keeps its value.
        for (String quest : new String[] {null, "jobs21_nowhere"}) {
            DBSagasEntity[] plain = giran(quest);
            assertEquals(0, plain[1].getBattlePower(), "a mob without a goal showed a power: " + quest);
        }
    }
}
