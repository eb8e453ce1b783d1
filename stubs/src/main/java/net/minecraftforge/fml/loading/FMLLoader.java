// Stand-in for Forge's net.minecraftforge.fml.loading.FMLLoader (Forge can't be had here).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** Early loader state: the list of mod files found. */
public class FMLLoader {
    private static final LoadingModList LOADING_MOD_LIST = new LoadingModList();

    private FMLLoader() {
    }

    public static LoadingModList getLoadingModList() {
        return LOADING_MOD_LIST;
    }

    public static Dist getDist() {
        return FMLEnvironment.dist;
    }

    public static boolean isProduction() {
        return FMLEnvironment.production;
    }
}
