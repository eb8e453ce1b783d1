// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.RawAnimation (it can't be had here).
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A list of stages: which animation to play, how it loops, or how long to wait. */
public final class RawAnimation {
    private final List<Stage> animationList = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        return then(animationName, Animation.LoopType.DEFAULT);
    }

    public RawAnimation thenLoop(String animationName) {
        return then(animationName, Animation.LoopType.LOOP);
    }

    public RawAnimation then(String animationName, Animation.LoopType loopType) {
        this.animationList.add(new Stage(animationName, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return this.animationList;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RawAnimation raw && raw.animationList.equals(this.animationList);
    }

    @Override
    public int hashCode() {
        return this.animationList.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + this.animationList;
    }

    /** One stage. */
    public record Stage(String animationName, Animation.LoopType loopType, int additionalTicks) {
        public static final String WAIT = "internal.wait";

        public Stage(String animationName, Animation.LoopType loopType) {
            this(animationName, loopType, 0);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Stage s && s.animationName.equals(this.animationName)
                    && s.loopType == this.loopType && s.additionalTicks == this.additionalTicks;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.animationName, this.loopType, this.additionalTicks);
        }
    }
}
