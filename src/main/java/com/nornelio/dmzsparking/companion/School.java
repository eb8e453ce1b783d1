package com.nornelio.dmzsparking.companion;

import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.living.CompanionPlaces;
import com.nornelio.dmzsparking.origin.SchoolFigure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The dojo's students: which school figures count as students, and which companions hold the
 * school's two chairs. A figure is a student because of the chair his role sits in, not because
 * of his name.
 */
public interface School {

	/** The place source the school's chairs are registered under. */
	String SOURCE = "minecraft/overworld";
	/** The two chairs, matching {@link #ROLES} by index. */
	List<String> PLACES = List.of("dojo_schueler_1", "dojo_schueler_2");
	/** The two student roles, matching {@link #PLACES} by index. */
	List<String> ROLES = List.of("schueler", "schuelerin");

	/** The chair of a role, or null. */
	static String placeOfRole(String role) {
		// ROLES and PLACES are matched by index; a new role needs its chair at the same index.
		int i = role == null ? -1 : ROLES.indexOf(role);
		// An unknown or null role has no chair.
		return i < 0 ? null : PLACES.get(i);
	}

	/** The role of a chair, or null. */
	static String roleOfPlace(String place) {
		int i = place == null ? -1 : PLACES.indexOf(place);
		return i < 0 ? null : ROLES.get(i);
	}

	/** The companion key of the student this body is, or null. */
	String studentKey(Entity body);

	/** The keys of the companions holding the school's chairs. */
	List<String> students(MinecraftServer server);

	/** Whether the player's own prologue is running. */
	default boolean inOwnPrologue(ServerPlayer player) {
		return PrologueState.running(PrologueState.record(player));
	}

	/** Whether the school is shown in existing worlds, as the server config says. */
	static boolean shown() {
		return SparkingServerConfig.schoolInExistingWorlds();
	}

	/** The school in use. */
	static School current() {
		return DATA;
	}

	/** The school in the overworld. */
	School DATA = new School() {

		// Null unless the figure carries the school tag and stands in a server level that is the
		// one compared here.
		public String studentKey(Entity body) {
			// Match by tag instead of entity type.
			if (!(body instanceof SchoolFigure figure)
				|| !figure.m_19880_().contains("dmzsparking.schule")
				|| !(body.m_9236_() instanceof ServerLevel level)
				|| !level.m_46472_().equals(Level.f_46428_)) return null;
			String place = School.placeOfRole(figure.role());
			// Null for a role with no chair, or when no companion is registered in that chair.
			return place == null ? null : CompanionPlaces.homeHolder(level.m_7654_(), SOURCE, place);
		}

		// Holders come out in PLACES order; empty chairs are skipped, so the list holds zero to
		// two keys.
		public List<String> students(MinecraftServer server) { List<String> out = new ArrayList<>();
			// No students while the school is not built
			if (!com.nornelio.dmzsparking.origin.School.built(server)) return out;
			for (String place : PLACES) {
				String holder = CompanionPlaces.homeHolder(server, SOURCE, place);
				if (holder != null) out.add(holder);
			}
			return out;
		}
	};
}
