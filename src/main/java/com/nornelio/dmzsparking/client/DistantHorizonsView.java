package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.DMZSparking;

import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/** Turns Distant Horizons rendering and distant world generation off in the space and ship
 * interior dimensions, and restores the player's settings elsewhere. */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class DistantHorizonsView {
	private static final Set<ResourceLocation> OFF = Set.of(
			ResourceLocation.fromNamespaceAndPath("dmzsparking", "space"),
			ResourceLocation.fromNamespaceAndPath("dmzsparking", "ship_interiors"));
	/**
	 * Checked once when the class loads.
	 */
	private static final boolean PRESENT = ModList.get().isLoaded("distanthorizons");
	/**
	 * The dimension last applied; settings are only touched again when the dimension changes.
	 */
	private static ResourceLocation settledFor;
	/**
	 * Once set, this class leaves Distant Horizons alone for the rest of the session.
	 */
	private static boolean broken;

	private DistantHorizonsView() {
	}

	public static boolean present() {
		return PRESENT;
	}

	@SubscribeEvent
	public static void onTick(TickEvent.ClientTickEvent event) {
		if (!PRESENT || broken || event.phase != TickEvent.Phase.END) {
			return;
		}
		var mc = Minecraft.m_91087_();
		// No level means nothing to apply yet.
		ResourceLocation here = mc.f_91073_ == null ? null : mc.f_91073_.m_46472_().m_135782_();
		if (here == null || here.equals(settledFor)) {
			return;
		}
		// Outside the listed dimensions the overrides are cleared; inside them both settings are
		// forced off.
		if (apply(!OFF.contains(here))) {
			settledFor = here; // settle only once the API has answered
		}
	}

	/** @return {@code true} once the verdict is final; {@code false} to retry next tick. */
	private static boolean apply(boolean wanted) {
		try {
			// Reached by reflection only, so the mod runs without Distant Horizons installed. Read
			// on every attempt because it can still be null.
			Object configs = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed")
					.getField("configs").get(null);
			if (configs == null) {
				return false; // not settled; ask again next tick
			}
			Class<?> root = Class.forName("com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig");
			Object graphics = root.getMethod("graphics").invoke(configs);
			Object world = root.getMethod("worldGenerator").invoke(configs);
			Object render = Class.forName(
					"com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig")
					.getMethod("renderingEnabled").invoke(graphics);
			Object generate = Class.forName(
					"com.seibel.distanthorizons.api.interfaces.config.both.IDhApiWorldGenerationConfig")
					.getMethod("enableDistantWorldGeneration").invoke(world);
			Class<?> value = Class.forName("com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue");
			Method set = value.getMethod("setValue", Object.class);
			Method clear = value.getMethod("clearValue");
			/* Clearing the override restores the player's own setting. */
			for (Object key : new Object[]{render, generate}) {
				if (wanted) {
					clear.invoke(key);
				} else {
					set.invoke(key, Boolean.FALSE);
				}
			}
			return true;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			broken = true; // stop interacting rather than guessing at a changed API
			DMZSparking.LOGGER.warn(
					"[DistantHorizons] its API did not answer as expected ({}); DH stays as its player set it.",
					e.toString());
			// A failure also counts as final so the tick handler stops retrying.
			return true;
		}
	}
}
