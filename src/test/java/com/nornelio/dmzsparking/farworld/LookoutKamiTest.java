package com.nornelio.dmzsparking.farworld;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.AllMastersEntity;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kami stands beside the Lookout's Dende for a player Dende has not reached yet, and talks. */
class LookoutKamiTest {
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
    void kamiAppearsBesideDendeAndTalks() {
        var dev = host.player();
        var level = dev.m_284548_();
        var dende = (AllMastersEntity.MasterDendeEntity) net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES
                .getValue(new net.minecraft.resources.ResourceLocation("dragonminez", "master_dende")).m_20615_(level);
        dende.m_6034_(dev.m_20185_() + 3, dev.m_20186_(), dev.m_20189_());
        level.m_7967_(dende);
        String ticked = host.run("tick 100");
        // The Lookout's Dende has not come for Dev: he is not sent to Dev's client (Kami stands there instead).
        String seen = host.run("look master_dende");
        assertTrue(seen.contains("sees no entity whose name or type holds \"master_dende\""), seen);
        FarFigure kami = null;
        for (var e : level.m_8583_()) if (e instanceof FarFigure f && LookoutKami.is(f)) kami = f;
        assertNotNull(kami, "no Kami beside Dende:\n" + ticked);
        assertTrue(kami.m_20238_(dende.m_20182_()) < 4, "Kami stands away from Dende");
        // From 20 blocks away he does not answer (the 10-block limit).
        dev.m_6021_(kami.m_20185_() + 20, kami.m_20186_(), kami.m_20189_());
        kami.m_6096_(dev, InteractionHand.MAIN_HAND);
        assertTrue(!host.run("tick 1").contains("Kami's services"), "Kami answered across 20 blocks");
        dev.m_6021_(kami.m_20185_() + 2, kami.m_20186_(), kami.m_20189_());
        String asked = host.run("interact fernwelt_kami");
        assertTrue(asked.contains("Dev: Kami's services from Kami himself."), "Kami opened no menu:\n" + asked);
        // Dende's menu (DragonMineZ' quest dialogue) opens on Dev's client; its Skills, served by the Dende there, opens his
        // shop, which the mod's shop page takes over.
        String menu = host.run("screen");
        assertTrue(menu.contains("QuestNPCDialogueScreen") && menu.contains("Button \"gui.dragonminez.npc.skills\""), menu);
        String shop = host.run("click gui.dragonminez.npc.skills") + host.run("screen");
        assertTrue(shop.contains("Screen open: com.nornelio.dmzsparking.client.menu.frame.MasterShopPage") && shop.contains("MASTER_DENDE"), shop);
    }

}
