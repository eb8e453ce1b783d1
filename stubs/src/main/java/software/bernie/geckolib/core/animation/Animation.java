// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.Animation (it can't be had here).
package software.bernie.geckolib.core.animation;

/** A baked animation: name, length in ticks and loop type. */
public record Animation(String name, double length, LoopType loopType) {
    /** What happens at the end of an animation. */
    public interface LoopType {
        LoopType DEFAULT = named("default", false);
        LoopType PLAY_ONCE = named("play_once", false);
        LoopType HOLD_ON_LAST_FRAME = named("hold_on_last_frame", false);
        LoopType LOOP = named("loop", true);

        String getName();

        boolean shouldPlayAgain();

        static LoopType named(String name, boolean again) {
            return new LoopType() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public boolean shouldPlayAgain() {
                    return again;
                }

                @Override
                public String toString() {
                    return name;
                }
            };
        }
    }
}
