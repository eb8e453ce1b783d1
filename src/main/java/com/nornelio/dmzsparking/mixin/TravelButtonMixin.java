/*
 * Hooks the end of the NPC dialogue screen's button setup and adds one 74x20 travel button right
 * of the panel when the local player has travel targets for the current NPC. dmzsparking$offer
 * supplies the target list and dmzsparking$travelButtonSpot picks the row. The press handler keeps
 * that list: with a single target it travels straight to that target's key, and with several it
 * opens a TravelScreen over all of them. With no local player, or no targets, nothing is added.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.client.gui.buttons.TexturedTextButton;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.TravelScreen;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.quest.TravelDestinations;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a travel button to the NPC dialogue screen for NPCs that have travel
 * targets. One target travels directly; several open the travel screen.
 */
@Mixin(value = QuestNPCDialogueScreen.class, remap = false, priority = 1500)
public abstract class TravelButtonMixin extends ScaledScreen {

    @Shadow private String npcId;
    @Shadow private int panelX;
    @Shadow private int panelY;
    @Shadow private int panelW;

    protected TravelButtonMixin(Component title) { super(title); }

    @Inject(method = "initButtons", at = @At("TAIL"), require = 0)
    private void dmzsparking$travelButton(CallbackInfo ci) {
        try {
        // An empty list also covers the case with no local player, so the button is skipped before
        // any layout work.
        List<TravelDestinations.Target> targets = dmzsparking$offer();
        if (targets.isEmpty()) return;
        // One button for all targets; a single target names it
        String caption = targets.size() == 1 ? targets.get(0).label() : "Travel";

        int[] spot = dmzsparking$travelButtonSpot();
        if (spot == null) return;

        this.m_142416_(new TexturedTextButton.Builder()
                .position(spot[0], spot[1])
                .size(74, 20)
                .texture(ResourceLocation.fromNamespaceAndPath(
                        "dragonminez", "textures/gui/buttons/characterbuttons.png"))
                .textureCoords(0, 28, 0, 48)
                .textureSize(74, 20)
                .message(Component.m_237113_(caption))
                .onPress(btn -> {
                    // With one target the press sends the travel request and calls m_7379_; with
                    // several it swaps in the travel screen instead, which gets the same list the
                    // button was built from.
                    if (targets.size() == 1) {
                        SparkingNetwork.travel(targets.get(0).key());
                        this.m_7379_();
                    } else {
                        Minecraft.m_91087_()
                                .m_91152_(new TravelScreen(targets));
                    }
                })
                .build());
        } catch (Throwable t) {
            // Failures are caught and logged at debug level so the dialogue still opens without
            // the button.
            DMZSparking.LOGGER.debug("[TimeMachine] Button not attached: {}", t.toString());
        }
    }

    /**
     * Right of the panel, one row below each visible widget already standing
     * in that column.
     */
    private int[] dmzsparking$travelButtonSpot() {
        final int h = 20;
        final int gap = 6;
        // Example: panelX 40 and panelW 180 give x = 226; a widget counts once its m_252754_ value
        // is 224 or more, and each counted one moves y down 24 pixels (20 high plus 4).
        int x = this.panelX + this.panelW + gap;
        int y = this.panelY + 8;
        int rows = 0;
        for (GuiEventListener child : this.m_6702_()) {
            if (child instanceof AbstractWidget w
                    && w.f_93624_ && w.m_252754_() >= x - 2) {
                rows++;
            }
        }
        return new int[]{x, y + rows * (h + 4)};
    }

    /** The travel targets of this NPC for the local player; none without a player. */
    private List<TravelDestinations.Target> dmzsparking$offer() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return List.of();
        return TravelDestinations.targetsFor(this.npcId, mc.f_91074_);
    }

}
