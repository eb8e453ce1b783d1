// Stand-in for DragonMineZ's com.dragonminez.common.stats.character.Character (DragonMineZ can't be had here).
package com.dragonminez.common.stats.character;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairStyleSlot;
import com.dragonminez.common.stats.extras.FormMasteries;
import com.dragonminez.common.stats.extras.FormsUsedBefore;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** Race, looks and forms of a player. */
public class Character {
    private String race = "human";
    private String gender = "male";
    private String characterClass = "warrior";
    private int bodyType;
    private int hairId;
    private int eyesType;
    private int noseType;
    private int mouthType;
    private int tattooType;
    private String bodyColor = "#FFD3B5";
    private String bodyColor2 = "#FFD3B5";
    private String bodyColor3 = "#FFD3B5";
    private String hairColor = "#000000";
    private String eye1Color = "#000000";
    private String eye2Color = "#000000";
    private String auraColor = "#FFFFFF";
    private float boobScale = 1.0F;
    private boolean armored;
    private boolean hasSaiyanTail;
    private boolean renderHairBase = true;
    private String activeHeadBone = "";
    private final Map<HairStyleSlot, CustomHair> hairStyles = new EnumMap<>(HairStyleSlot.class);

    private String selectedFormGroup = "";
    private String selectedForm = "";
    private String activeFormGroup = "";
    private String activeForm = "";
    private String selectedStackFormGroup = "";
    private String selectedStackForm = "";
    private String activeStackFormGroup = "";
    private String activeStackForm = "";
    private String previousFormGroup = "";
    private String previousForm = "";
    private String previousStackFormGroup = "";
    private String previousStackForm = "";

    private final FormMasteries formMasteries = new FormMasteries();
    private final FormMasteries stackFormMasteries = new FormMasteries();
    private final FormMasteries baseStackFormMasteries = new FormMasteries();
    private final FormsUsedBefore formsUsedBefore = new FormsUsedBefore();
    private final Map<String, MasterLocation> interactedMasters = new LinkedHashMap<>();
    private final Set<String> knownMinigames = new HashSet<>();
    private final Map<String, Integer> learnRuns = new HashMap<>();

    public String getRace() { return race; }
    public String getRaceName() { return race; }
    public void setRace(String race) { this.race = race == null ? "human" : race.toLowerCase(java.util.Locale.ROOT); }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getCharacterClass() { return characterClass; }
    public void setCharacterClass(String characterClass) { this.characterClass = characterClass; }
    public int getBodyType() { return bodyType; }
    public void setBodyType(int bodyType) { this.bodyType = bodyType; }
    public int getHairId() { return hairId; }
    public void setHairId(int hairId) { this.hairId = hairId; }
    public int getEyesType() { return eyesType; }
    public void setEyesType(int v) { this.eyesType = v; }
    public int getNoseType() { return noseType; }
    public void setNoseType(int v) { this.noseType = v; }
    public int getMouthType() { return mouthType; }
    public void setMouthType(int v) { this.mouthType = v; }
    public int getTattooType() { return tattooType; }
    public void setTattooType(int v) { this.tattooType = v; }
    public String getBodyColor() { return bodyColor; }
    public void setBodyColor(String v) { this.bodyColor = v; }
    public String getBodyColor2() { return bodyColor2; }
    public void setBodyColor2(String v) { this.bodyColor2 = v; }
    public String getBodyColor3() { return bodyColor3; }
    public void setBodyColor3(String v) { this.bodyColor3 = v; }
    public String getHairColor() { return hairColor; }
    public void setHairColor(String v) { this.hairColor = v; }
    public String getEye1Color() { return eye1Color; }
    public void setEye1Color(String v) { this.eye1Color = v; }
    public String getEye2Color() { return eye2Color; }
    public void setEye2Color(String v) { this.eye2Color = v; }
    public String getAuraColor() { return auraColor; }
    public void setAuraColor(String v) { this.auraColor = v; }
    public float getBoobScale() { return boobScale; }
    public void setBoobScale(float v) { this.boobScale = v; }
    public boolean isArmored() { return armored; }
    public void setArmored(boolean v) { this.armored = v; }
    public boolean isHasSaiyanTail() { return hasSaiyanTail; }
    public void setHasSaiyanTail(boolean v) { this.hasSaiyanTail = v; }
    public boolean rendersHairBase() { return renderHairBase; }
    public void setRenderHairBase(boolean v) { this.renderHairBase = v; }
    public String getActiveHeadBone() { return activeHeadBone; }
    public void setActiveHeadBone(String v) { this.activeHeadBone = v; }
    public CustomHair getHairStyle(HairStyleSlot slot) { return hairStyles.get(slot); }
    public void setHairStyle(HairStyleSlot slot, CustomHair hair) { if (hair == null) hairStyles.remove(slot); else hairStyles.put(slot, hair); }
    public void clearHairStyles() { hairStyles.clear(); }

