// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.kinds.K1 (DataFixerUpper can't be had here).
package com.mojang.datafixers.kinds;

/** Marker for a type constructor with one parameter. */
public interface K1 {
}
