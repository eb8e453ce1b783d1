// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.repository.Pack (Minecraft can't be had here).
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** A pack offered to a pack repository. */
public class Pack {
    private final String id;
    private final Component title;
    private final boolean required;
    private final ResourcesSupplier resources;
    private final PackType type;
    private final Position position;
    private final PackSource source;

    private Pack(String id, Component title, boolean required, ResourcesSupplier resources, PackType type,
                 Position position, PackSource source) {
        this.id = id;
        this.title = title;
        this.required = required;
        this.resources = resources;
        this.type = type;
        this.position = position;
        this.source = source;
    }

    /** Makes the pack (null when its files cannot be opened). */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 PackType type, Position position, PackSource source) {
        try (PackResources opened = resources.m_247679_(id)) {
            if (opened == null) return null;
        } catch (RuntimeException e) {
            return null;
        }
        return new Pack(id, title, required, resources, type, position, source);
    }

    public String getId() {
        return id;
    }

    /** A required pack is always on. */
    public boolean isRequired() {
        return required;
    }

    /** Opens the pack's files. */
    public PackResources open() {
        return resources.m_247679_(id);
    }

    /** Opens a pack's files by its id. */
    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources m_247679_(String id);
    }

    /** Where a pack sorts among the others. */
    public enum Position {
        TOP,
        BOTTOM
    }
}
