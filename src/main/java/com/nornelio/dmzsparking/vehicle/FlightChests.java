/*
 * Lets a player walking aboard a flying ship open the storage furnishings kept in the ship's
 * VehicleBook entry. open casts a ray from the player's eye, in the hull's model frame, against
 * each storage cell and picks the nearest one within REACH. The chosen piece gets one Store,
 * shared through the identity-keyed OPEN map, which loads its items from the piece's daten tag.
 * Each change writes the items back into the same tag and marks the book as changed. The menu
 * stays valid only while the player still rides and walks the hull during a voyage.
 */
package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

final class FlightChests {
	private FlightChests() {
	}

	static final Set<String> KINDS = Set.of(
			"minecraft:chest", "minecraft:trapped_chest", "minecraft:barrel");

	static final int SLOTS = 27;

	static final double REACH = 4.5;

	static boolean opens(String blockId) {
		// Besides the listed ids, any id in the minecraft namespace ending in shulker_box opens;
		// && binds before ||, and null never opens.
		return blockId != null && (KINDS.contains(blockId)
				|| blockId.endsWith("shulker_box") && blockId.startsWith("minecraft:"));
	}

	/**
	 * One store per furnishing piece, so players opening the same chest see the same contents. The
	 * piece is keyed by identity: its contents, and so its hash, change with every write.
	 */
	private static final Map<CompoundTag, Store> OPEN =
			new IdentityHashMap<>();

	/**
	 * A 27-slot container tied to one furnishing piece; it keeps the hull, book and entry it was
	 * created with.
	 */
	static final class Store extends SimpleContainer {
		final ShipHull hull;

		final VehicleBook book;

		final VehicleBook.Entry entry;

		final CompoundTag piece;

		Store(ShipHull hull, VehicleBook book, VehicleBook.Entry entry, CompoundTag piece) {
			super(SLOTS);
			this.hull = hull;
			this.book = book;
			this.entry = entry;
			this.piece = piece;
			NonNullList<ItemStack> items = NonNullList.m_122780_(SLOTS, ItemStack.f_41583_);
			// A piece without daten reads as an empty tag, so all slots start empty.
			ContainerHelper.m_18980_(piece.m_128469_("daten"), items);
			for (int i = 0; i < SLOTS; i++) {
				m_6836_(i, items.get(i));
			}
		}

		// Writes the contents back into the book entry while the piece is still part of it.
		@Override
		public void m_6596_() {
			super.m_6596_();
			// A piece no longer in the entry is not written, so changes made after its removal
			// stay only in this container.
			if (!inBook()) {
				return;
			}
			CompoundTag daten = piece.m_128469_("daten");
			NonNullList<ItemStack> items = NonNullList.m_122780_(SLOTS, ItemStack.f_41583_);
			for (int i = 0; i < SLOTS; i++) {
				items.set(i, m_8020_(i));
			}
			// The old Items list is dropped and the new one is always written, even when every
			// slot is empty, so an emptied chest is saved as empty. Putting daten back matters
			// when the piece had none, because the tag read above is then not attached to it.
			daten.m_128473_("Items");
			ContainerHelper.m_18976_(daten, items, true);
			piece.m_128365_("daten", daten);
			book.m_77762_();
		}

