// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLModContainer (Forge can't be had here).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.forgespi.language.IModInfo;

/** The container of a Java mod (a class annotated @Mod). */
public class FMLModContainer extends ModContainer {
    private Object modInstance;

    public FMLModContainer(IModInfo info) {
        super(info);
    }

    public Object getMod() {
        return modInstance;
    }

    void setMod(Object instance) {
        this.modInstance = instance;
    }
}
