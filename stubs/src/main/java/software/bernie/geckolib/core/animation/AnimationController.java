// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.AnimationController (it can't be had here).
package software.bernie.geckolib.core.animation;

import java.util.function.Function;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/**
 * A named animation controller: its state handler, transition length, speed handler, the raw
 * animation set on it and its state. There are no baked animations here, so an animation set on
 * the controller runs until the handler stops it or another one is set.
 */
public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected int transitionLength;
    protected Function<T, Double> animationSpeedModifier = animatable -> 1.0;
    protected RawAnimation currentRawAnimation;
    protected State animationState = State.STOPPED;
    protected boolean needsAnimationReload;
    private double tickOffset;

    public AnimationController(T animatable, AnimationStateHandler<T> handler) {
        this(animatable, "base_controller", 0, handler);
    }

    public AnimationController(T animatable, int transitionTickTime, AnimationStateHandler<T> handler) {
        this(animatable, "base_controller", transitionTickTime, handler);
    }

    public AnimationController(T animatable, String name, AnimationStateHandler<T> handler) {
        this(animatable, name, 0, handler);
    }

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public String getName() {
        return this.name;
    }

    public T getAnimatable() {
        return this.animatable;
    }

    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    public AnimationController<T> setAnimationSpeedHandler(Function<T, Double> speedHandler) {
        this.animationSpeedModifier = speedHandler;
        return this;
    }

    public double getAnimationSpeed() {
        return this.animationSpeedModifier.apply(this.animatable);
    }

    /**
     * Sets the animation to play. The same animation again changes nothing unless a reset was
     * forced; a new one starts (through a transition when the controller has a transition length).
     */
    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (this.needsAnimationReload || !rawAnimation.equals(this.currentRawAnimation)) {
            this.currentRawAnimation = rawAnimation;
            this.animationState = this.transitionLength > 0 ? State.TRANSITIONING : State.RUNNING;
            this.needsAnimationReload = false;
        }
    }

    public RawAnimation getCurrentRawAnimation() {
        return this.currentRawAnimation;
    }

    public State getAnimationState() {
        return this.animationState;
    }

    public void forceAnimationReset() {
        this.needsAnimationReload = true;
    }

    public void stop() {
        this.animationState = State.STOPPED;
    }

    /**
     * One animation step: the state handler decides. STOP stops the controller; CONTINUE keeps the
     * set animation running (a transition ends after its length in ticks).
     */
    public void process(AnimationState<T> state, double tick) {
        state.withController(this);
        PlayState result = this.stateHandler.handle(state);
        if (result == PlayState.STOP) {
            stop();
            return;
        }
        if (this.animationState == State.TRANSITIONING && tick - this.tickOffset >= this.transitionLength) {
            this.animationState = State.RUNNING;
        }
        if (this.animationState == State.STOPPED && this.currentRawAnimation != null && this.needsAnimationReload) {
            setAnimation(this.currentRawAnimation);
        }
        if (this.animationState != State.TRANSITIONING) this.tickOffset = tick;
    }

    public enum State {
        RUNNING, TRANSITIONING, PAUSED, STOPPED
    }

    /** Chooses what the controller plays each step. */
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
