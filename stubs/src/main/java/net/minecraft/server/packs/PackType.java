// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.PackType (Minecraft can't be had here).
package net.minecraft.server.packs;

/** Client resources (assets/) or server data (data/). */
public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String m_10305_() {
        return directory;
    }
}
