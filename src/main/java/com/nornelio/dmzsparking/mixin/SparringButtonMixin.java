/*
 * Hooks the end of the NPC dialogue screen's button setup. It adds one 74x20 sparring button in
 * the column right of the panel when the NPC id is the tournament announcer (in any letter case)
 * or one the sparring roster offers. The button's row comes from counting the widgets already in
 * that column. Pressing it sends a sparring request for the NPC id and then calls m_7379_ on the
 * screen.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.client.gui.buttons.TexturedTextButton;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.sparring.SparringRoster;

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
 * Adds a sparring button to the NPC dialogue screen for the tournament
 * announcer and every NPC the sparring roster offers.
 */
@Mixin(value = QuestNPCDialogueScreen.class, remap = false, priority = 1500)
public abstract class SparringButtonMixin extends ScaledScreen {

    @Shadow private String npcId;
    @Shadow private int panelX;
    @Shadow private int panelY;
    @Shadow private int panelW;

    protected SparringButtonMixin(Component title) { super(title); }

    @Inject(method = "initButtons", at = @At("TAIL"), require = 0)
    private void dmzsparking$sparButton(CallbackInfo ci) {
        // Any failure while building or placing the button is caught and logged at debug level, so
        // the dialogue screen still opens, only without the button.
        try {
        if (this.npcId == null) return;
        // The tournament announcer always gets the button
        boolean offers = "tournament_announcer".equalsIgnoreCase(this.npcId)
                || SparringRoster.offers(this.npcId);
        if (!offers) return;

        // Below the buttons already standing right of the panel
        int[] spot = dmzsparking$sparButtonSpot();

        this.m_142416_(new TexturedTextButton.Builder()
                .position(spot[0], spot[1])
                .size(74, 20)
                .texture(ResourceLocation.fromNamespaceAndPath(
                        "dragonminez", "textures/gui/buttons/characterbuttons.png"))
                .textureCoords(0, 28, 0, 48).textureSize(74, 20)
                .message(Component.m_237115_("gui.dmzsparking.sparring.button"))
                .onPress(btn -> {
                    // npcId is read when the button is pressed, not when it is built.
                    SparkingNetwork.requestSparring(this.npcId);
                    this.m_7379_();
                })
                .build());
        } catch (Throwable t) {
            DMZSparking.LOGGER.debug("[Sparring] Button not attached: {}", t.toString());
        }
    }

    private int[] dmzsparking$sparButtonSpot() {
        final int h = 20;
        final int gap = 6;
        // Example: panelX 100 and panelW 200 give x = 306 and y = panelY + 8; two counted widgets
        // move the button to y + 48, because each row is 20 high plus a 4 pixel gap.
        int x = this.panelX + this.panelW + gap;
        int y = this.panelY + 8;
        int rows = 0;
        // A widget counts only if its f_93624_ flag is set and its m_252754_ value is x - 2 or
        // more, so a widget starting up to two pixels left of the column still takes a row.
        for (GuiEventListener child : this.m_6702_()) {
            if (child instanceof AbstractWidget w
                    && w.f_93624_ && w.m_252754_() >= x - 2) {
                rows++;
            }
        }
        return new int[]{x, y + rows * (h + 4)};
    }

}
