// Stand-in for Forge's net.minecraftforge.client.ForgeHooksClient (Forge can't be had here).
package net.minecraftforge.client;

/** Client helpers. */
public final class ForgeHooksClient {
    /** Screens layered over the current one. */
    private static int guiLayers;

    private ForgeHooksClient() {
    }

    public static void pushGuiLayer() {
        guiLayers++;
    }

    public static void popGuiLayer() {
        if (guiLayers > 0) guiLayers--;
    }

    /** The far plane of GUI drawing; each layered screen gets its own depth range. */
    public static float getGuiFarPlane() {
        return 1000.0F + 10000.0F * (1 + guiLayers);
    }
}
