package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.server.world.worldboss.WorldBossSession;
import com.nornelio.dmzsparking.vampa.VampaBroly;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * THE WIPE RELEASE: the wipe sweep that kills the knocked-out for
 * every other boss asks us first, and for OUR boss it notes the wipe
 * and releases the knocked-out instead.
 */
@Mixin(value = WorldBossSession.class, remap = false)
public abstract class BrolyWipeReleaseMixin {

    @Shadow @Final private String bossKey;
    /**
     * Mixin replaces these shadow bodies with the target's real methods. The AssertionError can
     * only fire if the mixin did not apply.
     */
    @Shadow private void killKnockedOut(ServerLevel level) { throw new AssertionError(); }
    @Shadow private void releaseKnockedOut(ServerLevel level) { throw new AssertionError(); }

    @Unique
    @SuppressWarnings("unused")
    private static boolean dmzsparking$brolyWipeApplied() { return true; }

    /**
     * require = 1 and allow = 1 mean wipe must call killKnockedOut exactly once; otherwise the
     * mixin fails rather than redirecting a different call.
     */
    @Redirect(method = "wipe",
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/server/world/worldboss/WorldBossSession;killKnockedOut(Lnet/minecraft/server/level/ServerLevel;)V"),
            remap = false, require = 1, allow = 1)
    private void dmzsparking$brolyWipe(WorldBossSession self, ServerLevel level) {
        if (VampaBroly.ours(bossKey)) {
            VampaBroly.noteWipe(bossKey);
            releaseKnockedOut(level);
            return;
        }
        // Every other boss keeps the pack's kill.
        killKnockedOut(level);
    }
}
