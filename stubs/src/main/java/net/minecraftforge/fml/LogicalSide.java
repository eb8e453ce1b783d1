// Stand-in for Forge's net.minecraftforge.fml.LogicalSide (Forge can't be had here).
package net.minecraftforge.fml;

/** The logical side code runs on: the client thread or the server thread. */
public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isServer() {
        return this == SERVER;
    }

    public boolean isClient() {
        return this == CLIENT;
    }
}
