// Stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority (Forge can't be had here).
package net.minecraftforge.eventbus.api;

/** Order in which listeners see an event: HIGHEST first, LOWEST last. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
