/*
 * Renders both personal balls with one shared GeckoLib model and animation from the "dragonminez"
 * namespace. Each frame, the texture is picked from a two-by-seven table, with the row chosen by
 * the block's kind and the column by its STAR property.
 */
package com.nornelio.dmzsparking.dragonballs;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renderer der persönlichen Kapseln: Stern und Sorte wählen nur die Textur,
 * das Modell ist für alle gleich.
 */
public final class PersonalBallRenderer extends GeoBlockRenderer<PersonalBallBlockEntity> {

    private static final ResourceLocation MODEL = new ResourceLocation("dragonminez", "geo/block/dball.geo.json");
    private static final ResourceLocation ANIMATION = new ResourceLocation("dragonminez", "animations/block/dball.animation.json");
    private static final ResourceLocation[][] TEXTURES = new ResourceLocation[2][7];

    static {
        // Star number i is stored at index i - 1, so stars 1 to 7 fill slots 0 to 6.
        for (int i = 1; i <= 7; i++) {
            TEXTURES[0][i - 1] = new ResourceLocation("dmzsparking", "textures/block/black_star_dballblock" + i + ".png");
            TEXTURES[1][i - 1] = new ResourceLocation("dmzsparking", "textures/block/corrupted_dballblock" + i + ".png");
        }
    }

    public PersonalBallRenderer() {
        super(new GeoModel<PersonalBallBlockEntity>() {
            @Override
            public ResourceLocation getModelResource(PersonalBallBlockEntity be) {
                return MODEL;
            }

            @Override
            public ResourceLocation getTextureResource(PersonalBallBlockEntity be) {
                BlockState state = be.m_58900_();
                // Row 1 is used only for the CORRUPTED kind. Every other block, including one that
                // is not a PersonalBallBlock, uses row 0.
                int row = state.m_60734_() instanceof PersonalBallBlock b && b.kind == PersonalBalls.Kind.CORRUPTED ? 1 : 0;
                // A state without the STAR property falls back to star 1.
                int star = state.m_61138_(PersonalBallBlock.STAR) ? state.m_61143_(PersonalBallBlock.STAR) : 1;
                // For example, a corrupted ball at star 4 gives TEXTURES[1][3], which is
                // corrupted_dballblock4.png. This assumes the star lies between 1 and 7.
                return TEXTURES[row][star - 1];
            }

            @Override
            public ResourceLocation getAnimationResource(PersonalBallBlockEntity be) {
                return ANIMATION;
            }
        });
    }
}
