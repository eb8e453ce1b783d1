// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist (Forge can't be had here).
package net.minecraftforge.api.distmarker;

/** The physical side a game runs as. */
public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
