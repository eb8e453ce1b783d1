// Stand-in for DragonMineZ's com.dragonminez.client.gui.hud.layout.HudElement (DragonMineZ can't be had here).
package com.dragonminez.client.gui.hud.layout;

/** The HUD's elements, with their default anchor (fractions of the screen) and size in pixels. */
public enum HudElement {
    MAIN(0f, 0f, 8, 8, 140, 44, false),
    RAGE(0f, 0f, 150, 8, 12, 44, false),
    PARTY(0f, 0.3f, 8, 0, 110, 60, false),
    SKILL_1(0.5f, 1f, -86, -60, 40, 14, true),
    SKILL_2(0.5f, 1f, -43, -60, 40, 14, true),
    SKILL_3(0.5f, 1f, 3, -60, 40, 14, true),
    SKILL_4(0.5f, 1f, 46, -60, 40, 14, true);

    private final float anchorX;
    private final float anchorY;
    private final int offsetX;
    private final int offsetY;
    private final int width;
    private final int height;
    private final boolean skill;

    HudElement(float anchorX, float anchorY, int offsetX, int offsetY, int width, int height, boolean skill) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.skill = skill;
    }

    public boolean isSkill() { return skill; }

    public float anchorX() { return anchorX; }

    public float anchorY() { return anchorY; }

    public int offsetX() { return offsetX; }

    public int offsetY() { return offsetY; }

    public int width() { return width; }

    public int height() { return height; }
}