    /** The key the renderer picks its model logic by: race and gender. */
    public String getRenderLogicKey() { return race + "_" + gender; }

    public String getActiveAuraColor() {
        FormConfig.FormData form = getActiveFormData();
        return form != null && form.getAuraColor() != null ? form.getAuraColor() : auraColor;
    }

    private static float[] rgb(String hex) {
        if (hex == null) return null;
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        try {
            int v = Integer.parseInt(h, 16);
            return new float[]{((v >> 16) & 255) / 255F, ((v >> 8) & 255) / 255F, (v & 255) / 255F};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public float[] getRgbAuraColor() { return rgb(getActiveAuraColor()); }
    public float[] getRgbHairColor() { return rgb(hairColor); }
    public float[] getRgbBodyColor() { return rgb(bodyColor); }

    public Float[] getResolvedModelScaling() {
        return getModelScalingFor(getActiveFormData(), getActiveStackFormData());
    }

    /** The model's scaling in a form and stack form: the form's, else normal. */
    public Float[] getModelScalingFor(FormConfig.FormData form, FormConfig.FormData stack) {
        Float[] scale = form != null ? form.getModelScaling() : null;
        return scale != null ? scale.clone() : new Float[]{1.0F, 1.0F, 1.0F};
    }

    // ---- forms ----
    public String getSelectedFormGroup() { return selectedFormGroup; }
    public void setSelectedFormGroup(String v) { this.selectedFormGroup = v == null ? "" : v; }
    public String getSelectedForm() { return selectedForm; }
    public void setSelectedForm(String v) { this.selectedForm = v == null ? "" : v; }
    public String getSelectedStackFormGroup() { return selectedStackFormGroup; }
    public void setSelectedStackFormGroup(String v) { this.selectedStackFormGroup = v == null ? "" : v; }
    public String getSelectedStackForm() { return selectedStackForm; }
    public void setSelectedStackForm(String v) { this.selectedStackForm = v == null ? "" : v; }
    public String getActiveFormGroup() { return activeFormGroup; }
    public String getActiveForm() { return activeForm; }
    public String getActiveStackFormGroup() { return activeStackFormGroup; }
    public String getActiveStackForm() { return activeStackForm; }
    public String getPreviousFormGroup() { return previousFormGroup; }
    public String getPreviousForm() { return previousForm; }
    public String getPreviousStackFormGroup() { return previousStackFormGroup; }
    public String getPreviousStackForm() { return previousStackForm; }

    public boolean hasActiveForm() { return !activeFormGroup.isEmpty() && !activeForm.isEmpty(); }
    public boolean hasActiveStackForm() { return !activeStackFormGroup.isEmpty() && !activeStackForm.isEmpty(); }

    public void setActiveForm(String group, String form) {
        if (hasActiveForm()) { previousFormGroup = activeFormGroup; previousForm = activeForm; }
        activeFormGroup = group == null ? "" : group;
        activeForm = form == null ? "" : form;
        if (!activeForm.isEmpty()) formsUsedBefore.putForm(activeFormGroup, activeForm);
    }

    public void setActiveStackForm(String group, String form) {
        if (hasActiveStackForm()) { previousStackFormGroup = activeStackFormGroup; previousStackForm = activeStackForm; }
        activeStackFormGroup = group == null ? "" : group;
        activeStackForm = form == null ? "" : form;
    }

    public void clearActiveForm() { setActiveForm("", ""); }
    /** Leaves the active form; for a server player DMZEvent.FormChangeEvent (not a transform) is posted. */
    public void clearActiveForm(Player player) {
        boolean had = hasActiveForm();
        String oldGroup = activeFormGroup;
        String oldForm = activeForm;
        clearActiveForm();
        if (had && player instanceof net.minecraft.server.level.ServerPlayer sp) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new com.dragonminez.common.events.DMZEvent.FormChangeEvent(sp, oldGroup, oldForm, "", "", false));
        }
    }
    public void clearActiveStackForm() { setActiveStackForm("", ""); }
    public void clearActiveStackForm(Player player) { clearActiveStackForm(); }
    public void clearPreviousFormRecord() { previousFormGroup = ""; previousForm = ""; }
    public void clearPreviousStackFormRecord() { previousStackFormGroup = ""; previousStackForm = ""; }

