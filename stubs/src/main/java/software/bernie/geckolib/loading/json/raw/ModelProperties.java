// Stand-in for GeckoLib 4's software.bernie.geckolib.loading.json.raw.ModelProperties (it can't be had here).
package software.bernie.geckolib.loading.json.raw;

/** A model file's properties: its identifier and texture size. */
public record ModelProperties(String identifier, double textureWidth, double textureHeight) {
}
