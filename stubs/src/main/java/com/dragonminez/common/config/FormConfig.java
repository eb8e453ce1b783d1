// Stand-in for DragonMineZ's com.dragonminez.common.config.FormConfig (DragonMineZ can't be had here).
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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

        /** A potion effect a form gives while it is active: the effect's id and its amplifier. */
        public static class MobEffectEntry {
            private String effect = "";
            private Integer amplifier = 0;

            public MobEffectEntry() {
            }

            public String getEffect() { return effect; }
            public void setEffect(String v) { effect = v; }
            public Integer getAmplifier() { return amplifier; }
            public void setAmplifier(Integer v) { amplifier = v; }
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

        private Integer auraLayer = 0;
        private Integer extraAuraLayer = 0;

        private String name = "";
        private String formCombo = "";
        private Integer levelRequisite = 0;
        private Integer requiredDMZLevel = 0;
        private String customModel = "";
        private Boolean keepBaseFormHeadBones = false;
        private Boolean hideTail = false;
        private String transformationAnimation = "";
        private String hairType = "";
        private String forcedHairCode = "";
        private String hairColor = "";
        private Boolean furUsesHairColor = false;
        private String eye1Color;
        private String eye2Color;
        private String bodyColor1;
        private String bodyColor2;
        private String bodyColor3;
        private String extraFormLayer = "";
        private String extraFormColor;
        private String auraColor;
        private OutlineShaderConfig outlineShader;
        private String auraType;
        private Integer unlockOnSkillLevel = 1;
        private Double unlockOnMastery;
        private Double maxMastery = 100.0;
        private Double masteryPerHitDealt = 0.0;
        private Double masteryPerHitReceived = 0.0;
        private Double passiveMasteryEveryFiveSeconds = 0.0;
        private Double instantTransformOnMastery;
        private Double allowFreeTransformOnMastery;
        private Boolean formStackable = false;
        private Double stackOnMastery;
        private List<String> incompatibleWith = new ArrayList<>();
        private List<String> shareMasteryWith = new ArrayList<>();
        private Double shareMasteryMultiplier = 1.0;
        private Double stackDrainMultiplier = 1.0;
        private Double maxCostMultiplier = 1.0;
        private Double energyDrain = 0.0;
        private Double staminaDrainMultiplier = 1.0;
        private Double otherworldTimeDrain = 1.0;
        private Double otherworldTimeDrainMastered = 1.0;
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
        private double speedMultiplier = 1.0;
        private Double attackSpeed = 1.0;
        private Double maxStatsMultiplier = 1.0;
        private double healthDrain = 0.0;
        private double staminaDrain = 0.0;
        /** Item id to how many are taken when the form is entered. */
        private Map<String, Integer> triggerItemCosts = new LinkedHashMap<>();
        /** Item id to how many are taken while the form lasts. */
        private Map<String, Integer> durationItemCosts = new LinkedHashMap<>();
        private List<MobEffectEntry> mobEffects = new ArrayList<>();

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
        public String getBodyColor1() { return bodyColor1; }
        public void setBodyColor1(String v) { bodyColor1 = v; }
        public String getBodyColor2() { return bodyColor2; }
        public void setBodyColor2(String v) { bodyColor2 = v; }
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
        public Integer getAuraLayer() { return auraLayer; }
        public void setAuraLayer(Integer v) { auraLayer = v; }
        public Integer getExtraAuraLayer() { return extraAuraLayer; }
        public void setExtraAuraLayer(Integer v) { extraAuraLayer = v; }
        public String getFormCombo() { return formCombo; }
        public void setFormCombo(String v) { formCombo = v; }
        public Integer getLevelRequisite() { return levelRequisite; }
        public void setLevelRequisite(Integer v) { levelRequisite = v; }
        public Integer getRequiredDMZLevel() { return requiredDMZLevel; }
        public void setRequiredDMZLevel(Integer v) { requiredDMZLevel = v; }
        public Boolean getKeepBaseFormHeadBones() { return keepBaseFormHeadBones; }
        public void setKeepBaseFormHeadBones(Boolean v) { keepBaseFormHeadBones = v; }
        public Boolean getHideTail() { return hideTail; }
        public void setHideTail(Boolean v) { hideTail = v; }
        public String getTransformationAnimation() { return transformationAnimation; }
        public void setTransformationAnimation(String v) { transformationAnimation = v; }
        public String getHairType() { return hairType; }
        public void setHairType(String v) { hairType = v; }
        public String getForcedHairCode() { return forcedHairCode; }
        public void setForcedHairCode(String v) { forcedHairCode = v; }
        public Boolean getFurUsesHairColor() { return furUsesHairColor; }
        public void setFurUsesHairColor(Boolean v) { furUsesHairColor = v; }
        public String getExtraFormLayer() { return extraFormLayer; }
        public void setExtraFormLayer(String v) { extraFormLayer = v; }
        public String getExtraFormColor() { return extraFormColor; }
        public void setExtraFormColor(String v) { extraFormColor = v; }
        public Double getMasteryPerHitDealt() { return masteryPerHitDealt; }
        public void setMasteryPerHitDealt(Double v) { masteryPerHitDealt = v; }
        public Double getMasteryPerHitReceived() { return masteryPerHitReceived; }
        public void setMasteryPerHitReceived(Double v) { masteryPerHitReceived = v; }
        public Double getInstantTransformOnMastery() { return instantTransformOnMastery; }
        public void setInstantTransformOnMastery(Double v) { instantTransformOnMastery = v; }
        public Double getAllowFreeTransformOnMastery() { return allowFreeTransformOnMastery; }
        public void setAllowFreeTransformOnMastery(Double v) { allowFreeTransformOnMastery = v; }
        public List<String> getIncompatibleWith() { return incompatibleWith; }
        public void setIncompatibleWith(List<String> v) { incompatibleWith = v; }
        public List<String> getShareMasteryWith() { return shareMasteryWith; }
        public void setShareMasteryWith(List<String> v) { shareMasteryWith = v; }
        public Double getShareMasteryMultiplier() { return shareMasteryMultiplier; }
        public void setShareMasteryMultiplier(Double v) { shareMasteryMultiplier = v; }
        public Double getStaminaDrainMultiplier() { return staminaDrainMultiplier; }
        public void setStaminaDrainMultiplier(Double v) { staminaDrainMultiplier = v; }
        public Double getOtherworldTimeDrain() { return otherworldTimeDrain; }
        public void setOtherworldTimeDrain(Double v) { otherworldTimeDrain = v; }
        public Double getOtherworldTimeDrainMastered() { return otherworldTimeDrainMastered; }
        public void setOtherworldTimeDrainMastered(Double v) { otherworldTimeDrainMastered = v; }
        public Double getAttackSpeed() { return attackSpeed; }
        public void setAttackSpeed(Double v) { attackSpeed = v; }
        public Double getMaxStatsMultiplier() { return maxStatsMultiplier; }
        public void setMaxStatsMultiplier(Double v) { maxStatsMultiplier = v; }
        public Map<String, Integer> getTriggerItemCosts() { return triggerItemCosts; }
        public void setTriggerItemCosts(Map<String, Integer> v) { triggerItemCosts = v; }
        public Map<String, Integer> getDurationItemCosts() { return durationItemCosts; }
        public void setDurationItemCosts(Map<String, Integer> v) { durationItemCosts = v; }
        public List<MobEffectEntry> getMobEffects() { return mobEffects; }
        public void setMobEffects(List<MobEffectEntry> v) { mobEffects = v; }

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
                case "SPD": return speedMultiplier;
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
                case "SPD": speedMultiplier = value; break;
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