    public FormConfig.FormData getActiveFormData() {
        return hasActiveForm() ? ConfigManager.getForm(race, activeFormGroup, activeForm) : null;
    }

    public FormConfig.FormData getActiveStackFormData() {
        return hasActiveStackForm() ? ConfigManager.getStackForm(activeStackFormGroup, activeStackForm) : null;
    }

    public FormMasteries getFormMasteries() { return formMasteries; }
    public FormMasteries getStackFormMasteries() { return stackFormMasteries; }
    public FormMasteries getBaseStackFormMasteries() { return baseStackFormMasteries; }
    public FormsUsedBefore getFormsUsedBefore() { return formsUsedBefore; }

    /** Adds mastery to a form, stack forms going to the stack masteries, capped at the form's maximum. */
    public void gainMastery(String group, String form, double amount) {
        boolean stack = ConfigManager.getStackFormGroup(group) != null
                && ConfigManager.getFormGroup(race, group) == null;
        FormConfig.FormData data = stack ? ConfigManager.getStackForm(group, form) : ConfigManager.getForm(race, group, form);
        double max = data != null && data.getMaxMastery() != null ? data.getMaxMastery() : 100.0;
        (stack ? stackFormMasteries : formMasteries).addMastery(group, form, amount, max);
    }

    // ---- masters and minigames ----
    public Map<String, MasterLocation> getInteractedMasters() { return interactedMasters; }

    public void addInteractedMaster(String id, String name, String dimension, net.minecraft.core.BlockPos pos) {
        interactedMasters.put(id, new MasterLocation(id, name, dimension, pos));
    }

    public void removeInteractedMaster(String id) { interactedMasters.remove(id); }

    public boolean isMinigameKnown(String game) { return knownMinigames.contains(game); }
    public void setMinigameKnown(String game, boolean known) { if (known) knownMinigames.add(game); else knownMinigames.remove(game); }
    public int getLearnRunsFor(String game) { return learnRuns.getOrDefault(game, 0); }
    public void addLearnRun(String game) { learnRuns.merge(game, 1, Integer::sum); }

    // ---- appearance snapshot ----
    public void saveAppearance(CompoundTag tag) {
        tag.m_128359_("race", race);
        tag.m_128359_("gender", gender);
        tag.m_128405_("bodyType", bodyType);
        tag.m_128405_("hairId", hairId);
        tag.m_128359_("bodyColor", bodyColor);
        tag.m_128359_("bodyColor2", bodyColor2);
        tag.m_128359_("bodyColor3", bodyColor3);
        tag.m_128359_("hairColor", hairColor);
        tag.m_128359_("eye1Color", eye1Color);
        tag.m_128359_("eye2Color", eye2Color);
        tag.m_128359_("auraColor", auraColor);
    }

