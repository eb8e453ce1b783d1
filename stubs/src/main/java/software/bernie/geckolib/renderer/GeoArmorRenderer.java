// Stand-in for GeckoLib 4's software.bernie.geckolib.renderer.GeoArmorRenderer (it can't be had here).
package software.bernie.geckolib.renderer;

/** GeckoLib's armour renderer (the mod only checks for this type). */
public class GeoArmorRenderer {
}
