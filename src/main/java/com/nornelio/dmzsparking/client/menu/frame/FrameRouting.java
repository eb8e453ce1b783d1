package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.gui.MastersSkillsScreen;
import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.menu.MastersScreen;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.menu.FrameRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces DragonMineZ' menu screens with this frame's pages as they open, unless the classic menu
 * was asked for.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class FrameRouting {
    /**
     * Static, so the routing summary is logged only on the first routed DragonMineZ screen.
     */
    private static boolean told;
    /**
     * The classic menu was asked for: DragonMineZ screens are let through until a frame screen or
     * no screen opens.
     */
    private static boolean classic;

    /** Opens DragonMineZ' own character menu without it being taken over. */
    public static void openClassic() {
        // Set before the screen is opened so that its own Opening event already sees classic mode.
        classic = true;
        Minecraft.m_91087_().m_91152_(new CharacterStatsScreen());
    }

    private FrameRouting() {
    }

    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        Screen next = event.getNewScreen();
        // While classic is set, every non-frame screen passes through. A MenuFrame or a null
        // screen ends classic mode; a MenuFrame then goes on through the normal checks.
        if (classic) {
            if (next != null && !(next instanceof MenuFrame)) {
                return;
            }
            classic = false;
        }
        if (next == null) {
            return;
        }
        // Master screens are replaced whenever MASTERS is built, whether or not the Overhaul is
        // loaded.
        if (FramePages.BUILT.contains(FrameRules.Page.MASTERS)) {
            // Exact class match: subclasses are left alone
            if (next.getClass() == MastersSkillsScreen.class) {
                event.setNewScreen(MasterShopPage.from(next));
                return;
            }
            if (next.getClass() == MastersScreen.class) {
                event.setNewScreen(new MastersPage());
                return;
            }
        }
        FrameRules.DmzScreen dmz = FramePages.dmzScreen(next);
        if (dmz == null) {
            return;
        }
        boolean overhaul = OverhaulGate.loaded();
        // A null page means DragonMineZ' own screen stays.
        FrameRules.Page page = FrameRules.takeOver(dmz, overhaul, FramePages.BUILT);
        if (!told) {
            told = true;
            DMZSparking.LOGGER.info("[Menu] new menu pages {}; {} opens {}{}.",
                    FramePages.BUILT, dmz,
                    page == null ? "DragonMineZ' screen" : page,
                    overhaul ? " (Overhaul loaded: its extended screens stay)" : "");
        }
        if (page != null) {
            // create returns null for pages without a case, so takeOver must only return pages
            // create covers.
            event.setNewScreen(FramePages.create(page));
        }
    }
}
