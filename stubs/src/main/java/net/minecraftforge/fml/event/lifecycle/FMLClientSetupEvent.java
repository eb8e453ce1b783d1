// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent (Forge can't be had here).
package net.minecraftforge.fml.event.lifecycle;

/** Posted on mod buses after common setup, on the client only. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {
    }
}
