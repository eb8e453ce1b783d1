// Stand-in for DragonMineZ's com.dragonminez.common.config.FormConfig (DragonMineZ can't be had here).
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One form group as read from its JSON file (races/&lt;race&gt;/forms/&lt;group&gt;.json or forms/&lt;group&gt;.json
 * in config/dragonminez): group name, form type and the forms by key.
 */
public class FormConfig {
    public static final String CURRENT_VERSION = "2.3.0";

    /** The 3D aura of a form: core colour, size (x, y, z) and wave speed. */
    public static class Aura3DStyle {
        public static final Aura3DStyle DEFAULT = new Aura3DStyle("#FFFFFF", new Float[]{1.0F, 1.0F, 1.0F}, 1.0F);

        private String coreColor;
        private Float[] size;
        private Float waveSpeed;

        public Aura3DStyle() {
        }

        public Aura3DStyle(String coreColor, Float[] size, Float waveSpeed) {
            this.coreColor = coreColor;
            this.size = size;
            this.waveSpeed = waveSpeed;
        }

        public String getCoreColor() { return coreColor; }
        public Float[] getSize() { return size; }
        public Float getWaveSpeed() { return waveSpeed; }
    }

    static float[] rgbOf(String hex) {
        if (hex == null || hex.isEmpty()) return null;
        try {
            int v = Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16);
            return new float[]{((v >> 16) & 255) / 255F, ((v >> 8) & 255) / 255F, (v & 255) / 255F};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One form of a group. Field names are the JSON keys. */
    public static class FormData {
        /** The outline drawn around a transformed body. */
        public static class OutlineShaderConfig {
            private Boolean enabled = false;
            private String primaryColor = "#FFFFFF";
            private String secondaryColor = "#FFFFFF";
            private Float outlineThickness = 1.0F;
            private Float fireIntensity = 0.0F;
            private String colorMode = "pulse";
            private Float bodyGlow = 0.0F;

            public float getBodyGlow() { return bodyGlow == null ? 0.0F : bodyGlow; }

            public boolean isEnabled() { return Boolean.TRUE.equals(enabled); }
            public String getPrimaryColor() { return primaryColor; }
            public String getSecondaryColor() { return secondaryColor; }
            public float getOutlineThickness() { return outlineThickness == null ? 1.0F : outlineThickness; }
            public float getFireIntensity() { return fireIntensity == null ? 0.0F : fireIntensity; }
            public String getColorMode() { return colorMode; }
        }

        private String auraType3D;
        private String extraAuraType3D;
        private String extraAuraColor;
        private String extraAuraType;
        private Aura3DStyle aura3DStyle;
        private Aura3DStyle extraAura3DStyle;
        private Boolean hasLightnings = false;
        private String lightningColor;
        private String tintColor;
        private Float tintIntensity;

        private String name = "";
        private String customModel = "";
        private String hairColor;
        private String eye1Color;
        private String eye2Color;
        private String bodyColor;
        private String bodyColor3;
        private String auraColor;
        private OutlineShaderConfig outlineShader;
        private String auraType;
        private Integer unlockOnSkillLevel = 1;
        private Double unlockOnMastery;
        private Double maxMastery = 100.0;
        private Double passiveMasteryEveryFiveSeconds = 0.0;
        private Boolean formStackable = false;
        private Double stackOnMastery;
        private Double stackDrainMultiplier = 1.0;
        private Double maxCostMultiplier = 1.0;
        private Double energyDrain = 0.0;
        private String formRequisite;
        private String formRequisiteType;
        private String sagaRequisite;
        private Float[] modelScaling = {1.0F, 1.0F, 1.0F};
        private double strMultiplier = 1.0;
        private double skpMultiplier = 1.0;
        private double defMultiplier = 1.0;
        private double stmMultiplier = 1.0;
        private double vitMultiplier = 1.0;
        private double pwrMultiplier = 1.0;
        private double eneMultiplier = 1.0;
        private double spdMultiplier = 1.0;
        private double healthDrain = 0.0;
        private double staminaDrain = 0.0;

        public FormData() {
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getCustomModel() { return customModel; }
        public void setCustomModel(String v) { customModel = v; }
        public String getHairColor() { return hairColor; }
        public void setHairColor(String v) { hairColor = v; }
        public String getEye1Color() { return eye1Color; }
        public void setEye1Color(String v) { eye1Color = v; }
        public String getEye2Color() { return eye2Color; }
        public void setEye2Color(String v) { eye2Color = v; }
        public String getBodyColor() { return bodyColor; }
        public String getBodyColor3() { return bodyColor3; }
        public void setBodyColor3(String v) { bodyColor3 = v; }

        public float[] getRgbBodyColor3() {
            if (bodyColor3 == null || bodyColor3.isEmpty()) return null;
            try {
                int v = Integer.parseInt(bodyColor3.startsWith("#") ? bodyColor3.substring(1) : bodyColor3, 16);
                return new float[]{((v >> 16) & 255) / 255F, ((v >> 8) & 255) / 255F, (v & 255) / 255F};
            } catch (NumberFormatException e) {
                return null;
            }
        }
        public void setBodyColor(String v) { bodyColor = v; }
        public String getAuraColor() { return auraColor; }
        public void setAuraColor(String v) { auraColor = v; }
        public OutlineShaderConfig getOutlineShader() { return outlineShader; }
        public void setOutlineShader(OutlineShaderConfig v) { outlineShader = v; }
        public String getAuraType3D() { return auraType3D; }
        public String getExtraAuraType3D() { return extraAuraType3D; }
        public String getExtraAuraColor() { return extraAuraColor; }
        public String getExtraAuraType() { return extraAuraType; }
        public Aura3DStyle getExtraAura3DStyle() { return extraAura3DStyle; }
        public boolean getHasLightnings() { return Boolean.TRUE.equals(hasLightnings); }
        public String getLightningColor() { return lightningColor; }
        public String getTintColor() { return tintColor; }
        public Float getTintIntensity() { return tintIntensity; }
        public float[] getRgbHairColor() { return rgbOf(hairColor); }
        public float[] getRgbAuraColor() { return rgbOf(auraColor); }
        public Double getStrMultiplier() { return strMultiplier; }
        public String getAuraType() { return auraType; }
        public void setAuraType(String v) { auraType = v; }
        public Aura3DStyle getAura3DStyle() { return aura3DStyle; }
        public void setAura3DStyle(Aura3DStyle v) { aura3DStyle = v; }
        public Integer getUnlockOnSkillLevel() { return unlockOnSkillLevel; }
        public void setUnlockOnSkillLevel(Integer v) { unlockOnSkillLevel = v; }
        public Double getUnlockOnMastery() { return unlockOnMastery; }
        public void setUnlockOnMastery(Double v) { unlockOnMastery = v; }
        public Double getMaxMastery() { return maxMastery; }
        public void setMaxMastery(Double v) { maxMastery = v; }
        public Double getPassiveMasteryEveryFiveSeconds() { return passiveMasteryEveryFiveSeconds; }
        public void setPassiveMasteryEveryFiveSeconds(Double v) { passiveMasteryEveryFiveSeconds = v; }
        public Boolean getFormStackable() { return formStackable; }
        public void setFormStackable(Boolean v) { formStackable = v; }
        public Double getStackOnMastery() { return stackOnMastery; }
        public void setStackOnMastery(Double v) { stackOnMastery = v; }
        public Double getStackDrainMultiplier() { return stackDrainMultiplier; }
        public void setStackDrainMultiplier(Double v) { stackDrainMultiplier = v; }
        public Double getMaxCostMultiplier() { return maxCostMultiplier; }
        public void setMaxCostMultiplier(Double v) { maxCostMultiplier = v; }
        public Double getEnergyDrain() { return energyDrain; }
        public void setEnergyDrain(Double v) { energyDrain = v; }
        public String getFormRequisite() { return formRequisite; }
        public void setFormRequisite(String v) { formRequisite = v; }
        public String getFormRequisiteType() { return formRequisiteType; }
        public void setFormRequisiteType(String v) { formRequisiteType = v; }
        public String getSagaRequisite() { return sagaRequisite; }
        public void setSagaRequisite(String v) { sagaRequisite = v; }
        public Float[] getModelScaling() { return modelScaling; }
        public void setModelScaling(Float[] v) { modelScaling = v; }

        /** The multiplier of a stat key (STR, SKP, DEF/RES, STM, VIT, PWR, ENE, SPD, *_DRAIN). */
        public double getMultiplier(String stat) {
            switch (stat == null ? "" : stat.toUpperCase(Locale.ROOT)) {
                case "STR": return strMultiplier;
                case "SKP": return skpMultiplier;
                case "DEF": case "RES": return defMultiplier;
                case "STM": return stmMultiplier;
                case "VIT": return vitMultiplier;
                case "PWR": return pwrMultiplier;
                case "ENE": return eneMultiplier;
                case "SPD": return spdMultiplier;
                case "HP_DRAIN": return healthDrain;
                case "STM_DRAIN": return staminaDrain;
                case "ENE_DRAIN": return energyDrain == null ? 0.0 : energyDrain;
                default: return 1.0;
            }
        }

        public void setMultiplier(String stat, double value) {
            switch (stat == null ? "" : stat.toUpperCase(Locale.ROOT)) {
                case "STR": strMultiplier = value; break;
                case "SKP": skpMultiplier = value; break;
                case "DEF": case "RES": defMultiplier = value; break;
                case "STM": stmMultiplier = value; break;
                case "VIT": vitMultiplier = value; break;
                case "PWR": pwrMultiplier = value; break;
                case "ENE": eneMultiplier = value; break;
                case "SPD": spdMultiplier = value; break;
                default: break;
            }
        }
    }

    private String configVersion = CURRENT_VERSION;
    private String groupName = "";
    private String formType = "";
    private Map<String, FormData> forms = new LinkedHashMap<>();

    public FormConfig() {
    }

    public String getConfigVersion() { return configVersion; }
    public void setConfigVersion(String v) { configVersion = v; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String v) { groupName = v; }
    public String getFormType() { return formType; }
    public void setFormType(String v) { formType = v; }

    public Map<String, FormData> getForms() {
        if (forms == null) forms = new LinkedHashMap<>();
        return forms;
    }

    public void setForms(Map<String, FormData> forms) { this.forms = forms; }

    /** The form whose name matches (case-insensitive), else the one under that key. */
    public FormData getForm(String name) {
        if (name == null) return null;
        for (FormData f : getForms().values()) {
            if (f != null && name.equalsIgnoreCase(f.getName())) return f;
        }
        return getFormByKey(name);
    }

    public FormData getFormByKey(String key) {
        if (key == null) return null;
        FormData f = getForms().get(key);
        if (f != null) return f;
        for (Map.Entry<String, FormData> e : getForms().entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
        }
        return null;
    }
}
