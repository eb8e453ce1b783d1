package com.nornelio.dmzsparking.form;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.config.ConfigManager;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The form installation at server start, its upkeep on the client, and the carry-over
 *  of mainforms.toml that the mod's constructor runs (the host loads the mods once a JVM, so the
 *  constructor's and common setup's steps are called here the way they call them). */
class FormInstallJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;
    static String boot;

    @BeforeAll
    static void boot() throws Exception {
        // What Noea left in DragonMineZ' config: its Demon race (Noea is not installed).
        Files.createDirectories(dir.resolve("config/dragonminez/races/demon"));
        Files.writeString(dir.resolve("config/dragonminez/races/demon/character.json"), "{}");
        host = ExampleHost.start(dir);
        boot = host.output();
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    @Test
    void formFilesArePlacedRecordedAndLoaded() throws Exception {
        Path dmz = dir.resolve("config/dragonminez");
        assertTrue(Files.isRegularFile(dmz.resolve("forms/ultraego.json")), "ultraego.json not placed");
        assertTrue(Files.isRegularFile(dmz.resolve("races/saiyan/forms/beastforms.json")), "beastforms.json not placed");
        String record = Files.readString(dir.resolve("config/dmzsparking/forms.json"));
        assertTrue(record.contains("bundleHash"), record);
        assertTrue(boot.contains("[Forms] 35 changes in config/dragonminez"), "no install line");
        // Our race prices land in the character file DragonMineZ writes for each race with form groups.
        assertTrue(boot.contains("[Forms] races/saiyan/character.json: legendaryforms priced [-1, -1, -1, -1, -1]"), "no race prices");
        assertNotNull(ConfigManager.getStackFormGroup("ultraego"), "ultraego is not in the loaded config");
        assertNotNull(ConfigManager.getFormGroup("saiyan", "beastforms"), "beastforms is not in the loaded config");
    }

    @Test
    void noeaLeftoversAreRemovedAtTheStart() {
        assertFalse(Files.exists(dir.resolve("config/dragonminez/races/demon")), "the Demon race's folder stayed");
        assertTrue(boot.contains("[Cleanup] Dragon Block Noea is gone but had written into DragonMineZ' config. "
                + "Removed: [races/demon/character.json]."), "no cleanup line");
    }

    @Test
    void mainformsValuesMoveIntoTrainingToml() throws Exception {
        // An old mainforms.toml: one carried value, one that is no longer read.
        Path config = dir.resolve("carry/config");
        Files.createDirectories(config.resolve("dmzsparking"));
        Files.writeString(config.resolve("dmzsparking/mainforms.toml"),
                "[mainForms]\nglideKiCost = 7.5\nsignAttackShare = 50.0\n");
        int from = host.output().length();
        InstinctEgoStack.carryOver(config);
        String told = host.output().substring(from);
        String training = Files.readString(config.resolve("dmzsparking/training.toml"));
        assertTrue(told.contains("1 value(s) of dmzsparking/mainforms.toml carried"), told);
        assertTrue(told.contains("signAttackShare = 50.0 is no longer read"), told);
        assertTrue(training.matches("(?s).*glideKiCost\\s*=\\s*7\\.5.*"), training);
    }

    @Test
    void skillCatalogAndClientSync() throws Exception {
        var skills = ConfigManager.getSkillsConfig();
        skills.getStackSkills().remove("ultraego");
        skills.getFormSkills().remove("cellmax");
        int from = host.output().length();
        FormSkillRegistry.register(new ServerStartedEvent(host.server()));
        String told = host.output().substring(from);
        assertTrue(told.contains("Form skills registered."), told);
        assertTrue(skills.getStackSkills().contains("ultraego"), "ultraego not back in the stack skills");
        assertTrue(skills.getFormSkills().contains("cellmax"), "cellmax not back in the form skills");

        // A config reload without our skills in skills.json (DragonMineZ writes its own again when
        // the file is gone) drops them from the loaded catalogue; the client's check puts them back
        // within 20 ticks.
        java.nio.file.Files.delete(ConfigManager.configDir().resolve("skills.json"));
        ConfigManager.reload();
        assertFalse(FormInstaller.skillRegistered() && FormInstaller.pricesPresent(), "the reload kept our skills");
        host.run("tick 40");
        assertTrue(FormInstaller.skillRegistered() && FormInstaller.pricesPresent() && FormInstaller.additionsPresent(),
                "the client did not install our forms and skills again");
    }
}
