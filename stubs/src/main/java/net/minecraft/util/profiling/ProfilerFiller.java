// Stand-in for Minecraft 1.20.1's net.minecraft.util.profiling.ProfilerFiller (Minecraft can't be had here).
package net.minecraft.util.profiling;

/** Collects timing sections; nothing is measured here. */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };

}
