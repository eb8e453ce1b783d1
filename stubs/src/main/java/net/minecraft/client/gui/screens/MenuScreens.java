// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.MenuScreens (Minecraft can't be had here).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** The screen registered for each menu type; the client opens it when the server opens a menu of that type. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        register(MenuType.f_39969_, MerchantScreen::new);
    }

    /** Opens the screen of the type's menu the server opened: the client's menu of that id, its screen set. */
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        @SuppressWarnings("unchecked")
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (constructor == null || minecraft.player == null) {
            System.out.println("[client] No screen for the menu type " + type + ".");
            return;
        }
        T menu = type.create(containerId, minecraft.player.m_150109_());
        Screen screen = constructor.create(menu, minecraft.player.m_150109_(), title);
        minecraft.player.f_36096_ = menu;
        minecraft.setScreen(screen);
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /** Makes a menu's screen. */
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
