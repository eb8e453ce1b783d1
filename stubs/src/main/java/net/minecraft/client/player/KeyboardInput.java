// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.KeyboardInput (Minecraft can't be had here).
package net.minecraft.client.player;

import net.minecraft.client.Options;

/** The movement input the game's movement keys give, read each tick. */
public class KeyboardInput extends Input {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    /** Reads the keys: forward and back, left and right (each pair cancels out), jump and sneak; slowed (sneaking) by the factor. */
    @Override
    public void tick(boolean slowDown, float slowFactor) {
        f_108568_ = options.keyUp.isDown();
        f_108569_ = options.keyDown.isDown();
        f_108570_ = options.keyLeft.isDown();
        f_108571_ = options.keyRight.isDown();
        f_108567_ = f_108568_ == f_108569_ ? 0.0F : f_108568_ ? 1.0F : -1.0F;
        f_108566_ = f_108570_ == f_108571_ ? 0.0F : f_108570_ ? 1.0F : -1.0F;
        f_108572_ = options.keyJump.isDown();
        f_108573_ = options.keyShift.isDown();
        if (slowDown) {
            f_108566_ *= slowFactor;
            f_108567_ *= slowFactor;
        }
    }
}
