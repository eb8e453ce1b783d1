package com.nornelio.dmzsparking.galaxy;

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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** After an invasion run: the owed reward handed over at login to a pledged player who was
 *  offline when the run ended, and the exile camp on Earth for the resident evacuated during it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExileCampJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;
    static String original;
    static ModConfig config;
    static ServerLevel earth;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
        // The operator opens the event in world-events.toml, short times for the test.
        config = ConfigTracker.INSTANCE.configs(ModConfig.Type.COMMON).stream()
                .filter(c -> c.getFileName().equals("dmzsparking/world-events.toml")).findFirst().orElseThrow();
        Path file = config.getFullPath();
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            config.save();
        }
        original = Files.readString(file);
        Files.writeString(file, original.replaceFirst("enabled = false", "enabled = true")
                .replaceFirst("warningMinutes = 10", "warningMinutes = 1")
                .replaceFirst("battleMinutes = 25", "battleMinutes = 2")
                .replace("allowTestRoll = false", "allowTestRoll = true"));
        ConfigTracker.INSTANCE.reload(config);
    }

    @AfterAll
    static void shutDown() throws Exception {
        if (original != null) {
            Files.writeString(config.getFullPath(), original);
            ConfigTracker.INSTANCE.reload(config);
        }
        if (host != null) host.stop();
    }

    static String ticks(int n) {
        StringBuilder out = new StringBuilder();
        for (int left = n; left > 0; left -= 1000) out.append(host.run("tick " + Math.min(1000, left)));
        return out.toString();
    }

    static int out;

    /** Invasion housekeeping (FriezaInvasion.onLogin): a pledged player offline at the run's end is paid at login, once. */
    @Test
    @Order(1)
    void rewardOwedToAnOfflinePlayerIsHandedOverAtLogin() {
        host.run("op");
        // Earth's land round the spawn is not in this tree: a grass field round it.
        earth = host.server().m_129783_();
        for (int x = -64; x <= 64; x++)
            for (int z = -64; z <= 64; z++)
                earth.m_7731_(new BlockPos(x, 64, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        host.run("/dmzsparking world rule friezaAttack true");
        ticks(200);
        assertTrue(host.run("/dmzsparking event start confirm").contains("The world event has started."));
        assertTrue(host.run("/dmzsparking event pledge confirm").contains("[to Dev] Pledged"));
        host.run("/dmzsparking event testroll 99");
        ServerLevel vegeta = host.server().createLevel(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dmzsparking", "vegeta")));
        for (int dx = -12; dx <= 12; dx++)
            for (int dz = -12; dz <= 12; dz++)
                vegeta.m_7731_(new BlockPos(dx, 172, -308 + dz), Blocks.STONE.defaultBlockState(), 3);
        var dev = host.player();
        dev.m_5489_(vegeta);
        dev.m_6021_(0.5, 173, -300.5);
        String battle = ticks(1300);
        assertTrue(battle.contains("the attack begins"), battle);
        var soldiers = vegeta.m_6443_(net.minecraft.world.entity.LivingEntity.class,
                new net.minecraft.world.phys.AABB(-40, 140, -350, 40, 220, -270),
                e -> String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())).contains("friezasoldier"));
        assertFalse(soldiers.isEmpty(), battle);
        soldiers.get(0).m_6469_(new net.minecraft.world.damagesource.DamageSource(
                net.minecraft.world.damagesource.DamageTypes.f_268566_, dev), soldiers.get(0).m_21233_() * 4);
        // Evacuate Gine (sneak-click), so she lives in exile after the run.
        var gine = com.nornelio.dmzsparking.entity.SparkingEntities.GINE.get().m_20615_(vegeta);
        gine.m_6034_(2.5, 173, -300.5);
        vegeta.m_7967_(gine);
        String saved = host.run("sneak interact gine");
        assertTrue(saved.contains("in exile from now."), saved);
        dev.m_5489_(host.server().m_129783_());

        // Dev logs out before the run ends while another player stays online (a run with nobody online pauses):
        // the reward is owed, not handed over.
        host.run("join Ally");
        assertTrue(host.run("as Ally /dmzsparking event pledge confirm").contains("[to Ally] Pledged"), "the second player could not pledge");
        out = host.output().length();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(dev));
        host.server().m_6846_().remove(dev);
        String end = ticks(2500);
        assertTrue(end.contains("roll 99 -> Vegeta"), end);
        assertFalse(end.contains("Dev receives"), end);
        assertTrue(end.contains("[to Ally] Mine: "), "the pledged player online got no account of his share:\n" + end);
        var record = GalaxyState.eventRecord(GalaxyState.of(host.server()).data(), "frieza_attack_vegeta");
        assertTrue(InvasionRules.paid(record, dev.m_20148_()), "no reward was marked for the pledged player");
        assertFalse(InvasionRules.handedOver(record, dev.m_20148_()), "handed over to an offline player");
        // Back online: the login hands it over, once.
        host.server().m_6846_().add(dev);
        int from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(dev));
        String login = host.output().substring(from);
        assertTrue(login.contains("Dev receives"), login);
        assertTrue(InvasionRules.handedOver(GalaxyState.eventRecord(GalaxyState.of(host.server()).data(),
                "frieza_attack_vegeta"), dev.m_20148_()));
        from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(dev));
        assertFalse(host.output().substring(from).contains("Dev receives"), "handed over twice");

    }

    /** Exile and ExileCamp ticks: Gine, evacuated from the fallen Vegeta, lives in a camp built on Earth. */
    @Test
    @Order(2)
    void theExileGetsACampOnEarth() {
        ticks(400);
        String camp = host.output().substring(out);
        BlockPos at = Exile.camp(host.server());
        assertTrue(at != null, camp);
        assertTrue(camp.contains("vegeta:gine lives in the exile camp"), camp);
        for (String part : new String[]{"feuerstelle", "zelt_west", "zelt_ost", "vorrat"})
            assertTrue(camp.contains("exile camp: the " + part + " stands"), part + " missing:\n" + camp);
        assertTrue(earth.m_8055_(at).m_60734_() == Blocks.f_50683_, "no fire at the camp " + at);
        // Exile.onJoin: a second body of Gine (not the recorded one) is refused when it is loaded.
        var second = com.nornelio.dmzsparking.living.PlanetFolk.exileBody(earth, "vegeta:gine", at.m_7918_(2, 0, 2));
        var load = new net.minecraftforge.event.entity.EntityJoinLevelEvent(second, earth, true);
        MinecraftForge.EVENT_BUS.post(load);
        assertTrue(load.isCanceled(), "a second exile body of Gine was loaded");
    }
}
