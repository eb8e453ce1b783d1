package com.nornelio.dmzsparking.client.wish;

import com.dragonminez.common.network.C2S.GrantWishC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The pending wish slots: which wishes the player assembled and the targets each one needs.
 * Keeps the lists straight, runs the target picker state and knows when the assembly is ready.
 */
public final class WishPicks {

	public record Spec(boolean repeatable, int maxTargets) {
		boolean needsTargets() {
			return maxTargets > 0;
		}
	}

	public enum Step {
		NONE, PICKER, READY
	}

	private final int count;
	private final List<Spec> wishes;

	/**
	 * indices and targets run in parallel: slot i holds wish indices.get(i) and its
	 * targets.get(i). Every add and remove touches both lists.
	 */
	private final List<Integer> indices = new ArrayList<>();
	private final List<List<UUID>> targets = new ArrayList<>();

	// The targets that can be picked right now, by UUID. Empty means no wish needing a
	// target can be picked.
	private final List<UUID> available = new ArrayList<>();

	private boolean pickerOpen;
	/**
	 * -1 whenever the picker is closed.
	 */
	private int pickerSlot = -1;
	private final List<UUID> pickerPicks = new ArrayList<>();

	private WishPicks(int count, List<Spec> wishes) {
		this.count = count;
		this.wishes = List.copyOf(wishes);
	}

	public static WishPicks of(int count, List<Spec> wishes) {
		return new WishPicks(count, wishes);
	}

	public int count() {
		return count;
	}

	/** Unmodifiable copy of the assembled wish indices. */
	public List<Integer> indices() {
		return List.copyOf(indices);
	}

	/** Deeply unmodifiable copy of the per-slot targets. */
	public List<List<UUID>> targets() {
		List<List<UUID>> view = new ArrayList<>();
		targets.forEach(t -> view.add(List.copyOf(t)));
		return view;
	}

	public boolean pickerOpen() {
		return pickerOpen;
	}

	public int pickerSlot() {
		return pickerSlot;
	}

	/** Unmodifiable copy of the candidates picked so far for the open slot. */
	public List<UUID> pickerPicks() {
		return List.copyOf(pickerPicks);
	}

	public boolean anyTargets() {
		return !available.isEmpty();
	}

	/** Unmodifiable copy of the currently valid candidates. */
	public List<UUID> available() {
		return List.copyOf(available);
	}

	public boolean locked(int index) {
		return wishes.get(index).needsTargets() && available.isEmpty();
	}

	public Spec spec(int index) {
		return wishes.get(index);
	}

	/**
	 * Toggles a non-repeatable wish, otherwise appends up to count; with a single slot a new
	 * pick replaces the old one.
	 */
	public void add(int index) {
		if (index < 0 || index >= wishes.size()) {
			return;
		}
		Spec spec = wishes.get(index);
		// A wish needing targets cannot be added while none are available.
		if (spec.needsTargets() && available.isEmpty()) {
			return;
		}

		boolean present = indices.contains(index);
		// With one slot, picking the chosen wish again clears it, and a different wish replaces
		// it.
		if (count == 1) {
			if (present) {
				removeLastOf(index);
				return;
			}
			indices.clear();
			targets.clear();
		} else if (present && !spec.repeatable()) {
			removeLastOf(index);
			return;
		}

		// Once all count slots are filled, further adds are ignored.
		if (indices.size() >= count) {
			return;
		}
		indices.add(index);
		targets.add(new ArrayList<>());
	}

	public void removeLastOf(int index) {
		// Removes the latest copy: indices [2, 5, 2] with index 2 become [2, 5].
		for (int i = indices.size() - 1; i >= 0; i--) {
			if (indices.get(i) == index) {
				removeAt(i);
				return;
			}
		}
	}

	public void removeAt(int slot) {
		if (slot < 0 || slot >= indices.size()) {
			return;
		}
		indices.remove(slot);
		targets.remove(slot);
	}

	/** Sets the valid candidates and prunes anything that no longer applies. */
	public void setTargets(List<UUID> validTargets) {
		available.clear();
		available.addAll(validTargets);

		// Walks backwards so removing a slot never shifts one not yet visited.
		for (int i = indices.size() - 1; i >= 0; i--) {
			if (wishes.get(indices.get(i)).needsTargets() && available.isEmpty()) {
				removeAt(i);
			} else {
				targets.get(i).removeIf(id -> !available.contains(id));
			}
		}

		if (pickerOpen) {
			pickerPicks.removeIf(id -> !available.contains(id));
			if (available.isEmpty()) {
				closePicker();
			}
		}
	}

	/**
	 * CONFIRM press: commit the open slot's picks and move on, or report ready. Returns what
	 * the screen should do next.
	 */
	public Step confirmPressed() {
		if (pickerOpen) {
			// Confirming with nothing picked leaves the picker open.
			if (pickerPicks.isEmpty()) {
				return Step.NONE;
			}
			// Copies the picks, because closePicker() clears pickerPicks right after.
			targets.set(pickerSlot, new ArrayList<>(pickerPicks));
			closePicker();
			return next();
		}
		// Outside the picker, only a full assembly moves on.
		if (indices.size() != count) {
			return Step.NONE;
		}
		return next();
	}

	private Step next() {
		// Opens the picker on the first slot that needs targets and has none. Reports READY once
		// no such slot remains.
		for (int i = 0; i < indices.size(); i++) {
			if (wishes.get(indices.get(i)).needsTargets() && targets.get(i).isEmpty()) {
				pickerOpen = true;
				pickerSlot = i;
				pickerPicks.clear();
				return Step.PICKER;
			}
		}
		return Step.READY;
	}

	public void closePicker() {
		pickerOpen = false;
		pickerSlot = -1;
		pickerPicks.clear();
	}

	/** Toggle a candidate in the open slot up to that wish's maxTargets; no-op when closed. */
	public void togglePick(UUID id) {
		if (!pickerOpen) {
			return;
		}
		if (pickerPicks.remove(id)) {
			return;
		}
		int max = wishes.get(indices.get(pickerSlot)).maxTargets();
		if (pickerPicks.size() >= max) {
			// With maxTargets 1, a new pick replaces the old one. A larger limit ignores picks
			// beyond it.
			if (max == 1) {
				pickerPicks.clear();
			} else {
				return;
			}
		}
		pickerPicks.add(id);
	}

	/** Clears the targets of every slot whose wish needs targets. */
	public void clearTargetsOf() {
		for (int i = 0; i < targets.size(); i++) {
			if (wishes.get(indices.get(i)).needsTargets()) {
				targets.set(i, new ArrayList<>());
			}
		}
	}

	/** Packet for the current assembly. */
	public GrantWishC2S packet(int dragonId, String screenId) {
		return new GrantWishC2S(dragonId, screenId, new ArrayList<>(indices), new ArrayList<>(targets));
	}
}
