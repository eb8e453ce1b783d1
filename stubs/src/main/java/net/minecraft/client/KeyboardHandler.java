// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyboardHandler (Minecraft can't be had here).
package net.minecraft.client;

/** Keeps the clipboard text. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return this.clipboard;
    }

    public String m_90876_() {
        return getClipboard();
    }

    public void setClipboard(String text) {
        this.clipboard = text == null ? "" : text;
    }

    public void m_90911_(String text) {
        setClipboard(text);
    }
}
