// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.TechniqueDraft (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character;

/** A ki technique being designed in the technique creator. */
public class TechniqueDraft {
    private String name = "";
    private String type = "blast";
    private String color = "#FFFFFF";
    private int power = 1;

    public static TechniqueDraft create() {
        return new TechniqueDraft();
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name == null ? "" : name; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getColor() { return color; }

    public void setColor(String color) { this.color = color; }

    public int getPower() { return power; }

    public void setPower(int power) { this.power = Math.max(1, power); }
}
