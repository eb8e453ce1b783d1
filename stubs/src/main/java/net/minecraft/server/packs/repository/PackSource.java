// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.repository.PackSource (Minecraft can't be had here).
package net.minecraft.server.packs.repository;

/** Where a pack comes from. */
public interface PackSource {
    PackSource f_10527_ = () -> "default";
    PackSource f_10528_ = () -> "built-in";
    PackSource f_10529_ = () -> "world";
    PackSource f_10530_ = () -> "server";

    String name();
}
