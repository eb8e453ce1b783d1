// Stand-in for DragonMineZ's com.dragonminez.common.config.GeneralUserConfig (DragonMineZ can't be had here).
package com.dragonminez.common.config;

/** Client-side options of DragonMineZ (general-user.json); a new instance holds the defaults. */
public class GeneralUserConfig {
    private Boolean alwaysVisibleHudValues = false;
    private Boolean hideHudNumbers = false;
    private Boolean partyMarkers = true;
    private Boolean showAccumulativeDamage = true;
    private Boolean advancedDescription = false;
    private Boolean advancedDescriptionPercentage = false;
    private Boolean hexagonStatsDisplay = true;
    private Float menuScaleMultiplier = 1.0F;
    private Float utilityMenuScaleMultiplier = 1.0F;
    private Boolean tutorialsEnabled = true;
    private Boolean cameraMovementDuringFlight = true;
    private Float flightTurnSensitivity = 1.0F;
    private Boolean reserveFirstHotbarSlot = false;
    private Boolean aura3DPersonal = true;
    private String aura3DStyle = "default";
    private Boolean aura3DEntities = true;
    private Boolean transformationOutlines = true;
    private Boolean impactFramesEnabled = true;
    private Boolean firstPersonAnimated = true;
    private Boolean taiyokenInvertPalette = false;
    private Integer kiSoundVolume = 100;
    private Float overShoulderBack = 3.0F;
    private Float overShoulderUp = 0.3F;
    private Float overShoulderSide = 0.8F;
    private Float overShoulderSmoothing = 0.25F;
    private Boolean overShoulderLeft = false;
    private Integer overShoulderMode = 0;

    public boolean getOverShoulderLeft() { return Boolean.TRUE.equals(overShoulderLeft); }
    public void setOverShoulderLeft(boolean v) { overShoulderLeft = v; }
    public int getOverShoulderMode() { return overShoulderMode == null ? 0 : overShoulderMode; }
    public void setOverShoulderMode(int v) { overShoulderMode = v; }

    public Boolean getAlwaysVisibleHudValues() { return alwaysVisibleHudValues; }
    public void setAlwaysVisibleHudValues(Boolean v) { alwaysVisibleHudValues = v; }
    public Boolean getHideHudNumbers() { return hideHudNumbers; }
    public void setHideHudNumbers(Boolean v) { hideHudNumbers = v; }
    public Boolean getPartyMarkers() { return partyMarkers; }
    public void setPartyMarkers(Boolean v) { partyMarkers = v; }
    public Boolean getShowAccumulativeDamage() { return showAccumulativeDamage; }
    public void setShowAccumulativeDamage(Boolean v) { showAccumulativeDamage = v; }
    public Boolean getAdvancedDescription() { return advancedDescription; }
    public void setAdvancedDescription(Boolean v) { advancedDescription = v; }
    public Boolean getAdvancedDescriptionPercentage() { return advancedDescriptionPercentage; }
    public void setAdvancedDescriptionPercentage(Boolean v) { advancedDescriptionPercentage = v; }
    public Boolean getHexagonStatsDisplay() { return hexagonStatsDisplay; }
    public void setHexagonStatsDisplay(Boolean v) { hexagonStatsDisplay = v; }
    public Float getMenuScaleMultiplier() { return menuScaleMultiplier; }
    public void setMenuScaleMultiplier(Float v) { menuScaleMultiplier = v; }
    public Float getUtilityMenuScaleMultiplier() { return utilityMenuScaleMultiplier; }
    public void setUtilityMenuScaleMultiplier(Float v) { utilityMenuScaleMultiplier = v; }
    public Boolean getTutorialsEnabled() { return tutorialsEnabled; }
    public void setTutorialsEnabled(Boolean v) { tutorialsEnabled = v; }
    public Boolean getCameraMovementDuringFlight() { return cameraMovementDuringFlight; }
    public void setCameraMovementDuringFlight(Boolean v) { cameraMovementDuringFlight = v; }
    public Float getFlightTurnSensitivity() { return flightTurnSensitivity; }
    public void setFlightTurnSensitivity(Float v) { flightTurnSensitivity = v; }
    public boolean isReserveFirstHotbarSlot() { return Boolean.TRUE.equals(reserveFirstHotbarSlot); }
    public void setReserveFirstHotbarSlot(boolean v) { reserveFirstHotbarSlot = v; }
    public Boolean getAura3DPersonal() { return aura3DPersonal; }
    public void setAura3DPersonal(Boolean v) { aura3DPersonal = v; }
    public String getAura3DStyle() { return aura3DStyle; }
    public void setAura3DStyle(String v) { aura3DStyle = v; }
    public Boolean getAura3DEntities() { return aura3DEntities; }
    public void setAura3DEntities(Boolean v) { aura3DEntities = v; }
    public Boolean getTransformationOutlines() { return transformationOutlines; }
    public void setTransformationOutlines(Boolean v) { transformationOutlines = v; }
    public boolean isImpactFramesEnabled() { return Boolean.TRUE.equals(impactFramesEnabled); }
    public void setImpactFramesEnabled(Boolean v) { impactFramesEnabled = v; }
    public Boolean getFirstPersonAnimated() { return firstPersonAnimated; }
    public void setFirstPersonAnimated(Boolean v) { firstPersonAnimated = v; }
    public Boolean getTaiyokenInvertPalette() { return taiyokenInvertPalette; }
    public void setTaiyokenInvertPalette(Boolean v) { taiyokenInvertPalette = v; }
    public Integer getKiSoundVolume() { return kiSoundVolume; }
    public void setKiSoundVolume(Integer v) { kiSoundVolume = v; }
    public Float getOverShoulderBack() { return overShoulderBack; }
    public void setOverShoulderBack(Float v) { overShoulderBack = v; }
    public Float getOverShoulderUp() { return overShoulderUp; }
    public void setOverShoulderUp(Float v) { overShoulderUp = v; }
    public Float getOverShoulderSide() { return overShoulderSide; }
    public void setOverShoulderSide(Float v) { overShoulderSide = v; }
    public Float getOverShoulderSmoothing() { return overShoulderSmoothing; }
    public void setOverShoulderSmoothing(Float v) { overShoulderSmoothing = v; }
}
