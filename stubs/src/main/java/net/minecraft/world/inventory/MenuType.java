// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.MenuType (Minecraft can't be had here).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** A kind of menu; the client makes its side of a menu of this kind (none for the chests here). */
public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> f_39957_ = new MenuType<>("generic_9x1");
    public static final MenuType<ChestMenu> f_39958_ = new MenuType<>("generic_9x2");
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>("generic_9x3");
    public static final MenuType<ChestMenu> f_39960_ = new MenuType<>("generic_9x4");
    public static final MenuType<ChestMenu> f_39961_ = new MenuType<>("generic_9x5");
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>("generic_9x6");
    public static final MenuType<MerchantMenu> f_39969_ = new MenuType<>("merchant", MerchantMenu::new);

    private final String name;
    private final MenuSupplier<T> constructor;

    public MenuType(String name) {
        this(name, null);
    }

    public MenuType(String name, MenuSupplier<T> constructor) {
        this.name = name;
        this.constructor = constructor;
    }

    /** The client's side of a menu of this kind, for the menu id the server sent. */
    public T create(int containerId, Inventory inventory) {
        return constructor == null ? null : constructor.create(containerId, inventory);
    }

    @Override
    public String toString() {
        return name;
    }

    /** Makes the client's side of a menu. */
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
