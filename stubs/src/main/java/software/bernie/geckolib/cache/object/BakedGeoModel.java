// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.BakedGeoModel (it can't be had here).
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;
import software.bernie.geckolib.loading.json.raw.ModelProperties;

/** A baked model: its top-level bones and properties. */
public record BakedGeoModel(List<GeoBone> topLevelBones, ModelProperties properties) {
    /** The bone of that name, searched through the whole tree. */
    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : this.topLevelBones) {
            GeoBone found = search(bone, name);
            if (found != null) return Optional.of(found);
        }
        return Optional.empty();
    }

    private static GeoBone search(GeoBone bone, String name) {
        if (bone.getName().equals(name)) return bone;
        for (GeoBone child : bone.getChildBones()) {
            GeoBone found = search(child, name);
            if (found != null) return found;
        }
        return null;
    }
}