    public void loadAppearance(CompoundTag tag) {
        if (tag == null) return;
        race = tag.m_128461_("race");
        gender = tag.m_128461_("gender");
        bodyType = tag.m_128451_("bodyType");
        hairId = tag.m_128451_("hairId");
        bodyColor = tag.m_128461_("bodyColor");
        bodyColor2 = tag.m_128461_("bodyColor2");
        bodyColor3 = tag.m_128461_("bodyColor3");
        hairColor = tag.m_128461_("hairColor");
        eye1Color = tag.m_128461_("eye1Color");
        eye2Color = tag.m_128461_("eye2Color");
        auraColor = tag.m_128461_("auraColor");
    }

    /** Everything of the character, as NBT: the appearance, then class, looks, forms, masteries, masters met and minigames. */
    public void save(CompoundTag tag) {
        saveAppearance(tag);
        tag.m_128359_("class", characterClass);
        tag.m_128405_("eyesType", eyesType);
        tag.m_128405_("noseType", noseType);
        tag.m_128405_("mouthType", mouthType);
        tag.m_128405_("tattooType", tattooType);
        tag.m_128350_("boobScale", boobScale);
        tag.m_128379_("armored", armored);
        tag.m_128379_("tail", hasSaiyanTail);
        tag.m_128379_("renderHairBase", renderHairBase);
        tag.m_128359_("activeHeadBone", activeHeadBone);
        CompoundTag hair = new CompoundTag();
        hairStyles.forEach((slot, style) -> hair.m_128359_(slot.name(), com.dragonminez.common.hair.HairCodec.toCode(style)));
        tag.m_128365_("hairStyles", hair);
        String[] forms = {selectedFormGroup, selectedForm, activeFormGroup, activeForm, selectedStackFormGroup, selectedStackForm,
                activeStackFormGroup, activeStackForm, previousFormGroup, previousForm, previousStackFormGroup, previousStackForm};
        for (int i = 0; i < forms.length; i++) tag.m_128359_(FORM_KEYS[i], forms[i]);
        tag.m_128365_("formMasteries", formMasteries.save());
        tag.m_128365_("stackFormMasteries", stackFormMasteries.save());
        tag.m_128365_("baseStackFormMasteries", baseStackFormMasteries.save());
        tag.m_128365_("formsUsedBefore", formsUsedBefore.save());
        net.minecraft.nbt.ListTag masters = new net.minecraft.nbt.ListTag();
        for (MasterLocation m : interactedMasters.values()) {
            CompoundTag one = new CompoundTag();
            one.m_128359_("id", m.getMasterId());
            one.m_128359_("name", m.getDisplayName() == null ? "" : m.getDisplayName());
            one.m_128359_("dimension", m.getDimension() == null ? "" : m.getDimension());
            if (m.getPos() != null) one.m_128356_("pos", m.getPos().m_121878_());
            masters.add(one);
        }
        tag.m_128365_("interactedMasters", masters);
        net.minecraft.nbt.ListTag games = new net.minecraft.nbt.ListTag();
        knownMinigames.forEach(game -> games.add(net.minecraft.nbt.StringTag.m_129297_(game)));
        tag.m_128365_("knownMinigames", games);
        CompoundTag runs = new CompoundTag();
        learnRuns.forEach(runs::m_128405_);
        tag.m_128365_("learnRuns", runs);
    }

