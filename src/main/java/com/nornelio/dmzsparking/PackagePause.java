package com.nornelio.dmzsparking;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

// Switches for the parts of the test build that stay off until their package,
// the mixins left out, and a start-up check of the mixins that are back.
@Mod.EventBusSubscriber(modid = DMZSparking.MOD_ID)
public final class PackagePause {

    /**
     * These are compile-time constants, so other classes copy their values when compiled; changing
     * one means recompiling every class that reads it.
     */
    public static final boolean SPACE = false;
    public static final boolean ARENA = true;

    public static final boolean VENUES = false;

    public static final boolean PROGRESSION     = true;

    private PackagePause() {}

    /**
     * Returns the list built with List.of, which cannot be modified.
     */
    public static List<String> mixinsLeftOut() {
        return MIXINS_LEFT_OUT;
    }

    // Tells the player in the action bar, in gray, that a feature is switched off.
    public static void refuse(ServerPlayer player, String area) {
        if (player != null) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.interim."
                    + area).m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Builds a new list on every call, so callers may change the result.
     */
    public static List<String> paused() {
        List<String> out = new ArrayList<>();
        if (ARENA) {
            out.add("arena, tournament and sparring, with the arena's world generation");
        }
        if (PROGRESSION) {
            out.add("quest TP factor, time chamber mastery and battle power on DragonMineZ' fighters (package 8)");
        }
        return out;
    }

    // Mixins left out of the test build, with the package they come back in.
    static final List<String> MIXINS_LEFT_OUT = List.of(
            "TravelButton (2)", "KiSenseLabel (7)",
            "QuestDisplay (8)", "SkinLayerSclera (8)",
            "FlightAuraLatch (8)", "FirstPersonAuraLatch (8)", "ChamberTooltip (8)",
            "AbsorbedArmor (8)", "AbsorbedPlayerArmor (8)",
            "RingPvp (arena)", "RingTarget (arena)", "SparringButton (arena)",
            "MenuBar (11)");

    // Mixins that are back: name, target class, a token of a method the mixin adds
    // to the target, and the side it runs on.
    static final String[][] MIXINS_BACK = {
            {"LockOnAcquireMixin", "com.dragonminez.client.events.LockOnEvent", "dmzsparking$acquire", "client"},
            {"StackMessageInstantMixin", "com.dragonminez.common.network.C2S.ExecuteActionC2S", "dmzsparking$explainStackFailure", "common"},
            {"StackMessageChargeMixin", "com.dragonminez.server.events.players.actionmode.StackFormModeHandler", "dmzsparking$explainStackFailure", "common"},
            {"MasteryMessageMixin", "com.dragonminez.client.events.ClientStatsEvents", "dmzsparking$nameTheRequisite", "client"},
            {"TransmissionGroupsMixin", "com.dragonminez.client.gui.InstantTransmissionScreen", "dmzsparking$groupBy", "client"},
    };

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        DMZSparking.LOGGER.info("[Interim] 2.2 test build: switched off until their package - {}; " +
                "mixins left out: {}.", String.join(", ", paused()),
                String.join(", ", MIXINS_LEFT_OUT));
        // A mixin counts as woven when its target class carries a method with its token.
        boolean client = !FMLEnvironment.dist.isDedicatedServer();
        for (String[] back : MIXINS_BACK) {
            if ("client".equals(back[3]) && !client) {
                DMZSparking.LOGGER.info("[Interim] mixin {}: client only, not checkable on a " +
                        "dedicated server.", back[0]);
                continue;
            }
            boolean woven = false;
            try {
                // Passing false loads the class without running its static initializers; a class
                // that fails to link lands in the catch.
                for (Method method : Class.forName(back[1], false,
                        PackagePause.class.getClassLoader()).getDeclaredMethods()) {
                    // Matches with contains, so a longer method name that carries the token still
                    // counts.
                    woven |= method.getName().contains(back[2]);
                }
            } catch (ClassNotFoundException | LinkageError missing) {
                // A missing or unloadable target only shows at debug level here, but is then
                // reported as not woven at error level.
                DMZSparking.LOGGER.debug("[Interim] {} not loadable: {}", back[1], missing.toString());
            }
            if (woven) {
                DMZSparking.LOGGER.info("[Interim] mixin {}: back and woven into {}.", back[0], back[1]);
            } else {
                DMZSparking.LOGGER.error("[Interim] mixin {}: listed as back but not woven into {} - " +
                        "check its config entry.", back[0], back[1]);
            }
        }
    }
}
