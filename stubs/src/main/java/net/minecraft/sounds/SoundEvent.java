// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvent (Minecraft can't be had here).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound, by its id. Nothing is heard here. */
public class SoundEvent {
    private final ResourceLocation location;
    private final float range;

    public SoundEvent(ResourceLocation location, float range) {
        this.location = location;
        this.range = range;
    }

    /** A sound heard over a distance that grows with its volume. */
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location, 16.0F);
    }

    public ResourceLocation m_11660_() {
        return location;
    }

    public float range() {
        return range;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
