// Stand-in for GeckoLib 4's software.bernie.geckolib.model.data.EntityModelData (it can't be had here).
package software.bernie.geckolib.model.data;

/** An entity's pose data for its model: sitting, child, head yaw and pitch. */
public record EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {
}
