/*
 * Three-step access state, serialized by its lowercase name; OPENING and OPEN both look open, but
 * only OPEN is walkable.
 */
package com.nornelio.dmzsparking.vehicle;

import net.minecraft.util.StringRepresentable;

public enum AccessState implements StringRepresentable {
	CLOSED("closed"),
	OPENING("opening"),
	OPEN("open");

	private final String name;

	AccessState(String name) {
		this.name = name;
	}

	@Override
	public String m_7912_() {
		return this.name;
	}

	public boolean visiblyOpen() {
		return this != CLOSED;
	}

	public boolean walkable() {
		return this == OPEN;
	}
}
