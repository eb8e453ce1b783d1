// Stand-in for DragonMineZ's com.dragonminez.client.render.shader.ClientGravityState (DragonMineZ can't be had here).
package com.dragonminez.client.render.shader;

/** The gravity and weight numbers the server last sent this client. */
public class ClientGravityState {
    private static double environmentalGravity = 1.0;
    private static double netGravity;
    private static double statMult = 1.0;
    private static int totalWeight;
    private static int effectiveWeight;
    private static int idealWeight;
    private static int zone;
    private static double weightTpMult = 1.0;
    private static double tpGravityMult = 1.0;

    public static void update(double environmental, double net, double stat, int total, int effective, int ideal, int weightZone,
                              double weightTp, double gravityTp) {
        environmentalGravity = environmental;
        netGravity = net;
        statMult = stat;
        totalWeight = total;
        effectiveWeight = effective;
        idealWeight = ideal;
        zone = weightZone;
        weightTpMult = weightTp;
        tpGravityMult = gravityTp;
    }

    public static double getEnvironmentalGravity() { return environmentalGravity; }

    public static double getNetGravity() { return netGravity; }

    public static double getStatMult() { return statMult; }

    public static int getTotalWeight() { return totalWeight; }

    public static int getEffectiveWeight() { return effectiveWeight; }

    public static int getIdealWeight() { return idealWeight; }

    public static int getZone() { return zone; }

    public static double getWeightTpMult() { return weightTpMult; }

    public static double getTpGravityMult() { return tpGravityMult; }
}
