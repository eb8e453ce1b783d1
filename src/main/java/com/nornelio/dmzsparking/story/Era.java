/*
 * Stores a story era as a name string in an NBT record and compares eras by their declaration
 * order. Text is read leniently through parse. Writes go only forward through advance. On the
 * server side, the world's era comes from SagaEras.
 */
package com.nornelio.dmzsparking.story;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public enum Era {
  /**
   * Declaration order is the progression order used by reaches and advance; UNKNOWN marks an
   * unreadable name, not a later era.
   */
  PROLOGUE, SAIYAN_INVASION, NAMEK_CONFLICT, ANDROID_CRISIS, CELL_GAMES, BUU_ERA, POST_BUU, GOD_ERA, UNKNOWN;

  public static final String FIELD = "era";

  /**
   * Null or blank maps to PROLOGUE, so a missing value counts as the start; " cell_games " trims
   * and upper-cases to CELL_GAMES.
   */
  public static Era parse(String raw) {
    if (raw == null || raw.isBlank()) return PROLOGUE;
    try {
      return Era.valueOf(raw.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException unknown) {
      return UNKNOWN;
    }
  }

  public static Era strict(String raw) {
    Era era = parse(raw);
    return era == UNKNOWN ? null : era;
  }

  public boolean reaches(Era required) {
    if (this == UNKNOWN || required == null || required == UNKNOWN) return false;
    return ordinal() >= required.ordinal();
  }

  public static Era of(CompoundTag record) {
    return parse(record.m_128461_(FIELD));
  }

  public static boolean stored(CompoundTag record) {
    return record.m_128441_(FIELD);
  }

  public static boolean advance(CompoundTag record, Era next) {
    return advance(record, FIELD, next);
  }

  /**
   * Only forward moves are written: with NAMEK_CONFLICT stored, SAIYAN_INVASION is refused; an
   * unreadable stored name is never overwritten, and an absent field accepts any real era.
   */
  static boolean advance(CompoundTag record, String field, Era next) {
    if (next == null || next == UNKNOWN) return false;
    Era current = parse(record.m_128461_(field));
    if (current == UNKNOWN) return false;
    if (record.m_128441_(field) && current.ordinal() >= next.ordinal()) return false;
    record.m_128359_(field, next.name());
    return true;
  }

  public static Era world(Level level) {
    return level instanceof ServerLevel server ? SagaEras.world(server.m_7654_()) : PROLOGUE;
  }

  public static Era effective(Era own, Era leaderOwn) {
    return leaderOwn != null ? leaderOwn : own;
  }
}