		boolean inBook() {
			for (int k = 0; k < entry.furnishing.size(); k++) {
				// Compared by identity, matching the keys of OPEN.
				if (entry.furnishing.get(k) == piece) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean m_6542_(Player player) {
			// The menu stays usable only while the player rides this hull and walks on it, the
			// piece is still in the entry, and the ship has an active voyage.
			return player instanceof ServerPlayer p && !hull.m_213877_()
					&& p.m_20202_() == hull && hull.walking(p.m_20148_())
					&& inBook()
					&& ShipFlight.voyageOf(p.m_20194_(), hull.ship()) != null;
		}
	}

	static boolean open(ServerPlayer p, ShipHull hull) {
		VehicleBook book = VehicleBook.of(p.m_20194_());
		VehicleBook.Entry e = hull.ship() == null ? null : book.get(hull.ship());
		Vec3 feet = hull.walkAt(p.m_20148_());
		if (e == null || feet == null || e.furnishing.isEmpty()) {
			return false;
		}
		// The ray starts at eye height above the walking position. Its direction is turned into
		// the hull's model frame by the hull's yaw, keeping the vertical part, and then
		// normalised.
		Vec3 eye = feet.m_82520_(0, p.m_20192_(), 0);
		Vec3 look = p.m_20154_();
		double[] l = HullDeck.toModel(look.f_82479_, look.f_82481_, hull.m_146908_());
		Vec3 dir = new Vec3(l[0], look.f_82480_, l[1]).m_82541_();
		CompoundTag best = null;
		double bestT = REACH;
		for (int k = 0; k < e.furnishing.size(); k++) {
			CompoundTag t = e.furnishing.m_128728_(k);
			int[] o = t.m_128465_("o");
			if (o.length != 3 || !t.m_128441_("daten")
					|| !opens(t.m_128469_("block").m_128461_("Name"))) {
				continue;
			}
			// Each cell spans o[0] − 0.5 to o[0] + 0.5 and o[2] − 0.5 to o[2] + 0.5 across, and
			// o[1] to o[1] + 1 upward. The nearest hit under REACH wins, and on a tie the earlier
			// piece keeps it.
			double hit = hit(eye, dir, o[0] - 0.5, o[1], o[2] - 0.5);
			if (hit >= 0 && hit < bestT) {
				bestT = hit;
				best = t;
			}
		}
		if (best == null) {
			return false;
		}
		CompoundTag piece = best;
		Store store = OPEN.computeIfAbsent(piece, k -> new Store(hull, book, e, piece));
		// A store cached for another hull entity is replaced, so the validity check tests the hull
		// the player rides now.
		if (store.hull != hull) {
			store = new Store(hull, book, e, piece);
			OPEN.put(piece, store);
		}
		Store open = store;
		p.m_5893_(new SimpleMenuProvider(
				(id, inventory, who) -> ChestMenu.m_39237_(id, inventory, open),
				Component.m_237110_("message.dmzsparking.vehicle.stowage_title",
						Component.m_237115_("ship.dmzsparking." + e.kind().id()))));
		DMZSparking.LOGGER.info("[Vehicle] {} opens a chest of the flying {} {} at cell {} from its book.",
				p.m_36316_().getName(), e.kind().id(), e.id(), Arrays.toString(piece.m_128465_("o")));
		return true;
	}

	// Ray against a unit cube (slab test); distance along the ray, or -1 on a miss.
	static double hit(Vec3 from, Vec3 dir, double x0, double y0, double z0) {
		// Because near starts at 0, an eye inside the cube gives 0 and a cube wholly behind the
		// eye gives -1. From (0, 0.5, 0.5) along +x to the cube at x0 = 2, t runs from 2 to 3 on x
		// while y and z stay inside, so the result is 2.
		double near = 0;
		double far = Double.MAX_VALUE;
		double[] o = {from.f_82479_, from.f_82480_, from.f_82481_};
		double[] d = {dir.f_82479_, dir.f_82480_, dir.f_82481_};
		double[] lo = {x0, y0, z0};
		for (int a = 0; a < 3; a++) {
			// A ray parallel to an axis hits only if its start already lies between that axis's
			// two faces.
			if (Math.abs(d[a]) < 1e-9) {
				if (o[a] < lo[a] || o[a] > lo[a] + 1) {
					return -1;
				}
				continue;
			}
			double t1 = (lo[a] - o[a]) / d[a];
			double t2 = (lo[a] + 1 - o[a]) / d[a];
			near = Math.max(near, Math.min(t1, t2));
			far = Math.min(far, Math.max(t1, t2));
		}
		return far >= near ? near : -1;
	}
}
