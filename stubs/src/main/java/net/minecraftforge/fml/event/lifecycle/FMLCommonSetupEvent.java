// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent (Forge can't be had here).
package net.minecraftforge.fml.event.lifecycle;

/** Posted on mod buses once registries are filled, on both sides. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent() {
    }
}
