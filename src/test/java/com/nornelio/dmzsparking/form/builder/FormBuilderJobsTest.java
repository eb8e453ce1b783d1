package com.nornelio.dmzsparking.form.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.config.ConfigManager;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The form builder: opening, the editor's requests over the channel, overrides laid on
 *  the loaded forms; and the dev look tools' gate. */
class FormBuilderJobsTest {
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

    /** The editor's request as the client sends it; answers what was printed after two ticks. */
    private static String ask(byte op, boolean stack, String group, String form, String name, String expect,
                              String json) {
        int from = host.output().length();
        FormBuilderNet.ask(new FormBuilderNet.Request(op, stack, group, form, name, 0, expect, json));
        host.run("tick 2");
        return host.output().substring(from);
    }

    @Test
    void openTheBuilder() {
        String told = host.run("/dmzsparking formbuilder beastforms beast");
        assertTrue(told.contains("Form builder opened on beastforms.beast."), told);
        told = host.run("/dmzsparking formbuilder beastforms nosuch");
        assertTrue(told.contains("No form beastforms.nosuch for your race or as a stack form."), told);
    }

    @Test
    void lookOverrideIsLaidOnAndRestored() {
        String original = ConfigManager.getForm("saiyan", "beastforms", "beast").getHairColor();
        String told = ask(FormBuilderNet.SAVE_LOOK, false, "beastforms", "beast", "", "", "{\"hairColor\":\"#FF0000\"}");
        assertTrue(told.contains("1 look field(s) of saiyan|beastforms.beast saved as an override"), told);
        // The save's /dmzreload config read DragonMineZ' config again; FormBuilderSyncMixin laid the look on.
        assertEquals("#FF0000", ConfigManager.getForm("saiyan", "beastforms", "beast").getHairColor());

        told = ask(FormBuilderNet.SAVE_LOOK, false, "beastforms", "nosuch", "", "", "{}");
        assertTrue(told.contains("No form beastforms.nosuch is loaded for you."), told);
        told = ask(FormBuilderNet.RESTORE, false, "beastforms", "beast", "", "stale", "");
        assertTrue(told.contains("in the meantime - nothing restored"), told);
        var key = new FormBuilderStore.Key("saiyan", "beastforms", "beast");
        told = ask(FormBuilderNet.RESTORE, false, "beastforms", "beast", "", FormBuilderStore.live().overrideHash(key), "");
        assertTrue(told.contains("beastforms.beast: ok"), told);
        assertEquals(original, ConfigManager.getForm("saiyan", "beastforms", "beast").getHairColor());
    }

    @Test
    void ownStackGroupIsMade() {
        String told = ask(FormBuilderNet.NEW_GROUP, true, "", "", "mystack", "", "");
        assertTrue(told.contains("Group mystack made (forms/mystack.json)."), told);
        assertTrue(Files.isRegularFile(dir.resolve("config/dragonminez/forms/mystack.json")), told);
        told = ask(FormBuilderNet.NEW_GROUP, true, "", "", "mystack", "", "");
        assertTrue(told.contains("A group mystack is already there - nothing written."), told);
        told = ask(FormBuilderNet.NEW_GROUP, true, "", "", "X", "", "");
        assertTrue(told.contains("A group name is 2-32 characters"), told);
    }

    /** A new group of the player's race: the editor offers the form types DragonMineZ' race file names; a form
     *  made in it takes effect at once. */
    @Test
    void ownRaceGroupIsMade() {
        host.run("op");
        host.run("/dmzsparking formbuilder superforms supersaiyan");
        String dialog = host.run("tick 2") + host.run("click New group") + host.run("screen");
        assertTrue(dialog.contains("Button \"superforms\"") && dialog.contains("Button \"race form\""), dialog);
        String told = host.run("click name") + host.run("type myforms") + host.run("click Confirm") + host.run("tick 2");
        assertTrue(told.contains("Group myforms made (races/saiyan/forms/myforms.json)."), told);
        // A form made in it is DragonMineZ' at once (the save's /dmzreload config): Dev can wear it.
        // (The dialog offers the first own group; the stack group of ownStackGroupIsMade comes first once it is there.)
        host.run("click New form");
        if (host.run("screen").contains("Button \"mystack (stack)\"")) host.run("click mystack");
        told = host.run("click name") + host.run("type mine") + host.run("click Confirm") + host.run("tick 2");
        assertTrue(told.contains("Form supersaiyan_copymine added to races/saiyan/forms/myforms.json."), told);
        told = host.run("/dmztrigger Dev form myforms supersaiyan_copymine");
        assertTrue(told.contains("Dev is in myforms.supersaiyan_copymine."), told);
        host.run("deop");
    }

    @Test
    void lookToolsStopAtTheTestWorldGate() {
        host.run("op");
        for (String line : new String[] {"/dmzsparking test formpreview", "/dmzsparking test formlook beast current",
                "/dmzsparking test formshot rest", "/dmzsparking test fasha"}) {
            String told = host.run(line);
            assertTrue(told.contains("Only in a world whose name begins with 'Test' - this one is 'world'."), line + ": " + told);
        }
        host.run("deop");
        assertTrue(host.run("/dmzsparking test formpreview").contains("Incorrect argument"));
    }
}
