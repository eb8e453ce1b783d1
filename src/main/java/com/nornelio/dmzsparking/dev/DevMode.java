package com.nornelio.dmzsparking.dev;

import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * The server-side test switch: on in any development launch, and on a production server only
 * when the system property {@value #PROPERTY} is set to true.
 */
public final class DevMode {
    public static final String PROPERTY = "dmzsparking.dev";

    private DevMode() {}

    /**
     * Whether server-side test tools may be used. True on any development launch; on a
     * production server it needs the explicit {@value #PROPERTY}=true flag.
     */
    public static boolean on() {
        // Boolean.getBoolean reads only a system property, and any value other than "true" (case
        // ignored) leaves a production server off.
        return !FMLEnvironment.production || Boolean.getBoolean(PROPERTY);
    }
}
