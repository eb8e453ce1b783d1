// Stand-in for Forge's net.minecraftforge.client.settings.IKeyConflictContext (Forge can't be had here).
package net.minecraftforge.client.settings;

/** When a key binding is active, and which other contexts it can clash with. */
public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
