// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.AnimationProcessor (it can't be had here).
package software.bernie.geckolib.core.animation;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** The bones of the active model, by name, as animation reaches them. */
public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();
    private BakedGeoModel activeModel;

    /**
     * The model argument is ignored in this stub, whereas GeckoLib's processor keeps the model it
     * is given.
     */
    public AnimationProcessor(Object model) {
    }

    public CoreGeoBone getBone(String boneName) {
        return this.bones.get(boneName);
    }

    public Collection<CoreGeoBone> getRegisteredBones() {
        return Collections.unmodifiableCollection(this.bones.values());
    }

    public void registerBone(CoreGeoBone bone) {
        bone.saveInitialSnapshot();
        this.bones.put(bone.getName(), bone);
        for (CoreGeoBone child : bone.getChildBones()) registerBone(child);
    }

    /** Makes the model's bones the registered ones. */
    public void setActiveModel(BakedGeoModel model) {
        this.bones.clear();
        this.activeModel = model;
        if (model != null) for (GeoBone bone : model.topLevelBones()) registerBone(bone);
    }

    public BakedGeoModel activeModel() {
        return this.activeModel;
    }
}
