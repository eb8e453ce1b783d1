/*
 * Takes over initNavigationButtons: MenuBar builds widgets sized to the scaled UI, and each widget
 * gets a callback into switchMenu, so menu changes still go through DMZ's screen.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.nornelio.dmzsparking.client.menu.MenuBar;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces DMZ's menu navigation buttons with the widgets from {@link MenuBar}, which switch menus through DMZ's own
 * {@code switchMenu}.
 */
@Mixin(value = BaseMenuScreen.class, remap = false)
public abstract class MenuBarMixin extends ScaledScreen {

	/**
	 * Extending ScaledScreen gives access to its UI size getters and inherited screen methods; the
	 * constructor only passes the title up.
	 */
	protected MenuBarMixin(Component title) {
		super(title);
	}

	@Shadow
	protected abstract void switchMenu(Screen screen);

	@Inject(method = "initNavigationButtons", at = @At("HEAD"), cancellable = true)
	private void dmzsparking$areaBar(CallbackInfo info) {
		// The cast gives MenuBar the live screen instance that the mixin is applied to.
		for (AbstractWidget widget : MenuBar.widgets((Screen) (Object) this, this.getUiWidth(), this.getUiHeight(), next -> this.switchMenu(next))) {
			this.m_142416_(widget);
		}

		// Cancelling after the widgets are added means DMZ's own navigation buttons are never
		// created.
		info.cancel();
	}
}
