/*
 * Gives the visible head height for certain entity types from fixed measurements, and falls back
 * to the hitbox height the caller passes for any type that is unlisted or null.
 */
package com.nornelio.dmzsparking.story;

import java.util.Map;

public final class FigureTops {

  private static final Map<String, Double> MEASURED = Map.ofEntries(
    Map.entry("dragonminez:saga_vegeta", 2.41),
    Map.entry("dragonminez:saga_raditz", 2.39),
    Map.entry("dragonminez:saga_nappa", 2.40),
    Map.entry("dragonminez:saga_saibaman1", 1.72),
    Map.entry("dragonminez:saga_saibaman2", 1.72),
    Map.entry("dragonminez:saga_saibaman3", 1.72),
    Map.entry("dragonminez:saga_saibaman4", 1.72),
    Map.entry("dragonminez:saga_saibaman5", 1.72),
    Map.entry("dragonminez:saga_saibaman6", 1.72),
    Map.entry("dragonminez:saga_ozaruvegeta", 13.0)
  );

  private FigureTops() {}

  /**
   * A listed type ignores hitboxHeight entirely, so visibleTop("dragonminez:saga_nappa", 1.8)
   * returns 2.40.
   */
  public static double visibleTop(String entityType, double hitboxHeight) {
    Double measured = entityType == null ? null : MEASURED.get(entityType);
    return measured != null ? measured : hitboxHeight;
  }

  public static boolean measured(String entityType) {
    return entityType != null && MEASURED.containsKey(entityType);
  }
}
