// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment (Forge can't be had here).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/**
 * The physical side and build kind of this run. The host sets them; without that the system
 * property "forge.dist" (CLIENT or DEDICATED_SERVER) decides, a dedicated server by default.
 */
public class FMLEnvironment {
    public static Dist dist = "CLIENT".equalsIgnoreCase(System.getProperty("forge.dist")) ? Dist.CLIENT : Dist.DEDICATED_SERVER;
    public static boolean production = Boolean.parseBoolean(System.getProperty("forge.production", "false"));

    private FMLEnvironment() {
    }
}
