// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.MenuType (Minecraft can't be had here).
package net.minecraft.world.inventory;

/** A kind of menu. */
public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> f_39957_ = new MenuType<>("generic_9x1");
    public static final MenuType<ChestMenu> f_39958_ = new MenuType<>("generic_9x2");
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>("generic_9x3");
    public static final MenuType<ChestMenu> f_39960_ = new MenuType<>("generic_9x4");
    public static final MenuType<ChestMenu> f_39961_ = new MenuType<>("generic_9x5");
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>("generic_9x6");
    public static final MenuType<MerchantMenu> f_39969_ = new MenuType<>("merchant");

    private final String name;

    public MenuType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
