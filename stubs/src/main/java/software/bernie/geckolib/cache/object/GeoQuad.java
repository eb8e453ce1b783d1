// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.GeoQuad (it can't be had here).
package software.bernie.geckolib.cache.object;

import net.minecraft.core.Direction;
import org.joml.Vector3f;

/** A face: its vertices, normal and direction. */
public record GeoQuad(GeoVertex[] vertices, Vector3f normal, Direction direction) {
}
