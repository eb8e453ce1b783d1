/*
 * Registers one entity type per FarFigure.Kind and keeps figures at fixed spots. Callers such as a
 * server tick call ensure again and again. It looks for entities with the given entity tag within
 * FIND_REACH of the spot, and matches them by kind and by the id kept in persistent data under ID.
 * A spawned figure gets that tag and id, so the next pass finds it instead of spawning a second
 * one. register must be given the mod event bus before any TYPES entry is read.
 */
package com.nornelio.dmzsparking.farworld;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** One entity type per figure kind, plus finding and placing figures at their spots. */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FarFigures {

	public static final DeferredRegister<EntityType<?>> ENTITIES =
			DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dmzsparking");

	public static final Map<FarFigure.Kind, RegistryObject<EntityType<FarFigure>>> TYPES =
			new EnumMap<>(FarFigure.Kind.class);

	/** Persistent-data key holding a figure's id. */
	static final String ID = "dmzsparking_fernfigur";
	/** How far around its spot a figure is looked for. */
	static final double FIND_REACH = 16.0;
	/** Distance from its spot beyond which a figure is moved back. */
	static final double BACK_AFTER = 3.0;

	static {
		for (FarFigure.Kind kind : FarFigure.Kind.values()) {
			// The lambda captures kind, so each factory builds a FarFigure of its own kind. The
			// registry name is Kind.id(), for example "fernwelt_cube" for CUBE.
			TYPES.put(kind, ENTITIES.register(kind.id(), () -> EntityType.Builder
					.<FarFigure>m_20704_((type, lvl) -> new FarFigure(type, lvl, kind), MobCategory.MISC)
					.m_20699_(kind.width, kind.height)
					.m_20698_().m_20719_().m_20702_(8)
					.m_20712_(kind.id())));
		}
	}

	private FarFigures() {}

	static void register(IEventBus bus) { ENTITIES.register(bus); }

	@SubscribeEvent
	public static void onAttributes(EntityAttributeCreationEvent event) {
		// Each registered kind gets the same attribute set.
		TYPES.values().forEach(t -> event.put(t.get(), FarFigure.attributes().m_22265_()));
	}

	static FarFigure create(ServerLevel level, FarFigure.Kind kind, int look, String nameKey) {
		FarFigure body = TYPES.get(kind).get().m_20615_(level);
		// Null means the type could not make an entity; ensure logs this and returns null.
		if (body == null) return null;
		// setLook wraps the value into the kind's range, so look 4 on a three-look kind becomes 1.
		body.setLook(look);
		if (nameKey != null) body.m_6593_(Component.m_237115_(nameKey));
		return body;
	}

	/**
	 * Unlike ensure, this ignores kind and returns whichever match the level lists first.
	 */
	static FarFigure find(ServerLevel level, Vec3 spot, String tag, String id) {
		List<FarFigure> near = level.m_6443_(FarFigure.class, new AABB(spot, spot).m_82400_(FIND_REACH),
				f -> f.m_19880_().contains(tag) && id.equals(f.getPersistentData().m_128461_(ID)));
		return near.isEmpty() ? null : near.get(0);
	}

	/**
	 * Keeps exactly one figure of the given kind and id at its spot: further copies and tagged non-figures
	 * nearby go, a strayed figure is moved back, a missing one is spawned. Only in loaded chunks.
	 */
	static FarFigure ensure(ServerLevel level, Vec3 spot, float yaw, String tag, String id, FarFigure.Kind kind,
			int look, String nameKey) {
		// The spot is floored before the shift by 4. x = -0.5 floors to -1 and lands in chunk -1,
		// not chunk 0. The method returns null unless that chunk's entities are loaded.
		if (!level.m_143319_(ChunkPos.m_45589_(
				(int) Math.floor(spot.f_82479_) >> 4, (int) Math.floor(spot.f_82481_) >> 4))) return null;
		List<Entity> tagged = level.m_6249_(null, new AABB(spot, spot).m_82400_(FIND_REACH),
				e -> e.m_19880_().contains(tag));
		FarFigure keep = null;
		for (Entity e : tagged) {
			// The first matching figure is kept and later matches go as copies. Any tagged entity
			// that is not a FarFigure also goes.
			boolean ours = e instanceof FarFigure f
					&& f.kind() == kind && id.equals(f.getPersistentData().m_128461_(ID));
			if (ours && keep == null) {
				keep = (FarFigure) e;
				continue;
			}
			// A tagged FarFigure of another kind or id is left alone.
			if (!ours && e instanceof FarFigure) continue; // other figures keep their own spots
			DMZSparking.LOGGER.info("[FarWorlds] {} at {}: {} removed ({}).",
					id, e.m_20183_().m_123344_(), e.m_6095_(),
					ours ? "a second copy" : "the placeholder before its own model");
			e.m_146870_();
		}
		if (keep != null) {
			// Drift of up to three blocks is tolerated; only a figure beyond that is moved back.
			if (keep.m_20182_().m_82554_(spot) > BACK_AFTER)
				keep.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0f);
			return keep;
		}
		FarFigure body = create(level, kind, look, nameKey);
		if (body == null) {
			DMZSparking.LOGGER.warn("[FarWorlds] {} cannot stand at {} - no body.", id, spot);
			return null;
		}
		body.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0f);
		body.m_5616_(yaw);
		body.m_5618_(yaw);
		// The tag and id are set before the figure is added, so the next call can find it.
		body.m_20049_(tag);
		body.getPersistentData().m_128359_(ID, id);
		level.m_7967_(body);
		DMZSparking.LOGGER.info("[FarWorlds] {} stands at {} in {} - under {}, feet {}, head {}.",
				id, body.m_20183_().m_123344_(), level.m_46472_().m_135782_(),
				level.m_8055_(body.m_20183_().m_7495_()).m_60734_(), level.m_8055_(body.m_20183_()).m_60734_(),
				level.m_8055_(body.m_20183_().m_7494_()).m_60734_());
		return body;
	}

}
