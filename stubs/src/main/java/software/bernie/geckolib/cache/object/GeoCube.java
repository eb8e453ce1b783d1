// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.GeoCube (it can't be had here).
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

/** A cube: its faces, pivot, rotation, size, inflation and mirroring. */
public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size, double inflate, boolean mirror) {
}
