/*
 * Registers the test verbs as one command tree and runs each verb's handler. Most handlers follow
 * the same guard order: they require a ServerPlayer source, then a test world, then a ship found
 * by nearest. Ownership, passenger and pilot lists live in the server-wide VehicleBook, which
 * place, allow, disallow, remove and unpack read or change. Anchored ships are built over time
 * through VehicleBuild jobs; round ships appear at once as entities. Every handler returns 0 after
 * sending an error, and 1 or a count otherwise, and that number is the command's result.
 */
package com.nornelio.dmzsparking.vehicle;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.dev.DevMode;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The {@code test} sub-command: sets, inspects and removes ship templates at
 * rest. Needs dev mode and permission level 2, and works only in worlds whose
 * name begins with "test".
 */
public final class VehicleTestCommand {
	private VehicleTestCommand() {
	}

	/**
	 * Builds the tree for the test verbs; the requires predicate applies to the whole subtree, so
	 * no verb runs without DevMode.on() and permission level 2. The ship arguments suggest every
	 * VehicleKind id, but place and grant still look the id up themselves. The parser bounds door
	 * groups to 0..1 and seats to 0..31, so the handlers never see other values. Typing test alone
	 * prints the help line.
	 */
	static LiteralArgumentBuilder<CommandSourceStack> testNode() {
		return Commands.m_82127_("test")
				.requires(s -> DevMode.on() && s.m_6761_(2))
				.executes(c -> help(c.getSource()))
				.then(Commands.m_82127_("grant")
						.then(Commands.m_82129_("ship", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.m_82981_(
										Arrays.stream(VehicleKind.values()).map(VehicleKind::id), b))
								.executes(c -> grant(c.getSource(), StringArgumentType.getString(c, "ship")))))
				.then(Commands.m_82127_("place")
						.then(Commands.m_82129_("ship", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.m_82981_(
										Arrays.stream(VehicleKind.values()).map(VehicleKind::id), b))
								.executes(c -> place(c.getSource(), StringArgumentType.getString(c, "ship")))))
				.then(Commands.m_82127_("list").executes(c -> list(c.getSource())))
				.then(Commands.m_82127_("info").executes(c -> info(c.getSource())))
				.then(Commands.m_82127_("door")
						.executes(c -> door(c.getSource(), 0))
						.then(Commands.m_82129_("group", IntegerArgumentType.integer(0, 1))
								.executes(c -> door(c.getSource(), IntegerArgumentType.getInteger(c, "group")))))
				.then(Commands.m_82127_("sit")
						.then(Commands.m_82129_("seat", IntegerArgumentType.integer(0, 31))
								.executes(c -> sit(c.getSource(), IntegerArgumentType.getInteger(c, "seat")))))
				.then(Commands.m_82127_("allow")
						.then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.then(Commands.m_82127_("passenger")
										.executes(c -> allow(c.getSource(), EntityArgument.m_91474_(c, "player"), false)))
								.then(Commands.m_82127_("pilot")
										.executes(c -> allow(c.getSource(), EntityArgument.m_91474_(c, "player"), true)))))
				.then(Commands.m_82127_("disallow")
						.then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.executes(c -> disallow(c.getSource(), EntityArgument.m_91474_(c, "player")))))
				.then(Commands.m_82127_("pack").executes(c -> pack(c.getSource())))
				.then(Commands.m_82127_("unpack").executes(c -> unpack(c.getSource())))
				.then(Commands.m_82127_("remove").executes(c -> remove(c.getSource())))
				.then(Commands.m_82127_("cancel").executes(c -> cancel(c.getSource())))
				.then(Commands.m_82127_("builds").executes(c -> builds(c.getSource())));
	}

	// -- guards -----------------------------------------------------------

	private static int help(CommandSourceStack source) {
		source.m_288197_(() -> Component.m_237113_("Ship templates at rest: place <ship> | grant <ship>"
				+ " | list | info | door [group] | sit <seat> | allow <player> passenger|pilot"
				+ " | disallow <player> | pack | unpack | remove | builds | cancel."
				+ " Test worlds only."), false);
		// Help always succeeds, so a bare test returns 1.
		return 1;
	}

	/**
	 * The guard shared by every verb except help; on false it has already sent the error, so
	 * callers just return 0.
	 */
	private static boolean testWorld(CommandSourceStack source) {
		String name = source.m_81377_().m_129910_().m_5462_();
		// The name is lower-cased with Locale.ROOT, so "Test1", "TEST" and "testing" all pass; a
		// null name fails.
		if (name != null && name.toLowerCase(Locale.ROOT).startsWith("test")) return true;
		source.m_81352_(Component.m_237113_("Only in a test world (its name begins with \"Test\")."));
		return false;
	}

	/**
	 * Returns null and sends an error when the source's entity is not a ServerPlayer; this
	 * includes a source with no entity at all, since instanceof is false for null.
	 */
	private static ServerPlayer player(CommandSourceStack source) {
		if (source.m_81373_() instanceof ServerPlayer player) return player;
		source.m_81352_(Component.m_237113_("Only a player can do this (it acts where he stands)."));
		return null;
	}

	// -- lookup -------------------------------------------------------------

	/** A ship near the player: either a cell-ship anchor or a round ship entity. */
	record Near(BlockPos anchor, RoundShipEntity round, VehicleKind kind) {
	}

	/**
	 * Picks the ship whose bounding box lies closest to the player, checking registry-placed
	 * anchored ships first and then round ship entities. bestD starts at 16, so only boxes
	 * strictly nearer than 16 blocks count. On a tie the earlier find is kept, and only a strictly
	 * closer entity replaces a registry ship. Returns null when nothing qualifies.
	 */
	static Near nearest(ServerPlayer player) {
		ServerLevel level = player.m_284548_();
		Near best = null;
		double bestD = 16.0D;
		for (VehicleRegistry.Placed s : VehicleRegistry.near(level)) {
			double d = distance(s.bounds(), player.m_20182_());
			if (d < bestD) {
				bestD = d;
				best = new Near(s.anchor(), null, s.kind());
			}
		}
		// The entity search box is the player's box grown by 24. That is wider than the 16-block
		// cutoff because distance is measured to the nearest face of the ship's box, not to its
		// position. Every round ship is reported as BARDOCK_LEEK.
		for (RoundShipEntity round : level.m_45976_(RoundShipEntity.class, player.m_20191_().m_82400_(24.0D))) {
			double d = distance(round.m_20191_(), player.m_20182_());
			if (d < bestD) {
				bestD = d;
				best = new Near(null, round, VehicleKind.BARDOCK_LEEK);
			}
		}
		return best;
	}

	/**
	 * Measures the distance from a point to the surface of a box, and gives 0 when the point is
	 * inside it. On each axis the gap is the distance past the lower face, the distance past the
	 * upper face, or zero. Example: x spanning 0..10 with p.x = 13 gives max(max(-13, 0), 3) = 3;
	 * with y and z inside their spans the result is 3.
	 */
	private static double distance(AABB box, Vec3 p) {
		double dx = Math.max(Math.max(box.f_82288_ - p.f_82479_, 0.0D), p.f_82479_ - box.f_82291_);
		double dy = Math.max(Math.max(box.f_82289_ - p.f_82480_, 0.0D), p.f_82480_ - box.f_82292_);
		double dz = Math.max(Math.max(box.f_82290_ - p.f_82481_, 0.0D), p.f_82481_ - box.f_82293_);
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	private static Near near(CommandSourceStack source, ServerPlayer player) {
		// The same lookup as nearest, plus the error reply that every verb needs when no ship is
		// near.
		Near n = nearest(player);
		if (n == null) source.m_81352_(Component.m_237113_("No ship within 16 blocks."));
		return n;
	}

	/** The owned-ship id behind a near-hit (anchor or round), or null. */
	private static UUID shipId(ServerLevel level, Near n) {
		// A round ship carries its book id in its ship field. An anchored ship's id comes from the
		// block entity at its anchor, and is null when that block entity is missing or of another
		// type.
		if (n.round() != null) return n.round().ship;
		return level.m_7702_(n.anchor()) instanceof VehicleAnchorBlockEntity be ? be.ship() : null;
	}

	// -- the verbs ----------------------------------------------------------

	private static int place(CommandSourceStack source, String id) {
		ServerPlayer player = player(source);
		// Both guards run in this order: a non-player source is refused before the world name is
		// checked.
		if (player == null || !testWorld(source)) return 0;
		VehicleKind kind = VehicleKind.byId(id);
		if (kind == null) {
			source.m_81352_(Component.m_237113_("Unknown ship '" + id + "'. Ships: bardock_leek, cc_namek, frieza_dbz,"
					+ " frieza_dbs, king_cold, gt_ship."));
			return 0;
		}
		// A known kind can still have no spec; this is refused here before any placement or
		// booking happens.
		VehicleSpec spec = VehicleSpec.of(kind);
		if (spec == null) {
			source.m_81352_(Component.m_237113_("The data of " + kind.id() + " is missing in this build."));
			return 0;
		}
		ServerLevel level = player.m_284548_();
		Direction facing = player.m_6350_().m_122424_();
		// The spot lies ahead along the player's view, at the ship's radius plus 3 blocks; for
		// example, a radius of 5 gives 8 blocks.
		BlockPos at = VehiclePlacement.ahead(level, player.m_146892_(), player.m_146908_(), spec.radius() + 3.0D);
		// check returns null when the spot is usable, otherwise a reason, which goes straight into
		// the error text.
		String why = VehiclePlacement.check(level, kind, at, facing);
		if (why != null) {
			source.m_81352_(Component.m_237113_("Cannot set " + kind.id() + " at " + at.m_123344_() + ": " + why + "."));
			return 0;
		}
		// the ship is booked to the player before the first block is set
		VehicleBook book = VehicleBook.of(source.m_81377_());
		// The entry is created with the player as owner before any block or entity exists. The
		// entity branch therefore has to forget it again on failure, or the book would hold a ship
		// that is not in the world.
		VehicleBook.Entry entry = book.create(kind, player.m_20148_(), player.m_36316_().getName());
		if (kind.carrier() == VehicleKind.Carrier.ENTITY) {
			if (VehiclePlacement.placeEntity(level, at, facing, entry) == null) {
				book.forget(entry.id());
				source.m_81352_(Component.m_237113_("The round ship could not be made."));
				return 0;
			}
		} else {
			// Anchored ships are not finished here: VehicleBuild.start queues a job, which builds
			// shows with its progress. The TEST origin sets it apart from capsule builds.
			VehicleBuild.start(level, kind, at, facing, entry, VehicleBuild.Origin.TEST);
		}
		int cells = VehicleCells.of(kind).size();
		// The message says "Building" for anchored ships and "Set" for round ones. The number
		// shown is the first 8 characters of the entry's UUID, the same short form that list,
		// builds and info show.
		source.m_288197_(() -> Component.m_237113_((kind.carrier() == VehicleKind.Carrier.ANCHOR ? "Building " : "Set ")
				+ kind.id() + " (template, at rest) at " + at.m_123344_() + ", nose "
				+ facing.m_122433_() + ", owner " + player.m_36316_().getName() + ". Number "
				+ entry.id().toString().substring(0, 8) + (cells > 0 ? " - " + cells + " cells, usable when complete." : ".")), true);
		return 1;
	}

	/**
	 * Returns the number of book entries, or 1 when the book is empty, after the message saying
	 * so.
	 */
	private static int list(CommandSourceStack source) {
		if (!testWorld(source)) return 0;
		List<VehicleBook.Entry> all = VehicleBook.of(source.m_81377_()).all();
		if (all.isEmpty()) {
			source.m_288197_(() -> Component.m_237113_("No ships in the book."), false);
			return 1;
		}
		for (VehicleBook.Entry e : all) {
			// A location is printed only for an entry that is PARKED and has a position. Any other
			// entry, including a PARKED one without a position, prints as "packed".
			String where = e.where() == VehicleBook.Where.PARKED && e.pos() != null
					? "parked at " + e.pos().m_123344_() + " in " + e.dimension() + ", nose " + e.facing().m_122433_()
					: "packed";
			source.m_288197_(() -> Component.m_237113_(e.id().toString().substring(0, 8) + " " + e.kind().id()
					+ " - " + where + " - owner " + (e.ownerName() == null ? "none (operators only)" : e.ownerName())
					+ ", passengers " + e.passengers().size() + ", pilots " + e.pilots().size()), false);
		}
		return all.size();
	}

	/**
	 * Reports owner, hatch or door state and seat use for the nearest ship. When shipId is null,
	 * the book lookup gets null as its id and the report then says there is no entry.
	 */
	private static int info(CommandSourceStack source) {
		ServerPlayer player = player(source);
		if (player == null || !testWorld(source)) return 0;
		Near n = near(source, player);
		if (n == null) return 0;
		ServerLevel level = player.m_284548_();
		VehicleBook.Entry e = VehicleBook.of(source.m_81377_()).get(shipId(level, n));
		StringBuilder b = new StringBuilder(n.kind().id()).append(" (template): ");
		b.append(e == null ? "no book entry (ownerless, operators only)"
				: "number " + e.id().toString().substring(0, 8) + ", owner "
						+ (e.ownerName() == null ? "none" : e.ownerName()));
		if (n.round() != null) {
			RoundShipEntity r = n.round();
			b.append(" | hatch ").append(r.hatchOpen() ? "open" : "shut").append(" | seats ");
			for (int k = 0; k < r.getProperties().seatCount(); k++) {
				// Seat 0 of a round ship is always labelled as the pilot's place.
				b.append(k).append(k == 0 ? " (pilot) " : " ").append(r.isSeatFree(k) ? "free" : "taken").append("; ");
			}
		} else {
			BlockState s = level.m_8055_(n.anchor());
			VehicleSpec spec = VehicleSpec.of(n.kind());
			VehicleCells cells = VehicleCells.of(n.kind());
			// Anchored ships take their facing from the anchor block's state, not from the book,
			// so info shows how the ship actually stands.
			Direction f = s.m_61143_(VehicleAnchorBlock.f_54117_);
			b.append(" | anchor ").append(n.anchor().m_123344_()).append(", nose ").append(f.m_122433_());
			// At most two door groups are shown, because the anchor block has access properties
			// for groups 0 and 1 only. This is the same range the door verb accepts.
			for (int g = 0; spec != null && g < Math.min(2, spec.groups().size()); g++) {
				b.append(" | ").append(spec.groups().get(g).name()).append(' ')
						.append(s.m_61143_(VehicleAnchorBlock.access(g)).m_7912_());
			}
			b.append(" | cells ").append(cells.size()).append(" over ").append(cells.chunks(n.anchor(), f).size()).append(" chunks");
			if (spec != null) {
				b.append(" | seats ");
				for (VehicleSpec.Seat seat : spec.seats()) {
					Vec3 at = VehicleSeat.spot(n.anchor(), f, seat);
					// A seat counts as taken when a VehicleSeat inside a one-block box around the
					// seat spot has the same anchor and index and m_20160_ is true.
					boolean taken = !level.m_6443_(VehicleSeat.class, new AABB(at, at).m_82400_(0.5D), v ->
							n.anchor().equals(v.anchor) && v.index() == seat.index() && v.m_20160_()).isEmpty();
					b.append(seat.index()).append(seat.pilot() ? " (pilot) " : " ").append(taken ? "taken" : "free").append("; ");
				}
				if (spec.pilotStand() != null) {
					b.append(" | standing pilot: ").append(PilotStand.describe(level, n.anchor()));
				}
			}
		}
		source.m_288197_(() -> Component.m_237113_(b.toString()), false);
		return 1;
	}

	private static int builds(CommandSourceStack source) {
		if (!testWorld(source)) return 0;
		// The job map's size is the return value, so this returns 0 when nothing is being built,
		// even though it replies with a message.
		Collection<VehicleBuild.Job> jobs = VehicleBuild.Record.of(source.m_81377_()).jobs.values();
		if (jobs.isEmpty()) source.m_288197_(() -> Component.m_237113_("No ship is being built."), false);
		for (VehicleBuild.Job j : jobs) {
			int total = VehicleCells.of(j.kind).size();
			source.m_288197_(() -> Component.m_237113_(j.ship.toString().substring(0, 8) + " " + j.kind.id()
					+ " at " + j.anchor.m_123344_() + " in " + j.dimension + ": "
					+ Math.min(j.next, total) + "/" + total + " cells"), false);
		}
		return jobs.size();
	}

	private static int cancel(CommandSourceStack source) {
		ServerPlayer p = player(source);
		if (p == null || !testWorld(source)) return 0;
		int n = 0;
		// The loop runs over a snapshot of the jobs, so any change cancel makes to the live map
		// does not disturb it.
		for (VehicleBuild.Job j : List.copyOf(VehicleBuild.Record.of(source.m_81377_()).jobs.values())) {
			// a player may only undo his own ship's build; one without a book
			// entry may be undone by anyone.
			VehicleBook.Entry e = VehicleBook.of(source.m_81377_()).get(j.ship);
			if (e != null && !p.m_20148_().equals(e.owner())) continue;
			// Only cancels that report true are counted.
			n += VehicleBuild.cancel(source.m_81377_(), j.ship) ? 1 : 0;
		}
		// The count is copied to a final local because the message lambda cannot capture n, which
		// is reassigned in the loop.
		int done = n;
		source.m_288197_(() -> Component.m_237113_(done + " build(s) undone."), true);
		return done;
	}

	// -- doors, seats and access ---------------------------------------------

	private static int door(CommandSourceStack source, int group) {
		ServerPlayer player = player(source);
		if (player == null || !testWorld(source)) return 0;
		Near n = near(source, player);
		if (n == null) return 0;
		// Round ships have no door groups; their hatch is handled by boarding, so this verb
		// refuses them.
		if (n.round() != null) {
			source.m_81352_(Component.m_237113_("The round ship's hatch opens when one boards (K-2): use 'sit'."));
			return 0;
		}
		String why = VehicleAccess.toggle(player.m_284548_(), n.anchor(), group, player);
		if (why != null) {
			source.m_81352_(Component.m_237115_(why));
			return 0;
		}
		source.m_288197_(() -> Component.m_237113_("Group " + group + " of " + n.kind().id() + " moves."), false);
		return 1;
	}

	private static int sit(CommandSourceStack source, int seat) {
		ServerPlayer player = player(source);
		if (player == null || !testWorld(source)) return 0;
		Near n = near(source, player);
		if (n == null) return 0;
		String why;
		// For round ships the seat argument is ignored: requestBoarding chooses the place, as the
		// success text says.
		if (n.round() != null) {
			why = n.round().requestBoarding(player);
		} else {
			why = VehicleSeat.sit(player.m_284548_(), n.anchor(), seat, player);
		}
		if (why != null) {
			source.m_81352_(Component.m_237115_(why));
			return 0;
		}
		source.m_288197_(() -> Component.m_237113_(n.round() != null
				? "The hatch opens; you take the first free place you may."
				: "Seated on place " + seat + "."), false);
		return 1;
	}

	private static int allow(CommandSourceStack source, ServerPlayer who, boolean pilot) {
		ServerPlayer player = player(source);
		if (player == null || !testWorld(source)) return 0;
		Near n = near(source, player);
		if (n == null) return 0;
		VehicleBook book = VehicleBook.of(source.m_81377_());
		// Only ships with a book entry can grant access; with no entry there is no list to add the
		// player to.
		VehicleBook.Entry e = book.get(shipId(player.m_284548_(), n));
		if (e == null) {
			source.m_81352_(Component.m_237113_("This ship has no book entry (ownerless): nobody can be let aboard."));
			return 0;
		}
		(pilot ? e.pilots() : e.passengers()).add(who.m_20148_());
		// Called after editing an entry's sets, as disallow does too.
		book.m_77762_();
		source.m_288197_(() -> Component.m_237113_(who.m_36316_().getName() + " may now "
				+ (pilot ? "fly" : "ride along in") + " " + e.kind().id() + "."), true);
		return 1;
	}

	private static int disallow(CommandSourceStack source, ServerPlayer who) {
		ServerPlayer player = player(source);
		if (player == null || !testWorld(source)) return 0;
		Near n = near(source, player);
		if (n == null) return 0;
		VehicleBook book = VehicleBook.of(source.m_81377_());
		VehicleBook.Entry e = book.get(shipId(player.m_284548_(), n));
		if (e == null) {
			source.m_81352_(Component.m_237113_("This ship has no book entry."));
			return 0;
		}
		// The player is removed from both sets, whichever grant he had.
		e.pilots().remove(who.m_20148_());
		e.passengers().remove(who.m_20148_());
		book.m_77762_();
		source.m_288197_(() -> Component.m_237113_(who.m_36316_().getName() + " is no longer let aboard "
				+ e.kind().id() + "."), true);
		return 1;
	}

	// -- removal -----------------------------------------------------------

	/** Whether someone sits in the ship: a reason if so, otherwise null. */
	private static String aboard(ServerLevel level, Near n) {
		if (n.round() != null) {
			return n.round().m_20160_() ? "someone sits in it" : null;
		}
		VehicleSpec spec = VehicleSpec.of(n.kind());
		BlockState s = level.m_8055_(n.anchor());
		AABB all = spec == null ? new AABB(n.anchor())
				: VehicleSpec.toWorld(n.anchor(), s.m_61143_(VehicleAnchorBlock.f_54117_), spec.extent());
		return level.m_6443_(VehicleSeat.class, all, v ->
				n.anchor().equals(v.anchor) && v.m_20160_()).isEmpty() ? null : "someone sits in it";
	}

	private static int remove(CommandSourceStack source) {
		ServerPlayer player = player(source);
		if (player == null || !testWorld(source)) return 0;
		Near n = near(source, player);
		if (n == null) return 0;
		ServerLevel level = player.m_284548_();
		// The id must be read before away runs, because for anchored ships it comes from the
		// anchor's block entity.
		UUID id = shipId(level, n);
		String why = away(level, n);
		if (why != null) {
			source.m_81352_(Component.m_237113_("Not removed: " + why + "."));
			return 0;
		}
		// The book entry is forgotten only after the ship has left the world. An ownerless ship
		// has no entry to drop.
		if (id != null) {
			VehicleBook.of(source.m_81377_()).forget(id);
		}
		source.m_288197_(() -> Component.m_237113_("Removed " + n.kind().id() + " (and its book entry)."), true);
		return 1;
	}

	/** Takes the ship out of the world; returns why it could not, or null. */
	private static String away(ServerLevel level, Near n) {
		// The entity path makes two calls on the round ship and always reports success. Only
		// anchored removal can give a reason for failing.
		if (n.round() != null) {
			n.round().m_20153_();
			n.round().m_146870_();
			return null;
		}
		return VehiclePlacement.removeAnchored(level, n.anchor());
	}

	// -- packing -----------------------------------------------------------

	private static int grant(CommandSourceStack source, String id) {
		ServerPlayer player = player(source);
		if (player == null || !testWorld(source)) return 0;
		VehicleKind kind = VehicleKind.byId(id);
		if (kind == null) {
			source.m_81352_(Component.m_237113_("Unknown ship '" + id + "'."));
			return 0;
		}
		// Hands the player a capsule through VehicleAcquisition with the TEST source; any refusal
		// reason comes back as a string and is sent as the error.
		String why = VehicleAcquisition.grant(source.m_81377_(), player, kind, VehicleAcquisition.Source.TEST);
		if (why != null) {
			source.m_81352_(Component.m_237115_(why));
			return 0;
		}
		source.m_288197_(() -> Component.m_237113_("Capsule of " + kind.id()
				+ " given; use it to set the ship (preview, confirm)."), true);
		return 1;
	}

	private static int pack(CommandSourceStack source) {
		ServerPlayer player = player(source);
		if (player == null || !testWorld(source)) return 0;
		Near n = near(source, player);
		if (n == null) return 0;
		UUID id = shipId(player.m_284548_(), n);
		// Packing needs a book entry; an ownerless ship can only be taken away with remove.
		if (id == null) {
			source.m_81352_(Component.m_237113_("This ship has no book entry; 'remove' takes it away instead."));
			return 0;
		}
		String why = VehiclePacking.pack(source.m_81377_(), player, id);
		if (why != null) {
			source.m_81352_(Component.m_237115_(why));
			return 0;
		}
		source.m_288197_(() -> Component.m_237113_("Packed into its capsule."), true);
		return 1;
	}

	/**
	 * Rebuilds a ship from the capsule in the main hand, using its existing book entry instead of
	 * creating a new one. The checks run in order: capsule data, owner policy, book entry, capsule
	 * validity, and then that the ship is neither parked nor being torn down.
	 */
	private static int unpack(CommandSourceStack source) {
		ServerPlayer player = player(source);
		if (player == null || !testWorld(source)) return 0;
		ItemStack stack = player.m_21205_();
		UUID id = VehicleItem.ship(stack);
		VehicleKind kind = VehicleItem.kind(stack);
		if (id == null || kind == null) {
			source.m_81352_(Component.m_237113_("Hold a ship capsule in your main hand."));
			return 0;
		}
		if (!VehiclePolicy.mayUseItem(VehicleItem.owner(stack), player)) {
			source.m_81352_(Component.m_237115_("message.dmzsparking.vehicle.not_yours"));
			return 0;
		}
		VehicleBook book = VehicleBook.of(source.m_81377_());
		VehicleBook.Entry e = book.get(id);
		if (e == null) {
			source.m_81352_(Component.m_237113_("This capsule's ship is not in the book (taken away by a test removal)."));
			return 0;
		}
		if (!VehicleItem.valid(stack, e)) {
			source.m_81352_(Component.m_237115_("message.dmzsparking.vehicle.capsule_void"));
			return 0;
		}
		// A running teardown counts as already standing, so a capsule cannot set a second copy
		// while the first is still being taken down.
		if (e.where() == VehicleBook.Where.PARKED || VehicleTeardown.running(source.m_81377_(), id)) {
			source.m_81352_(Component.m_237113_("This ship already stands at "
					+ (e.pos() == null ? "?" : e.pos().m_123344_()) + " - one ship, never two."));
			return 0;
		}
		ServerLevel level = player.m_284548_();
		VehicleSpec spec = VehicleSpec.of(kind);
		Direction facing = player.m_6350_().m_122424_();
		BlockPos at = VehiclePlacement.ahead(level, player.m_146892_(), player.m_146908_(),
				(spec == null ? 3.0D : spec.radius()) + 3.0D);
		String why = VehiclePlacement.check(level, kind, at, facing);
		if (why != null) {
			source.m_81352_(Component.m_237113_("Cannot set it at " + at.m_123344_() + ": " + why + "."));
			return 0;
		}
		if (kind.carrier() == VehicleKind.Carrier.ENTITY) {
			// Unlike place, a failed entity here leaves the book entry alone, because the entry
			// already existed before this command.
			if (VehiclePlacement.placeEntity(level, at, facing, e) == null) {
				source.m_81352_(Component.m_237113_("The round ship could not be made."));
				return 0;
			}
		} else {
			VehicleBuild.start(level, kind, at, facing, e, VehicleBuild.Origin.CAPSULE);
		}
		// The capsule is updated from the entry only once the ship has been placed or its build
		// has started.
		VehicleItem.mirror(stack, e);
		source.m_288197_(() -> Component.m_237113_("Set " + kind.id() + " from its capsule at " + at.m_123344_() + "."), true);
		return 1;
	}

	/**
	 * Delegates to VehiclePolicy.operator.
	 */
	static boolean isOperator(Player p) {
		return VehiclePolicy.operator(p);
	}
}
