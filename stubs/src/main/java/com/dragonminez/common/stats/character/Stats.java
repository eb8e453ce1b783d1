// Stand-in for DragonMineZ's com.dragonminez.common.stats.character.Stats (DragonMineZ can't be had here).
package com.dragonminez.common.stats.character;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

/** The six trained stats of a player. Keys: STR, SKP, RES, VIT, PWR, ENE. */
public class Stats {
    public static final String[] KEYS = {"STR", "SKP", "RES", "VIT", "PWR", "ENE"};

    private Player player;
    private int strength = 5;
    private int strikePower = 5;
    private int resistance = 5;
    private int vitality = 5;
    private int kiPower = 5;
    private int energy = 5;

    public Player getPlayer() { return player; }
    public void setPlayer(Player player) { this.player = player; }
    public int getStrength() { return strength; }
    public void setStrength(int v) { strength = v; }
    public int getStrikePower() { return strikePower; }
    public void setStrikePower(int v) { strikePower = v; }
    public int getResistance() { return resistance; }
    public void setResistance(int v) { resistance = v; }
    public int getVitality() { return vitality; }
    public void setVitality(int v) { vitality = v; }
    public int getKiPower() { return kiPower; }
    public void setKiPower(int v) { kiPower = v; }
    public int getEnergy() { return energy; }
    public void setEnergy(int v) { energy = v; }

    public int getStat(String key) {
        switch (key == null ? "" : key.toUpperCase(java.util.Locale.ROOT)) {
            case "STR": case "STRENGTH": return strength;
            case "SKP": case "STRIKE_POWER": case "STRIKEPOWER": return strikePower;
            case "RES": case "DEF": case "RESISTANCE": return resistance;
            case "VIT": case "VITALITY": return vitality;
            case "PWR": case "KI_POWER": case "KIPOWER": return kiPower;
            case "ENE": case "ENERGY": return energy;
            default: return 0;
        }
    }

    public void setStat(String key, int value) {
        switch (key == null ? "" : key.toUpperCase(java.util.Locale.ROOT)) {
            case "STR": case "STRENGTH": strength = value; break;
            case "SKP": case "STRIKE_POWER": case "STRIKEPOWER": strikePower = value; break;
            case "RES": case "DEF": case "RESISTANCE": resistance = value; break;
            case "VIT": case "VITALITY": vitality = value; break;
            case "PWR": case "KI_POWER": case "KIPOWER": kiPower = value; break;
            case "ENE": case "ENERGY": energy = value; break;
            default: break;
        }
    }

    public void addStat(String key, int amount) { setStat(key, getStat(key) + amount); }

    public int getTotalStats() { return strength + strikePower + resistance + vitality + kiPower + energy; }

    public Map<String, Integer> asMap() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String k : KEYS) out.put(k, getStat(k));
        return out;
    }

    public void copyFrom(Stats o) {
        strength = o.strength; strikePower = o.strikePower; resistance = o.resistance;
        vitality = o.vitality; kiPower = o.kiPower; energy = o.energy;
    }
}
