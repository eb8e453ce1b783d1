// Stand-in for Forge's net.minecraftforge.client.event.RegisterGuiOverlaysEvent (Forge can't be had here).
package net.minecraftforge.client.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;

import java.util.List;
import java.util.Map;

/**
 * Mod-bus event to add HUD layers. The given ordered list holds the layer ids bottom to top and
 * the map the layers; ids get the registering mod's namespace.
 */
public class RegisterGuiOverlaysEvent extends Event {
    private final Map<ResourceLocation, IGuiOverlay> overlays;
    private final List<ResourceLocation> orderedOverlays;

    public RegisterGuiOverlaysEvent(Map<ResourceLocation, IGuiOverlay> overlays, List<ResourceLocation> orderedOverlays) {
        this.overlays = overlays;
        this.orderedOverlays = orderedOverlays;
    }

    public void registerBelowAll(String id, IGuiOverlay overlay) {
        add(0, id, overlay);
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        add(orderedOverlays.size(), id, overlay);
    }

    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        int at = orderedOverlays.indexOf(other);
        add(at < 0 ? 0 : at, id, overlay);
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        int at = orderedOverlays.indexOf(other);
        add(at < 0 ? orderedOverlays.size() : at + 1, id, overlay);
    }

    private void add(int index, String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id);
        if (overlays.containsKey(key)) throw new IllegalStateException("Overlay already registered: " + key);
        overlays.put(key, overlay);
        orderedOverlays.add(index, key);
    }
}
