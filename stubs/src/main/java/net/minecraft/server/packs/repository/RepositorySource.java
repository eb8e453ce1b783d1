// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.repository.RepositorySource (Minecraft can't be had here).
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Offers packs to a pack repository when it scans. */
@FunctionalInterface
public interface RepositorySource {
    void m_7686_(Consumer<Pack> consumer);
}
