package com.nornelio.dmzsparking.fighter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A fighter used beyond his card, the personal rival, the canon cast. */
@TestMethodOrder(MethodOrderer.MethodName.class) // the rival's first day must not have passed yet
class FighterWorldJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty("dmzsparking.world", "TestRivals");
        try {
            host = ExampleHost.start(dir);
        } finally {
            System.clearProperty("dmzsparking.world");
        }
        host.run("op");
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

    /** A newcomer becomes Dev's rival; spar is taken, train refused to a stranger; after a day a first form brings his challenge. */
    @Test
    void sparRivalAndHisChallenge() {
        String encounter = host.run("/dmzsparking fighters test encounter");
        Matcher m = Pattern.compile("newcomer (\\S+) settles at (-?\\d+), (-?\\d+), (-?\\d+)").matcher(encounter);
        assertTrue(m.find(), encounter);
        String key = m.group(1);
        assertEquals(key, Rivals.rivalOf(host.server(), host.player().m_20148_()), "the newcomer is not Dev's rival:\n" + encounter);
        host.player().m_6021_(Integer.parseInt(m.group(2)) + 2.5, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)) + 0.5);
        host.run("tick 200");
        FighterBody body = Fighters.body(key);
        assertNotNull(body, "no body came for " + key);
        host.player().m_6021_(body.m_20185_() + 1.5, body.m_20186_(), body.m_20189_());
        String name = Fighters.name(host.server(), key);
        String train = host.run("/dmzsparking fighters person \"" + key + "\" train");
        assertTrue(train.contains("[to Dev] Refused: fighter not familiar: " + name), train);
        String spar = host.run("/dmzsparking fighters person \"" + key + "\" spar");
        assertTrue(spar.contains("[to Dev] Start: " + name) && spar.contains("Dev spars with " + key), spar);
        assertTrue(host.run("tick 100").contains("spar " + key + ": " + name + "'s blow lands on Dev"), "the spar does not run");

        // Before a day has passed since the last challenge (the clock starts at 0) nobody comes.
        assertFalse(form("ssj1").contains("Challenge: "), "a challenge within the first day");
        host.run("tick 24000");
        String form = form("ssj2");
        assertTrue(form.contains("[to Dev] Challenge: " + name + ", New form"), form);
        // The same form once more is no milestone.
        host.run("tick 24000");
        assertFalse(form("ssj2").contains("Challenge: "), "a form seen before challenged again");
        rival = key;
    }

    static String rival;

    /** Dev transforms for the first time into this form; what he is told meanwhile. */
    static String form(String form) {
        int from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new DMZEvent.FormChangeEvent(host.player(), "", "", "super_saiyan", form, true));
        host.run("tick 1");
        return host.output().substring(from);
    }

    /** The canon cast brings Krillin once the Saiyan saga is done, and only then. */
    @Test
    void canonCastArrivesAfterItsSaga() {
        assertTrue(host.run("/dmzsparking fighters canon").contains("[to Dev] Krillin: not here, after a saga still ahead of you"));
        assertFalse(host.run("tick 200").contains("Arrived: Krillin"), "Krillin came before his saga");
        StatsProvider.get(StatsCapability.INSTANCE, host.player())
                .ifPresent(d -> d.getPlayerQuestData().completeQuest("saiyan_saga:16"));
        String arrival = host.run("tick 300");
        assertTrue(arrival.contains("[to Dev] Arrived: Krillin, ") && arrival.contains("[to Dev] Arrived: Gohan, "), arrival);
        assertFalse(arrival.contains("Arrived: Goku"), "Goku waits for the Frieza saga:\n" + arrival);
        String census = host.run("/dmzsparking fighters canon");
        assertTrue(census.contains("[to Dev] Krillin: living") && census.contains("[to Dev] Goku: not here"), census);
    }

    /** A close friend far weaker than Dev asks to be taught on the card; asked, confirmed, ended. */
    @Test
    void tutoringFromTheCard() {
        String key = rival;
        assertNotNull(key, "the spar test left no fighter");
        if (Fighters.body(key) == null) {   // he went home meanwhile: Dev walks there
            var home = new net.minecraft.world.level.ChunkPos(Fighters.record(host.server(), key).homeChunk);
            host.player().m_6021_(home.f_45578_ * 16 + 8, 64, home.f_45579_ * 16 + 8);
            host.run("tick 200");
        }
        FighterBody body = Fighters.body(key);
        assertNotNull(body, "no body for " + key);
        host.player().m_6021_(body.m_20185_() + 1.5, body.m_20186_(), body.m_20189_());
        String person = "/dmzsparking fighters person \"" + key + "\" ";
        String name = Fighters.name(host.server(), key);
        // Mistakes: no training runs to end, and a stranger of equal power offers none.
        assertTrue(host.run(person + "tutor_end").contains("Refused: no training with"));
        assertTrue(host.run(person + "tutor_teach").contains("[to Dev] Refused: unknown: " + name));
        // Dev has trained hard, and years of friendship lie behind them, as talks and spars would have built them.
        StatsProvider.get(StatsCapability.INSTANCE, host.player()).ifPresent(d -> {
            for (String stat : new String[] {"strength", "strikePower", "resistance", "vitality", "kiPower", "energy"})
                d.getStats().setStat(stat, 60);
        });
        FighterRecord r = Fighters.record(host.server(), key);
        r.standing(host.player().m_20148_()).value = 60;
        Fighters.write(host.server(), key, r);
        assertTrue(Fighters.actions(body, host.player()).stream().anyMatch(a -> a.id().equals("tutor_teach") && a.available()),
                "no training offered to a strong friend");
        host.run(person + "tutor_teach");
        assertEquals(null, Fighters.record(host.server(), key).known(host.player().m_20148_()).tutor, "taken without the confirm");
        host.run(person + "tutor_teach_confirm");
        assertEquals(Tutoring.STUDENT, Fighters.record(host.server(), key).known(host.player().m_20148_()).tutor);
        // The lesson comes from a training together that runs its five minutes.
        assertFalse(host.run(person + "train").contains("Refused"));
        String lesson = host.run("tick 6400");
        assertTrue(lesson.contains("Lesson student: " + name), lesson.lines().filter(l -> l.contains("to Dev") || l.contains("rain"))
                .limit(40).reduce("", (a, b) -> a + b + "\n"));
        assertTrue(host.run(person + "tutor_end_confirm").contains("[to Dev action bar] Player: " + name));
        assertEquals(null, Fighters.record(host.server(), key).known(host.player().m_20148_()).tutor);
    }

    /** The donor circle offer counts the pure Saiyans standing round Dev; enough players alone point to DragonMineZ' own ritual. */
    @Test
    void withDonorsTheCircleIsOffered() {
        var dev = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null);
        dev.getCharacter().setRace("saiyan");
        dev.getResources().setAlignment(10);
        assertTrue(host.run("/dmzsparking fighters circle").contains("[to Dev] Refused: impure"));
        dev.getResources().setAlignment(100);
        // DragonMineZ' ritual takes its recipient in base form only.
        host.run("/dmztrigger Dev form superforms supersaiyan");
        assertTrue(host.run("/dmzsparking fighters circle").contains("[to Dev] Refused: recipient form"));
        host.run("/dmztrigger Dev form base");
        String[] counts = {"Circle: 2, 5", "Circle: 5, 5"};
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < (round == 0 ? 2 : 3); i++) {
                String name = "Donor" + round + i;
                host.run("join " + name);
                ServerPlayer p = host.player(name);
                StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> d.getResources().setAlignment(100));
                p.m_6021_(host.player().m_20185_() + 2 + round, host.player().m_20186_(), host.player().m_20189_() + i);
            }
            host.run("tick 5");
            host.run("esc");   // another offer's card may stand open
            String card = host.run("/dmzsparking fighters circle") + host.run("tick 1") + host.run("screen");
            assertTrue(card.contains(counts[round]), card);
            assertTrue(card.contains(round == 0 ? "Circle: 3" : "Dmz enough"), card);
        }
    }
}
