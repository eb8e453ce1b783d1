/*
 * Plays one fighter's recruit offer from start to end in its own world: an encounter places a
 * newcomer, Dev walks up to the fighter's body, and the first offer is refused for too little
 * friendship. After the operator lowers the required stage, the second offer is accepted. The test
 * then checks the client's companion view and the merge and fusion dance refusals. Finally Dev
 * buys the fusion dance at Goku's house and fuses. The steps depend on their order: offer tokens
 * count up from 1, and the dance is refused until the skill has been bought.
 */
package com.nornelio.dmzsparking.companion;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.fighter.FighterBody;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A fighter's recruit offer answered from its card, the companion view, merge and fusion dance. */
class RecruitFighterTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        // The property picks the world the host starts in, and it is cleared in finally so hosts
        // started by other test classes do not get it.
        System.setProperty("dmzsparking.world", "TestRecruit");
        try {
            host = ExampleHost.start(dir);
        } finally {
            System.clearProperty("dmzsparking.world");
        }
        // Dev stays an operator for the whole class, since no after-each hook takes the rights
        // away.
        host.run("op");
        // Finds the common fighters.toml config and writes it to disk if it is missing, so the
        // file exists before the test changes a fighter setting.
        ModConfig fighters = ConfigTracker.INSTANCE.configs(ModConfig.Type.COMMON).stream()
                .filter(c -> c.getFileName().equals("dmzsparking/fighters.toml")).findFirst().orElseThrow();
        if (!Files.exists(fighters.getFullPath())) {
            Files.createDirectories(fighters.getFullPath().getParent());
            fighters.save();
        }
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    @Test
    void aFighterIsOfferedAndAnswered() {
        String encounter = host.run("/dmzsparking fighters test encounter");
        // Captures the newcomer's key and the block it settles at; the coordinates may be
        // negative.
        Matcher m = Pattern.compile("newcomer (\\S+) settles at (-?\\d+), (-?\\d+), (-?\\d+)").matcher(encounter);
        assertTrue(m.find(), encounter);
        String key = m.group(1);
        // Dev stands two blocks east of that block, then the ticks give the fighter's body time to
        // appear.
        host.player().m_6021_(Integer.parseInt(m.group(2)) + 2.5, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)) + 0.5);
        host.run("tick 200");
        FighterBody body = null;
        // The body is found by the person key from the encounter message.
        for (var e : host.player().m_284548_().m_8583_()) if (e instanceof FighterBody f && key.equals(f.person())) body = f;
        assertNotNull(body);
        host.player().m_6021_(body.m_20185_() + 1.5, body.m_20186_(), body.m_20189_());
        // Closes any open screen so the offer's card can open.
        host.run("esc");
        Recruit.offerFighter(host.player(), key, body, false);
        host.run("tick 1");
        // The card's "Take along" button runs this command with the offer's token (the first offer: 1).
        String answer = host.run("/dmzsparking companion recruit 1");
        // The default friendship the fighter asks for is not met, so the first answer is refused.
        assertTrue(answer.contains("Refused: not friend"), answer);
        host.run("tick 1");
        // Each token can be answered only once.
        assertTrue(host.run("/dmzsparking companion recruit 1").contains("Refused: stale"), "an offer answered twice");
        // The operator lowers the friendship a fighter asks for, as the Living World board does.
        com.nornelio.dmzsparking.fighter.LivingWorldView.ask(2, "fighters.recruitStage", "NEUTRAL");
        host.run("tick 21");
        Recruit.offerFighter(host.player(), key, body, false);
        // This second offer carries token 2, and with the lowered stage it is accepted.
        String joined = host.run("/dmzsparking companion recruit 2");
        assertTrue(joined.contains("joins you as a companion."), joined);
        host.run("tick 80");
        // The server tick pushes the companion view to the client.
        var mine = com.nornelio.dmzsparking.client.CompanionClientState.mine();
        assertNotNull(mine, "the client got no companion view");
        assertTrue(mine.person().equals(key) && mine.mine(), mine.toString());
        String who = " \"" + key + "\"";
        // The recruited fighter is a Saiyan, and merge refuses that race.
        assertTrue(host.run("/dmzsparking companion merge confirm" + who).contains("Refused: merge race"), "a Saiyan merged");
        // Before the dance is learned, fusion is refused for the missing skill.
        assertTrue(host.run("/dmzsparking companion fuse dance" + who).contains("Refused: fusion skill"), "a dance unlearned");
        // Dev buys the fusion dance with the dev tool's TP from Goku, at his house where DragonMineZ set him down
        // (the operator goes there by /tp to the structure the locator gives), and comes back.
        var level = host.player().m_284548_();
        // Remembers where Dev stands so the last command of the sequence can bring him back.
        var back = host.player().m_20182_();
        var at = com.dragonminez.server.world.structure.helper.StructureLocator.locateStructure(level,
                com.dragonminez.server.world.structure.helper.DMZStructures.GOKU_HOUSE, null);
        // The house's position is taken from the first Goku house structure start in the located
        // chunk.
        var house = level.m_215010_().m_220477_(new net.minecraft.world.level.ChunkPos(at), s -> s == level.m_9598_()
                .m_175515_(net.minecraft.core.registries.Registries.f_256944_).m_6246_(com.dragonminez.server.world.structure.helper.DMZStructures.GOKU_HOUSE)).get(0).m_73601_();
        // Each line is typed through the host in turn: teleport beside the house, use the dev item
        // for TP, talk to Goku, buy the fu skill, close the screen and return.
        for (String line : new String[]{"/tp " + (house.m_162395_() + 0.5) + " " + (house.m_162400_() + 1) + " " + (house.m_162398_() + 2.5),
                "use dmzsparking:dev_power", "interact master_goku", "click dialogue.train", "click skill.dragonminez.fu", "click skills.purchase", "esc",
                "/tp " + back.f_82479_ + " " + back.f_82480_ + " " + back.f_82481_})
            host.run(line);
        var stats = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, host.player()).orElse(null);
        String dance = host.run("/dmzsparking companion fuse dance" + who);
        // Both the fusion reply and the player's fused status are required, not just the message.
        assertTrue(dance.contains("[to Dev] Fusion with ") && stats.getStatus().isFused(), dance);
        host.run("tick 20");
        // Once fused, the companion no longer has a body in the world.
        assertTrue(host.run("/dmzsparking companion info Dev").contains("body none"), "the fused companion kept his body");
    }
}
