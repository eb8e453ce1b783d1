// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.kinds.App (DataFixerUpper can't be had here).
package com.mojang.datafixers.kinds;

/** A value of type constructor F applied to A. */
public interface App<F extends K1, A> {
}
