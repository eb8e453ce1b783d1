package com.nornelio.dmzsparking.city.traffic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.city.Cities;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongPredicate;

/**
 * The city's street plan - the map every car reads. Each city reads its own
 * {@code plan.json}.
 */
public final class StreetPlan {

	/** A tile is 16 blocks; the street across it holds two lanes. */
	static final int TILE = 16;
	/** Default ground height when the plan gives none. */
	static final int GROUND = 3;

	/** One moving car for every three loaded street tiles, at most {@link #MAX_MOVING}. */
	static final int TILES_PER_CAR = 3;
	static final int MAX_MOVING = 24;

	/** One parked car for every eight loaded street tiles, at most {@link #MAX_PARKED}. */
	static final int TILES_PER_PARKED = 8;
	static final int MAX_PARKED = 12;

	/** Half the width of a car. */
	static final double CAR_HALF = 1.2;

	/** Axis marker of a crossing tile. */
	static final char CROSSING = 'c';

	/** Heading of a car along a street. */
	enum Dir {
		PX(1, 0), NX(-1, 0), PZ(0, 1), NZ(0, -1);

		final int dx;
		final int dz;

		Dir(int dx, int dz) {
			this.dx = dx;
			this.dz = dz;
		}

		Dir reverse() {
			return switch (this) {
				case PX -> NX;
				case NX -> PX;
				case PZ -> NZ;
				case NZ -> PZ;
			};
		}

		boolean alongX() {
			return dz == 0;
		}

		/** The lane this heading drives in, measured across the tile: right of the travel. */
		double lane() {
			return switch (this) {
				case PX, NZ -> 10.5;
				case NX, PZ -> 5.5;
			};
		}
	}

	/** Tile key -> axis ({@code x}, {@code z}, {@link #CROSSING}). */
	final Map<Long, Character> streets;
	/** Street tiles beside a shop door. */
	final Set<Long> shopSides;
	/** Ground height from the plan. */
	final int ground;

	StreetPlan(Map<Long, Character> streets, Set<Long> shopSides, int ground) {
		this.streets = streets;
		this.shopSides = shopSides;
		this.ground = ground;
	}

	/**
	 * Packs a tile into one map key: tx in the high 32 bits, tz in the low 32. The mask keeps a
	 * negative tz from sign-extending over tx, so key(16, -16) is 0x00000010_FFFFFFF0.
	 */
	static long key(int tx, int tz) {
		return ((long) tx << 32) | (tz & 0xFFFFFFFFL);
	}

	/**
	 * The arithmetic shift gives tx back with its sign.
	 */
	static int tileX(long key) {
		return (int) (key >> 32);
	}

	/**
	 * The cast keeps only the low 32 bits, which gives tz back with its sign.
	 */
	static int tileZ(long key) {
		return (int) key;
	}

	private static final Map<String, StreetPlan> LOADED = new HashMap<>();

	/** The plan for a city - read the first time it is asked for, then kept. */
	static synchronized StreetPlan get(Cities.Town town) {
		// Keyed by the city's directory. A missing or unreadable file still yields an empty plan,
		// and that plan is cached, so the file is not read again. Synchronized so two threads
		// never read the same plan at once.
		return LOADED.computeIfAbsent(town.dir(), d -> read(town.file("plan.json")));
	}

	private static StreetPlan read(String path) {
		Map<Long, Character> streets = new HashMap<>();
		Set<Long> shops = new LinkedHashSet<>();
		int ground = GROUND;
		// A missing "streets" or "buildings" array, or a malformed entry, throws into the catch
		// below and leaves an empty plan.
		try (InputStream in = DMZSparking.class.getResourceAsStream(path)) {
			if (in == null) {
				DMZSparking.LOGGER.warn("[City] {} is missing - no traffic.", path);
				return new StreetPlan(streets, shops, ground);
			}
			JsonObject root = JsonParser
					.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			ground = root.has("ground") ? root.get("ground").getAsInt() : GROUND;
			for (JsonElement e : root.getAsJsonArray("streets")) {
				JsonObject s = e.getAsJsonObject();
				JsonArray tile = s.getAsJsonArray("tile");
				String axis = s.get("axis").getAsString();
				// "crossing" maps to CROSSING. Any other axis keeps only its first character, so
				// "x" and "z" are expected.
				streets.put(key(tile.get(0).getAsInt(), tile.get(1).getAsInt()),
						"crossing".equals(axis) ? CROSSING : axis.charAt(0));
			}
			// This must run after every street is read, since each door is matched against all
			// street tiles.
			for (JsonElement e : root.getAsJsonArray("buildings")) {
				JsonObject b = e.getAsJsonObject();
				if (!b.has("shop") || !b.get("shop").getAsBoolean()) continue;
				JsonArray door = b.getAsJsonArray("door");
				int x = door.get(0).getAsInt();
				// Only the first and third door entries are used, as x and z.
				int z = door.get(2).getAsInt();
				// Every non-crossing street tile whose area - the tile plus one
				// tile on each side - holds the door is a shop side.
				for (var s : streets.entrySet()) {
					int tx = tileX(s.getKey());
					int tz = tileZ(s.getKey());
					if (s.getValue() == CROSSING) continue;
					// The area is 48 blocks square: with tx = 0, a door at x from -16 to 31
					// counts.
					if (x >= tx - TILE && x < tx + 2 * TILE
							&& z >= tz - TILE && z < tz + 2 * TILE)
						shops.add(s.getKey());
				}
			}
		} catch (Exception e) {
			// On failure streets and shops are emptied, but ground keeps any value already read.
			DMZSparking.LOGGER.error("[City] {} is unreadable - no traffic.", path, e);
			streets.clear();
			shops.clear();
		}
		DMZSparking.LOGGER.info("[City] street plan {}: {} tiles, {} by shops.",
				path, streets.size(), shops.size());
		return new StreetPlan(streets, shops, ground);
	}

