package com.nornelio.dmzsparking.testbau.rumpf;

import com.nornelio.dmzsparking.DMZSparking;

import java.lang.reflect.Field;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Shifts the last position that DragonMineZ keeps on the player along with
 * the hull's step, so that a rider standing on a moving hull is not drawn
 * walking. If the fields cannot be found or written, this is said once.
 */
final class DmzMoving {

	/**
	 * Both fields are looked up once, when the class loads; a null here turns the carry off for
	 * the whole run.
	 */
	private static final Field LAST_X = field("dragonminez$lastPosX");
	private static final Field LAST_Z = field("dragonminez$lastPosZ");
	private static boolean told;

	private DmzMoving() {}

	private static Field field(final String name) {
		try {
			final Field f = AbstractClientPlayer.class.getDeclaredField(name);
			// Only a double is accepted because carried reads and writes the fields with getDouble
			// and setDouble.
			if (f.getType() != double.class) {
				tell(name + " is no longer a double (" + f.getType().getSimpleName() + ")");
				return null;
			}
			f.setAccessible(true);
			return f;
		} catch (final ReflectiveOperationException | RuntimeException missing) {
			tell(name + " is not there (" + missing.getClass().getSimpleName() + ")");
			return null;
		}
	}

	/**
	 * Moves the stored last position by the horizontal part of {@code step}.
	 * Does nothing if the fields are missing or hold no position yet.
	 */
	static void carried(final LocalPlayer player, final Vec3 step) {
		if (LAST_X == null || LAST_Z == null) return;
		try {
			final double lastX = LAST_X.getDouble(player);
			final double lastZ = LAST_Z.getDouble(player);
			// NaN means no position has been stored yet, and adding a step to it would only keep
			// it NaN.
			if (Double.isNaN(lastX) || Double.isNaN(lastZ)) return;

			LAST_X.setDouble(player, lastX + step.f_82479_);
			LAST_Z.setDouble(player, lastZ + step.f_82481_);
		} catch (final IllegalAccessException | RuntimeException refused) {
			tell("its last position could not be moved (" + refused.getClass().getSimpleName() + ")");
		}
	}

	private static void tell(final String what) {
		// Only the first problem is logged, whichever field or call raised it; every later one is
		// dropped.
		if (told) return;
		told = true;
		DMZSparking.LOGGER.warn(
			"[Hull] DragonMineZ' walking check cannot follow the hull: {} - a rider standing on a moving hull is drawn walking. Nothing else is affected.",
			what
		);
	}
}
