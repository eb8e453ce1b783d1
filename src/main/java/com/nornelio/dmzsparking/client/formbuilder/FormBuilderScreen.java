/*
 * Lets a player edit DragonMineZ form definitions on the client, with each change written straight
 * into the loaded FormData, and sends save and create requests to the server. open builds the list
 * of race and stack forms and creates the screen. The first widget build makes that screen
 * `current` and calls bind, which wraps the form in a FormBuilderFields.Live, keeps its loaded
 * JSON as `start`, and replays any draft into `working`. Each edit changes `working` first and
 * then pushes it into the live form, and release puts the live form back and stores the diff as a
 * draft. Requests go out through send, and answers come back through the static receive into
 * `info`. tick rebinds through reloadForms whenever the loaded FormData object has been replaced.
 */
package com.nornelio.dmzsparking.client.formbuilder;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.logging.LogUtils;
import com.nornelio.dmzsparking.client.FormLookOverlay;
import com.nornelio.dmzsparking.client.FormPreviewScreen;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.form.builder.FormBuilderFields;
import com.nornelio.dmzsparking.form.builder.FormBuilderNet;
import com.nornelio.dmzsparking.form.builder.FormBuilderStore;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * The form editor.
 *
 *  - left: the field list of the current group; click a row and the value box below takes it;
 *    +/- step the value (Shift: bigger steps), "d" and "Default" put it back to DragonMineZ' default.
 *    Colour fields get a picker (click the square = saturation and brightness, click the bar = hue).
 *  - middle: your character wearing the chosen form (or before/after side by side); the view button
 *    switches to the real world in third person instead.
 *  - right: arrows to switch between the forms of this client, then the SAVE block (save in your own
 *    group or save the look as an override, restore the original, discard), the CREATE block (new form,
 *    new group, rename group, move up/down) and the JSON block (export to the clipboard and to
 *    config/dmzsparking/formbuilder/export, import from the clipboard).
 *
 * Edits apply at once to DragonMineZ' loaded form and are put back when the editor closes; unsaved edits
 * stay as a draft until logging out. Every failure inside the editor is caught, logged and shown.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class FormBuilderScreen extends Screen {

    /** One selectable form: the group on screen plus whether it is a race or a stack form group. */
    private record Entry(String group, String form, boolean stack) {
        /**
         * Joins group and form with a dot. indexOf matches this "group.form" string ignoring case,
         * wantKey and the chat messages use it, and draftKey prefixes it with the race or "*".
         */
        String key() {
            return group + "." + form;
        }
    }

    /** The confirmation dialog that is open, if any. */
    private enum Ask {
        /**
         * No dialog is open, so the CREATE and JSON blocks show. Any other value hides them, and
         * refresh shows the name box, choice, confirm and back widgets in their place.
         */
        NONE,
        SAVE,
        RESTORE,
        DISCARD,
        NEW_FORM,
        NEW_GROUP,
        RENAME
    }

    /**
     * Logs contained failures; guard and the figure use REPORTED so each distinct failure is
     * logged only once.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Serialises request payloads in send and turns the default Aura3DStyle into a JSON tree in
     * ritualStyle.
     */
    private static final Gson GSON = new Gson();

    /** Height of one field row. */
    private static final int ROW = 11;

    // ---- session state (survives closing and reopening) -------

    /** Unsaved field edits per form, "race|group.form" / "*|group.form". */
    private static final Map<String, JsonObject> DRAFTS = new HashMap<>();

    /** Contained failures already logged once (the figure can fail every frame). */
    private static final Set<String> REPORTED = new HashSet<>();

    /** The one open editor (the server's answers reach it through this). */
    private static FormBuilderScreen current;

    /** What the server last said: its capabilities and the answer to the last request. */
    private static JsonObject info = new JsonObject();

    // ---- editor state (per open) ---------------------------------------------------------------

    private List<Entry> entries;
    /**
     * Lower-cased race name, taken once in open. It is empty for a character without race, and
     * then entriesFor lists stack forms only.
     */
    private final String race;
    /**
     * Index into entries. entry() wraps it with floorMod, so a value left over from a longer list
     * still selects an entry.
     */
    private int entryIndex;

    /**
     * tick compares this reference with a fresh lookUp. When DragonMineZ replaces the object,
     * reloadForms rebinds the form.
     */
    private FormConfig.FormData data;                 // the live form of the middle column
    /**
     * Set only by bind and never edited afterwards, so changes(start, working) is always the
     * unsaved diff.
     */
    private JsonObject start;                        // its original, as JSON
    private JsonObject working;                      // start with the edits applied - what diffs, saves and the draft carry
    private FormBuilderFields.Live live;             // applies every edit to the live config object

    /**
     * Built by allForms() on first use for the values a CHOICE field steps through. reloadForms
     * sets it back to null so it is rebuilt from the new config.
     */
    private List<JsonObject> allForms;               // lazy: every loaded form as JSON

    /**
     * Holds the names from FormBuilderFields.GROUPS that contain at least one spec, in that order.
     * groupIndex picks the page listed on the left.
     */
    private final List<String> groups = new ArrayList<>();
    private int groupIndex;
    /**
     * The mouse wheel moves this without bounds, and drawRows clamps it before each frame uses it.
     */
    private int scroll;                              // first visible row

    /**
     * The field that the value box, the Default button and the colour picker act on. listBottom
     * leaves room for the picker only while this is a COLOR field.
     */
    private FormBuilderFields.Spec selected;
    private EditBox valueBox;
    private EditBox nameBox;
    private String message = "";
    /**
     * Colour of the message line. -3287836 is the plain colour, and reloadForms carries a message
     * across a rebind only when its colour differs from it.
     */
    private int messageColour = -3287836;

    private boolean worldView;                       // middle column shows the real world instead of the figure
    /**
     * Camera type saved when world view is switched on. It is put back when world view goes off or
     * the screen is removed.
     */
    private CameraType cameraBefore;
    /**
     * Turn of the figure in degrees, passed to drawFigure. Dragging in figure view subtracts the
     * horizontal drag from it.
     */
    private float yaw = 200F;
    private boolean dragging;

    /**
     * Picker state in the 0..1 range that Color.RGBtoHSB returns. select loads it from the field's
     * hex text and pickerClick changes it.
     */
    private float hue;                               // the colour picker
    private float sat;
    private float val;

    private boolean compare;                         // before / after side by side
    private boolean figureBroken;                    // the figure stays off until the next edit
    /**
     * lastBefore is a deep copy of the top field's old value, or null when the field was absent;
     * lastHad records which case applied, so figure can restore the value or remove the field.
     */
    private FormBuilderFields.Spec lastSpec;         // the last edit, taken back if the renderer fails on it
    private JsonElement lastBefore;
    private boolean lastHad;

    private Ask ask = Ask.NONE;
    /**
     * Each press of the choice button increases this without limit. Readers wrap it with floorMod
     * over the current options, so choice 5 over 3 options picks index 2.
     */
    private int choice;                              // index into the dialog's choices
    /**
     * Selects whether a new group offers the server's stackTypes or its formTypes. Toggling it
     * resets choice because the list changes.
     */
    private boolean choiceStack;
    /**
     * Set by send and cleared by answered. While it is set, Save, Confirm and the create buttons
     * are dead, so only one request is in flight at a time.
     */
    private boolean pending;                         // a server answer is on its way
    /**
     * The op byte of the request in flight. answered reads it to tell a successful save (1, 2 or
     * 4) from a create, rename or move.
     */
    private byte pendingOp;
    /**
     * Set when a save succeeds. The next reloadForms then drops the draft of the form that was on
     * screen, because the saved form now holds those edits.
     */
    private boolean justSaved;
    /**
     * Cleared when a request cannot be sent or the server refuses it, so the following reload
     * stays on the current form.
     */
    private String wantKey = "";                     // the form to select again after the reload a create brings

    /**
     * Kept in fields so that refresh can hide, grey out and relabel the buttons on every tick.
     */
    private SlantButton viewButton;
    private SlantButton compareButton;
    private SlantButton ritualButton;
    private SlantButton discardButton;
    private SlantButton saveButton;
    private SlantButton restoreButton;
    private SlantButton newFormButton;
    private SlantButton newGroupButton;
    private SlantButton renameButton;
    private SlantButton upButton;
    private SlantButton downButton;
    private SlantButton exportWholeButton;
    private SlantButton exportChangesButton;
    private SlantButton importButton;
    private SlantButton confirmButton;
    private SlantButton backButton;
    private SlantButton choiceButton;
    private SlantButton stackButton;

    /**
     * Top of the field list in pixels. The blocks of the right column sit at the fixed heights
     * below and do not scale with the screen height.
     */
    private static final int TOP = 40;
    private static final int Y_VIEW = 60;
    /**
     * Each block is a band title plus a first button row 15 pixels lower. For example, the CREATE
     * band sits at 139 and its buttons at 154 and 169.
     */
    private static final int Y_SAVE_BAND = 76 + 16;       // SAVE band
    private static final int Y_SAVE = 76 + 31;            // its buttons
    private static final int Y_CREATE_BAND = 123 + 16;    // CREATE band
    private static final int Y_CREATE = 123 + 31;         // its buttons
    private static final int Y_JSON_BAND = 170 + 16;      // JSON band
    private static final int Y_JSON = 170 + 31;           // its buttons
    /**
     * Top of the help text and the message. draw moves it 3 pixels down while a dialog is open.
     */
    private static final int Y_MESSAGE = 234;             // the message box's top

    /**
     * The constructor is private, so open is the only way in. open checks that stats exist and
     * that the entry list is not empty, and it clamps a missing index (-1) to 0.
     */
    private FormBuilderScreen(List<Entry> entries, int index, String race) {
        super(Component.m_237113_("Form editor"));
        this.entries = entries;
        this.entryIndex = index;
        this.race = race;
        // Field groups with no specs are left out, so the pager never shows an empty page.
        for (String group : FormBuilderFields.GROUPS) {
            if (!FormBuilderFields.inGroup(group).isEmpty()) {
                this.groups.add(group);
            }
        }
    }

    // ---- netcode ------------------------------------------------------------------------------

    /** Whether the editor is open. */
    public static boolean editing() {
        // True from the first widget build until m_7861_ clears `current`.
        return current != null;
    }

    /** Any answer about form saving - capabilities or the result of an action. */
    public static void receive(String json) {
        // Any JSON object replaces `info` entirely, so capabilities and the last answer always
        // arrive together. A non-object is ignored, and unreadable text is only logged, which
        // leaves the old info in place.
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (parsed.isJsonObject()) {
                info = parsed.getAsJsonObject();
                // With no editor open, the answer is only stored; the next editor reads it in its
                // first widget build.
                if (current != null) {
                    current.answered();
                }
            }
        } catch (RuntimeException unreadable) {
            LOGGER.warn("[FormBuilder] the server's answer does not read: {}", unreadable.toString());
        }
    }

    // ---- open ---------------------------------------------------------------------------------

    /**
     * Opens the editor on the given group/form, or on the form the player wears when the group is "".
     * A failure is logged and named in the chat.
     */
    public static void open(String group, String form) {
        // Without a local player there is no chat to report to, so open returns without a word.
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }
        try {
            // The character's stats may not have reached this client yet; in that case the player
            // is told to try again.
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null) {
                say(player, "DragonMineZ has not sent your character to this client yet - try again in a moment.");
                return;
            }
            // Refused while FormLookOverlay holds a comparison. The message names that comparison
            // so the player knows what to switch off.
            if (!FormLookOverlay.held().isEmpty()) {
                say(player, "A form comparison is running (" + FormLookOverlay.held() + ") - switch it off first.");
                return;
            }
            // Waits until FormLookOverlay.ownCopy() is true, which the message describes as this
            // client having its own copy of the forms.
            if (!FormLookOverlay.ownCopy()) {
                say(player, "DragonMineZ has not given this client its own copy of the forms yet - try again in a moment.");
                return;
            }
            com.dragonminez.common.stats.character.Character character = stats.getCharacter();
            // Lower-casing with Locale.ROOT keeps the race key the same whatever the system
            // language. A null race becomes "".
            String race = character.getRaceName() == null ? "" : character.getRaceName().toLowerCase(Locale.ROOT);
            List<Entry> entries = entriesFor(race);
            if (entries.isEmpty()) {
                say(player, "DragonMineZ has no forms for " + (race.isEmpty() ? "a character without race" : race)
                        + " on this client.");
                return;
            }
            // Chooses the start form in this order: the requested group and form, the worn race
            // form, the worn stack form, and finally "". For example, a character wearing form f
            // of group g with no request looks for "g.f".
            String want = !group.isEmpty()
                    ? group + "." + form
                    : notEmpty(character.getActiveForm())
                            ? character.getActiveFormGroup() + "." + character.getActiveForm()
                            : notEmpty(character.getActiveStackForm())
                                    ? character.getActiveStackFormGroup() + "." + character.getActiveStackForm()
                                    : "";
            // indexOf returns -1 when nothing matches, for example for an empty want or a form
            // that is not loaded; Math.max below then starts on the first entry.
            int index = indexOf(entries, want);
            if (want.isEmpty()) {
                say(player, "You wear no form - the editor starts on " + entries.get(0).key()
                        + "; pick another on the right.");
            }
            // Only the screen is created here. Its first widget build makes it `current` and binds
            // the form.
            mc.m_91152_(new FormBuilderScreen(entries, Math.max(0, index), race));
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.error("[FormBuilder] could not open", failure);
            say(player, "The form editor could not open (" + failure.getClass().getSimpleName()
                    + ") - see the log.");
        }
    }

    private static List<Entry> entriesFor(String race) {
        List<Entry> entries = new ArrayList<>();
        // A character without race gets no race groups, only the stack groups that follow.
        Map<String, FormConfig> raceGroups = race.isEmpty() ? null : ConfigManager.getAllFormsForRace(race);
        if (raceGroups != null) {
            raceGroups.forEach((g, config) -> addAll(entries, g, config, false));
        }
        Map<String, FormConfig> stacks = ConfigManager.getAllStackForms();
        if (stacks != null) {
            stacks.forEach((g, config) -> addAll(entries, g, config, true));
        }
        return entries;
    }

    /**
     * Null configs and null forms are skipped. The entry takes the form's own name when it is set,
     * and otherwise its map key, which is why lookUp falls back to getFormByKey.
     */
    private static void addAll(List<Entry> entries, String group, FormConfig config, boolean stack) {
        if (config == null) {
            return;
        }
        config.getForms().forEach((key, form) -> {
            if (form != null) {
                entries.add(new Entry(group, notEmpty(form.getName()) ? form.getName() : key, stack));
            }
        });
    }

    /**
     * Matches ignoring case, and the first match wins. Returns -1 when no entry matches.
     */
    private static int indexOf(List<Entry> entries, String key) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).key().equalsIgnoreCase(key)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean notEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    private static void say(LocalPlayer player, String text) {
        player.m_213846_(Component.m_237113_("[formbuilder] " + text));
    }

    /**
     * floorMod keeps any entryIndex in range; for example, index -1 over 5 entries selects entry
     * 4.
     */
    private Entry entry() {
        return entries.get(Math.floorMod(entryIndex, entries.size()));
    }

    /** The live form a key names; null if none is loaded. */
    private static FormConfig.FormData lookUp(Entry entry, String race) {
        // First asks ConfigManager by form name; stack forms ignore the race. When that finds
        // nothing, it fetches the group and looks the form up by its key, to match the key
        // fallback in addAll.
        FormConfig.FormData found = entry.stack()
                ? ConfigManager.getStackForm(entry.group(), entry.form())
                : ConfigManager.getForm(race, entry.group(), entry.form());
        if (found == null) {
            FormConfig group = entry.stack() ? ConfigManager.getStackFormGroup(entry.group())
                    : ConfigManager.getFormGroup(race, entry.group());
            found = group == null ? null : group.getFormByKey(entry.form());
        }
        return found;
    }

    // ---- the live form --------------------------------------------------------------------------

    /** Binds the current form (and its unsaved edits) as the live, editable object. */
    private void bind() {
        // release comes first, so the form bound before is restored and its edits are kept as a
        // draft before `data` is replaced.
        release();
        // A newly bound form gets a fresh chance to draw, and no edit made on the previous form
        // can be blamed for its failures.
        figureBroken = false;
        lastSpec = null;
        data = lookUp(entry(), race);
        // With no form loaded, `live` stays null. That turns off editing, the figure, import,
        // export and most buttons until the next bind.
        if (data == null) {
            start = new JsonObject();
            working = new JsonObject();
            live = null;
            say("DragonMineZ has no " + entry().key() + " on this client.", -40876);
            return;
        }
        live = new FormBuilderFields.Live(data);
        start = FormBuilderFields.toJson(data);
        JsonObject draft = DRAFTS.get(draftKey());
        // The draft is copied, so edits made here never change the map's stored object until
        // release puts a new one in.
        working = draft == null ? start.deepCopy() : draft.deepCopy();
        int dropped = 0;
        // Only changed top fields are replayed into the live form. A top field that
        // FormBuilderFields no longer knows is removed from working. One the live form refuses is
        // set back to start's value and counted, so two refusals show "(2 no longer fit and were
        // dropped)".
        for (String top : FormBuilderFields.changes(start, working).keySet()) {
            FormBuilderFields.Spec spec = specFor(top);
            if (spec == null) {
                working.remove(top);
                continue;
            }
            try {
                live.accept(spec, working);
            } catch (RuntimeException unreadable) {
                FormBuilderFields.set(working, top, start.get(top));
                dropped++;
            }
        }
        // Selection is cleared here; callers follow with select, which empties or refills the
        // value box.
        selected = null;
        say(draft == null ? "Editing " + entry().key() + "."
                : "Editing " + entry().key() + " - your earlier edits are back"
                        + (dropped > 0 ? " (" + dropped + " no longer fit and were dropped)." : "."), -3287836);
    }

    /** Puts the live form back as it was loaded, and keeps the edits inside the draft memory. */
    private void release() {
        // Only a bound form is restored and has its draft written or removed; with live null there
        // is nothing to put back.
        if (live != null) {
            try {
                live.restore();
            } finally {
                // The draft is stored in a finally block, so the edits survive even when restoring
                // the live form throws. Both the rebind and the close go through this method, so
                // this is the one place drafts are written. A form without changes keeps no draft.
                if (FormBuilderFields.changes(start, working).size() > 0) {
                    DRAFTS.put(draftKey(), working);
                } else {
                    DRAFTS.remove(draftKey());
                }
            }
        }
        // Reached only when restore did not throw; clearing live here stops a later bind or
        // release from restoring the same form twice.
        live = null;
    }

    /**
     * Race forms are keyed by race and stack forms by "*", so the same group.form of two races
     * keeps separate drafts. For example, race "r" on "g.f" gives "r|g.f", and a stack form gives
     * "*|g.f".
     */
    private String draftKey() {
        return (entry().stack() ? "*" : race) + "|" + entry().key();
    }

    /**
     * Linear search of all specs for the one whose top field equals the key exactly; case matters
     * here. Returns null for an unknown key.
     */
    private static FormBuilderFields.Spec specFor(String top) {
        return FormBuilderFields.specs().stream().filter(s -> s.top().equals(top)).findFirst().orElse(null);
    }

    /**
     * Covers the forms of every race plus all stack forms, each converted to JSON once per load.
     * It feeds the list of known values for CHOICE fields.
     */
    private List<JsonObject> allForms() {
        if (allForms == null) {
            allForms = new ArrayList<>();
            ConfigManager.getAllForms().values().forEach(groups -> groups.values().forEach(config -> {
                if (config != null) {
                    config.getForms().values().forEach(f -> {
                        if (f != null) {
                            allForms.add(FormBuilderFields.toJson(f));
                        }
                    });
                }
            }));
            ConfigManager.getAllStackForms().values().forEach(config -> {
                if (config != null) {
                    config.getForms().values().forEach(f -> {
                        if (f != null) {
                            allForms.add(FormBuilderFields.toJson(f));
                        }
                    });
                }
            });
        }
        return allForms;
    }

    /**
     * Unlike allForms, this is rebuilt on every call and holds only forms of the shown form's
     * kind: this race's groups or the stack groups. draw passes it to FormBuilderFields.range.
     */
    private List<JsonObject> kindForms() {
        List<JsonObject> out = new ArrayList<>();
        Map<String, FormConfig> source = entry().stack() ? ConfigManager.getAllStackForms()
                : ConfigManager.getAllFormsForRace(race);
        if (source != null) {
            source.values().forEach(c -> {
                if (c != null) {
                    c.getForms().values().forEach(f -> {
                        if (f != null) {
                            out.add(FormBuilderFields.toJson(f));
                        }
                    });
                }
            });
        }
        return out;
    }

    // ---- ownership queries from the server's account --------------------------------------------

    private static boolean flag(String key) {
        // Reads a boolean from the server's last answer. A missing or non-primitive value counts
        // as false.
        JsonElement value = info.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    /**
     * A missing or non-primitive value reads as "", so callers test with isEmpty instead of
     * checking for null.
     */
    private static String text(JsonObject o, String key) {
        JsonElement value = o.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * Reads the server's "own" array of groups belonging to the player; each object carries group,
     * stack, hash and state as read below. Items that are not objects are skipped.
     */
    private static List<JsonObject> ownGroups() {
        List<JsonObject> out = new ArrayList<>();
        JsonElement own = info.get("own");
        if (own != null && own.isJsonArray()) {
            own.getAsJsonArray().forEach(e -> {
                if (e.isJsonObject()) {
                    out.add(e.getAsJsonObject());
                }
            });
        }
        return out;
    }

    /**
     * Finds the owned group with the shown form's group name (ignoring case) and the same race or
     * stack kind. Null means the form comes from DragonMineZ' files, so Save stores a look
     * override instead.
     */
    private JsonObject ownGroup() {
        for (JsonObject group : ownGroups()) {
            if (text(group, "group").equalsIgnoreCase(entry().group()) && flag(group, "stack") == entry().stack()) {
                return group;
            }
        }
        return null;
    }

    private static boolean flag(JsonObject o, String key) {
        JsonElement value = o.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    /**
     * Uses the same race-or-"*" prefix as draftKey. FormBuilderStore.Key turns it into the id that
     * overrideHash looks up in the server's "overrides" object.
     */
    private String overrideId() {
        return new FormBuilderStore.Key(entry().stack() ? "*" : race, entry().group(), entry().form()).id();
    }

    /** The hash of this form's saved look override, or null if it has none. */
    private String overrideHash() {
        // The hash goes back to the server as the expected state of override saves and restores.
        // confirm sends "" when this returns null.
        JsonElement overrides = info.get("overrides");
        if (overrides != null && overrides.isJsonObject()) {
            JsonElement hash = overrides.getAsJsonObject().get(overrideId());
            return hash == null ? null : hash.getAsString();
        }
        return null;
    }

    /**
     * Reads a string array such as formTypes or stackTypes from info. An absent or non-array value
     * gives an empty list.
     */
    private static List<String> list(String key) {
        List<String> out = new ArrayList<>();
        JsonElement value = info.get(key);
        if (value != null && value.isJsonArray()) {
            value.getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        }
        return out;
    }

    // ---- layout ---------------------------------------------------------------------------------

    private int leftW() {
        // 36% of the screen width, capped at 240 pixels. For example, a 480-wide screen gives
        // min(240, 172) = 172.
        return Math.min(240, (int) (this.f_96543_ * 0.36F));
    }

    private int rightW() {
        // 30% of the width, capped at 200 pixels; 480 gives 144.
        return Math.min(200, (int) (this.f_96543_ * 0.30F));
    }

    private int listTop() {
        return TOP;
    }

    private int listBottom() {
        // Screen height less 6 and a reserve for the area under the list: 96 pixels when a colour
        // picker is needed, 46 otherwise. For example, height 270 gives 218, or 168 for a colour
        // field.
        return this.f_96544_ - 6 - (selected != null && selected.kind() == FormBuilderFields.Kind.COLOR ? 96 : 46);
    }

    // ---- widgets ----------------------------------------------------------------------------------

    @Override
    protected void m_7856_() {
        // The build runs inside guard, so a failure sets the message line instead of escaping the
        // screen. It can run more than once; only the run that finds no `current` binds a form,
        // and later runs rebuild the widgets around the form already bound.
        guard("opening", () -> {
        if (current == null) {
            current = this;
            bind();
        }
        int lw = leftW();

        // Left column: field group pager, value box, Set, Default at the bottom.
        m_142416_(new SlantButton(12, 22, 16, 13, 2F, Component.m_237113_("<"),
                SlantButton.Look.ACTION, null, () -> group(-1)).scale(0.8F));
        m_142416_(new SlantButton(lw - 22, 22, 16, 13, 2F, Component.m_237113_(">"),
                SlantButton.Look.ACTION, null, () -> group(1)).scale(0.8F));
        // The value box sits in the strip that listBottom leaves free under the field list.
        this.valueBox = new EditBox(this.f_96547_, 12, f_96544_ - 40, lw - 76, 14, Component.m_237113_("value"));
        this.valueBox.m_94199_(4000);
        m_142416_(this.valueBox);
        m_142416_(new SlantButton(lw - 62, f_96544_ - 40, 24, 14, 2F, Component.m_237113_("Set"),
                SlantButton.Look.PRIMARY, null, this::applyTyped).scale(0.7F));
        m_142416_(new SlantButton(lw - 36, f_96544_ - 40, 30, 14, 2F, Component.m_237113_("Default"),
                SlantButton.Look.ACTION, null, () -> {
                    if (selected != null) toDefault(selected);
                }).scale(0.6F));

        // Right column: form switcher, view toggles, save / restore / discard, create block.
        int rx = f_96543_ - rightW() - 6 + 8;
        // Buttons start 8 pixels inside the right plate that draw places at width - rightW - 6,
        // and they span its width less 16. half and quarter split that span with 4-pixel gaps; for
        // example, rightW 144 gives rw 128, half 62 and quarter 29.
        int rw = rightW() - 16;
        int half = (rw - 4) / 2;
        m_142416_(new SlantButton(rx, 22, 16, 13, 2F, Component.m_237113_("<"), SlantButton.Look.ACTION, null,
                () -> switchForm(-1)).scale(0.8F));
        m_142416_(new SlantButton(rx + rw - 16, 22, 16, 13, 2F, Component.m_237113_(">"), SlantButton.Look.ACTION, null,
                () -> switchForm(1)).scale(0.8F));
        viewButton = button(rx, Y_VIEW, half, "View: figure / world", SlantButton.Look.ACTION, this::toggleView);
        compareButton = button(rx + half + 4, Y_VIEW, half, "Before / after", SlantButton.Look.ACTION,
                () -> compare = !compare);
        ritualButton = button(rx, Y_VIEW + 15, half, "3D style: DMZ ritual", SlantButton.Look.ACTION,
                this::ritualStyle);
        discardButton = button(rx + half + 4, Y_VIEW + 15, half, "Discard edits", SlantButton.Look.ACTION,
                () -> ask(Ask.DISCARD));
        saveButton = button(rx, Y_SAVE, rw, "Save", SlantButton.Look.PRIMARY, () -> ask(Ask.SAVE));
        restoreButton = button(rx, Y_SAVE + 15, rw, "Restore original", SlantButton.Look.ACTION,
                () -> ask(Ask.RESTORE));
        newFormButton = button(rx, Y_CREATE, half, "New form...", SlantButton.Look.ACTION,
                () -> ask(Ask.NEW_FORM));
        newGroupButton = button(rx + half + 4, Y_CREATE, half, "New group...", SlantButton.Look.ACTION,
                () -> ask(Ask.NEW_GROUP));
        int quarter = (half - 4) / 2;
        renameButton = button(rx, Y_CREATE + 15, half, "Rename group...", SlantButton.Look.ACTION,
                () -> ask(Ask.RENAME));
        upButton = button(rx + half + 4, Y_CREATE + 15, quarter, "Up", SlantButton.Look.ACTION, () -> move(-1));
        downButton = button(rx + half + 8 + quarter, Y_CREATE + 15, quarter, "Down", SlantButton.Look.ACTION, () -> move(+1));
        // JSON block: DragonMineZ' own file format both ways (export copies to the clipboard and writes
        // to the config folder; import takes JSON from the clipboard and applies it to the fields).
        exportWholeButton = button(rx, Y_JSON, half, "Export JSON", SlantButton.Look.ACTION, () -> export(true));
        exportChangesButton = button(rx + half + 4, Y_JSON, half, "Export changes",
                SlantButton.Look.ACTION, () -> export(false));
        importButton = button(rx, Y_JSON + 15, rw, "Import JSON (clipboard)", SlantButton.Look.ACTION,
                this::importJson);
        // The dialog widgets share the space of the create and JSON blocks.
        this.nameBox = new EditBox(this.f_96547_, rx, 185, rw, 14, Component.m_237113_("name"));
        // The name box and the dialog buttons overlap the CREATE and JSON blocks; refresh shows
        // one set or the other according to ask.
        this.nameBox.m_94199_(32);
        // Only lowercase letters, digits and underscores can be typed, which matches what safeName
        // produces for the suggestions.
        this.nameBox.m_94153_(s -> s.matches("[a-z0-9_]*"));
        m_142416_(this.nameBox);
        // Each press advances choice. The label, refreshed every tick, shows the option that
        // choice wraps to.
        choiceButton = button(rx, 202, half + (rw - half) / 2, "", SlantButton.Look.ACTION,
                () -> { choice++; });
        // Switches the new group between race and stack kind. choice restarts because the list of
        // types changes.
        stackButton = button(rx + half + (rw - half) / 2 + 4, 202, rw - half - (rw - half) / 2 - 4, "",
                SlantButton.Look.ACTION, () -> { choiceStack = !choiceStack; choice = 0; });
        confirmButton = button(rx, 219, half, "Confirm", SlantButton.Look.PRIMARY, this::confirm);
        backButton = button(rx + half + 4, 219, half, "Back", SlantButton.Look.ACTION, () -> ask(Ask.NONE));

        // Re-selecting fills the new value box and the picker. refresh gives every button its
        // state before the first frame.
        select(selected);
        refresh();
        // When the server forbids saving, its reason is appended to the message once; the endsWith
        // check stops a second build from appending it again.
        if (!flag("canSave") && !text(info, "why").isEmpty()
                && !message.endsWith(" Saving: " + text(info, "why"))) {
            say(message + " Saving: " + text(info, "why"), -12973);
        }
        });
    }

    /** A bare slant button; unusable or hidden states are set later by {@link #refresh()}. */
    private SlantButton button(int x, int y, int w, String label, SlantButton.Look look, Runnable press) {
        // Each press runs through guard under the button's label, so the log and the message name
        // the button that failed. An empty label is reported as "a choice".
        return m_142416_(new SlantButton(x, y, w, 13, 3F, Component.m_237113_(label), look, null,
                () -> guard(label.isEmpty() ? "a choice" : label, press)).scale(0.7F));
    }

    /**
     * Null buttons are ignored because answered can call refresh after bind but before the widgets
     * exist. An unusable button keeps its visibility but takes the DEAD look.
     */
    private static void show(SlantButton button, boolean visible, boolean usable, SlantButton.Look look) {
        if (button != null) {
            button.f_93624_ = visible;
            button.look(usable ? look : SlantButton.Look.DEAD);
        }
    }

    /**
     * Recomputes every button from the bound form, the open dialog, the pending flag and the
     * server's info. tick calls it every time, so actions do not have to call it themselves.
     */
    private void refresh() {
        boolean asking = ask != Ask.NONE;
        boolean bound = live != null;
        JsonObject own = ownGroup();

        // Save needs permission, no request in flight, a bound form and something to send. For an
        // owned group any change counts; otherwise only look fields count, because an override
        // save carries only those.
        boolean canSave = flag("canSave") && !pending && bound;
        boolean something = own != null ? changedCount() > 0 : lookChanges().size() > 0;
        show(saveButton, true, canSave && something, SlantButton.Look.PRIMARY);
        if (saveButton != null) {
            saveButton.m_93666_(Component.m_237113_(!flag("canSave") ? "Save: not allowed here"
                    : own != null ? "Save form (" + changedCount() + " changed)"
                            : "Save look as override (" + lookChanges().size() + ")"));
        }
        // Restore is offered only when the server lists an override hash for this form.
        show(restoreButton, true, canSave && overrideHash() != null, SlantButton.Look.ACTION);
        show(discardButton, true, bound && changedCount() > 0, SlantButton.Look.ACTION);
        show(ritualButton, true, bound, SlantButton.Look.ACTION);
        show(compareButton, true, bound && !worldView, compare ? SlantButton.Look.PRIMARY : SlantButton.Look.ACTION);

        // The create and JSON blocks hide while a dialog is open, because the dialog widgets take
        // their place.
        boolean writable = flag("canSave") && !pending;
        show(newFormButton, !asking, writable && bound, SlantButton.Look.ACTION);
        show(newGroupButton, !asking, writable, SlantButton.Look.ACTION);
        show(renameButton, !asking, writable && own != null, SlantButton.Look.ACTION);
        show(upButton, !asking, writable && own != null, SlantButton.Look.ACTION);
        show(downButton, !asking, writable && own != null, SlantButton.Look.ACTION);
        show(exportWholeButton, !asking, bound, SlantButton.Look.ACTION);
        show(exportChangesButton, !asking, bound, SlantButton.Look.ACTION);
        show(importButton, !asking, bound, SlantButton.Look.ACTION);

        // The name box shows only for the three dialogs that need a name.
        boolean named = ask == Ask.NEW_FORM || ask == Ask.NEW_GROUP || ask == Ask.RENAME;
        if (nameBox != null) {
            nameBox.f_93624_ = named;
            nameBox.m_94186_(named);
        }
        show(choiceButton, ask == Ask.NEW_FORM || ask == Ask.NEW_GROUP, true, SlantButton.Look.ACTION);
        show(stackButton, ask == Ask.NEW_GROUP, true, SlantButton.Look.ACTION);
        show(confirmButton, asking, !pending, SlantButton.Look.PRIMARY);
        show(backButton, asking, true, SlantButton.Look.ACTION);

        // The label shows choice wrapped over the current options, or "(none)" when the server
        // listed none.
        if (choiceButton != null && choiceButton.f_93624_) {
            List<String> options = choices();
            choiceButton.m_93666_(Component.m_237113_(options.isEmpty() ? "(none)" :
                    options.get(Math.floorMod(choice, options.size()))));
        }
        if (stackButton != null) {
            stackButton.m_93666_(Component.m_237113_(choiceStack ? "stack form" : "race form"));
        }
    }

    // ---- actions ---------------------------------------------------------------------------------

    private void group(int by) {
        // Wraps around both ends; for example, groupIndex 0 and by -1 over 5 groups gives 4.
        // Scroll restarts and the selection is cleared because the new page has other rows.
        groupIndex = Math.floorMod(groupIndex + by, groups.size());
        scroll = 0;
        select(null);
    }

    /**
     * Closes any dialog first, since its text and choices describe the form being left. bind then
     * stores the old form's draft and loads the new form.
     */
    private void switchForm(int by) {
        entryIndex = Math.floorMod(entryIndex + by, entries.size());
        ask = Ask.NONE;
        bind();
        select(null);
    }

    /**
     * Fills the value box with the field's current value from working. A COLOR field also loads
     * hue, saturation and brightness from its hex text.
     */
    private void select(FormBuilderFields.Spec spec) {
        this.selected = spec;
        if (this.valueBox != null) {
            this.valueBox.m_94144_(spec == null ? "" : FormBuilderFields.show(FormBuilderFields.get(working, spec.path())));
            this.valueBox.m_94186_(spec != null);
        }
        if (spec != null && spec.kind() == FormBuilderFields.Kind.COLOR) {
            JsonElement now = FormBuilderFields.get(working, spec.path());
            int rgb = 0xFFFFFF;
            try {
                // A "#" is stripped before parsing base 16, and unreadable text leaves white
                // (0xFFFFFF). For example, "#FF8000" gives hue ≈ 0.084, saturation 1 and
                // brightness 1.
                rgb = now != null && now.isJsonPrimitive() ? Integer.parseInt(now.getAsString().replace("#", ""), 16) : rgb;
            } catch (NumberFormatException ignored) {
            }
            float[] hsv = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
            this.hue = hsv[0];
            this.sat = hsv[1];
            this.val = hsv[2];
        }
    }

    /** Applies one edit to the working data and to the live form - refusing anything unsafe. */
    private void edit(FormBuilderFields.Spec spec, JsonElement value) {
        // Without a bound form nothing happens. Otherwise working changes first, and the live form
        // is updated from it.
        if (live == null) {
            return;
        }
        // Only the top field is saved for undo, so a refused edit of a nested path such as "a.b"
        // is rolled back by restoring the whole top value.
        JsonElement before = working.has(spec.top()) ? working.get(spec.top()).deepCopy() : null;
        // Copying keeps the caller's element, such as a default value, from being shared with
        // working.
        FormBuilderFields.set(working, spec.path(), value == null ? null : value.deepCopy());
        try {
            live.accept(spec, working);
            // Remembered so that figure can take this edit back if the renderer fails on it. A
            // successful edit also lets a switched-off figure try again.
            this.lastSpec = spec;
            this.lastBefore = before;
            this.lastHad = before != null;
            this.figureBroken = false;
            // Fields that are not live are marked as values. They are saved with an owned group
            // and otherwise only exported.
            say(spec.path() + " = " + FormBuilderFields.show(value)
                    + (spec.live() ? "" : "  (a value - " + (ownGroup() != null ? "saved with your form"
                            : "exported, not shown or saved") + ")"), spec.live() ? -8987044 : -12973);
        } catch (RuntimeException refused) {
            // On refusal, working goes back to its earlier top value, so working and the live form
            // stay in step.
            FormBuilderFields.set(working, spec.top(), before);
            say("Refused: " + refused.getMessage(), -40876);
        }
        // The box is rewritten only for the selected field and only while it has no focus, so text
        // the player is typing is not overwritten.
        if (spec == selected && this.valueBox != null && !this.valueBox.m_93696_()) {
            this.valueBox.m_94144_(FormBuilderFields.show(FormBuilderFields.get(working, spec.path())));
        }
    }

    /**
     * Sets the field to FormBuilderFields' default for the path, through the same checks and undo
     * as any other edit.
     */
    private void toDefault(FormBuilderFields.Spec spec) {
        edit(spec, FormBuilderFields.defaultAt(spec.path()));
    }

    /**
     * Parses the box text for the selected field's kind. A null result means "use the default",
     * and an IllegalArgumentException's message becomes the message line. Focus is dropped
     * afterwards so later edits can refresh the box.
     */
    private void applyTyped() {
        if (selected == null) {
            return;
        }
        try {
            JsonElement value = FormBuilderFields.parse(selected, this.valueBox.m_94155_());
            if (value == null) {
                toDefault(selected);
            } else {
                edit(selected, value);
            }
        } catch (IllegalArgumentException wrong) {
            say(wrong.getMessage(), -40876);
        }
        this.valueBox.m_93692_(false);
    }

    /**
     * Switching on saves the camera type, forces the third-person front view and ends comparison.
     * Switching off puts the saved type back; draw shows no figure while world view is on.
     */
    private void toggleView() {
        Minecraft mc = Minecraft.m_91087_();
        worldView = !worldView;
        if (worldView) {
            compare = false;
            cameraBefore = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            say("World view: drag in the middle to turn yourself; the outline and the 3D aura show only here, and only while you wear "
                    + entry().key() + ".", -3287836);
        } else if (cameraBefore != null) {
            mc.f_91066_.m_92157_(cameraBefore);
        }
    }

    /** DragonMineZ' own god-ritual 3D style as the start of the group's 3D field. */
    private void ritualStyle() {
        // Without a bound form there is nothing to write into.
        if (live == null) {
            return;
        }
        // The "Extra 3D style" page targets extraAura3DStyle; every other page targets
        // aura3DStyle.
        String target = groups.get(groupIndex).equals("Extra 3D style") ? "extraAura3DStyle" : "aura3DStyle";
        JsonElement style = null;
        // Searches every race for a "godritual" group and takes the aura3DStyle of its first form
        // that has one; once a style is found, later races are skipped. Without any,
        // FormConfig.Aura3DStyle.DEFAULT is converted through Gson.
        for (Map<String, FormConfig> raceGroups : ConfigManager.getAllForms().values()) {
            FormConfig ritual = raceGroups.get("godritual");
            if (ritual != null && style == null) {
                for (FormConfig.FormData form : ritual.getForms().values()) {
                    style = form == null ? null : FormBuilderFields.toJson(form).get("aura3DStyle");
                    if (style != null) {
                        break;
                    }
                }
            }
        }
        if (style == null) {
            style = GSON.toJsonTree(FormConfig.Aura3DStyle.DEFAULT);
        }
        FormBuilderFields.Spec spec = specFor(target);
        if (spec != null) {
            // This does not go through edit, so lastSpec is not set. A renderer failure on this
            // style then switches the figure off instead of undoing it.
            JsonElement before = working.has(target) ? working.get(target).deepCopy() : null;
            FormBuilderFields.set(working, target, style.deepCopy());
            try {
                live.accept(spec, working);
                say(target + " now starts from DragonMineZ' ritual style.", -8987044);
            } catch (RuntimeException refused) {
                FormBuilderFields.set(working, target, before);
                say("Refused: " + refused.getMessage(), -40876);
            }
        }
    }

    /**
     * Restores the live form, copies start back into working and drops the draft, so closing
     * afterwards stores nothing. live stays bound, so editing can go on.
     */
    private void resetAll() {
        if (live == null) {
            return;
        }
        live.restore();
        working = start.deepCopy();
        DRAFTS.remove(draftKey());
        lastSpec = null;
        figureBroken = false;
        select(selected);
        say("Every unsaved edit of " + entry().key() + " thrown away.", -3287836);
    }

    /**
     * 0 when nothing is bound; otherwise the number of top fields that differ between start and
     * working.
     */
    private int changedCount() {
        return live == null ? 0 : FormBuilderFields.changes(start, working).size();
    }

    /**
     * Only the changed top fields that FormBuilderFields.isLook accepts. This is the payload of an
     * override save.
     */
    private JsonObject lookChanges() {
        JsonObject out = new JsonObject();
        if (live == null) {
            return out;
        }
        FormBuilderFields.changes(start, working).entrySet().forEach(e -> {
            if (FormBuilderFields.isLook(e.getKey())) {
                out.add(e.getKey(), e.getValue());
            }
        });
        return out;
    }

    /**
     * Changed fields that are not look fields. An override save leaves these out, and the SAVE
     * dialog says so.
     */
    private int valueChanges() {
        return changedCount() - lookChanges().size();
    }

    // ---- confirmation dialogs --------------------------------------------------------------------

    private void ask(Ask what) {
        // A new form needs an owned group to go into, and Save needs the server's canSave. Both
        // refusals show a message without opening the dialog.
        if (what == Ask.NEW_FORM && ownGroups().isEmpty()) {
            say("Forms are made in a group of your own - make one first (New group...).", -12973);
            return;
        }
        if (what == Ask.SAVE && !flag("canSave")) {
            say(text(info, "why").isEmpty() ? "The server has not said you may save." : text(info, "why"), -40876);
            return;
        }
        // Every dialog starts on its first option.
        ask = what;
        choice = 0;
        if (this.nameBox != null) {
            // Suggests a name the name box's filter accepts; for example, form "Form 2" suggests
            // "form_2_copy", and a rename suggests the current group name.
            String suggestion = what == Ask.NEW_FORM ? safeName(entry().form() + "_copy")
                    : what == Ask.RENAME ? safeName(entry().group()) : "";
            this.nameBox.m_94144_(suggestion);
            this.nameBox.m_93692_(what == Ask.NEW_FORM || what == Ask.NEW_GROUP || what == Ask.RENAME);
        }
        if (what == Ask.NEW_GROUP) {
            // A new group starts out as the same kind as the form on screen.
            choiceStack = entry().stack();
        }
        refresh();
    }

    /**
     * Any character other than a-z, 0-9 and _ becomes an underscore, and the result is cut to the
     * box's 32 characters. For example, "Mega-Form!" gives "mega_form_".
     */
    private static String safeName(String text) {
        String out = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        return out.length() > 32 ? out.substring(0, 32) : out;
    }

    /** Options for the choice button of the active dialog. */
    private List<String> choices() {
        // NEW_FORM lists the owned groups, marked " (stack)" where it applies. NEW_GROUP lists the
        // server's form types for the chosen kind, and other dialogs have no options.
        List<String> out = new ArrayList<>();
        if (ask == Ask.NEW_FORM) {
            for (JsonObject group : ownGroups()) {
                out.add(text(group, "group") + (flag(group, "stack") ? " (stack)" : ""));
            }
        } else if (ask == Ask.NEW_GROUP) {
            out.addAll(list(choiceStack ? "stackTypes" : "formTypes"));
        }
        return out;
    }

    /**
     * Two lines of dialog text per case. The SAVE wording depends on whether the form belongs to
     * an owned group, and NONE has no text.
     */
    private List<String> question() {
        Entry e = entry();
        return switch (ask) {
            case NEW_FORM -> List.of("New form: a copy of this one with your edits.",
                    "Name, and the group of your own it goes into:");
            case RENAME -> List.of("Rename your group " + e.group() + "? Mastery earned in it stays under the old name.",
                    "Refused while anybody wears a form of it.");
            case SAVE -> ownGroup() != null
                    ? List.of("Save " + e.key() + " of your group for everyone on this server?",
                            changedCount() + " field(s) changed; the server holds numbers to the range of its forms.")
                    : List.of("Save " + lookChanges().size() + " look field(s) of " + e.key() + " as an override?",
                            "The form file stays untouched; Restore original takes it back."
                                    + (valueChanges() > 0 ? " " + valueChanges()
                                            + " value change(s) are not saved - values of an existing form stay (export them)." : ""));
            case RESTORE -> List.of("Restore the original look of " + e.key() + "?",
                    "The override goes to the backup folder; every client sees the form as its file has it.");
            case NEW_GROUP -> List.of("New group of your own: a new form file, written only where none is.",
                    "Name, the form type it unlocks with, race or stack:");
            case DISCARD -> List.of("Throw away " + changedCount() + " unsaved edit(s) of " + e.key() + "?",
                    "Saved looks stay.");
            case NONE -> List.of();
        };
    }

    /**
     * Checks the dialog's inputs, then sends the matching request. A case that returns early keeps
     * the dialog open so the input can be corrected; the others close it below.
     */
    private void confirm() {
        Entry e = entry();
        switch (ask) {
            case NEW_FORM -> {
                List<JsonObject> own = ownGroups();
                // Names shorter than 2 characters are refused here; the box itself already limits
                // the length to 32 and the characters to a-z, 0-9 and _.
                if (own.isEmpty() || this.nameBox.m_94155_().length() < 2) {
                    say("A name of 2-32 characters a-z 0-9 _ and a group of your own are needed.", -40876);
                    return;
                }
                // The owned group shown on the choice button; choice wraps over the list.
                JsonObject group = own.get(Math.floorMod(choice, own.size()));
                // The new form starts from working, so the unsaved edits go into the copy under
                // the typed name.
                JsonObject copy = working.deepCopy();
                copy.addProperty("name", this.nameBox.m_94155_());
                // Lets reloadForms select the new form once the server's change is loaded.
                wantKey = text(group, "group") + "." + this.nameBox.m_94155_();
                // 3: a new form in an own group
                send((byte) 3, flag(group, "stack"), text(group, "group"), "",
                        this.nameBox.m_94155_(), 0, text(group, "hash"), copy);
            }
            case NEW_GROUP -> {
                // The form type sent is the option on the choice button, taken from formTypes or
                // stackTypes.
                List<String> types = choices();
                if (this.nameBox.m_94155_().length() < 2 || types.isEmpty()) {
                    say(types.isEmpty() ? "The server named no form type for "
                            + (choiceStack ? "stack forms" : "your race") + "."
                            : "A group name is 2-32 characters a-z 0-9 _.", -40876);
                    return;
                }
                // 5: a new own group
                send((byte) 5, choiceStack, "", types.get(Math.floorMod(choice, types.size())),
                        this.nameBox.m_94155_(), 0, "", null);
            }
            case RENAME -> {
                JsonObject own = ownGroup();
                if (own == null || this.nameBox.m_94155_().length() < 2) {
                    say("A group name is 2-32 characters a-z 0-9 _.", -40876);
                    return;
                }
                // After a rename, the same form is looked for under the new group name.
                wantKey = this.nameBox.m_94155_() + "." + e.form();
                // 6: rename an own group
                send((byte) 6, e.stack(), e.group(), e.form(), this.nameBox.m_94155_(), 0, text(own, "hash"), null);
            }
            case SAVE -> {
                JsonObject own = ownGroup();
                // A form of an owned group is sent whole (working), with the group's hash as the
                // expected state.
                if (own != null) {
                    // 4: save a form of an own group
                    send((byte) 4, e.stack(), e.group(), e.form(), "", 0, text(own, "hash"), working);
                } else {
                    // Any other form sends only its look changes as an override, with the existing
                    // override hash, or "" when there is none.
                    String hash = overrideHash();
                    // 1: save the look as an override
                    send((byte) 1, e.stack(), e.group(), e.form(), "", 0,
                            hash == null ? "" : hash, lookChanges());
                }
            }
            case RESTORE -> {
                // Restore sends no payload, only the override hash it expects to replace.
                String hash = overrideHash();
                // 2: restore the original look
                send((byte) 2, e.stack(), e.group(), e.form(), "", 0,
                        hash == null ? "" : hash, null);
            }
            // Discard acts only on this client and sends nothing.
            case DISCARD -> resetAll();
            case NONE -> {
                return;
            }
        }
        // The dialog closes whether or not send managed to send the request; pending keeps the
        // create and save buttons dead until the answer arrives.
        ask = Ask.NONE;
        refresh();
    }

    private void move(int by) {
        // Moves the form one place up or down in its owned group. Without an owned group nothing
        // is sent, and refresh keeps the buttons dead.
        JsonObject own = ownGroup();
        if (own != null) {
            // 7: move a form inside an own group
            send((byte) 7, entry().stack(), entry().group(), entry().form(), "", by, text(own, "hash"), null);
        }
    }

    /** Sends one request to the server, unless it is too large or the connection has no channel for it. */
    private void send(byte op, boolean stack, String group, String form, String name, int by, String expect, JsonObject json) {
        // The payload is serialised JSON, or "" when there is none. Over 30000 characters it is
        // not sent, and the player is pointed to exporting.
        String text = json == null ? "" : GSON.toJson(json);
        if (text.length() > 30_000) {
            say("Too large to send (" + text.length()
                    + " characters, at most 30000) - export it as JSON and place the file by hand.", -40876);
            wantKey = "";
            return;
        }
        // When FormBuilderNet.ask returns false, the request did not go out; this is reported as
        // saving not being registered on the connection.
        if (!FormBuilderNet.ask(new FormBuilderNet.Request(op, stack, group, form, name, by, expect, text))) {
            say("Saving is not registered on this connection.", -40876);
            wantKey = "";
            return;
        }
        // From here until answered runs, pending blocks another request.
        pending = true;
        pendingOp = op;
        say("Asking the server...", -3287836);
    }

    /** The server's answer to the pending request. */
    private void answered() {
        // Runs for every answer. Only when a request is pending does it clear pending, record a
        // successful save (ops 1, 2 or 4) and show the server's text; a failure also drops
        // wantKey. refresh runs in every case, since the capabilities in info may have changed.
        boolean ok = flag("ok");
        String text = text(info, "text");
        if (pending) {
            pending = false;
            justSaved = ok && (pendingOp == 1 || pendingOp == 4 || pendingOp == 2);
            if (!ok) {
                wantKey = "";
            }
            if (!text.isEmpty()) {
                say((ok ? "" : "The server refused: ") + text, ok ? -8987044 : -40876);
            }
        }
        refresh();
    }

    /** The loaded forms changed: re-find the form on screen and bind it again. */
    private void reloadForms() {
        // Keeps the key of the form on screen, or wantKey after a create or rename. The draft key
        // is taken before release, which stores the draft under that key; after a successful save
        // that draft is removed again.
        String keep = wantKey.isEmpty() ? entry().key() : wantKey;
        String saved = draftKey();
        release();
        if (justSaved) {
            DRAFTS.remove(saved);
            justSaved = false;
        }
        // The cached list of all forms is dropped so it is rebuilt from the new config.
        allForms = null;
        List<Entry> fresh = entriesFor(race);
        // With no forms left for this race or the stack groups, the screen closes.
        if (fresh.isEmpty()) {
            m_7379_();
            return;
        }
        entries = fresh;
        int index = indexOf(entries, keep);
        // A form that is no longer loaded leaves the index where it was, clamped to the new last
        // entry; for example, entry 7 of a list now 5 long becomes 4.
        entryIndex = index < 0 ? Math.min(entryIndex, entries.size() - 1) : index;
        wantKey = "";
        // bind writes its own "Editing ..." message. A message from before in any colour but the
        // plain one, such as the server's answer, is put back over it.
        String before = message;
        int colour = messageColour;
        bind();
        if (!before.isEmpty() && colour != -3287836) {
            say(before, colour);
        }
        select(null);
    }

    // ---- JSON ---------------------------------------------------------------------------------------

    /** Copies the form (or only its changes) to the clipboard and writes it to the export folder. */
    private void export(boolean whole) {
        // The whole variant wraps working in a form file: configVersion, groupName, formType
        // ("superforms" when the group gives none) and a forms object holding this one form. The
        // changes variant wraps only the diff with race ("*" for stack forms), group, form, stack
        // and mode, and formOf reads it back through its "data" key.
        Entry e = entry();
        JsonObject out = new JsonObject();
        String fileName;
        if (whole) {
            FormConfig group = e.stack() ? ConfigManager.getStackFormGroup(e.group())
                    : ConfigManager.getFormGroup(race, e.group());
            out.addProperty("configVersion",
                    group != null && group.getConfigVersion() != null ? group.getConfigVersion() : "");
            out.addProperty("groupName", e.group());
            out.addProperty("formType",
                    group != null && group.getFormType() != null ? group.getFormType() : "superforms");
            JsonObject forms = new JsonObject();
            forms.add(e.form(), working.deepCopy());
            out.add("forms", forms);
            fileName = FormBuilderFields.fileName(e.group(), e.form());
        } else {
            out.addProperty("race", e.stack() ? "*" : race);
            out.addProperty("group", e.group());
            out.addProperty("form", e.form());
            out.addProperty("stack", e.stack());
            out.addProperty("mode", "changes");
            out.add("data", FormBuilderFields.changes(start, working));
            fileName = FormBuilderFields.fileName(e.group(), e.form() + ".changes");
        }
        String text = FormBuilderFields.PRETTY.toJson(out);
        // The clipboard is filled before the file is written, so a failed write still leaves the
        // copy.
        Minecraft.m_91087_().f_91068_.m_90911_(text);
        Path dir = FMLPaths.CONFIGDIR.get().resolve("dmzsparking").resolve("formbuilder").resolve("export");
        Path file = dir.resolve(fileName);
        try {
            Files.createDirectories(dir);
            // Written to a temporary file first, then moved over the old one.
            Path temp = dir.resolve(file.getFileName() + ".tmp");
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            try {
                // The move is atomic where the file system supports it. Otherwise a plain
                // replacing move is used, writing the same name.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException plain) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            say((whole ? "Form in DragonMineZ' file format" : out.getAsJsonObject("data").size() + " changed field(s)")
                    + " copied and written to config/dmzsparking/formbuilder/export/" + file.getFileName(), -8987044);
        } catch (Exception failed) {
            // Any failure in the file steps, I/O included, is reported with the note that the
            // clipboard copy exists.
            say("Copied to the clipboard, but the file could not be written: " + failed.getMessage(), -12973);
        }
    }

    /** Applies the form JSON on the clipboard field by field; fields that do not fit are refused. */
    private void importJson() {
        // Without a bound form there is nothing to apply the fields to.
        if (live == null) {
            return;
        }
        String text = Minecraft.m_91087_().f_91068_.m_90876_();
        // A null, blank or over 1,000,000-character clipboard is refused before parsing.
        if (text == null || text.isBlank() || text.length() > 1_000_000) {
            say("The clipboard holds no JSON (or more than a megabyte).", -40876);
            return;
        }
        JsonObject form;
        try {
            // StackOverflowError is caught along with parse errors, so very deeply nested text
            // ends in a message.
            form = formOf(JsonParser.parseString(text));
        } catch (RuntimeException | StackOverflowError unreadable) {
            say("The clipboard is no JSON: " + unreadable.getMessage(), -40876);
            return;
        }
        if (form == null) {
            say("No form found in that JSON (a form file, an exported change list or one form's fields).", -40876);
            return;
        }
        int taken = 0;
        List<String> refused = new ArrayList<>();
        // Fields are taken one by one. An unknown key is listed as refused; a JSON null means the
        // field's default, and a null default removes the field. A field the live form rejects
        // goes back to its earlier value, so one bad field does not stop the rest.
        for (Map.Entry<String, JsonElement> field : form.entrySet()) {
            FormBuilderFields.Spec spec = specFor(field.getKey());
            if (spec == null) {
                refused.add(field.getKey() + " (no DragonMineZ field)");
                continue;
            }
            JsonElement before = working.has(field.getKey()) ? working.get(field.getKey()).deepCopy() : null;
            working.add(field.getKey(), field.getValue().isJsonNull() ? FormBuilderFields.defaultAt(field.getKey())
                    : field.getValue().deepCopy());
            if (working.get(field.getKey()).isJsonNull()) {
                working.remove(field.getKey());
            }
            try {
                live.accept(spec, working);
                taken++;
            } catch (RuntimeException wrong) {
                FormBuilderFields.set(working, field.getKey(), before);
                refused.add(field.getKey() + ": " + wrong.getMessage());
            }
        }
        // An import is not tied to one field, so lastSpec is cleared. A renderer failure after an
        // import switches the figure off instead of undoing a single edit.
        lastSpec = null;
        figureBroken = false;
        select(selected);
        // Counts the fields taken and refused, and names the first three refusals, adding " ..."
        // when there are more.
        say("Imported " + taken + " field(s) - not saved yet." + (refused.isEmpty() ? ""
                : " Refused " + refused.size() + ": "
                        + String.join("; ", refused.subList(0, Math.min(3, refused.size())))
                        + (refused.size() > 3 ? " ..." : "")), refused.isEmpty() ? -8987044 : -12973);
    }

    /** The fields of one form inside a form file, an exported change list or a bare field object. */
    private JsonObject formOf(JsonElement parsed) {
        // Accepts three shapes, checked in order. The first is a form file with "forms", using the
        // entry named like the shown form (ignoring case) or else its only entry. The second is an
        // object holding a "data" or "look" object. The third is a bare object with at least one
        // known top field. A "forms" object that matches none of its entries gives null without
        // trying the other shapes.
        if (!parsed.isJsonObject()) {
            return null;
        }
        JsonObject o = parsed.getAsJsonObject();
        if (o.has("forms") && o.get("forms").isJsonObject()) {
            JsonObject forms = o.getAsJsonObject("forms");
            for (Map.Entry<String, JsonElement> e : forms.entrySet()) {
                if (e.getKey().equalsIgnoreCase(entry().form()) && e.getValue().isJsonObject()) {
                    return e.getValue().getAsJsonObject();
                }
            }
            if (forms.size() == 1) {
                JsonElement only = forms.entrySet().iterator().next().getValue();
                return only.isJsonObject() ? only.getAsJsonObject() : null;
            }
            return null;
        }
        for (String inner : List.of("data", "look")) {
            if (o.has(inner) && o.get(inner).isJsonObject()) {
                return o.getAsJsonObject(inner);
            }
        }
        return o.keySet().stream().anyMatch(k -> specFor(k) != null) ? o : null;
    }

    /**
     * Sets the screen's one message line, replacing the last; the static say with a player writes
     * to chat instead.
     */
    private void say(String text, int colour) {
        message = text;
        messageColour = colour;
    }

    /**
     * The specs of the field group on the current page.
     */
    private List<FormBuilderFields.Spec> rows() {
        return FormBuilderFields.inGroup(groups.get(groupIndex));
    }

    // ---- ticking, drawing, input ------------------------------------------------------------------

    private void guard(String where, Runnable frame) {
        // Adapts a Runnable to the Supplier form; the result is only used to choose the fallback.
        guard(where, () -> {
            frame.run();
            return Boolean.TRUE;
        }, Boolean.FALSE);
    }

    /**
     * Runs one frame-body call and contains whatever it throws. Each distinct failure is logged once;
     * the message line names it every time, and the fallback is returned instead.
     */
    private <T> T guard(String where, Supplier<T> frame, T fallback) {
        // Failures are contained, not rethrown. The log key joins the place with the failure's
        // toString, so the same exception type with a new message is logged again; data null is
        // logged as "no form".
        try {
            return frame.get();
        } catch (RuntimeException | LinkageError failure) {
            if (REPORTED.add(where + "|" + failure)) {
                LOGGER.error("[FormBuilder] {} failed on {}", where, data == null ? "no form" : entry().key(), failure);
            }
            say("Editor error in " + where + " (" + failure.getClass().getSimpleName()
                    + (failure.getMessage() == null ? "" : ": " + failure.getMessage())
                    + ") - see the log; nothing was saved.", -40876);
            return fallback;
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        // Each tick runs in guard, so a failure in it shows on the message line and the next tick
        // tries again.
        guard("tick", this::tick);
    }

    private void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player the editor closes.
        if (mc.f_91074_ == null) {
            m_7379_();
            return;
        }
        // The loaded form was replaced (a reload or a save): bind the new one.
        if (lookUp(entry(), race) != data) {
            // The comparison is by identity, so a reload that builds new FormData objects rebinds
            // and replays the draft. A form that disappears makes lookUp return null, which also
            // differs from a bound form.
            reloadForms();
        }
        this.valueBox.m_94120_();
        this.nameBox.m_94120_();
        // refresh runs every tick, so button states follow info, pending and the edits without
        // explicit calls.
        refresh();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A failing frame is contained and named on the message line; the next frame tries again.
        guard("drawing", () -> draw(g, mouseX, mouseY, partialTick));
    }

    private void draw(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        int lw = leftW();
        int rw = rightW();
        int rx = f_96543_ - rw - 6;

        // Middle column: the figure (nothing while worldView shows the real world).
        if (!worldView && player != null && this.live != null && !figureBroken) {
            int left = lw + 6;
            // The scale is the smaller of a height fit, (height - 80) / 2.4, and a width fit, (rx
            // - left - 12) divided by 2.6 for two figures or 1.4 for one, clamped to 20..110. For
            // example, height 270 with rx - left = 200 gives min(79, 134) = 79 for one figure.
            int scale = Math.max(20, Math.min(110,
                    (int) Math.min((f_96544_ - 80) / 2.4F, (rx - left - 12) / (compare ? 2.6F : 1.4F))));
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats != null) {
                if (compare) {
                    // In compare mode each figure sits a quarter of the middle width in from its
                    // side. The left figure draws the original.
                    int third = (rx - left) / 4;
                    figure(g, player, stats, left + third, scale, partialTick, true);
                    figure(g, player, stats, rx - third, scale, partialTick, false);
                    g.m_280137_(f_96547_, "BEFORE", left + third, 30, -6906192);
                    g.m_280137_(f_96547_, "AFTER", rx - third, 30, -669616);
                } else {
                    figure(g, player, stats, (left + rx) / 2, scale, partialTick, false);
                }
            }
        }

        // Left column: group pager and field list.
        MenuPaint.plate(g, 6, 6, lw, f_96544_ - 12, 200, true);
        MenuPaint.band(g, f_96547_, 6 + lw / 2F, 8, Component.m_237113_("FORM EDITOR"), -669616, 12, lw);
        String group = groups.get(groupIndex);
        g.m_280137_(f_96547_, group + "  (" + (groupIndex + 1) + "/" + groups.size() + ")", 6 + lw / 2, 25, -1250068);

        drawRows(g, lw, mouseX, mouseY);

        if (selected != null) {
            String line = selected.path() + "  [" + selected.kind().name().toLowerCase(Locale.ROOT) + "]";
            // For a value field of an owned group, the range of this field across forms of the
            // same kind is shown; the SAVE dialog says the server holds numbers to the range of
            // its forms. Nested paths get no range.
            if (!selected.live() && ownGroup() != null && !selected.path().contains(".")) {
                double[] range = FormBuilderFields.range(selected.top(), kindForms());
                if (range != null) {
                    line += String.format(Locale.ROOT, "  server %.2f-%.2f", range[0], range[1]);
                }
            }
            g.m_280488_(f_96547_, f_96547_.m_92834_(line, lw - 20), 12, f_96544_ - 52, -669616);
            if (selected.kind() == FormBuilderFields.Kind.COLOR) {
                drawPicker(g);
            }
        } else {
            g.m_280488_(f_96547_, "click a field to edit it", 12, f_96544_ - 52, -6906192);
        }

        // Right column: form switcher, save/restore/discard, create block, message box.
        MenuPaint.plate(g, rx, 6, rw, f_96544_ - 12, 200, true);
        MenuPaint.band(g, f_96547_, rx + rw / 2F, 8, Component.m_237113_("FORM"), -669616, rx + 6, rx + rw - 6);
        g.m_280137_(f_96547_, f_96547_.m_92834_(entry().key(), rw - 44), rx + rw / 2, 25, -1250068);
        // States whether the player actually wears the shown form, which matters for world view.
        boolean wearing = wears(player);
        g.m_280137_(f_96547_, (entry().stack() ? "stack form" : race + " form")
                + (wearing ? " - you wear it" : " - not worn"), rx + rw / 2, 37, wearing ? -8987044 : -12973);
        JsonObject own = ownGroup();
        // The form is one of three things: an owned group (with the server's state when it gives
        // one), a form with a saved look override, or a form straight from DragonMineZ' file.
        String state = own != null ? "your own group" + (text(own, "state").isEmpty() ? "" : " - " + text(own, "state"))
                : overrideHash() != null ? "look overridden (saved)" : "DragonMineZ' file";
        int changed = changedCount();
        g.m_280137_(f_96547_, f_96547_.m_92834_(state + "  |  " + changed + " unsaved", rw - 10), rx + rw / 2, 48,
                changed > 0 ? -669616 : -6906192);

        MenuPaint.band(g, f_96547_, rx + rw / 2F, Y_SAVE_BAND, Component.m_237113_("SAVE"), -669616, rx + 6, rx + rw - 6);
        if (ask == Ask.NONE) {
            MenuPaint.band(g, f_96547_, rx + rw / 2F, Y_CREATE_BAND, Component.m_237113_("CREATE"), -669616, rx + 6, rx + rw - 6);
            MenuPaint.band(g, f_96547_, rx + rw / 2F, Y_JSON_BAND, Component.m_237113_("JSON"), -669616, rx + 6, rx + rw - 6);
        } else {
            MenuPaint.band(g, f_96547_, rx + rw / 2F, Y_CREATE_BAND, Component.m_237113_(ask.name().replace('_', ' ')),
                    -1148898, rx + 6, rx + rw - 6);
            // Dialog text starts at 155 and moves 9 pixels per wrapped line.
            int y = 155;
            for (String line : question()) {
                for (FormattedCharSequence part : f_96547_.m_92923_(Component.m_237113_(line), rw - 14)) {
                    // Dialogs with a name box keep the text above it.
                    if (y < 183 || ask == Ask.SAVE || ask == Ask.RESTORE || ask == Ask.DISCARD) {
                        g.m_280648_(f_96547_, part, rx + 8, y, -3287836);
                    }
                    y += 9;
                }
            }
        }

        // The help text appears only when more than 60 pixels remain below it.
        int y = ask != Ask.NONE ? Y_MESSAGE + 3 : Y_MESSAGE;
        if (f_96544_ - y > 60) {
            for (String line : List.of("White fields show on you at once; grey ones are",
                    "values (exported; saved only in your own group).",
                    "+/- steps (Shift: bigger), type below + Enter,",
                    "Default = DragonMineZ' own. Drag to turn.")) {
                g.m_280488_(f_96547_, f_96547_.m_92834_(line, rw - 14), rx + 8, y, -6906192);
                y += 10;
            }
            y += 4;
        }
        // The message wraps to the column width, and lines that would fall within 14 pixels of the
        // bottom are dropped.
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(message), rw - 14)) {
            if (y > f_96544_ - 14) {
                break;
            }
            g.m_280648_(f_96547_, line, rx + 8, y, messageColour);
            y += 10;
        }

        // Widgets are drawn last, over the plates and text.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the player wearing the form (or its original). If DragonMineZ' renderer fails, the render
     * state is reset and the last edit is taken back; without one the figure is switched off.
     */
    private void figure(GuiGraphics g, LocalPlayer player, StatsData stats,
            int x, int scale, float partialTick, boolean original) {
        // The figure's feet sit 30 pixels above the bottom, and the shared yaw turns both figures
        // together.
        Runnable draw = () -> FormPreviewScreen.drawFigure(g, player, x, f_96544_ - 30, scale, partialTick, yaw);
        try {
            // asChosen makes the character wear the shown form for this call. For the BEFORE side,
            // live.asOriginal runs the same draw with the form as it was loaded.
            asChosen(stats, original ? () -> live.asOriginal(draw) : draw);
        } catch (RuntimeException | LinkageError failure) {
            Minecraft.m_91087_().m_91290_().m_114468_(true);
            Lighting.m_84931_();
            // The figure runs every frame: each failure is logged only once.
            if (REPORTED.add("figure|" + failure)) {
                LOGGER.error("[FormBuilder] DragonMineZ could not draw {}", entry().key(), failure);
            }
            // Blame what was edited last: put that change back and keep the rest.
            if (lastSpec != null && !original) {
                FormBuilderFields.Spec bad = lastSpec;
                FormBuilderFields.set(working, bad.top(), lastHad ? lastBefore : null);
                lastSpec = null;
                try {
                    live.accept(bad, working);
                } catch (RuntimeException ignored) {
                }
                say("DragonMineZ' renderer failed on " + bad.path() + " (" + failure.getClass().getSimpleName()
                        + ") - that edit was taken back. See the log.", -40876);
            } else {
                // figureBroken is cleared by the next successful edit, by bind and by an import.
                figureBroken = true;
                say("DragonMineZ cannot draw this form here (" + failure.getClass().getSimpleName()
                        + ") - the figure stays off until you change a field. See the log.", -40876);
            }
        }
    }

    /**
     * Compares the active group and form with the shown entry, ignoring case, on the race or stack
     * side according to the entry's kind.
     */
    private boolean wears(LocalPlayer player) {
        StatsData stats = player == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) {
            return false;
        }
        com.dragonminez.common.stats.character.Character c = stats.getCharacter();
        return entry().stack()
                ? entry().group().equalsIgnoreCase(c.getActiveStackFormGroup())
                        && entry().form().equalsIgnoreCase(c.getActiveStackForm())
                : entry().group().equalsIgnoreCase(c.getActiveFormGroup())
                        && entry().form().equalsIgnoreCase(c.getActiveForm());
    }

    /** Runs the body with the chosen form set as the character's active form, then puts the old forms back. */
    private void asChosen(StatsData stats, Runnable body) {
        // Saves the active race form, the active stack form and the android-upgraded flag. It then
        // swaps in the shown entry and runs the body; the finally block sets all three back, so
        // even a failing draw leaves the character as it was.
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        String formGroup = character.getActiveFormGroup();
        String form = character.getActiveForm();
        String stackGroup = character.getActiveStackFormGroup();
        String stack = character.getActiveStackForm();
        boolean android = stats.getStatus().isAndroidUpgraded();
        try {
            if (entry().stack()) {
                character.clearActiveStackForm();
                character.setActiveStackForm(entry().group(), entry().form());
            } else {
                character.clearActiveForm();
                character.setActiveForm(entry().group(), entry().form());
            }
            body.run();
        } finally {
            character.setActiveForm(formGroup, form);
            character.setActiveStackForm(stackGroup, stack);
            stats.getStatus().setAndroidUpgraded(android);
        }
    }

    // ---- the field list and the colour picker -----------------------------------------------------

    private void drawRows(GuiGraphics g, int lw, int mouseX, int mouseY) {
        List<FormBuilderFields.Spec> rows = rows();
        int top = listTop();
        // Whole rows that fit between listTop and listBottom; for example, (218 - 40) / 11 = 16.
        int visible = Math.max(0, (listBottom() - top) / ROW);
        // Scroll is clamped here because the wheel only adds or subtracts; 20 rows with 16 visible
        // allow scroll 0..4, and a shorter list forces 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visible));
        int right = 6 + lw - 6;
        for (int i = 0; i < visible && i + scroll < rows.size(); i++) {
            FormBuilderFields.Spec spec = rows.get(i + scroll);
            int y = top + i * ROW;
            boolean hover = mouseX >= 12 && mouseX < right && mouseY >= y && mouseY < y + ROW;
            if (spec == selected) {
                MenuPaint.rect(g, 10, y - 1, right - 10, ROW, 1442170960);
            } else if (hover) {
                MenuPaint.rect(g, 10, y - 1, right - 10, ROW, 822083583);
            }
            JsonElement value = FormBuilderFields.get(working, spec.path());
            JsonElement was = FormBuilderFields.get(start, spec.path());
            // A row counts as changed when its working value differs from start, including when it
            // appeared or vanished.
            boolean changed = value == null ? was != null : !value.equals(was);
            // Nested paths are indented and show only the part after the first dot.
            String label = spec.path().contains(".")
                    ? "  " + spec.path().substring(spec.path().indexOf('.') + 1) : spec.path();
            g.m_280056_(f_96547_, f_96547_.m_92834_(label, (lw - 40) / 2), 12, y + 1,
                    spec.live() ? -1250068 : -6906192, false);
            // The value is right-aligned, leaving room for "-" and "+" on steppable rows and
            // otherwise only for "d".
            int valueRight = right - (steppable(spec) ? 36 : 12);
            String shown = f_96547_.m_92834_(value == null ? "default" : FormBuilderFields.show(value), (lw - 40) / 2 - 14);
            // Three colours: no value (shown as "default"), changed, and unchanged.
            int colour = value == null ? -6906192 : changed ? -669616 : -9508609;
            // Colour values get an 8-pixel swatch left of the text; unreadable hex draws no
            // swatch.
            if (spec.kind() == FormBuilderFields.Kind.COLOR && value != null && value.isJsonPrimitive()) {
                try {
                    MenuPaint.rect(g, valueRight - f_96547_.m_92895_(shown) - 11, y + 1, 8, 8,
                            0xFF000000 | Integer.parseInt(value.getAsString().replace("#", ""), 16));
                } catch (NumberFormatException ignored) {
                }
            }
            g.m_280056_(f_96547_, shown, valueRight - f_96547_.m_92895_(shown), y + 1, colour, false);
            if (steppable(spec)) {
                g.m_280056_(f_96547_, "-", right - 32, y + 1, -1250068, false);
                g.m_280056_(f_96547_, "+", right - 22, y + 1, -1250068, false);
            }
            g.m_280056_(f_96547_, "d", right - 9, y + 1, -40876, false);
        }
        // A footer shows the visible range, such as "5-20 of 24", when the list does not fit.
        if (rows.size() > visible) {
            g.m_280056_(f_96547_, (scroll + 1) + "-" + Math.min(rows.size(), scroll + visible)
                    + " of " + rows.size() + " (scroll)", 12, listBottom(), -6906192, false);
        }
    }

    /**
     * These kinds get "-" and "+" zones on their rows; a BOOL row also flips when clicked anywhere
     * else on the row.
     */
    private static boolean steppable(FormBuilderFields.Spec spec) {
        return spec.kind() == FormBuilderFields.Kind.INT || spec.kind() == FormBuilderFields.Kind.DECIMAL
                || spec.kind() == FormBuilderFields.Kind.FLOATS || spec.kind() == FormBuilderFields.Kind.CHOICE
                || spec.kind() == FormBuilderFields.Kind.BOOL;
    }

    private int pickerY() {
        // 92 pixels above the bottom, inside the 96 pixels that listBottom leaves free for a
        // colour field.
        return f_96544_ - 92;
    }

    private void drawPicker(GuiGraphics g) {
        // A 16 x 16 grid of 3-pixel cells (48 / 16) fills the 48-pixel square. Column i has
        // saturation i/15 and row j brightness 1 - j/15, at the current hue.
        int x = 12, y = pickerY(), cells = 16, size = 48 / cells;
        for (int i = 0; i < cells; i++) {
            for (int j = 0; j < cells; j++) {
                g.m_280509_(x + i * size, y + j * size, x + (i + 1) * size, y + (j + 1) * size,
                        0xFF000000 | Color.HSBtoRGB(hue, i / (float) (cells - 1), 1F - j / (float) (cells - 1)));
            }
        }
        // The hue bar starts 6 pixels right of the square and is 48 strips of 3 pixels, 144 wide;
        // strip i has hue i/48.
        int hx = x + 48 + 6;
        for (int i = 0; i < 48; i++) {
            g.m_280509_(hx + i * 3, y, hx + (i + 1) * 3, y + 10,
                    0xFF000000 | Color.HSBtoRGB(i / 48F, 1F, 1F));
        }
        // The markers use the same scales as the clicks: hue times 144 on the bar, and saturation
        // and brightness times 47 in the square.
        MenuPaint.outline(g, hx + hue * 144 - 1, y - 1, 3, 12, -1250068);
        MenuPaint.outline(g, x + sat * (48 - 1) - 1, y + (1 - val) * (48 - 1) - 1, 3, 3, -1250068);
        g.m_280056_(f_96547_, "click: colour  |  hex below", hx, y + 16, -6906192, false);
    }

    /**
     * Returns false when the field is not a colour or the click misses both areas, so the click
     * falls through to the list. A square click sets sat = dx/47 and val = 1 - dy/47, both clamped
     * to 0..1 when converted, and a bar click sets hue = dx/144.
     */
    private boolean pickerClick(double mouseX, double mouseY) {
        if (selected == null || selected.kind() != FormBuilderFields.Kind.COLOR) {
            return false;
        }
        int x = 12, y = pickerY(), side = 48, hx = x + side + 6;
        if (mouseX >= x && mouseX < x + side && mouseY >= y && mouseY < y + side) {
            sat = (float) ((mouseX - x) / (side - 1));
            val = 1F - (float) ((mouseY - y) / (side - 1));
        } else if (mouseX >= hx && mouseX < hx + 144 && mouseY >= y && mouseY < y + 10) {
            hue = (float) ((mouseX - hx) / 144.0);
        } else {
            return false;
        }
        int rgb = Color.HSBtoRGB(hue, Math.max(0F, Math.min(1F, sat)), Math.max(0F, Math.min(1F, val))) & 0xFFFFFF;
        // The colour is written through edit as uppercase "#RRGGBB"; 0xFF8000 becomes "#FF8000".
        // The value box is then rewritten even if it has focus.
        edit(selected, new JsonPrimitive(String.format("#%06X", rgb)));
        this.valueBox.m_94144_(FormBuilderFields.show(FormBuilderFields.get(working, selected.path())));
        return true;
    }

    // ---- input -------------------------------------------------------------------------------------

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The fallback is true, so a failing click counts as handled and goes no further.
        return guard("a click", () -> click(mouseX, mouseY, button), true);
    }

    private boolean click(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons win over the list and the picker below.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        if (pickerClick(mouseX, mouseY)) {
            return true;
        }
        int lw = leftW();
        int right = 6 + lw - 6;
        int top = listTop();
        // The clicked row is (y - top) / ROW + scroll; for example, y 62 with top 40 and scroll 3
        // gives row 5.
        if (this.live != null && mouseX >= 10 && mouseX < right && mouseY >= top && mouseY < listBottom()) {
            int index = (int) ((mouseY - top) / ROW) + scroll;
            List<FormBuilderFields.Spec> rows = rows();
            if (index >= 0 && index < rows.size()) {
                FormBuilderFields.Spec spec = rows.get(index);
                if (spec != selected) {
                    select(spec);
                }
                JsonElement now = FormBuilderFields.get(working, spec.path());
                // Known values are gathered from every loaded form, and only for CHOICE fields.
                List<String> known = spec.kind() == FormBuilderFields.Kind.CHOICE
                        ? FormBuilderFields.known(spec, allForms()) : List.of();
                // Zones from the right edge: "d" from right - 11, "-" from right - 34 to right -
                // 24, "+" from right - 24 to right - 12. Shift asks for bigger steps, a BOOL row
                // flips anywhere else, and other rows are only selected.
                if (mouseX >= right - 11) {
                    toDefault(spec);
                } else if (steppable(spec) && mouseX >= right - 34 && mouseX < right - 24) {
                    stepped(spec, FormBuilderFields.step(spec, now, -1, m_96638_(), known));
                } else if (steppable(spec) && mouseX >= right - 24 && mouseX < right - 12) {
                    stepped(spec, FormBuilderFields.step(spec, now, 1, m_96638_(), known));
                } else if (spec.kind() == FormBuilderFields.Kind.BOOL) {
                    stepped(spec, FormBuilderFields.step(spec, now, 1, false, known));
                }
                this.valueBox.m_94144_(FormBuilderFields.show(FormBuilderFields.get(working, spec.path())));
                return true;
            }
        }
        int rx = f_96543_ - rightW() - 6;
        // A press in the middle column starts turning the figure or the player until the button is
        // released.
        if (mouseX > lw + 6 && mouseX < rx) {
            dragging = true;
            return true;
        }
        return false;
    }

    /**
     * A null step means there is no step from the current value, for example a FLOATS field with
     * no numbers yet.
     */
    private void stepped(FormBuilderFields.Spec spec, JsonElement next) {
        if (next == null) {
            say(spec.kind() == FormBuilderFields.Kind.FLOATS
                    ? "Type the numbers first (e.g. 1.0, 1.0, 1.0)." : "No step from here - type a value below.", -12973);
            return;
        }
        edit(spec, next);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // In world view the player turns, with pitch clamped to -90..90; in figure view only yaw
        // changes.
        return guard("turning", () -> {
            if (dragging) {
                if (worldView) {
                    LocalPlayer player = Minecraft.m_91087_().f_91074_;
                    if (player != null) {
                        player.m_146922_(player.m_146908_() + (float) dragX);
                        player.m_146926_(Math.max(-90F, Math.min(90F, player.m_146909_() + (float) dragY)));
                    }
                } else {
                    yaw -= (float) dragX;
                }
                return true;
            }
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }, true);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // dragging is cleared before the guarded call, so a failure there cannot leave turning
        // switched on.
        dragging = false;
        return guard("a click", () -> super.m_6348_(mouseX, mouseY, button), true);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return guard("scrolling", () -> {
            // The wheel over the left column moves one row per notch, and scrolling up lowers
            // scroll.
            if (mouseX < leftW() + 6) {
                scroll -= (int) Math.signum(delta);
                return true;
            }
            return super.m_6050_(mouseX, mouseY, delta);
        }, true);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return guard("a key", () -> {
            // 257 and 335 are GLFW's Enter and keypad Enter; with the value box focused they apply
            // the typed value.
            if (this.valueBox.m_93696_() && (keyCode == 257 || keyCode == 335)) {
                applyTyped();
                return true;
            }
            // Escape (GLFW 256) closes an open dialog instead of the screen.
            if (ask != Ask.NONE && keyCode == 256) {
                ask(Ask.NONE);
                return true;
            }
            // Enter in the name box confirms the dialog.
            if (ask != Ask.NONE && this.nameBox.m_93696_() && (keyCode == 257 || keyCode == 335)) {
                confirm();
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }, true);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return guard("typing", () -> super.m_5534_(codePoint, modifiers), true);
    }

    @Override
    public void m_7379_() {
        // This is only a chat note. The draft itself is written by release when m_7861_ runs.
        if (live != null && changedCount() > 0) {
            // Leaving is not losing: the edits stay as a draft until logging out.
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                say(player, changedCount() + " unsaved edit(s) of " + entry().key()
                        + " kept as a draft for this session - nothing was saved.");
            }
        }
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        // A failing release is logged but contained, so the camera is still restored and `current`
        // is still cleared.
        try {
            release();
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.error("[FormBuilder] could not put the form back", failure);
        }
        if (worldView && cameraBefore != null) {
            Minecraft.m_91087_().f_91066_.m_92157_(cameraBefore);
        }
        worldView = false;
        // Cleared only when this screen is the registered one, so another instance cannot clear
        // the live editor's slot.
        if (current == this) {
            current = null;
        }
        super.m_7861_();
    }

    /** A dropped connection invalidates everything the server said. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The open editor is torn down first, so its release writes a draft that DRAFTS.clear then
        // drops. info restarts empty, so the next server's capabilities start from nothing.
        if (current != null) {
            current.m_7861_();
        }
        DRAFTS.clear();
        info = new JsonObject();
    }
}