    /** Reads what {@link #save} wrote. */
    public void load(CompoundTag tag) {
        loadAppearance(tag);
        characterClass = tag.m_128461_("class");
        eyesType = tag.m_128451_("eyesType");
        noseType = tag.m_128451_("noseType");
        mouthType = tag.m_128451_("mouthType");
        tattooType = tag.m_128451_("tattooType");
        boobScale = tag.m_128441_("boobScale") ? tag.m_128457_("boobScale") : 1.0F;
        armored = tag.m_128471_("armored");
        hasSaiyanTail = tag.m_128471_("tail");
        renderHairBase = !tag.m_128441_("renderHairBase") || tag.m_128471_("renderHairBase");
        activeHeadBone = tag.m_128461_("activeHeadBone");
        hairStyles.clear();
        CompoundTag hair = tag.m_128469_("hairStyles");
        for (String slot : hair.m_128431_()) {
            CustomHair style = com.dragonminez.common.hair.HairCodec.fromCode(hair.m_128461_(slot));
            if (style != null) hairStyles.put(HairStyleSlot.valueOf(slot), style);
        }
        String[] forms = new String[FORM_KEYS.length];
        for (int i = 0; i < forms.length; i++) forms[i] = tag.m_128461_(FORM_KEYS[i]);
        selectedFormGroup = forms[0]; selectedForm = forms[1]; activeFormGroup = forms[2]; activeForm = forms[3];
        selectedStackFormGroup = forms[4]; selectedStackForm = forms[5]; activeStackFormGroup = forms[6]; activeStackForm = forms[7];
        previousFormGroup = forms[8]; previousForm = forms[9]; previousStackFormGroup = forms[10]; previousStackForm = forms[11];
        formMasteries.load(tag.m_128469_("formMasteries"));
        stackFormMasteries.load(tag.m_128469_("stackFormMasteries"));
        baseStackFormMasteries.load(tag.m_128469_("baseStackFormMasteries"));
        formsUsedBefore.load(tag.m_128469_("formsUsedBefore"));
        interactedMasters.clear();
        net.minecraft.nbt.ListTag masters = tag.m_128437_("interactedMasters", 10);
        for (int i = 0; i < masters.size(); i++) {
            CompoundTag one = masters.m_128728_(i);
            interactedMasters.put(one.m_128461_("id"), new MasterLocation(one.m_128461_("id"), one.m_128461_("name"),
                    one.m_128461_("dimension"), one.m_128441_("pos") ? net.minecraft.core.BlockPos.m_122022_(one.m_128454_("pos")) : null));
        }
        knownMinigames.clear();
        net.minecraft.nbt.ListTag games = tag.m_128437_("knownMinigames", 8);
        for (int i = 0; i < games.size(); i++) knownMinigames.add(games.m_128778_(i));
        learnRuns.clear();
        CompoundTag runs = tag.m_128469_("learnRuns");
        for (String game : runs.m_128431_()) learnRuns.put(game, runs.m_128451_(game));
    }

    /** The keys of the selected, active and previous forms and stack forms, in {@link #save}'s order. */
    private static final String[] FORM_KEYS = {"formGroup", "form", "activeFormGroup", "activeForm", "stackFormGroup", "stackForm",
            "activeStackFormGroup", "activeStackForm", "previousFormGroup", "previousForm", "previousStackFormGroup", "previousStackForm"};

    public void copyFrom(Character o) {
        CompoundTag look = new CompoundTag();
        o.saveAppearance(look);
        loadAppearance(look);
        characterClass = o.characterClass; eyesType = o.eyesType; noseType = o.noseType; mouthType = o.mouthType;
        tattooType = o.tattooType; boobScale = o.boobScale; armored = o.armored; hasSaiyanTail = o.hasSaiyanTail;
        renderHairBase = o.renderHairBase; activeHeadBone = o.activeHeadBone;
        hairStyles.clear(); hairStyles.putAll(o.hairStyles);
        selectedFormGroup = o.selectedFormGroup; selectedForm = o.selectedForm;
        activeFormGroup = o.activeFormGroup; activeForm = o.activeForm;
        selectedStackFormGroup = o.selectedStackFormGroup; selectedStackForm = o.selectedStackForm;
        activeStackFormGroup = o.activeStackFormGroup; activeStackForm = o.activeStackForm;
        previousFormGroup = o.previousFormGroup; previousForm = o.previousForm;
        previousStackFormGroup = o.previousStackFormGroup; previousStackForm = o.previousStackForm;
        formMasteries.copyFrom(o.formMasteries);
        stackFormMasteries.copyFrom(o.stackFormMasteries);
        baseStackFormMasteries.copyFrom(o.baseStackFormMasteries);
        formsUsedBefore.copyFrom(o.formsUsedBefore);
        interactedMasters.clear(); interactedMasters.putAll(o.interactedMasters);
        knownMinigames.clear(); knownMinigames.addAll(o.knownMinigames);
        learnRuns.clear(); learnRuns.putAll(o.learnRuns);
    }
}
