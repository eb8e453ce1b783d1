// Stand-in for DragonMineZ's com.dragonminez.common.dragonball.DragonBallSetAssetDefinition (DragonMineZ can't be had here).
package com.dragonminez.common.dragonball;

import java.util.Optional;

/** The looks of a ball set: block model and textures, item textures, animation. */
public class DragonBallSetAssetDefinition {
    private final String id;
    private final String blockModel;
    private final String inventoryTextureFormat;
    private final String geoModel;
    private final String animation;
    private final String blockTexture;
    private final String glowTexture;
    private final String extra;

    public DragonBallSetAssetDefinition(String id, String blockModel, String inventoryTextureFormat, String geoModel,
                                        String animation, String blockTexture, String glowTexture, String extra) {
        this.id = id;
        this.blockModel = blockModel;
        this.inventoryTextureFormat = inventoryTextureFormat;
        this.geoModel = geoModel;
        this.animation = animation;
        this.blockTexture = blockTexture;
        this.glowTexture = glowTexture;
        this.extra = extra;
    }

    public String getId() { return id; }
    public String getBlockModel() { return blockModel; }
    public Optional<String> getInventoryTextureFormat() { return Optional.ofNullable(inventoryTextureFormat); }
    public String getGeoModel() { return geoModel; }
    public String getAnimation() { return animation; }
    public String getBlockTexture() { return blockTexture; }
    public Optional<String> getGlowTexture() { return Optional.ofNullable(glowTexture); }
    public Optional<String> getExtra() { return Optional.ofNullable(extra); }
}
