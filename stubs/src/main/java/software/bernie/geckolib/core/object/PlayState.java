// Stand-in for GeckoLib 4's software.bernie.geckolib.core.object.PlayState (it can't be had here).
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE, STOP
}
