// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.AnimatableManager (it can't be had here).
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * The controllers of one animatable instance, by name (registered by the animatable when the
 * manager is made), and extra data set on it.
 */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();
    private final Map<Object, Object> extraData = new HashMap<>();
    private double lastUpdateTime;
    private boolean isFirstTick = true;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar();
        animatable.registerControllers(registrar);
        for (AnimationController controller : registrar.controllers.values()) addController(controller);
    }

    public void addController(AnimationController<T> controller) {
        this.controllers.put(controller.getName(), controller);
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return this.controllers;
    }

    @SuppressWarnings("unchecked")
    public <D> D getData(Object key) {
        return (D) this.extraData.get(key);
    }

    public <D> void setData(Object key, D data) {
        this.extraData.put(key, data);
    }

    public void updatedAt(double time) {
        this.lastUpdateTime = time;
        // Here recording an update time also ends the first tick, whereas GeckoLib ends it only
        // through a separate finishFirstTick call, and updatedAt there leaves isFirstTick as it
        // was.
        this.isFirstTick = false;
    }

    public boolean isFirstTick() {
        return this.isFirstTick;
    }

    /** Where an animatable adds its controllers. */
    public static final class ControllerRegistrar {
        private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

        public ControllerRegistrar add(AnimationController<?> controller) {
            this.controllers.put(controller.getName(), controller);
            return this;
        }

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers) add(controller);
            return this;
        }

        public ControllerRegistrar remove(String name) {
            this.controllers.remove(name);
            return this;
        }
    }
}