	/** Where a car going {@code h} leaves its tile, on its own lane. */
	static double[] exit(int tx, int tz, Dir h) {
		// A car leaves by the far side of the tile when heading the positive way: exit(0, 0, PX)
		// is (16, 10.5) and exit(0, 0, NZ) is (10.5, 0).
		double along = h.dx + h.dz > 0 ? TILE : 0;
		return h.alongX()
				? new double[] { tx + along, tz + h.lane() }
				: new double[] { tx + h.lane(), tz + along };
	}

	/**
	 * Where a car coming {@code in} turns {@code out} within this tile: the
	 * point where the two lanes cross.
	 */
	static double[] corner(int tx, int tz, Dir in, Dir out) {
		// The incoming lane fixes the coordinate across the incoming travel, and the outgoing lane
		// fixes the other: corner(0, 0, PX, PZ) is (5.5, 10.5).
		return in.alongX()
				? new double[] { tx + out.lane(), tz + in.lane() }
				: new double[] { tx + in.lane(), tz + out.lane() };
	}

	/**
	 * Where a parked car stands: halfway along the tile, beside the street on
	 * the {@code high} or low side of a street running along {@code axis}.
	 */
	static double[] parkingSpot(int tx, int tz, char axis, boolean high) {
		// Each spot sits 2.7 outside the lane of its heading (13.2 against 10.5, 2.8 against 5.5).
		// That is just over the 2.6 at which inTheWay counts two cars as touching.
		double across = high ? 13.2 : 2.8;
		double along = 7.5;
		return axis == 'x'
				? new double[] { tx + along, tz + across }
				: new double[] { tx + across, tz + along };
	}

	/** The way a parked car on the given side of the street faces. */
	static Dir parkingHeading(char axis, boolean high) {
		return axis == 'x' ? (high ? Dir.PX : Dir.NX) : (high ? Dir.NZ : Dir.PZ);
	}

	/**
	 * The headings a car going {@code h} may take from the next tile: none if
	 * that tile is no street or not drivable, straight on for a plain street,
	 * any way but back at a crossing - each only into an existing street.
	 */
	static List<Dir> choices(Map<Long, Character> streets, int nextX, int nextZ, Dir h,
							 LongPredicate drivable) {
		List<Dir> out = new ArrayList<>();
		Character axis = streets.get(key(nextX, nextZ));
		// An unknown tile and one the predicate rejects both give an empty list.
		if (axis == null || !drivable.test(key(nextX, nextZ))) return out;
		for (Dir d : Dir.values()) {
			if (d == h.reverse()) continue;
			if (axis != CROSSING && d != h) continue;
			// Neighbours lie one TILE (16 blocks) away, because keys hold the block coordinates of
			// the tile.
			if (streets.containsKey(key(nextX + d.dx * TILE, nextZ + d.dz * TILE))) out.add(d);
		}
		return out;
	}

	/**
	 * Whether something at offset {@code (rx,rz)} is ahead of a car heading
	 * {@code (fx,fz)}, within {@code reach}, and close enough across to touch
	 * it given both half-widths and a small slack.
	 */
	static boolean inTheWay(double rx, double rz, double fx, double fz, double reach,
							double otherHalf) {
		// along is the dot product and across the cross product with the heading. Both are block
		// distances only if (fx, fz) has length one. Two cars touch within 1.2 + 1.2 + 0.2 = 2.6
		// across.
		double along = rx * fx + rz * fz;
		double across = Math.abs(rx * fz - rz * fx);
		return along > 0 && along < reach && across < CAR_HALF + otherHalf + 0.2;
	}

	static int movingCap(int loadedTiles) {
		// Integer division: under 3 tiles allow no car, 30 tiles allow 10, and 72 or more reach
		// the cap of 24.
		return Math.min(MAX_MOVING, loadedTiles / TILES_PER_CAR);
	}

	static int parkedCap(int loadedTiles) {
		// 96 or more tiles reach the cap of 12.
		return Math.min(MAX_PARKED, loadedTiles / TILES_PER_PARKED);
	}

