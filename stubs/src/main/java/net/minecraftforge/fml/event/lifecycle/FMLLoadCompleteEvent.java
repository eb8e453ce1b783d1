// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent (Forge can't be had here).
package net.minecraftforge.fml.event.lifecycle;

/** Posted on mod buses when loading is done. */
public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
    public FMLLoadCompleteEvent() {
    }
}
