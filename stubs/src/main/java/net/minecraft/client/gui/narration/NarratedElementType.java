// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.narration.NarratedElementType (Minecraft can't be had here).
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
