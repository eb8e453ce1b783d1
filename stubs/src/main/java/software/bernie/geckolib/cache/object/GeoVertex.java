// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.GeoVertex (it can't be had here).
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/** A vertex: position and texture coordinates. */
public record GeoVertex(Vector3f position, float texU, float texV) {
}
