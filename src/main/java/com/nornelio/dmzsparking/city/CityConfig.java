/*
 * Defines the city options in a Forge config spec built once in a static block, and reads them
 * through accessors that fall back to each option's default when reading throws a runtime
 * exception, such as before the config is loaded. The residents method scales a building count,
 * cars scales a cap by a percent, and buildMillis gives the per-tick build budget. The check
 * method runs fixed sample cases and returns an empty list when all pass, otherwise one message.
 */
package com.nornelio.dmzsparking.city;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** The city options. */
public final class CityConfig {

    public static final String FILE = "dmzsparking/cities.toml";
    public static final ForgeConfigSpec SPEC;

    static final ForgeConfigSpec.DoubleValue RESIDENTS_PER_BUILDING;
    static final ForgeConfigSpec.BooleanValue TRAFFIC;
    static final ForgeConfigSpec.IntValue TRAFFIC_PERCENT;
    static final ForgeConfigSpec.IntValue BUILD_MILLIS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // The push opens the "cities" section and the pop before build closes it, so every option
        // defined between them sits under that section.
        b.comment("City life.").push("cities");

        RESIDENTS_PER_BUILDING = b.comment(
                        "Residents per building. 0 = empty cities.")
                .defineInRange("residentsPerBuilding", 0.5, 0.0, 2.0);

        TRAFFIC = b.comment(
                        "Driverless cars on the city streets (up to 24 driving and 12 parked per city). "
                                + "Off by default: they cost frame rate.")
                .define("traffic", false);

        TRAFFIC_PERCENT = b.comment(
                        "Cars in percent of the default, when traffic is on. 0 = no traffic.")
                .defineInRange("trafficPercent", 100, 0, 300);

        BUILD_MILLIS = b.comment(
                        "Milliseconds per server tick, on average, for building a city out ahead of the "
                                + "players. Lower = smoother server, cities take longer.")
                .defineInRange("buildMillisPerTick", 5, 1, 40);

        b.pop();
        SPEC = b.build();
    }

    private CityConfig() {
    }

    /**
     * The number of residents for a building count, scaled by the setting (its default
     * while the config is not loaded).
     */
    public static int residents(int buildings) {
        double per;
        try {
            per = RESIDENTS_PER_BUILDING.get();
        } catch (RuntimeException notLoaded) {
            per = RESIDENTS_PER_BUILDING.getDefault();
        }
        return residents(buildings, per);
    }

    static int residents(int buildings, double perBuilding) {
        // Negative counts and rates clamp to zero before rounding, so the result is never
        // negative; for example, 3 buildings at 0.5 give 1.5, which rounds to 2.
        return (int) Math.round(Math.max(0, buildings) * Math.max(0d, perBuilding));
    }

    /** The build-out budget per server tick, in milliseconds. */
    static int buildMillis() {
        try {
            return BUILD_MILLIS.get();
        } catch (RuntimeException notLoaded) {
            return BUILD_MILLIS.getDefault();
        }
    }

    /** Whether city traffic is on at all. */
    public static boolean traffic() {
        try {
            return TRAFFIC.get();
        } catch (RuntimeException notLoaded) {
            return TRAFFIC.getDefault();
        }
    }

    /** The cars allowed out of {@code cap}, scaled by the traffic percent. */
    public static int cars(int cap) {
        int percent;
        try {
            percent = TRAFFIC_PERCENT.get();
        } catch (RuntimeException notLoaded) {
            percent = TRAFFIC_PERCENT.getDefault();
        }
        // Integer division truncates toward zero: a cap of 24 at 150 percent gives 3600 / 100 =
        // 36, while a cap of 5 at 10 percent gives 0.
        return cap * percent / 100;
    }

    public static List<String> check() {
        if (residents(172, 0.5) != 86
                || residents(3, 0.5) != 2
                || residents(-4, 1.0) != 0
                || residents(10, 0d) != 0) {
            return List.of("city residents per building do not count as the setting says");
        }
        // Traffic must default to off; otherwise the check returns this message.
        if (TRAFFIC.getDefault()) {
            return List.of("city traffic is on by default (Alex 16.11.2026: off, the operator may switch it on)");
        }
        return List.of();
    }
}
