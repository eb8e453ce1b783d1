// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.util.Unit (DataFixerUpper can't be had here).
package com.mojang.datafixers.util;

/** The one value carrying no information. */
public enum Unit {
    INSTANCE;

    @Override
    public String toString() {
        return "Unit";
    }
}
