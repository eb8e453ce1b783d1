// Stand-in for DragonMineZ's com.dragonminez.common.config.RaceCharacterConfig (DragonMineZ can't be had here).
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** races/&lt;race&gt;/character.json: default looks and the race's form skills with their prices. */
public class RaceCharacterConfig {
    /** Price list of a form skill and whether it is bought from a master. */
    public static class FormSkillCost {
        private boolean buyFromMaster;
        private List<Integer> prices = new ArrayList<>();

        public FormSkillCost() {
        }

        public FormSkillCost(boolean buyFromMaster, List<Integer> prices) {
            this.buyFromMaster = buyFromMaster;
            this.prices = prices == null ? new ArrayList<>() : prices;
        }

        public boolean isBuyFromMaster() { return buyFromMaster; }
        public List<Integer> getPrices() { if (prices == null) prices = new ArrayList<>(); return prices; }
        public List<Integer> getCosts() { return getPrices(); }
    }

    private String race = "";
    private Boolean hasSaiyanTail = false;
    private Integer defaultHairType;
    private Integer defaultBodyType;
    private Integer defaultEyesType = 0;
    private Integer defaultNoseType = 0;
    private Integer defaultMouthType = 0;
    private Integer defaultTattooType = 0;
    private String defaultHairColor;
    private String defaultBodyColor;
    private String defaultBodyColor2;
    private String defaultBodyColor3;
    private String defaultEye1Color;
    private String defaultEye2Color;
    private Map<String, FormSkillCost> formSkillsCosts = new LinkedHashMap<>();
    private String racialSkill = "";

    /** The race's own skill (regeneration, absorption ...). */
    public String getRacialSkill() { return racialSkill; }

    public String getRace() { return race; }
    public void setRace(String race) { this.race = race; }
    public Boolean getHasSaiyanTail() { return hasSaiyanTail; }
    public void setHasSaiyanTail(Boolean v) { hasSaiyanTail = v; }
    public Integer getDefaultHairType() { return defaultHairType; }
    public Integer getDefaultBodyType() { return defaultBodyType; }
    public Integer getDefaultEyesType() { return defaultEyesType; }
    public Integer getDefaultNoseType() { return defaultNoseType; }
    public Integer getDefaultMouthType() { return defaultMouthType; }
    public Integer getDefaultTattooType() { return defaultTattooType; }
    public String getDefaultHairColor() { return defaultHairColor; }
    public String getDefaultBodyColor() { return defaultBodyColor; }
    public String getDefaultBodyColor2() { return defaultBodyColor2; }
    public String getDefaultBodyColor3() { return defaultBodyColor3; }
    public String getDefaultEye1Color() { return defaultEye1Color; }
    public String getDefaultEye2Color() { return defaultEye2Color; }

    public Map<String, FormSkillCost> getFormSkillsCosts() {
        if (formSkillsCosts == null) formSkillsCosts = new LinkedHashMap<>();
        return formSkillsCosts;
    }

    public List<String> getFormSkills() { return new ArrayList<>(getFormSkillsCosts().keySet()); }

    public boolean hasFormSkill(String skill) {
        return skill != null && getFormSkillsCosts().containsKey(skill.toLowerCase(Locale.ROOT));
    }

    public Integer[] getFormSkillTpCosts(String skill) {
        FormSkillCost c = skill == null ? null : getFormSkillsCosts().get(skill.toLowerCase(Locale.ROOT));
        return c == null ? null : c.getCosts().toArray(new Integer[0]);
    }

    public boolean isFormSkillBuyFromMaster(String skill) {
        FormSkillCost c = skill == null ? null : getFormSkillsCosts().get(skill.toLowerCase(Locale.ROOT));
        return c != null && c.isBuyFromMaster();
    }
}