	/** Self-test of the street rules and the central city's plan; returns what is wrong. */
	public static List<String> check() {
		List<String> wrong = new ArrayList<>();

		for (Dir d : Dir.values()) {
			if (d.lane() == d.reverse().lane() || d.lane() < 3 || d.lane() > 13)
				wrong.add("lane of " + d + " is " + d.lane());
		}
		double[] e = exit(0, 0, Dir.PX);
		if (e[0] != 16 || e[1] != 10.5) wrong.add("exit east is " + e[0] + "/" + e[1]);
		e = exit(0, 0, Dir.NZ);
		if (e[0] != 10.5 || e[1] != 0) wrong.add("exit north is " + e[0] + "/" + e[1]);

		// Right turn, east to south: on the east lane, meet on line x=5.5.
		double[] c = corner(0, 0, Dir.PX, Dir.PZ);
		if (c[0] != 5.5 || c[1] != 10.5) wrong.add("right turn east->south turns at " + c[0] + "/" + c[1]);

		// choices() on a small hand-built grid.
		Map<Long, Character> grid = new HashMap<>();
		grid.put(key(0, 0), 'x');
		grid.put(key(16, 0), CROSSING);
		grid.put(key(32, 0), 'x');
		grid.put(key(16, 16), 'z');
		grid.put(key(16, -16), 'z');
		List<Dir> at = choices(grid, 16, 0, Dir.PX, k -> true);
		if (at.size() != 3 || at.contains(Dir.NX)) wrong.add("crossing offers " + at);
		grid.remove(key(16, -16));
		if (choices(grid, 16, 0, Dir.PX, k -> true).contains(Dir.NZ))
			wrong.add("crossing offers a way into no street");
		if (!choices(grid, 0, 0, Dir.PX, k -> true).equals(List.of(Dir.PX)))
			wrong.add("straight piece offers " + choices(grid, 0, 0, Dir.PX, k -> true));
		// An undrivable crossing offers nothing.
		if (!choices(grid, 16, 0, Dir.PX, k -> k != key(16, 0)).isEmpty())
			wrong.add("an unloaded crossing is offered");
		// A tile off the plan offers nothing.
		if (!choices(grid, 48, 0, Dir.PX, k -> true).isEmpty())
			wrong.add("a tile off the plan is offered");

		// inTheWay(): on the lane it stops, beside or behind it does not.
		if (!inTheWay(3, 0, 1, 0, 5, 0.3)) wrong.add("a resident 3 ahead does not stop the car");
		if (inTheWay(3, 5, 1, 0, 5, CAR_HALF)) wrong.add("a car in the other lane stops the car");
		if (inTheWay(-3, 0, 1, 0, 5, CAR_HALF) || inTheWay(6, 0, 1, 0, 5, CAR_HALF))
			wrong.add("something behind or beyond reach stops the car");

		// Parked cars stand beside their own lane, not in it.
		for (char axis : new char[] { 'x', 'z' })
			for (boolean high : new boolean[] { false, true }) {
				Dir h = parkingHeading(axis, high);
				double[] p = parkingSpot(0, 0, axis, high);
				// Offset of the spot from its heading's lane; the test point below is 2 blocks
				// ahead, at that offset.
				double across = (h.alongX() ? p[1] : p[0]) - h.lane();
				double rx = h.alongX() ? 2 * h.dx : across;
				double rz = h.alongX() ? across : 2 * h.dz;
				if (inTheWay(rx, rz, h.dx, h.dz, 5, CAR_HALF))
					wrong.add("parked car on " + axis + (high ? " high" : " low") + " stands in its lane");
				if (Math.abs(across) > 3)
					wrong.add("parked car on " + axis + (high ? " high" : " low")
							+ " is not beside its own lane");
			}

		if (movingCap(2) != 0 || movingCap(30) != 10 || movingCap(342) != MAX_MOVING || parkedCap(400) != MAX_PARKED)
			wrong.add("caps are " + movingCap(2) + "/" + movingCap(30) + "/" + movingCap(342) + "/" + parkedCap(400));

		// The central plan: all street tiles on one grid, every crossing leads somewhere.
		StreetPlan plan = get(com.nornelio.dmzsparking.city.Cities.CENTRAL_CITY);
		if (plan.streets.size() < 100)
			wrong.add("plan.json has " + plan.streets.size() + " street tiles");
		for (var s : plan.streets.entrySet()) {
			int tx = tileX(s.getKey());
			int tz = tileZ(s.getKey());
			// Compares each tile's x, taken mod 16 and made non-negative (-5 gives 11), with that
			// of whichever key iterates first. Only x is tested, and only the first stray tile is
			// reported.
			if ((tx % TILE + TILE) % TILE != (tileX(plan.streets.keySet().iterator().next()) % TILE + TILE) % TILE) {
				wrong.add("street tile " + tx + "/" + tz + " is off the grid");
				break;
			}
			// A crossing needs at least two ways out.
			if (s.getValue() == CROSSING) {
				int ways = 0;
				for (Dir d : Dir.values())
					ways += plan.streets.containsKey(key(tx + d.dx * TILE, tz + d.dz * TILE)) ? 1 : 0;
				if (ways < 2) wrong.add("crossing " + tx + "/" + tz + " leads nowhere");
			}
		}

		return wrong;
	}
}
